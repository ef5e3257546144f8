/*
 * Shows notes as a single message. The constructor puts the title, the button label and the note
 * list into the fragment arguments, and onCreateDialog joins each note's getNoteDesc() text with
 * newlines.
 */
package se.obvonia.android.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;

/**
 * Lists notes, one "id - text" line each.
 */
public class NoteDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "title", KEY_BUTTON = "button", KEY_NOTES = "notes";

    public NoteDialogFragment() {
    }

    public NoteDialogFragment(String title, String button, ArrayList<Note> notes) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_BUTTON, button);
        // The list is stored as a Serializable, so its notes must be serializable for the
        // arguments to be saved with the fragment.
        args.putSerializable(KEY_NOTES, notes);
        setArguments(args);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        StringBuilder text = new StringBuilder();
        for (Note note : (ArrayList<Note>) args.getSerializable(KEY_NOTES)) {
            // A newline goes before every note except the first. An empty list gives an empty
            // message, and a null list throws a NullPointerException in the loop.
            text.append(text.length() > 0 ? "\n" : "").append(note.getNoteDesc());
        }
        return new AlertDialog.Builder(requireActivity(), R.style.Dialog_Theme)
                .setTitle(args.getString(KEY_TITLE))
                .setMessage(text)
                .setPositiveButton(args.getString(KEY_BUTTON), null)
                .create();
    }
}
