package com.vellalia.ad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The library's example: plays a game's part against the stand-in server (see README). */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	@Test
	public void play() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// init reads the device id, and that needs this permission.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Sends Robolectric's log output to the console, so the library's log lines show in the
		// run.
		ShadowLog.stream = System.out;
		String adId = System.getProperty("ad.id", "start");
		System.out.println("example: a game asks for ad " + adId);
		MobAd ad = MobAd.getInstance();
		ad.init(activity, System.getProperty("ad.url", "http://127.0.0.1:8080"));
		ad.getAdParams(System.getProperty("ad.qd", "demo"), "1.0");
		// Gives the settings answer time to arrive, since a show asked for before that is refused.
		idle(3000);
		ad.setDups(Integer.getInteger("ad.dups", 1));
		ad.showInterstitialAd(adId);
		idle(1000);
		ad.onExit();
	}

	/** Runs the main looper for a while, as the game's would, so answers and the ad's load arrive. */
	private static void idle(long millis) throws InterruptedException {
		// Idles the looper every 10 ms until time runs out, because answers and loads post to it
		// from other threads at any point.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
	}
}
