/*
 * Builds one list row per JourneyPrice and keeps track of a single selected row. getView picks the
 * holder type from the layout resource passed in: the wizard layout shows a checked or unchecked
 * image and a region icon, and any other layout shows a title, an optional description and a radio
 * button. Clicking a row stores it as selected, redraws the list and reports the price and index
 * to the callback.
 */
package se.obvonia.android.mobitime.TicketWizards.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.customui.FallbackImageView;

// ArrayAdapter that shows the available prices for the journey with radiobuttons.
public class SinglePriceSelectionAdapter extends ArrayAdapter<JourneyPrice> {

	/**
	 * Receives the clicked price and its position in the array.
	 */
	public static interface IRowSelected {
		void onRowSelected(JourneyPrice price, int index);
	}

	private Context context;
	private JourneyPrice[] data;
	private IRowSelected callback;
	/**
	 * Index of the checked row; a value outside the array leaves every row unchecked.
	 */
	private int selectedRow;
	private int layout;
	/**
	 * Region id handed to FallbackImageView.setResource for wizard rows.
	 */
	private int region = -1;
	/**
	 * Passed to JourneyPrice.toString to build each row title.
	 */
	private int count;

	public SinglePriceSelectionAdapter(Context context, JourneyPrice[] data, IRowSelected callback, int selected, int layout, int region, int count)
	{
		// The superclass gets the same array and a stock layout, but getView inflates the given
		// layout instead.
		super(context, android.R.layout.simple_list_item_1, data);	
		this.context = context;
		this.data = data;
		this.callback = callback;
		this.selectedRow = selected;
		this.layout = layout;
		this.region = region;
		this.count = count;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		Object holder;
		if (convertView == null)
		{

			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
			// The holder kind is chosen once, when a row is first inflated, and kept in the view's
			// tag so recycled rows reuse it.
			if (layout == R.layout.wizard_price_selection_layout) {
				holder = new WizardViewHolder(convertView);
			}
			else {
				holder = new StandardViewHolder(convertView);
			}
			convertView.setTag(holder);
		}
		else
		{
			holder = convertView.getTag();
		}
	
		JourneyPrice price = data[position];
		
		if (holder instanceof StandardViewHolder) {
			StandardViewHolder h = (StandardViewHolder) holder;
			h.txtTitle.setText(price.toString(count));

			// A null description hides the field, so a recycled row does not keep showing the
			// previous row's text.
			if (price.description != null) {
				h.txtDescription.setVisibility(View.VISIBLE);
				h.txtDescription.setText(price.description);
			}
			else {
				h.txtDescription.setVisibility(View.GONE);
			}

			h.rb.setChecked(position == selectedRow);
		}
		else {
			WizardViewHolder h = (WizardViewHolder) holder;
			h.txtTitle.setText(price.toString(count));

			int resource = position == selectedRow ? R.drawable.ic_checked : R.drawable.ic_unchecked;
			h.image.setImageResource(resource);

			// The image name is built from the price's image path plus a slash, at 32 by 32 as
			// jpg, and is loaded for the stored region.
			String image = DrawUtils.getImageName(price.imagePath + "/", 32, 32, "jpg");
			h.fallbackImageView.setResource(region, image);
		}


		// The listener is set on every bind so a recycled view reports its current position;
		// without a callback, a click changes nothing.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (callback != null)
				{
					selectedRow = position;
					// Rebinding the rows clears the old check before the callback runs.
					notifyDataSetChanged();
					callback.onRowSelected(data[position], position);
				}
			}
		});

		return convertView;
	}

	@Override
	public JourneyPrice getItem(int position)
	{
		// Reads from the stored array, the same one getView indexes.
		return data[position];
	}

	// ViewHolder for a cardView
	private static class StandardViewHolder {

		public final TextView txtTitle;
		public final TextView txtDescription;
		public final RadioButton rb;

		public StandardViewHolder(View itemView) {

			txtTitle = itemView.findViewById(R.id.textView1);
			txtDescription = itemView.findViewById(R.id.textView2);
			rb = itemView.findViewById(R.id.checkbox);
		}
	}

	// ViewHolder for a cardView.
	private static class WizardViewHolder {

		public final TextView txtTitle;
		public final ImageView image;
		public final FallbackImageView fallbackImageView;

		public WizardViewHolder(View itemView) {

			txtTitle = itemView.findViewById(R.id.textView);
			image = itemView.findViewById(R.id.imageView);
			fallbackImageView = itemView.findViewById(R.id.imgIcon);
		}
	}


}
