/*
 * Supplies the payment merchant settings by reading JVM system properties on every call; nothing
 * is cached, so a property set later is seen by the next call.
 */
package com.bribero.android.alipay;

/**
 * Merchant settings of the online payment. They are not part of the app: each comes from a system
 * property and is empty unless one is set (alipay.partner, alipay.seller, alipay.rsa_private).
 */
public class AlipayConst {

	/** merchant partner id */
	public static String getPARTNER() {
		return System.getProperty("alipay.partner", "");
	}

	/** seller account */
	public static String getSELLER() {
		return System.getProperty("alipay.seller", "");
	}

	/** merchant RSA private key, PKCS#8, Base64 */
	public static String getRSA_PRIVATE() {
		return System.getProperty("alipay.rsa_private", "");
	}
}
