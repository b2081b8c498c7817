// Stand-in for the Umeng social SDK: share content for the WEIXIN platform.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {

	@Override
	public SHARE_MEDIA GetPlatform() {
		return SHARE_MEDIA.WEIXIN;
	}
}
