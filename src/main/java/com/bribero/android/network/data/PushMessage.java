/*
 * Holds a received push message with its id, text, receive time, extra string and unread flag.
 * Everything is fixed at construction except the unread flag, which setUnread changes.
 */
package com.bribero.android.network.data;

import java.io.Serializable;

public class PushMessage implements Serializable {

	private static final long serialVersionUID = 3896522072455774675L;
	private String message;
	private long receiverTime;
	private String extra;
	private boolean unread = true;
	private int id;

	/**
	 * The unread argument always replaces the field's initial true.
	 */
	public PushMessage(int id, String msg, long time, String extra,
			boolean unread) {
		this.message = msg;
		this.receiverTime = time;
		this.extra = extra;
		this.unread = unread;
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public String getMessage() {
		return message;
	}

	public long getTime() {
		return receiverTime;
	}

	public String getExtra() {
		return extra;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean boo) {
		unread = boo;
	}

}
