/*
 * Shows a long toast from any thread by posting to a Handler on the main looper, using the
 * application context; the resource-id overload resolves its string on the calling thread first.
 */
package com.ixtator.eisentasks.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import roboguice.util.Ln;

public class ToastUtil {

	public static void toastOnUiThread(final Context ctx, final String message) {
		Ln.d("Will display toast : " + message);
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void toastOnUiThread(final Context ctx, int resId) {
		toastOnUiThread(ctx, ctx.getString(resId));
	}
}
