/*
 * Stand-in for the anti-cheat client (com.wellbia.xigncode.XigncodeClient). Its licence check is
 * not rebuilt: initialize always refuses with a nonzero code. getCookie2 answers a digest of the
 * salt and the user info last set.
 */
package com.wellbia.xigncode;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XigncodeClient {
	/** initialize's answer: the licence key was not accepted. */
	public static final int E_LICENSE_REFUSED = 0xE0190302;

	private static final XigncodeClient INSTANCE = new XigncodeClient();

	private String userInfo = "";

	public static XigncodeClient getInstance() {
		return INSTANCE;
	}

	public int initialize(Activity activity, String licenseKey, String param,
			XigncodeClientSystem.Callback callback) {
		return E_LICENSE_REFUSED;
	}

	public String getCookie2(String salt) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((salt + ":" + userInfo).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setUserInfo(String info) {
		userInfo = info;
	}

	public void cleanup() {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
