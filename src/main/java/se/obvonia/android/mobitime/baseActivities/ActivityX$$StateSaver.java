/*
 * Writes ActivityX's region_id and fragmentBackStack into a Bundle in save and reads them back in
 * restore under the same keys. It plugs into the android-state library's Injector, and the library
 * makes the calls when state is saved and restored.
 */
package se.obvonia.android.mobitime.baseActivities;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class ActivityX$$StateSaver<T extends ActivityX> extends Injector.Object<T> {
  /**
   * Empty: both fields use the helper's built-in int and parcelable list handling.
   */
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final InjectionHelper HELPER = new InjectionHelper("se.obvonia.android.mobitime.baseActivities.ActivityX$$StateSaver", BUNDLERS);

  @Override
  public void save(T target, Bundle bundle) {
    // These key names must match those in restore, or the values are lost on restore.
    HELPER.putInt(bundle, "region_id", target.region_id);
    HELPER.putParcelableArrayList(bundle, "fragmentBackStack", target.fragmentBackStack);
  }

  @Override
  public void restore(T target, Bundle bundle) {
    target.region_id = HELPER.getInt(bundle, "region_id");
    // Replaces the whole list object with the one read from the bundle.
    target.fragmentBackStack = HELPER.getParcelableArrayList(bundle, "fragmentBackStack");
  }
}
