package com.welrarex.middleware.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.bean.RecordInfo;

/**
 * Table RECORD: recognition records.
 */
class RecordTable {

    public void deleteAll(SQLiteDatabase db) {
        db.delete("RECORD", null, null);
    }

    /**
     * Deletes the records whose TOP1 and ONLYONE flags ("1" or "0") are the ones given.
     */
    public void deleteRecords(SQLiteDatabase db, boolean seekTop1Picture, boolean saveOnlyOneRecord) {
        db.delete("RECORD", "TOP1=? AND ONLYONE=?", new String[]{seekTop1Picture ? "1" : "0", saveOnlyOneRecord ? "1" : "0"});
    }

    /**
     * Drops the table and creates it empty again.
     */
    public void dropAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS RECORD");
        db.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,COU TEXT,SUC TEXT,"
                + "MISS CHAR(1) DEFAULT 0,TOP1 TEXT,ONLYONE TEXT);");
    }

    /**
     * The newest record, or null when there is none.
     */
    public RecordInfo queryLast(SQLiteDatabase db) {
        RecordInfo info = null;
        Cursor cursor = db.rawQuery("SELECT ID,TIME,COU,SUC,MISS,TOP1,ONLYONE FROM RECORD ORDER BY ID DESC LIMIT 1", null);
        if (cursor.moveToFirst()) {
            info = new RecordInfo();
            info.id = cursor.getString(0);
            info.time = cursor.getString(1);
            info.count = cursor.getString(2);
            info.success = cursor.getString(3);
            info.miss = cursor.getString(4);
            info.top1 = cursor.getString(5);
            info.onlyOne = cursor.getString(6);
        }
        cursor.close();
        return info;
    }

    public void deleteBefore(String time, SQLiteDatabase db) {
        db.delete("RECORD", "TIME<?", new String[]{time});
    }
}
