/*
 * Stand-in for the game SDK's sign-in (com.sdk.common.MmogGameSdkActivity). No sign-in service
 * runs here: the signed-in user's id is whatever sign-in (here the example or a test) sets.
 */
package com.sdk.common;

public class MmogGameSdkActivity {
	public static String signedInUserId;

	public static String getUserId_2() {
		return signedInUserId;
	}
}
