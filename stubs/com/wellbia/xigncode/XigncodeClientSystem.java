/*
 * Stand-in for the anti-cheat client's callback holder (com.wellbia.xigncode.XigncodeClientSystem):
 * only the Callback interface that the app implements.
 */
package com.wellbia.xigncode;

public class XigncodeClientSystem {

	/** What the anti-cheat client reports to its host. */
	public interface Callback {
		void OnHackDetected(int code, String info);

		void OnLog(String message);

		int SendPacket(byte[] buffer);
	}
}
