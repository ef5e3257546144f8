/*
 * Tracks the status and creation time of one request, together with the HTTPS connection attached
 * to it. cancel marks the request CANCELLED and disconnects that connection. After cancelling,
 * setURLConnection refuses any new connection by throwing XCancelledException.
 */
package se.obvonia.android.net;

import android.os.Build;

import javax.net.ssl.HttpsURLConnection;

import se.obvonia.android.helpers.LogUtils;

public class XSession {

    public long getCreated() {
        return created;
    }

    public STATUS getStatus() {
        return status;
    }

    protected void setStatus(STATUS status){
        this.status = status;
        // This only logs XConnector's waiting session; it does not change the status set here.
        if(null!=XConnector.waitingSession){
            LogUtils.d("Last WAITING call: "+XConnector.waitingSession.toString());
        }
    }

    private STATUS status = STATUS.NONE;
    protected long created = System.currentTimeMillis();
    /**
     * Copies XConnector.index when the session is constructed.
     */
    protected int index = XConnector.index;

    public enum STATUS{
        NONE {
            @Override
            public String getString() {
                return "NONE";
            }
        },
        OK {
            @Override
            public String getString() {
                return "OK";
            }
        },
        FAIL {
            @Override
            public String getString() {
                return "FAIL";
            }
        },
        CANCELLED {
            @Override
            public String getString() {
                return "CANCELLED";
            }
        },
        WAITING {
            @Override
            public String getString() {
                return "WAITING";
            }
        };
        public abstract String getString();
    }

    @Override
    public String toString() {
        return "status: "+this.status.toString() +
                " created: "+this.created;
    }

    HttpsURLConnection urlConnection;

    /**
     * Rejecting a connection set after cancel makes work that starts later stop instead of using
     * it.
     */
    void setURLConnection(HttpsURLConnection conn) throws XCancelledException {
        if(this.status.equals(STATUS.CANCELLED)){
            throw new XCancelledException();
        }else {
            this.urlConnection = conn;
        }
    }
    public void cancel(){
        LogUtils.d("Cancelled");
        setStatus(STATUS.CANCELLED);
        disconnect();
    }
    private void disconnect() {
        // Disconnect runs only on SDK 26 and above, and only if a connection was set. Any error it
        // raises is ignored.
        if(Build.VERSION.SDK_INT>=26){
            if(null==urlConnection){
                return;
            }
            try {
                urlConnection.disconnect();
            }catch (Throwable t){
                //NOP
            }
        }
    }
}
