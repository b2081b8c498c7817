/*
 * Robolectric test of the first-start path. With the server running it opens Welcome, advances the
 * looper clock, expects the guide, taps its start button and expects the login screen. It then
 * checks that "firstboot" was stored as false and that a second launch of Welcome goes straight to
 * LoginActivity. Show and Collect print each screen's visible texts to the test output.
 */
package cn.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.im.app.MyApplication;
import cn.im.login.LoginActivity;
import cn.im.login.Welcome;
import cn.im.main.FirstWelcome;
import cn.im.util.SetMgr;

/** The app starts as Android starts it: MyApplication, the launcher Welcome, the guide, the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void FirstStartLeadsThroughTheGuideToLogin() {
		Host.StartServer();
		assertTrue(Host.App() instanceof MyApplication);
		Welcome welcome = Host.Open(Welcome.class, null);
		Show(welcome);
		// Moves the main looper clock 2000 ms, so posts delayed by up to that long run before the
		// guide is looked for.
		Host.Advance(2000);
		FirstWelcome guide = Host.Follow(FirstWelcome.class);
		assertTrue(welcome.isFinishing());
		Show(guide);
		Host.Click(guide, R.id.btn_start);
		LoginActivity login = Host.Follow(LoginActivity.class);
		Show(login);
		// The default true comes back only when the key is missing, so false shows that the flag
		// was written.
		assertEquals(false, SetMgr.GetBoolean("firstboot", true));

		// the next start goes straight past the guide
		Host.Open(Welcome.class, null);
		Host.Follow(LoginActivity.class);
	}

	/** Prints what the screen shows: its visible texts. */
	private static void Show(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName() + ":");
		Collect(activity.getWindow().getDecorView(), sb);
		System.out.println(sb);
	}

	private static void Collect(View view, StringBuilder sb) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
