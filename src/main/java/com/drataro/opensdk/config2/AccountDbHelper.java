/*
 * The helper creates the account database file with its single table the first time it is opened.
 * getTableName exposes the table name so callers can build their queries against it.
 */
package com.drataro.opensdk.config2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The account store's database: one table of accounts, keyed by id.
 */
public class AccountDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "accounts.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "account";

    public AccountDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // netType holds the integer value of a NetTypeEnum. The account name, the permission and
        // both keys are stored as text.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, perm TEXT, "
                + "publicKey TEXT, privateKey TEXT, netType INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getTableName() {
        return TABLE_NAME;
    }
}
