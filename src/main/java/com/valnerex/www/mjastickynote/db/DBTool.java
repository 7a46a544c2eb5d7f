/*
 * Wraps one DbOpenHelper, built on the application context, behind a lazily created shared
 * instance; each call fetches the writable database from the helper. Callers own the cursors it
 * returns and must close them.
 */
package com.valnerex.www.mjastickynote.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Thin helper over DbOpenHelper. Every query cursor comes back already on its first row.
 */
public class DBTool {
    public static DBTool instance = null;
    private DbOpenHelper helper;

    public static DBTool getInstance(Context context) {
        if (instance == null)
            instance = new DBTool(context);
        return instance;
    }

    public DBTool(Context context) {
        helper = new DbOpenHelper(context.getApplicationContext());
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    //查询，返回的游标已移到第一行
    public Cursor queryData2Cursor(String sql, String[] args) {
        Cursor cursor = db().rawQuery(sql, args);
        // moveToFirst returns false on an empty result and the cursor is returned anyway, so
        // callers must check getCount before reading.
        cursor.moveToFirst();
        return cursor;
    }

    public long insertData(String table, ContentValues values) {
        // Throws on failure instead of returning -1 the way insert does.
        return db().insertOrThrow(table, null, values);
    }

    public int updataData(String table, ContentValues values, String where) {
        // No where arguments are bound, so values must be written into the where text itself; a
        // null where updates every row.
        return db().update(table, values, where, null);
    }

    public void deleteDataBySql(String sql, Object... args) {
        db().execSQL(sql, args);
    }

    public void updateDataBySql(String sql, Object... args) {
        db().execSQL(sql, args);
    }

    //该表最新插入的ID（关闭后或在另一个DBTool上调用也有效）
    public int GetLastInsertID(String table) {
        // The table name is concatenated into the SQL, so it must be a fixed table name, never
        // user text.
        Cursor cursor = queryData2Cursor("select max(ID) from " + table, null);
        int id = cursor.getCount() > 0 ? cursor.getInt(0) : 0;
        cursor.close();
        return id;
    }

    public void close() {
        helper.close();
    }
}
