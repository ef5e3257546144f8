/*
 * Robolectric tests that share the application instance, the singleton database helper and the
 * stub server. They check that the screen stack is kept across a restart, and that the web view
 * client lets plain web links load while launching bankid: and intent: links. They also check that
 * region preferences are replaced per region and read back from their binary form. Further tests
 * check that a region's time zone comes from program info and converts times, and that web links
 * and deviations survive protocol buffer round trips and the database.
 */
package se.obvonia.android.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.WebView.XWebViewClient;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.Deviations.Models.Deviation;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionPreferences;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.internalweblink.Models.WebLink;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import stub.StubServer;

/** H1-H3: the screen stack, the web view client, and the region and deviation models. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest
{
	@Test
	public void intentStackIsSavedTrimmedAndRestoredAfterARestart() throws Exception
	{
		// Robolectric creates the application before each test, so the static instance is ready to
		// use as a context.
		Context context = MobiTimeApplication.instance;
		IntentStack.add(new Intent(context, PlanTripActivity.class), context);
		IntentStack.add(new Intent(context, BuyUrbanTicketActivity.class).putExtra("key_region_id", 1), context);
		IntentStack.add(new Intent(context, PaymentActivity.class), context);
		// getLastClassName gives the simple class name, not the full one.
		assertEquals(PaymentActivity.class.getSimpleName(), IntentStack.getLastClassName(context));
		// Adding a screen that is on the stack drops what is above it.
		IntentStack.add(new Intent(context, BuyUrbanTicketActivity.class).putExtra("key_region_id", 2), context);
		// Re-adding the ticket screen pops the payment screen and replaces the entry at index 1,
		// rather than adding a new one.
		assertEquals(1, IntentStack.lastIndex());
		// After removeNonRoot and save, only the ticket entry with region 2 must come back.
		IntentStack.removeNonRoot(context);
		IntentStack.save(context);

		// A new process starts with nothing in memory and reads the saved stack.
		Field intents = IntentStack.class.getDeclaredField("intents");
		intents.setAccessible(true);
		intents.set(null, null);
		List<Intent> restored = IntentStack.get(context);
		assertEquals(1, restored.size());
		assertEquals(BuyUrbanTicketActivity.class.getName(), restored.get(0).getComponent().getClassName());
		assertEquals(2, restored.get(0).getIntExtra("key_region_id", 0));
	}

	@Test
	public void webViewClientKeepsWebLinksAndHandsOthersOn() throws Exception
	{
		ActivityXBase activity = Robolectric.buildActivity(ActivityXBase.class).setup().get();
		XWebViewClient client = new XWebViewClient(activity);
		WebView view = new WebView(activity);
		// false leaves an https link for the WebView to load itself.
		assertFalse(client.shouldOverrideUrlLoading(view, "https://www.stub.test/pay"));

		// The bankid link must be started with the package set and the redirect replaced by
		// "null".
		assertTrue(client.shouldOverrideUrlLoading(view, "bankid:///?autostarttoken=abc&redirect=https://x"));
		Intent bankId = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.bankid.bus", bankId.getPackage());
		assertEquals("bankid:///?autostarttoken=abc&redirect=null", bankId.getData().toString());

		// The intent: link must start with no explicit component and with the browsable category
		// added.
		assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=app;component=x.y/.Z;end"));
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertNull(outside.getComponent());
		assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));

		// Without the BankID app, the user is told so.
		shadowOf(activity.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(view, "bankid:///?autostarttoken=abc");
		assertEquals(activity.getString(se.obvonia.android.mobitime.R.string.tr_16_887),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void regionPreferencesAreStoredPerRegionAndReadFromTheirBinaryForm()
	{
		SQLiteDatabase db = MobiTimeDBOpenHelper.getInstance().getWritableDatabase();
		RegionPreferences preferences = new RegionPreferences(1);
		preferences.ticketCode = "LS-A1";
		preferences.setLocation(new com.google.android.gms.maps.model.LatLng(57.7815, 14.1602));
		preferences.stoparea = new LayerPoint(-1, 1, 57781500, 14160200, 0, LayerPoint.COORDINATE_TYPE_WGS84, "1001", "Central Station", LayerPoint.TYPE_SAID, 0);
		// Creating preferences for a region that already has them replaces the stored row, so Find
		// returns the second ticket code.
		preferences.Create(db);
		RegionPreferences replacement = new RegionPreferences(1);
		replacement.ticketCode = "LC-A1";
		replacement.Create(db);
		assertEquals("LC-A1", RegionPreferences.Find(db, 1).ticketCode);
		assertNull(RegionPreferences.Find(db, 2));

		// This reads the first object's own bytes, not the database row, so the location and stop
		// area written earlier are still there.
		RegionPreferences read = new RegionPreferences(1, new ByteArrayInput(preferences.getByteArrayOutput().toByteArray()));
		assertEquals("LS-A1", read.ticketCode);
		assertEquals(57.7815, read.getLocation().latitude, 1e-6);
		assertEquals("Central Station", read.stoparea.name);
		// A point moved is the point read; a record of only its first field holds no point.
		read.setLocation(new com.google.android.gms.maps.model.LatLng(57.7741, 14.1859));
		assertEquals(57.7741, read.getLocation().latitude, 1e-6);
		ByteArrayOutput modes = new ByteArrayOutput();
		// A record that holds only one S64 zero must give no valid map point.
		modes.writeS64(0);
		assertFalse(new RegionPreferences(1, new ByteArrayInput(modes.toByteArray())).validMapPoint());
	}

	@Test
	public void regionTimeZoneComesFromProgramInfoAndTranslatesRegionTime() throws Exception
	{
		StubServer.start();
		// Invalidating and then loading fetches program info again from the stub server, which
		// gives the region's time zone.
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.instance().load();
		assertEquals("Europe/Stockholm", RegionTimeZone.getTimeZoneForRegionId(1).getID());
		TimeZone phone = TimeZone.getDefault();
		try
		{
			// The default zone is set to UTC so the local result does not depend on the machine,
			// and finally restores the original for other tests. For example, 12:00 in Stockholm
			// in December, which is UTC+1, is 11:00 UTC.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			Region region = Region.getRegion(MobiTimeDBOpenHelper.getInstance(), 1);
			assertEquals("2026-12-15 11:00", RegionTimeZone.translateTimeStringToLocalTime("yyyy-MM-dd HH:mm", "2026-12-15 12:00", region));
		}
		finally
		{
			TimeZone.setDefault(phone);
		}
	}

	@Test
	public void webLinksAndDeviationsRoundTrip()
	{
		WebLink link = new WebLink(1, "https://www.stub.test/works", "Track works", "info", true);
		WebLink parsed = new WebLink(new ProtocolBufferInput(link.getProtocolBufferOutput().toByteArray()));
		// Parsed without its region, the link is the same link, in a set too.
		assertEquals(link, parsed);
		assertEquals(link.hashCode(), parsed.hashCode());
		// The link is stored through the database helper and must come back unchanged for region
		// 1.
		MobiTimeDBOpenHelper.getInstance().Create(link);
		assertEquals(link, WebLink.FindAll(MobiTimeDBOpenHelper.getInstance().getWritableDatabase(), 1).get(0));

		// The scope is a nested message with a start in field 2 and an end in field 3, given in
		// seconds.
		ProtocolBufferOutput pb = new ProtocolBufferOutput().write(Deviation.KEY_HEADER, "Line 3").write(Deviation.KEY_BODY, "Buses replace trams.")
				.write(Deviation.KEY_SCOPE, new ProtocolBufferOutput().write(2, 1700000000L).write(3, 1700086400L))
				.write(Deviation.KEY_WEBLINK, link.getProtocolBufferOutput());
		// Parsing, writing and parsing again checks both the reader and the writer.
		Deviation deviation = new Deviation(new ProtocolBufferInput(new Deviation(new ProtocolBufferInput(pb.toByteArray())).getProtocolBufferOutput().toByteArray()));
		assertEquals("Buses replace trams.", deviation.body);
		// Seconds are stored as milliseconds: 1700000000 becomes 1700000000000.
		assertEquals(1700000000000L, deviation.scopeList[0].starttime);
		assertEquals(link, deviation.webLinkList[0]);
	}
}
