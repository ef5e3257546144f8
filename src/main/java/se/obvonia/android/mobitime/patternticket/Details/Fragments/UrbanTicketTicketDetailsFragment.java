/*
 * Fills the details screen for a ticket preview passed in the fragment arguments and forwards
 * terms, receipt and refund taps to the host through IOnAction. Region, ticket type and price are
 * always shown. The information block (activation text, used periods, receipt email, refund
 * button, store and ID lines) is filled only when the arguments hold an extra-information bundle.
 * After a refund, the host calls onTicketRefunded to store the new preview in the arguments and
 * update the refund and strike-through views.
 */
package se.obvonia.android.mobitime.patternticket.Details.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.AccountActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.patternticket.Models.ValidInterval;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

public class UrbanTicketTicketDetailsFragment extends XFragment {

	public static final String TAG = "UrbanTicketTicketDetailsFragment.tag";

	public static final String KEY_REAL_LAST_ACTIVATION = "key_real_last_activation";
	public static final String KEY_EXPIRE_DURATION = "key_expire_duration";
	public static final String KEY_ACTIVATION_TYPE = "key_activation_type";

	/**
	 * Set on attach only if the host implements IOnAction and cleared on detach; every listener
	 * checks it for null before calling.
	 */
	private IOnAction callback;
	/**
	 * These views are looked up only inside the extra-information branch of onCreateView;
	 * tvUseBeforeText is set only for a ticket that is not activated, which is why
	 * onTicketRefunded null-checks it.
	 */
	protected Button btnRefund;
	protected View tvRefundMsg;

	protected TextView tvValidUsed;
	protected TextView tvValidUsedTitle;

	protected TextView tvUseBeforeText;

	/**
	 * Bound to the looper of the thread that creates the fragment; used to hand the session email
	 * back to that thread.
	 */
	final Handler handler = new Handler();

	@Override
	protected void onHandleFragmentAttatch(Context context) {
		super.onHandleFragmentAttatch(context);

		try {
			// The host receives the fragment's action events
			callback = (IOnAction) context;
		}
		catch (ClassCastException e) {
			// The host doesn't implement the interface
			e.printStackTrace();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.callback = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_urban_ticket_details, container, false);
		Bundle bundle = getArguments();

		Region urbanTypeRegion = getRegion();

		TextView tvRegionHeadline = (TextView)view.findViewById(R.id.tvRegionHeadline);

		PatternTicketPreview ticket = (PatternTicketPreview)bundle.getSerializable("key_ticket_preview");
		String price = ticket.getPriceText();
		Bundle extraInfo = bundle.getBundle("key_extra_information");

		tvRegionHeadline.setText(urbanTypeRegion.name);
		TextView tvTicketType = (TextView)view.findViewById(R.id.tvTicketType);
		TextView tvPrice = (TextView)view.findViewById(R.id.tvPrice);

		tvTicketType.setText(ticket.desc);
		tvPrice.setText(price);

		if (extraInfo != null) {
			View tvInformation = view.findViewById(R.id.information);
			tvInformation.setVisibility(View.VISIBLE);

			TextView tvValid = (TextView)view.findViewById(R.id.tvValid);
			TextView tvValidHint = (TextView)view.findViewById(R.id.tvValidHint);

			TextView tvStoreName = (TextView)tvInformation.findViewById(R.id.tvStoreName);
			TextView tvCoorpId = (TextView)tvInformation.findViewById(R.id.tvCoorpID);
			TextView tvTicketId = (TextView)tvInformation.findViewById(R.id.tvTicketID);
			TextView tvTerms = (TextView)tvInformation.findViewById(R.id.btnTerms);

			final EditText etRecipt = (EditText)tvInformation.findViewById(R.id.etRecipt);

			initReciptEmail(tvInformation);

			btnRefund = (Button)tvInformation.findViewById(R.id.btnRefundTicket);
			tvRefundMsg = tvInformation.findViewById(R.id.tvRefundMsg);

			// Whether a refund is offered depends on the refund time stored in the arguments, with
			// 0 as its default.
			boolean creditable = isTicketCreditable(ticket);

			btnRefund.setVisibility(creditable ? View.VISIBLE : View.GONE);
			if (ticket.isCredited())
				tvRefundMsg.setVisibility(View.VISIBLE);

			if (creditable) {
				btnRefund.setEnabled(true);
				btnRefund.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (callback != null)
							callback.onRefundTicket();
					}
				});
			}
			else {
				btnRefund.setEnabled(false);
			}

			// Activation
			String activateBeforeHeadlineString;

			if (ticket.isActivated())
				activateBeforeHeadlineString = ticket.getValidText();
			else {
				activateBeforeHeadlineString = ticket.getBeforeActivationValidText(tvValid.getContext());
				// Missing arguments default to 0, so no last-activation time means the "activate
				// before" prefix is left out.
				long lastActivation = bundle.getLong(KEY_REAL_LAST_ACTIVATION, 0);
				int activationType = bundle.getInt(KEY_ACTIVATION_TYPE, 0);
				// Activation type 2 is passed on as the no-preference flag.
				boolean noPreference = activationType == 2;
				long expireDuration = bundle.getLong(KEY_EXPIRE_DURATION, 0);
				tvUseBeforeText = (TextView)tvInformation.findViewById(R.id.tvUseBeforeText);

				// When any period has been used, the expire duration given to the deadline text is
				// zeroed.
				if (ticket.getValidUsedCount() > 0)
					expireDuration = 0;

				tvValid.setVisibility(View.GONE);

				StringBuilder useBefore = new StringBuilder();

				// With lastActivation 0 the text is just a space followed by the validity text.
				if (lastActivation > 0)
					useBefore.append(getString(R.string.tr_16_751)).append(": ")
							.append(PaymentActivity.getTicketMustBeActivatedBeforeText(tvUseBeforeText.getContext(), lastActivation, expireDuration, noPreference));

				useBefore.append(" ").append(activateBeforeHeadlineString);

				tvUseBeforeText.setText(useBefore.toString());
				tvUseBeforeText.setVisibility(View.VISIBLE);
				tvValidHint.setVisibility(View.GONE);
				if (ticket.isCredited())
					tvUseBeforeText.getPaint().setStrikeThruText(true);
			}

			// Used
			if (ticket.isPeriodsTicket()) {
				// Sums the counts of all used intervals; the title below picks the plural string
				// when the sum is above 1, the singular string for exactly 1, and is left as laid
				// out for 0.
				int use = 0;
				tvValidUsed = (TextView)tvInformation.findViewById(R.id.tvValidUsed);

				StringBuilder str = new StringBuilder();

				if (ticket.validUsed != null) {
					for (ValidInterval v : ticket.validUsed) {
						long validDate = v.start;
						use += v.count;
						// One line per interval: the start text, the count, then the plural word
						// for counts above 1 and the singular word otherwise.
						str.append(String
								.format("%s - %s %s\n", PatternTicketPreview.getValidStartText(validDate), v.count, (v.count > 1) ? tvValidUsed.getContext().getString(R.string.tr_16_905).toLowerCase() :
										tvValidUsed.getContext().getString(R.string.tr_16_906).toLowerCase()));
					}
				}

				str.append("\n");
				if (ticket.isActiveTicket()) {
					// Remaining periods: validCount 10 with 3 used gives 7 and the plural format;
					// exactly 1 left picks the singular format.
					int left = ticket.validCount - ticket.getValidUsedCount();
					str.append(String.format((left == 1) ? tvValidUsed.getContext().getString(R.string.tr_16_914) : tvValidUsed.getContext().getString(R.string.tr_16_913), left));
				}
				else {
					int validUsed = ticket.getValidUsedCount();
					str.append(String.format((validUsed == 1) ? tvValidUsed.getContext().getString(R.string.tr_16_921) : tvValidUsed.getContext().getString(R.string.tr_16_920), validUsed));
				}

				str.append("\n");
				tvValidUsed.setText(str.toString());
				tvValidUsed.setVisibility(View.VISIBLE);
				tvValidUsedTitle = (TextView)tvInformation.findViewById(R.id.tvValidUsedTitle);

				if (use > 1) {
					tvValidUsedTitle.setText(tvValidUsedTitle.getContext().getString(R.string.tr_16_911));
					tvValidUsedTitle.setVisibility(View.VISIBLE);
				}
				else if (use > 0) {
					tvValidUsedTitle.setText(tvValidUsedTitle.getContext().getString(R.string.tr_16_912));
					tvValidUsedTitle.setVisibility(View.VISIBLE);
				}
			}

			// Also set for tickets that are not activated, although tvValid was hidden for them
			// above.
			tvValid.setText(activateBeforeHeadlineString);
			tvStoreName.setText(extraInfo.getString("key_storename"));
			tvCoorpId.setText(getString(R.string.tr_16_370) + ": " + extraInfo.getString("key_coorpid"));
			tvTicketId.setText(getString(R.string.tr_16_591) + ": " + extraInfo.getString("key_ticketid"));

			String carrierLabel = extraInfo.getString("key_terms_label");
			tvTerms.setText(carrierLabel);
			tvTerms.setContentDescription(carrierLabel);

			tvTerms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The keyboard is closed before the host is told to show the terms.
					ActivityX.hideKeyboard0(getActivity(), etRecipt);
					if (callback != null)
						callback.onTerms();
				}
			});
		}

		return view;
	}

	/**
	 * Prefills the receipt address from the saved preference; if none is saved, it takes the first
	 * email from the user session in the runnable passed to startThreadAndWithRunnable.
	 */
	private void initReciptEmail(View tvInformation) {
		final EditText etRecipt = (EditText)tvInformation.findViewById(R.id.etRecipt);
		final Button btnSendRecipt = (Button)tvInformation.findViewById(R.id.btnSendRecipt);

		String lastEmailSaved = ActivityX.readSharedPrefsString(etRecipt.getContext(), "pref_file_main", "key_email", null);

		if (lastEmailSaved == null) {
			startThreadAndWithRunnable(new Runnable() {
				@Override
				public void run() {
					final UserSession session = AccountActivity.getUserSession();

					if (session!=null) {
						final String email = session.getFirstEmail();

						// Results go back through the handler, and the text is set only if the
						// fragment is still added by the time the post runs.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (isAdded()) etRecipt.setText(email);
							}
						});
					}

				}
			}, false);
		}
		else
			etRecipt.setText(lastEmailSaved);

		btnSendRecipt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					ActivityX.hideKeyboard0(getActivity(), etRecipt);
					String email = etRecipt.getText().toString();
					callback.onSendRecipt(email);
					// Saved after each send, so the next screen prefills this address and skips
					// the session lookup.
					ActivityX.saveToPreferences(v.getContext(), "pref_file_main", "key_email", email);
				}
			}
		});
	}

	private boolean isTicketCreditable(PatternTicketPreview ticket) {
		return ticket.isCreditable(getArguments().getLong("key_refund_time", 0));
	}

	/**
	 * Updating the arguments means a view rebuilt later shows the refunded state; the live views
	 * are changed only while the fragment is added.
	 */
	public void onTicketRefunded(PatternTicketPreview ticket) {
		// Reflect new ticket info in our own arguments
		getArguments().putSerializable("key_ticket_preview", ticket);

		if (isAdded()) {
			if (!isTicketCreditable(ticket))
				btnRefund.setEnabled(false);

			if (ticket.isCredited()) {
				tvRefundMsg.setVisibility(View.VISIBLE);
				if (tvUseBeforeText != null) {
					// The strike-through flag lives on the paint, so invalidate is needed for the
					// change to be redrawn.
					tvUseBeforeText.getPaint().setStrikeThruText(true);
					tvUseBeforeText.invalidate();
				}
			}
		}
	}

	/**
	 * The host activity implements this to handle the terms link, the receipt email and the refund
	 * request.
	 */
	public interface IOnAction {
		void onTerms();

		void onSendRecipt(String emailRecipt);

		void onRefundTicket();
	}
}
