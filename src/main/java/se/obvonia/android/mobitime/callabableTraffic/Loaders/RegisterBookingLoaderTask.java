/*
 * Registers a journey from a journey list as a booking. loadInBackground builds a request from the
 * region, the session, and the model's journey list code and sequence number. It appends the
 * chosen ticket codes as jpi parameters through JourneyPriceCart and loads the request through the
 * given XSession. The reply's order is wrapped with the caller's UserSession into a BookedJourney,
 * which, or the caught exception, is set as data and returned.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import java.util.List;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.net.XSession;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class RegisterBookingLoaderTask extends ASyncLoader<Object> {

	
	private static final String BASE_URI="/cgi/mtc/rtms";
	private final JourneyBookingModel journeyBookingModel;
	private final UserSession user;
	private final XSession session;
	private final List<RegionJourneyTicketCode> ticketCodes;
	private final int region;
	
	public RegisterBookingLoaderTask(Context context,int region, JourneyBookingModel journeyBookingModel, UserSession user, List<RegionJourneyTicketCode> ticketCodes, XSession session) {
		super(context);
		this.journeyBookingModel=journeyBookingModel;
		this.user=user;
		this.session=session;
		this.region=region;
		this.ticketCodes=ticketCodes;
	}

	@Override
	public Object loadInBackground() {

		Object data=null;
		
		try {

			// The price parameters are appended after p=2, with & passed to toGetParameter as the
			// separator prefix, so the ticket codes become extra query arguments.
			final String taskUri=BASE_URI + "?cmd=lj&r="+region+"&regid="+StringUtils.urlEncode(user.session)+"&jlc="+StringUtils.urlEncode(journeyBookingModel.journey_list_code)+"&js="+journeyBookingModel.getSequenceNumber()+"&p=2"+JourneyPriceCart.toGetParameter("&", "jpi", ticketCodes);
			final byte[] rawData=XConnector.load(this.session, taskUri);
			final ProtocolBufferInput mInput=new ProtocolBufferInput(rawData);
			final RequestTransportMethodsReply mReply=new RequestTransportMethodsReply(mInput);
			// Unlike the complete and fetch loaders, this keeps the user session passed in rather
			// than one from the reply.
			BookedJourney journey=new BookedJourney(user, mReply.peek());
			data=journey;
			
		} catch (Exception e) {
			e.printStackTrace();
			data=e;
		}
		
		setData(data);
		return data;
	}
}
