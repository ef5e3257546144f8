/*
 * Shows a callable-traffic journey to book, with the passenger count, the logged-in customer and
 * the booking terms, and sends the booking through a loader. Arguments carry the booking model, a
 * region ID, a preliminary booking, a user session and a booking type version. Version 2 lists
 * every link and takes the count from the priced tickets; other versions show the booked link
 * between the first and last stops, with a count the user sets from 1 to 9. The complete button
 * asks the host through IBookCallableTraficCallback, and the public onCompleteBooking then
 * restarts the CompleteBookingTask loader with the current session and count. A successful result
 * is kept as order, saved across recreation and reported through onShowBooking; for errors, the
 * HTTP code picks which dialog is shown.
 */
package se.obvonia.android.mobitime.callabableTraffic.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.text.NumberFormat;
import java.util.List;
import java.util.Vector;

import se.obvonia.android.helpers.ASyncLoader;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.android.mobitime.callabableTraffic.Loaders.CompleteBookingTask;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.JourneyBookingModel;
import se.obvonia.android.mobitime.callabableTraffic.Models.URLRequestTransportMethod;
import se.obvonia.android.mobitime.journey.ClientSettings;
import se.obvonia.android.mobitime.journey.Fragments.JourneyDetailsFragment2;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.JourneyPriceList;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.tasks.FetchUserSessionTask;
import se.obvonia.android.mobitime.tasks.ReadDataTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.customui.XViews.XAutoClickImageButton;

public class BookCallableTraficFragment extends XFragment implements ReadDataTask.IOnDataFetched, LoaderManager.LoaderCallbacks<Object>{	
	
	public static final String TAG = "BookCallableTraficFragment.TAG";
	public static final String KEY_CLIENT_SETTINGS = "key_client_settings";
	public static final int LOADER_ID_COMPLETE = 1;
	public static final String KEY_PRELIMINARY_BOOKING = "key_preliminary_booking";
	public static final String KEY_BOOKING_TYPE_VERSION = "key_booking_type_version";
	public static final String KEY_METHOD = "key_method";
	/**
	 * Error code on an HttpException that leads to a dialog whose positive button sends the user
	 * to log in again through the host.
	 */
	public static final int HTTP_ERROR_CODE_INVALID_REGISTRATION_ID = 3008;
	private static final String KEY_GROUP_COUNT = "key_group_count";
	private static final String KEY_ORDER = "key_order";
	/**
	 * Request code passed to the host with the already-booked message; onErrorUserAction matches
	 * on it.
	 */
	private static final int REQUEST_SHOW_BOOKINGS_PAGE = 118;
	/**
	 * Error code for a journey that is already booked; the user is then offered the bookings page.
	 */
	private static final int HTTP_ERROR_CODE_JOURNEY_ALREADY_BOOKED = 3045;

	@BindView(R.id.tvPerson) protected TextView tvPerson;
	@BindView(R.id.btnLoginLogout) protected Button btnLoginLogout;
	@BindView(R.id.btnIncrease) protected XAutoClickImageButton btnIncrease;
	@BindView(R.id.btnDecrease) protected XAutoClickImageButton btnDecrease;
	@BindView(R.id.tvDate) protected TextView tvDate;
	@BindView(R.id.btnShowOrder) protected Button btnShowOrder;
	@BindView(R.id.linkContainer) protected TableLayout tableLinkContainer;
	@BindView(R.id.tvWarning) protected TextView tvWarning;
	@BindView(R.id.tvGroupCount) protected TextView tvGroupCount;
	@BindView(R.id.btnCompleteBooking) protected Button btnCompleteBooking;
	@BindView(R.id.tvCompleteOrderMsg) protected TextView tvCompleteOrderMsg;
	@BindView(R.id.tvCustomer)protected TextView tvCustomer;
	@BindView(R.id.tvPhoneNumber) protected TextView tvPhoneNumber;
	@BindView(R.id.customerContainer) protected LinearLayout llCustomerInformation;
	@BindView(R.id.tvTermsText) protected TextView tvTermsText;
	@BindView(R.id.tvLoginInformation) protected TextView tvLoginInformation;
	@BindView(R.id.tvMaxCountDesc) protected TextView tvMaxCountDesc;
	
	/**
	 * Number of passengers to book; the buttons and the restore paths keep it within 1..9, and
	 * version 2 overwrites it with the ticket total.
	 */
	private int groupCount = 1;
	private UserSession userSession;
	private IBookCallableTraficCallback listener;
	/**
	 * Result of a completed booking; when it is non-null the booking is done, so the buttons stay
	 * disabled and onResume reports it again.
	 */
	private BookedJourney order;
	private JourneyBookingModel journeyBookingModel;

	@Override
	protected void onHandleFragmentAttatch(Context context)
	{
		super.onHandleFragmentAttatch(context);
		
		try
		{
			// The host must implement the callback; if it does not, the cast failure is printed
			// and listener stays null, which every call site checks.
			this.listener = (IBookCallableTraficCallback)context;
		}
		catch(ClassCastException e)
		{
			e.printStackTrace();
		}
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogUtils.print_trace();
		
		// After recreation, the finished booking and the count come back from saved state;
		// otherwise the count is read from preferences.
		if(savedInstanceState != null)
		{
			this.order = (BookedJourney)savedInstanceState.getSerializable(KEY_ORDER);
			this.groupCount = savedInstanceState.getInt(KEY_GROUP_COUNT);
		}
		else this.initGroupCount();
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_ORDER, this.order);
		outState.putSerializable(KEY_GROUP_COUNT, this.groupCount);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.book_callable_trafic_fragment_layout, container, false);
		ButterKnife.bind(this, root);
		Bundle args = this.getArguments();
		// The arguments must hold the booking model; it is read here before the loader or the
		// click handlers use it.
		this.journeyBookingModel = (JourneyBookingModel) args.getSerializable("key_journey_booking_model");
		
		this.tvDate.setText(this.journeyBookingModel.getDepartureDate());
		this.tvPerson.setText(this.tvPerson.getText().toString().toLowerCase());
		
		// A count outside 1..9 is clamped and the button at that limit is disabled; for example, 9
		// disables increase.
		if(groupCount <= 1)
		{
			this.groupCount = 1;
			this.btnDecrease.setEnabled(false);
		}
		else if(groupCount >= 9) {
			this.groupCount = 9;
			this.btnIncrease.setEnabled(false);
		}
		
		this.updateGroupCountTextView();
		
		BookedJourney preliminaryBooking = (BookedJourney)args.getSerializable(KEY_PRELIMINARY_BOOKING);
		this.setJourneyUi(preliminaryBooking);
		this.updateRegionSpecificTexts(this.journeyBookingModel.method);
		this.setUserSession((UserSession) args.getSerializable("key_usersession"));
		
		// The version defaults to 1 when the argument is absent.
		int bookingTypeVersion = args.getInt(KEY_BOOKING_TYPE_VERSION, 1);
		
		if(bookingTypeVersion == 2) this.setupInternalBooking2Layout(preliminaryBooking);
		
		return root;
	}
	
	/**
	 * Lists every link, then the last link again as an extra row, so len is the link count plus 1.
	 * With 3 links there are 4 rows: only the final row is flagged as the last row, and the final
	 * two as last small rows.
	 */
	public static void addLinksFullJourney(Journey j, TableLayout tableLinkContainer, ClientSettings clientSettings, boolean isDetailedSummarySearchActive)
	{
		tableLinkContainer.removeAllViews();
		JourneyLink[] linkArray = new JourneyLink[j.links.length + 1];
		System.arraycopy(j.links, 0, linkArray, 0, j.links.length);
		linkArray[linkArray.length - 1] = j.links[j.links.length - 1];
		
		int len;
		
		for(int i = 0; i < (len = linkArray.length); i++)
		{
			boolean isLastRow = i == len - 1;
			boolean isLastSmallRow = (len - 1) <= (i + 1);
        	
			JourneyDetailsFragment2.inflateLinklayoutAndAddToContainer(linkArray[i], tableLinkContainer, isLastRow, isLastSmallRow, Color.BLACK, clientSettings, null, isDetailedSummarySearchActive);
		}
	}
	
	private void setJourneyUi(BookedJourney order)
	{
		// A preliminary booking's own journey takes precedence over the model's journey.
		Journey j = order != null ? order.order.journey : this.journeyBookingModel.journey;
		
		int bookingTypeVersion = this.getArguments().getInt(KEY_BOOKING_TYPE_VERSION, 1);
		
		if(bookingTypeVersion == 2)
		{
			if(j != null)
			{
				addLinksFullJourney(j, this.tableLinkContainer, this.journeyBookingModel.clientSettings, false);
			}
		}
		else
		{
			// Versions other than 2 show only the booked link, chosen by journey_link_index.
			addLinks(j, this.journeyBookingModel.journey_link_index, this.tableLinkContainer, this.journeyBookingModel.clientSettings, false);
		}
		
		this.checkIfShowWarning(order);
	}
	
	/**
	 * Version 2 hides the count buttons; when the journey has prices, the count is the total of
	 * the ticket codes loaded into a price cart.
	 */
	private void setupInternalBooking2Layout(BookedJourney order)
	{
		this.btnDecrease.setVisibility(View.GONE);
		this.btnIncrease.setVisibility(View.GONE);
		
		if(this.journeyBookingModel.journey.hasPrices())
		{
			JourneyPriceList pricelist = this.journeyBookingModel.journey.priceList;
			List<RegionJourneyTicketCode> ticketCodes = this.journeyBookingModel.ticketCodes;
			JourneyPriceCart priceCart = new JourneyPriceCart(pricelist.prices);
			priceCart.init(ticketCodes);
			// The ticket total is the group count shown and the one CompleteBookingTask sends.
			this.groupCount = priceCart.getTotalCount();
			this.tvGroupCount.setText(Integer.toString(groupCount));
		}
		
		this.tvMaxCountDesc.setVisibility(View.GONE);
		this.btnCompleteBooking.setText(this.getString(R.string.tr_16_776));
		this.checkIfShowWarning(order);
	}
	
	/**
	 * Hides the warning for any order passed in.
	 */
	private void checkIfShowWarning(BookedJourney order){
		this.tvWarning.setVisibility(View.GONE);
	}
	
	/**
	 * The session is also stored in the arguments, so a recreated fragment reads the same session
	 * in onCreateView; the customer UI is then updated.
	 */
	public void setUserSession(UserSession userSession)
	{
		this.userSession = userSession;
		this.getArguments().putSerializable("key_usersession", this.userSession);
		this.onUserSessionFetched(this.userSession);
	}
	
	/**
	 * Also stored in the arguments, so onCreateView rebuilds the same journey after recreation.
	 */
	public void setBookedJourney(BookedJourney order)
	{
		this.getArguments().putSerializable(KEY_PRELIMINARY_BOOKING, order);
		this.setJourneyUi(order);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		LoaderManager loaderManager = getLoaderManager();
		// Registers this fragment for loader results; onCompleteBooking forces the actual load.
		loaderManager.initLoader(LOADER_ID_COMPLETE, null, this);
	}
	
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args)
	{
		CompleteBookingTask task;
		int regionId = this.getArguments().getInt("key_region_id");
		int sequenceNumber = this.journeyBookingModel.getSequenceNumber();
		int link = this.journeyBookingModel.journey_link_index;
		String list_code = this.journeyBookingModel.journey_list_code;
		task = new CompleteBookingTask(CompatHelper.getContext(this), this.userSession, regionId, link, list_code, this.groupCount, sequenceNumber);
		
		return task;
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// A booking that finished earlier, or was restored from saved state, is reported again.
		if(this.order != null) this.onBookingComplete();
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data)
	{
		boolean success;
		// The loader delivers either a BookedJourney or an Exception.
		success = !(data instanceof Exception);
		this.stopLoadingAnimation();
		
		if(success)
		{
			this.order = (BookedJourney) data;
			// Once the journey is booked, the count and the login can no longer change.
			this.btnDecrease.setEnabled(false);
			this.btnIncrease.setEnabled(false);
			this.btnLoginLogout.setEnabled(false);
			this.onBookingComplete();
		}
		else{
			if(loader instanceof ASyncLoader)
			{
				@SuppressWarnings("unchecked")
				ASyncLoader<Object> taskLoader = (ASyncLoader<Object>)loader;
				
				// Errors are shown only when hasValidData is true and a host is attached.
				if(taskLoader.hasValidData() && this.listener != null)
				{
					if(data instanceof HttpException)
					{
						int errorCode = ((HttpException)data).code;
						
						// Already booked: the host shows the message with
						// REQUEST_SHOW_BOOKINGS_PAGE, which onErrorUserAction handles.
						if(errorCode == HTTP_ERROR_CODE_JOURNEY_ALREADY_BOOKED){
							this.listener.onRequestUserAction(this.getString(R.string.tr_16_677), REQUEST_SHOW_BOOKINGS_PAGE);
						}else if(errorCode == HTTP_ERROR_CODE_INVALID_REGISTRATION_ID){
							AlertDialog.Builder builder = new AlertDialog.Builder(CompatHelper.getContext(this));
							builder.setMessage(DialogMessages.getErrorMessage((Throwable)data));
							builder.setPositiveButton(this.getString(R.string.tr_0_0), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if(BookCallableTraficFragment.this.listener != null) listener.onLoginLogout(userSession);
								}
							});
							
							builder.setNegativeButton(this.getString(R.string.tr_0_5), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							
							// An IllegalStateException from show is printed instead of ending the
							// app.
							try{ builder.show(); }
							catch (IllegalStateException e) { e.printStackTrace(); }
						}
						else{
							this.listener.onShowDialog(DialogMessages.getErrorMessage((Throwable)data));
						}
					}
					else this.listener.onShowDialog(DialogMessages.getErrorMessage((Throwable)data));
				}
				// Clears the error so the same result is not handled twice.
				taskLoader.clearData();
			}
			
			// After any failure the button is enabled again so the user can retry.
			this.btnCompleteBooking.setEnabled(true);
		}
	}
	
	public void onErrorUserAction(int requestCode, int buttonIdentifier)
	{
		// Ignored once the fragment is detached, since the steps below need its activity.
		if(!this.isAdded()) return;
		
		if(requestCode == REQUEST_SHOW_BOOKINGS_PAGE)
		{
			if(buttonIdentifier == DialogInterface.BUTTON_POSITIVE)
			{
				Intent intent = new Intent(this.getActivity(), MyBookedJourneysActivity.class);
				// The current intent's extras go along to the bookings screen; the fragment
				// finishes whether or not the user chose to go there.
				intent.putExtras(this.getActivity().getIntent());
				this.startActivityOverride(intent);
			}
			
			this.finish();
		}
	}
	
	private void onBookingComplete()
	{
		// The count is stored so initGroupCount starts the next booking with it.
		ActivityX.saveToPreferences(CompatHelper.getContext(this), "pref_file_main", "key_prefs_groupcount", this.groupCount);
		if(this.listener != null) this.listener.onShowBooking(this.order);
	}
	
	private void initGroupCount()
	{
		this.groupCount = ActivityX.readSharedPrefsInt(CompatHelper.getContext(this), "pref_file_main", "key_prefs_groupcount", 1);
		// Keep the stored value within 1..9
		if(groupCount >= 9) groupCount = 9;
		else if(groupCount <= 1) groupCount = 1;
	}
	
	private void fetchUserSession()
	{
		this.startLoadingAnimation();
		new FetchUserSessionTask(this).execute();
	}
	
	private void onUserSessionFetched(UserSession userSession)
	{
		if(this.isAdded())
		{
			try{
				this.userSession = userSession;
				// A logged-out session and a null session, through its exception, both end in the
				// catch. There a null session is replaced by a new UserSession (a logged-out one keeps
				// the server's session, which the login registers) and the logged-out UI is shown.
				if(this.userSession.isLoggedIn() == false) throw new Exception("User not logged in!");
				else this.loadUserData(this.userSession);
			}
			catch(Exception e){ e.printStackTrace(); if(this.userSession == null) this.userSession = new UserSession(); this.setUserNotLoggedInInfo(); }
			
			// Login stays possible only until a booking is made.
			if(this.order == null) this.btnLoginLogout.setEnabled(true);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDataFetched(Object data, Bundle metaData)
	{
		this.stopLoadingAnimation();
		
		UserSession userSession = null;
		
		// data is expected to be a Vector whose first element is the session; any failure leaves
		// the session null, which onUserSessionFetched handles.
		try{ userSession = ((Vector<UserSession>)data).firstElement(); }
		catch(Exception e){ e.printStackTrace(); }
		
		this.onUserSessionFetched(userSession);
	}
	
	private void loadUserData(UserSession user)
	{
		this.llCustomerInformation.setVisibility(View.VISIBLE);
		this.tvCustomer.setText(this.getString(R.string.tr_16_640) + ": " + user.name);
		this.tvPhoneNumber.setText(this.getString(R.string.tr_16_639) + ": " + user.getFirstNumber());
		this.tvLoginInformation.setVisibility(View.GONE);
		this.btnCompleteBooking.setEnabled(true);
		this.btnLoginLogout.setVisibility(View.GONE);
	}
	
	private void setUserNotLoggedInInfo()
	{
		this.llCustomerInformation.setVisibility(View.GONE);
		this.tvLoginInformation.setVisibility(View.VISIBLE);
		this.btnCompleteBooking.setEnabled(false);
		this.btnLoginLogout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the first stop, "..." when links were skipped, the booked link, then "..." and the
	 * final stop. With 5 links and index 2 the rows are: first stop, "...", link 2, "...", final
	 * stop. Index 1 drops the leading "...", and index 3 drops the trailing one.
	 */
	public static void addLinks(Journey j, int linkIndex, TableLayout tableLinkContainer, ClientSettings clientSettings, boolean isDetailedSummarySearchActive)
	{
		tableLinkContainer.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(tableLinkContainer.getContext());
		
		if(linkIndex != 0)
		{
			// Base
			View baseRow = inflater.inflate(R.layout.stoparea_table_row, tableLinkContainer, false);
			TextView tvStopArea = (TextView)baseRow.findViewById(R.id.tvStopArea);
			tvStopArea.setText(j.links[0].from.getName());
			tableLinkContainer.addView(baseRow);
			
			if(1 != linkIndex)
			{
				View continueRow = inflater.inflate(R.layout.stoparea_table_row, tableLinkContainer, false);
				TextView tvStopAreaContinue = (TextView)continueRow.findViewById(R.id.tvStopArea);
				tvStopAreaContinue.setText("...");
				tableLinkContainer.addView(continueRow);
			}
		}
		
		BookCallableTraficFragment.addLink(j.links[linkIndex], tableLinkContainer, clientSettings, isDetailedSummarySearchActive);
		
		// No end row is added when the booked link is the last link.
		if(linkIndex != j.links.length - 1)
		{
			if(linkIndex + 1 != j.links.length - 1)
			{
				View pause = inflater.inflate(R.layout.stoparea_table_row, tableLinkContainer, false);
				TextView tvStopAreaContinue = (TextView)pause.findViewById(R.id.tvStopArea);
				tvStopAreaContinue.setText("...");
				tableLinkContainer.addView(pause);
			}
			
			View endStopAreaRow = inflater.inflate(R.layout.stoparea_table_row, tableLinkContainer, false);
			((TextView)endStopAreaRow.findViewById(R.id.tvStopArea)).setText(j.links[j.links.length - 1].to.getName());
			tableLinkContainer.addView(endStopAreaRow);
		}
	}
	
	/**
	 * Adds two rows for one link: the first is not marked as the last row and the second is.
	 */
	public static void addLink(JourneyLink link, TableLayout tableLinkContainer, ClientSettings clientSettings, boolean isDetailedSummarySearchActive)
	{
		JourneyDetailsFragment2.inflateLinklayoutAndAddToContainer(link, tableLinkContainer, false, true, Color.BLACK, clientSettings, null, isDetailedSummarySearchActive);
		JourneyDetailsFragment2.inflateLinklayoutAndAddToContainer(link, tableLinkContainer, true, true, Color.BLACK, clientSettings, null, isDetailedSummarySearchActive);
	}
	
	@OnClick({R.id.btnLoginLogout, R.id.changeUser})
	protected void onLoginLogoutClick(View v)
	{
		if(this.listener != null) this.listener.onLoginLogout(this.userSession);
	}
	
	@OnClick(R.id.tvTermsText)
	protected void onTermsClick(View v)
	{
		if(this.listener != null) this.listener.onShowBookingTerms();
	}
	
	/**
	 * Each press enables the opposite button again and cancels that button's pending auto-clicks.
	 */
	@OnClick(R.id.btnDecrease)
	protected void onDecreaseGroupCountClick(View v)
	{
		this.btnIncrease.setEnabled(true);
		if(--this.groupCount <= 1){
			this.groupCount = 1;
			this.btnDecrease.setEnabled(false);
		}
		this.btnIncrease.cancelPendingAutoClicks();
		this.updateGroupCountTextView();
	}
	
	@OnClick(R.id.btnIncrease)
	protected void onIncreaseGroupCountClick(View v)
	{
		this.btnDecrease.setEnabled(true);
		if(++this.groupCount >= 9){
			this.groupCount = 9;
			this.btnIncrease.setEnabled(false);
		}
		this.btnDecrease.cancelPendingAutoClicks();
		this.updateGroupCountTextView();
	}
	
	private void updateGroupCountTextView()
	{
		// Formatted with the default locale's integer format.
		String groupCountStr = NumberFormat.getIntegerInstance().format(this.groupCount);
		this.tvGroupCount.setText(groupCountStr);
	}
	
	private void updateRegionSpecificTexts(URLRequestTransportMethod method)
	{
		this.tvTermsText.setText(method.short_rtm_terms);
		this.tvLoginInformation.setText(method.login_required_text);
	}
	
	@OnClick(R.id.btnCompleteBooking)
	protected void onCompleteBookingClick(View v)
	{
		if(this.listener != null) this.listener.onCompleteBooking();
	}
	
	/**
	 * Disables the button until the loader answers; restartLoader builds a new task with the
	 * current count and session, and forceLoad starts it.
	 */
	public void onCompleteBooking()
	{
		this.startLoadingAnimation();
		if(this.isAdded()){
			this.btnCompleteBooking.setEnabled(false);
			this.tvCompleteOrderMsg.setVisibility(View.GONE);
		}
		Loader<Object> task = this.getLoaderManager().restartLoader(LOADER_ID_COMPLETE, null, this);
		task.forceLoad();
	}
	
	/**
	 * Implemented by the host activity, which carries out what the booking screen asks for.
	 */
	public interface IBookCallableTraficCallback
	{
		public void onShowBooking(BookedJourney bookedJourney);
		public void onShowDialog(String message);
		public void onLoginLogout(UserSession userSession);
		public void onShowBookingTerms();
		public void onRequestUserAction(String string, int requestCodeShowMyBookings);
		public void onCompleteBooking();
	}
}
