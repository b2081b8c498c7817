package cn.im.app;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import cn.im.net.RequestInstance;
import cn.im.util.DBMgr;

/**
 * The device each test runs on: a new install in a new process, its SD card mounted before the
 * app's own start runs. The JVM keeps the statics of earlier tests, so their listeners and the
 * saved login are cleared here.
 */
public class TestMyApplication extends MyApplication {
	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RequestInstance.getInstance().clear();
		super.onCreate();
		DBMgr.UpdateLastLoginUser("", "");
	}
}
