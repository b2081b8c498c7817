// Stand-in for the Umeng social SDK's share service: no network. A share is recorded in the public static
// s_last* fields and reported as success (200) through the listener; openShare (the share panel) records
// that it was opened, with which platforms and each one's content in s_bPanelOpened / s_listPanelPlatforms /
// s_mapPanelMedia.
package com.umeng.socialize.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	/** 最近一次分享 */
	public static SHARE_MEDIA s_lastPlatform;
	public static String s_lastText;
	public static String s_lastTitle;
	public static String s_lastTargetUrl;
	public static UMImage s_lastImage;
	/** 分享面板 */
	public static boolean s_bPanelOpened;
	public static List<SHARE_MEDIA> s_listPanelPlatforms = new ArrayList<SHARE_MEDIA>();
	/** 面板中各平台的分享内容 */
	public static HashMap<SHARE_MEDIA, BaseShareContent> s_mapPanelMedia = new HashMap<SHARE_MEDIA, BaseShareContent>();

	private String m_strDescriptor;
	private UMImage m_shareImage;
	/** 各平台的分享内容 */
	private HashMap<SHARE_MEDIA, BaseShareContent> m_mapMedia = new HashMap<SHARE_MEDIA, BaseShareContent>();

	UMSocialService(String descriptor) {
		m_strDescriptor = descriptor;
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getInstance();
	}

	/** 没有平台内容时使用的图片 */
	public void setShareImage(UMImage image) {
		m_shareImage = image;
	}

	/** 按内容所属平台保存 */
	public void setShareMedia(BaseShareContent media) {
		m_mapMedia.put(media.GetPlatform(), media);
	}

	public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
		// Both callbacks run on the caller's thread before postShare returns, while the Umeng SDK
		// calls back later, once the platform has answered.
		listener.onStart();
		BaseShareContent media = m_mapMedia.get(platform);
		s_lastPlatform = platform;
		s_lastText = media != null ? media.getShareContent() : null;
		s_lastTitle = media != null ? media.getTitle() : null;
		s_lastTargetUrl = media != null ? media.getTargetUrl() : null;
		s_lastImage = (media != null && media.getShareImage() != null) ? media.getShareImage() : m_shareImage;
		listener.onComplete(platform, StatusCode.ST_CODE_SUCCESSED, new SocializeEntity(m_strDescriptor));
	}

	public void openShare(Activity activity, boolean forceLogin) {
		s_bPanelOpened = true;
		s_listPanelPlatforms = getConfig().GetPlatforms();
		s_mapPanelMedia = new HashMap<SHARE_MEDIA, BaseShareContent>(m_mapMedia);
	}
}
