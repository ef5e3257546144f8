/*
 * Binds a list of rows to RecyclerView items, each showing one booked journey: the region name and
 * icon, the departure date, the first departure and the final arrival with their stop names, and a
 * ticket icon when the journey has a ticket session. getItemViewType reads each row's type, so
 * onCreateViewHolder and onBindViewHolder agree on TYPE_ORDER, the only type handled. Rows
 * alternate between two colours that the constructor reads once. Tapping a row that has an order
 * hands its BookedJourney to the callback.
 */
package se.obvonia.android.mobitime.callabableTraffic.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.callabableTraffic.Models.BookedJourney;
import se.obvonia.android.mobitime.callabableTraffic.Models.RequestTransportMethodJourneyOrder;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;
import se.obvonia.customui.FallbackImageView;

public class BookedJourneysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{	
	/**
	 * View type for a row whose data is a BookedJourney; onCreateViewHolder throws for any other
	 * value.
	 */
	public static final int TYPE_ORDER = 1;
	
	/**
	 * Kept by reference to the caller's list, so changes to that list show once the adapter is
	 * notified.
	 */
	private List<RecyclerRow> rows;
	private List<Region> regions;
	private IBookedJourneysAdapterCallbacks listener;
	/**
	 * Background colours for even and odd positions, resolved from resources in the constructor.
	 */
	private int colorA;
	private int colorB;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder viewHolder;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		switch(viewType)
		{
			case TYPE_ORDER:	{
				View root = inflater.inflate(R.layout.booked_journey_recycler_row, parent, false);
				viewHolder = new ViewHolder(root);
				break;			}
				
			// Fails at once on a row type that has no layout, instead of returning no holder.
			default: throw new RuntimeException("ViewType is not handled: " + viewType);
		}
		
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position)
	{
		RecyclerRow row = rows.get(position);
		
		// Rows of any type other than TYPE_ORDER are left unbound.
		switch(row.type)
		{
			case TYPE_ORDER:
			{
				final ViewHolder holder = (ViewHolder)holder_;
				final BookedJourney bookedJourney = (BookedJourney) row.data;
				RequestTransportMethodJourneyOrder order = bookedJourney.order;
				
				// Without an order, the date text is set to a placeholder string and the rest of the
				// row is cleared.
				if(order != null){
					Journey journey;
					// The region is looked up by the order's region ID in the list given to the
					// constructor.
					Region region = ActivityX.findRegion(regions, order.regionID);
					holder.tvRegion.setText(region.name);
					holder.imageView.setResource(order.regionID, Region.ICON_NAME);
					
					if((journey = order.journey) != null)
					{
						holder.tvDate.setText(order.journey.depdate);
						
						StringBuilder builder = new StringBuilder();
						// Start text is the departure clock time, a space, then the first link's
						// origin; the builder is emptied before the stop text is built from the
						// arrival time and the last link's destination.
						String start = builder.append(journey.deptime.toClock()).append(' ').append(journey.links[0].from.getName()).toString();
						builder.setLength(0);
						String stop  = builder.append(journey.arrtime.toClock()).append(' ').append(journey.links[journey.links.length - 1].to.getName()).toString();
						holder.tvStart.setText(journey.links[0].toString());
						
						holder.tvStart.setText(start);
						holder.tvStop.setText(stop);
						
						if(journey.ticketSession != null) holder.imgTicket.setVisibility(View.VISIBLE);
						else holder.imgTicket.setVisibility(View.GONE);
					}
					else{
						holder.tvStart.setText(""); holder.tvStop.setText(""); holder.tvDate.setText("");
						holder.imgTicket.setVisibility(View.GONE);
					}
					
					// Even positions get colorA and odd ones colorB; for example, position 3 is
					// odd and uses colorB.
					if((position % 2) == 0) holder.background.setBackgroundColor(colorA);
					else holder.background.setBackgroundColor(colorB);
					
					// A new listener is set on each bind, so a reused holder reports the journey
					// it now shows; listener is checked at click time because it may be null.
					holder.root.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(listener != null)
								listener.onShowBookedOrder(bookedJourney);
						}
					});
				}
				else{
					// Holders are reused, so nothing of an earlier row may stay, nor open its booking.
					holder.tvDate.setText(holder.tvDate.getContext().getString(R.string.tr_16_3));
					holder.tvRegion.setText(""); holder.tvStart.setText(""); holder.tvStop.setText("");
					holder.imgTicket.setVisibility(View.GONE);
					holder.background.setBackgroundColor((position % 2) == 0 ? colorA : colorB);
					holder.root.setOnClickListener(null);
				}
				
				break;
			}
		}
	}
	
	public BookedJourneysAdapter(Context context, List<RecyclerRow> rows, List<Region> regions, IBookedJourneysAdapterCallbacks listener)
	{
		this.rows = rows;
		this.listener = listener;
		this.regions = regions;
		this.colorA = ContextCompat.getColor(context, R.color.row_color_1);
		this.colorB = ContextCompat.getColor(context, R.color.row_color_2);
	}
	
	/**
	 * The row count and each row's type both come straight from rows.
	 */
	@Override public int getItemCount(){ return this.rows.size(); }
	@Override public int getItemViewType(int position){ return this.rows.get(position).type; }
	
	/**
	 * Looks up each child view once per inflated row, so a bind only sets values.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder
	{
		public final View root;
		public final View background;
		public final TextView tvRegion;
		public final TextView tvDate;
		public final TextView tvStart;
		public final TextView tvStop;
		public final FallbackImageView imageView;
		public final ImageView imgTicket;
		
		public ViewHolder(View root)
		{
			super(root);
			this.root = root;
			this.background = this.root.findViewById(R.id.background);
			this.tvRegion = (TextView)this.root.findViewById(R.id.tvRegionName);
			this.tvDate = (TextView)this.root.findViewById(R.id.tvDate);
			this.tvStart = (TextView)this.root.findViewById(R.id.tvStart);
			this.tvStop = (TextView)this.root.findViewById(R.id.tvStop);
			this.imageView = (FallbackImageView)this.root.findViewById(R.id.imageView);
			this.imgTicket = (ImageView)this.root.findViewById(R.id.imgTicket);
		}
	}
	
	/**
	 * Implemented by the owner to react when a booked row is tapped.
	 */
	public interface IBookedJourneysAdapterCallbacks
	{
		public void onShowBookedOrder(BookedJourney bookedJourney);
	}
}
