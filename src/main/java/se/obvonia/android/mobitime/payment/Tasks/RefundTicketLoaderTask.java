/*
 * Asks the server to refund a ticket and, on success, updates the local records for that ticket.
 * loadInBackground runs creditTicket with the preview given to the constructor and delivers either
 * the updated preview or the exception as the loader's result. creditTicket builds a request with
 * the device uuid, user session, program version, the app's public key and the ticket session,
 * encrypts it, sends it and decrypts the reply the same way as the payment-methods task.
 */
package se.obvonia.android.mobitime.payment.Tasks;

import android.content.Context;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class RefundTicketLoaderTask extends ASyncLoader<Object> {
    private static final String BASE_URI = "/cgi/mtc/ptic";
    private PatternTicketPreview ticketSession;
    private UserSession userSession;

    public RefundTicketLoaderTask(Context ctx, PatternTicketPreview ticketSession) {
        this(ctx, ticketSession, null);
    }

    /**
     * The two-argument constructor passes null for userSession.
     */
    public RefundTicketLoaderTask(Context ctx, PatternTicketPreview ticketSession, UserSession userSession) {
        super(ctx);
        this.ticketSession = ticketSession;
        this.userSession = userSession;
    }

    @Override
    public Object loadInBackground() {
        Object res = null;
        try {
            res = creditTicket(ticketSession);
        } catch (Exception e) {
            res = e;
            e.printStackTrace();
        }
        setData(res);

        return res;
    }

    /**
     * Returns the same pt it was given, changed only when the server answers 1 in field 73; with
     * field 73 missing the default 0 leaves pt and the database untouched.
     */
    public static PatternTicketPreview creditTicket(PatternTicketPreview pt) throws Exception {
        ProtocolBufferOutput pbo = new ProtocolBufferOutput();
        pbo.write(1, 15L);
        String uuid = XConnector.getExtraParam("uuid");
        // Field 3 is omitted when XConnector has no uuid extra parameter.
        if(uuid != null)
            pbo.write(3, uuid);
        UserSession.writeUserSession(29, pbo);

        pbo.write(20, AppProperties.getProgramVersion());
        KeyPair kp = FetchKeySpecsTask.getKeyPair();
        pbo.write(4, XUtils.getByteArrayOutput((RSAPublicKey) kp.getPublic()));
        pbo.write(2, pt.session);
        byte[] input = XUtils.publicEncryptNew(FetchKeySpecsTask.getPublicKeySpec(), pbo.toByteArray());
        byte[] decrypted_response = XUtils.privateDecryptNew((RSAPrivateKey)kp.getPrivate(), XConnector.load(BASE_URI, input));
        ProtocolBufferInput pbi = new ProtocolBufferInput(decrypted_response);
        int res = pbi.getInt32(73, 0);
        if(res == 1) {
            // On success any stored order with this session is deleted, the bit with value 2 is
            // set in flags, and the flags and the ticket are saved through TicketActivity so local
            // copies match the server.
            MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();
            OrderTicketModel order = OrderTicketModel.FindTicket(db, pt.session);
            if(order != null)
                db.Delete(order);
            pt.flags |= 2;
            TicketActivity.storeFlags(pt.session, pt.flags);
            TicketActivity.syncAddOrUpdateTicket(pt);
        }
        return pt;
    }


}
