/*
 * Checks push messages under Robolectric. Each test starts the stub server, resets program info
 * and the user id, marks the overlay check as just done so that no prompt appears, and registers
 * itself on the default EventBus, where onEvent collects the titles of NewMessageEvents. deliver
 * hands a message to the messaging service and waits for one more title, so the assertions run
 * after the app has announced the message. @After unregisters first and then leaves the app
 * through AppDriver.
 */
package se.obvonia.android.mobitime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;
import se.obvonia.android.events.NewMessageEvent;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.Helpers.MainMenu;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.notification.Activities.NotificationActivity;
import stub.StubServer;

/** M1: push messages are shown, stored, announced and listed; a new token is kept. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest
{
	/**
	 * Upper bound in ms for each wait; every wait ends as soon as its condition holds.
	 */
	private static final long WAIT = 10000;

	/**
	 * A copy-on-write list can be read by the polling loop while another thread appends to it,
	 * without locking.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	/**
	 * EventBus finds this method by its name and parameter type once register(this) has run; only
	 * the title is kept, in arrival order.
	 */
	public void onEvent(NewMessageEvent event)
	{
		events.add(event.title);
	}

	@Before
	public void startServer() throws Exception
	{
		StubServer.start();
		// Program info is loaded anew for this test instead of being kept from the previous one.
		AppProperties.instance().invalidateProgramInfo();
		// The user id is set to the app's configured one, as in StartFlowTest.
		AppProperties.setUUID(MobiTimeApplication.getAppProperty(MobiTimeApplication.instance, "uuid"));
		// Marking the overlay check as done now keeps the overlay prompt from showing in these
		// tests.
		ActivityX.saveToPrefs("key_last_overlay_check", System.currentTimeMillis());
		EventBus.getDefault().register(this);
	}

	@After
	public void leaveApp()
	{
		// Unregistering before leaving means this test instance receives no further events.
		EventBus.getDefault().unregister(this);
		AppDriver.leaveApp();
	}

	/** Delivers a message as the push service does, and waits until it is announced. */
	private void deliver(String... data)
	{
		Bundle extras = new Bundle();
		// A fixed from entry is set on every message; the arguments then add the data entries.
		extras.putString("from", "1234");
		// Arguments go in key, value pairs: deliver("alert", "A", "ct", "100") puts alert=A and
		// ct=100; an odd count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < data.length; i += 2)
			extras.putString(data[i], data[i + 1]);
		// The count is taken before delivery, so the wait below needs at least one new event.
		int before = events.size();
		// A fresh service is built and created for each message, then given a RemoteMessage built
		// from the bundle.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(extras));
		// A message whose cmd is 2 is not waited for, because ticketCommandIsNeitherShownNorStored
		// expects no announcement and the wait would time out.
		if (!"2".equals(extras.getString("cmd")))
			AppDriver.idleUntil(() -> events.size() > before, WAIT);
	}

	private static List<Notification> notifications()
	{
		// Returns every notification posted to the shadow NotificationManager in this test.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	private static ListView rows(NotificationActivity list)
	{
		// The list is the first child of the content frame, as in AppDriver.regions.
		return (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
	}

	@SuppressWarnings("unchecked")
	private static String title(ListView list, int row)
	{
		// Each row's item is a map of field names to text; only title is read.
		return ((Map<String, String>) list.getAdapter().getItem(row)).get("title");
	}

	@Test
	public void messageIsShownStoredAndListed() throws Exception
	{
		AppProperties.instance().load();
		// The assertions below expect the title, the body as big text, a channel id built from the
		// title, and region 1's colour.
		deliver("alert", "Track works", "body", "No trains on Sunday", "ct", "100", "r", "1");
		assertEquals("[Track works]", events.toString());
		Notification shown = notifications().get(0);
		assertEquals("Track works", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("No trains on Sunday", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// The channel id is the title with id- in front, so each title gets its own channel.
		assertEquals("id-Track works", shown.getChannelId());
		// The expected colour comes from region 1 in the database, passed through
		// RegionColorExtractor with the same argument, 46.
		assertEquals(RegionColorExtractor.getColor(Region.getRegion(MobiTimeDBOpenHelper.getInstance(), 1), 46), shown.color);

		// Tapping the notification opens the list; a message that comes while it is shown joins it on top.
		NotificationActivity list = AppDriver.start(shadowOf(shown.contentIntent).getSavedIntent());
		ListView rows = rows(list);
		// Waits for the adapter and exactly one row, since only the first message is stored so
		// far.
		AppDriver.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, WAIT);
		assertEquals("Track works", title(rows, 0));
		// This message has ct 200 against the first one's 100, so it is expected at row 0: rows
		// run from the highest ct down.
		deliver("alert", "Bus stop moved", "body", "The stop moves 50 m", "ct", "200");
		// Polls the same list, so the open screen is expected to pick up the new message without
		// being restarted.
		AppDriver.idleUntil(() -> rows.getAdapter().getCount() == 2, WAIT);
		assertEquals("Bus stop moved", title(rows, 0));
	}

	@Test
	public void onlyTheNewest30AreKeptAndTheMenuListsThem() throws Exception
	{
		// ct 100..130 in a shuffled order; the oldest (100) comes in the middle.
		for (int i = 0; i < 31; i++)
		{
			// Because 7 and 31 share no factor, (i * 7 + 5) % 31 visits each of 0..30 exactly
			// once: i = 0 gives 105, i = 1 gives 112, and ct 100 comes at i = 17, since 17 * 7 + 5
			// = 124 = 4 * 31.
			int ct = 100 + (i * 7 + 5) % 31;
			deliver("alert", "Message " + ct, "body", "Text " + ct, "ct", Integer.toString(ct));
		}
		// The launcher intent starts the splash screen, which queues the start screen; that start
		// is taken and started next.
		AppDriver.start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("se.obvonia.android.mobitime"));
		PlanTripActivity start = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		RecyclerView menu = start.findViewById(R.id.list);
		// MainMenu.MESSAGES is used as the row's position in the menu.
		AppDriver.row(menu, MainMenu.MESSAGES).performClick();
		Intent next = AppDriver.nextStartedActivity(WAIT);
		assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
		ListView rows = rows(AppDriver.start(next));
		AppDriver.idleUntil(() -> rows.getAdapter() != null, WAIT);
		// 31 messages went in and 30 are listed: the one with the lowest ct, 100, is dropped even
		// though it did not arrive first or last.
		assertEquals(30, rows.getAdapter().getCount());
		assertEquals("Message 130", title(rows, 0));
		// The last row holds ct 101, which confirms that 100 is the one left out.
		assertEquals("Message 101", title(rows, 29));
	}

	@Test
	public void ticketCommandIsNeitherShownNorStored() throws Exception
	{
		// deliver does not wait on cmd 2, so these checks run right after onMessageReceived
		// returns.
		deliver("cmd", "2", "alert", "Tickets", "body", "Verify", "ct", "100");
		assertTrue(notifications().isEmpty());
		// The list is opened directly, since no notification was posted to tap.
		NotificationActivity list = AppDriver.start(new Intent(MobiTimeApplication.instance, NotificationActivity.class));
		AppDriver.idleUntil(() -> rows(list).getAdapter() != null, WAIT);
		// An adapter with no rows shows that the command's text was not stored.
		assertEquals(0, rows(list).getAdapter().getCount());
	}

	@Test
	public void newTokenIsKept() throws Exception
	{
		// onNewToken is called directly on a created service, as the push service would call it
		// when the token changes.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("f00d");
		// The empty default means the assertion fails if nothing was written under key_fcm_token.
		assertEquals("f00d", ActivityX.readFromPrefs("key_fcm_token", ""));
	}
}
