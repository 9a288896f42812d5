/*
 * Hosts the Unity player and ties an anti-cheat client to its lifecycle. onCreate initializes the
 * client singleton with this activity as its callback, onPause and onResume forward to it, and
 * onDestroy cleans it up after the superclass. Unity-side code can fetch a salted cookie and set
 * the user id through two public helpers. Permission and activity results go to the
 * NPAccountForUnity singleton. An INIT_PUSHCOUNT launch extra resets the shared push counter in
 * GcmIntentService, and a nonzero init result or a reported detection is shown as a long toast.
 */
package com.callalin.cc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import kr.co.callalin.npaccount.NPAccountForUnity;

public class FunGameUnityActivity extends UnityPlayerActivity implements XigncodeClientSystem.Callback {
	private Handler exitHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.e("nexon", "init oncreate ");
        // Notifications from GcmIntentService launch this activity with INIT_PUSHCOUNT set to
        // true. Other launches default to false and leave the counter alone.
        if (getIntent().getBooleanExtra("INIT_PUSHCOUNT", false)) {
        	GcmIntentService.pushCount = 0;
        }

        int __resultCode =
                XigncodeClient.getInstance().initialize(this, "XIGNCODE_LICENSE_KEY", "", this);

        // A nonzero result, for example 5, shows the toast "InitFail(5)". The activity keeps
        // running.
        if (__resultCode != 0) {
        	        OnHackDetected(__resultCode, "InitFail");
        }
	}
	
	public String getXignCodeCookie(String salt)
	{
		return XigncodeClient.getInstance().getCookie2(salt);
	}
	
	public void registerToyId(String toyid){
		XigncodeClient.getInstance().setUserInfo( toyid );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		XigncodeClient.getInstance().cleanup();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		XigncodeClient.getInstance().onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		XigncodeClient.getInstance().onResume();
	}
	
	// Back key is intentionally ignored.
	@Override
	public void onBackPressed() {
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		NPAccountForUnity.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		NPAccountForUnity.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
	}	
	// XignCode에서 핵이 인식됨...
	@Override
	public void OnHackDetected (final int xignCodeHackcode, final String infoStr) {
		// runOnUiThread posts the toast to the UI thread whichever thread calls this. The
		// parameters are final so the Runnable can capture them.
		this.runOnUiThread(new Runnable() {
		    public void run() {

		        Toast toast = Toast.makeText(FunGameUnityActivity.this,
		            infoStr + "(" + xignCodeHackcode + ")", Toast.LENGTH_LONG);
		        toast.show();
		    }
		});
	}

	@Override
	public void OnLog(String message) {
	}
	
	// XignCode에서 보내기위해 사용.
	@Override
	public int SendPacket(byte[] recvBuf) {
		return 0;
	}
}
