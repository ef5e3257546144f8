/*
 * Carries the three texts of one ticket type row and passes them between components as a
 * Parcelable. writeToParcel and CREATOR must agree on the field order: name, shortInfo, price.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the ticket type list: the type's name, a short description and its price text.
 */
public class TicketTypeSelectionItem implements Parcelable {

    public String name;
    public String shortInfo;
    public String price;

    public static final Creator<TicketTypeSelectionItem> CREATOR = new Creator<TicketTypeSelectionItem>() {
        @Override
        public TicketTypeSelectionItem createFromParcel(Parcel source) {
            // Reads the strings in the order writeToParcel writes them; changing the order on only
            // one side mixes up the three texts.
            TicketTypeSelectionItem item = new TicketTypeSelectionItem();
            item.name = source.readString();
            item.shortInfo = source.readString();
            item.price = source.readString();
            return item;
        }

        @Override
        public TicketTypeSelectionItem[] newArray(int size) {
            return new TicketTypeSelectionItem[size];
        }
    };

    public TicketTypeSelectionItem() {
    }

    @Override
    public int describeContents() {
        // The item holds only strings and no file descriptors, so there are no special content
        // flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(shortInfo);
        dest.writeString(price);
    }
}
