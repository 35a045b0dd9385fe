/*
 * Stores wallet accounts in a SQLite table reached through AccountDbHelper, with one row per
 * account name and net type. Writes go through execSql, which catches and logs SQL errors, so
 * callers see failures only in the log. Before a private key is written it passes through
 * KeyCipher with the in-memory seed from ChainSettings, so setSeed must have run with a non-null
 * seed or insert and key-update calls write nothing. Reads return rows as stored, without
 * decrypting.
 */
package com.drataro.opensdk.config2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.drataro.opensdk.base.NetTypeEnum;
import com.drataro.opensdk.innerwallet.model.AccountData;
import com.drataro.opensdk.utils.KeyCipher;
import com.drataro.opensdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 用来管理用户账号数据的库
 */

public class AccountDatabase {

    /* 创建数据库 */
    private AccountDbHelper dbHelper;
    /**
     * Opened once in the constructor and reused by every query and write for the life of this
     * object.
     */
    private SQLiteDatabase database;


    public AccountDatabase(Context context) {
        dbHelper = new AccountDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * A null or empty statement is ignored, and any exception from execSQL is printed and logged
     * rather than rethrown.
     */
    private void execSql(String sql, Object[] bindArgs) {
        if (TextUtils.isEmpty(sql)) {
            return;
        }
        log("log  execSQL: " + sql + " exception ");
        try {
            database.execSQL(sql, bindArgs);
        } catch (Exception e) {
            e.printStackTrace();
            log("execSQL: " + sql + " exception " + e.getMessage());
        }
    }

    private void log(String msg) {
        Logger.log("DataManager", msg);
    }

    /**
     * Rejects a null account, or one missing its perm, account name, public key or private key.
     * Otherwise it accepts only when the selected chain id is 4 (EOS family) or 6 (BOS family).
     */
    private boolean isDataAvailable(Context context, AccountData accountData) {
        if (accountData == null) {
            log("isDataAvailable: accountData null");
            return false;
        }
        if (TextUtils.isEmpty(accountData.getPerm())
                || TextUtils.isEmpty(accountData.getAccount())
                || TextUtils.isEmpty(accountData.getKey())
                || TextUtils.isEmpty(accountData.getPk())) {
            log("isDataAvailable: param error " + accountData.getAccount());
            return false;
        }
        int chainId = ChainSettings.getInstance().getChainId(context);
        return chainId == 4 || chainId == 6;
    }

    /**
     * 根据账户名和网络类型找到账户信息
     */
    public AccountData queryAccount(Context context, String account, NetTypeEnum netId) {
        // Scans every row through queryAllAccounts and returns the first one whose name matches
        // (null-safe compare) and whose net type is the same enum constant, or null when none
        // matches.
        log("queryAccount account " + account);
        List<AccountData> accountDataList = queryAllAccounts(context);
        for (AccountData accountData : accountDataList) {
            if (TextUtils.equals(account, accountData.getAccount()) && netId == accountData.getNetType()) {
                return accountData;
            }
        }
        return null;
    }

    /**
     * 遍历本地所有账户信息
     */
    public List<AccountData> queryAllAccounts(Context context) {
        List<AccountData> accountDataList = new ArrayList<>();
        // Column names here must match the table created by AccountDbHelper. publicKey fills key
        // and privateKey fills pk, still in stored form, which may be encrypted.
        Cursor cursor = database.rawQuery("select * from " + dbHelper.getTableName(), null);
        while (cursor.moveToNext()) {
            AccountData accountData = new AccountData();
            accountData.setId(cursor.getLong(cursor.getColumnIndex("id")));
            accountData.setAccount(cursor.getString(cursor.getColumnIndex("account")));
            accountData.setPerm(cursor.getString(cursor.getColumnIndex("perm")));
            accountData.setKey(cursor.getString(cursor.getColumnIndex("publicKey")));
            accountData.setPk(cursor.getString(cursor.getColumnIndex("privateKey")));
            accountData.setNetType(NetTypeEnum.typeOfValue(cursor.getInt(cursor.getColumnIndex("netType"))));
            accountDataList.add(accountData);
        }
        cursor.close();
        log("queryAllAccounts: " + accountDataList.size());
        return accountDataList;
    }

    /**
     * 完成对用户的添加或覆盖
     *
     * @param accountData
     */
    public void addOrReplaceAccount(Context context, AccountData accountData) {
        // Each early return below happens before setTransactionSuccessful, so endTransaction rolls
        // back. Because execSql catches SQL errors, a failed statement still lets the transaction
        // be marked successful.
        database.beginTransaction();
        try {
            if (!isDataAvailable(context, accountData)) {
                return;
            }
            // The existing row is looked up under the account's own net type, the one a new row is
            // inserted with.
            AccountData repeatAccountData = queryAccount(context, accountData.getAccount(), accountData.getNetType());
            String realSeed = ChainSettings.getInstance().getSeed();
            String realPrivateKey = accountData.getPk();
            // A null seed aborts the write and an empty seed stores the private key as given. Any
            // other seed encrypts it, e.g. seed "s1" stores KeyCipher.encrypt(context, pk, "s1").
            if (realSeed == null) {
                log("addorreplace seed null ");
                return;
            }
            if (!TextUtils.isEmpty(realSeed)) {
                realPrivateKey = KeyCipher.encrypt(context, realPrivateKey, realSeed);
            }
            String sql = null;
            Object[] bindArgs = null;
            // With no match, a new row is inserted with all five fields. With a match, only the
            // public key, private key and perm are updated by the found id, leaving name and net
            // type unchanged.
            if (repeatAccountData == null) {
                sql = "INSERT INTO " + dbHelper.getTableName() + " (" + "account" + ", " + "perm" + ", " + "publicKey" + ", " + "privateKey" + ", " + "netType" +
                        ") values(?, ?, ?, ?, ?)";
                bindArgs = new Object[]{accountData.getAccount(), accountData.getPerm(), accountData.getKey(), realPrivateKey,
                        String.valueOf(accountData.getNetType().getValue())};
            } else {
                sql = "update " + dbHelper.getTableName() + " set " + "publicKey" + "=?, " + "privateKey" + "=?, " + "perm"
                        + "=? where " + "id" + "=?";
                bindArgs = new Object[]{accountData.getKey(), realPrivateKey, accountData.getPerm(),
                        String.valueOf(repeatAccountData.getId())};
            }
            log("addorreplace account " + sql);
            execSql(sql, bindArgs);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            log("addorreplace account error" + ex.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 删除缓存的钱包账号
     */
    public void deleteAccount(String account, NetTypeEnum netTypeEnum) {
        log("delete: " + account);
        // Removes every row with this name under the given net type; rows for the same name on
        // other nets stay.
        String sql = "delete from " + dbHelper.getTableName() + " where " + "account" + " = ? and netType=?";
        execSql(sql, new Object[]{account, String.valueOf(netTypeEnum.getValue())});
    }

    /**
     * Rewrites only the privateKey column of the row whose id comes from accountData, so that id
     * must come from a row read back by queryAllAccounts or queryAccount.
     */
    public void updateAccountPrivateKey(Context context, AccountData accountData) {
        if (accountData == null) {
            log("update: accountData null");
            return;
        }
        String realSeed = ChainSettings.getInstance().getSeed();
        String realPrivateKey = accountData.getPk();
        // Uses the same seed rule as addOrReplaceAccount: null aborts, empty leaves the key
        // unencrypted, and any other value encrypts it.
        if (realSeed == null) {
            log("update seed error");
            return;
        }
        if (!TextUtils.isEmpty(realSeed)) {
            realPrivateKey = KeyCipher.encrypt(context, realPrivateKey, realSeed);
        }
        String sql = "update " + dbHelper.getTableName() + " set " + "privateKey" + "=? where " + "id" + "=?";
        execSql(sql, new Object[]{realPrivateKey, String.valueOf(accountData.getId())});
    }
}
