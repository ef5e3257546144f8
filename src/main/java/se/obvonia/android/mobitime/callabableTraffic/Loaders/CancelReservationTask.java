/*
 * Cancels a booked journey order on the server and then applies the cancellation to local state.
 * loadInBackground sends the cancel command and parses the reply. It then clears the returned
 * order id from each matching link and from the journey, and sets the order state to 2. It deletes
 * any stored order-to-ticket relation and writes a cache record with state 2 into the temporary
 * store. The value passed to setData and returned is either the same BookedJourney it was given,
 * now changed, or the exception that stopped the sequence.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodJourneyOrder;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class CancelReservationTask extends ASyncLoader<Object>{

	
	private static final String BASE_URI="/cgi/mtc/rtms";
	private final BookedJourney order;
	
	public CancelReservationTask(Context context, BookedJourney order) {
		super(context);
		this.order=order;
	}

	@Override
	public Object loadInBackground() {
		
		Object data=null;
		
		try {
			
			//Cancel the order on the server
			RequestTransportMethodJourneyOrder order=this.order.order;
			// From here the local order hides the field. The request carries its region and order
			// id plus the session of the wrapping BookedJourney, with the free-text values
			// URL-encoded.
			byte[] raw_data=XConnector.load(BASE_URI + "?cmd=co&r="+order.regionID+"&regid="+StringUtils.urlEncode(this.order.userSession.session)+"&orderid="+StringUtils.urlEncode(order.order)+"&p=2");
			
			ProtocolBufferInput mInput=new ProtocolBufferInput(raw_data);
			RequestTransportMethodsReply mReply=new RequestTransportMethodsReply(mInput);
			
			//Remove the reservation number from the links, and from the journey as well
            Journey journey=this.order.order.journey;
            for(int i=0; i<journey.links.length; ++i)
            {
            	String orderNumber=journey.links[i].getBookedOrderNumber();
                // Matching uses the order id echoed in the server reply, not the local one, so
                // links booked under another order keep their numbers. Links with no booked number
                // are skipped.
                if(orderNumber != null && orderNumber.equals(mReply.order_id))
                {
                	journey.links[i].setOrderNumber(null);
                }
            }
            
            if(XUtils.equals(journey.getJourneyOrderNumber(), mReply.order_id)){
            journey.setJourneyOrderNumber(null);
            	
            }
			
            //Set state
            this.order.order.state=2;
            
            //Remove the order relation to a ticket if there is any
            MobiTimeDBOpenHelper dbHelper=MobiTimeDBOpenHelper.getInstance();
            // The relation is looked up by region and local order id. The log line is written only
            // when the delete reports at least one removed row.
            OrderTicketModel ticketRelation=OrderTicketModel.FindOrder(dbHelper, order.regionID, this.order.order.order);
            if(ticketRelation != null)
            {
            	if(dbHelper.Delete(ticketRelation)>0)
            		LogUtils.d("CancelReservation", "Removed ticket relation");
            }
            
            //Update temporary database
            PbDB mTmpDb = new PbDB(getContext(),PbDB.NAME.TMP);
			// The cache record holds the link index with a null booking number and state 2, so
			// readers of tmp_bookorder see that link as no longer reserved.
			JourneyBookingModel.JourneyBookingCacheModel mModel=new JourneyBookingModel.JourneyBookingCacheModel(this.order.getLinkIndex(), null);
			mModel.setOrderState(2L);
			mTmpDb.putProtocolBufferOutput("tmp_bookorder", mModel.toProtocolBufferOutput());
		    mTmpDb.commit();
			
		    data=this.order;
			
		} catch (Exception e) {
			e.printStackTrace();
			// An exception in a later step, such as the database delete, still leaves the earlier
			// in-memory changes to the journey and its state in place, while the caller receives
			// the exception.
			data=e;
		}
		setData(data);
		
		return data;
	}
}
