/*
 * Starts each test as a freshly installed app process. onCreate first clears the static state that
 * earlier tests in this JVM left behind and mounts the SD card. Only then does it run the real
 * start-up, which builds the database handle and request queue again from that clean state. It
 * keeps the queue start-up created so the next test's onCreate can cancel and stop it. The nested
 * Media provider answers MediaStore calls: query lists paths a test puts in m_listPath, and
 * scanned files get content uris that openFile resolves back to the file.
 */
package cn.im.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import com.android.volley.RequestQueue;

import cn.im.net.RequestInstance;
import cn.im.util.DBMgr;

/**
 * The device each test runs on: a new install in a new process, its SD card mounted before the
 * app's own start runs. The JVM keeps the statics of earlier tests, so what a new process would
 * not have is reset here: screens of earlier tests listening for replies, Welcome's StrictMode
 * (its penaltyDeath would end the JVM on a database an earlier test left open), DBMgr's database
 * opened from an earlier SD card, AsyncTasks still running (a 60 s countdown would hold up
 * every later task) and requests still in flight (their replies would reach this test's screens).
 * Its media provider (MediaStore) starts empty.
 */
public class TestMyApplication extends MyApplication {
	/**
	 * Static, so it outlives this Application instance and reaches the next test's onCreate. It is
	 * null on the first test of the JVM.
	 */
	private static RequestQueue s_queue;

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new Media instance is registered on every start, so its path lists begin empty in each
		// test.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		RequestInstance.getInstance().clear();
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		try {
			Field field = DBMgr.class.getDeclaredField("m_db");
			field.setAccessible(true);
			if (field.get(null) != null) {
				((SQLiteDatabase) field.get(null)).close();
			}
			// Cleared together with the closed handle, so DBMgr's flag no longer reports the
			// database of the previous start as loaded.
			field = DBMgr.class.getDeclaredField("m_bIsLoad");
			field.setAccessible(true);
			field.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// A cached pool gives a task its own thread when no idle one exists, so one long task
		// never queues the rest. Daemon threads let the JVM exit while a task still waits.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}));
		if (s_queue != null) {
			// The filter accepts every request, so all of them are cancelled; stop then ends the
			// queue's dispatcher threads.
			s_queue.cancelAll(request -> true);
			s_queue.stop();
		}
		super.onCreate();
		// Read after super.onCreate, because that call creates the queue getmRequestQueue returns.
		s_queue = getmRequestQueue();
	}

	/**
	 * The device's media provider: MediaStore's image rows (their file paths). A file:// uri the app
	 * hands to the camera is scanned into media, as the platform does for a targetSdk 22 app, and
	 * the camera writes to the content uri it gets.
	 */
	public static class Media extends ContentProvider {
		/**
		 * Filled by tests. query returns exactly these paths, in insertion order, whatever uri or
		 * selection it gets.
		 */
		public final List<String> m_listPath = new ArrayList<String>();
		/** files scanned into media; a content uri's id is the index */
		private final List<String> m_listScanned = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// MediaStore.scanFile(file): the file becomes media with a content uri of its own
			m_listScanned.add(arg);
			Bundle bundle = new Bundle();
			// The id is the index of the path just added: the first scanned file gets id 0, the
			// second id 1, and openFile maps the id back the same way.
			bundle.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), m_listScanned.size() - 1));
			return bundle;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// An id that call never handed out throws IndexOutOfBoundsException. parseMode turns
			// the mode string ("r", "w", "rw", ...) into open flags.
			return ParcelFileDescriptor.open(new File(m_listScanned.get((int) ContentUris.parseId(uri))), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// A single DATA column, one row per path; projection, selection and sort order are
			// ignored.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String szPath : m_listPath) {
				cursor.addRow(new Object[] { szPath });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
