/*
 * Shows a DatePicker and sends the choice back to the hosting activity through
 * IOnDatePickerResult. The constructor stores the button labels and the initial date in the
 * fragment arguments, and onCreateDialog rebuilds the picker from them. Every button goes through
 * result(), which formats the date and calls the activity with getTargetRequestCode().
 */
package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import se.obvonia.android.mobitime.R;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Lets the user pick a date. Its activity is told the result (RESULT_OK with the date as
 * "yyyy-MM-dd" in the extra "result_date", or RESULT_CANCELED) with the fragment's target
 * request code. The neutral button, when named, picks today.
 */
public class DatePickerDialogFragment extends DialogFragment {

    public interface IOnDatePickerResult {
        void onDatePickerResult(int requestCode, int resultCode, Intent data);
    }

    public static final String RESULT_DATE = "result_date";

    private static final String KEY_OK = "ok", KEY_TODAY = "today", KEY_CANCEL = "cancel", KEY_DATE = "date";

    public DatePickerDialogFragment() {
    }

    /** date is the date shown first; null shows today. */
    public DatePickerDialogFragment(String ok, String today, String cancel, boolean cancelable, Calendar date) {
        Bundle args = new Bundle();
        args.putString(KEY_OK, ok);
        args.putString(KEY_TODAY, today);
        args.putString(KEY_CANCEL, cancel);
        // Only a non-null date is stored, so a missing KEY_DATE later means the picker starts on
        // the current date.
        if (date != null) {
            args.putLong(KEY_DATE, date.getTimeInMillis());
        }
        setArguments(args);
        setCancelable(cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Calendar date = XUtils.getCalendar();
        if (args.containsKey(KEY_DATE)) {
            // The calendar from XUtils.getCalendar() is overwritten with the stored milliseconds;
            // without them it keeps the current time.
            date.setTimeInMillis(args.getLong(KEY_DATE));
        }
        final DatePicker picker = new DatePicker(requireActivity());
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Dialog_Theme)
                .setView(picker)
                .setPositiveButton(args.getString(KEY_OK), (dialog, which) -> {
                    Calendar picked = XUtils.getCalendar();
                    // Calendar.set replaces only the date fields and keeps the current time of
                    // day, which the date-only result text leaves out anyway.
                    picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    result(Activity.RESULT_OK, picked);
                })
                .setNegativeButton(args.getString(KEY_CANCEL), (dialog, which) -> result(Activity.RESULT_CANCELED, null));
        // A null label adds no neutral button. When the button is present, it reports the current
        // date without reading the picker.
        if (args.getString(KEY_TODAY) != null) {
            builder.setNeutralButton(args.getString(KEY_TODAY), (dialog, which) -> result(Activity.RESULT_OK, XUtils.getCalendar()));
        }
        return builder.create();
    }

    private void result(int resultCode, Calendar date) {
        // If there is no activity, or it does not implement IOnDatePickerResult, the result is
        // dropped. Cancel sends a null Intent, so receivers must check resultCode before reading
        // RESULT_DATE.
        if (getActivity() instanceof IOnDatePickerResult) {
            Intent data = date == null ? null
                    : new Intent().putExtra(RESULT_DATE, StringUtils.dateToText(date, StringUtils.YEAR | StringUtils.MONTH | StringUtils.DAY));
            ((IOnDatePickerResult) getActivity()).onDatePickerResult(getTargetRequestCode(), resultCode, data);
        }
    }
}
