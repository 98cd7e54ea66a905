package com.aw.ldlog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Host for starting the app as its users do: starts the manifest's launcher activity with the real
 * App under Robolectric and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
	}

	/** Starts the launcher activity and lets its background loaders finish. */
	static Activity start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	@Test
	public void run() throws Exception {
		Activity activity = start();
		System.out.println("App: " + activity.getApplication().getClass().getName());
		System.out.println("Activity: " + activity.getClass().getName());
		for (String line : screen(activity)) {
			System.out.println(line);
		}
	}

	/** The title bar, the tab titles and the visible texts of the current tab. */
	static java.util.List<String> screen(Activity activity) {
		java.util.List<String> out = new java.util.ArrayList<>();
		View root = activity.getWindow().getDecorView();
		TabHost tabs = find(root, TabHost.class);
		StringBuilder bar = new StringBuilder();
		texts(root, tabs, bar);
		out.add("Title bar: " + bar.toString().trim());
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			StringBuilder t = new StringBuilder();
			texts(tabs.getTabWidget().getChildTabViewAt(i), null, t);
			titles.append(i == tabs.getCurrentTab() ? "[" + t.toString().trim() + "] " : t.toString().trim() + " ");
		}
		out.add("Tabs: " + titles.toString().trim());
		StringBuilder current = new StringBuilder();
		texts(tabs.getCurrentView(), null, current);
		out.add("Current tab: " + current.toString().trim());
		return out;
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Appends the texts of the shown text views under v, skipping the subtree skip. */
	private static void texts(View v, View skip, StringBuilder sb) {
		if (v == skip || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), skip, sb);
			}
		}
	}
}
