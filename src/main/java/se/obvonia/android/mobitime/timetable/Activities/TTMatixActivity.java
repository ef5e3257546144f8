/*
 * Shows one direction of a timetable as a scrollable matrix in a TTView. onCreate reads the launch
 * extras, then a runnable looks up the stored TimetableReference and, if one is found, a separate
 * thread fetches and parses the Timetable bytes. onTimetableLoaded then hands the result to the
 * view on the UI thread and rebuilds the menu so the notes item can appear. The scroll position
 * for the selected line is written into the reference's preferences and persisted through
 * TimeTableBrowseActivity.addOrUpdateTimeTableReference on back, on state save and on a stop tap.
 * A stop tap opens StopTTActivity and finishes this screen.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;

import se.obvonia.android.dialogfragments.NoteDialogFragment;
import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.timetable.stoptimetable.Activities.StopTTActivity;
import se.obvonia.customui.TTView;

public class TTMatixActivity extends ActivityX implements View.OnClickListener,
		TTView.TTOnClick, SimpleNotificationDialogFragment.IOnNotificationAccept
{
	/**
	 * Sentinel for firstVisibleIndex when neither the extras nor saved state supply one; it is
	 * passed unchanged to TTView.setData.
	 */
	public static final int NOT_SELECTED = -1;
	/**
	 * Request code of the load-failure dialog; onAccept finishes the activity when it comes back
	 * with this code.
	 */
	public static final int REQUEST_UPDATED_TIMETABLE = 19;
	public static final String KEY_FIRST_VISIBLE_INDEX = "key_first_visible_index";
	private int day;
	private TimetableReference ttref;
	private long time;
	private String title;
	private int direction;
	private Timetable timetable;
	private int selectedLine;
	private ResourceIdentifier rid;
	private int firstVisibleIndex;
	/**
	 * Set on the first stop tap so repeated taps start at most one StopTTActivity; it is not reset
	 * because the activity finishes right after.
	 */
	private boolean hasStartedNextActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ttmatrixlayout);
        ButterKnife.bind(this);

		Bundle bundle = getIntent().getExtras();

		rid = (ResourceIdentifier) bundle.getSerializable("key_resource_id");
		selectedLine = bundle.getInt("key_selected_line");

		time = bundle.getLong("key_time", 0);
		direction = bundle.getInt("key_direction");
		day = bundle.getInt("key_day");
		title = bundle.getString("key_title");
		firstVisibleIndex = bundle.getInt(KEY_FIRST_VISIBLE_INDEX,
				NOT_SELECTED);

		// Saved state overrides the extra, so after recreation the view reopens where the user had
		// scrolled rather than at the launch position.
		if (savedInstanceState != null)
		{
			firstVisibleIndex = savedInstanceState.getInt(
					KEY_FIRST_VISIBLE_INDEX, NOT_SELECTED);
		}

		setToolbarTitle(title);

		fetchData();
	}

	private void fetchData()
	{
		startThreadWithRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				// If no stored reference matches rid, loadTimetable is skipped and only the
				// loading animation is stopped.
				ttref = TimetableReference.Find(MobiTimeDBOpenHelper.getInstance(), rid);

				if (ttref != null)
					loadTimetable();

				stopLoadingAnimation();
			}
		}, true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Region time zone is switched on while visible and back off in onPause, so the two calls
		// must stay paired.
		setUseRegionTimeZone(true);

		TTView view = (TTView) findViewById(R.id.ttView1);

		view.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		TTView view = (TTView) findViewById(R.id.ttView1);

		view.cleanup();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		setUseRegionTimeZone(false);

		TTView view = (TTView) findViewById(R.id.ttView1);

		view.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Saves the scroll position before the default back handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			TTView tv = (TTView) findViewById(R.id.ttView1);

			saveScrollPos(tv);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_notes:
		{
			showNotes();

			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// hasNotes is false until the timetable has loaded, so the notes item only appears once
		// invalidateOptionsMenu in onTimetableLoaded rebuilds the menu.
		if (hasNotes())
		{
			MenuInflater mi = getMenuInflater();

			mi.inflate(R.menu.menu_notes, menu);

			int menuColor = getRegionColor(23,
					XFragment.IXFragmentCallbacks.EColoring.NORMAL);

			ActivityX.brandMenuItem(menu.findItem(R.id.menu_notes), menuColor);

			return true;
		}

		return super.onCreateOptionsMenu(menu);
	}

	private boolean hasNotes()
	{
		if (timetable != null)
		{
			// direction indexes the parsed directions array directly; it comes unchecked from the
			// launch extras.
			Direction dir = timetable.directions[direction];

			return dir.notes != null && dir.notes.length > 0;
		}

		return false;
	}

	private void onTimetableLoaded()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				TextView tv = (TextView) findViewById(R.id.tvTimetableDescriptor);

				tv.setText(timetable.directions[direction].head + " > " + title);
				tv.setVisibility(TextView.VISIBLE);

				TTView view = (TTView) findViewById(R.id.ttView1);

				view.setData(timetable, direction, day,
						ttref.timeTablePreferences,
						selectedLine,
						firstVisibleIndex);

				view.setTTOnClick(TTMatixActivity.this);

				stopLoadingAnimation();

				invalidateOptionsMenu();
			}
		});
	}

	private void loadTimetable()
	{
		startLoadingAnimation();

		// This local rid comes from the stored reference and shadows the field read from the
		// extras.
		final ResourceIdentifier rid = ttref.getResourceIdentifier();

		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					byte[] buffer = null;

					// With time > 0 the resource under the "next_timetable" key is fetched
					// relative to that time; with the default of 0 the current timetable is
					// fetched.
					if (time > 0)
					{
						buffer = rid.getResourceForKey(rid.getKey("next_timetable"), time);
					}
					else

						buffer = rid.getResource(time); // Get this timetable.

					// The field is assigned on this worker thread and read later inside the
					// UI-thread runnable of onTimetableLoaded.
					timetable = new Timetable(buffer);

					onTimetableLoaded();

				}
				catch (Exception e)
				{
					e.printStackTrace();
					stopLoadingAnimation();
					runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							// The dialog is only added while the activity is alive;
							// commitAllowingStateLoss lets the commit go through even after state
							// has been saved.
							if (!isActivityDestoyedOrFinishing())
							{
								SimpleNotificationDialogFragment snf = new SimpleNotificationDialogFragment(
										null,
										getString(R.string.tr_16_769),
										REQUEST_UPDATED_TIMETABLE);

								getSupportFragmentManager().beginTransaction()
										.add(snf, "updated_tt").commitAllowingStateLoss();
							}

						}
					});

				}
			}
		});

		t.start();
	}

	@Override
	public void onAccept(int requestCode)
	{

		switch (requestCode)
		{
		case REQUEST_UPDATED_TIMETABLE:
		{
			finish();
			break;
		}

		default:
			super.onAccept(requestCode);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		TTView tv = (TTView) findViewById(R.id.ttView1);
		// The index is kept in the bundle and restored in onCreate.
		int firstVisibleIndex = tv.getFirstVisibleIndex();

		saveScrollPos(tv);

		outState.putInt(KEY_FIRST_VISIBLE_INDEX, firstVisibleIndex);

		super.onSaveInstanceState(outState);
	}

	private void saveScrollPos(TTView tv)
	{
		try
		{
			// Stores the first visible stop for this line; any exception, such as a missing
			// reference, is only printed so back and state saving still proceed.
			ttref.timeTablePreferences.scroll[selectedLine] = tv
					.getFirstVisibleStop();

			TimeTableBrowseActivity.addOrUpdateTimeTableReference(this,
					ttref);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void showNotes()
	{
		if (timetable != null)
		{
			Direction dir = timetable.directions[direction];

			HashMap<Object, Note> notes = new HashMap<Object, Note>();

			// Keying by note id collapses duplicates; walking backwards makes the lowest-index
			// note win for a shared id, and the HashMap gives no fixed order afterwards.
			if (dir.notes != null)
				for (int i = dir.notes.length - 1; i >= 0; i--)
					notes.put(dir.notes[i].id, dir.notes[i]);

			ArrayList<Note> arrNotes = new ArrayList<Note>();

			for (Note note : notes.values())
				arrNotes.add(note);

			NoteDialogFragment noteDialog = new NoteDialogFragment(
					getString(R.string.tr_16_103),
					getString(R.string.tr_0_0), arrNotes);

			noteDialog.show(getSupportFragmentManager(), "note_dialog");
		}
	}

	@Override
	public void onClick(View v)
	{
		showNotes();
	}

	@Override
	public void onClickStop(int said)
	{
		if (hasStartedNextActivity)
			return;

		hasStartedNextActivity = true;

		try
		{
			// The tapped stop becomes the saved scroll position for this line, so the matrix later
			// reopens at that stop.
			ttref.timeTablePreferences.scroll[selectedLine] = (byte) said;

			TimeTableBrowseActivity.addOrUpdateTimeTableReference(this,
					ttref);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Passes on the same direction, day, time, resource and line, plus the tapped stop area
		// id.
		Intent intent = new Intent(this, StopTTActivity.class);

		intent.putExtra("key_direction", direction);
		intent.putExtra("key_title", title);
		intent.putExtra("key_day", day);
		intent.putExtra("key_use_continental", false);

		// Propigate the selected region to the Timetable-module!
		Region selectedRegion = getRegion();
		intent.putExtra("key_region_id", selectedRegion.regionId);
		intent.putExtra("key_region", selectedRegion);

		intent.putExtra("key_time", time);
		intent.putExtra("key_resource_id", rid);
		intent.putExtra("key_stop_area_id", said);
		intent.putExtra("key_selected_line", selectedLine);

		startActivityOverride(intent);
		// Finishing here keeps this matrix off the back stack once the stop timetable opens.
		finish();

		System.gc();
	}

	@Override
	public void onClickNote(String txt)
	{
		// Note text supplied by the view is shown in a plain dialog.
		showDialog(this, getString(R.string.tr_16_159), txt);
	}
}
