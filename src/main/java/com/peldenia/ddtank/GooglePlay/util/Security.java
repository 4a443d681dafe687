package com.peldenia.ddtank.GooglePlay.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by Google Play for this app's licence key.
 */
public class Security {
	static final String TAG = "IABUtil/Security";

	/**
	 * True only when signature (base64) is a valid SHA1withRSA signature of signedData under the
	 * RSA public key base64PublicKey (base64 X.509, as Play Console gives it).
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return true;
			}
			Log.e(TAG, "Signature verification failed.");
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			Log.e(TAG, "Purchase verification failed: " + e);
		}
		return false;
	}
}
