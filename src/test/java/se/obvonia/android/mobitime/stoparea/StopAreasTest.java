/*
 * Robolectric tests that drive the stop-area screens against a stub server whose clock is pinned
 * near noon. They feed simulated GPS fixes, start activities through AppDriver, wait for lists and
 * fragments to fill, and assert on adapters, started intents, toasts and map markers. Every test
 * relies on setUp having started the server, reloaded AppProperties, granted location permissions
 * and given XUtils the stub's time. tearDown leaves the app and puts both clocks back to real time
 * so later tests do not inherit noon. Tests that stand in for a stub route re-register its
 * original handler in a finally block.
 */
package se.obvonia.android.mobitime.stoparea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.AppDriver;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaDetailsActivity;
import se.obvonia.android.mobitime.stoparea.Activities.StopAreaGPSActivity;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaMapFragment;
import se.obvonia.android.mobitime.stoparea.Helpers.StreetViewHelper;
import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayReader3;
import se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayUpdater;
import se.obvonia.android.mobitime.stoparea.runnables.callbacks.IOnActionUpdate;
import se.obvonia.android.net.ProtocolBufferInputStreamReader;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;
import stub.Router;
import stub.StopAreas;
import stub.StubServer;

/** S1-S4: stops near the user, a line's departures at a stop, its live vehicles, and Street View; the vehicle polls. */
@RunWith(RobolectricTestRunner.class)
public class StopAreasTest
{
	/**
	 * Upper bound in milliseconds for every idleUntil, nextStartedActivity and join in this class,
	 * so a screen that never fills fails the test instead of hanging it.
	 */
	private static final long WAIT = 10000;

	private Region region;

	@Before
	public void setUp() throws Exception
	{
		StubServer.start();
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.instance().load();
		// Region 1 from the app database; details() passes it as key_region next to key_region_id
		// 1.
		region = Region.getRegion(MobiTimeDBOpenHelper.getInstance(), 1);
		// Granting both location permissions up front lets the GPS screens take simulated fixes
		// without any permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// The server's clock at 12:00:30 today, and the phone's clock set after it.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 30);
		StopAreas.setTime(noon.getTimeInMillis());
		// Hands XUtils the stub's noon paired with the real current time, so the app reckons
		// departures against the stub's clock rather than the device's.
		XUtils.setServerTime(StopAreas.now(), System.currentTimeMillis());
	}

	@After
	public void tearDown()
	{
		AppDriver.leaveApp();
		// StopAreas is reset before XUtils so both agree on real time again once the test is over.
		StopAreas.setTime(System.currentTimeMillis());
		XUtils.setServerTime(System.currentTimeMillis(), System.currentTimeMillis());
	}

	/**
	 * Builds a GPS-provider fix with an explicit fix time and delivers it through Robolectric's
	 * shadow LocationManager; the time matters because the nearby-stops test sends its second fix
	 * 11 s later.
	 */
	private static void moveTo(double latitude, double longitude, long time)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
	}

	private static LayerPoint stop(String id, String name, double latitude, double longitude)
	{
		// LayerPoint takes integer microdegrees, so 57.7815 becomes 57781500; the int cast drops
		// anything past six decimals.
		return new LayerPoint(0, 1, (int) (latitude * 1E6), (int) (longitude * 1E6), 0, LayerPoint.COORDINATE_TYPE_WGS84, id, name, LayerPoint.TYPE_SAID, 0);
	}

	private Intent details(String line, String towards, LayerPoint stoparea)
	{
		// The extras StopAreaDetailsActivity is given: line number, destination under
		// key_line_name, the stop, the region id and the region.
		return new Intent(MobiTimeApplication.instance, StopAreaDetailsActivity.class).putExtra("key_line_nr", line).putExtra("key_line_name", towards)
				.putExtra("key_stoparea", stoparea).putExtra("key_region_id", 1).putExtra("key_region", region);
	}

	/**
	 * Joins the adapter's items by their string form with ", " so a failing assertion prints the
	 * whole order; the GPS row at index 0 prints as "null".
	 */
	private static String names(ListView list)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
		return sb.toString();
	}

	@Test
	public void stopsNearTheUserComeByDistanceAfterTheGpsRow() throws Exception
	{
		moveTo(57.7836, 14.1664, System.currentTimeMillis());
		PlanTripActivity start = AppDriver.start(new Intent(MobiTimeApplication.instance, PlanTripActivity.class).putExtra("key_region_id", 1));
		RecyclerView menu = start.findViewById(R.id.list);
		AppDriver.row(menu, se.obvonia.android.mobitime.main.Helpers.MainMenu.STOPS_NEAR_ME).performClick();
		Intent intent = AppDriver.nextStartedActivity(WAIT);
		assertEquals(StopAreaGPSActivity.class.getName(), intent.getComponent().getClassName());

		StopAreaGPSActivity near = AppDriver.start(intent);
		ListView list = near.findViewById(android.R.id.list);
		// More than one row is required because the GPS row can be present before any stops have
		// loaded.
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, WAIT);
		assertSame(LayerPoint.GPS, list.getAdapter().getItem(0));
		// Nine rows: the GPS row followed by eight stops.
		assertEquals(9, list.getAdapter().getCount());
		assertTrue(names(list), names(list).startsWith("null, Market Square, Central Station, Library, University"));
		// The nearest stop's distance field, as computed from the fix sent above.
		assertEquals(13, ((LayerPoint) list.getAdapter().getItem(1)).distance);

		// A fix 11 s later, at the arena, reloads the list.
		moveTo(57.7741, 14.1859, System.currentTimeMillis() + 11000);
		// The reload is detected by the first stop's name changing, since the row count alone
		// would not reveal it.
		AppDriver.idleUntil(() -> ((LayerPoint) list.getAdapter().getItem(1)).name.equals("Arena"), WAIT);
		assertTrue(names(list), names(list).startsWith("null, Arena, University, Library, Market Square"));

		// Position 1 is the first stop, Arena, so the started intent must carry its id 1007.
		list.performItemClick(null, 1, 1);
		Intent stoparea = AppDriver.nextStartedActivity(WAIT);
		assertEquals(StopAreaActivity.class.getName(), stoparea.getComponent().getClassName());
		assertEquals("1007", ((LayerPoint) stoparea.getSerializableExtra("key_stoparea")).layerpointId);
	}

	/** The stub server's own handler of a path, to put back after a test has stood in for it. */
	@SuppressWarnings("unchecked")
	private static Router.Handler handler(String path) throws Exception
	{
		// Reads the Router's private handlers map by reflection and returns the entry for path, or
		// null if none is registered.
		Field handlers = Router.class.getDeclaredField("handlers");
		handlers.setAccessible(true);
		return ((Map<String, Router.Handler>) handlers.get(StubServer.ROUTER)).get(path);
	}

	@Test
	public void nearbyStopsWaitForTheNextFixAfterAFailedLoadAndStopWhenLeft() throws Exception
	{
		// The server fails the searches for stops while down, then answers only when let.
		Router.Handler sall = handler("/cgi/mtc/sall");
		AtomicInteger asked = new AtomicInteger();
		AtomicBoolean down = new AtomicBoolean(true);
		CountDownLatch answer = new CountDownLatch(1);
		StubServer.ROUTER.register("/cgi/mtc/sall", request -> {
			asked.incrementAndGet();
			if (down.get())
				return Router.Reply.status(503);
			answer.await();
			return sall.handle(request);
		});
		try
		{
			moveTo(57.7836, 14.1664, System.currentTimeMillis());
			// Snapshot of live threads, so the loader this activity starts can be told apart from
			// threads that were already running.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			AppDriver.start(new Intent(MobiTimeApplication.instance, StopAreaGPSActivity.class).putExtra("key_region_id", 1));
			AppDriver.idleUntil(() -> asked.get() > 0, WAIT);
			// After the failure the list waits for the next fix, without asking again meanwhile.
			Thread.sleep(1000);
			int failed = asked.get();
			Thread.sleep(1000);
			// Two samples a second apart that are equal show the screen does not retry on its own
			// after a failed load.
			assertEquals(failed, asked.get());
			down.set(false);
			// With down cleared, a new fix is what should trigger the next search.
			moveTo(57.7741, 14.1859, System.currentTimeMillis());
			AppDriver.idleUntil(() -> asked.get() > failed, WAIT);

			// The user leaves while the stops load: once they come, the loader ends.
			Thread loader = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> t.getClass().getName().endsWith("StopAreaGPSLoader") && !before.contains(t)).findFirst().get();
			// Leaving before releasing the reply checks that the loader thread still ends when its
			// answer arrives after the screen is gone.
			AppDriver.leaveApp();
			answer.countDown();
			// Bounded by WAIT so a loader that never ends fails the assertion below instead of
			// blocking the run.
			loader.join(WAIT);
			assertFalse(loader.isAlive());
		}
		finally
		{
			// Releases any server thread still blocked if the test failed early; counting down a
			// latch already at zero does nothing.
			answer.countDown();
			// Restores the stub's own sall route for the tests that follow.
			StubServer.ROUTER.register("/cgi/mtc/sall", sall);
		}
	}

	@Test
	public void lineAtAStopShowsItsDeparturesLegendAndReloadsAtMostEvery5s() throws Exception
	{
		StopAreaActivity stoparea = AppDriver.start(new Intent(MobiTimeApplication.instance, StopAreaActivity.class)
				.putExtra("key_stoparea", stop("1001", "Central Station", 57.7815, 14.1602)).putExtra("key_region_id", 1));
		ListView lines = stoparea.findViewById(android.R.id.list);
		AppDriver.idleUntil(() -> lines.getAdapter() != null, WAIT);
		// Line 3 every 10 minutes, line 1 every 15 and line 40 every hour: the first departure of each.
		StopAreaJourneyLink first = (StopAreaJourneyLink) lines.getAdapter().getItem(0);
		assertEquals("3 Arena 12:00", first.lineNr + " " + first.towards + " " + first.deptime);
		lines.performItemClick(null, 0, 0);
		Intent intent = AppDriver.nextStartedActivity(WAIT);
		assertEquals("Arena", intent.getStringExtra("key_line_name"));

		StopAreaDetailsActivity details = AppDriver.start(intent);
		// The action bar title joins the line number and the destination passed in the intent.
		assertEquals("3 Arena", details.getSupportActionBar().getTitle().toString());
		ListView list = details.findViewById(android.R.id.list);
		AppDriver.idleUntil(() -> list.getAdapter() != null, WAIT);
		assertEquals(10, list.getAdapter().getCount());
		StopAreaJourneyLink departed = (StopAreaJourneyLink) list.getAdapter().getItem(0);
		StopAreaJourneyLink next = (StopAreaJourneyLink) list.getAdapter().getItem(1);
		// At 12:00:30 the 12:00 departure carries realtime 1 and the 12:10 one carries 0, as
		// served by the stub.
		assertEquals("12:00 1 12:10 0", departed.deptime + " " + departed.realtime + " " + next.deptime + " " + next.realtime);

		shadowOf(details).clickMenuItem(R.id.menu_help);
		// The help item opens a dialog fragment tagged icon_description_dialog.
		AppDriver.idleUntil(() -> details.getSupportFragmentManager().findFragmentByTag("icon_description_dialog") != null, WAIT);

		shadowOf(details).clickMenuItem(R.id.menu_reload_reload);
		// The first reload shows no toast; the immediate second one is refused with the wait
		// toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		shadowOf(details).clickMenuItem(R.id.menu_reload_reload);
		assertEquals("Please wait a few seconds before reloading.", ShadowToast.getTextOfLatestToast());
	}

	private static StopAreaMapFragment openMap(StopAreaDetailsActivity details)
	{
		// Waits for the departure list before tapping the map button, then for the map fragment to
		// be added under its tag.
		AppDriver.idleUntil(() -> ((ListView) details.findViewById(android.R.id.list)).getAdapter() != null, WAIT);
		details.findViewById(R.id.btnMap).performClick();
		AppDriver.idleUntil(() -> details.getSupportFragmentManager().findFragmentByTag("StopAreaMapFragment.tag") != null, WAIT);
		return (StopAreaMapFragment) details.getSupportFragmentManager().findFragmentByTag("StopAreaMapFragment.tag");
	}

	@Test
	public void largeMapShowsVehiclesFromTheStreamMovingAndRemoved() throws Exception
	{
		StopAreaMapFragment map = openMap(AppDriver.start(details("3", "Arena", stop("1001", "Central Station", 57.7815, 14.1602))));
		// The trips that left at 11:50 and 12:00 are under way; the 12:00 one, selected in the list, has its track.
		AppDriver.idleUntil(() -> map.vehicleObjects.size() == 2 && map.vehicleObjects.get(vehicleOf(map, "12:00")).tail != null, WAIT);
		VehicleContainerObject selected = map.vehicleObjects.get(vehicleOf(map, "12:00"));
		assertTrue(selected.marker.isVisible());
		assertEquals(1f, selected.marker.getAlpha(), 0.001);
		LatLng before = selected.marker.getPosition();

		// Moving the stub clock 30 s on makes it report new positions; the marker is awaited until
		// it leaves its old spot.
		StopAreas.setTime(StopAreas.now() + 30000);
		AppDriver.idleUntil(() -> !selected.marker.getPosition().equals(before), WAIT);
		// Towards the university, east of the station.
		assertTrue(selected.marker.getPosition().longitude > before.longitude);

		// The 11:50 trip reaches the arena at 12:01.
		StopAreas.setTime(StopAreas.now() + 60000);
		// Once the 11:50 trip is removed, only the selected 12:00 vehicle remains.
		AppDriver.idleUntil(() -> map.vehicleObjects.size() == 1, WAIT);
		assertEquals("12:00", map.getSelectedVehicleDeparture());

		// A marker shown at once starts at the unselected vehicle's full alpha, on the map's 0..1 scale.
		Vehicle vehicle = selected.vehicle;
		// One-slot array so the map callback can hand out the map; the next lines use it at once,
		// relying on the callback having already run.
		GoogleMap[] googleMap = new GoogleMap[1];
		((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> googleMap[0] = m);
		VehicleContainerObject shown = new VehicleContainerObject(vehicle);
		shown.init(googleMap[0], true);
		// ALPHA_MAX is on a 0..255 scale, so dividing by 255 gives the marker's expected 0..1
		// alpha.
		assertEquals(VehicleContainerObject.ALPHA_MAX / 255f, shown.marker.getAlpha(), 0.001);
	}

	@Test
	public void updaterPollCarriesTheVehicleRequest() throws Exception
	{
		// A stream of line 3; the poll of VehicleOverlayUpdater asks the session for line 1 instead.
		HttpURLConnection connection = XConnector.loadHttpURLConnection(VehicleOverlayReader3.BASEURI + "region=1&said=1001&no=3&to=Arena");
		ProtocolBufferInputStreamReader stream = new ProtocolBufferInputStreamReader(connection.getInputStream());
		// The session id is read from field 4 of the stream's first packet and passed to the
		// updater through its owner.
		String session = stream.readPacket().getString(4);
		IOnActionUpdate owner = new IOnActionUpdate()
		{
			public String getSession()
			{
				return session;
			}

			public String getParamseters()
			{
				return "region=1&said=1001&no=1&to=Hospital";
			}

			public int getSelectedVehicleID()
			{
				// -1 as the selected vehicle id.
				return -1;
			}
		};
		VehicleOverlayUpdater updater = new VehicleOverlayUpdater(owner);
		updater.start();
		try
		{
			// Until the stream tells that the request is set (operator 9); the updater polls on each wake.
			long end = System.currentTimeMillis() + WAIT;
			ProtocolBufferInput packet;
			do
			{
				// Fails once WAIT has passed without the stream reporting the request as set.
				assertTrue("The request was not set", System.currentTimeMillis() < end);
				// Each wake makes the updater poll once; the loop keeps waking it until the
				// expected packet arrives.
				updater.wake();
				// readPacket returns null for an idle packet, which the loop condition skips.
				packet = stream.readPacket();
			}
			while (packet == null || packet.getInt32(2, -1) != 9);
		}
		finally
		{
			// The updater is stopped and the stream disconnected even when the loop's assertion
			// fails.
			updater.stop();
			connection.disconnect();
			// The updater holds its owner weakly, as the map screen that owns it is held elsewhere.
			Reference.reachabilityFence(owner);
		}
	}

	/**
	 * Finds the id of a vehicle in vehicleContainer with the given departure time that also has a
	 * marker entry in vehicleObjects; returns -1 if there is none.
	 */
	private static int vehicleOf(StopAreaMapFragment map, String departure)
	{
		for (Object o : map.vehicleContainer.values())
			if (departure.equals(((Vehicle) o).deptime) && map.vehicleObjects.get(((Vehicle) o).id) != null)
				return ((Vehicle) o).id;
		return -1;
	}

	@Test
	public void streetViewAndBackToMapListAndOut() throws Exception
	{
		StopAreaDetailsActivity details = AppDriver.start(details("1", "Hospital", stop("1002", "Market Square", 57.7835, 14.1665)));
		StopAreaMapFragment map = openMap(details);
		details.findViewById(R.id.btnStreetView).performClick();
		AppDriver.idleUntil(() -> details.getSupportFragmentManager().findFragmentByTag(StreetViewHelper.TAG) != null, WAIT);
		AppDriver.idleUntil(() -> true, 0);
		assertNull(ShadowToast.getTextOfLatestToast());

		// The first back closes Street View and leaves the map showing.
		details.onBackPressed();
		AppDriver.idleUntil(() -> details.getSupportFragmentManager().findFragmentByTag(StreetViewHelper.TAG) == null, WAIT);
		assertTrue(map.getView().findViewById(R.id.map).isShown());

		// The second back returns from the map to the departure list fragment without finishing
		// the activity.
		details.onBackPressed();
		AppDriver.idleUntil(() -> details.getSupportFragmentManager().findFragmentByTag("StopAreaDetailsFragment.tag") != null, WAIT);
		Fragment list = details.getSupportFragmentManager().findFragmentByTag("StopAreaDetailsFragment.tag");
		assertTrue(list instanceof StopAreaDetailsFragment);
		assertFalse(details.isFinishing());

		// Only the third back finishes the activity.
		details.onBackPressed();
		assertTrue(details.isFinishing());
	}
}
