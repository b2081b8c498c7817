// Stand-in for the PhotoSelector library: starting one of its screens with a bundle of extras.
package com.photoselector.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CommonUtils {

	public static void launchActivity(Context context, Class<?> activity, Bundle bundle) {
		Intent intent = new Intent(context, activity);
		if (bundle != null)
			intent.putExtras(bundle);
		context.startActivity(intent);
	}
}
