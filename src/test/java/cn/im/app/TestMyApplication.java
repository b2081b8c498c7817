package cn.im.app;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.StrictMode;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;

import cn.im.net.RequestInstance;
import cn.im.util.DBMgr;

/**
 * The device each test runs on: a new install in a new process, its SD card mounted before the
 * app's own start runs. The JVM keeps the statics of earlier tests, so what a new process would
 * not have is reset here: screens of earlier tests listening for replies, Welcome's StrictMode
 * (its penaltyDeath would end the JVM on a database an earlier test left open), DBMgr's database
 * opened from an earlier SD card, and AsyncTasks still running (a 60 s countdown would hold up
 * every later task).
 */
public class TestMyApplication extends MyApplication {
	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RequestInstance.getInstance().clear();
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		try {
			Field field = DBMgr.class.getDeclaredField("m_db");
			field.setAccessible(true);
			if (field.get(null) != null) {
				((SQLiteDatabase) field.get(null)).close();
			}
			field = DBMgr.class.getDeclaredField("m_bIsLoad");
			field.setAccessible(true);
			field.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}));
		super.onCreate();
	}
}
