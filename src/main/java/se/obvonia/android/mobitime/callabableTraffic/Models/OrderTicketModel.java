package se.obvonia.android.mobitime.callabableTraffic.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;

/**
 * Links a booked order to the ticket bought for it (the ticket's session).
 */
public class OrderTicketModel extends DBItem {

    public static final String TABLE_NAME = "ordertickets";
    public static final String COLUMN_ORDER = "ordernumber";
    public static final String COLUMN_TICKET = "ticket";
    public static final String[] COLUMS = {COLUMN_ROW_ID, COLUMN_ORDER, COLUMN_TICKET};
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( _id INTEGER PRIMARY KEY autoincrement, "
            + COLUMN_ORDER + " TEXT, " + COLUMN_TICKET + " TEXT);";

    public String order;
    public String ticket;

    public OrderTicketModel(Cursor c) {
        super(c);
        order = c.getString(c.getColumnIndex(COLUMN_ORDER));
        ticket = c.getString(c.getColumnIndex(COLUMN_TICKET));
    }

    /** Returns the order of the ticket session, or null. */
    public static OrderTicketModel FindTicket(MobiTimeDBOpenHelper db, String ticket) {
        List<DBItem> items = db.FindAll(TABLE_NAME, COLUMN_TICKET + " = ?", new String[]{ticket}, null, null, new MobiTimeDBOpenHelper.IDBFactory() {
            @Override
            public String[] getColums() {
                return COLUMS;
            }

            @Override
            public DBItem Construct(SQLiteDatabase database, Cursor cursor) {
                return new OrderTicketModel(cursor);
            }
        });
        return items.isEmpty() ? null : (OrderTicketModel) items.get(0);
    }

    @Override
    public long Create(SQLiteDatabase db) {
        id = db.insert(TABLE_NAME, null, values());
        return id;
    }

    @Override
    public int Update(SQLiteDatabase db) {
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
        return values;
    }
}
