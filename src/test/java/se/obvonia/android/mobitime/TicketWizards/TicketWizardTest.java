/*
 * Tests the ticket wizard at three levels. The first is a ticket type parsed from protocol-buffer
 * bytes that the test writes itself. The second is the card stack and the price list built by hand
 * on a bare activity. The third is the full path from the launcher through the region choice,
 * drawer, cards and prices to the payment intent. idle advances the main looper 100 ms and tap
 * advances it 500 ms after a click, so the tests decide when delayed work runs; the tests that
 * talk to the server start the stub server and reset program info first.
 */
package se.obvonia.android.mobitime.TicketWizards;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.obvonia.android.mobitime.AppDriver;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.TicketWizards.Adapters.CustomUpDownStackAnimatorAdapter;
import se.obvonia.android.mobitime.TicketWizards.Adapters.SinglePriceSelectionAdapter;
import se.obvonia.android.mobitime.TicketWizards.Models.TicketType;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.customui.FallbackImageView;
import se.obvonia.customui.cardstackview.CustomCardStackView;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import stub.StubServer;

/** K3: the ticket wizard's pieces. */
@RunWith(RobolectricTestRunner.class)
public class TicketWizardTest
{
	@Test
	public void ticketTypeIsReadFromItsProtocolBuffer()
	{
		// The child type: name in field 4, code in field 10, an image message in field 5 whose
		// field 3, 24, is read back as its height, and a price message in field 11.
		ProtocolBufferOutput child = new ProtocolBufferOutput().write(4, "Adult").write(10, "LS-A1")
				.write(5, new ProtocolBufferOutput().write(1, "g/t/LS-A1").write(2, 32).write(3, 24))
				.write(11, new ProtocolBufferOutput().write(JourneyPrice.KEY_TYPE_NAME, "Adult").write(JourneyPrice.KEY_AMOUNT, 3200L));
		// The root: id in field 1, two children in repeated field 3, field 13 set to 1 and field
		// 14 to {0}, and a count message in field 17 whose field 3 lists 1, 2, 3.
		TicketType type = new TicketType(new ProtocolBufferInput(new ProtocolBufferOutput().write(1, "city").write(2, "Tickets")
				.write(3, child).write(3, new ProtocolBufferOutput().write(4, "Youth")).write(13, 1).write(14, new int[]{0})
				.write(17, new ProtocolBufferOutput().write(1, "Travellers").write(3, new int[]{1, 2, 3})).toByteArray()));

		assertEquals("city", type.ticketTypeId);
		assertEquals(TicketType.VIEWTYPE_STACKED, type.viewType);
		assertTrue(type.linkToJourneyPlanner());
		assertArrayEquals(new int[]{1, 2, 3}, type.count.list);
		// Field 3 written twice gives two children, in the order written.
		assertEquals(2, type.childs.length);
		assertEquals("LS-A1", type.childs[0].code);
		assertEquals(24, type.childs[0].image.height);
		assertEquals(3200L, type.childs[0].prices[0].amount);
		assertEquals("Youth", type.childs[1].name);
		// Written with only a name, the second child is expected to default to radio buttons.
		assertEquals(TicketType.VIEWTYPE_RADIOBUTTONS, type.childs[1].viewType);
	}

	/**
	 * Advances the main looper's clock by 100 ms and runs whatever falls due, so delayed layout
	 * and animation steps happen.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void cardStackExpandsTheTappedCardAndCollapsesAgain()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomCardStackView stack = new CustomCardStackView(activity);
		CustomUpDownStackAnimatorAdapter adapter = new CustomUpDownStackAnimatorAdapter(stack);
		// With no animation length, the stack reaches its end positions within one idle.
		adapter.setNoDuration(true);
		stack.setAnimatorAdapter(adapter);
		View[] cards = new View[4];
		for (int i = 0; i < cards.length; i++)
		{
			cards[i] = new FrameLayout(activity);
			// Each card is at least 200 px tall, more than the 60 px it shows while stacked.
			cards[i].setMinimumHeight(200);
			stack.addCard(new CustomCardStackView.ViewHolder(cards[i]), 60);
		}
		activity.setContentView(stack);
		idle();
		// Collapsed, each card shows 60 px and the next is pulled up by two gaps of 8.
		assertEquals(0, cards[0].getY(), 0);
		// Worked through: 60 - 2 * 8 = 44 px per card, so card 1 sits at 44 and card 2 at 88.
		assertEquals(44, cards[1].getY(), 0);
		assertEquals(88, cards[2].getY(), 0);

		// Tapping the third card expands it to the top.
		cards[2].performClick();
		idle();
		assertEquals(0, cards[2].getY(), 0);
		// The others stack at the bottom, 20 apart, the last showing its 60 px.
		int bottom = stack.getHeight();
		// Cards are 20 apart and the last one shows 60, so card 3 sits at bottom - 60, card 1 at
		// bottom - 80 and card 0 at bottom - 100; the expanded card 2 is left out of the bottom
		// stack.
		assertEquals(bottom - 100, cards[0].getY(), 0);
		assertEquals(bottom - 80, cards[1].getY(), 0);
		assertEquals(bottom - 60, cards[3].getY(), 0);

		// Tapping the expanded card again collapses the stack to steps of 44 px, which puts card 3
		// at 132.
		cards[2].performClick();
		idle();
		assertEquals(0, cards[0].getY(), 0);
		assertEquals(44, cards[1].getY(), 0);
		assertEquals(88, cards[2].getY(), 0);
		assertEquals(132, cards[3].getY(), 0);
	}

	@Test
	public void tappedPriceRowIsSelectedAndShowsTheServersImage() throws Exception
	{
		StubServer.start();
		// Program info is reloaded before the adapter is built, because the row images come from
		// the server by path.
		AppProperties.instance().invalidateProgramInfo();
		AppProperties.instance().load();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		JourneyPrice[] prices = new JourneyPrice[2];
		for (int i = 0; i < prices.length; i++)
		{
			prices[i] = new JourneyPrice();
			prices[i].typename = i == 0 ? "Adult single" : "Youth single";
			// Row 1's image path is the one whose server image is checked below.
			prices[i].imagePath = i == 0 ? "g/t/LS-A1" : "g/t/LS-Y1";
		}
		int[] chosen = {-1};
		ListView list = new ListView(activity);
		// The listener stores the tapped row's index in chosen.
		list.setAdapter(new SinglePriceSelectionAdapter(activity, prices, (price, index) -> chosen[0] = index, 0,
				R.layout.wizard_price_selection_layout, 1, 1));
		activity.setContentView(list);
		idle();

		// Rows exist only after the idle above has laid the list out.
		list.getChildAt(1).performClick();
		idle();
		assertEquals(1, chosen[0]);
		// The tapped row shows the checked drawable and the other row the unchecked one, so only
		// one row is selected.
		assertEquals(R.drawable.ic_checked, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_unchecked, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
		// The row's icon turns from the fallback into the ticket's image from the server, 32 x 32.
		FallbackImageView icon = list.getChildAt(1).findViewById(R.id.imgIcon);
		// The image arrives from a download, so it is polled through AppDriver.idleUntil rather
		// than waited for with a fixed idle.
		AppDriver.idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable, 10000);
		assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	private static final long WAIT = 10000;

	/**
	 * Clicks, then runs what the main looper has due in the next 500 ms, so effects posted with a
	 * delay up to that length have happened.
	 */
	private static void tap(View view)
	{
		view.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void hillCountyTicketIsBoughtInTheWizardFromTheLauncher() throws Exception
	{
		StubServer.start();
		AppProperties.instance().invalidateProgramInfo();
		// Same starting state as StartFlowTest: fresh program info and the configured user id.
		AppProperties.setUUID(MobiTimeApplication.getAppProperty(RuntimeEnvironment.getApplication(), "uuid"));
		PlanTripActivity start = AppDriver.launch();
		// Choosing Hill County from the start screen's region list opens its ticket wizard as the
		// region's start screen.
		TicketWizardActivity wizard = AppDriver.chooseRegion(start, "Hill County");

		// The main menu is in the wizard's drawer.
		shadowOf(wizard).clickMenuItem(android.R.id.home);
		DrawerLayout drawer = wizard.findViewById(R.id.drawer);
		// No frames are drawn here: the drawer slides on the computeScroll of a frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// computeScroll is called by hand after the 1000 ms, so the drawer's scroller reaches its
		// end and the drawer counts as open.
		drawer.computeScroll();
		idle();
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// menuRow fails unless the Change region row is in the wizard's list, so the main menu is
		// proved to be in the drawer.
		AppDriver.menuRow(wizard.findViewById(R.id.list), "Change region");
		wizard.onBackPressed();
		idle();

		// The region's ticket types from the server: the root's children are stacked cards.
		ViewGroup container = wizard.findViewById(R.id.container);
		// Ticket types arrive from the server, so the container is polled until its first child
		// appears.
		AppDriver.idleUntil(() -> container.getChildCount() > 0, WAIT);
		assertEquals("Choose a ticket", ((TextView) wizard.findViewById(R.id.tvHeader)).getText().toString());
		CustomCardStackView stack = (CustomCardStackView) container.getChildAt(0);
		// Child 1 of the stack is the period card; its stacked Y is kept to compare against after
		// it collapses.
		View period = stack.getChildAt(1);
		assertEquals("Period ticket", ((TextView) period.findViewById(R.id.title)).getText().toString());
		float stacked = period.getY();
		assertTrue(stacked > 0);
		// The first tap expands the card to the top, the second collapses it back to the kept Y,
		// and the third expands it again for the steps below.
		tap(period);
		assertEquals(0, period.getY(), 0);
		tap(period);
		assertEquals(stacked, period.getY(), 0);
		tap(period);

		// The expanded card lists its children plainly; a leaf shows its prices.
		ViewGroup periods = (ViewGroup) ((ViewGroup) period).getChildAt(2);
		// Child 2 of the expanded card holds the rows of its children, in order: 24 hours, then 7
		// days.
		assertEquals("24 hours", ((TextView) periods.getChildAt(0)).getText().toString());
		// 7 days is a leaf, so tapping it replaces the container's content with a scroll view of
		// prices and changes the header.
		tap(periods.getChildAt(1));
		assertEquals("7 days", ((TextView) wizard.findViewById(R.id.tvHeader)).getText().toString());
		ViewGroup prices = (ViewGroup) ((ScrollView) container.getChildAt(0)).getChildAt(0);
		// The rows are looked up anew after the tap; row 1 is expected to be the youth 7-day row
		// at 180.
		assertTrue(((TextView) prices.getChildAt(1).findViewById(R.id.textView)).getText().toString().startsWith("Youth 7 days 180"));
		// Row 1 is selected, and the tap on row 2 leads to the payment intent checked below.
		tap(prices.getChildAt(1));
		tap(prices.getChildAt(2));

		Intent payment = AppDriver.nextStartedActivity(WAIT);
		assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals("HC-7Y", payment.getStringExtra("key_code"));
		// The request travels as a serializable ProtocolBufferOutput, and its bytes are read back:
		// field 5 is expected to be 2 and field 26 the ticket code.
		ProtocolBufferInput request = new ProtocolBufferInput(((ProtocolBufferOutput) payment.getSerializableExtra("key_request")).toByteArray());
		assertEquals(2, request.getInt32(5));
		assertEquals("HC-7Y", request.getString(26));
		// The preview's price text is expected as 180 SEK, the price the row showed.
		assertEquals("180 SEK", ((PurchaseTicketPreview) payment.getSerializableExtra("key_ticket_purchase_preview")).price.price);
		// The payment screen shows the ticket type and the server's price for the code.
		PaymentActivity pay = AppDriver.start(payment);
		ListView methods = pay.findViewById(android.R.id.list);
		// The header is read only after the payment methods list has its adapter, that is, after
		// the server data has arrived.
		AppDriver.idleUntil(() -> methods.getAdapter() != null, WAIT);
		String header = ((TextView) pay.findViewById(R.id.tvTicketHeader)).getText().toString();
		assertTrue(header, header.contains("\n7 days\n") && header.contains("180"));
		// The app is left here explicitly because this class has no @After.
		AppDriver.leaveApp();
	}
}
