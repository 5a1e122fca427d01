/*
 * Keeps a copy of the bundled pre.db asset in the app's external AI_temp folder and opens it on
 * request. init must run first: it stores the Context that openDatabase needs. It also copies the
 * asset again whenever the file's MD5 differs from BuildConfig.preLearnMd5.
 */
package com.welrarex.middleware.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.utils.CryptoUtils;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;

public class PreDatabase {
    private static PreDatabase instance;
    private Context context;

    private PreDatabase() {}

    public static PreDatabase getInstance() {
        if (instance == null) {
            instance = new PreDatabase();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        File file = new File(context.getExternalFilesDir("AI_temp"),"pre.db");
        String md5 = CryptoUtils.fileMd5(file);
        if (!TextUtils.equals(md5, BuildConfig.preLearnMd5)) {
            FileUtils.copyAsset(context, "pre.db", file.getPath());
        }
    }

    public SQLiteDatabase openDatabase() {
        File file = new File(context.getExternalFilesDir("AI_temp"), "pre.db");
        if (file.exists()) {
            // Opens the file read-write, and the caller closes the returned database; a null
            // result means the file is absent.
            return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        return null;
    }
}
