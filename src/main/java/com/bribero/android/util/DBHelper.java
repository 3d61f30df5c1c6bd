/*
 * Keeps the app's local SQLite data behind one lazily created singleton: event ids, app-version
 * alerts, addresses, order history, saved locations, push messages and the serialized cart map.
 * getInstance builds the instance from the application context and opens the database once, and
 * every read or write method then uses the shared mDb handle. close releases that handle and
 * clears the singleton, so the next getInstance opens a fresh connection. The inner DBOpenHelper
 * creates every table on a fresh install and, on a version change, chains per-version steps from
 * the stored version upward; if a step fails it drops and recreates every table. Read methods
 * catch errors and return an empty, false, zero or null result, while the write methods have no
 * catch of their own.
 */
package com.bribero.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bribero.android.DHChinaApp;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketItem;
import com.bribero.android.historyorder.HistoryOrderInfo;
import com.bribero.android.home.AddressInfo;
import com.bribero.android.network.data.City;
import com.bribero.android.network.data.Location;
import com.bribero.android.network.data.PushMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBHelper {
	/**
	 * Schema version given to SQLiteOpenHelper. Raising it makes onUpgrade run with the stored
	 * version as oldVersion, so each new version needs its own step and a matching case there, or
	 * existing databases fall into the drop-and-recreate path.
	 */
	private static final int DB_VERSION = 12;
	private static final String DB_NAME = "Yogiyo";
	private static final String FAVORITE_STORE_TABLE = "FAVORITE_STORE_TABLE";
	private static final String FAVORITE_ORDER_TABLE = "FAVORITE_ORDER_TABLE";
	private static final String CART_TABLE = "CART_TABLE";
	private static final String ADDRESS_TABLE = "ADDRESS_TABLE";
	private static final String EVENT_TABLE = "EVENT_TABLE";
	private static final String LOCATION_TABLE = "LOCATION_TABLE";
	private static final String APP_UPGRADE_ALERT_TABLE = "APP_UPGRADE_ALERT_TABLE";
	private static final String HISTORY_ORDER_TABLE = "HISTORY_ORDER_TABLE";
	private static final String ADDRESS_INFO_TABLE = "ADDRESS_INFO_TABLE";
	/** Matches an address info on all four fields, a null backup phone as an empty one. */
	private static final String ADDRESS_INFO_MATCH = "username = ? and phone = ? and ifnull(backupphone, '') = ? and address = ?";
	private static final String CART_MANAGER_TABLE = "CART_MANAGER_TABLE"; 
	private static final String PUSH_MSG_TABLE = "PUSH_MSG_TABLE";
	
	/**
	 * The single shared instance; read and written only inside the synchronized static getInstance
	 * and close.
	 */
	private static DBHelper INSTANCE;

	/**
	 * Handle opened once in open() and shared by every query method; it stays valid until
	 * closeSelf closes the helper.
	 */
	private SQLiteDatabase mDb;
	private DBOpenHelper mDbHelper;
	private Context mContext;

	/**
	 * Private so instances come only from getInstance, which opens the database right after
	 * construction.
	 */
	private DBHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * Lazily creates and opens the instance on first use; synchronized so two threads cannot build
	 * two helpers for the same file.
	 */
	public static synchronized DBHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DBHelper(DHChinaApp.getContext());
			INSTANCE.open();
		}
		return INSTANCE;
	}

	/**
	 * Builds the open helper and obtains the handle. Opening the writable database triggers
	 * onCreate or onUpgrade when the stored version differs from DB_VERSION.
	 */
	private DBOpenHelper open() {
		mDbHelper = new DBOpenHelper(this.mContext);
		if (mDbHelper != null) {
			try {
				mDb = mDbHelper.getWritableDatabase();
			} catch (Exception e) {
				// If opening for writing throws, a readable handle is used instead, so later write
				// calls may fail on it.
				mDb = mDbHelper.getReadableDatabase();
			}
		}
		return mDbHelper;
	}

	/**
	 * Closes the database and clears INSTANCE, so any later getInstance call reopens the file
	 * instead of returning a closed handle.
	 */
	public static synchronized void close() {
		if (INSTANCE != null) {
			INSTANCE.closeSelf();
			INSTANCE = null;
		}
	}

	/**
	 * Closing the open helper also closes the database object it returned, which is mDb.
	 */
	private void closeSelf() {
		mDbHelper.close();
	}

	/**
	 * Inner, non-static helper so it can use the outer class's table names and CREATE/ALTER
	 * statements directly.
	 */
	public class DBOpenHelper extends SQLiteOpenHelper {
		public DBOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Called by SQLiteOpenHelper when the database has no stored version yet, that is, on a
		 * first install or after onUpgrade dropped everything.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			if (db != null) {
				// All CREATE statements run in one transaction: if any of them throws, the error
				// is logged and none of the tables are kept.
				db.beginTransaction();
				try {
					db.execSQL(CREATE_CART_TABLE);
					db.execSQL(CREATE_FAVORITE_ORDER_TABLE); 
					db.execSQL(CREATE_FAVORITE_STORE_TABLE); 
					db.execSQL(CREATE_ADDRESS_TABLE);
					db.execSQL(CREATE_EVENTID_TABLE);
					db.execSQL(CREATE_LOCATION_TABLE);
					db.execSQL(CREATE_APP_UPGRADE_ALERT_TABLE);
					db.execSQL(CREATE_HISTORY_ORDER_TABLE);
					db.execSQL(CREATE_ADDRESS_INFO_TABLE);
					db.execSQL(CREATE_PUSH_MSG_TABLE);
					db.execSQL(CREATE_CART_MANAGER_TABLE);  
					
					db.setTransactionSuccessful();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					db.endTransaction();
				}
			}
		}

		/**
		 * Brings an existing database up to newVersion. Each case starts at the stored version and
		 * runs the remaining steps in order; each step returns false on failure, and the ret
		 * guards then skip every later step.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (db != null) {
				boolean ret = true;
				// Worked example: stored version 9, DB_VERSION 12 gives case 9, which runs
				// V9ToV10, V10ToV11 and V11ToV12. Stored version 3 matches no case, so the default
				// branch sets ret to false.
				switch (oldVersion) {
				case 5:
					if (ret && 6 <= newVersion) {
						ret = upgradeV5ToV6(db);
					}
					if (ret && 7 <= newVersion) {
						ret = upgradeV6ToV7(db);
					}
					if (ret && 8 <= newVersion) {
						ret = upgradeV7ToV8(db);
					}
					if (ret && 9 <= newVersion) {
						ret = upgradeV8ToV9(db);
					}
					if (ret && 10 <= newVersion) {
						ret = upgradeV9ToV10(db);
					}
					if (ret && 11 <= newVersion) {
						ret = upgradeV10ToV11(db);
					}
					// upgradeV8ToV9 creates the address table with backupphone already, so cases 5
					// to 8 take no upgradeV11ToV12 step.
					break;
				// Same chain as case 5 without its first step. As in case 5, the address table
				// comes from upgradeV8ToV9, which already creates it with backupphone.
				case 6:
					if (ret && 7 <= newVersion) {
						ret = upgradeV6ToV7(db);
					}
					if (ret && 8 <= newVersion) {
						ret = upgradeV7ToV8(db);
					}
					if (ret && 9 <= newVersion) {
						ret = upgradeV8ToV9(db);
					}
					if (ret && 10 <= newVersion) {
						ret = upgradeV9ToV10(db);
					}
					if (ret && 11 <= newVersion) {
						ret = upgradeV10ToV11(db);
					}
					break;
				case 7:
					if (ret && 8 <= newVersion) {
						ret = upgradeV7ToV8(db);
					}
					if (ret && 9 <= newVersion) {
						ret = upgradeV8ToV9(db);
					}
					if (ret && 10 <= newVersion) {
						ret = upgradeV9ToV10(db);
					}
					if (ret && 11 <= newVersion) {
						ret = upgradeV10ToV11(db);
					}
					break;
				case 8:
					if (ret && 9 <= newVersion) {
						ret = upgradeV8ToV9(db);
					}
					if (ret && 10 <= newVersion) {
						ret = upgradeV9ToV10(db);
					}
					if (ret && 11 <= newVersion) {
						ret = upgradeV10ToV11(db);
					}
					break;
				// From version 9 onward the address table already exists without backupphone, so
				// these cases end with upgradeV11ToV12.
				case 9:
					if (ret && 10 <= newVersion) {
						ret = upgradeV9ToV10(db);
					}
					if (ret && 11 <= newVersion) {
						ret = upgradeV10ToV11(db);
					}
					if (ret && 12 <= newVersion) {
						ret = upgradeV11ToV12(db);
					}
					break;
				case 10:
					if (ret && 11 <= newVersion) {
						ret = upgradeV10ToV11(db);
					}
					if (ret && 12 <= newVersion) {
						ret = upgradeV11ToV12(db);
					}
					break;
				case 11:
					if (ret && 12 <= newVersion) {
						ret = upgradeV11ToV12(db);
					}
					break;
				// Any stored version without its own case, including those below 5, is treated as
				// a failed upgrade.
				default:
					ret = false;
					break;
				}
				// Fallback when a step failed or the stored version is unknown: every table is
				// dropped and onCreate rebuilds the empty schema, which discards all stored data.
				// IF EXISTS lets this run even when some tables were never created.
				if (!ret || 5 > oldVersion) {
					try {
						db.execSQL("DROP TABLE IF EXISTS " + CART_TABLE);
						db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_ORDER_TABLE);
						db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_STORE_TABLE);
						db.execSQL("DROP TABLE IF EXISTS " + ADDRESS_TABLE);
						db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
						db.execSQL("DROP TABLE IF EXISTS " + LOCATION_TABLE);
						db.execSQL("DROP TABLE IF EXISTS "
								+ APP_UPGRADE_ALERT_TABLE);
						db.execSQL("DROP TABLE IF EXISTS "
								+ HISTORY_ORDER_TABLE);
						db.execSQL("DROP TABLE IF EXISTS "
								+ ADDRESS_INFO_TABLE);
						db.execSQL("DROP TABLE IF EXISTS "
								+ PUSH_MSG_TABLE);
						db.execSQL("DROP TABLE IF EXISTS "
								+ CART_MANAGER_TABLE); 
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Recreates all tables at the current schema. It runs even if one of the drops
					// threw, because that error is caught above.
					onCreate(db);
				}
			}
		}

		/**
		 * Pattern shared by every upgrade step: the statements run in their own transaction, and
		 * the method returns true only after it is marked successful. A thrown error rolls the
		 * step back, is logged, and returns false to stop the chain.
		 */
		private boolean upgradeV5ToV6(SQLiteDatabase db) {
			boolean ret = false;
			db.beginTransaction();
			try {
				db.execSQL(UPGRADE_HISTORY_ORDER_TABLE_5_6);
				db.setTransactionSuccessful();
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return ret;
		}

		private boolean upgradeV6ToV7(SQLiteDatabase db) {
			boolean ret = false;
			db.beginTransaction();
			try {
				db.execSQL(UPGRADE_HISTORY_ORDER_TABLE_6_7);
				db.setTransactionSuccessful();
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return ret;
		}

		/**
		 * Both ALTERs sit in one transaction, so the location and history tables gain their city
		 * column together or not at all.
		 */
		private boolean upgradeV7ToV8(SQLiteDatabase db) {
			boolean ret = false;
			db.beginTransaction();
			try {
				db.execSQL(UPGRADE_LOCATION_TABLE_7_8);
				db.execSQL(UPGRADE_HISTORY_ORDER_TABLE_7_8);
				db.setTransactionSuccessful();
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return ret;
		}
		
		/**
		 * Creates the address info table with the current definition, backupphone included, which
		 * is why chains passing through this step skip upgradeV11ToV12.
		 */
		private boolean upgradeV8ToV9(SQLiteDatabase db) {
			boolean ret = false;
			db.beginTransaction();
			try {
				db.execSQL(CREATE_ADDRESS_INFO_TABLE);
				db.setTransactionSuccessful();
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return ret;
		}
		
		/**
		 * Adds the push message table and the history reviewed flag together; existing history
		 * rows get reviewed 0 from the column default.
		 */
		private boolean upgradeV9ToV10(SQLiteDatabase db) {
			boolean ret = false;
			db.beginTransaction();
			try {
				db.execSQL(CREATE_PUSH_MSG_TABLE);
				db.execSQL(UPGRADE_HISTORY_ORDER_TABLE_9_10);
				db.setTransactionSuccessful();
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return ret;
		}
		
		/**
		 * Adds the single-row table that holds the serialized cart map.
		 */
		private boolean upgradeV10ToV11(SQLiteDatabase db) {
			boolean ret = false;
			db.beginTransaction();
			try {
				db.execSQL(CREATE_CART_MANAGER_TABLE); 
				db.setTransactionSuccessful();
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return ret;
		}
		
		/**
		 * Only for databases whose address info table was created before backupphone existed;
		 * existing rows get a null backup phone, which ADDRESS_INFO_MATCH treats as empty.
		 */
		private boolean upgradeV11ToV12(SQLiteDatabase db) {
			boolean ret = false;
			db.beginTransaction();
			try {
				db.execSQL(ADD_BACKUP_PHONE_TABLE); 
				db.setTransactionSuccessful();
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return ret;
		}
	}

	/**
	 * Column sizes such as VARCHAR(255) or INTEGER(10) only set SQLite type affinity; the lengths
	 * are not enforced.
	 */
	private static final String CREATE_FAVORITE_STORE_TABLE = "create table "
			+ FAVORITE_STORE_TABLE
			+ "(no INTEGER PRIMARY KEY AUTOINCREMENT, " + "id VARCHAR(255), "
			+ "name VARCHAR(255), " + "orders VARCHAR(255), "
			+ "payment VARCHAR(255), " + "minimum VARCHAR(255), "
			+ "address VARCHAR(255), " + "store_image VARCHAR(255), "
			+ "order_count INTEGER(10) DEFAULT 1, "
			+ "delivery_fee INTEGER(10) DEFAULT 0, "
			+ "free_delivery_threshold INTEGER(10) DEFAULT 0);";

	private static final String CREATE_FAVORITE_ORDER_TABLE = "create table "
			+ FAVORITE_ORDER_TABLE
			+ "(no INTEGER PRIMARY KEY AUTOINCREMENT, " + "name VARCHAR(255), "
			+ "price INTEGER(100), " + "restaurant_id VARCHAR(255), "
			+ "requestParam TEXT, " + "count VARCHAR(100) DEFAULT 1, "
			+ "store_name VARCHAR(255), " + "store_orders VARCHAR(255), "
			+ "store_payment VARCHAR(255), "
			+ "store_minimum VARCHAR(255), "
			+ "store_address VARCHAR(255), " + "store_image VARCHAR(255), "
			+ "order_number VARCHAR(255), "
			+ "delivery_fee INTEGER(10) DEFAULT 0, "
			+ "free_delivery_threshold INTEGER(10) DEFAULT 0);";

	private static final String CREATE_CART_TABLE = "create table " + CART_TABLE
			+ "(no INTEGER PRIMARY KEY AUTOINCREMENT, " + "name VARCHAR(255), "
			+ "price INTEGER(100), " + "restaurant_id VARCHAR(255), "
			+ "requestParam TEXT, " + "count VARCHAR(100) DEFAULT 1, "
			+ "store_name VARCHAR(255), " + "store_orders VARCHAR(255), "
			+ "store_payment VARCHAR(255), "
			+ "store_minimum VARCHAR(255), "
			+ "store_address VARCHAR(255), " + "store_image VARCHAR(255), "
			+ "delivery_fee INTEGER(10) DEFAULT 0, "
			+ "free_delivery_threshold INTEGER(10) DEFAULT 0, "
			+ "category VARCHAR(255));";

	private static final String CREATE_ADDRESS_TABLE = "create table "
			+ ADDRESS_TABLE + "(no INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "add1 VARCHAR(255), " + "add2 VARCHAR(255));";

	private static final String CREATE_EVENTID_TABLE = "create table "
			+ EVENT_TABLE + "(no INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "event_id VARCHAR(255));";

	private static final String CREATE_APP_UPGRADE_ALERT_TABLE = "create table "
			+ APP_UPGRADE_ALERT_TABLE
			+ "(no INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "app_ver VARCHAR(255));";

	private static final String CREATE_LOCATION_TABLE = "create table "
			+ LOCATION_TABLE
			+ "(no INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "locationid VARCHAR(255) not null, "
			+ "label TEXT not null, " + "city VARCHAR(5));";

	/**
	 * A fresh install gets every column that the 5→6, 6→7, 7→8 and 9→10 ALTERs add, because
	 * onCreate runs no ALTERs. A column added by a new upgrade step must also be added here.
	 */
	private static final String CREATE_HISTORY_ORDER_TABLE = "create table "
			+ HISTORY_ORDER_TABLE
			+ "(no INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "order_id VARCHAR(255), " + "order_number VARCHAR(255), "
			+ "basket BLOB, " + "coupon BLOB, "
			+ "address VARCHAR(255), " + "phone VARCHAR(255), "
			+ "email VARCHAR(255), " + "msg VARCHAR(255), "
			+ "order_time VARCHAR(255), " + "preorder_time VARCHAR(255), "
			+ "city VARCHAR(5), "
			+ "reviewed INTEGER(10) DEFAULT 0);";

	/**
	 * Already includes backupphone, matching what ADD_BACKUP_PHONE_TABLE adds on older databases.
	 */
	private static final String CREATE_ADDRESS_INFO_TABLE = "create table "
			+ ADDRESS_INFO_TABLE
			+ "(no INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "default_address INTEGER(10), " + "username VARCHAR(255), "
			+ "phone VARCHAR(255), " + "address VARCHAR(255), "
			+ "backupphone VARCHAR(255));";

	/**
	 * The id column is a separate message id, not the key; the update and delete methods match on
	 * it, so every row sharing an id is affected. unread defaults to 1.
	 */
	private static final String CREATE_PUSH_MSG_TABLE = "create table "
			+ PUSH_MSG_TABLE
			+ "(no INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "id INTEGER, " + "message VARCHAR(255), "
			+ "receive_time TIMESTAMP, " + "extra BLOB, "
			+ "unread INTEGER(10) DEFAULT 1);";
	
	/**
	 * Holds the whole cart map as one serialized blob; insertCART_MANAGER keeps a single row.
	 */
	private static final String CREATE_CART_MANAGER_TABLE = "create table "
			+ CART_MANAGER_TABLE
			+ "(no INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "cart_map BLOB);";

	/**
	 * Each ALTER adds one column to an existing table. Rows already present get null, or the
	 * DEFAULT where one is given.
	 */
	private static final String UPGRADE_HISTORY_ORDER_TABLE_5_6 = "alter table "
			+ HISTORY_ORDER_TABLE + " add column order_time VARCHAR(255);";

	private static final String UPGRADE_HISTORY_ORDER_TABLE_6_7 = "alter table "
			+ HISTORY_ORDER_TABLE + " add column preorder_time VARCHAR(255);";

	private static final String UPGRADE_HISTORY_ORDER_TABLE_7_8 = "alter table "
			+ HISTORY_ORDER_TABLE + " add column city VARCHAR(5);";

	private static final String UPGRADE_HISTORY_ORDER_TABLE_9_10 = "alter table "
			+ HISTORY_ORDER_TABLE + " add column reviewed INTEGER(10) DEFAULT 0;";
	
	private static final String UPGRADE_LOCATION_TABLE_7_8 = "alter table "
			+ LOCATION_TABLE + " add column city VARCHAR(5);";

	/**
	 * Applied only by upgradeV11ToV12; running it on a table that already has backupphone throws,
	 * and that failure leads to the drop-and-recreate path.
	 */
	private static final String ADD_BACKUP_PHONE_TABLE = "alter table "
			+ ADDRESS_INFO_TABLE + " add column backupphone VARCHAR(255);";

	// 여기서부터 Select, Insert, Update, Delete 쭉 해주고~
	
	public void insertEventId(String id) {
		Logger.i("insertEventId, id=" + id + ", mDb=" + mDb);
		// Checks before inserting, so an id inserted only through this method is stored at most
		// once.
		if (!existEventId(id)) {
			ContentValues val = new ContentValues();
			val.put("event_id", id);
			mDb.insert(EVENT_TABLE, null, val);
		}
	}

	/**
	 * EVENT_TABLE에 이벤트 id가 있는지 확인
	 * @param id
	 * @return
	 */
	public boolean existEventId(String id) {
		// True when at least one row has this event id. Any query error is logged and reported as
		// false.
		boolean result = false;
		Cursor cur = null;

		try {
			cur = mDb.query(EVENT_TABLE, new String[] { "event_id" },
					"event_id = ?", new String[] { id }, null, null, null);
			if (cur.getCount() > 0) {
				result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return result;
	}
	
	public void insertAppVersion_UpgradeTable(String id) {
		Logger.i("insertAppVersion_UpgradeTable, id=" + id + ", mDb=" + mDb);
		// Same check-then-insert as insertEventId, for the app-version alert table.
		if (!existAppId_UpgradeTable(id)) {
			ContentValues val = new ContentValues();
			val.put("app_ver", id);
			mDb.insert(APP_UPGRADE_ALERT_TABLE, null, val);
		}
	}
	
	public boolean existAppId_UpgradeTable(String id) {
		// True when this version string is already stored; false on no match or on any query
		// error.
		boolean result = false;
		Cursor cur = null;

		try {
			cur = mDb.query(APP_UPGRADE_ALERT_TABLE, new String[] { "app_ver" },
					"app_ver = ?", new String[] { id }, null, null, null);
			if (cur.getCount() > 0) {
				result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return result;
	}

	/**
	 * 기존 주소 저장 테이블에 집어넣기, 이미 있으면 update
	 * @param add1
	 * @param add2
	 */
	public void insertADDRESS_TABLE(String add1, String add2) {
		// Upsert keyed on the trimmed add1: the lookup result decides whether a new row is
		// inserted or the add2 of existing rows with that add1 is replaced. add1 must be non-null,
		// since trim is called on it outside any catch.
		String temp = selectADDRESS_TABLE(add1);
		Logger.i("add1=" + add1 + ", add2=" + add2 + ", temp=" + temp);
		ContentValues val = new ContentValues();
		// Stored trimmed so that lookups, which also trim, find it; for example " Main St " and
		// "Main St" map to the same row.
		val.put("add1", add1.trim());
		val.put("add2", add2);
		if (CommonUtil.isNull(temp)) {
			mDb.insert(ADDRESS_TABLE, null, val);
			Logger.w("insert");
		} else {
			mDb.update(ADDRESS_TABLE, val, "add1 = ?", new String[] { add1.trim() });
			Logger.w("update");
		}
	}

	/**
	 * add1에 해당하는 add2를 가져온다. 없으면 빈 문자열
	 * @param add1
	 * @return
	 */
	public String selectADDRESS_TABLE(String add1) {
		String result = "";
		Cursor cur = null;
		// Trimmed before the query so stray spaces still match; a null add1 throws here, before
		// the try. With no match or on a query error the result stays "", and with several matches
		// the first row's add2 is used.
		String temp = add1.trim();
		try {
			cur = mDb.query(ADDRESS_TABLE, new String[] { "add1", "add2" },
					"add1 = ?", new String[] { temp }, null, null, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				result = cur.getString(cur.getColumnIndex("add2"));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return result;
	}

	/**
	 * 주소 정보를 ADDRESS_INFO_TABLE에 저장한다.
	 * @param addressInfo
	 */
	public void insertADDRESS_INFO_TABLE(AddressInfo addressInfo){
		// Inserts with no duplicate check; haveAddressInfo is the matching lookup on the same four
		// fields. The default flag is stored as 1 or 0.
		ContentValues val = new ContentValues();
		val.put("default_address", addressInfo.isDefault() ? 1 : 0);
		val.put("username", addressInfo.getUserName());
		val.put("phone", addressInfo.getPhone());
		val.put("backupphone", addressInfo.getBackupPhone());
		val.put("address", addressInfo.getAddress());
		mDb.insert(ADDRESS_INFO_TABLE, null, val);
	}
	
	/** The bind arguments of ADDRESS_INFO_MATCH for addressInfo. */
	private static String[] addressInfoMatchArgs(AddressInfo addressInfo) {
		return new String[] { addressInfo.getUserName(), addressInfo.getPhone(), addressInfo.getBackupPhone() == null ? "" : addressInfo.getBackupPhone(), addressInfo.getAddress() };
	}

	/**
	 * 같은 주소 정보가 이미 저장되어 있는지 확인한다.
	 * @param addressInfo
	 * @return
	 */
	public boolean haveAddressInfo(AddressInfo addressInfo){
		boolean result = false;
		Cursor cur = null;
		try{
			// Matches on all four fields, a null backup phone as an empty one. Another null field
			// becomes a null bind argument, which makes the query throw. Here that is caught and
			// reported as false.
			cur = mDb.query(ADDRESS_INFO_TABLE, new String[] { "username", "phone", "backupphone", "address" },
					ADDRESS_INFO_MATCH, addressInfoMatchArgs(addressInfo), null, null, null);  
			if(cur.getCount() > 0){
				Logger.print("have exsit.");
				result = true;
			}
		} catch(Exception ex){
			ex.printStackTrace();
		} finally {
			if(cur != null){
				cur.deactivate();
				cur.close();
			}
		}
		
		return result;
	}
	
	/**
	 * 그냥 주소 잘들어왔는지 확인하는 부분 
	 * @return
	 */
	public boolean haveAddressInfoList(){
		// True when the table has any row at all, whatever its fields; false when it is empty or
		// the query fails.
		boolean result = false;
		Cursor cur = null;
		try{
			cur = mDb.query(ADDRESS_INFO_TABLE, new String[] { "username", "phone", "backupphone", "address" },
					null, null, null, null, null);
			if(cur.getCount() > 0){
				Logger.print("have exsit.");
				result = true;
			}
		} catch(Exception ex){
			ex.printStackTrace();
		} finally {
			if(cur != null){
				cur.deactivate();
				cur.close();
			}
		}
		
		return result;
	}
	
	/**
	 * 주소 뺴는 부분
	 * @param addressInfo
	 */
	public void removeAddressInfo(AddressInfo addressInfo){
		// Deletes every row equal on all four fields, including duplicates. Unlike the lookup, a
		// null field other than the backup phone throws to the caller here.
		mDb.delete(ADDRESS_INFO_TABLE, ADDRESS_INFO_MATCH, addressInfoMatchArgs(addressInfo));  
	}
	
	/**
	 * 디폴트로 되있는 주소값을 취소하고 다시 0으로 setting
	 */
	public void clearDefaultAddressInfo(){
		// Resets every row flagged as default to 0, leaving no default address.
		ContentValues val = new ContentValues();
		val.put("default_address", 0);
		mDb.update(ADDRESS_INFO_TABLE, val, "default_address = ?", new String[] { "1" });
	}
	
	/**
	 * default 가 다른것으로 변경되었을때 
	 * @param addressInfo
	 */
	public void changeAddressInfoDefaultValue(AddressInfo addressInfo){
		ContentValues val = new ContentValues();
		// Writes the object's flag as given to the rows matching its four fields. Unlike
		// changeAddressInfoToDefault it does not clear other defaults, so setting true can leave
		// several rows flagged.
		val.put("default_address", addressInfo.isDefault());
		mDb.update(ADDRESS_INFO_TABLE, val, ADDRESS_INFO_MATCH, addressInfoMatchArgs(addressInfo));
	}
	
	/**
	 * default 로 address가 바뀌엇을때 
	 * @param addressInfo
	 */
	public void changeAddressInfoToDefault(AddressInfo addressInfo){
		// Clearing first keeps the matched rows as the only defaults; if several stored rows equal
		// this address on all four fields, each is flagged 1.
		clearDefaultAddressInfo();
		ContentValues val = new ContentValues();
		val.put("default_address", 1);
		mDb.update(ADDRESS_INFO_TABLE, val, ADDRESS_INFO_MATCH, addressInfoMatchArgs(addressInfo));
	}
	
	/**
	 * 디폴트로 값이 있다면 가져오기 
	 * @return
	 */
	public AddressInfo getDefaultAddressInfo(){
		AddressInfo addressInfo = null;
		Cursor cur = null;

		try {
			// Reads every row with default_address 1. If several are flagged, the loop overwrites
			// addressInfo, so the last row the cursor yields is returned; null when none exists or
			// the query fails.
			cur = mDb.query(ADDRESS_INFO_TABLE, new String[] { "default_address", "username", "phone", "backupphone", "address" },
					"default_address = ?", new String[] { "1" }, null, null, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					int da = cur.getInt(cur.getColumnIndex("default_address"));
					String username = cur.getString(cur.getColumnIndex("username"));
					String phone = cur.getString(cur.getColumnIndex("phone"));
					String backupPhone = cur.getString(cur.getColumnIndex("backupphone"));
					String address = cur.getString(cur.getColumnIndex("address"));
					addressInfo = new AddressInfo(da == 1 ? true : false, username, phone, backupPhone, address);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return addressInfo;
	}
	
	/**
	 * DB instert된 모든 주소값 내보내준다. 
	 * @return
	 */
	public List<AddressInfo> getAddressInfoList(){
		List<AddressInfo> addressList = new ArrayList<AddressInfo>();
		Cursor cur = null;

		try {
			// Sorted by address text in descending order. An empty table or a query error gives an
			// empty list; an error partway through keeps the rows read so far.
			cur = mDb.query(ADDRESS_INFO_TABLE, new String[] { "default_address", "username", "phone" , "backupphone", "address" },
					null, null, null, null, "address DESC");
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					int da = cur.getInt(cur.getColumnIndex("default_address"));
					String username = cur.getString(cur.getColumnIndex("username"));
					String phone = cur.getString(cur.getColumnIndex("phone"));
					String backupphone = cur.getString(cur.getColumnIndex("backupphone"));
					String address = cur.getString(cur.getColumnIndex("address"));
					AddressInfo addressInfo = new AddressInfo(da == 1 ? true : false, username, phone, backupphone, address);
					addressList.add(addressInfo);
				} while (cur.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return addressList;
	}
	
	/**
	 * 모든 주소DB에 꼽아놓은 주소값을 삭제해준다. 
	 * @return
	 */
	public int deleteADDRESS_INFO_TABLE() {
		// Removes every saved address info row, the default one included.
		return mDb.delete(ADDRESS_INFO_TABLE, null, null);
	}
	
	public int deleteCART_TABLE() {
		return mDb.delete(CART_TABLE, null, null);
	}
	
	public int deleteCART_TABLE(int no) {
		// Deletes the cart row whose key equals no; no is an int, so the built WHERE text holds
		// only digits and a sign.
		return mDb.delete(CART_TABLE, "no = '" + no + "'", null);
	}

	public int deleteHISTORY_ODER_TABLE() {
		return mDb.delete(HISTORY_ORDER_TABLE, null, null);
	}

	/**
	 * 예전 Order에 대한 정보를 모두 assign한다. 
	 * @param order_id
	 * @param order_number
	 * @param basket
	 * @param coupon
	 * @param address
	 * @param phone
	 * @param email
	 * @param msg
	 * @param order_time
	 * @param preorder_time
	 */
	public void insertHISTORY_ODER_TABLE(String order_id, String order_number,
			byte[] basket, byte[] coupon, String address, String phone,
			String email, String msg, String order_time, String preorder_time) {
		Logger.v("insertHISTORY_ODER_TABLE:order_id:" + order_id
				+ ", order_number:" + order_number + ", address:" + address
				+ ", phone:" + phone + ", email:" + email + ", msg:" + msg
				+ ", order_time:" + order_time + ", preorder_time:"
				+ preorder_time);
		ContentValues val = new ContentValues();
		val.put("order_id", order_id);
		val.put("order_number", order_number);
		val.put("basket", basket);
		val.put("coupon", coupon);
		val.put("address", address);
		val.put("phone", phone);
		val.put("email", email);
		val.put("msg", msg);
		val.put("order_time", order_time);
		val.put("preorder_time", preorder_time);
		// Each order is stamped with the city the app has selected at insert time, and reviewed
		// starts at 0 so it appears in the unreviewed lists.
		val.put("city", DHChinaApp.getCurrentCity().getCode());
		val.put("reviewed", 0);
		mDb.insert(HISTORY_ORDER_TABLE, null, val);
	}

	/**
	 * 주문 리스트를 받아온다. isShowAll이 false면 리뷰 안 한 주문만.
	 * 
	 * @return
	 */
	public ArrayList<HistoryOrderInfo> getHistoryOderList(boolean isShowAll) {
		ArrayList<HistoryOrderInfo> historyOrderInfo = new ArrayList<HistoryOrderInfo>();
		Cursor cur = null;

		try {
			// With isShowAll false this runs the same query as getUnreviewedHistoryOderList. Both
			// sort newest first by order_time and break ties by order_id, comparing them as text.
			if (isShowAll) {
				cur = mDb.query(HISTORY_ORDER_TABLE, new String[] { "order_id",
					"order_number", "basket", "coupon", "address", "phone",
					"email", "msg", "order_time", "preorder_time", "city", "reviewed" }, null, null,
					null, null, "order_time DESC, order_id DESC");				
			} else {
				cur = mDb.query(HISTORY_ORDER_TABLE, new String[] { "order_id",
					"order_number", "basket", "coupon", "address", "phone",
					"email", "msg", "order_time", "preorder_time", "city", "reviewed" }, "reviewed = ?",
					new String[] { "0" }, null, null, "order_time DESC, order_id DESC");
			}
			// Each row becomes one HistoryOrderInfo in the cursor's order; an error midway is
			// caught and the orders read so far are returned.
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					String order_id = cur.getString(cur
							.getColumnIndex("order_id"));
					String order_number = cur.getString(cur
							.getColumnIndex("order_number"));
					String address = cur.getString(cur
							.getColumnIndex("address"));
					String phone = cur.getString(cur.getColumnIndex("phone"));
					String email = cur.getString(cur.getColumnIndex("email"));
					String msg = cur.getString(cur.getColumnIndex("msg"));
					String order_time = cur.getString(cur
							.getColumnIndex("order_time"));
					String preorder_time = cur.getString(cur
							.getColumnIndex("preorder_time"));
					byte[] basket = cur.getBlob(cur.getColumnIndex("basket"));
					byte[] coupon = cur.getBlob(cur.getColumnIndex("coupon"));
					String code = cur.getString(cur
							.getColumnIndex("city"));
					// The stored city code is turned back into a City through DHChinaApp, and
					// reviewed is true for any nonzero value.
					City city = DHChinaApp.getCityByCode(code);
					boolean reviewed = cur.getInt(cur
							.getColumnIndex("reviewed")) != 0 ? true : false;
					HistoryOrderInfo hoi = new HistoryOrderInfo(order_id,
							order_number, basket, coupon, address, phone, "",
							email, msg, order_time, preorder_time, city, reviewed, "");
					historyOrderInfo.add(hoi);
					Logger.v("getHistoryOder:order_id:" + order_id
							+ ", order_number:" + order_number + ", address:"
							+ address + ", phone:" + phone + ", email:" + email
							+ ", msg:" + msg + ", order_time:" + order_time
							+ ", preorder_time:" + preorder_time + ", city: " + code + ", reviewed: " + reviewed);
				} while (cur.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return historyOrderInfo;
	}

	/**
	 * 리뷰하지 않은 주문 리스트를 받아온다.
	 * 
	 * @return
	 */
	public ArrayList<HistoryOrderInfo> getUnreviewedHistoryOderList() {
		ArrayList<HistoryOrderInfo> historyOrderInfo = new ArrayList<HistoryOrderInfo>();
		Cursor cur = null;

		try {
			// Only rows with reviewed 0, newest first, as in getHistoryOderList(false).
			cur = mDb.query(HISTORY_ORDER_TABLE, new String[] { "order_id",
				"order_number", "basket", "coupon", "address", "phone",
				"email", "msg", "order_time", "preorder_time", "city", "reviewed" }, "reviewed = ?",
				new String[] { "0" }, null, null, "order_time DESC, order_id DESC");

			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					String order_id = cur.getString(cur
							.getColumnIndex("order_id"));
					String order_number = cur.getString(cur
							.getColumnIndex("order_number"));
					String address = cur.getString(cur
							.getColumnIndex("address"));
					String phone = cur.getString(cur.getColumnIndex("phone"));
					String email = cur.getString(cur.getColumnIndex("email"));
					String msg = cur.getString(cur.getColumnIndex("msg"));
					String order_time = cur.getString(cur
							.getColumnIndex("order_time"));
					String preorder_time = cur.getString(cur
							.getColumnIndex("preorder_time"));
					byte[] basket = cur.getBlob(cur.getColumnIndex("basket"));
					byte[] coupon = cur.getBlob(cur.getColumnIndex("coupon"));
					String code = cur.getString(cur
							.getColumnIndex("city"));
					City city = DHChinaApp.getCityByCode(code);
					boolean reviewed = cur.getInt(cur
							.getColumnIndex("reviewed")) != 0 ? true : false;
					HistoryOrderInfo hoi = new HistoryOrderInfo(order_id,
							order_number, basket, coupon, address, phone, "",
							email, msg, order_time, preorder_time, city, reviewed, "");
					historyOrderInfo.add(hoi);
					Logger.v("getHistoryOder:order_id:" + order_id
							+ ", order_number:" + order_number + ", address:"
							+ address + ", phone:" + phone + ", email:" + email
							+ ", msg:" + msg + ", order_time:" + order_time
							+ ", preorder_time:" + preorder_time + ", city: " + code + ", reviewed: " + reviewed);
				} while (cur.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return historyOrderInfo;
	}
	
	public void markHistoryOrderInfoReviewed(String orderId, boolean reviewed) {
		ContentValues val = new ContentValues();
		val.put("reviewed", reviewed ? 1 : 0);
		// A null id is logged and skipped, because a null bind argument would make update throw.
		// Otherwise every row with that order_id gets the flag.
		if (null == orderId) {
			Logger.e("markHistoryOrderInfoReviewed error, the orderId is null.");
		} else {
			mDb.update(HISTORY_ORDER_TABLE, val, "order_id = ?", new String[]{orderId});
		}
	}
	
	public void insertCART_TABLE(String store_name, String store_orders,
			String store_payment, String store_minimum, String store_address,
			String name, int price, String restaurant_id, String param,
			String storeImage, int delivery_fee,
			int free_delivery_threshold, String category) {
	}

	public void insertCART_TABLE(String store_name, String store_orders,
			String store_payment, String store_minimum, String store_address,
			String name, int price, String restaurant_id, String param,
			int count, String storeImage, int delivery_fee,
			int free_delivery_threshold, String category) {
	}

	/**
	 * 항상 빈 리스트를 반환한다.
	 * @return  
	 */
	public List<BasketItem> selectCART_TABLE() {
		List<BasketItem> items = new ArrayList<BasketItem>();
		return items;
	}

	public int selectCART_TABLEcount() {
		int count = 0;
		Cursor cur = null;
		try {
			cur = mDb.query(CART_TABLE, new String[] { "no", "count" }, null,
					null, null, null, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					// Sums the count column over all rows, so rows with counts 2 and 3 give 5; 0
					// for an empty table or on a query error.
					count += cur.getInt(cur.getColumnIndex("count"));
				} while (cur.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return count;
	}

	/**
	 * Location을 반환해주고 
	 * @return
	 */
	public List<Location> getLOCATIONS() {
		List<Location> items = new ArrayList<Location>();
		Cursor cur = null;
		try {
			// Newest saved location first by descending key. The city code of each row is resolved
			// through DHChinaApp before the Location is built.
			cur = mDb.query(LOCATION_TABLE, new String[] { "locationid",
					"label, city" }, null, null, null, null, "no DESC");
			if (cur == null) {
				return items;
			}
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					String code = cur.getString(cur.getColumnIndex("city"));
					City city = DHChinaApp.getCityByCode(code);
					Location item = new Location(cur.getString(cur
							.getColumnIndex("locationid")), cur.getString(cur
							.getColumnIndex("label")), city);
					items.add(item);
				} while (cur.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return items;
	}

	public void insertLOCATION(Location item) {
		if (item != null) {
			// Saving a location also makes its city the app's current city.
			DHChinaApp.setCurrentCity(item.getCity());
			Logger.v("insertLOCATIONS:" + item.toString());
			// Any older row with the same location id is removed first, so the new row gets a
			// larger AUTOINCREMENT key and moves to the top of getLOCATIONS. For example,
			// re-saving the oldest of three locations makes it the first entry.
			deleteLOCATION(item);
			ContentValues val = new ContentValues();
			val.put("locationid", item.getLocationId());
			val.put("label", item.getLabel());
			val.put("city", item.getCity().getCode());
			mDb.insert(LOCATION_TABLE, null, val);
		}
	}

	public boolean deleteLOCATION(Location item) {
		// Short-circuits to false when the handle, the item or its id is null, so delete never
		// receives a null bind argument; otherwise true only if at least one row was removed.
		boolean ret = mDb != null && item != null && item.getLocationId() != null && (mDb
				.delete(LOCATION_TABLE, "locationid = ?",
						new String[] { item.getLocationId() }) > 0);
		return ret;
	}
	
	/**
	 * insertPUSH_MSG_TABLE
	 * @param msg
	 */
	public void insertPUSH_MSG_TABLE(PushMessage msg) {
		if (msg != null) {
			ContentValues val = new ContentValues();
			val.put("id", msg.getId());
			val.put("message", msg.getMessage());
			val.put("receive_time", msg.getTime());
			// The extra field is stored as a serialized blob; getPushMessageList casts the
			// deserialized value back to String.
			val.put("extra", CommonUtil.serialize(msg.getExtra()));
			val.put("unread", msg.isUnread() ? 1 : 0);
			mDb.insert(PUSH_MSG_TABLE, null, val);
		}
	}
	
	/**
	 * getPushMessageList
	 * @return
	 */
	public List<PushMessage> getPushMessageList() {
		List<PushMessage> msgs = new ArrayList<PushMessage>();
		Cursor cur = null;

		try {
			// Newest first by receive_time, read back as a long. Each row becomes one PushMessage;
			// a failing cast or read is caught and the messages read so far are returned.
			cur = mDb.query(PUSH_MSG_TABLE, new String[] { "id", "message", "receive_time", "extra", "unread" }, null, null, null, null, "receive_time DESC");
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					int id = cur.getInt(cur.getColumnIndex("id"));
					String msg = cur.getString(cur.getColumnIndex("message"));
					long time = cur.getLong(cur.getColumnIndex("receive_time"));
					byte[] extra = cur.getBlob(cur.getColumnIndex("extra"));
					int unread = cur.getInt(cur.getColumnIndex("unread"));
					
					PushMessage pushMessage = new PushMessage(id, msg, time,
							(String) CommonUtil.deserialize(extra), (unread == 1 ? true : false));
					msgs.add(pushMessage);
				} while (cur.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return msgs;
	}
	
	/**
	 * getPushMessageCount
	 * @return
	 */
	public int getPushMessageCount() {
		int count = 0;
		Cursor cur = null;

		try {
			// Only the row count matters here; the selected columns and ordering do not change it.
			// An empty table or a query error gives 0.
			cur = mDb.query(PUSH_MSG_TABLE, new String[] { "message", "receive_time", "extra" }, null, null, null, null, "receive_time DESC");
			count = cur.getCount();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return count;
	}
	
	/**
	 * getUnreadPushMessageCount
	 * @return
	 */
	public int getUnreadPushMessageCount() {
		int count = 0;
		Cursor cur = null;

		try {
			// Counts rows whose unread flag is 1; new messages have it unless stored as read.
			cur = mDb.query(PUSH_MSG_TABLE, new String[] { "message", "receive_time", "extra" }, "unread = ?",
				new String[] { "1" }, null, null, "receive_time DESC");
			count = cur.getCount();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return count;
	}
	
	/**
	 * markUnreadPushMessage
	 * @param msg
	 * @param unread
	 */
	public void markUnreadPushMessage(PushMessage msg, boolean unread) {
		ContentValues val = new ContentValues();
		val.put("unread", unread ? 1 : 0);
		// Matches on the message id column rather than the row key, so every stored copy of that
		// id changes; the id is bound as text and still matches the INTEGER column through
		// SQLite's affinity.
		mDb.update(PUSH_MSG_TABLE, val, "id = ?", new String[]{msg.getId() + ""});		
	}
	
	/**
	 * removePushMessage
	 * @param msg
	 */
	public void removePushMessage(PushMessage msg) {
		// Removes every row carrying this message id.
		mDb.delete(PUSH_MSG_TABLE, "id = ?", new String[]{msg.getId() + ""});
	}
	
	/**
	 * del all PushMessage
	 * @return
	 */
	public int deletePUSH_MSG_TABLE() {
		// Clears all push messages, read and unread.
		return mDb.delete(PUSH_MSG_TABLE, null, null);
	}
	
	public void insertCART_MANAGER(HashMap<String, Basket> map) {
		if (map != null) {
			ContentValues val = new ContentValues();
			// The map is serialized before the old row is deleted. A null map is skipped, so the
			// stored cart is left unchanged.
			val.put("cart_map", CommonUtil.serialize(map));
			// The table keeps one row: the map saved last.
			mDb.delete(CART_MANAGER_TABLE, null, null);
			mDb.insert(CART_MANAGER_TABLE, null, val);
		}
	}
	
	public HashMap<String, Basket> getCART_MANAGER() {
		HashMap<String, Basket> map = null;
		Cursor cur = null;

		try {
			// If several rows exist the loop keeps the map from the last one; returns null when
			// the table is empty or reading or deserializing fails.
			cur = mDb.query(CART_MANAGER_TABLE, new String[] { "cart_map" }, null, null, null, null, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					byte[] da = cur.getBlob(0);
					map = (HashMap<String, Basket>) CommonUtil.deserialize(da);
				} while (cur.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
		}
		return map;
	}
}
