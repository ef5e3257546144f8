/*
 * Keeps a ticket cart as a fixed array of prices plus a parallel count array of how many of each
 * price is chosen, with ticketCount multiplying the total price. Counts are filled from remembered
 * ticket codes (init), by index (increase, decrease, setQuantity) or by matching type (addToCart),
 * and can be trimmed by cap or normalize. Results are read as totals, formatted strings or the
 * chosen price, or written back to a list of RegionJourneyTicketCode by addToList. The static
 * writeToPB and toGetParameter serialize such lists directly. The constructors and clear size
 * count to prices.length, and the index loops depend on that.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;
import java.util.List;

import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.payment.PriceIndexCount;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class JourneyPriceCart implements Serializable {
	/**
	 * Assigning this directly without calling clear leaves count at a different length from
	 * prices.
	 */
	public JourneyPrice []prices;
	public int ticketCount;
	private int []count;
	
	public JourneyPriceCart(JourneyPrice []prices) {
		// A null array becomes an empty one, so later loops over prices.length see zero entries
		// instead of throwing.
		this.prices = prices == null ? new JourneyPrice[0] : prices;
		this.count = new int[this.prices.length];
		this.ticketCount = 1;
	}
	
	public JourneyPriceCart(JourneyPrice []prices,int ticketCount) {
		this.prices = prices == null ? new JourneyPrice[0] : prices;
		this.count = new int[this.prices.length];
		
		this.ticketCount = ticketCount;
	}
	
	/**
	 * No bounds check here: unlike setQuantity, an out-of-range index throws.
	 */
	public void increase(int index) {
		count[index]++;
	}
	
	public void decrease(int index) {
		count[index]--;
		if(count[index] < 0) {
			count[index] = 0;
		}
	}

	public int getPriceCount() {
		return prices != null ? prices.length : 0;
	}

	public void addToCart(JourneyPrice journeyPrice) {
		if (journeyPrice == null || prices == null) {
			return;
		}
		for (int i=0; i<prices.length; ++i) {
			// Only the first price whose type matches is raised; a null type never matches, and
			// when nothing matches the cart is left unchanged.
			if (journeyPrice.type != null && journeyPrice.type.equals(prices[i].type)) {
				increase(i);
				return;
			}
		}
	}

	public void init(List<RegionJourneyTicketCode> remember) {
		init(remember, true);
	}

	public void init(List<RegionJourneyTicketCode> remember, boolean addDefault) {
		initWithoutAddDefault(remember);

		// For example, an empty remember list leaves the total at 0, so the first price gets
		// quantity 1; with no prices, setQuantity ignores index 0.
		if (addDefault && getTotalCount() == 0) {
			// first select
			this.setQuantity(0, 1);
		}
	}

	public void initWithoutAddDefault(List<RegionJourneyTicketCode> remember) {
		if (remember != null) {
			// Walks the list from its end to its start. An entry with a ticket code fills the
			// first price of that type whose count is still 0, so a second entry with the same
			// code goes to another price of that type or is dropped. An entry without a code sets
			// its stored index, and out-of-range indices are ignored.
			for (int i = remember.size()-1; i>=0; --i) {
				RegionJourneyTicketCode rjtc = remember.get(i);
				if (rjtc != null) {
					if (rjtc.ticketcode != null) {
						for (int j=0; j<this.prices.length; ++j) {
							if (count[j] == 0 && XUtils.equals(rjtc.ticketcode, this.prices[j].type)) {
								this.setQuantity(j, rjtc.quanity);
								break;
							}
						}
					} else {
						this.setQuantity(rjtc.index, rjtc.quanity);
					}
				}
			}
		}
	}
	
	public void cap(int max) {
		// Takes tickets away starting from the last price until the total is at most max. Example:
		// counts [2,1] with max 1 gives delta 2, so index 1 drops to 0; then delta is 1, so index
		// 0 drops to 1.
		for (int i=this.prices.length-1; i>=0 ; --i) {
			int current = getTotalCount();
			int currentCount = this.getQuantity(i);
			
			int delta = current - max;
			if (delta > 0) {
				if (currentCount >= delta) {
					this.setQuantity(i, currentCount - delta);
				} else {
					this.setQuantity(i, 0);
				}
			} else {
				break;
			}
		}
	}
	
	/**
	 * Keeps only the first chosen price, at quantity 1; for example [0,3,2] becomes [0,1,0].
	 */
	public void normalize() {
		boolean found = false;
		for (int i=0; i<this.count.length; ++i) {
			if (this.count[i] > 0) {
				if (!found) {
					this.count[i] = 1;
					found = true;
				} else {
					this.count[i] = 0;
				}
			}
		}
	}
	
	/**
	 * Falls back to the first price when nothing is chosen; returns null only when there are no
	 * prices.
	 */
	public JourneyPrice getSelectedPrice() {
		if (this.prices != null && this.prices.length > 0) {
			for (int i=0; i<prices.length; ++i) {
				if (this.getQuantity(i) > 0) {
					return this.prices[i];
				}
			}
			
			return this.prices[0];
		} else {
			return null;
		}
	}

	/**
	 * Writes entries from the last to the first as nested messages, skipping those with zero
	 * quantity.
	 */
	public static void writeToPB(int field, ProtocolBufferOutput pbo, List<RegionJourneyTicketCode> remember, String defaultTicketCode) {
		if (remember != null) {
			for (int i=remember.size()-1; i>=0; --i) {
				RegionJourneyTicketCode rjtc = remember.get(i);
				if (rjtc.quanity != 0) {
					pbo.write(field, new PriceIndexCount(rjtc.quanity,rjtc.index,rjtc.ticketcode).getProtocolBufferOutput());
				}
			}
		}
	}
	
	/**
	 * The field text is appended as given, with no separator. Example: field "x", code field "tc",
	 * and entries (A,2) and (B,1) give "xtc=A:2&tc=B:1". Only the ticket code is URL-encoded, and
	 * an empty list gives just the field.
	 */
	public static String toGetParameter(String field, String ticketCodeField, List<RegionJourneyTicketCode>remember) {
		StringBuilder returnee = new StringBuilder();
		int len = remember.size();
		
		returnee.append(field);
		
		for (int i=0; i<len; ++i) {
			RegionJourneyTicketCode rjtc = remember.get(i);
			if (i != 0) {
				returnee.append('&');
			}
			
			returnee.append(ticketCodeField);
			returnee.append("=");
			returnee.append(StringUtils.urlEncode(rjtc.ticketcode));
			returnee.append(':');
			returnee.append(rjtc.quanity);
		}
		
		return returnee.toString();
	}
	
	public String getPriceString(){
		// Any failure, such as an empty price array, gives null instead of a string.
		try {
			String currency = prices[0].currency;
			long amount = getTotalPrice();
			return JourneyPrice.amountToText(amount)+" "+currency;
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setQuantity(int i, int q) {
		// Out-of-range indices are ignored; negative quantities are stored as given.
		try {
			this.count[i] = q;	
		} catch (ArrayIndexOutOfBoundsException e) {
			// out-of-range indices are ignored
		}
	}
	
	public int getQuantity(int i) {
		// Throws on an out-of-range index, unlike setQuantity.
		return this.count[i];
	}
	
	public void clear() {
		this.count = new int[this.prices.length];
	}
	
	public long getTotalPrice() {
		long total = 0;

		for (int i=0; i<this.prices.length; ++i) {
			if (this.count[i] != 0) {
				// Example: amounts 2500 and 1500 with counts 1 and 2 give 5500, and a ticketCount
				// of 2 makes the result 11000.
				total = total + (prices[i]).amount * this.count[i];
			}
		}

		return total * ticketCount;
	}
	
	public int getTotalCount() {
		int total = 0;
		
		for (int i=0; i<this.count.length; ++i) {
			total = total + this.count[i];
		}
		
		return total;
	}
	
	/**
	 * Weights each count by contains_count, so 2 of a price with contains_count 3 count as 6.
	 */
	public int getTotalCountWithMultiplier(){
		int total = 0;
		if(prices != null){
			int i = 0;
			for(JourneyPrice price : prices){
				total = total + (count[i] * price.contains_count);
				i++;
			}
		}		
		return total;
	}
	
	public boolean isMaxTicketsReached(int maxTickets){
		return getTotalCountWithMultiplier() >= maxTickets;
	}

	/**
	 * True only when one more of that price keeps the weighted total within maxTickets; for
	 * example, a total of 4 plus contains_count 2 against a max of 6 is allowed. An invalid
	 * position gives false.
	 */
	public boolean canPriceBeSelected(int position, int maxTickets){
		if(prices != null && position >= 0 && position < prices.length){
			JourneyPrice selectedPrice = prices[position];
			if(getTotalCountWithMultiplier() + selectedPrice.contains_count <= maxTickets){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString(){
		return toFullPrice();
    }
	
	public String toFullPrice(){
		return toFullPrice(false);
	}
	
	public String toFullPrice(boolean showDecimals) {
		String returnee = "";
		// No prices gives ""; otherwise the result looks like "amount currency (1 abbr, 2
		// typename)", listing only the chosen prices.
		if(prices != null && prices.length>0){
			StringBuilder builder = new StringBuilder();
			builder.append(JourneyPrice.amountToSEK(getTotalPrice(), showDecimals));
			try{
				builder.append(" ");
				builder.append(prices[0].currency);
			}catch(ArrayIndexOutOfBoundsException e){
				e.printStackTrace();
			}
			builder.append(" (");
	
			boolean first = true;
			for (int i=0; i<this.prices.length; ++i) {
				if (this.count[i] > 0) {
					if (!first) {
						builder.append(", ");
					} else {
						first = false;
					}
					builder.append(this.count[i]);
					builder.append(' ');
					if(prices[i].abbr_name != null){
						builder.append(prices[i].abbr_name);
					}else{
						builder.append(prices[i].typename);
					}
				}
			}
			
			builder.append(')');
			returnee = builder.toString();
		}
		return returnee;
	}
	
	public String toPriceAmount(boolean showDecimals){
		return JourneyPrice.amountToSEK(getTotalPrice(), showDecimals)+" " +getCurrency();
	}

	public void addToList(int regionId, int arrivalTime, List<RegionJourneyTicketCode> cart) {
		for (int i=0; i<this.prices.length; ++i) {
			if (this.count[i] > 0) {
				// Adds one entry for each chosen price with its index and type. The default
				// first-price entry is added only if the given list is still empty afterwards, so
				// entries already in the list suppress it.
				cart.add(new RegionJourneyTicketCode(regionId, this.count[i], i, this.prices[i].type, arrivalTime));
			}
		}
		if (cart.size() == 0 && this.prices.length > 0) {
			cart.add(new RegionJourneyTicketCode(regionId, 1, 0, this.prices[0].type, arrivalTime));
		}
	}
	
	public String getCurrency(){
		if(prices != null && prices.length > 0){
			return prices[0].currency;
		}
		// Falls back to "SEK" when there are no prices.
		return "SEK";
	}
	
	public String getDefaultText(){
		StringBuilder returnee = new StringBuilder();
		returnee.append('-');
		returnee.append(' ');
		returnee.append(getCurrency());
		
		return returnee.toString();
	}
}
