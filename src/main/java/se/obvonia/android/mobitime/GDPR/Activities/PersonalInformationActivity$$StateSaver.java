/*
 * Copies the seven @State fields of PersonalInformationActivity into a Bundle and back, with the
 * ActivityX saver handling the inherited state first in each direction. Each field is stored under
 * its own name as the key, so save and restore must agree on the key and kind (parcelable, int,
 * boxed boolean, serializable) for every field.
 */
package se.obvonia.android.mobitime.GDPR.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;

import java.util.ArrayList;
import java.util.HashMap;

import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.Language.Language;
import se.obvonia.android.mobitime.baseActivities.ActivityX$$StateSaver;

public class PersonalInformationActivity$$StateSaver<T extends PersonalInformationActivity> extends ActivityX$$StateSaver<T> {
  /**
   * Empty map of custom bundlers handed to the helper; nothing in this class registers one.
   */
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final InjectionHelper HELPER = new InjectionHelper("se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity$$StateSaver", BUNDLERS);


  @Override
  public void save(T target, Bundle bundle) {
    // The superclass saves first, so the inherited ActivityX fields land in the same bundle as the
    // fields below.
    super.save(target, bundle);
    HELPER.putParcelable(bundle, "finishIntent", target.finishIntent);
    HELPER.putInt(bundle, "key", target.key);
    HELPER.putBoxedBoolean(bundle, "showTicketBlobb", target.showTicketBlobb);
    HELPER.putSerializable(bundle, "resourceAgreements", target.resourceAgreements);
    HELPER.putSerializable(bundle, "state", target.state);
    HELPER.putParcelable(bundle, "gdprResourceAgreement", target.gdprResourceAgreement);
    HELPER.putSerializable(bundle, "language", target.language);
  }

  @Override
  public void restore(T target, Bundle bundle) {
    super.restore(target, bundle);
    target.finishIntent = (Intent) HELPER.getParcelable(bundle, "finishIntent");
    target.key = HELPER.getInt(bundle, "key");
    // Read boxed, so a null written by save comes back as null and onCreate's null check falls
    // back to the intent extra.
    target.showTicketBlobb = HELPER.getBoxedBoolean(bundle, "showTicketBlobb");
    // Raw cast: only the ArrayList type is checked here, not the element type.
    target.resourceAgreements = (ArrayList) HELPER.getSerializable(bundle, "resourceAgreements");
    target.state = (PersonalInformationActivity.PI_STATE) HELPER.getSerializable(bundle, "state");
    target.gdprResourceAgreement = (GDPRResourceAgreement) HELPER.getParcelable(bundle, "gdprResourceAgreement");
    target.language = (Language) HELPER.getSerializable(bundle, "language");
  }
}
