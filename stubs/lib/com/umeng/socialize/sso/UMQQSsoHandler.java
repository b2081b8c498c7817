// Stand-in for the Umeng social SDK: the QQ sign-in handler (app id and key kept, no network).
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {
	public String m_strAppID;
	public String m_strAppKey;

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(activity);
		m_strAppID = appId;
		m_strAppKey = appKey;
	}

	@Override
	public SHARE_MEDIA GetPlatform() {
		return SHARE_MEDIA.QQ;
	}
}
