/*
 * Keeps the PIC table in step with the feature rows and with the picture files on disk. Pictures
 * split into a dynamic set and a fixed set by the SCORES of the FRESH row their FID joins to. Each
 * set is capped per sku by CoreConfig.dynamicPicMax or CoreConfig.fixedPicMax. insert trims one
 * sku before adding its row, while trimAll sweeps every sku, and both delete the file together
 * with the row. The read methods join PIC to FRESH the same way, so a picture whose feature row is
 * gone is left out of them.
 */
package com.welrarex.middleware.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.PictureInfo;
import com.welrarex.middleware.core.CoreConfig;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PictureTable {

    /**
     * 修剪多余的图片
     * 如果同一个sku下的图片数量超过了最大值，则删除该sku下所有的多余的图片
     *
     * @param db
     * @param excessPictures
     * @param maxPictures
     */
    private void trimExcess(SQLiteDatabase db, Cursor excessPictures, int maxPictures) {
        // A null cursor is tolerated. Otherwise the cursor is closed at the end, so callers must
        // not reuse it.
        if (excessPictures == null)
            return;
        int count = 0;
        String lastSku = null;
        // Rows come grouped by sku with the highest ID first, and counting restarts at 1 for each
        // new sku, so the first maxPictures rows of each sku are kept. With a cap of 3 and five
        // rows for one sku, the rows counted 4 and 5 are deleted.
        for (excessPictures.moveToFirst(); !excessPictures.isAfterLast(); excessPictures.moveToNext()) {
            String sku = excessPictures.getString(2);
            if (!TextUtils.equals(sku, lastSku)) {
                lastSku = sku;
                count = 1;
            } else {
                count++;
                if (count > maxPictures) {
                    // The row is removed by PIC.ID and the file by its stored path; the feature
                    // row it pointed to stays.
                    db.delete("PIC", "ID=?", new String[]{excessPictures.getString(0)});
                    FileUtils.deleteFile(excessPictures.getString(1));
                }
            }
        }
        excessPictures.close();
    }

    /**
     * @param db
     * @param fixedOrDynamic "0.0" = 动态， "1.0" = 固定
     * @param maxPictures 每个sku允许的最大图片数量
     * @return 动态/固定图片，按sku排序，同一sku内按ID倒序
     */
    private Cursor queryExcess(SQLiteDatabase db, String fixedOrDynamic, int maxPictures){
        // None of subquery B's columns are read or filtered on, so rows come back for every sku in
        // the chosen set. The per-sku cap is applied while iterating in trimExcess.
        return db.rawQuery("select A.ID,A.PATH,A.SKU from PIC AS A LEFT JOIN "
                        + "(SELECT A1.SKU FROM PIC A1 INNER JOIN FRESH F1 ON A1.FID = F1.ID WHERE F1.SCORES=? GROUP BY SKU HAVING COUNT(SKU) > ?) "
                        + "AS B ON A.SKU = B.SKU LEFT JOIN FRESH D ON D.ID = A.FID WHERE D.SCORES=? ORDER BY A.SKU,A.ID DESC",
                new String[]{fixedOrDynamic, String.valueOf(maxPictures), fixedOrDynamic});
    }


    /**
     * 插入图片
     *
     * @param sku：产品PLU
     * @param imgPath：图片路径
     * @param scores:   为0.0时，为动态特征；为1.0时，为固定特征
     */
    public void insert(String sku, String fid, String imgPath, SQLiteDatabase db, float scores) {
        // Trimming before the insert leaves room for the new row; trimSku decides how many rows
        // stay.
        trimSku(db, sku, scores);

        ContentValues cv = new ContentValues();
        cv.put("PATH", imgPath);
        cv.put("SKU", sku);
        cv.put("FID", fid);
        db.insert("PIC", null, cv);
    }

    /**
     * 查询特征集合中的所有的图片
     */
    public List<PictureInfo> queryPictures(SQLiteDatabase db, boolean isAllVersion) {
        List<PictureInfo> items = new ArrayList<>();
        int page = 0;
        while (true) {
            String query = "SELECT SKU,PATH,SCORES,FID FROM PIC INNER JOIN FRESH ON PIC.FID=FRESH.ID";
            if (isAllVersion) {
                query += " LIMIT ? OFFSET ?";
            }else{
                query += " WHERE FRESH.VERSION != ? LIMIT ? OFFSET ?";
            }
            String[] params = null;
            if (isAllVersion) {
                // Reads pages of 500 rows: page 0 starts at offset 0, page 1 at offset 500, and so
                // on.
                params = new String[]{"500", String.valueOf(page * 500)};
            } else {
                // Filters out pictures whose feature VERSION equals the current model version.
                params = new String[]{Middleware.getInstance().getModelVersion(), "500", String.valueOf(page * 500)};
            }
            Cursor cursor = db.rawQuery(query, params);
            // An empty page ends the loop and returns everything gathered so far, so an empty join
            // gives an empty list.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return items;
            }
            while (!cursor.isAfterLast()) {
                PictureInfo picture = new PictureInfo();
                picture.setSku(cursor.getString(0));
                picture.setPath(cursor.getString(1));
                picture.setScores(cursor.getFloat(2));
                picture.setFid(cursor.getString(3));
                items.add(picture);
                cursor.moveToNext();
            }
            ++page;
            cursor.close();
        }
    }

    /**
     * 根据特征ID（根据PIC表的FID列）获取图片的存储路径
     *
     * @param fid 特征ID
     * @return 图片的本地存储路径
     */
    public String getPath(SQLiteDatabase db, String fid) {
        // If several PIC rows share the FID, the first row the query returns wins; the result is
        // null when none match.
        Cursor cursor = db.rawQuery("select PATH from PIC where FID=?", new String[]{fid});
        String path = null;
        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
            path = cursor.getString(0);
        }
        cursor.close();
        return path;
    }

    /**
     * 根据产品PLU，删除图片
     *
     * @param plu：产品PLU
     */
    public void deleteBySku(SQLiteDatabase db, String plu) {
        db.delete("PIC", "SKU=?", new String[]{plu});
    }

    /**
     * 根据特征ID删除图片
     *
     * @param fid：特征ID
     */
    public void deleteByFid(SQLiteDatabase db, String fid) {
        db.delete("PIC", "FID=?", new String[]{fid});
    }

    /**
     * 该方法会删除数据库中的全部图片
     */
    public void deleteAll(SQLiteDatabase db) {
        db.delete("PIC", null, null);
    }

    /**
     * 修剪该sku下多余的图片
     *
     * @param db:各种操作所用的数据库
     * @param score:为 0.0 时，修剪动态图片集；为 1.0 时，修剪固定图片集
     * @param sku:需要修剪的产品PLU
     */
    void trimSku(SQLiteDatabase db, String sku, float score) {
        // Only pictures whose feature SCORES text equals String.valueOf(score), that is "0.0" or
        // "1.0", are considered.
        Cursor cursor = db.rawQuery("SELECT FID,PATH FROM PIC INNER JOIN FRESH ON PIC.FID=FRESH.ID " +
                "WHERE PIC.SKU=? AND FRESH.SCORES=? ORDER BY PIC.FID DESC", new String[]{sku, String.valueOf(score)});
        // Any score other than 0.0f uses the fixed cap.
        int max = score == 0.0f ? CoreConfig.dynamicPicMax : CoreConfig.fixedPicMax;
        // Starting before the first row, move(max) lands on row max-1, so max-1 rows are kept and
        // the rest are deleted. With max 5 and 7 rows, rows 5 to 7 are removed, and the insert
        // that follows brings the sku back to 5. With fewer than max rows, the cursor passes the
        // end and nothing is deleted.
        cursor.move(max);
        while (!cursor.isAfterLast()) {
            String path = cursor.getString(1);
            String fid = cursor.getString(0);
            FileUtils.deleteFile(path);
            // Deletes by FID, so every PIC row sharing that feature id goes, not only the row at
            // the cursor.
            db.delete("PIC", "FID=?", new String[]{fid});
            cursor.moveToNext();
        }
        cursor.close();
    }

    public Map<String, Boolean> getScoreMap(SQLiteDatabase db) {
        Map<String, Boolean> scoreMap = new HashMap<>();
        Cursor cursor = db.rawQuery("select PATH,SCORES from PIC INNER JOIN FRESH ON PIC.FID=FRESH.ID", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String path = cursor.getString(0);
            if (!TextUtils.isEmpty(path)) {
                // Keyed by file name alone, so two paths with the same name share one entry and
                // the later row wins; true marks a fixed picture.
                scoreMap.put(new File(path).getName(), cursor.getFloat(1) == 1.0f);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return scoreMap;
    }

    /**
     * 修剪所有多余的图片
     */
    public void trimAll(SQLiteDatabase db) {
        // Trims the dynamic set first, then the fixed set, each with its own cap. Called from
        // FeatureDatabase.trimToLimits, both run inside that method's transaction.
        trimExcess(db, queryExcess(db, "0.0", CoreConfig.dynamicPicMax), CoreConfig.dynamicPicMax);
        trimExcess(db, queryExcess(db, "1.0", CoreConfig.fixedPicMax), CoreConfig.fixedPicMax);
    }
}
