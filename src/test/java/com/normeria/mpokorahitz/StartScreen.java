package com.normeria.mpokorahitz;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: opens the screen named by -Dscreen (Audio616419, Audio616425 or Audio616430) as the
 * launcher does, under Robolectric as the host, and prints what it shows. Not part of the tests:
 * run it with `mvn -q test -Dtest=StartScreen -Dscreen=Audio616419`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test
	public void start() throws Exception {
		// The device's part: every source the player opens lasts three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		StartedServices host = new StartedServices(StartedServices.ALL_SERVICES);
		String name = "com.normeria.mpokorahitz." + System.getProperty("screen", "Audio616419");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, name);
		final Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
		long end = System.currentTimeMillis() + 3000;
		host.runUntil(() -> System.currentTimeMillis() > end);

		StringBuilder shown = new StringBuilder("Title: " + screen.getTitle() + "\n");
		ViewGroup rows = (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			shown.append(row.isActivated() ? " > " : "   ").append(text(row, R.id.row_title)).append(" - ")
					.append(text(row, R.id.row_description)).append('\n');
		}
		shown.append("Control bar: ").append(text(screen.getWindow().getDecorView(), R.id.track_title)).append(" | ")
				.append(text(screen.getWindow().getDecorView(), R.id.time_current)).append(" / ")
				.append(text(screen.getWindow().getDecorView(), R.id.time_total)).append(" | ")
				.append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause").append('\n');
		System.out.print(shown);
		host.stopAll();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
