/*
 * Shows a titled list of ticket choices passed in through the fragment arguments. It reports the
 * user's pick, or a cancel press, to the host through IOnItemSelected, together with the caller's
 * request id. The selected index starts from the KEY_INDEX argument and is restored from saved
 * state after recreation. It is changed by each click or by update(), and saved again in
 * onSaveInstanceState. A help menu item appears only when a KEY_DESC text is supplied. The
 * listener is taken from the context on attach and cleared on detach, and callbacks are skipped
 * whenever it is null.
 */
package se.obvonia.android.mobitime.payment.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.payment.Adapters.TicketTypeAdapter;
import se.obvonia.android.mobitime.payment.Models.TicketTypeSelectionItem;

public class TicketTypeFragment extends XFragment {

  private static final TicketTypeSelectionItem[] TEST_DATA = new TicketTypeSelectionItem[] {
	  new TicketTypeSelectionItem() {
		  {
			  this.name = "Enkelbiljett";
			  this.shortInfo = "Giltig 1 timme";
			  this.price = "39.60 SEK";
		  }
	  },
	  new TicketTypeSelectionItem() {
		  {
			  this.name = "Rabattkort 20 Resor";
			  this.shortInfo = "20 resor";
			  this.price = "1180.00 SEK";
		  }
	  },
	  new TicketTypeSelectionItem() {
		  {
			  this.name = "Rabattkort 40 Resor";
			  this.shortInfo = "40 resor";
			  this.price = "1776.00 SEK";
		  }
	  },
	  new TicketTypeSelectionItem() {
		  {
			  this.name = "Periodbiljett";
			  this.shortInfo = "Giltig 30 dagar";
			  this.price = "999.00 SEK";
		  }
	  }
  };

  /** Constants */
  public static final String TAG = "TicketTypeFragment.TAG";
  /**
   * Argument keys read in onCreate and onCreateView; KEY_INDEX is also the key used for the saved
   * selection.
   */
  public static final String KEY_ITEMS = "key_items";
  public static final String KEY_TITLE = "key_title";
  public static final String KEY_REQUEST_ID = "key_request_id";
  public static final String KEY_INDEX = "key_index";
  public static final String KEY_SHOW_CANCEL_BUTTON = "key_cancel_button_visible";
  public static final String KEY_DESC = "key_desc";

  /** Sent back via the listener when the user presses cancel. */
  public static final int BUTTON_CANCEL_ID = -1;
  public static final int BUTTON_SPECIAL_ID = -2;

  /**
   * Only a host context that implements this interface receives selection and cancel callbacks.
   */
  public static interface IOnItemSelected {
	/**
	 * Called when an item is selected in the list, or when cancel is pressed.
	 *
	 * @param requestId the request id passed in the arguments
	 * @param itemIndex The index of the item selected, or {@link TicketTypeFragment#BUTTON_CANCEL_ID}.
	 */
	public void onItemSelected(int requestId, int itemIndex);
  }

  private int selectedIndex;
  private IOnItemSelected listener;

  @Override
  protected void onHandleFragmentAttatch(Context context) {
	super.onHandleFragmentAttatch(context);
	// A context that does not implement IOnItemSelected makes the cast fail, leaving listener
	// null, so picks are not reported.
	try {
	  listener = (IOnItemSelected) context;
	} catch (ClassCastException e) {}
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Bundle bundle = getArguments();

	// Saved state takes priority over the arguments, so a recreated fragment keeps the last pick;
	// a missing KEY_INDEX yields 0, the first row.
	if (savedInstanceState == null) {
	  selectedIndex = bundle.getInt(KEY_INDEX);
	} else {
	  selectedIndex = savedInstanceState.getInt(KEY_INDEX);
	}
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.urban_ticket_selection_layout, container, false);
	final ListView list = ((ListView) v.findViewById(android.R.id.list));

	TextView regionHeadline = (TextView) v.findViewById(R.id.tvRegionHeadline);

	Bundle bundle = getArguments();
	Parcelable[] parcels =  bundle.getParcelableArray(KEY_ITEMS);
	TicketTypeSelectionItem[] items = null;
	/* After a process restart the array comes back as a plain Parcelable[] */
	if (parcels != null) {
	  // Copying with a target class builds a real TicketTypeSelectionItem[]; casting the
	  // Parcelable[] directly would throw ClassCastException.
	  items = Arrays.copyOf(parcels, parcels.length, TicketTypeSelectionItem[].class);
	}

	final String title = bundle.getString(KEY_TITLE);
	final int requestID = bundle.getInt(KEY_REQUEST_ID);
	boolean showCancelButton =  bundle.getBoolean(KEY_SHOW_CANCEL_BUTTON, false);

	String desc = bundle.getString(KEY_DESC);
	// Only a description turns on the options menu, and with it the help item that displays this
	// text.
	if (desc != null) {
	  setHasOptionsMenu(true);
	}

	regionHeadline.setText(title);
	regionHeadline.setContentDescription(title);

	// With no items the list gets no adapter and no selection is posted.
	if(items != null) {
	  list.setAdapter(new TicketTypeAdapter(CompatHelper.getContext(this), items,
		  new TicketTypeAdapter.IOnItemClickListener() {
			@Override
			public void onItemClick(TicketTypeSelectionItem item, int index) {
			  // Stored before notifying, so the pick is still saved when no listener is attached.
			  selectedIndex = index;
			  if (listener != null) {
				listener.onItemSelected(requestID, index);
			  }
			}
		  }, selectedIndex));
	  // Selection is deferred to a later run of the message queue, after the adapter has been set,
	  // and reads selectedIndex only when it runs.
	  list.post(new Runnable() {
		@Override
		public void run() {
		  if(isAdded()) /*the fragment may have been removed before this runs*/
			list.setSelection(selectedIndex);
		}
	  });
	}

	View btnLayout = v.findViewById(R.id.btnLayout);
	// Cancel reports BUTTON_CANCEL_ID, -1, which cannot clash with a list position because those
	// start at 0.
	if(showCancelButton) {
	  btnLayout.setVisibility(View.VISIBLE);
	  v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		  if(listener != null)
			listener.onItemSelected(requestID, BUTTON_CANCEL_ID);
		}
	  });
	} else {
	  btnLayout.setVisibility(View.GONE);
	}

	return v;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	if(item.getItemId() == R.id.menu_help) {
	  Bundle bundle = getArguments();
	  String desc = bundle.getString(KEY_DESC);
	  showMessage(desc, false);
	  return true;
	}
	return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	inflater.inflate(R.menu.information, menu);
	// The help icon is tinted with the header text colour of the current region.
	int headerTextColor = TicketWizardActivity.getHeaderTextColor(getRegion());
	ActivityX.brandMenuItem(menu.findItem(R.id.menu_help), headerTextColor);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
	savedInstanceState.putInt(KEY_INDEX, selectedIndex);
  }

  public void update(Bundle bundle) {
	// Only the remembered index changes here; the shown list is not reselected by this call.
	selectedIndex = bundle.getInt(KEY_INDEX);
  }

  @Override
  public void onDetach() {
	super.onDetach();
	// Cleared so that no click after detach reaches the old host.
	listener = null;
  }
}
