/*
 * Sends the session's first number to the server with the rpn command and returns the parsed reply
 * when the login type is 0, the default. Login type 1 takes a separate path that makes no request.
 * The reply, or any exception caught on either path, is set as data and returned.
 */
package se.obvonia.android.mobitime.callabableTraffic.Loaders;

import android.content.Context;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodsReply;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.RandomUtils;
import se.obvonia.util.StringUtils;

public class RequestAccountActivationCodeTask extends ASyncLoader<Object> {

	
	private static final String BASE_URI="/cgi/mtc/rtms";
	private int loginType;
	private UserSession userSession;
	private int regionID;
	
	/**
	 * The three-argument form uses login type 0, which is the server path.
	 */
	public RequestAccountActivationCodeTask(Context context,UserSession userSession, int regionID){
		this(context,userSession,regionID,0);
	}
	
	public RequestAccountActivationCodeTask(Context context,UserSession userSession, int regionID, int loginType){
		super(context);
		this.userSession=userSession;
		this.regionID=regionID;
		this.loginType=loginType;
	}
	
	@Override
	public Object loadInBackground() {
		
		Object data=null;
	
		if(this.loginType==1)
		{
			try {
				if(RandomUtils.getRandom().nextBoolean()) throw new Exception("Fixme: Error Request acitvationCode...");
				UserSession mSession= new UserSession(userSession);
				mSession.session="fixme: xfi3usajdi2iaso";
				data= new UserSession(userSession); 
			} catch (Exception e) {
				e.printStackTrace();
				data=e;
			}	
		}else
		{
			try {
				// Only the region and the URL-encoded first number are sent; unlike the other
				// loaders, no session id is included.
				byte[] raw_data=XConnector.load(BASE_URI+"?cmd=rpn&r="+regionID+"&pn="+StringUtils.urlEncode(this.userSession.getFirstNumber())+"&p=2");
				ProtocolBufferInput mInput=new ProtocolBufferInput(raw_data);
				RequestTransportMethodsReply mReply=new RequestTransportMethodsReply(mInput);
				// The reply is returned without wrapping, so callers read its fields themselves.
				data=mReply;
			} catch (Exception e) {
				e.printStackTrace();
				data=e;
			}
		}
		setData(data);
		return data;
	}
}
