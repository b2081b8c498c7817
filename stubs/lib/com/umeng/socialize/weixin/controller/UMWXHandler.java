// Stand-in for the Umeng social SDK: the WeChat handler, for chats or (setToCircle(true)) for moments;
// app id and secret kept, no network.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
	public String m_strAppID;
	public String m_strAppSecret;
	private boolean m_bToCircle;

	public UMWXHandler(Context context, String appId, String appSecret) {
		super(context);
		m_strAppID = appId;
		m_strAppSecret = appSecret;
	}

	public void setToCircle(boolean bToCircle) {
		m_bToCircle = bToCircle;
	}

	@Override
	public SHARE_MEDIA GetPlatform() {
		return m_bToCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
	}
}
