/*
 * Static helpers that build and show a spinner ProgressDialog and store it in the shared field
 * wait, which cancleDialog dismisses. Each show call overwrites wait without dismissing an earlier
 * dialog, so cancleDialog reaches only the most recently shown one. The Thread overload also
 * interrupts the given thread when the user cancels.
 */
package cn.im.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ShowProgressDialog {

	public static ProgressDialog wait;

	public static void show(Context context, String msg,final Thread th) {
		wait = new ProgressDialog(context);
		wait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		wait.setCancelable(false);
		wait.setTitle(null);
		wait.setIcon(null);
		wait.setMessage(msg);
		wait.setCancelable(true);
		wait.setCanceledOnTouchOutside(true);
		wait.setIndeterminate(true);
		wait.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Interrupting only signals the worker thread; it stops only if it checks the
				// interrupt or is blocked in an interruptible call.
				th.interrupt();
			}
		});
		wait.show();
	}

	public static void show(Context context, String msg) {
		wait = new ProgressDialog(context);
		wait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		wait.setCancelable(true);
		wait.setTitle(null);
		wait.setIcon(null);
		wait.setMessage(msg);
		// This dialog can be cancelled with the back key but not by touching outside it.
		wait.setCanceledOnTouchOutside(false);
		wait.setIndeterminate(false);
		wait.show();

	}

	public static void show(Context context) {
		wait = new ProgressDialog(context);
		wait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		wait.setTitle(null);
		wait.setIcon(null);
		wait.setMessage("加载中，请稍等...");
		wait.setCancelable(true);
		wait.setCanceledOnTouchOutside(true);
		wait.setIndeterminate(false);
		wait.show();
	}

	public static void cancleDialog() {
		if (wait != null && wait.isShowing()) {
			wait.dismiss();
			// Clearing the field makes a second call a no-op until the next show.
			wait = null;
		}
	}

}
