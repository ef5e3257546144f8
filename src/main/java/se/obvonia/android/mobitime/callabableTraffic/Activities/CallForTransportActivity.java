/*
 * Fetches, on a background thread, the ways a transport can be requested for the journey or link
 * in the intent's JourneyBookingModel, then acts on the chosen one. The request URL is built from
 * the region, the booking model and the stored user session, and a reply with a different session
 * is written back before the UI updates. A single method is handled at once; otherwise the methods
 * fill the list and the user picks one via onItemClick. handleURLRequest opens a web order page,
 * the dialer or one of two internal booking screens, or shows an error for any other type. When a
 * booking screen returns, mCancelRequest blocks further requests and the activity finishes,
 * passing on any result data.
 */
package se.obvonia.android.mobitime.callabableTraffic.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import se.obvonia.android.dialogfragments.SimpleMessageDialogFragment;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Adapters.RequestTransportAdapter;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.callabableTraffic.Models.URLRequestTransportMethod;
import se.obvonia.android.mobitime.journey.JourneyPriceList;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.tasks.FetchUserSessionTask;
import se.obvonia.android.mobitime.tasks.WriteUserSessionTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class CallForTransportActivity extends ActivityX implements AdapterView.OnItemClickListener
{

   /**
    * Base path of the request; loadData appends the query string to it.
    */
   private static final String BASEURI = "/cgi/mtc/rtms/";

   public static final String KEY_TITLE = "key_title";
   public static final String KEY_DESC = "key_desc";
   public static final String KEY_JOURNEY_BOOKING_MODEL = "key_journey_booking_model";
   public static final String KEY_BOOKED_JOURNEY = "key_booked_journey";
   public static final String KEY_BOOKED_JOURNEY_LINK_INDEX = "key_booked_journey_link_index";
   public static final String KEY_RESULT_ORDER = "key_result_order";

   /**
    * Request code for every booking screen started here; onActivityResult finishes this activity
    * only for this code.
    */
   public static final int REQUEST_BOOKING = 240;

   /**
    * Kept invisible until loadUi fills the list, and stays hidden when the single method is
    * handled directly.
    */
   protected View cardView;

   protected ListView list;

   /**
    * Latched true once a booking screen returns, so any later handleURLRequest call returns
    * without starting anything.
    */
   private boolean mCancelRequest;

   @Override protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      LogUtils.print_trace();

      setContentView(R.layout.list_layout);
      ButterKnife.bind(this);

      setToolbarTitle(R.string.tr_16_465);

      View header = getLayoutInflater().inflate(R.layout.text_header, null);
      TextView titleView = (TextView) header.findViewById(R.id.text_header_text);
      titleView.setText(getIntent().getStringExtra(KEY_TITLE));
      titleView.setSelected(true);


      list = (ListView) findViewById(android.R.id.list);
      list.addHeaderView(header); // Add as a header so that is scrolls with the list
      list.setHeaderDividersEnabled(false);
      list.setOnItemClickListener(this);

      cardView = findViewById(R.id.cardView);
      cardView.setVisibility(View.INVISIBLE);
      loadData();
   }


   private void loadData()
   {
      startLoadingAnimation();
      // Read on the UI thread before the worker starts, so the thread only captures a plain int.
      final int region = getRegionID();

      final JourneyBookingModel journeyBookingModel = (JourneyBookingModel) getIntent().getExtras().getSerializable(KEY_JOURNEY_BOOKING_MODEL);

      new Thread(new Runnable()
      {
         @Override public void run()
         {
            // The stored session is read synchronously here on the worker thread and may be null,
            // which only drops regid from the URL.
            FetchUserSessionTask task = new FetchUserSessionTask(null);
            UserSession session = task.getUserSession();
            StringBuilder builder = new StringBuilder();
            builder.append(BASEURI);
            builder.append("?cmd=grpms");
            builder.append("&r=");
            builder.append(region);
            builder.append("&p=");
            builder.append(2);
            builder.append("&jlc=");
            builder.append(journeyBookingModel.journey_list_code);
            builder.append("&js=");
            builder.append(journeyBookingModel.getSequenceNumber());
            // A negative link index sends no jli parameter; for example, index -1 requests the
            // methods without a link index, while index 0 appends "&jli=0".
            if (journeyBookingModel.journey_link_index >= 0)
            {
               builder.append("&jli=");
               builder.append(journeyBookingModel.journey_link_index);
            }

            if (session != null && session.session != null)
            {
               builder.append("&regid=");
               builder.append(session.session);
            }

            MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();

            String orderNumber = null;
            // If a stored order matches this region and the link's order number, its ticket is put
            // on the journey. The booking screens that later receive this model then carry that
            // ticket, since it is not part of the URL.
            orderNumber = journeyBookingModel.journey.getOrderNumberForLink(journeyBookingModel.journey_link_index);
            if(orderNumber != null)
            {
               final OrderTicketModel ticketModel = OrderTicketModel.FindOrder(dbHelper, region, orderNumber);
               if(ticketModel != null)
               {
                  journeyBookingModel.journey.ticketSession = ticketModel.ticket;
               }
            }

            try
            {
               //  Perform the synchronous network load
               ProtocolBufferInput input = new ProtocolBufferInput(XConnector.load(builder.toString()));

               final RequestTransportMethodsReply reply = new RequestTransportMethodsReply(input);
               // When the reply's session differs from the one read above, it is persisted
               // synchronously on this thread before the list is shown.
               if(!XUtils.equals(session, reply.userSession))
               {
                  // Write new session
                  UserSession userSession = reply.userSession;
                  WriteUserSessionTask writeUserSessionTask = new WriteUserSessionTask(userSession);
                  writeUserSessionTask.doWorkSync();
               }

               // loadUi touches views, so it is posted to the UI thread.
               runOnUiThread(new Runnable()
               {
                  @Override public void run()
                  {
                     loadUi(reply.rtms, reply.desc);
                  }
               });
            } catch (Exception e)
            {
               // Any failure in the load, the parse or the session write ends here: loading stops,
               // an error dialog is shown, and the card stays hidden.
               CallForTransportActivity.this.stopLoadingAnimation();
               LogUtils.d("Debug", "Error loading");
               ActivityX.showDialog(CallForTransportActivity.this, DialogMessages.getErrorMessage(e));
            }
         }
      }).start();
   }

   private void loadUi(URLRequestTransportMethod[] rtms, String desc)
   {
      stopLoadingAnimation();
      // The help shows the description of the server's reply.
      getIntent().putExtra(KEY_DESC, desc);
      // If there is only 1 rtms do not display it
      if (rtms.length == 1)
      {
         // The card is never shown on this path; an empty array takes the else branch and shows an
         // empty list.
         handleURLRequest(rtms[0]);
      } else
      {
         list.setAdapter(new RequestTransportAdapter(this, rtms));
         cardView.setVisibility(View.VISIBLE);
      }
   }

   @Override public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == R.id.menu_help)
      {
         showInformaion();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.information, menu);
      MenuItem item = menu.findItem(R.id.menu_help);
      // Tints the help item with the region's header text colour.
      brandMenuItem(item, getRegionColor(RegionColorExtractor.COLOR_HEADER_TEXT, XFragment.IXFragmentCallbacks.EColoring.NORMAL));
      return true;
   }

   /**
    * Shows the description passed in the intent in a dialog
    */
   private void showInformaion()
   {
      String desc = getIntent().getStringExtra(KEY_DESC);

      final SimpleMessageDialogFragment dialog = new SimpleMessageDialogFragment(desc);
      dialog.show(getSupportFragmentManager(), "desc_msg");
   }

   private void handleURLRequest(URLRequestTransportMethod rtms)
   {
      // Stops a list tap or pending request from starting a second booking after one has already
      // returned.
      if (mCancelRequest)
         return;
      JourneyBookingModel journeyBookingModel = (JourneyBookingModel) getIntent().getExtras().getSerializable(KEY_JOURNEY_BOOKING_MODEL);
      journeyBookingModel.setMethod(rtms);

      JourneyPriceList priceList = journeyBookingModel.journey.priceList;
      // Fills in a missing ticket code only when there is exactly one code and its index lies
      // within the price list. For example, index 2 with 3 prices takes prices[2].type, while
      // index 3 leaves it null.
      if (priceList != null && priceList.prices != null)
      {
         if (journeyBookingModel.ticketCodes.size() == 1)
         {
            RegionJourneyTicketCode jtc = journeyBookingModel.ticketCodes.get(0);
            if (jtc.ticketcode == null && jtc.index >= 0 && jtc.index < priceList.prices.length)
            {
               jtc.ticketcode = priceList.prices[jtc.index].type;
            }
         }
      }

      // Stays 1 unless a type 4 request is remapped below, which makes it 2.
      int bookingTypeVersion = 1;

      // Map type 4 to type 3 if this request booking is attempted with a booked journey
      if(rtms.type == 4 &&
         journeyBookingModel.isLinkOrJourneyBooked())
      {
         // This changes the method object itself. For example, a type 4 method on a booked journey
         // goes to InternalCallableTraficActivity with version 2.
         rtms.type = 3;
         bookingTypeVersion++;
      }

      switch (rtms.type)
      {
         case 1:
         {
            // Web order
            Intent intent = new Intent(this, WebSiteOrderActivity.class);
            // The region extras use literal keys, which the target screen must read under the same
            // names.
            intent.putExtra(WebSiteOrderActivity.EXTRA_URL, rtms.url);
            intent.putExtra("key_region_id", getRegionID());
            intent.putExtra("key_region", getRegion());
            startActivityForResultOverride(intent, REQUEST_BOOKING);
            break;
         }
         case 2:
         {
            // Telephone in the calling app
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // The method's url is parsed as the dial data. The dialer returns no result, so this
            // activity finishes right away instead of waiting for REQUEST_BOOKING.
            callIntent.setData(Uri.parse(rtms.url));
            startActivity(callIntent);
            finish();
            break;
         }
         case 4:
         {
            //Start the booking activity
            Intent intent = new Intent(this, InternalCallableTrafic2Activity.class);
            intent.putExtra("key_region", getRegion());
            intent.putExtra("key_region_id", getRegionID());
            intent.putExtra(KEY_JOURNEY_BOOKING_MODEL, journeyBookingModel);
            startActivityForResultOverride(intent, REQUEST_BOOKING);
            break;
         }
         case 3:
         {
            //Start the booking activity
            Intent intent = new Intent(this, InternalCallableTraficActivity.class);
            intent.putExtra("key_region", getRegion());
            intent.putExtra("key_region_id", getRegionID());
            // Tells the booking screen whether this came from a plain type 3 (1) or a remapped
            // type 4 (2).
            intent.putExtra("key_booking_type_version", bookingTypeVersion);
            intent.putExtra(KEY_JOURNEY_BOOKING_MODEL, journeyBookingModel);
            startActivityForResultOverride(intent, REQUEST_BOOKING);
            break;
         }
         default:
         {
            // Unknown type
            ActivityX.showDialog(this, getString(R.string.tr_16_234));
         }
      }
   }

   @Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
   {
      // The parent's adapter accounts for the header row, so positions line up; the header's item
      // is not a URLRequestTransportMethod and a tap on it is ignored.
      Object tag = parent.getAdapter().getItem(position);
      if (tag instanceof URLRequestTransportMethod)
      {
         URLRequestTransportMethod rtms = (URLRequestTransportMethod) tag;
         handleURLRequest(rtms);
      }
   }

   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == REQUEST_BOOKING)
      {
         // The booking screen's result code is not checked: any non-null data is passed on as
         // RESULT_OK. With null data no result is set, so the caller gets RESULT_CANCELED.
         mCancelRequest = true;
         if (data != null)
            setResult(RESULT_OK, data);
         finish();
      }
   }
}
