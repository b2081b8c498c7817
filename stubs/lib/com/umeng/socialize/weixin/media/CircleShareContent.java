// Stand-in for the Umeng social SDK: share content for the WEIXIN_CIRCLE platform.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {

	@Override
	public SHARE_MEDIA GetPlatform() {
		return SHARE_MEDIA.WEIXIN_CIRCLE;
	}
}
