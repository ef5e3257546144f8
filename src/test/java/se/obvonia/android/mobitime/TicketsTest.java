/*
 * Drives the app under Robolectric against a stub server to check ticket buying: the urban ticket
 * page, reached from the start menu after the first-run introduction, and the event ticket page.
 * Before each test the stub server starts and cached program info is dropped. After each test,
 * passing or failing, the app is left, so no screen carries into the next test. The public static
 * helpers open and buyTicket carry a test from a menu row to the started screen. Assertions then
 * read widget texts and the extras of the Intent that the buy button starts for payment.
 */
package se.obvonia.android.mobitime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.obvonia.android.mobitime.Introduction.Activities.IntroductionActivity;
import se.obvonia.android.mobitime.TicketWizards.Activities.BuyEventTicketActivity;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.changeregion.Activities.SwitchRegionActivity;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.Helpers.MainMenu;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Fragments.TicketTypeFragment;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import stub.StubServer;

/** K1 and K2: a new user buying an urban ticket and an event ticket from the server's ticket lists. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest
{
	/**
	 * The one limit handed to every AppDriver wait in this class, whether for a started screen or
	 * for a view condition.
	 */
	private static final long WAIT = 10000;

	@Before
	public void startServer() throws Exception
	{
		// Started first, so every screen opened afterwards has the stub's regions, tickets and
		// events to load.
		StubServer.start();
		// As in a new process: program info is loaded anew, and the user id is the settings' one.
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.setUUID(MobiTimeApplication.getAppProperty(MobiTimeApplication.instance, "uuid"));
	}

	@After
	public void leaveApp()
	{
		// JUnit runs this even when the test failed, so a failed test does not leave its screens
		// to the next one.
		AppDriver.leaveApp();
	}

	/** Opens the screen of a row of the start screen's menu. */
	public static <T extends Activity> T open(Activity start, int row) throws Exception
	{
		// The row is a position in the start screen's menu, such as MainMenu.BUY_TICKET. Clicking
		// it makes the menu start a screen, whose Intent is awaited and then launched. The generic
		// return type lets callers assign the result to the expected activity class without a
		// cast, and a wrong class fails with ClassCastException at that assignment.
		AppDriver.row(start.findViewById(R.id.list), row).performClick();
		return AppDriver.start(AppDriver.nextStartedActivity(WAIT));
	}

	/**
	 * A new user's first tap on Buy ticket: the introduction shows first, and its button returns
	 * to the ticket page, whose tickets load. Returns the ticket page.
	 */
	public static BuyUrbanTicketActivity buyTicket(Activity start) throws Exception
	{
		BuyUrbanTicketActivity buy = open(start, MainMenu.BUY_TICKET);
		// For a new user the ticket page asks for the introduction at once, so the next started
		// Intent must be that one.
		Intent request = AppDriver.nextStartedActivity(WAIT);
		assertEquals(IntroductionActivity.class.getName(), request.getComponent().getClassName());
		Activity introduction = AppDriver.start(request);
		introduction.findViewById(R.id.btnDone).performClick();
		// The system hands the introduction's result to the screen that asked for it.
		shadowOf(buy).receiveResult(request, shadowOf(introduction).getResultCode(), shadowOf(introduction).getResultIntent());
		// The tickets load only after the result arrives; the area field appearing marks that the
		// form is shown.
		AppDriver.idleUntil(() -> buy.findViewById(R.id.etArea) != null, WAIT);
		return buy;
	}

	/**
	 * The cast assumes a TextView, so an id of another view type throws ClassCastException, and an
	 * id not found throws NullPointerException.
	 */
	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The same as the activity overload, but it searches under one view, such as a list row, so
	 * rows with equal ids are kept apart.
	 */
	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void ticketsArePickedWithTheirInformationAndPriceAndBuyOpensPayment() throws Exception
	{
		BuyUrbanTicketActivity buy = buyTicket(AppDriver.launch());
		// The region's ticket code LC-A1 is preselected.
		assertEquals("County", text(buy, R.id.etArea));
		assertEquals("Adult single", text(buy, R.id.etTicket));
		assertEquals("58 SEK", text(buy, R.id.tvPrice));
		// Tapping the area field replaces the form with a list of areas. Item 0 is City, and
		// picking it brings the form back.
		buy.findViewById(R.id.etArea).performClick();
		AppDriver.idleUntil(() -> buy.findViewById(android.R.id.list) != null, WAIT);
		((ListView) buy.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		AppDriver.idleUntil(() -> buy.findViewById(R.id.etArea) != null, WAIT);
		assertEquals("City", text(buy, R.id.etArea));

		// The ticket picker lists the area's tickets with their short information and price.
		buy.findViewById(R.id.etTicket).performClick();
		// The ticket picker is a TicketTypeFragment in the container. Its rows are added after it
		// shows, so the list is awaited until all three of City's tickets have rows.
		AppDriver.idleUntil(() -> buy.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TicketTypeFragment, WAIT);
		ListView list = buy.findViewById(android.R.id.list);
		AppDriver.idleUntil(() -> list.getChildCount() == 3, WAIT);
		// Index 2 is the third row, the day ticket.
		View day = list.getChildAt(2);
		assertEquals("Adult day", text(day, R.id.tvName));
		assertEquals("Valid 24 hours.", text(day, R.id.tvShortInfo));
		assertEquals("90 SEK", text(day, R.id.tvPrice));
		day.performClick();
		AppDriver.idleUntil(() -> buy.findViewById(R.id.etArea) != null, WAIT);
		assertEquals("Adult day", text(buy, R.id.etTicket));
		assertEquals("90 SEK", text(buy, R.id.tvPrice));

		// Buy starts the payment screen with the code of the chosen ticket: LS-AD for Adult day in
		// City, no longer the preselected LC-A1.
		buy.findViewById(R.id.btnBuy).performClick();
		Intent payment = AppDriver.nextStartedActivity(WAIT);
		assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals("LS-AD", payment.getStringExtra("key_code"));
		// The serialized request is read back field by field: field 5 holds 1, field 26 repeats
		// the ticket code, and field 3 holds the uuid also passed as its own extra.
		ProtocolBufferInput request = new ProtocolBufferInput(((ProtocolBufferOutput) payment.getSerializableExtra("key_request")).toByteArray());
		assertEquals(1, request.getInt32(5));
		assertEquals("LS-AD", request.getString(26));
		assertEquals(payment.getStringExtra("key_uuid"), request.getString(3));
		PurchaseTicketPreview preview = (PurchaseTicketPreview) payment.getSerializableExtra("key_ticket_purchase_preview");
		assertEquals("90 SEK", preview.price.price);
		// The description joins area and ticket with a comma.
		assertEquals("City, Adult day", preview.desc);
		@SuppressWarnings("unchecked")
		ArrayList<RegionJourneyTicketCode> selections = (ArrayList<RegionJourneyTicketCode>) payment.getSerializableExtra("key_price_selections");
		assertEquals("LS-AD", selections.get(0).ticketcode);
	}

	private static List<String> titles(Activity start)
	{
		// Reads the title of every row the adapter reports, in order, so indexes line up with the
		// MainMenu constants.
		RecyclerView menu = start.findViewById(R.id.list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getAdapter().getItemCount(); i++)
			titles.add(text(AppDriver.row(menu, i), R.id.title));
		return titles;
	}

	@Test
	public void eventTicketsRowIsOfferedOnlyWhereTheRegionHasEventTickets() throws Exception
	{
		PlanTripActivity lakeside = AppDriver.launch();
		// Lakeside, the region at launch, has event tickets, and their row sits at
		// MainMenu.EVENT_TICKET.
		assertEquals("Event tickets", titles(lakeside).get(MainMenu.EVENT_TICKET));

		// chooseRegion returns the start screen rebuilt for the new region, whose menu is read
		// afresh.
		Activity hillCounty = AppDriver.chooseRegion(lakeside, "Hill County");
		List<String> titles = titles(hillCounty);
		// The list is the failure message, so a failing run prints every title.
		assertFalse(titles.toString(), titles.contains("Event tickets"));
		// The rows after it still open their own screens.
		assertTrue(open(hillCounty, titles.indexOf("Change region")) instanceof SwitchRegionActivity);
	}

	@Test
	public void eventTicketIsChosenByEventAndDepartureArea() throws Exception
	{
		// The row at MainMenu.EVENT_TICKET opens BuyEventTicketActivity, because Lakeside offers
		// event tickets.
		BuyEventTicketActivity buy = open(AppDriver.launch(), MainMenu.EVENT_TICKET);
		EditText event = buy.findViewById(R.id.urbanTypeSelectionTextView);
		// The wait ends once the field holds more than one character, which marks the events as
		// loaded; the first event is then shown.
		AppDriver.idleUntil(() -> event.getText().length() > 1, WAIT);
		assertEquals("Lakeside Arena: ice hockey final", event.getText().toString());
		assertEquals("Return trip to the arena on the day of the match.", text(buy, R.id.textView1));

		// Tapping the field shows a list dialog of events. Item 1, the second, is Harbour
		// festival. Choosing it changes the description and resets the area field to its prompt.
		event.performClick();
		AlertDialog events = ShadowAlertDialog.getLatestAlertDialog();
		events.getListView().performItemClick(null, 1, 1);
		assertEquals("Harbour festival", event.getText().toString());
		assertEquals("Return trip to the harbour during the festival weekend.", text(buy, R.id.textView1));
		assertEquals("Choose departure area", ((TextView) buy.findViewById(R.id.urbanTicketSelectionTextView)).getText().toString());

		// With no area chosen, Buy shows the area dialog instead of paying, and its item 0 is
		// picked there.
		buy.findViewById(R.id.urbanBuyButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		// The buy button takes one tap at a time.
		AppDriver.idleUntil(() -> true, 0);
		// The second tap, with an area set, starts payment for code EV-FF-C at 20 SEK.
		buy.findViewById(R.id.urbanBuyButton).performClick();
		Intent payment = AppDriver.nextStartedActivity(WAIT);
		assertEquals("EV-FF-C", payment.getStringExtra("key_code"));
		assertEquals("20 SEK", ((PurchaseTicketPreview) payment.getSerializableExtra("key_ticket_purchase_preview")).price.price);
	}
}
