// Stand-in for the Umeng social SDK: a share image given by a drawable resource id.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public int m_nResID;

	public UMImage(Context context, int resId) {
		m_nResID = resId;
	}
}
