/*
 * Turns a Base64 PKCS#8 key string into a PrivateKey, signs the UTF-8 bytes of the content and
 * Base64-encodes the signature. Every error is logged and none is thrown.
 */
package com.bribero.android.alipay;

import android.util.Base64;

import com.bribero.android.util.Logger;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA (SHA1withRSA) signature of the order info, Base64. Without a usable key the result is ""
 * (the caller URL-encodes it, so it must not be null).
 */
public class SignUtils {
	private static final String TAG = "SignUtils";

	public static String sign(String content, String privateKey) {
		if (privateKey == null || privateKey.length() == 0) {
			Logger.e(TAG, "No merchant private key set: order info left unsigned.");
			return "";
		}
		try {
			// Base64.decode throws IllegalArgumentException on bad input. The catch below turns
			// that, like any key or algorithm error, into an empty result.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the encoded signature on one line, with no newline characters in it.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.e(TAG, "Signing failed", e);
			return "";
		}
	}
}
