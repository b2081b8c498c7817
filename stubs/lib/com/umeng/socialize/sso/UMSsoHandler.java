// Stand-in for the Umeng social SDK: a platform's sign-in handler. addToSocialSDK registers it with the
// shared config; no sign-in is started, so authorizeCallBack only records the result it is handed.
package com.umeng.socialize.sso;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.SocializeConfig;

public abstract class UMSsoHandler {
	protected Context m_context;
	/** 最近一次授权回调 */
	public int m_nLastRequestCode;
	public int m_nLastResultCode;
	public Intent m_lastData;

	protected UMSsoHandler(Context context) {
		m_context = context;
	}

	/** 处理器所属平台 */
	public abstract SHARE_MEDIA GetPlatform();

	/** 授权界面的请求码，每个平台一个 */
	public int GetRequestCode() {
		return 5700 + GetPlatform().ordinal();
	}

	public void addToSocialSDK() {
		SocializeConfig.getInstance().setSsoHandler(this);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		m_nLastRequestCode = requestCode;
		m_nLastResultCode = resultCode;
		m_lastData = data;
	}
}
