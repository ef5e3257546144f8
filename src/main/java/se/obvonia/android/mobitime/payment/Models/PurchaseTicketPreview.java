/*
 * Holds a ticket preview: validity window, price, description and activation data. It is built
 * directly or decoded from a protocol buffer, and formats its validity and price as text through
 * PatternTicketPreview and JourneyPrice. One copy is kept in the global PbDB store as JSON under a
 * single fixed key. delete() sets a flag that makes later save() calls on the same object do
 * nothing. restore() drops a stored copy whose flag is set.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.content.Context;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.TimeZone;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.util.ProtocolBufferInput;

public class PurchaseTicketPreview implements Serializable {

  public static final int KEY_DESC = 9;

  public static final int KEY_PRICE = 8;

  //time
  public static final int KEY_VALID_START = 3;
  public static final int KEY_VALID_END = 4;
  public static final int KEY_REAL_LAST_ACTIVATION = 26;

  public static final int KEY_VALID_COUNT = 49;

  public static final int KEY_EXPIRE_DURATION =  51;

  /**
   * -1 means no time is set; hasValidTime needs both start and end to differ from -1.
   */
  public long valid_start = -1;
  public long valid_end = -1;
  public long expireDuration;
  public long real_last_activation;
  public JourneyPrice price;
  public String desc;
  public int validCount;
  private boolean deleted;
  public int activation_type = 0;
    
  public PurchaseTicketPreview(long start, long end, JourneyPrice price, String desc, long lastActivation, int activationType){
    this.valid_start = start;
    this.valid_end = end;
    this.price = price;
    this.desc = desc;
    this.real_last_activation = lastActivation;
    this.activation_type = activationType;
  }
  
  public PurchaseTicketPreview(JourneyPrice price, String desc){
    this.price = price;
    this.desc = desc;
  }

  /**
   * Deserializes a ticket preview.
   */
  public PurchaseTicketPreview(ProtocolBufferInput pbi) {
    // Missing fields default to start and end -1, last activation 0, validCount 1, expireDuration
    // 0 and activation type 0; price stays null without a price message.
    valid_start = pbi.getInt64(KEY_VALID_START, -1);
    valid_end = pbi.getInt64(KEY_VALID_END, -1);
    ProtocolBufferInput pbi_price = pbi.getProtocolBufferInput(KEY_PRICE);
    real_last_activation = pbi.getInt64(KEY_REAL_LAST_ACTIVATION, 0);
    if(pbi_price != null)
      price = new JourneyPrice(pbi_price);
    desc = pbi.getString(KEY_DESC);
    validCount = pbi.getInt32(KEY_VALID_COUNT, 1);
    expireDuration = pbi.getInt64(KEY_EXPIRE_DURATION,0);
    // Field 53 is read by its literal number; there is no KEY constant for it.
    activation_type = pbi.getInt32(53,0);
  }

  public boolean isActivatedInVehicle(){
    // Only activation type 2 counts; the default 0 does not.
    return activation_type == 2;
  }

  public boolean hasValidTime(){
    if(valid_start != -1 && valid_end != -1){
      return true;
    }
    return false;
  }

  
  public String getSimpleValidText(Context context){
      return PatternTicketPreview.getValidText(valid_start, valid_end, false, TimeZone.getDefault());
  }
  
  public String getValidText(Context context){
    return String.format("%s: %s", context.getString(R.string.tr_16_180), PatternTicketPreview.getValidText(valid_start, valid_end, false, TimeZone.getDefault()));
  }

  public boolean isActivated(){
    // Only a start of exactly 0 means not activated; a start of -1, meaning no time, still returns
    // true.
    if(valid_start == 0){
        return false;
    }
    return true;
  }
  
  public String getSimpleTicketPriceText(){
      if (price!=null) {
          return price.toStringInverse();
      }
      // "-" stands in the text when there is no price.
      return "-";
  }

  public String getTicketPriceText(Context context){
    if(price != null) {
      return String.format("%s: %s", context.getString(R.string.tr_16_81), price.toStringInverse());
    }
    return "-";
  }

  public String getActivateValidTextDuration(Context context) {
    return PatternTicketPreview.getBeforeActivationValidText(context, valid_end);
  }

  public String getActivateBeforeTextDuration(Context context) {
    return PatternTicketPreview.getValidTextDuration(context, valid_end);
  }

  public void save(Context context) {
    // After delete() has run on this object, save() does nothing, so a late save cannot bring the
    // removed preview back.
    if(!deleted) {
      PbDB db = new PbDB(context, PbDB.NAME.GLOBAL);
      // Gson writes every non-transient field, including the private deleted flag.
      String json = new Gson().toJson(this);
      db.putJson("purchase_ticket_preview", json);
      db.commit();
    }
  }

  public static PurchaseTicketPreview restore(Context context) {
    PbDB db = new PbDB(context, PbDB.NAME.GLOBAL);
    String json = db.getJson("purchase_ticket_preview");
    // With nothing stored Gson returns null for the null text, so the caller gets null.
    PurchaseTicketPreview ticket = new Gson().fromJson(json, PurchaseTicketPreview.class);
    if(ticket != null && ticket.deleted) {
      ticket = null;
    }
    return ticket;
  }

  public void delete(Context context) {
    // Set before removal so this instance also refuses later saves.
    deleted = true;
    PbDB db = new PbDB(context, PbDB.NAME.GLOBAL);
    db.remove("purchase_ticket_preview");
    db.commit();
  }

}
