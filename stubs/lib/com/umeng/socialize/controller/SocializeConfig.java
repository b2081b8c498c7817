// Stand-in for the Umeng social SDK: the shared configuration the platform handlers register with
// (addToSocialSDK / setSsoHandler), looked up by platform or by the handler's request code.
package com.umeng.socialize.controller;

import java.util.ArrayList;
import java.util.List;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	private static SocializeConfig s_config = new SocializeConfig();
	/** 已注册的平台处理器，按注册顺序 */
	private List<UMSsoHandler> m_listHandler = new ArrayList<UMSsoHandler>();

	public static SocializeConfig getInstance() {
		return s_config;
	}

	public synchronized void setSsoHandler(UMSsoHandler handler) {
		for (int i = 0; i < m_listHandler.size(); i++) {
			if (m_listHandler.get(i).GetPlatform() == handler.GetPlatform()) {
				m_listHandler.set(i, handler);
				return;
			}
		}
		m_listHandler.add(handler);
	}

	public synchronized UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : m_listHandler) {
			if (handler.GetRequestCode() == requestCode)
				return handler;
		}
		return null;
	}

	/** 已注册的平台 */
	public synchronized List<SHARE_MEDIA> GetPlatforms() {
		List<SHARE_MEDIA> list = new ArrayList<SHARE_MEDIA>();
		for (UMSsoHandler handler : m_listHandler)
			list.add(handler.GetPlatform());
		return list;
	}
}
