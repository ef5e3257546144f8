/*
 * Butter Knife binding that looks up android.R.id.list in the activity's decor view, or in a given
 * source view, and assigns it to the activity's list field. Binding fails at once if the view is
 * missing or is not a ListView. unbind nulls both that field and the held target.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the screen's list. unbind clears it again.
 */
public class TimeTableContinentalDaySelectionActivity_ViewBinding implements Unbinder {
  private TimeTableContinentalDaySelectionActivity target;

  public TimeTableContinentalDaySelectionActivity_ViewBinding(TimeTableContinentalDaySelectionActivity target) {
    // This constructor uses the whole window's view tree as the search root.
    this(target, target.getWindow().getDecorView());
  }

  public TimeTableContinentalDaySelectionActivity_ViewBinding(TimeTableContinentalDaySelectionActivity target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'list'", ListView.class);
  }

  @Override
  public void unbind() {
    TimeTableContinentalDaySelectionActivity target = this.target;
    // Unbinding is allowed only once. A second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
  }
}
