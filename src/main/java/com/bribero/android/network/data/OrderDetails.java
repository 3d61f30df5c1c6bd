package com.bribero.android.network.data;

/**
 * Holds what the user entered for one order. Location, address and contact fields are fixed at
 * construction; the rest start at false or null until their setters run.
 */
public class OrderDetails {
	private final Location location;
	private final String deliveryAddress;
	private final String username;
	private final String phone;
	private final String email;
	private final String password;
	private final String backupPhone;
	private boolean smsCheck;
	private boolean emailCheck;
	private String userId;
	private String comment;
	private CouponInfo coupon;
	private boolean preOrder;
	private String preOrderDate;
	private String preOrderTime;
	private String payType;
	
	/**
	 * The argument order is not the field order: backupPhone comes before email and password.
	 * Swapping these strings still compiles but stores them in the wrong fields.
	 */
	public OrderDetails(Location location, String address, String username,
			String phone, String backupPhone, String email, String password) {
		this.location = location;
		this.deliveryAddress = address;
		this.username = username;
		this.phone = phone;
		this.email = email;
		this.password = password;
		this.backupPhone = backupPhone;
	} 

	/**
	 * @return the location
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * @return the smsCheck
	 */
	public boolean isSmsCheck() {
		return smsCheck;
	}

	/**
	 * @param smsCheck the smsCheck to set
	 */
	public void setSmsCheck(boolean smsCheck) {
		this.smsCheck = smsCheck;
	}

	/**
	 * @return the emailCheck
	 */
	public boolean isEmailCheck() {
		return emailCheck;
	}

	/**
	 * @param emailCheck the emailCheck to set
	 */
	public void setEmailCheck(boolean emailCheck) {
		this.emailCheck = emailCheck;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the address
	 */
	public String getDeliveryAddress() {
		return deliveryAddress;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * @return the backupPhone
	 */
	public String getBackupPhone() {
		return backupPhone;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the coupon
	 */
	public CouponInfo getCoupon() {
		return coupon;
	}

	/**
	 * @param coupon the coupon to set
	 */
	public void setCoupon(CouponInfo coupon) {
		this.coupon = coupon;
	}
	
	public void setPreOrder(boolean boo){
		preOrder=boo;
	}
	
	/**
	 * Returns the flag as the string "yes" or "no", not a boolean. It is "no" until
	 * setPreOrder(true) is called.
	 */
	public String getPreOrder(){
		return preOrder?"yes":"no";
	}
	
	public void setPreOrderDate(String date){
		preOrderDate=date;
	}
	
	public String getPreOrderDate(){
		return preOrderDate;
	}
	
	public void setPreOrderTime(String time){
		preOrderTime=time;
	}
	
	public String getPreOrderTime(){
		return preOrderTime;
	}
	
	public void setPayType(String payType){
		this.payType=payType;
	}
	
	public String getPayType(){
		return payType;
	}
}
