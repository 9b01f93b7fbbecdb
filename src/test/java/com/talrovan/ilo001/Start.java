package com.talrovan.ilo001;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import trackerserver.TrackerServer;

/**
 * The app's start: runs it in Robolectric the way a phone does. Resolves the launcher activity
 * from the manifest, starts it, lets time pass on the main looper, follows each screen the app
 * opens, prints its name and saves a picture of it under target/screens/. The stand-in tracker
 * server is started first and the app pointed at it. Run with
 * mvn -q test -Dtest=Start (-Dstart.seconds=N for a longer run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		TrackerServer server = new TrackerServer();
		System.setProperty("tracker.server.address", server.getBaseAddress());
		System.out.println("Stand-in tracker server at " + server.getBaseAddress());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Activity current = show(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name), 1);

		long seconds = Long.getLong("start.seconds", 10);
		int screen = 1;
		for (long ms = 0; ms < seconds * 1000; ms += 250) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null) {
				current = show(next, ++screen);
			}
		}
		server.stop();
	}

	private Activity show(Intent intent, int screen) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + screen + "-" + type.getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Showing " + type.getSimpleName() + " (" + file + ")");
		if (activity instanceof TabActivity) {
			// Robolectric's tab host keeps the tabs but starts no content: start the current tab's.
			TabHost tabs = ((TabActivity) activity).getTabHost();
			show(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent(), screen * 10);
		}
		return activity;
	}
}
