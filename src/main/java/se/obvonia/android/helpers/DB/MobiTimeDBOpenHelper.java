/*
 * A singleton SQLite helper for the app's database. onCreate creates every table and trigger at
 * once. The generic FindAll, Create, Update and Delete leave row mapping to an IDBFactory or to
 * the DBItem itself. All data methods are synchronized on the one instance, so calls from
 * different threads run one at a time.
 */
package se.obvonia.android.helpers.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.mobitime.callabableTraffic.Models.OrderTicketModel;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionPreferences;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.internalweblink.Models.WebLink;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;

/**
 * The app's database: one table for each DBItem kind. Rows are read through an IDBFactory and
 * written through the items' own Create, Update and Delete.
 */
public class MobiTimeDBOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "travel.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The shared helper; it is replaced only when a call arrives with a different application
     * context.
     */
    private static MobiTimeDBOpenHelper instance;

    /** Builds items of one table from its rows. */
    public interface IDBFactory {
        /**
         * The columns passed to the query, in the order in which Construct can read them from the
         * cursor.
         */
        String[] getColums();

        /**
         * Called once per row with the cursor on that row; it also gets the open database.
         */
        DBItem Construct(SQLiteDatabase database, Cursor cursor);
    }

    private final Context context;

    private MobiTimeDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static MobiTimeDBOpenHelper getInstance() {
        return getInstance(MobiTimeApplication.instance);
    }

    /** Returns the one helper of the running application. */
    public static synchronized MobiTimeDBOpenHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Comparing against the application context means activity contexts never create a second
        // helper for the same application.
        if (instance == null || instance.context != application) {
            instance = new MobiTimeDBOpenHelper(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Region.TABLE_CREATE);
        db.execSQL(WebLink.TABLE_CREATE);
        db.execSQL(CardSession.TABLE_CREATE);
        db.execSQL(LayerPoint.TABLE_CREATE_MULTI);
        db.execSQL(LayerPoint.TABLE_CREATE_SINGLE);
        db.execSQL(RegionPreferences.TABLE_CREATE);
        // The delete trigger is created right after its table, since SQLite needs the table to
        // exist for the trigger.
        db.execSQL(RegionPreferences.TRIGGER_ON_DELETE_CREATE);
        db.execSQL(JourneyPrice.TABLE_CREATE);
        db.execSQL(JourneyQuery.TABLE_CREATE);
        db.execSQL(JourneyQuery.TRIGGER_ON_DELETE_CREATE);
        db.execSQL(OrderTicketModel.TABLE_CREATE);
        db.execSQL(TimetableReference.TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns every matching row as built by the factory. groupBy is passed on and HAVING is
     * always null. An empty result gives an empty list, never null.
     */
    public synchronized List<DBItem> FindAll(String table, String where, String[] whereArgs, String groupBy, String orderBy, IDBFactory factory) {
        SQLiteDatabase db = getWritableDatabase();
        List<DBItem> items = new ArrayList<>();
        Cursor cursor = db.query(table, factory.getColums(), where, whereArgs, groupBy, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                items.add(factory.Construct(db, cursor));
            }
        } finally {
            // The cursor is closed even if Construct throws.
            cursor.close();
        }
        return items;
    }

    /** Stores a new item and gives it its row id. */
    public synchronized long Create(DBItem item) {
        // The row id that the item's own Create returns is copied into item.id, so the caller's
        // object carries its row id afterwards.
        long id = item.Create(getWritableDatabase());
        item.id = id;
        return id;
    }

    public synchronized int Update(DBItem item) {
        return item.Update(getWritableDatabase());
    }

    public synchronized int Delete(DBItem item) {
        return item.Delete(getWritableDatabase());
    }
}
