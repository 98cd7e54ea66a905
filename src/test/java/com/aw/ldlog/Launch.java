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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host for starting the app as its users do: starts the manifest's launcher activity with the real
 * App under Robolectric and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launch.RealTabHost.class, Launch.RealTabSpec.class})
public class Launch {

	/** Let the real TabHost run (Robolectric's own TabHost shadows add no tab indicator views). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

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

	/** The title bar, the tab titles, the visible texts of the current tab and the buttons below. */
	static java.util.List<String> screen(Activity activity) {
		java.util.List<String> out = new java.util.ArrayList<>();
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		TabHost tabs = find(root, TabHost.class);
		StringBuilder[] parts = {new StringBuilder(), new StringBuilder()};
		outside(root, tabs, parts);
		out.add("Title bar: " + parts[0].toString().trim());
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			StringBuilder t = new StringBuilder();
			texts(tabs.getTabWidget().getChildTabViewAt(i), t);
			String title = t.toString().replace(" | ", "").trim();
			titles.append(i == tabs.getCurrentTab() ? "[" + title + "]" : title).append("  ");
		}
		out.add("Tabs: " + titles.toString().trim());
		StringBuilder current = new StringBuilder();
		texts(tabs.getCurrentView(), current);
		out.add("Current tab: " + current.toString().trim());
		out.add("Buttons: " + parts[1].toString().trim());
		return out;
	}

	/** Texts above the tabs go to parts[0], texts below them to parts[1]. */
	private static boolean outside(View v, View tabs, StringBuilder[] parts) {
		if (v == tabs) return true;
		boolean below = false;
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View child = ((ViewGroup) v).getChildAt(i);
				if (below) texts(child, parts[1]);
				else below = outside(child, tabs, parts);
			}
		} else {
			texts(v, parts[0]);
		}
		return below;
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

	/** Appends the texts of the shown text views under v. */
	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
