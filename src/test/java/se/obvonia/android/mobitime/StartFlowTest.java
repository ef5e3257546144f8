/*
 * Tests what the app does from the launcher on: which screen the splash screen opens and with what
 * extras, the agreement gate, the region choice and its effects, a menu row, the overlay prompt
 * and service, and the personal-data screens. @Before starts the stub server and resets the state
 * a new process would not keep. @After tears down every screen through AppDriver.leaveApp, so one
 * test's screens and background load do not reach the next. Most tests start the launcher intent
 * through launch and then check or start the next intent the app queues.
 */
package se.obvonia.android.mobitime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import se.obvonia.android.mobitime.GDPR.Activities.DeletePersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.Requests.PersonalInformationRequests;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Activities.SwitchRegionActivity;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbService;
import stub.StubServer;

/** A1, A2, A3, A4, A7 and G1: the start flow from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest
{
	/**
	 * Upper bound in ms for each wait.
	 */
	private static final long WAIT = 10000;

	@Before
	public void startServer() throws Exception
	{
		StubServer.start();
		// As in a new process: program info is loaded anew, and the user id is the settings' one.
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.setUUID(MobiTimeApplication.getAppProperty(MobiTimeApplication.instance, "uuid"));
		// The overlay prompt is asked again only after 30 days.
		ActivityX.saveToPrefs("key_last_overlay_check", System.currentTimeMillis());
	}

	/**
	 * Starts only the splash screen: unlike AppDriver.launch, it declines no prompt and leaves the
	 * next screen for the test to take.
	 */
	private static Activity launch() throws Exception
	{
		return AppDriver.start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("se.obvonia.android.mobitime"));
	}

	private static void click(Activity activity, int id)
	{
		// Views that a screen adds later are found once they appear; a view still missing after
		// WAIT fails the test.
		AppDriver.idleUntil(() -> activity.findViewById(id) != null, WAIT);
		activity.findViewById(id).performClick();
	}

	@After
	public void leaveApp()
	{
		AppDriver.leaveApp();
	}

	@Test
	public void launcherOpensStartScreenOfDefaultRegion() throws Exception
	{
		launch();
		// The start screen's intent is only checked here, not started.
		Intent next = AppDriver.nextStartedActivity(WAIT);
		assertEquals(PlanTripActivity.class.getName(), next.getComponent().getClassName());
		// Region 1 is expected as the default region.
		assertEquals(1, next.getIntExtra("key_region_id", 0));
		// The popup link message travels as a serializable extra, and its title is checked.
		assertEquals("New timetables", ((PopupLinkMessage) next.getSerializableExtra("key_popup_link_message")).title);
	}

	@Test
	public void agreementGateOpensFirstAndAgreeingContinues() throws Exception
	{
		// A fresh random id is expected to have no agreement yet, as KEY_STATE shows below.
		AppProperties.setUUID(UUID.randomUUID().toString());
		launch();
		Intent next = AppDriver.nextStartedActivity(WAIT);
		assertEquals(PersonalInformationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("KNOWN_NO_AGREEMENT", next.getStringExtra("KEY_STATE"));

		PersonalInformationActivity pia = AppDriver.start(next);
		// Agreeing is expected to queue the start screen.
		click(pia, R.id.agree);
		assertEquals(PlanTripActivity.class.getName(), AppDriver.nextStartedActivity(WAIT).getComponent().getClassName());

		// A user who agreed to an older privacy policy is asked to agree to the new one.
		AppProperties.setUUID("0d2f6c1a-9e4b-4c7d-8a35-1b6e2f9c4d70");
		launch();
		assertEquals("KNOWN_UPDATE_AGREEMENT", AppDriver.nextStartedActivity(WAIT).getStringExtra("KEY_STATE"));
	}

	@Test
	public void noKnownRegionLetsTheUserChooseOne() throws Exception
	{
		// A bare Activity serves only as the context for building the intent; region -1 is
		// expected to route to the region list.
		Intent intent = SplashActivity.getStartActivityForRegion(Robolectric.buildActivity(Activity.class).get(), new Region(-1));
		assertEquals(SwitchRegionActivity.class.getName(), intent.getComponent().getClassName());
		SwitchRegionActivity switchRegion = AppDriver.start(intent);
		ListView regions = (ListView) ((ViewGroup) switchRegion.findViewById(android.R.id.content)).getChildAt(0);
		// Waits until the regions are set on the list before reading its first item.
		AppDriver.idleUntil(() -> regions.getAdapter() != null, WAIT);
		assertEquals("Hill County", regions.getAdapter().getItem(0).toString());
		// The click is on item 0 with no view, so it goes through the list's item-click listener
		// alone.
		regions.performItemClick(null, 0, 0);
		Intent next = AppDriver.nextStartedActivity(WAIT);
		assertEquals(TicketWizardActivity.class.getName(), next.getComponent().getClassName());
		// The choice is stored in the main preferences under key_region; the first listed region
		// is expected to have id 2, and -1 would mean nothing was stored.
		assertEquals(2, ActivityX.readSharedPrefsInt(switchRegion, "pref_file_main", "key_region", -1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // Shows the windows, so their widgets follow region events.
	public void chosenRegionRecoloursTheScreenAndLeavesOnlyItsStartScreen() throws Exception
	{
		PlanTripActivity start = AppDriver.launch();
		ListView regions = AppDriver.regions(start);
		// Row views are read straight from the ListView: with every row on screen, child 0 is
		// position 0.
		TextView hillCounty = (TextView) regions.getChildAt(0);
		assertEquals("Hill County", hillCounty.getText().toString());
		// The region-branded rows show Lakeside's colour, then Hill County's once it is chosen.
		assertEquals(0xFF0B5FA5, hillCounty.getCurrentTextColor());
		// The colour is checked right after the click, with no idle, so the recolouring must
		// happen during the click itself.
		regions.performItemClick(hillCounty, 0, 0);
		assertEquals(0xFF2E7D32, hillCounty.getCurrentTextColor());

		Activity next = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		// The start screen of the chosen region carries region id 2.
		assertEquals(2, ((ActivityX) next).getRegionID());
		// Nothing is left under the new start screen: Back leaves the app, not back to Lakeside.
		assertTrue(start.isDestroyed());
	}

	@Test
	public void menuRowOpensItsScreen() throws Exception
	{
		launch();
		PlanTripActivity start = AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		RecyclerView menu = start.findViewById(R.id.list);
		// AppDriver.row scrolls row 2 into view before its title is read.
		TextView title = AppDriver.row(menu, 2).findViewById(R.id.title);
		assertEquals("Personal data", title.getText().toString());
		// row is called again so that the click lands on the holder's view after the latest layout
		// pass.
		AppDriver.row(menu, 2).performClick();
		Intent next = AppDriver.nextStartedActivity(WAIT);
		assertEquals(PersonalInformationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("KNOWN", next.getStringExtra("KEY_STATE"));
	}

	private static boolean overlayShown(ShadowWindowManagerImpl windows)
	{
		// The overlay is recognised as a TextView reading Tickets among the views added through
		// the window manager.
		for (View view : windows.getViews())
			if (view instanceof TextView && "Tickets".equals(((TextView) view).getText().toString()))
				return true;
		return false;
	}

	@Test
	public void overlayIsAskedForEvery30DaysAndShownWithTheApp() throws Exception
	{
		// 31 days in ms is 31 * 24 * 3600 * 1000 = 2,678,400,000, which is more than an int holds,
		// hence 31L; it is past the 30-day gap, so the prompt is due.
		ActivityX.saveToPrefs("key_last_overlay_check", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		Activity splash = launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// Accepting is expected to send the user to the system settings for the overlay
		// permission, started for a result.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One idle pass lets the click's posted work run before the started intent is read.
		AppDriver.idleUntil(() -> true, 0);
		Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

		// The permission is granted before the result comes back, as the user would grant it in
		// settings.
		ShadowSettings.setCanDrawOverlays(true);
		// A real service instance is registered for the binding, so the app reaches this instance
		// when it binds.
		TicketBlobbService service = Robolectric.buildService(TicketBlobbService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), TicketBlobbService.class), service.onBind(null));
		// Delivering the settings result is expected to make the app start the overlay service.
		shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(TicketBlobbService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// The start screen that the splash screen queued is started; the overlay is expected to
		// show while the app is in front.
		AppDriver.start(AppDriver.nextStartedActivity(WAIT));
		ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
		AppDriver.idleUntil(() -> overlayShown(windows), WAIT);
		// Leaving the app must also remove the overlay window.
		AppDriver.leaveApp();
		assertFalse(overlayShown(windows));

		// With the recorded dialogs cleared, a launch right after must open no prompt, since the
		// 30 days start again from the last prompt.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void personalDataCanBeOrderedLoggedAndDeleted() throws Exception
	{
		// A fresh random id is set before the screen starts, so its requests go out under that id.
		String uuid = UUID.randomUUID().toString();
		AppProperties.setUUID(uuid);
		Region region = new Region(1);
		// The screen is built straight from its intent factory in the KNOWN state for region 1,
		// without going through the start flow.
		PersonalInformationActivity pia = AppDriver.start(PersonalInformationActivity.getIntent(MobiTimeApplication.instance,
				new se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement(), new java.util.Vector<>(), region, null, PersonalInformationActivity.PI_STATE.KNOWN, true));
		click(pia, R.id.request);
		// The e-mail field appears only after the request button is clicked, so the test waits for
		// it.
		AppDriver.idleUntil(() -> pia.findViewById(R.id.email) != null, WAIT);
		((EditText) pia.findViewById(R.id.email)).setText("anna@example.com");
		click(pia, R.id.order);
		TextView events = pia.findViewById(R.id.events);
		// Waits for the events view to name the address, which shows that the order was answered.
		AppDriver.idleUntil(() -> events.getText().toString().contains("sent to anna@example.com"), WAIT);
		click(pia, R.id.log);

		pia.onBackPressed();
		click(pia, R.id.delete);
		// Both views are looked up anew on each poll, so views the screen adds after the click are
		// found.
		AppDriver.idleUntil(() -> pia.findViewById(R.id.delete) != null && pia.findViewById(R.id.text) != null
				&& ((TextView) pia.findViewById(R.id.text)).getText().toString().startsWith("All personal data"), WAIT);
		// Without a connection the deletion fails: the error shows with no loading animation left. Connected again, it goes through.
		((Runnable) System.getProperties().get("stub.server.stop")).run();
		click(pia, R.id.delete);
		// The confirmation is the latest recorded dialog, and accepting it starts the deletion.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait ends when a newer dialog, the error, replaces the confirmation as the latest.
		AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm, WAIT);
		// No loading animation may remain in the layout after the failure.
		assertNull(pia.findViewById(R.id.loading_animation));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Restarting the stub server restores the connection for the second attempt.
		StubServer.start();
		click(pia, R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> true, 0);
		// A successful deletion is expected to open the deleted-data screen.
		Intent deleted = AppDriver.nextStartedActivity(WAIT);
		assertEquals(DeletePersonalInformationActivity.class.getName(), deleted.getComponent().getClassName());
		// The log is read through the app's own request helper, and its first entry must end with
		// the deletion text.
		assertTrue(PersonalInformationRequests.getEventLog(null, 1).log_event[0].endsWith("The personal data was deleted"));
	}
}
