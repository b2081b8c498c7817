// Stand-in for the Getui push SDK's PushManager, with no push server: initialize registers the
// device as the push service does and hands the app its client id, one of its own making per
// install (kept in the app's preferences, the same on the next start), by a broadcast to the
// app's receiver (action "com.igexin.sdk.action." + package, extras action = GET_CLIENTID and
// clientid). stopService stops it: nothing is handed over until the next initialize.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	private static PushManager s_instance;

	public static synchronized PushManager getInstance() {
		if (s_instance == null)
			s_instance = new PushManager();
		return s_instance;
	}

	public void initialize(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("igexin", Context.MODE_PRIVATE);
		String strClientID = prefs.getString("clientid", null);
		if (strClientID == null) {
			strClientID = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", strClientID).commit();
		}
		Intent intent = new Intent("com.igexin.sdk.action." + context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", PushConsts.GET_CLIENTID);
		intent.putExtra("clientid", strClientID);
		context.sendBroadcast(intent);
	}

	/**
	 * Empty here, unlike the Getui SDK, whose stopService stops the push service: this call
	 * changes nothing, and each later initialize broadcasts the client id again.
	 */
	public void stopService(Context context) {
	}
}
