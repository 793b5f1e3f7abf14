/*
 * The launcher of the README's start command (not part of the test run): it starts the API
 * replacement, launches MainActivity under Robolectric, the app's host here, and prints what its
 * first screen shows.
 */
package com.ixtator.eisentasks.apistub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws InterruptedException {
		ApiServer.start();
		HttpsURLConnection.setDefaultSSLSocketFactory(ApiServer.trustingSocketFactory());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		StringBuilder out = new StringBuilder("MainActivity shows:\n");
		PagerAdapter pages = ((ViewPager) main.findViewById(R.id.tasklist_pager)).getAdapter();
		for (int i = 0; pages != null && i < pages.getCount(); i++) {
			out.append("  page title: ").append(pages.getPageTitle(i)).append('\n');
		}
		// The action bar (with the workgroup spinner) and the content, as text.
		dump(main.getWindow().getDecorView(), "  ", out);
		System.out.println(out);
	}

	private static void dump(View view, String indent, StringBuilder out) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(indent).append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				dump(((ViewGroup) view).getChildAt(i), indent, out);
			}
		}
	}
}
