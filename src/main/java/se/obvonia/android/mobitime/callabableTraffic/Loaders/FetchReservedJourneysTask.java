/*
 * Lists the user's reserved journeys for a region and reconciles them with locally stored ticket
 * relations. loadInBackground first clears the temporary store if it holds a booking record. Then,
 * for a logged-in session, it loads the order list and wraps each order in a BookedJourney,
 * attaching the ticket of the first stored relation with the same order id. Stored relations whose
 * order no longer appears in the list are deleted. The result bundles the journeys with the
 * regions known to the local database.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import java.util.List;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class FetchReservedJourneysTask extends ASyncLoader<Object> {

	private static final String BASE_URI="/cgi/mtc/rtms";
	private final UserSession userSession;
	private final int regionID;

	public FetchReservedJourneysTask(Context context, int regionID, UserSession session) {
		super(context);
		this.userSession=session;
		this.regionID=regionID;
	}
	
	/**
	 * Holder that returns the booked journeys and the region list together from one load.
	 */
	public static class ReservedJourneysData{
		public BookedJourney[] bookedJourneys;
		public List<Region> regions;
		public ReservedJourneysData(BookedJourney[] bookedJourneys, List<Region> regions) {
			this.bookedJourneys=bookedJourneys;
			this.regions=regions;
		}
		
	}
	
	@Override
	public Object loadInBackground() {
		
		Object data=null;
		
		//Rensa temporar databas
		try{
			PbDB mTmpDb = new PbDB(PbDB.NAME.TMP);
			if(mTmpDb.getProtocolBufferInput("tmp_bookorder")!=null)
				mTmpDb.clear();
		}catch(Exception e){/*No need to report problems by printing out, we can swallow that*/}
		
		try {
			// A missing or logged-out session returns null without any request. Null is also
			// returned when the reply has no order list.
			if(this.userSession==null) return data;
			if(this.userSession.isLoggedIn()==false) return data;
			
			byte[] raw_data=XConnector.load(BASE_URI + "?cmd=lo&r="+regionID+"&regid="+StringUtils.urlEncode(this.userSession.session)+"&p=2");
			ProtocolBufferInput mInput=new ProtocolBufferInput(raw_data);
			RequestTransportMethodsReply mReply=new RequestTransportMethodsReply(mInput);
			if(mReply.rtm_orders!=null){
				BookedJourney[] trips=new BookedJourney[mReply.rtm_orders.length];
				UserSession user=mReply.userSession;
				
				MobiTimeDBOpenHelper dbHelper=MobiTimeDBOpenHelper.getInstance();
				List<OrderTicketModel> ticketOrders=OrderTicketModel.FindAllForRegion(dbHelper, this.regionID);
				
				// Matching is by order id and the first match wins. For example, with stored
				// relations for orders A and B and server orders B and C, trip B gets B's ticket
				// and trip C gets none.
				for(int i=0; i<trips.length;i++)
				{
					trips[i]=new BookedJourney(user, mReply.rtm_orders[i]);
					for(int j=0; j<ticketOrders.size(); ++j)
					{
						OrderTicketModel mOrder = ticketOrders.get(j);
						if(trips[i].order.order.equals(mOrder.order))
						{
							trips[i].order.journey.ticketSession=mOrder.ticket;
							break;
						}
					}
				}
				
				// Continuing the example, relation A is deleted. This cleanup only runs when the
				// server sent an order list, so an empty list deletes every relation for the
				// region, while a missing list deletes none.
				for(OrderTicketModel mOrderToCheck : ticketOrders)
				{
					boolean orderExists=false;
					for(int i=0; i<trips.length; ++i){
						if(trips[i].order.order.equals(mOrderToCheck.order))
						{
							orderExists=true;
							break;
						}
					}
					if(orderExists==false)
					{
						LogUtils.d("FRJT", "Could not find the order anymore, remove ticket coupling.");
						dbHelper.Delete(mOrderToCheck);
					}
				}
				
				List<Region> regions = Region.getRegions(dbHelper);
				data= new ReservedJourneysData(trips,regions);
			}
		} catch (Exception e) {
			e.printStackTrace();
			data=e;
		}
		
		return data;
	}
}
