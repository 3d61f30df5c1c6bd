/*
 * Immutable coupon value, made either from the coupon-check reply plus the code that was sent, or
 * from the bare amount of a past order, in which case the code is null. The discount is a
 * BigDecimal, so amounts keep their exact decimal digits.
 */
package com.bribero.android.network.data;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A checked coupon: the code the user entered and the discount it gives. Stored serialized with
 * local orders.
 */
public class CouponInfo implements Serializable {

	private static final long serialVersionUID = -2930731585186932251L;
	private final String couponCode;
	private final BigDecimal discount;

	/**
	 * Reply of /coupon/check: "coupon_amount" is the discount (decimal string); absent or empty
	 * means 0. The code is the one that was sent.
	 */
	public CouponInfo(JSONObject jsonObj, String code) throws JSONException {
		final String amount = jsonObj.isNull("coupon_amount") ? "" : jsonObj.getString("coupon_amount");
		couponCode = code;
		// Example: "12.50" becomes 12.50, while a non-numeric string throws NumberFormatException
		// from the BigDecimal constructor.
		discount = amount.length() == 0 ? BigDecimal.ZERO : new BigDecimal(amount);
	}

	/**
	 * The coupon of a past order, known only by its amount.
	 */
	public CouponInfo(String amount) {
		couponCode = null;
		discount = new BigDecimal(amount);
	}

	public String getCouponCode() {
		return couponCode;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	@Override
	public String toString() {
		return "CouponInfo [couponCode=" + couponCode + ", discount=" + discount + "]";
	}
}
