/*
 * Finalises a reserved booking by linking it to a ticket session and caching the outcome.
 * loadInBackground first tries to load the pattern ticket preview for the journey's ticket
 * session. It then sends the order command with the reservation number and ticket session through
 * the supplied XSession. The reply becomes a new BookedJourney carrying the same ticket session,
 * and its link index and booking number are stored under tmp_bookorder in the temporary store. The
 * journey or the exception is the loader's data.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.net.XSession;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class FinishBookingLoaderTask extends ASyncLoader<Object> {

	private static final String BASE_URI="/cgi/mtc/rtms";
	private final BookedJourney bookedJourney;
	private final int region;
	private final XSession session;

	public FinishBookingLoaderTask(Context context,int region, BookedJourney bookedJourney, XSession session) {
		super(context);
		this.bookedJourney=bookedJourney;
		this.session=session;
		this.region=region;
	}

	@Override
	public Object loadInBackground() {
		
		//First lets check if we managed to load the ticket
		try {
			// A failed preview load is only printed; the order request below runs either way.
			if(TicketActivity.loadTicketFromServer(AppProperties.instance().getPatternTicketPreview(bookedJourney.getTicketSession()), null)==null)
				throw new Exception("Could not fetch ticket from server!");

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		Object data=null;
		
		try {
		    final String ticketID=bookedJourney.getTicketSession();
		   // The reservation number comes from getBookingNumber(-1) on the passed journey, and the
		   // request uses the overload of load that takes the given XSession.
		   final byte[] rawData = XConnector.load(session, BASE_URI + "?cmd=oj&r="+this.region+"&regid="+StringUtils.urlEncode(bookedJourney.userSession.session)+"&p=2&reservationid="+bookedJourney.getBookingNumber(-1)+"&ts="+ticketID);
			ProtocolBufferInput mInput=new ProtocolBufferInput(rawData);
			RequestTransportMethodsReply mReply=new RequestTransportMethodsReply(mInput);
			BookedJourney journey=new BookedJourney(mReply.userSession, mReply.peek());
			// The rebuilt journey gets the same ticket session that was sent, so callers and later
			// loaders can find the ticket from it.
			journey.setTicketSession(ticketID);
			data=journey;
			
			
			//Update the temporary cache
			PbDB mTmpDb = new PbDB(getContext(),PbDB.NAME.TMP);
			JourneyBookingModel.JourneyBookingCacheModel mModel=new JourneyBookingModel.JourneyBookingCacheModel(journey.getLinkIndex(),journey.getBookingNumber(journey.getLinkIndex()));
			mTmpDb.putProtocolBufferOutput("tmp_bookorder", mModel.toProtocolBufferOutput());
		    mTmpDb.commit();
		    
		} catch (Exception e) {
			e.printStackTrace();
			data=e;
		}
		setData(data);
		return data;
	}

}
