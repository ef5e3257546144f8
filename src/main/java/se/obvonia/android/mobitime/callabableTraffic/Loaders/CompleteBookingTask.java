/*
 * Completes a journey booking on the server and caches the result locally. loadInBackground builds
 * the order request from the session, region, group count, journey list code, sequence and link
 * index. It parses the reply into a BookedJourney, then stores that journey's link index and the
 * booking number for that link under tmp_bookorder in the temporary store. The BookedJourney, or
 * any exception raised along the way, becomes the loader's data.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class CompleteBookingTask extends ASyncLoader<Object>{

	private static final String BASE_URI="/cgi/mtc/rtms";
	private final int groupCount;
	private final String jlc;
	private final int journeySeq;
	private final int journeyLinkIndex;
	private final int regionID;
	private final UserSession userSession;

	
	public CompleteBookingTask(Context context, UserSession session, int regionID, int linkIndex, String jlc, int  groupCount, int journeySeq) {
		super(context);
		this.regionID=regionID;
		this.userSession=session;
		this.groupCount=groupCount;
		this.journeyLinkIndex=linkIndex;
		this.jlc=jlc;
		this.journeySeq=journeySeq;
	}

	@Override
	public Object loadInBackground() {
		Object data=null;
		
		try {
			final byte[] rawData = XConnector.load(BASE_URI + "?cmd=oj&r="+regionID+"&regid="+StringUtils.urlEncode(userSession.session)+"&p=2&tc="+groupCount+"&jlc="+StringUtils.urlEncode(jlc)+"&js="+journeySeq+"&jli="+journeyLinkIndex);
			ProtocolBufferInput mInput=new ProtocolBufferInput(rawData);
			RequestTransportMethodsReply mReply=new RequestTransportMethodsReply(mInput);
			// The journey is built from the session returned by the server, not the one passed in,
			// together with the order the reply exposes through peek.
			BookedJourney journey=new BookedJourney(mReply.userSession, mReply.peek());
			data=journey;
			
			// data is set before caching, but an exception from the store replaces it, so callers
			// never receive a journey whose cache write failed.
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
