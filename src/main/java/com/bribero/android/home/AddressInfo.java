/*
 * A serializable record of one saved address. It holds a phone, a backup phone, a username, a
 * default flag and a selection flag used by the screens, and it travels between activities as an
 * intent extra. Equality compares username, phone and address only.
 */
package com.bribero.android.home;

import java.io.Serializable;

public class AddressInfo implements Serializable {

	private static final long serialVersionUID = 1234877433878L;

	private String username;
	private String phone;
	private String backupPhone;
	private String address;
	private boolean defaultAddress;
	/**
	 * Not part of equals, so two entries differing only in selection still match.
	 */
	private boolean isSelected = false;

	public AddressInfo(boolean isDefault, String username, String phone, String backupPhone, String address) {
		this.defaultAddress = isDefault;
		this.username = username;
		this.phone = phone;
		this.address = address;
		this.backupPhone = backupPhone;
	}

	public String getUserName() {
		return this.username;
	}

	public String getPhone() {
		return this.phone;
	}

	public String getBackupPhone() {
		return this.backupPhone;
	}

	public String getAddress() {
		return this.address;
	}

	public boolean isDefault() {
		return defaultAddress;
	}

	public void setDefault() {
		this.defaultAddress = true;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o != null) {
			if (o == this) {
				equals = true;
			} else if (o instanceof AddressInfo) {
				AddressInfo obj = (AddressInfo) o;
				// Backup phone and both flags are ignored. An entry changed only in its backup
				// phone therefore equals its earlier version.
				if (this.username.equals(obj.getUserName()) && this.phone.equals(obj.getPhone()) && this.address.equals(obj.getAddress())) {
					equals = true;
				}
			}
		}

		return equals;
	}
}
