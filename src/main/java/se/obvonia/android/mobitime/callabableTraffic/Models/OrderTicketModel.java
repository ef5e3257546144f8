/*
 * Stores order-to-ticket pairs as rows of the ordertickets table, each row holding an order
 * number, a ticket and a region id. The static finders pass a where clause and bound arguments to
 * the shared helper's FindAll, which builds one OrderTicketModel per cursor row. The instance
 * methods insert, update or delete a single row by its _id. TABLE_CREATE, COLUMS and the column
 * names read in the cursor constructor must stay in step.
 */
package se.obvonia.android.mobitime.callabableTraffic.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;

/**
 * Links a booked order of a region to the ticket bought for it (the ticket's session).
 */
public class OrderTicketModel extends DBItem {

    public static final String TABLE_NAME = "ordertickets";
    public static final String COLUMN_ORDER = "ordernumber";
    public static final String COLUMN_TICKET = "ticket";
    public static final String COLUMN_REGION = "regionid";
    /**
     * The cursor constructor looks up each column by name. A column left out of this array gives
     * getColumnIndex -1, and the read there fails.
     */
    public static final String[] COLUMS = {COLUMN_ROW_ID, COLUMN_ORDER, COLUMN_TICKET, COLUMN_REGION};
    /**
     * Only _id is unique, so the same ticket or order can be stored in several rows. The
     * single-result finders then return whichever matching row comes first.
     */
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( _id INTEGER PRIMARY KEY autoincrement, "
            + COLUMN_ORDER + " TEXT, " + COLUMN_TICKET + " TEXT, " + COLUMN_REGION + " INTEGER);";

    public int region;
    public String order;
    public String ticket;

    public OrderTicketModel(Cursor c) {
        super(c);
        order = c.getString(c.getColumnIndex(COLUMN_ORDER));
        ticket = c.getString(c.getColumnIndex(COLUMN_TICKET));
        region = c.getInt(c.getColumnIndex(COLUMN_REGION));
    }

    /** Returns the order of the ticket session, or null. */
    public static OrderTicketModel FindTicket(MobiTimeDBOpenHelper db, String ticket) {
        // The ticket goes in as a bound argument, not pasted into the clause.
        List<DBItem> items = find(db, COLUMN_TICKET + " = ?", new String[]{ticket});
        return items.isEmpty() ? null : (OrderTicketModel) items.get(0);
    }

    /** Returns the ticket relation of the region's order, or null. */
    public static OrderTicketModel FindOrder(MobiTimeDBOpenHelper db, int region, String order) {
        // Both conditions must hold. The same order number in another region does not match.
        List<DBItem> items = find(db, COLUMN_REGION + " = ? AND " + COLUMN_ORDER + " = ?", new String[]{Integer.toString(region), order});
        return items.isEmpty() ? null : (OrderTicketModel) items.get(0);
    }

    public static List<OrderTicketModel> FindAllForRegion(MobiTimeDBOpenHelper db, int region) {
        List<OrderTicketModel> orders = new ArrayList<>();
        for (DBItem item : find(db, COLUMN_REGION + " = ?", new String[]{Integer.toString(region)})) {
            // Every item is built by the factory in find, so the cast always holds.
            orders.add((OrderTicketModel) item);
        }
        return orders;
    }

    private static List<DBItem> find(MobiTimeDBOpenHelper db, String where, String[] args) {
        // No ordering column is passed, unlike Region's finder, so rows come back in whatever
        // order SQLite returns.
        return db.FindAll(TABLE_NAME, where, args, null, null, new MobiTimeDBOpenHelper.IDBFactory() {
            @Override
            public String[] getColums() {
                return COLUMS;
            }

            @Override
            public DBItem Construct(SQLiteDatabase database, Cursor cursor) {
                return new OrderTicketModel(cursor);
            }
        });
    }

    @Override
    public long Create(SQLiteDatabase db) {
        // insert returns the new row id, or -1 if the insert fails. A failed insert leaves id at
        // -1, so later Update and Delete match no row.
        id = db.insert(TABLE_NAME, null, values());
        return id;
    }

    @Override
    public int Update(SQLiteDatabase db) {
        // Returns the number of rows changed, which is 0 when no row has this id.
        return db.update(TABLE_NAME, values(), "_id = ?", new String[]{Long.toString(id)});
    }

    @Override
    public int Delete(SQLiteDatabase db) {
        return db.delete(TABLE_NAME, "_id = ?", new String[]{Long.toString(id)});
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ORDER, order);
        values.put(COLUMN_TICKET, ticket);
        values.put(COLUMN_REGION, region);
        return values;
    }
}
