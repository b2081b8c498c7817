// Stand-in for the Umeng social SDK: the text, title, image and target url of one platform's share.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {
	private String m_strContent;
	private String m_strTitle;
	private String m_strTargetUrl;
	private UMImage m_image;

	/** 内容所属平台 */
	public abstract SHARE_MEDIA GetPlatform();

	public void setShareContent(String content) {
		m_strContent = content;
	}

	public String getShareContent() {
		return m_strContent;
	}

	public void setTitle(String title) {
		m_strTitle = title;
	}

	public String getTitle() {
		return m_strTitle;
	}

	public void setTargetUrl(String url) {
		m_strTargetUrl = url;
	}

	public String getTargetUrl() {
		return m_strTargetUrl;
	}

	public void setShareImage(UMImage image) {
		m_image = image;
	}

	public UMImage getShareImage() {
		return m_image;
	}
}
