/*
 * Browses the region's timetables as a hierarchy, one level per server request. load builds the
 * request path from the region and the stack of folder names, or builds a stop-area search when a
 * LayerPoint extra is present. readTableLine turns each row into a TimetableReference, and
 * createListAdapter adds breadcrumb headers before the rows. Tapping a folder pushes onto three
 * parallel stacks and reloads, tapping a leaf opens day selection, and back pops one level. The
 * stacks are flattened into the saved state, and the static helpers store references in the
 * database on new threads.
 */
package se.obvonia.android.mobitime.timetable.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.LoadTableActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.timetable.Adapters.TimeTableAdapter;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.util.Table;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listdata.UnspecifiedData;
import se.obvonia.customui.listrows.RowType;
import se.obvonia.customui.listrows.TimeTableRow2;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.StringUtils;

public class TimeTableBrowseActivity extends LoadTableActivityX implements
		AdapterView.OnItemClickListener
{
	protected static final int TYPE = 0x3;
	private static final String SAVED_PATH = "SAVED_PATH";
	private static final String SAVED_PATH_NOT_TECH = "SAVED_PATH_NOT_TECH";
	private static final String SAVED_SELECTION_POS = "SAVED_SELECTION_POS";
	private static final String SAVED_SELECTION_PATH = "SAVED_SELECTION_PATH";
	public static final String EXTRA_LAYER_POINT = "EXTRA_LAYER_POINT";
	public static final String EXTRA_BROWSE_MESSAGE = "EXTRA_BROWSE_MESSAGE";

	@BindView(android.R.id.list)
	protected ListView list;

	/**
	 * Folder dirnames, sent as the p parameters of the request; pathNotTech and selectedPath grow
	 * and shrink with it, one entry per level.
	 */
	private Stack path = new Stack();
	/**
	 * Display names for the breadcrumb headers, parallel to path.
	 */
	private Stack<String> pathNotTech = new Stack<String>();
	/**
	 * List position tapped at each level, popped on the way back up to restore it.
	 */
	private Stack selectedPath = new Stack();
	private Table table;
	private int selectedPosition;
	/**
	 * Set after a load error has shown a dialog; it makes load skip any cached table and is
	 * carried through saved state.
	 */
	private boolean browseMsg;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_layout);

		ButterKnife.bind(this);

		String title = getString(R.string.tr_16_615);

		setToolbarTitle(title);

		if (savedInstanceState != null)
		{
			clear();

			browseMsg = savedInstanceState.getBoolean(EXTRA_BROWSE_MESSAGE);

			selectedPosition = savedInstanceState.getInt(SAVED_SELECTION_POS, 0);
			String[] vpath = savedInstanceState.getStringArray(SAVED_PATH);
			String[] vpathNotTech = savedInstanceState.getStringArray(SAVED_PATH_NOT_TECH);
			int[] vselectedPath = savedInstanceState.getIntArray(SAVED_SELECTION_PATH);

			// The three arrays are pushed index by index; if one is shorter, the caught exception
			// stops the loop at the first missing entry.
			try
			{
				for (int i = 0; i < vpath.length; i++)
				{
					path.push(vpath[i]);
					pathNotTech.push(vpathNotTech[i]);
					selectedPath.push(vselectedPath[i]);
				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				// Add nothing
			}
		}

		list.setOnItemClickListener(this);

		onNewLoad();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Stacks are flattened bottom first, so onCreate pushes them back in the same order.
		String[] savedStack = new String[path.size()];
		String[] savedStackNotTech = new String[pathNotTech.size()];
		int[] savedSelectedPath = new int[selectedPath.size()];

		for (int i = 0; i < selectedPath.size(); i++)
			savedSelectedPath[i] = (Integer) selectedPath.elementAt(i);

		System.arraycopy(path.toArray(), 0, savedStack, 0, savedStack.length);
		System.arraycopy(pathNotTech.toArray(), 0, savedStackNotTech, 0, savedStackNotTech.length);

		outState.putIntArray(SAVED_SELECTION_PATH, savedSelectedPath);
		outState.putStringArray(SAVED_PATH, savedStack);
		// Saves the first visible row, which becomes selectedPosition and is reapplied with
		// setSelection after the reload.
		outState.putInt(SAVED_SELECTION_POS, list.getFirstVisiblePosition());
		outState.putStringArray(SAVED_PATH_NOT_TECH, savedStackNotTech);
		outState.putBoolean(EXTRA_BROWSE_MESSAGE, browseMsg);

		super.onSaveInstanceState(outState);
	}

	protected ListAdapter createListAdapter(Object[] tableRows)
	{
		ListData l;

		ArrayList<ListData> arrListData = new ArrayList<ListData>();
		Region selectedRegion = getRegion();
		int textHeaderColor = getRegionColor(37, XFragment.IXFragmentCallbacks.EColoring.NORMAL);

		// At the root only the highlighted region name is shown. Deeper, a plain breadcrumb comes
		// first, then the last name highlighted; with names [A, B] the rows read "Region > A" and
		// then "B".
		if (pathNotTech.size() == 0)
		{
			l = new DividerData(RowType.ROW_DIVIDER_HEADER2, new String[]
			{ selectedRegion.name }, ContextCompat.getColor(this, R.color.row_color_2),
					textHeaderColor, true);

			arrListData.add(l);
		}
		else
		{
			StringBuilder title = new StringBuilder();

			title.append(selectedRegion.name);

			for (int i = 0; i < pathNotTech.size() - 1; i++)
			{
				title.append(" > ").append(pathNotTech.get(i));
			}

			l = new DividerData(RowType.ROW_DIVIDER_HEADER2, new String[]
			{ title.toString() }, -1, textHeaderColor, false);

			arrListData.add(l);

			l = new DividerData(RowType.ROW_DIVIDER_HEADER2, new String[]
			{ pathNotTech.get(pathNotTech.size()-1) }, ContextCompat.getColor(this, R.color.row_color_2),
					textHeaderColor, true);

			arrListData.add(l);
		}

		// Only TimetableReference rows become entries; a null or empty row set shows a single text
		// row instead.
		if (tableRows != null && tableRows.length > 0)
		{
			for (Object o : tableRows)
			{
				if (o instanceof TimetableReference)
				{
					TimetableReference timeTableRef = (TimetableReference) o;

					l = new UnspecifiedData(RowType.ROW_TIMETABLE_BROWSE, timeTableRef);

					arrListData.add(l);
				}
			}
		}
		else
		{
			l = new TextData(RowType.ROW_TEXT_AND_DESC, new String[]
			{ getString(R.string.tr_16_444) });

			arrListData.add(l);
		}

		int regionID = getRegionID();
		return new TimeTableAdapter(this, arrListData, regionID);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
		ListAdapter adapter = (ListAdapter) arg0.getAdapter();
		if (adapter instanceof TimeTableAdapter)
		{
			TimeTableAdapter timetableAdapter = (TimeTableAdapter) adapter;

			Object item = timetableAdapter.getItem(arg2);

			if (item instanceof TimeTableRow2)
			{
				// Gå längre in i hierakin eller så öppna linjen.
				TimeTableRow2 row = (TimeTableRow2) item;

				Object obj = row.getData().data;

				if (obj instanceof TimetableReference)
				{
					TimetableReference ref = (TimetableReference) obj;

					// A non-null dirname marks a folder level to descend into; null means a
					// timetable that can be opened.
					if (ref.dirname != null)
					{
						traverseDownInMapHeriaky(ref, arg2);
					}
					else
					{
						showTimeTable(this, ref, getRegion());

					}
				}
			}
		}
	}

	public static void showTimeTable(ActivityX x,
			TimetableReference ttr, Region region)
	{
		ResourceIdentifier rid = ttr.getResourceIdentifier();

		// Only resource type 6 can be opened; any other type throws with a translated message, up
		// into onItemClick.
		if (rid.type != 6)
			throw new IllegalArgumentException(
					x.getString(R.string.tr_16_431));

		Intent intent = new Intent(x, TimeTableContinentalDaySelectionActivity.class);

		intent.putExtra("key_resource_id", rid);
		intent.putExtra("key_region_id", region.regionId);
		intent.putExtra("key_region", region);
		intent.putExtra("key_title", ttr.name);

		// Uppdatera ttr innan vi startar aktiviteten.
		addOrUpdateTimeTableReference(x, ttr);

		// The reference is persisted on its own thread, so it may not yet be written when the next
		// activity starts.
		System.gc();

		x.startActivityOverride(intent);
	}

	@Override
	public void onBackPressed()
	{
		// With any depth left, back goes up one level instead of leaving the screen.
		if (path.size() > 0)
			traverseUpInMapHeriaky();
		else
		{
			setResult(RESULT_CANCELED);

			super.onBackPressed();

			overridePendingTransition(R.anim.activity_stay, R.anim.fragment_exit_right);
		}
	}

	private void traverseUpInMapHeriaky()
	{
		try
		{
			path.pop();
			pathNotTech.pop();
			// Restores the position tapped when descending; an empty stack finishes the activity
			// instead.
			selectedPosition = (Integer) selectedPath.pop();

			onNewLoad();
		}
		catch (EmptyStackException e)
		{
			finish();
		}
	}

	private void traverseDownInMapHeriaky(TimetableReference obj, int selectedPosition)
	{
		path.push(obj.dirname);
		pathNotTech.push(obj.name);
		selectedPath.push(selectedPosition);
		// A new level always opens at the top of its list.
		this.selectedPosition = 0;

		onNewLoad();
	}

	private void onNewLoad()
	{
		startLoadingAnimation();

		// The reload runs on a plain thread; load later builds the adapter there and posts it to
		// the UI thread.
		Thread loadThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				reload();
			}
		});

		loadThread.start();
	}

	public void setListAdapter(ListAdapter adapter)
	{
		list.setAdapter(adapter);
		// The position is captured now, and post defers setSelection until the list has taken the
		// new adapter.
		final int selected = selectedPosition;

		list.post(new Runnable()
		{
			@Override
			public void run()
			{
				list.setSelection(selected);
				stopLoadingAnimation();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		clear();
		super.onDestroy();
	}

	public void clear()
	{
		path.removeAllElements();
		selectedPath.removeAllElements();
		table = null;
		selectedPosition = 0;
	}

	@Override
	protected Table load() throws Exception
	{
		Table table = this.table;

		// A table kept in the field is reused unless a previous error set browseMsg.
		if (table != null && !browseMsg)
			return table;

		int regionId = getRegionID();
		LayerPoint layerPoint = (LayerPoint)getIntent().getSerializableExtra(EXTRA_LAYER_POINT);

		StringBuffer sb = new StringBuffer();

		// A LayerPoint extra switches to a stop-area search, and the folder path is then ignored.
		if (layerPoint != null)
		{
			sb.append("/cgi/mtc/tts"); // Spot search.
			sb.append("?r=").append(layerPoint.region);
			sb.append("&t=").append("0|1");
			sb.append("&said=");
			sb.append(StringUtils.urlEncode(layerPoint.layerpointId));
		}
		else
		{
			sb.append("/cgi/mtc/ttb"); // Default:
			sb.append("?r=").append(regionId);
			sb.append("&t=").append("0|1");

			try
			{
				int i = 0;

				// Appends one p parameter per stack element, from bottom to top; Vector.elementAt
				// throwing past the end ends the loop, so [x, y] gives "&p=x&p=y".
				while (true)
				{
					String s = (String) path.elementAt(i);

					sb.append("&p=");
					sb.append(StringUtils.urlEncode(s));

					i++;
				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				// Add nothing
			}
		}

		try
		{
			table = loadTable(sb.toString(), 0x2, TYPE);

			browseMsg = false;
		}
		catch (Exception e)
		{
			// When the error maps to a message, an empty table is shown with a dialog, and
			// browseMsg forces a fresh request on the next load.
			final String errmsg = DialogMessages.getErrorMessage(e);

			table = null;

			if (errmsg != null)
			{
				browseMsg = true;
				table = new Table();
				showDialog(this, getString(R.string.tr_16_3), errmsg);
			}
		}

		// The adapter is built on the loading thread and only installed on the UI thread.
		final ListAdapter adapter = createListAdapter(table.lines.toArray());

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setListAdapter(adapter);

			}
		});

		return table;
	}

	@Override
	protected Object readTableLine(ByteArrayInput bai)
	{
		LayerPoint lp = (LayerPoint)getIntent().getSerializableExtra(EXTRA_LAYER_POINT);
		TimetableReference timetableref = new TimetableReference(bai.readPCountedProtocolBufferInput());

		if (lp != null)
		{
			// Each reference gets its own copy of the searched stop area when the list came from a
			// stop-area search.
			timetableref.searchStopArea = new LayerPoint(lp);
		}

		LogUtils.d("TTB", timetableref.toString());

		return timetableref;
	}

	public static void removeTimeTableReference(Context context,
			final TimetableReference timetableref)
	{
		if (timetableref != null)
		{
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					MobiTimeDBOpenHelper.getInstance().Delete(timetableref);
				}
			});
			t.start();
		}
	}

	public static void addOrUpdateTimeTableReference(Context context,
			final TimetableReference timetableref)
	{
		if (timetableref != null)
		{
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					MobiTimeDBOpenHelper db = MobiTimeDBOpenHelper.getInstance();

					// An id of -1 means the reference has not been stored yet, so it is created;
					// otherwise the existing row is updated.
					if (timetableref.id == -1)
						db.Create(timetableref);
					else
						db.Update(timetableref);
				}
			});
			t.start();
		}
	}
}
