package com.callalin.npaccount.unityres;

/**
 * The permission string has to match in all three Manifest classes; change them together.
 */
public final class Manifest {
	public static final class permission {

		/**
		 * 이 앱으로 자원 등록(registration)과 메시지 발송을 받을 수 있는 권한
		 */
		public static final String C2D_MESSAGE = "com.callalin.cc.permission.C2D_MESSAGE";
	}
}
