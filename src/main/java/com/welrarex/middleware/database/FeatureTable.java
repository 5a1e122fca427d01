package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureBatch;
import com.welrarex.middleware.bean.FeatureRecord;
import com.welrarex.middleware.bean.NameInfo;
import com.welrarex.middleware.core.CoreConfig;
import com.welrarex.middleware.core.ModelManager;
import com.welrarex.middleware.utils.CryptoUtils;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middlewareInterface.bean.FeatureInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Feature table
 */
class FeatureTable {

    /**
     * Insert recognized feature
     *
     * @param sku      sku
     * @param feature  feature string
     * @param score    score
     * @param database database
     * @return feature id
     */
    public long insert(String sku, String feature, float score, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("CATEGORY", sku);
        values.put("FEATURE", feature);
        values.put("SCORES", score);
        values.put("VERSION", ModelManager.getInstance().getLatestVersion());
        values.put("TYPE", 0);
        // TYPE 0 marks these rows as the ones clearTable(true) removes. The returned row id is -1
        // if the insert fails.
        return database.insert("FRESH", null, values);
    }

    /**
     * Insert name feature
     *
     * @param sku      sku
     * @param feature  feature string
     * @param type     type
     * @param name     name
     * @param database database
     * @return feature id
     */
    public long insertNamed(String sku, String feature, int type, String name, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("CATEGORY", sku);
        values.put("FEATURE", feature);
        values.put("SCORES", 0.0f);
        values.put("VERSION", ModelManager.getInstance().getLatestVersion());
        values.put("TYPE", type);
        values.put("NAME", name);
        // TYPE is caller-chosen here. Rows of type 2 are the ones the named-feature queries and
        // deletes select.
        return database.insert("FRESH", null, values);
    }

    /**
     * Update feature
     *
     * @param id       feature id
     * @param feature  feature string
     * @param version  version
     * @param database database
     */
    public void updateFeature(String id, String feature, int version, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("FEATURE", feature);
        values.put("VERSION", version);
        database.update("FRESH", values, "ID=?", new String[]{id});
    }

    /**
     * Load features to MW in pages of 200
     *
     * @param database  database
     * @param batch     batch
     * @param total     total
     * @param startLine start line
     */
    public void queryFeatures(SQLiteDatabase database, FeatureBatch batch, int total, int startLine) {
        int page = 0;
        int solved = 0;
        int nextBatch = 0;
        // The loop reads pages until the number of rows read reaches total, or returns early on an
        // empty page when total exceeds the stored rows. For example, total 450 and startLine 0
        // read 200, 200 and 50 rows at offsets 0, 200 and 400.
        while (solved != total) {
            nextBatch = 200;
            if (solved + 200 > total) {
                nextBatch = total - solved;
            }
            Cursor cursor = database.rawQuery("SELECT CATEGORY,FEATURE,ID,SCORES,TYPE FROM FRESH WHERE VERSION = ? LIMIT ? OFFSET ?",
                    new String[]{Middleware.getInstance().getModelVersion(), String.valueOf(nextBatch), String.valueOf(page * 200 + startLine)});
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            // Rows whose feature fails to decode still count as read, so they are skipped rather
            // than read again.
            solved += cursor.getCount();
            while (!cursor.isAfterLast()) {
                String sku = cursor.getString(0);
                String feature = cursor.getString(1);
                String id = cursor.getString(2);
                float[] floats = CryptoUtils.parseFeature(feature);
                if (floats != null) {
                    batch.add(new FeatureRecord(sku, floats, id), cursor.getFloat(3), cursor.getInt(4));
                }
                cursor.moveToNext();
            }
            cursor.close();
            ++page;
        }
    }

    /**
     * Trim the features over the per-SKU limits
     */
    public void trimExcess(SQLiteDatabase database) {
        // Find SKUs which have too many fixed or dynamic features
        String sql = "SELECT A.ID,A.CATEGORY,A.SCORES,C.PATH FROM FRESH A LEFT JOIN (SELECT CATEGORY,SCORES FROM FRESH GROUP BY CATEGORY,SCORES Having (COUNT(CATEGORY) > %d AND SCORES=0.0) OR (count(CATEGORY) > %d and SCORES=1.0)) " +
                "B INNER JOIN PIC C ON A.CATEGORY = B.CATEGORY and A.SCORES = B.SCORES and C.FID = A.ID where B.CATEGORY IS NOT NULL ORDER BY A.CATEGORY,A.SCORES,A.ID DESC";
        // The first %d is the limit for dynamic features (SCORES 0.0) and the second is the limit
        // for fixed ones (SCORES 1.0). Only (SKU, score) groups over their limit are returned,
        // with the newest ID first within each group.
        Cursor cursor = database.rawQuery(String.format(sql, CoreConfig.dynamicFeatureMax, CoreConfig.fixedFeatureMax), null);
        String lastSKU = null;
        float lastScore = -1;
        int skuCounter = 0;
        // An empty result leaves the cursor after the last row, so the loop body never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String sku = cursor.getString(1);
            float score = cursor.getFloat(2);
            // Count per SKU
            if (!TextUtils.equals(sku, lastSKU) || score != lastScore) {
                lastSKU = sku;
                lastScore = score;
                skuCounter = 1;
            } else {
                ++skuCounter;
                // With a limit of 3 and group ids 9, 8, 7, 6, 5, the rows with ids 6 and 5 are
                // deleted, keeping the three newest.
                int max = score == 0 ? CoreConfig.dynamicFeatureMax : CoreConfig.fixedFeatureMax;
                if (skuCounter > max) {
                    // Delete one feature
                    String id = cursor.getString(0);
                    // The feature row, its picture row and the image file are removed together, so
                    // no picture is left pointing at a missing feature.
                    database.execSQL("DELETE FROM FRESH WHERE ID=?", new Object[]{id});
                    database.execSQL("DELETE FROM PIC WHERE FID=?", new Object[]{id});
                    FileUtils.deleteFile(cursor.getString(3));
                }
            }
            // Read next feature
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Delete sku
     *
     * @param sku SKU
     */
    public void deleteByCategory(SQLiteDatabase database, String sku) {
        database.delete("FRESH", "CATEGORY=?", new String[]{sku});
    }

    /**
     * Get the latest feature id
     *
     * @param sku sku
     * @return feature id
     */
    public String getLatestId(SQLiteDatabase database, String sku) {
        String id = null;
        // Sorting by ID descending makes the first row the highest id. The result is null when the
        // SKU has no rows.
        Cursor cursor = database.query("FRESH", new String[]{"ID"}, "CATEGORY=?",
                new String[]{sku}, null, null, "ID DESC");
        if (cursor.moveToFirst()) {
            id = cursor.getString(cursor.getColumnIndex("ID"));
        }
        cursor.close();
        return id;
    }

    /**
     * Delete feature
     *
     * @param id feature id
     */
    public void deleteById(SQLiteDatabase database, String id) {
        database.delete("FRESH", "ID=?", new String[]{id});
    }

    /**
     * Clear table
     *
     * @param keepPre  keep preset features, delete only type 0 features
     * @param database database
     */
    public void clearTable(boolean keepPre, SQLiteDatabase database) {
        if (keepPre) {
            // keepPre keeps every row whose TYPE is not 0, which includes the fixed (1) and named
            // (2) types.
            database.delete("FRESH", "TYPE=?", new String[]{String.valueOf(0)});
        } else {
            database.delete("FRESH", null, null);
        }
    }

    /**
     * Rename category
     *
     * @param database database
     * @param newSKU   new SKU
     * @param oldSKU   old SKU
     */
    public void renameCategory(SQLiteDatabase database, String newSKU, String oldSKU) {
        ContentValues values = new ContentValues();
        values.put("CATEGORY", newSKU);
        database.update("FRESH", values, "CATEGORY=?", new String[]{oldSKU});
    }

    /**
     * Count features
     *
     * @param database database
     * @return count
     */
    public int countFeatures(SQLiteDatabase database) {
        int count = 0;
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM FRESH", null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Load feature
     *
     * @param database database
     * @param id       feature id
     * @return feature
     */
    public String getFeature(SQLiteDatabase database, String id) {
        String feature = null;
        Cursor cursor = database.rawQuery("SELECT FEATURE FROM FRESH WHERE ID=?", new String[]{id});
        if (cursor.moveToFirst()) {
            feature = cursor.getString(0);
        }
        cursor.close();
        return feature;
    }

    /**
     * Delete name feature by category
     *
     * @param database database
     * @param sku      sku
     */
    public void deleteNamedByCategory(SQLiteDatabase database, String sku) {
        database.delete("FRESH", "CATEGORY=? AND TYPE=?", new String[]{sku, String.valueOf(2)});
    }

    /**
     * Load name info list
     *
     * @param database database
     * @return name info list
     */
    public List<NameInfo> getNameInfos(SQLiteDatabase database) {
        List<NameInfo> nameInfos = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT ID,NAME,CATEGORY FROM FRESH WHERE TYPE=?",
                new String[]{String.valueOf(2)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NameInfo nameInfo = new NameInfo();
            nameInfo.id = cursor.getString(0);
            nameInfo.name = cursor.getString(1);
            nameInfo.category = cursor.getString(1);
            nameInfo.sku = cursor.getString(2);
            nameInfos.add(nameInfo);
            cursor.moveToNext();
        }
        cursor.close();
        return nameInfos;
    }

    /**
     * Delete name features whose version differs from the latest model version
     */
    public void deleteStaleNamed(SQLiteDatabase database) {
        // Named rows from any other model version are removed, leaving only those matching the
        // latest version.
        database.delete("FRESH", "TYPE=? AND VERSION != ?",
                new String[]{String.valueOf(2), String.valueOf(ModelManager.getInstance().getLatestVersion())});
    }

    /**
     * Delete fixed features whose version differs from the latest model version
     */
    public void deleteStaleFixed(SQLiteDatabase database) {
        database.delete("FRESH", "TYPE=? AND VERSION != ?",
                new String[]{String.valueOf(1), String.valueOf(ModelManager.getInstance().getLatestVersion())});
    }

    /**
     * Load features of a SKU with their image paths
     *
     * @param database database
     * @param sku      sku
     * @return feature info list
     */
    public List<FeatureInfo> getFeatureInfos(SQLiteDatabase database, String sku) {
        List<FeatureInfo> featureInfoList = new ArrayList<>();
        // With the left join, a feature with no picture gets a null file, and a feature with
        // several picture rows appears once per picture.
        Cursor cursor = database.rawQuery("select A.ID,B.PATH,A.CATEGORY,A.SCORES from FRESH as A left join PIC as B ON A.ID = B.FID WHERE A.CATEGORY=?",
                new String[]{sku});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FeatureInfo featureInfo = new FeatureInfo();
            featureInfo.id = cursor.getString(0);
            featureInfo.file = cursor.getString(1);
            featureInfo.sku = cursor.getString(2);
            // A score of exactly 1 marks a fixed feature, reported here as fast.
            featureInfo.isFast = cursor.getFloat(3) == 1;
            featureInfoList.add(featureInfo);
            cursor.moveToNext();
        }
        cursor.close();
        return featureInfoList;
    }

    /**
     * Load fixed SKUs
     *
     * @param database database
     * @return SKUs
     */
    public List<String> getFixedSkus(SQLiteDatabase database) {
        List<String> skus = new ArrayList<>();
        String sql = "select CATEGORY from FRESH WHERE SCORES=? GROUP BY CATEGORY";
        // String.valueOf(1.0F) gives "1.0", matching the score stored for fixed features.
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(1.0F)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            skus.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return skus;
    }

    /**
     * Delete fixed features by SKU
     *
     * @param database database
     * @param sku      sku
     */
    public void deleteFixedBySku(SQLiteDatabase database, String sku) {
        // Delete picture records related to the fixed features
        Cursor cursor = database.rawQuery("select ID from FRESH WHERE SCORES=? AND CATEGORY=?",
                new String[]{String.valueOf(1.0F), sku});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(0);
            database.delete("PIC", "FID = ?", new String[]{id});
            cursor.moveToNext();
        }
        // The PIC rows must be deleted before the FRESH rows, because their FIDs are found through
        // the FRESH ids that the next statement deletes.
        cursor.close();
        // Delete SQL feature records
        database.delete("FRESH", "CATEGORY=? AND SCORES=?",
                new String[]{sku, String.valueOf(1.0F)});
    }

}
