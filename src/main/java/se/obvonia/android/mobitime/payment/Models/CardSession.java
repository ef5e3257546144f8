/*
 * Stores card sessions as rows of one SQLite table through the DBItem pattern. An instance is
 * built either from values for a new card or from a query cursor. Create stores the new row id in
 * id, and Update and Delete match on that id, so they only reach the intended row after Create or
 * after the object was read from the table. getCardSessions lists every row, newest inserted
 * first.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;

/**
 * A payment card the user has paid with, kept as the payment provider's session for it.
 */
public class CardSession extends DBItem {

    public static final String TABLE_NAME = "cardsessions";
    public static final String COLUMN_SESSION = "session";
    public static final String COLUMN_PAYMENT_METHOD = "paymentmethod";
    /**
     * Columns every query returns; the cursor constructor reads the session and payment method
     * columns by name, so they must stay in this list.
     */
    public static final String[] COLUMS = {COLUMN_ROW_ID, COLUMN_SESSION, COLUMN_PAYMENT_METHOD};
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( _id INTEGER PRIMARY KEY autoincrement, "
            + COLUMN_SESSION + " TEXT, " + COLUMN_PAYMENT_METHOD + " INTEGER);";

    public String cardSession;
    public int paymentMethodId;

    public CardSession(String session, int paymentMethodId) {
        this.cardSession = session;
        this.paymentMethodId = paymentMethodId;
    }

    public CardSession(Cursor c) {
        super(c);
        cardSession = c.getString(c.getColumnIndex(COLUMN_SESSION));
        paymentMethodId = c.getInt(c.getColumnIndex(COLUMN_PAYMENT_METHOD));
    }

    public static List<CardSession> getCardSessions(MobiTimeDBOpenHelper db) {
        List<CardSession> list = new ArrayList<>();
        // No selection, so every row is read; ordering by the autoincrement id descending puts the
        // most recently inserted card first.
        for (DBItem item : db.FindAll(TABLE_NAME, null, null, null, COLUMN_ROW_ID + " DESC", new MobiTimeDBOpenHelper.IDBFactory() {
            @Override
            public String[] getColums() {
                return COLUMS;
            }

            @Override
            public DBItem Construct(SQLiteDatabase database, Cursor cursor) {
                // The factory builds only CardSession objects, which is why the cast below holds
                // for every item.
                return new CardSession(cursor);
            }
        })) {
            list.add((CardSession) item);
        }
        return list;
    }

    @Override
    public long Create(SQLiteDatabase db) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
        // value becomes id for later Update and Delete calls.
        id = db.insert(TABLE_NAME, null, values());
        return id;
    }

    @Override
    public int Update(SQLiteDatabase db) {
        // Returns the number of rows changed, 0 when no row has this id.
        return db.update(TABLE_NAME, values(), "_id = ?", new String[]{Long.toString(id)});
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SESSION, cardSession);
        values.put(COLUMN_PAYMENT_METHOD, paymentMethodId);
        return values;
    }

    @Override
    public int Delete(SQLiteDatabase db) {
        // Returns the number of rows removed; id is left as it was.
        return db.delete(TABLE_NAME, "_id = ?", new String[]{Long.toString(id)});
    }
}
