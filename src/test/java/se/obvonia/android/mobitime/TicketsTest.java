package se.obvonia.android.mobitime;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.obvonia.android.mobitime.TicketWizards.Activities.BuyEventTicketActivity;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import stub.StubServer;

/** K1 and K2: buying an urban ticket and an event ticket from the server's ticket lists. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest
{
	private static final long WAIT = 10000;

	@Before
	public void loadRegions() throws Exception
	{
		StubServer.start();
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.instance().load();
		// The introduction has been shown before.
		ActivityX.saveToPreferences(MobiTimeApplication.instance, "introduction_store", "introduction_key_show", 1);
	}

	private static Intent screen(Class<?> activity)
	{
		Region region = Region.getRegion(se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper.getInstance(), 1);
		return new Intent(MobiTimeApplication.instance, activity).putExtra("key_region_id", 1).putExtra("key_region", region);
	}

	private static String text(ActivityX activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void pick(ActivityX activity, int index)
	{
		AppDriver.idleUntil(() -> activity.findViewById(android.R.id.list) != null, WAIT);
		ListView list = activity.findViewById(android.R.id.list);
		list.performItemClick(null, index, index);
		AppDriver.idleUntil(() -> activity.findViewById(R.id.etArea) != null, WAIT);
	}

	@After
	public void leaveApp()
	{
		AppDriver.leaveApp();
	}

	@Test
	public void urbanTicketIsChosenFromTheServersListAndBuyOpensPayment() throws Exception
	{
		BuyUrbanTicketActivity buy = AppDriver.start(screen(BuyUrbanTicketActivity.class));
		AppDriver.idleUntil(() -> buy.findViewById(R.id.etArea) != null, WAIT);
		// The region's ticket code LC-A1 is preselected.
		assertEquals("County", text(buy, R.id.etArea));
		assertEquals("Adult single", text(buy, R.id.etTicket));
		assertEquals("58 SEK", text(buy, R.id.tvPrice));

		buy.findViewById(R.id.etArea).performClick();
		pick(buy, 0);
		assertEquals("City", text(buy, R.id.etArea));
		buy.findViewById(R.id.etTicket).performClick();
		AppDriver.idleUntil(() -> buy.findViewById(android.R.id.list) != null, WAIT);
		assertEquals(3, ((ListView) buy.findViewById(android.R.id.list)).getAdapter().getCount());
		pick(buy, 2);
		assertEquals("Adult day", text(buy, R.id.etTicket));
		assertEquals("90 SEK", text(buy, R.id.tvPrice));

		buy.findViewById(R.id.btnBuy).performClick();
		Intent payment = AppDriver.nextStartedActivity(WAIT);
		assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals("LS-AD", payment.getStringExtra("key_code"));
		ProtocolBufferInput request = new ProtocolBufferInput(((ProtocolBufferOutput) payment.getSerializableExtra("key_request")).toByteArray());
		assertEquals(1, request.getInt32(5));
		assertEquals("LS-AD", request.getString(26));
		assertEquals(payment.getStringExtra("key_uuid"), request.getString(3));
		PurchaseTicketPreview preview = (PurchaseTicketPreview) payment.getSerializableExtra("key_ticket_purchase_preview");
		assertEquals("90 SEK", preview.price.price);
		assertEquals("City, Adult day", preview.desc);
		@SuppressWarnings("unchecked")
		ArrayList<RegionJourneyTicketCode> selections = (ArrayList<RegionJourneyTicketCode>) payment.getSerializableExtra("key_price_selections");
		assertEquals("LS-AD", selections.get(0).ticketcode);
	}

	@Test
	public void eventTicketIsChosenByEventAndDepartureArea() throws Exception
	{
		BuyEventTicketActivity buy = AppDriver.start(screen(BuyEventTicketActivity.class));
		EditText event = buy.findViewById(R.id.urbanTypeSelectionTextView);
		AppDriver.idleUntil(() -> event.getText().length() > 1, WAIT);
		assertEquals("Lakeside Arena: ice hockey final", event.getText().toString());

		event.performClick();
		AlertDialog events = ShadowAlertDialog.getLatestAlertDialog();
		events.getListView().performItemClick(null, 1, 1);
		assertEquals("Harbour festival", event.getText().toString());
		assertEquals("Choose departure area", ((TextView) buy.findViewById(R.id.urbanTicketSelectionTextView)).getText().toString());

		buy.findViewById(R.id.urbanBuyButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		// The buy button takes one tap at a time.
		AppDriver.idleUntil(() -> true, 0);
		buy.findViewById(R.id.urbanBuyButton).performClick();
		Intent payment = AppDriver.nextStartedActivity(WAIT);
		assertEquals("EV-FF-C", payment.getStringExtra("key_code"));
		assertEquals("20 SEK", ((PurchaseTicketPreview) payment.getSerializableExtra("key_ticket_purchase_preview")).price.price);
	}
}
