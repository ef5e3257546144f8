/*
 * Verifies an account with a code the user supplies. With the default login type 0,
 * loadInBackground sends the session, the code and the user's name with the vpin command and
 * returns the parsed reply. Login type 1 takes a separate path that makes no request. Either way,
 * the result or the caught exception becomes the data.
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

public class RegisterAccountTask extends ASyncLoader<Object> {

	private static final String BASE_URI="/cgi/mtc/rtms";
	
	private String code;
	private int loginType;
	private UserSession userSession;
	private int regionID;
	
	/**
	 * The three-argument form uses login type 0, which is the server path.
	 */
	public RegisterAccountTask(Context context,UserSession userSession, String code, int regionID){
		this(context,userSession, code, regionID,0);
	}
	
	public RegisterAccountTask(Context context,UserSession userSession, String code, int regionID, int loginType) {
		super(context);
		this.userSession=userSession;
		this.regionID=regionID;
		this.code=code;
		this.loginType=loginType;
	}

	@Override
	public Object loadInBackground() {
		
		Object data=null;
		
		if(this.loginType==1)
		{
			try {
				if(RandomUtils.getRandom().nextBoolean()) throw new Exception("Fixme: Error Register...");
				data= new UserSession("Fixme: Kalle anka", "Fixme: 076xxxxxxxx", "fixme: xfi3usajdi2iaso", "fixme: test@mail.example");
			} catch (Exception e) {
				e.printStackTrace();
				data=e;
			}	
		}else
		{
		try {
			// Here the session value is sent as rvs, not as regid as in the booking loaders, and
			// the code and name are URL-encoded.
			byte[] raw_data=XConnector.load(BASE_URI+"?cmd=vpin&r="+regionID+"&rvs="+StringUtils.urlEncode(this.userSession.session)+"&sc="+StringUtils.urlEncode(code)+"&rn="+StringUtils.urlEncode(this.userSession.name)+"&p=2");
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
