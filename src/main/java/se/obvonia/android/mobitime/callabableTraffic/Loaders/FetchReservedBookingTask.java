/*
 * Fetches one reserved booking by order number for a logged-in user and attaches any locally
 * stored ticket to it. loadInBackground first checks the session, then loads the order from the
 * server and wraps the reply in a BookedJourney. It looks up the order-to-ticket relation in the
 * local database by region and order id. If a relation exists, its ticket becomes the journey's
 * ticket session. The booked journey or the exception is set as data and returned.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class FetchReservedBookingTask extends ASyncLoader<Object> {

	private static final String BASE_URI="/cgi/mtc/rtms";

	
	final String orderNumber;
	final int region;
	final UserSession userSession;
	
	
	public FetchReservedBookingTask(Context context,int region, String orderNumber, UserSession session) {
		super(context);
		this.orderNumber=orderNumber;
		this.region=region;
		this.userSession=session;
	}

	@Override
	public Object loadInBackground() {
		
		Object data=null;
		
		try {
			
			// Any failure here, including a NullPointerException from a null session, is replaced
			// by an IllegalStateException with a translated message, which the outer catch turns
			// into the returned data.
			try{
				if(userSession.isLoggedIn()==false)
					 throw new IllegalArgumentException("User is not logged in!");
			}catch(Exception e){
				 throw new IllegalStateException(MobiTimeApplication.instance.getString(R.string.tr_16_672));
			}
			
			final byte[] rawData = XConnector.load(BASE_URI + "?cmd=go&r="+region+"&regid="+StringUtils.urlEncode(userSession.session)+"&orderid="+StringUtils.urlEncode(orderNumber)+"&p=2");
			final ProtocolBufferInput mInput=new ProtocolBufferInput(rawData);
			final RequestTransportMethodsReply mReply=new RequestTransportMethodsReply(mInput);
			final BookedJourney bookedJourney=new BookedJourney(mReply.userSession, mReply.peek());
			data=bookedJourney;
			
			//Fetch ticket relation
			MobiTimeDBOpenHelper dbHelper=MobiTimeDBOpenHelper.getInstance();
			// The lookup uses the region and order id from the server reply rather than the
			// constructor arguments, so it matches whatever order the server actually returned.
			OrderTicketModel ticketRelation=OrderTicketModel.FindOrder(dbHelper, bookedJourney.order.regionID, bookedJourney.order.order);
			if(ticketRelation != null)
				bookedJourney.order.journey.ticketSession = ticketRelation.ticket;
			
		} catch (Exception e) {
			e.printStackTrace();
			data=e;
		}
		setData(data);
		return data;
	}

}
