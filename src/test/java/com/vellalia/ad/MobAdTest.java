package com.vellalia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.vellalia.ad.mi.MiMobAd;

import gm.GmServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MobAdTest {

	/**
	 * The server reads <qd>.json from this folder, so each test writes its own settings and none
	 * carry over to the next.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private GmServer server;
	private Activity activity;
	private final MobAd ad = MobAd.getInstance();

	@Before
	public void setUp() throws Exception {
		// MobAd and MiMobAd keep their state in static fields that outlive one test.
		MobAd.canShow = false;
		MobAd.global = null;
		// mAdWorker is private, so reflection clears it; set with a null target works only because
		// the field is static.
		Field worker = MiMobAd.class.getDeclaredField("mAdWorker");
		worker.setAccessible(true);
		worker.set(null, null);
		// Port 0 lets the system pick a free port, and url() reports the one chosen, so init has
		// to come after the server exists.
		server = new GmServer(0, dir.getRoot().toPath());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Granted before init, which reads the device id; initReadsDeviceIdOrUnknown withdraws it
		// through the telephony shadow instead.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ad.init(activity, server.url());
	}

	@After
	public void tearDown() {
		// Stopping frees the port, so no listener from one test is left running into the next.
		server.stop();
	}

	private static void await(BooleanSupplier done, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** Serves json (single quotes allowed) as the channel t and waits for MobAd to read it. */
	private void params(String json) throws Exception {
		// writeString replaces any earlier t.json, so a second call in one test serves the new
		// settings.
		Files.writeString(dir.getRoot().toPath().resolve("t.json"), json);
		ad.getAdParams("t", "1.0");
		// This wait ends at once if global is already set, which is why a test that calls params
		// twice sets global to null in between.
		await(() -> MobAd.global != null, 5000);
	}

	/** Asks for the ad and tells whether the SDK stand-in put it on screen; returns it or null. */
	private View show(String adId) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		List<View> before = new ArrayList<>();
		for (int i = 0; i < decor.getChildCount(); i++)
			before.add(decor.getChildAt(i));
		ad.showInterstitialAd(adId);
		// One idle runs what the show request posted to the main looper before the decor is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		View last = decor.getChildAt(decor.getChildCount() - 1);
		return before.contains(last) ? null : last;
	}

	private String statuses() {
		synchronized (server.logs) {
			// Sorted so the order in which log posts arrive doesn't matter: statuses 2, 1 and 3
			// still join to "123". Streaming a synchronized list needs its lock held by hand.
			return server.logs.stream().map(e -> e.get("status")).sorted().collect(Collectors.joining());
		}
	}

	private SharedPreferences adCount() {
		// Per-ad counts and times are kept here under keys prefixed with the posId, such as
		// p_Show, p_Click and p_LastShowTime.
		return activity.getSharedPreferences("adCount", Context.MODE_PRIVATE);
	}

	@Test
	public void initCountsLaunchesAndKeepsDups() {
		assertEquals(1, MobAd.mPlayTimes);
		assertEquals(1, MobAd.mDups);
		ad.setDups(4);
		ad.init(activity, server.url());
		assertEquals(2, MobAd.mPlayTimes);
		assertEquals(4, MobAd.mDups);
	}

	@Test
	public void initWipesAdCountsOnlyWhenTheDayChanges() {
		adCount().edit().putInt("p_Show", 3).commit();
		ad.init(activity, server.url());
		assertEquals(3, adCount().getInt("p_Show", 0));
		// A date of 1 cannot match today, so the next init is expected to wipe the counts and
		// store a new date.
		adCount().edit().putInt("date", 1).commit();
		ad.init(activity, server.url());
		assertFalse(adCount().contains("p_Show"));
		assertTrue(adCount().getInt("date", 1) != 1);
	}

	@Test
	public void initReadsDeviceIdOrUnknown() {
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("imei-1");
		ad.init(activity, server.url());
		assertEquals("imei-1", MobAd.deviceId);
		shadowOf(phone).setDeviceId(null);
		ad.init(activity, server.url());
		assertEquals("unknown", MobAd.deviceId);
		shadowOf(phone).setDeviceId("imei-1");
		// With the permission withheld the shadow denies the id, so unknown is expected even
		// though an id is set.
		shadowOf(phone).setReadPhoneStatePermission(false);
		ad.init(activity, server.url());
		assertEquals("unknown", MobAd.deviceId);
	}

	@Test
	public void openParamsShowTheAdAndLogEachStep() throws Exception {
		// The path is relative to the working directory, so this test must run from the project
		// root.
		Files.copy(Path.of("stubs/params/demo.json"), dir.getRoot().toPath().resolve("demo.json"));
		ad.getAdParams("demo", "1.0");
		await(() -> MobAd.canShow, 5000);
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
		assertNotNull(show("start"));
		// One shown ad is expected to post three logs with statuses 1, 2 and 3; the first carries
		// the ad id, the device id (unknown, as none is set) and the channel.
		await(() -> server.logs.size() == 3, 5000);
		assertEquals("123", statuses());
		assertEquals("start", server.logs.get(0).get("adId"));
		assertEquals("unknown", server.logs.get(0).get("deviceId"));
		assertEquals("demo", server.logs.get(0).get("qd"));
	}

	@Test
	public void showsAreRefusedUntilBothGlobalAndAdAreOpen() throws Exception {
		// There is no none.json, so the server answers an empty body and showing must stay
		// refused.
		ad.getAdParams("none", "1.0");
		await(() -> false, 1000);
		assertNull(show("a"));
		params("{global:{open:0,appId:'x'},interstitias:{a:{open:1,posId:'p',conType:1,atimes:1}}}");
		assertNull(show("a"));
		MobAd.global = null;
		params("{global:{open:1,appId:'x'},interstitias:{a:{open:0,posId:'p',conType:1,atimes:1}}}");
		assertTrue(MobAd.canShow);
		assertNull(show("a"));
		// Waits so that any late log post would arrive before checking that none was made.
		await(() -> false, 300);
		assertEquals("", statuses());
	}

	@Test
	public void conTypeGatesOnLaunchesAndLevel() throws Exception {
		params("{global:{open:1,appId:'x'},interstitias:{launch:{open:1,posId:'p1',conType:1,atimes:2},"
				+ "level:{open:1,posId:'p2',conType:2,dup:3}}}");
		// launch needs atimes 2 but only one launch has happened, and level needs dup 3 against
		// mDups 1; setDups(3) and a second init then satisfy each in turn.
		assertNull(show("launch"));
		assertNull(show("level"));
		ad.setDups(3);
		assertNotNull(show("level"));
		ad.init(activity, server.url());
		assertNotNull(show("launch"));
	}

	@Test
	public void intervalCountsSecondsSinceTheLastShow() throws Exception {
		params("{global:{open:1,appId:'x'},interstitias:{a:{open:1,posId:'p',conType:1,atimes:1,interval:60}}}");
		// Times are in seconds: 61 s ago passes an interval of 60, while now gives 0 s and is
		// refused.
		long now = System.currentTimeMillis() / 1000;
		adCount().edit().putLong("p_LastShowTime", now - 61).commit();
		assertNotNull(show("a"));
		adCount().edit().putLong("p_LastShowTime", now).commit();
		assertNull(show("a"));
	}

	@Test
	public void periodMatchesWholeHours() throws Exception {
		// period is matched as a whole hour: at hour 9, '9' matches while '19' must not, even
		// though it contains 9.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		params("{global:{open:1,appId:'x'},interstitias:{now:{open:1,posId:'p',conType:1,atimes:1,period:'" + hour + "'},"
				+ "other:{open:1,posId:'p',conType:1,atimes:1,period:'1" + hour + "'}}}");
		assertNotNull(show("now"));
		assertNull(show("other"));
	}

	@Test
	public void clicksAboveTheLimitMaskTheAdAndClosingRecyclesIt() throws Exception {
		params("{global:{open:1,appId:'x'},interstitias:{a:{open:1,posId:'p',conType:1,atimes:1,clickRateLim:50}}}");
		View first = show("a");
		assertNull(ShadowDialog.getLatestDialog());
		// Waits until the show is counted, so the click that follows is measured against one
		// recorded show; the test expects that rate to exceed clickRateLim 50 and mask the next
		// show.
		await(() -> adCount().getInt("p_Show", 0) == 1, 5000);
		first.performClick();
		// A log with status 4 is taken here as the sign that the click was handled and p_Click
		// written.
		await(() -> statuses().contains("4"), 5000);
		assertEquals(1, adCount().getInt("p_Click", 0));
		View second = show("a");
		Dialog mask = ShadowDialog.getLatestDialog();
		assertTrue(mask.isShowing());
		mask.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(second.getParent());
	}

	@Test
	public void onExitRecyclesTheAd() throws Exception {
		// Runs before any worker exists, so onExit is expected to cope with none.
		MiMobAd.getInstance().onExit();
		params("{global:{open:1,appId:'x'},interstitias:{a:{open:1,posId:'p',conType:1,atimes:1}}}");
		View shown = show("a");
		ad.onExit();
		assertNull(shown.getParent());
	}
}
