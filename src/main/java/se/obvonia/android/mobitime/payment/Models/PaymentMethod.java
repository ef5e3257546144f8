/*
 * Holds one payment option read from a protocol buffer message and can write it back under the
 * same field keys. The constructor fills id, type, name, terms flag, store URLs, read-more URL,
 * description and field label. getProtocolBufferOutput leaves out null optional strings. The type,
 * one of TYPE_*, decides whether the app supports the method, which bundled icon is used and
 * whether it is region specific. The icon drawable is transient and is not serialized.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.Serializable;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Represents a payment option.
 */
public class PaymentMethod implements Serializable {

  private static final long serialVersionUID = -242937263340711259L;

  public static final int TYPE_SMS = 0;
  public static final int TYPE_DIBS = 1;
  public static final int TYPE_NETS = 2;
  public static final int TYPE_KLARNA_INVOICE_COMPANY = 4;
  public static final int TYPE_SWISH  = 5;
  public static final int TYPE_VOUCHER = 6;
  public static final int TYPE_KLARNA_PAYMENTS = 7;
  public static final int TYPE_SWISH_TEST = 35;


  public static final int TYPE_UNKNOWN = -1;

  /**
   * The payment method IDs
    * from ProtocolBuffers 
   */
  public int id;

  /**
   * The payment method type, one of TYPE_* values.
    * from ProtocolBuffers
   */
  public int type;

  /**
   * The payment method name.
    * from ProtocolBuffers
   */
  public String name;

  /**
   * Field numbers shared by the constructor and getProtocolBufferOutput; changing one breaks
   * reading messages written with the old number.
   */
  public static final int KEY_ID = 1; 
  public static final int KEY_TYPE = 2;
  public static final int KEY_NAME = 3;
  public static final int KEY_HAS_TERMS = 6;
  public static final int KEY_APP_STORE_URLS = 7;
  public static final int KEY_READ_MORE_URL = 8;
  public static final int KEY_DESCRIPTION = 9;
  public static final int KEY_FIELD_LABEL = 10;

  public String [] appStoreUrls;
  public String readMoreUrl;
  public String helpText;
  public boolean hasTerms;
  public String fieldText;

  /**
   * Indexed by type, where -1 means no bundled icon; only types 0 to 7 fall inside the table.
   */
  private static final int[] PM_ICON_RES_ID = new int[] {
    R.drawable.pm_0, -1, R.drawable.pm_2, R.drawable.pm_3, -1, R.drawable.ic_pm_swish, -1, -1
  };

  protected transient Drawable icon;

  public PaymentMethod() {
  }

  public PaymentMethod(ProtocolBufferInput pbi) {
    id = pbi.getInt32(KEY_ID);
    type = pbi.getInt32(KEY_TYPE);
    name = pbi.getString(KEY_NAME);
    hasTerms = pbi.getBoolean(KEY_HAS_TERMS);
    appStoreUrls = pbi.getStringArray(KEY_APP_STORE_URLS);
    readMoreUrl = pbi.getString(KEY_READ_MORE_URL);
    helpText = pbi.getString(KEY_DESCRIPTION);
    fieldText = pbi.getString(KEY_FIELD_LABEL);
  }

  public ProtocolBufferOutput getProtocolBufferOutput() {
    ProtocolBufferOutput pbo = new ProtocolBufferOutput();
    pbo.write(KEY_ID, id);
    pbo.write(KEY_TYPE, type);
    pbo.write(KEY_NAME, name);
    pbo.write(KEY_HAS_TERMS, hasTerms);
    writeAppStoreUrls(pbo);
    pbo.writeIfNotNull(KEY_READ_MORE_URL, readMoreUrl);
    pbo.writeIfNotNull(KEY_DESCRIPTION, helpText);
    pbo.writeIfNotNull(KEY_FIELD_LABEL, fieldText);
    return pbo;
  }

  private void writeAppStoreUrls(ProtocolBufferOutput pbo) {
    // Repeated field: each URL goes under the same key, and a null or empty array writes nothing.
    if (appStoreUrls != null) {
      for (String appStoreUrl : appStoreUrls) {
        pbo.write(KEY_APP_STORE_URLS, appStoreUrl);
      }
    }
  }

  @Override
  public String toString() {
    return name;
  }

  public boolean isSupported(boolean validate) {
    return isSupported(this, validate);
  }

  public boolean isSupported() {
    return isSupported(this, false);
  }

  public static boolean isSupported(PaymentMethod pm, boolean validate) {
      // Swish, Klarna company invoice, Nets and voucher are supported on every device; Klarna
      // payments only from Lollipop on. Other types, such as SMS, DIBS or TYPE_SWISH_TEST, return
      // false.
      return pm.type == TYPE_SWISH || pm.type == TYPE_KLARNA_INVOICE_COMPANY || pm.type == TYPE_NETS || pm.type == TYPE_VOUCHER || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm.type == TYPE_KLARNA_PAYMENTS);
  }

    // Return local resource ID for icon
  public int getIconResourceID() {
    int id = -1;
    // A type outside the table, such as 35, throws an index exception that is swallowed and leaves
    // -1. Any -1 falls back to the generic pm drawable, so TYPE_NETS (2) gives pm_2 and TYPE_DIBS
    // (1) gives pm.
    try { id = PM_ICON_RES_ID[type]; } catch(Exception ignored){}

    return (id == -1) ? R.drawable.pm : id;
  }

  public boolean isRegionSpecific() {
    return type == TYPE_KLARNA_INVOICE_COMPANY;
  }

  public String getResourceName() {
    // All payment methods use same size on icons
    return DrawUtils.getImageName("g/pm/" + type + "/", 64, 24);
  }

  /**
   * Tells if a read more url is provided.
   * @return true if a read more url exists
   */
  public boolean hasReadMoreUrl() {
    return readMoreUrl != null;
  }

  public String getReadMoreUrl() {
    return readMoreUrl;
  }

    public static boolean shouldUseSpecialCaseDrawable(int paymentMethodIndex) {
        // Takes a type value despite the parameter name; only 2, TYPE_NETS, returns true.
        return paymentMethodIndex == TYPE_NETS;
    }
}
