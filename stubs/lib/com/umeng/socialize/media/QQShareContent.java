// Stand-in for the Umeng social SDK: share content for the QQ platform.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QQShareContent extends BaseShareContent {

	@Override
	public SHARE_MEDIA GetPlatform() {
		return SHARE_MEDIA.QQ;
	}
}
