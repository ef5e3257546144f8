/*
 * Robolectric tests of the application's start-up and base helpers, each run against the stub
 * server started before it. They check the parameters sent with requests, the regions and
 * resources loaded from program info, and the popup and periodic checker while a screen is in the
 * foreground. They also cover saving on low memory, the preference helpers, region feature checks,
 * and the PbDB stores. The latch and the onEvent method let a test wait for a regions fetch. A
 * test registers this instance on the event bus only when it needs events, and every test
 * unregisters it afterwards.
 */
package se.obvonia.android.mobitime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.greenrobot.event.EventBus;
import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferOutput;
import stub.StubServer;

/** A1 (the application half), A5, A6, and the base rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppBaseTest
{
	/**
	 * JUnit makes a new instance for each test, so each test starts with a fresh latch; the
	 * checker test also replaces it partway through.
	 */
	private CountDownLatch regionsFetched = new CountDownLatch(1);

	/**
	 * greenrobot EventBus delivers events to methods named onEvent on registered subscribers;
	 * counting down here wakes a test waiting in await.
	 */
	public void onEvent(NewRegionsFetchedEvent event)
	{
		regionsFetched.countDown();
	}

	@Before
	public void startServer() throws Exception
	{
		StubServer.start();
	}

	@After
	public void unregister()
	{
		// Unregistering stops this instance from receiving events posted during later tests.
		EventBus.getDefault().unregister(this);
	}

	@Test
	public void applicationStartsAndStoresServerRegions() throws Exception
	{
		MobiTimeApplication app = MobiTimeApplication.instance;
		assertEquals("en", XConnector.getExtraParam("lang"));
		assertEquals("5f0c8a3e-2b71-4d6a-9c1e-7a4b2d9e6f10", XConnector.getExtraParam("uuid"));
		assertEquals("api.stub.test:47443", MobiTimeApplication.getAppProperty(app, "basehost"));
		// Running the main looper's pending work lets the start-up tasks store the FCM token
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ActivityX.readFromPrefs("key_fcm_token", null));

		// Invalidating before loading makes the regions and resources come fresh from the stub
		// server.
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.instance().load();
		List<Region> regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
		assertEquals(2, regions.size());
		Region lakeside = Region.getRegion(MobiTimeDBOpenHelper.getInstance(), 1);
		assertEquals("Lakeside", lakeside.name);
		assertEquals(11265, lakeside.features);
		assertEquals(0xFF0B5FA5, RegionColorExtractor.getColor(lakeside, RegionColorExtractor.COLOR_HEADER));
		// 1209600000 ms is 14 days, or 14 × 86400000.
		assertEquals(1209600000, lakeside.valids[3]);
		assertEquals("New timetables", AppProperties.instance().popupLinkMessage.title);
		assertTrue(new String(ResourceIdentifier.getIdentifier(1, 0, "wed.txt").getResource(), "UTF-8").startsWith("Weekend"));
		// A resource name known for region 1 gives null for region 2.
		assertNull(ResourceIdentifier.getIdentifier(2, 0, "wed.txt").getResource());
	}

	@Test
	@Config(qualifiers = "sv")
	public void swedishDeviceLanguageIsSent()
	{
		assertEquals("sv", XConnector.getExtraParam("lang"));
	}

	@Test
	@Config(qualifiers = "de")
	public void otherDeviceLanguageFallsBackToEnglishAndIsSaved()
	{
		assertEquals("en", XConnector.getExtraParam("lang"));
		// The English fallback must also be written to the main preference file.
		assertEquals("en", ActivityX.readSharedPrefsString(MobiTimeApplication.instance, "pref_file_main", "key_language", null));
	}

	@Test
	public void resolveStringFindsTextByTableAndId()
	{
		assertEquals("OK", MobiTimeApplication.instance.resolveString(0, 0));
		// An unknown table and id give placeholder text naming tr_9_9 instead of throwing.
		assertEquals("Unknown text resource: tr_9_9", MobiTimeApplication.instance.resolveString(9, 9));
	}

	@Test
	public void foregroundShowsPopupAndRunsCheckerUntilBackground() throws Exception
	{
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.instance().load();
		Intent intent = new Intent(MobiTimeApplication.instance, ActivityX.class).putExtra("key_region_id", 1);
		ActivityController<ActivityX> controller = Robolectric.buildActivity(ActivityX.class, intent).setup();
		// Setting up the screen shows the popup whose title came from program info.
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New timetables", shadowOf(popup).getTitle().toString());
		assertEquals("Lakeside", controller.get().getRegion().name);

		// Registering only after setup means only a fetch started by the checker counts.
		EventBus.getDefault().register(this);
		// Advancing the main looper by one check interval runs the checker. The wait uses the
		// latch because the event may arrive on another thread.
		shadowOf(Looper.getMainLooper()).idleFor(AppProperties.CHECK_INTERVAL, TimeUnit.MILLISECONDS);
		assertTrue(regionsFetched.await(10, TimeUnit.SECONDS));

		// After pause and stop, a new latch and two more intervals must bring no fetch, which
		// shows the checker stopped.
		controller.pause().stop();
		regionsFetched = new CountDownLatch(1);
		shadowOf(Looper.getMainLooper()).idleFor(2 * AppProperties.CHECK_INTERVAL, TimeUnit.MILLISECONDS);
		assertFalse(regionsFetched.await(1, TimeUnit.SECONDS));
	}

	@Test
	public void lowMemorySavesResourceIdentifiers() throws Exception
	{
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.instance().load();
		ResourceIdentifier.getIdentifier(1, 0, "wed.txt").getResource();
		MobiTimeApplication.instance.onLowMemory();
		// Saving happens in the background, so the store is polled up to 100 times with 50 ms
		// pauses, about 5 seconds.
		for (int i = 0; i < 100 && new PbDB(PbDB.NAME.GLOBAL).getProtocolBufferInput("resource_identifiers") == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		boolean saved = false;
		// In the saved message, field 1 holds the identifiers; in each identifier, field 1 is the
		// region and field 3 the name.
		for (se.obvonia.util.ProtocolBufferInput rid : new PbDB(PbDB.NAME.GLOBAL).getProtocolBufferInput("resource_identifiers").getProtocolBufferInputArray(1))
			saved |= "wed.txt".equals(rid.getString(3)) && rid.getInt32(1) == 1;
		assertTrue(saved);
	}

	@Test
	public void preferenceHelpersRoundTrip()
	{
		Context context = MobiTimeApplication.instance;
		ActivityX.saveToPreferences(context, "store", "text", "value");
		ActivityX.saveToPreferences(context, "store", "number", 7);
		ActivityX.saveToPrefs("time", 123L);
		ActivityX.saveToPrefs("name", "x");
		assertEquals("value", ActivityX.readSharedPrefsString(context, "store", "text", null));
		assertEquals(7, ActivityX.readSharedPrefsInt(context, "store", "number"));
		// A missing key returns the default passed in.
		assertEquals(-1, ActivityX.readSharedPrefsInt(context, "store", "missing", -1));
		assertEquals(123L, ActivityX.readFromPrefs("time", 0L));
		assertEquals("x", ActivityX.readFromPrefs("name", (String) null));
		// Saving null makes a later read return the default, null.
		ActivityX.saveToPreferences(context, "store", "text", null);
		assertNull(ActivityX.readSharedPrefsString(context, "store", "text", null));
	}

	@Test
	public void regionFeaturesAndLookup()
	{
		// The feature check must need every bit of the second mask: 8196 is 8192 | 4, so a value
		// without 4 fails.
		assertTrue(ActivityX.regionHasFeature(8192 | 4 | 1, 8196));
		assertFalse(ActivityX.regionHasFeature(8192 | 1, 8196));
		assertFalse(ActivityX.regionHasFeature(0, 2048));
		Region two = new Region(2);
		// Null entries in the list are skipped, and the same object is returned, not a copy.
		assertSame(two, ActivityX.findRegion(Arrays.asList(null, new Region(1), two), 2));
		assertNull(ActivityX.findRegion(Arrays.asList(new Region(1)), 3));
		assertNull(ActivityX.findRegion(null, 1));
	}

	@Test
	public void pbDbKeepsWhatIsCommittedAndTmpIsClearedAtStart()
	{
		Context context = MobiTimeApplication.instance;
		// The puts are chained and written by commit, so a new PbDB instance sees them.
		new PbDB(context, PbDB.NAME.GLOBAL).putProtocolBufferOutput("pb", new ProtocolBufferOutput().write(1, "one"))
				.putJson("json", "[\"a\"]").putBoolean("flag", true).commit();
		PbDB global = new PbDB(context, PbDB.NAME.GLOBAL);
		assertEquals("one", global.getProtocolBufferInput("pb").getString(1));
		assertEquals("[\"a\"]", global.getJson("json"));
		assertTrue(global.getBoolean("flag", false));
		global.remove("pb").commit();
		assertNull(new PbDB(context, PbDB.NAME.GLOBAL).getProtocolBufferInput("pb"));

		new PbDB(context, PbDB.NAME.TMP).putJson("k", "v").commit();
		// cleanDB empties the TMP store and must leave GLOBAL as it was.
		PbDB.cleanDB(context);
		assertNull(new PbDB(context, PbDB.NAME.TMP).getJson("k"));
		assertEquals("[\"a\"]", new PbDB(context, PbDB.NAME.GLOBAL).getJson("json"));
	}
}
