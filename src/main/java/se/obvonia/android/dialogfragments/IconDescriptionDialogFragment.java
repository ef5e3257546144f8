/*
 * Builds a scrollable legend by inflating the given row layout once for each entry of rows. Each
 * entry is a String array. With two or more elements, the first is parsed as an index into
 * DrawUtils.RES_RTIMAGE and the last is the text. With one element, the icon is hidden and only
 * the text shows.
 */
package se.obvonia.android.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.util.ui.DrawUtils;

/**
 * A legend: rows of an icon and its description, or of a text alone. A row {index, text} shows
 * the real-time image DrawUtils.RES_RTIMAGE[index]; a row {text} shows the text. Rows are made
 * with the given row view, the one the described lists use.
 */
public class IconDescriptionDialogFragment extends DialogFragment {

    private final String title;
    private final int viewType;
    /**
     * A raw list whose elements are cast to String[] in onCreateDialog; any other element type
     * throws a ClassCastException there.
     */
    private final ArrayList rows;
    private final String button;

    public IconDescriptionDialogFragment(String title, int viewType, ArrayList rows, String button) {
        this.title = title;
        this.viewType = viewType;
        this.rows = rows;
        this.button = button;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (Object o : rows) {
            String[] row = (String[]) o;
            // The row is inflated against the layout so it gets LinearLayout layout params, but it
            // is not attached; addView attaches it below.
            View view = inflater.inflate(viewType, layout, false);
            // The row layout's tvLine view is always hidden; only the icon and the text are used.
            view.findViewById(R.id.tvLine).setVisibility(View.GONE);
            ImageView icon = view.findViewById(R.id.ivIcon);
            if (row.length > 1) {
                // row[0] must be a decimal index within RES_RTIMAGE, so {"2", "Late"} shows
                // RES_RTIMAGE[2]. A non-number throws NumberFormatException, and an index out of
                // range throws ArrayIndexOutOfBoundsException.
                icon.setImageResource(DrawUtils.RES_RTIMAGE[Integer.parseInt(row[0])]);
            } else {
                icon.setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.tvText)).setText(row[row.length - 1]);
            layout.addView(view);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(layout);
        return new AlertDialog.Builder(getActivity(), R.style.Dialog_Theme)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(button, null)
                .create();
    }
}
