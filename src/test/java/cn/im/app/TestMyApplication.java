package cn.im.app;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device the tests run on: its SD card is mounted before the app's own start runs.
 */
public class TestMyApplication extends MyApplication {
	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
