/*
 * Stores one name per sku in table NAME, using a database the caller passes in.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Table NAME: the name given to a sku.
 */
class NameTable {

    /**
     * Replaces the sku's name.
     */
    public long insert(String sku, String name, SQLiteDatabase db) {
        // Deleting first keeps at most one row per sku while names are written only here; insert
        // returns the new row id, or -1 on failure.
        db.delete("NAME", "SKU=?", new String[]{sku});
        ContentValues values = new ContentValues();
        values.put("SKU", sku);
        values.put("NAME", name);
        return db.insert("NAME", null, values);
    }

    public String queryName(String sku, SQLiteDatabase db) {
        String name = null;
        Cursor cursor = db.rawQuery("SELECT NAME FROM NAME WHERE SKU=?", new String[]{sku});
        // Only the first matching row is read; null means the sku has no name.
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        cursor.close();
        return name;
    }

    public void deleteAll(SQLiteDatabase db) {
        db.delete("NAME", null, null);
    }
}
