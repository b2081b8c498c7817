package cn.im;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests play of the device and the user: the main looper, the clock, taps and typing.
 * The server stand-in runs in the same JVM.
 */
public final class Host {
	private Host() {
	}

	/** Starts the server stand-in once for the whole run. */
	public static void StartServer() {
		imstub.ImServer.Start();
	}

	/** Runs the main looper (network replies arrive from other threads) until cond holds. */
	public static void Until(BooleanSupplier cond) {
		long ulEnd = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > ulEnd) {
				fail("condition not reached");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets delayed posts of the main looper run. */
	public static void Advance(long ulMillis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ulMillis));
	}

	public static Application App() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts an activity as Android would, through onResume. */
	public static <T extends Activity> T Open(Class<T> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(App(), cls);
		}
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Opens the activity that the app started last (after waiting for it), as Android would. */
	public static <T extends Activity> T Follow(Class<T> cls) {
		final Intent[] next = new Intent[1];
		Until(() -> {
			Intent intent = shadowOf(App()).getNextStartedActivity();
			while (intent != null && !cls.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
				intent = shadowOf(App()).getNextStartedActivity();
			}
			next[0] = intent;
			return intent != null;
		});
		return Open(cls, next[0]);
	}

	public static void Type(Activity activity, int nId, String szText) {
		((TextView) activity.findViewById(nId)).setText(szText);
	}

	public static void Click(Activity activity, int nId) {
		View view = activity.findViewById(nId);
		assertNotNull(view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String Text(Activity activity, int nId) {
		return ((TextView) activity.findViewById(nId)).getText().toString();
	}

	/** Waits for a toast with this text. */
	public static void Toast(String szText) {
		Until(() -> szText.equals(ShadowToast.getTextOfLatestToast()));
	}
}
