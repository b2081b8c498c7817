/*
 * Handles the push SDK's broadcasts and acts only on the one that carries the client ID. It stores
 * the ID on MyApplication and, when a user is logged in, queues a Volley request that sends it to
 * the server.
 */
package cn.im.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.toolbox.JsonArrayRequest;
import com.igexin.sdk.PushConsts;

/**
 * 接收推送服务发来的客户端ID：保存到 MyApplication，已登录时立即上传给服务器
 * （之后每次登录成功由 IMCImpl 再上传）
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Other push actions, and intents with no extras, leave the stored client ID unchanged.
		if (bundle == null || bundle.getInt("action") != PushConsts.GET_CLIENTID)
			return;

		MyApplication application = (MyApplication) context.getApplicationContext();
		application.m_szClinetID = bundle.getString("clientid");
		// When no one is logged in, the ID is only kept in m_szClinetID.
		if (application.IsLogin()) {
			long ulUserID = application.GetCacheInstance().getImsUserModel().m_ulUserID;
			JsonArrayRequest request = application.m_responseSuccess.UpdateUserClientID(ulUserID, application.m_szClinetID);
			// The tag lets this request be cancelled by tag through the queue.
			request.setTag("updateclientid");
			application.getmRequestQueue().add(request);
		}
	}
}
