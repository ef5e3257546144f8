/*
 * Represents one priced ticket type. The protocol buffer constructor decodes it from a message,
 * getProtocolBufferOutput encodes it back, the DBItem overrides store it in the journeyprices
 * table, and Find loads it again by row id. Only the columns in COLUMS survive a database round
 * trip, so after loading through the Cursor constructor, buy_status and period are null and the
 * validity time fields are zero. codeStatus is kept in the database but never written to a
 * message. The remaining methods turn amount, held in öre, and transfer_time, held in seconds,
 * into display text.
 */
package se.obvonia.android.mobitime.journey.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import java.io.Serializable;

import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.BuyStatus;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.util.Interval;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

public class JourneyPrice extends DBItem implements Serializable {
	/**
	 * Field numbers for the protocol buffer message, read in the constructor and written by
	 * getProtocolBufferOutput; they are listed out of numeric order.
	 */
	public static final byte KEY_TYPE_NAME 						= 1;
	public static final byte KEY_TYPE							= 2;
	public static final byte KEY_PRICE_TEXT 					= 4;
	public static final byte KEY_CURRENCY 						= 5;
	public static final byte KEY_AMOUNT 						= 3;
	public static final byte KEY_CODE 							= 6;
	public static final byte KEY_CODE_IS_AREA 					= 7;
	public static final byte KEY_CODE_AREA_COUNT 				= 8;
	public static final byte KEY_ANIMATION_CODE 				= 9;
	public static final byte KEY_TYPE_IN_BARCODE 				= 10;
	public static final byte KEY_SHORT_NAME 					= 11;
	public static final byte KEY_COUNTY 						= 12;
	public static final byte KEY_VAT_AMOUNT 					= 13;
	public static final byte KEY_ABBR_NAME 						= 15;
	public static final byte KEY_STATS_NAME 					= 16;
	public static final byte KEY_BUY_STATUS						= 14;
	public static final byte KEY_CONTAINS_COUNT					= 20;
	public static final byte KEY_TYPE_DESCRIPTION				= 21;
	public static final byte KEY_PERIOD							= 36;
	public static final byte KEY_TRANSFERE_TIME					= 33;
	public static final byte KEY_VALID_END_TIME					= 34;
	public static final byte KEY_VALID_END_DATETIME				= 35;
	public static final byte KEY_AREA_FULL_NAME					= 37;
	public static final byte KEY_ZONE_NAME						= 38;
	public static final byte KEY_ZONE_ID						= 39;
	public static final byte KEY_CLIENT_VERSION					= 40;
	public static final byte KEY_PERIOD_IS_DATE					= 41;
	public static final byte KEY_IMAGE_PATH						= 126;
	
	public static final int CODE_STATUS_NONE					= 0;
	public static final int CODE_STATUS_COMPLEX					= 1;
	public static final int CODE_STATUS_TIME_AFTER				= -1;

	public static final byte BYTE_MAX = Byte.MAX_VALUE;

	public static final String TABLE_NAME = "journeyprices";
	public static final String COLUMN_TYPENAME = "typename";
	public static final String COLUMN_PRICE = "price";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_CODE = "code";
	public static final String COLUMN_CODESTATUS = "codestatus";
	public static final String COLUMN_AMOUNT = "amount";
	public static final String COLUMN_CURRENCY = "currency";
	public static final String COLUMN_ABBR_NAME = "abbrname";
	public static final String COLUMN_IMAGE_PATH = "imagepath";
	public static final String COLUMN_CONTAINS_COUNT = "containscount";

	/**
	 * Column names here must match the COLUMN_ constants. containscount defaults to 1, the same
	 * default the protocol buffer constructor uses.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE journeyprices ( _id INTEGER PRIMARY KEY autoincrement,typename TEXT, price TEXT, type TEXT, description TEXT, code TEXT, codestatus INTEGER, amount INTEGER, currency TEXT, abbrname TEXT, imagepath TEXT, containscount INTEGER DEFAULT 1);";


	/**
	 * Projection used by Find. The Cursor constructor looks up each column by name, so the order
	 * here does not matter.
	 */
	public static final String[] COLUMS = {
		"_id",
		COLUMN_TYPENAME,
		COLUMN_PRICE,
		COLUMN_TYPE,
		COLUMN_DESCRIPTION,
		COLUMN_CODE,
		COLUMN_CODESTATUS,
		COLUMN_AMOUNT,
		COLUMN_CURRENCY,
		COLUMN_ABBR_NAME,
		COLUMN_IMAGE_PATH,
		COLUMN_CONTAINS_COUNT,
	};


	public String typename;
	public String price;
	public String type;
	public String description;
	public String code;
	public int codeStatus;
	public long amount;
	public String currency;
	public String abbr_name;
	public String imagePath;
	public int contains_count;
	
	/**
	 * These five fields are carried only in protocol buffer messages and are not stored in the
	 * database table.
	 */
	public BuyStatus buy_status;
	public int transfer_time;
	public long valid_end_datetime;
	public int valid_end_time;
	public Interval period;


	private static final long serialVersionUID = -3200697451291819294L;


	/**
	 * Optional fields fall back to defaults: currency "SEK", amount 0 and contains_count 1. When
	 * no price text is sent, it is built from amount and currency through amountToText, so both
	 * must be read before that check.
	 */
	public JourneyPrice(ProtocolBufferInput in) {
		typename 				= in.getString(KEY_TYPE_NAME);
		type 					= in.getString(KEY_TYPE);
		price 					= in.getString(KEY_PRICE_TEXT);
		currency 				= in.getString(KEY_CURRENCY, "SEK");
		amount 					= in.getInt64(KEY_AMOUNT, 0L);
		contains_count			= in.getInt32(KEY_CONTAINS_COUNT, 1);
		if(price == null) {
			price = amountToText(amount) + " " + currency;
		}

		code 					= in.getString(KEY_CODE);
		abbr_name				= in.getString(KEY_ABBR_NAME);
		
		// Nested messages are decoded only when present; otherwise buy_status and period stay
		// null.
		ProtocolBufferInput stat = in.getProtocolBufferInput(KEY_BUY_STATUS);
		if(stat != null) {
			buy_status = new BuyStatus(stat);
		}
		
		ProtocolBufferInput per = in.getProtocolBufferInput(KEY_PERIOD);
		if(per != null) {
			period = new Interval(per);
		}
		
		transfer_time			= in.getInt32(KEY_TRANSFERE_TIME, 0);
		valid_end_time			= in.getInt32(KEY_VALID_END_TIME, 0);
		valid_end_datetime		= in.getInt64(KEY_VALID_END_DATETIME, 0L);
		imagePath				= in.getString(KEY_IMAGE_PATH);
		description				= in.getString(KEY_TYPE_DESCRIPTION, null);
	}
	
	
	/**
	 * getValidTimeSeconds returns seconds, so this scales the value to milliseconds before handing
	 * it on. A zero or negative transfer_time yields null.
	 */
	public String getValidTimeOnlyTextWithAnd(Context context) {
		
		long valid_seconds = getValidTimeSeconds();
		valid_seconds *= 1000;
		if(valid_seconds > 0) {
			return PatternTicketPreview.getValidTextDuration(context, valid_seconds);
		}
		
		return null;
	}
	
	/**
	 * Splits seconds into days, hours and minutes, drops leftover seconds and omits zero parts.
	 * For example, 90061 seconds gives 1 day, 1 hour and 1 minute. Each count is followed by a
	 * lower-cased resource string chosen by whether the count exceeds one. Under 60 seconds the
	 * result is an empty string.
	 */
	public String getValidTimeOnlyText(Context context) {
		long mins = getValidTimeSeconds() / 60;
		long hours = mins / 60;
		
		mins = mins - hours * 60;
		
		long days = hours / 24;
		
		hours = hours - days * 24;
		
		StringBuilder sb = new StringBuilder();
		
		if(days > 0) {
			sb.append(days);
			sb.append(" ");
			
			if(days > 1) {
				sb.append(context.getString(R.string.tr_16_807).toLowerCase());
			}
			else {
				sb.append(context.getString(R.string.tr_3_5).toLowerCase());
			}
		}
		
		if(hours > 0) {
			if(days > 0) {
				sb.append(" ");
			}
			
			sb.append(hours);
			sb.append(" ");
			
			if(hours > 1) {
				sb.append(context.getString(R.string.tr_4_4).toLowerCase());
			}
			else {
				sb.append(context.getString(R.string.tr_3_4).toLowerCase());
			}
		}
		
		if(mins > 0) {
			if(days > 0 || hours > 0) {
				sb.append(" ");
			}
			
			sb.append(mins);
			sb.append(" ");
			
			if(mins > 1) {
				sb.append(context.getString(R.string.tr_4_3).toLowerCase());
			}
			else {
				sb.append(context.getString(R.string.tr_3_3).toLowerCase());
			}
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Splits transfer_time the same way as getValidTimeOnlyText, but all three texts are always
	 * built and later checks overwrite earlier choices. With two nonzero parts, the pair is joined
	 * by the tr_34_3 string; with all three, the day text is followed by a comma. For 93720
	 * seconds, d = 1, h = 2 and m = 2, so the last branch applies. When all parts are zero the
	 * result is null.
	 */
	private String daysHoursMinutesText(Context c) {
		// seconds to minutes
		int m = transfer_time / 60;
		int h = m / 60;
		int d = h / 24;
		
		m = m % 60;
		h = h % 24;
		
		boolean isMinutes = m != 0;
		boolean isHours = h != 0;
		boolean isDays = d != 0;
		
		String minText = "";
		String hourText = "";
		String dayText = "";
		
		if(d > 1) {
			dayText = String.format("%d %s", d, c.getString(R.string.tr_4_5).toLowerCase());
		}
		else {
			dayText = String.format("%d %s", d, c.getString(R.string.tr_3_5).toLowerCase());
		}
		
		if(h > 1) {
			hourText = String.format("%d %s", h, c.getString(R.string.tr_4_4).toLowerCase());
		}
		else {
			hourText = String.format("%d %s", h, c.getString(R.string.tr_3_4).toLowerCase());
		}
		
		if(m > 1) {
			minText = String.format("%d %s", m, c.getString(R.string.tr_4_3).toLowerCase());
		}
		else {
			minText = String.format("%d %s", m, c.getString(R.string.tr_3_3).toLowerCase());
		}
		
		String out = null;
		if(isDays) {
			out = dayText;
		}
		else if(isHours) {
			out = hourText;
		}
		else if(isMinutes) {
			out = minText;
		}
		
		if(isDays && isHours) {
			out = String.format("%s %s %s", dayText, c.getString(R.string.tr_34_3).toLowerCase(), hourText);
		}
		
		if(isDays && isMinutes) {
			out = String.format("%s %s %s", dayText, c.getString(R.string.tr_34_3).toLowerCase(), minText);
		}

		if(isHours && isMinutes) {
			out = String.format("%s %s %s", hourText, c.getString(R.string.tr_34_3).toLowerCase(), minText);
		}

		if(isDays && isHours && isMinutes) {
			out = String.format("%s%s %s %s %s", dayText, ",", hourText, c.getString(R.string.tr_34_3).toLowerCase(), minText);
		}
		
		return out;
	}

	/**
	 * Inserts the duration text into the tr_34_17 format string.
	 */
	public String getValidTimeText(Context c) {
		String strText =  daysHoursMinutesText(c);
		
		String out = "";
		
		out +=  String.format(c.getString(R.string.tr_34_17), strText);
		
		return out;
	}

	public long getValidTimeSeconds() {
		return transfer_time;
	}

	/**
	 * Looks up one row by _id with a limit of one. The cursor is closed in the finally block even
	 * if construction throws, and null is returned when no row matches.
	 */
	public static JourneyPrice Find(SQLiteDatabase db, long id) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);

		Cursor cursor = qb.query(db,
				COLUMS,
				BaseColumns._ID + " = ?",
				new String[]{Long.toString(id)},
				null,
				null,
				null,
				"1"
				);

		try {
			if(cursor.moveToNext()) {
				return new JourneyPrice(db, cursor);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	@Override
	public long Create(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPENAME, typename);
		values.put(COLUMN_PRICE, 		price);
		values.put(COLUMN_TYPE, 		type);
		values.put(COLUMN_DESCRIPTION, 	description);
		values.put(COLUMN_CODE, 		code);
		values.put(COLUMN_CODESTATUS,	codeStatus);
		values.put(COLUMN_AMOUNT, 		amount);
		values.put(COLUMN_CURRENCY, 	currency);
		values.put(COLUMN_ABBR_NAME, 	abbr_name);
		values.put(COLUMN_IMAGE_PATH,	imagePath);
		values.put(COLUMN_CONTAINS_COUNT,	contains_count);

		id = db.insert(TABLE_NAME, null, values);
		return id;
	}


	@Override
	public int Update(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPENAME, typename);
		values.put(COLUMN_PRICE, 		price);
		values.put(COLUMN_TYPE, 		type);
		values.put(COLUMN_DESCRIPTION, 	description);
		values.put(COLUMN_CODE, 		code);
		values.put(COLUMN_CODESTATUS,	codeStatus);
		values.put(COLUMN_AMOUNT, 		amount);
		values.put(COLUMN_CURRENCY, 	currency);
		values.put(COLUMN_ABBR_NAME, 	abbr_name);
		values.put(COLUMN_IMAGE_PATH,	imagePath);
		values.put(COLUMN_CONTAINS_COUNT,	contains_count);

		return db.update(TABLE_NAME, values, BaseColumns._ID + " = ?",
				new String[]{Long.toString(id)});
	}


	@Override
	public int Delete(SQLiteDatabase db) {
		return db.delete(TABLE_NAME, BaseColumns._ID + " = ?",
				new String[]{Long.toString(id)});
	}


	/**
	 * Reads each column by name rather than by position. Fields outside the table keep their
	 * default values.
	 */
	public JourneyPrice(SQLiteDatabase db, Cursor cursor) {
		super(cursor);
		typename 				= cursor.getString(cursor.getColumnIndex(COLUMN_TYPENAME));
		price 					= cursor.getString(cursor.getColumnIndex(COLUMN_PRICE));
		type 					= cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
		description 			= cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
		code 					= cursor.getString(cursor.getColumnIndex(COLUMN_CODE));
		codeStatus 				= cursor.getInt(cursor.getColumnIndex(COLUMN_CODESTATUS));
		amount 					= cursor.getLong(cursor.getColumnIndex(COLUMN_AMOUNT));
		currency 				= cursor.getString(cursor.getColumnIndex(COLUMN_CURRENCY));
		abbr_name				= cursor.getString(cursor.getColumnIndex(COLUMN_ABBR_NAME));
		imagePath				= cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_PATH));
		contains_count			= cursor.getInt(cursor.getColumnIndex(COLUMN_CONTAINS_COUNT));
	}

	/**
	 * Sets only the basic fields. contains_count stays 0 here, unlike the default of 1 used for
	 * messages and for the table.
	 */
	public JourneyPrice(String typename, String price, String type,
			String description, String code, int codeStatus, long amount, String currency, String abbr_name) {
		this.typename = typename;
		this.price = price;
		this.type = type;
		this.description = description;
		this.code = code;
		this.codeStatus = codeStatus;
		this.amount = amount;
		this.currency = currency;
		this.abbr_name = abbr_name;
	}

	public JourneyPrice() {}


	// This method only returns the known attributes.
	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput out = new ProtocolBufferOutput();
		// codeStatus is never written. The integer time fields are always written, even when zero.
		out.writeIfNotNull(KEY_TYPE_NAME,  	typename);
		out.writeIfNotNull(KEY_TYPE, 	type);
		out.writeIfNotNull(KEY_PRICE_TEXT, 	price);
		out.writeIfNotNull(KEY_CODE, 	code);
		out.write(KEY_AMOUNT, 			amount);
		out.writeIfNotNull(KEY_CURRENCY, 	currency);
		out.write(KEY_CONTAINS_COUNT, contains_count);
		out.writeIfNotNull(KEY_ABBR_NAME, abbr_name);
		if( buy_status != null ) {
			out.write(KEY_BUY_STATUS, buy_status.getProtocolBufferOutput() );
		}

		if( period != null ){
			out.write(KEY_PERIOD, period.getProtocolBufferOutput() );
		}
		
		out.write(KEY_TRANSFERE_TIME, transfer_time);
		out.write(KEY_VALID_END_TIME, valid_end_time);
		out.write(KEY_VALID_END_DATETIME, valid_end_datetime);
		out.writeIfNotNull(KEY_IMAGE_PATH, imagePath);
		out.writeIfNotNull(KEY_TYPE_DESCRIPTION, description);
		return out;
	}

	public static String amountToText(long amount) {
		return amountToText(amount, 2);
	}

	/**
	 * amountToText(long) passes 2 as the decimals argument to this method.
	 */
	public static String amountToText(long amount, int decimals) {
		return StringUtils.toString(amount, decimals);
	}

	/**
	 * Converts an amount in öre to text in kronor.
	 * With decimals set, whole kronor are written without decimals, e.g. "1234".
	 */
	public static String amountToSEK(long amount, boolean decimals) {
		String amount_txt = null;

		// For example, 123405 splits into 1234 kronor and 5 öre, which is padded to "1234.05".
		// Without the flag, the text comes from amountToText.
		if( decimals ) {
			long kr = amount/100;
			long öre = amount%100;
			amount_txt = öre > 0 ? String.format("%s.%s", Long.toString( kr ), (öre < 10 ? "0" : "") + Long.toString(öre) ) : Long.toString(kr);

		}
		else {
			amount_txt = amountToText(amount);
		}

		return amount_txt;
	}

	@Override
	public String toString() {
		// Uses the stored price text, not the amount field.
		return typename + " " + price;
	}

	public String toString(int amount) {
		return typename + " " + toPriceAmount( amount );
	}
	
	public String toStringInverse() {
		return toStringInverse( 1, false );
	}
	
	public String toStringInverse(int amount) {
		return toStringInverse( amount, false );
	}
	
	/**
	 * Multiplies the unit amount by the count before formatting, so 2500 times 3 formats 7500,
	 * followed by the currency and the type name. currency is not defaulted here.
	 */
	public String toStringInverse(int amount, boolean decimals) {
		return amountToSEK(this.amount*amount, decimals)+" "+currency+" "+typename;
	}
	
	public String toPriceAmount() {
		return toPriceAmount( 1 );
	}

	public String toPriceAmount(int amount) {
		return toPriceAmount( amount, false );
	}

	/**
	 * Computes the same total as toStringInverse, but a null currency falls back to SEK, matching
	 * the constructor default.
	 */
	public String toPriceAmount(int amount, boolean decimals) {
		String price_currency = this.currency;
		if(price_currency == null)
			price_currency = "SEK";
		return amountToSEK(this.amount*amount, decimals) + 	" " + price_currency;
	}

}
