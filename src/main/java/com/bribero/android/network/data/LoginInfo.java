/*
 * Immutable snapshot of the stored login values. It does no parsing or checking, so the caller
 * decides what each field holds, including the empty strings of the logged-out state.
 */
package com.bribero.android.network.data;

/**
 * The stored login: token, user id, user name (phone or e-mail) and nickname. All "" when logged
 * out.
 */
public class LoginInfo {

	private final String token;
	private final String userId;
	private final String userName;
	private final String nickName;

	public LoginInfo(String token, String userId, String userName, String nickName) {
		this.token = token;
		this.userId = userId;
		this.userName = userName;
		this.nickName = nickName;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}
}
