/*
 * Keeps the registered accounts in one SQLite table keyed by account id, with the cell number
 * beside each. addConsumer writes to it, and the readers either look up one account, list ids in
 * registration order or count rows. Each call opens the helper's database itself, so callers need
 * only a Context.
 */
package pk.com.fenririx.gasiscash;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/* The accounts registered on this phone */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String TABLE_CONSUMERS = "consumers";

    public DatabaseHandler(Context context) {
        // Database file gasiscash.db at version 1; onCreate runs only when the file doesn't exist
        // yet.
        super(context, "gasiscash.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CONSUMERS + " (acctid TEXT PRIMARY KEY, cellno TEXT)");
    }

    /**
     * With this empty, raising the version leaves the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /* Registers the consumer, or gives an account registered before its new cell number */
    public void addConsumer(Consumer consumer) {
        ContentValues values = new ContentValues();
        values.put("acctid", consumer.accountId);
        values.put("cellno", consumer.getCellNo());
        // CONFLICT_REPLACE deletes the row with the same acctid and inserts a new one, so the
        // account gets a new rowid and lists after the others.
        getWritableDatabase().insertWithOnConflict(TABLE_CONSUMERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Consumer getConsumer(String accountId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT cellno FROM " + TABLE_CONSUMERS + " WHERE acctid = ?", new String[] { accountId })) {
            // No matching row gives null rather than a Consumer.
            return cursor.moveToFirst() ? new Consumer(accountId, cursor.getString(0)) : null;
        }
    }

    public List<String> getConsumerList() {
        List<String> accountIds = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT acctid FROM " + TABLE_CONSUMERS + " ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                accountIds.add(cursor.getString(0));
            }
        }
        return accountIds;
    }

    public int getConsumerCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_CONSUMERS);
    }
}
