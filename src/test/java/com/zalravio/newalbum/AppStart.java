/*
 * Launches the app's launcher activity under Robolectric through AppHost. It waits for the started
 * and bound services to settle, then prints the title and the laid-out track rows. Finally it
 * renders the decor view to a PNG file.
 */
package com.zalravio.newalbum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app: its launcher activity, with the services that it starts and binds, prints the
 * track list that the screen shows and writes a picture of the screen to target/screen.png.
 * Run with mvn -q test -Dtest=AppStart (a plain mvn test skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		// The activity class comes from the manifest's launcher entry rather than being named
		// here.
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// setup drives the activity through create, start and resume, so the list exists and the
		// services have been asked for.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Lets the services answer and the list fill before anything is read.
		host.run();

		ListView list = activity.findViewById(android.R.id.list);
		System.out.println(activity.getTitle());
		// Only rows that have been laid out are children, so only those are printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		}

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screen.png");
	}
}
