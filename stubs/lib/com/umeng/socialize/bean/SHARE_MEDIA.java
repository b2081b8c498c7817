// Stand-in for the Umeng social SDK: the share platforms the app registers or posts to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}
