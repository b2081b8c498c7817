// Stand-in for the Umeng social SDK: the SINA sign-in handler (no network).
package com.umeng.socialize.sso;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {

	public SinaSsoHandler(Context context) {
		super(context);
	}

	@Override
	public SHARE_MEDIA GetPlatform() {
		return SHARE_MEDIA.SINA;
	}
}
