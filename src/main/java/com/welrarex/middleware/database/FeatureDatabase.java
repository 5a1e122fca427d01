/*
 * Wraps one SQLite file, middleware.db, and routes every public call to one of four table helpers,
 * passing each one the database that the nested helper opens on demand. Callers set up the shared
 * instance with init and then fetch it with getInstance. The helper's Context is also what
 * clearAll uses to reach the picture backup folder. Only trimToLimits and addFeature group their
 * steps in a transaction; the other multi-step methods run each delegated call on its own. The
 * nested helper creates the version 12 schema for new installs and upgrades older files step by
 * step.
 */
package com.welrarex.middleware.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrarex.middleware.bean.FeatureBatch;
import com.welrarex.middleware.bean.NameInfo;
import com.welrarex.middleware.bean.PictureInfo;
import com.welrarex.middleware.bean.RecordInfo;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middlewareInterface.bean.FeatureInfo;

import java.util.List;
import java.util.Map;

public class FeatureDatabase {
    /**
     * Set once by init; getInstance returns null until init has run.
     */
    private static FeatureDatabase instance;
    private DatabaseHelper helper;
    private final PictureTable pictureTable;
    private final FeatureTable featureTable;
    private final RecordTable recordTable;
    private final NameTable nameTable;

    public static FeatureDatabase getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Later init calls keep the first instance and ignore the Context they are given.
        if (instance == null) {
            instance = new FeatureDatabase(context);
        }
    }

    /**
     * The table helpers hold no database of their own; each one receives the database as an
     * argument on every call.
     */
    public FeatureDatabase(Context context) {
        helper = new DatabaseHelper(context);
        featureTable = new FeatureTable();
        pictureTable = new PictureTable();
        recordTable = new RecordTable();
        nameTable = new NameTable();
    }

    public void close() {
        helper.close();
    }

    /**
     * 修剪超出上限的特征和图片
     */
    public void trimToLimits() {
        // The two trims share one transaction. If either throws, the exception is printed
        // and both are rolled back.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            featureTable.trimExcess(db);
            pictureTable.trimAll(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * 清空特征表
     */
    public void clearFeatures() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Passes true here, while clearAll passes false; FeatureTable decides what the flag means.
        featureTable.clearTable(true, db);
    }

    /**
     * 清空图片表
     */
    public void clearPictures() {
        SQLiteDatabase db = helper.getWritableDatabase();
        pictureTable.deleteAll(db);
    }

    /**
     * 清空所有表
     */
    public void clearAll() {
        // Clears features, pictures and names but leaves RECORD untouched. The steps share no
        // transaction, so a failure partway through leaves the earlier tables already cleared.
        SQLiteDatabase db = helper.getWritableDatabase();
        featureTable.clearTable(false, db);
        pictureTable.deleteAll(db);
        nameTable.deleteAll(db);
        // Removes the picture backup folder under the app's external files directory, then
        // recreates it empty so later picture writes have a target. Upgrade step 12 writes this
        // same folder name into stored paths.
        FileUtils.deleteDirectory(helper.context.getExternalFilesDir(null).getPath() + "/" + "AI_Pic_Backup");
        FileUtils.mkdirs(helper.context.getExternalFilesDir("AI_Pic_Backup").getPath());
    }

    public void deleteSku(String sku) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Feature rows are matched on CATEGORY and picture rows on SKU, both with the same sku
        // string.
        featureTable.deleteByCategory(db, sku);
        pictureTable.deleteBySku(db, sku);
    }

    public void deleteNamedFeaturesBySku(String sku) {
        SQLiteDatabase db = helper.getWritableDatabase();
        featureTable.deleteNamedByCategory(db, sku);
    }

    public void deleteFeatureById(String fid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        featureTable.deleteById(db, fid);
        // The feature row goes first, then the picture rows keyed by the same id; nothing wraps
        // the two deletes.
        pictureTable.deleteByFid(db, fid);
    }

    public String getLatestFeatureId(String plu) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return featureTable.getLatestId(db, plu);
    }


    public void deleteStaleFixedFeatures() {
        SQLiteDatabase db = helper.getWritableDatabase();
        featureTable.deleteStaleFixed(db);
    }

    public void deleteStaleNamedFeatures() {
        SQLiteDatabase db = helper.getWritableDatabase();
        featureTable.deleteStaleNamed(db);
    }

    public void deleteFeatureAndPicture(String fid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The feature row goes too: the loader has no cap, so a kept row would come back.
        featureTable.deleteById(db, fid);
        // The path must be read while the PIC row still exists. Swapping this line with the next
        // would find no row, and null would be passed to deleteFile.
        FileUtils.deleteFile(pictureTable.getPath(db, fid));
        pictureTable.deleteByFid(db, fid);
    }

    /**
     * <p> 添加特征
     * <p> 该操作会在插入特征表后，立即插入相应到图片表中。
     * <p> 在图片表中插入图片前，会删除该固定/动态集合中多余的图片
     *
     * @param sku：产品PLU
     * @param imgPath：图片路径
     * @param featureData：特征数据
     * @param scores：为0.0时，为动态特征；为1.0时，为固定特征
     * @return 插入的特征ID，插入特征失败时为 -1
     */
    public long addFeature(String sku, String imgPath, String featureData, float scores) {
        // The feature row and its picture row commit together. Any exception is printed, rolls
        // both back and gives -1.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        long result = -1;
        try {
            // The returned row id becomes the picture's FID as text, which is how PIC rows join
            // back to FRESH.ID.
            result = featureTable.insert(sku, featureData, scores, db);
            // The insert first trims this sku's fixed or dynamic pictures, chosen by scores, so
            // the new picture lands in a set already cut to size.
            pictureTable.insert(sku, String.valueOf(result), imgPath, db, scores);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Reset so that a failure thrown by the picture insert does not report the id of a
            // feature row the rollback has removed.
            result = -1;
        }finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * 添加指定类型的特征
     *
     * @param sku：产品PLU
     * @param name：特征名称
     * @param featureData：特征数据
     */
    public long addNamedFeature(String sku, String name, String featureData) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The name row and the feature row are written separately, with no transaction around
        // them.
        nameTable.insert(sku,name,db);
        // Type 2 marks a user-made feature, per the TYPE column note in onCreate.
        return featureTable.insertNamed(sku, featureData, 2, name, db);
    }

    public SQLiteDatabase getWritableDb() {
        return helper.getWritableDatabase();
    }

    /**
     * 更新特征数据及其版本
     *
     * @param fid：数据id
     * @param version：版本
     */
    public void updateFeature(String fid, String featureData, int version) {
        featureTable.updateFeature(fid, featureData, version, getWritableDb());
    }

    /**
     * 返回总特征数量
     */
    public int countFeatures() {
        return featureTable.countFeatures(helper.getReadableDatabase());
    }

    public void queryFeatures(FeatureBatch batch, int count, int offset) {
        // Fills the caller's batch in place rather than returning a result; count and offset
        // select the page of rows.
        featureTable.queryFeatures(helper.getReadableDatabase(), batch, count, offset);
    }

    public List<PictureInfo> queryPictures(boolean all) {
        // With all set to true, pictures of every model version are returned; with false, those
        // whose feature VERSION equals the current model version are dropped.
        return pictureTable.queryPictures(helper.getReadableDatabase(), all);
    }

    public Map<String, Boolean> getPictureScores() {
        // Keys are bare file names, not full paths.
        return pictureTable.getScoreMap(helper.getReadableDatabase());
    }


    public String getFeatureData(String fid) {
        return featureTable.getFeature(helper.getReadableDatabase(), fid);
    }

    public String getPicturePath(String fid) {
        return pictureTable.getPath(helper.getReadableDatabase(), fid);
    }

    public void deleteAllRecords() {
        recordTable.deleteAll(helper.getWritableDatabase());
    }

    public void clearRecords(boolean seekTop1Picture, boolean saveOnlyOneRecord) {
        recordTable.deleteRecords(helper.getWritableDatabase(), seekTop1Picture, saveOnlyOneRecord);
    }

    public void clearRecordTable() {
        recordTable.dropAll(helper.getWritableDatabase());
    }

    public RecordInfo getRecord() {
        return recordTable.queryLast(helper.getReadableDatabase());
    }

    public void deleteRecordsBefore(String time) {
        recordTable.deleteBefore(time, helper.getWritableDatabase());
    }

    public void updatePlu(String newPlu, String oldPlu, boolean clearExistPictures) {
        featureTable.renameCategory(helper.getWritableDatabase(), newPlu, oldPlu);
    }

    public List<NameInfo> getNames() {
        return featureTable.getNameInfos(helper.getWritableDatabase());
    }

    public List<FeatureInfo> getFeatures(String sku) {
        return featureTable.getFeatureInfos(helper.getReadableDatabase(), sku);
    }


    public List<String> getFastLearnList() {
        return featureTable.getFixedSkus(helper.getReadableDatabase());
    }

    public void deleteFastLearn(String plu) {
        featureTable.deleteFixedBySku(helper.getWritableDatabase(), plu);
    }

    public String getName(String sku) {
        return nameTable.queryName(sku, helper.getReadableDatabase());
    }

    /**
     * Opens middleware.db at schema version 12. SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade for a file with a lower stored version.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Package-visible so that clearAll can reach the external files directory.
         */
        Context context;

        public DatabaseHelper(Context context) {
            super(context, "middleware.db", null, 12);
            this.context = context;
        }

        /**
         * 类型类型的值如下：0=sdk自动生成的动态特征，1=自动生成的固定特征，2=用户自制的特征
         *
         * @param db
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // FRESH holds the feature rows. SCORES is text, so PictureTable compares it with the
            // strings "0.0" and "1.0".
            db.execSQL("CREATE TABLE FRESH(ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "FEATURE TEXT," +
                    "CATEGORY TEXT," +
                    "SCORES TEXT," +
                    "TIME TEXT," +
                    "VERSION INTEGER DEFAULT 0," +
                    "TYPE INTEGER DEFAULT 0," +//类型类型的值如下：0=sdk自动生成的动态特征，1=自动生成的固定特征，2=用户自制的特征
                    "NAME TEXT);"//一般为空，type等于2时，sdk会根据名字区分自制特征是否存在
            );
            // PIC links each picture file to a feature through FID, a text column holding the
            // FRESH.ID value.
            db.execSQL("CREATE TABLE PIC(ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "PATH TEXT," +
                    "SKU TEXT," +
                    "FID TEXT," +
                    "UPLOAD CHAR(1) DEFAULT 1);");
            db.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "TIME TEXT," +
                    "COU TEXT," +
                    "SUC TEXT," +
                    "MISS CHAR(1) DEFAULT 0," +
                    "TOP1 TEXT," +
                    "ONLYONE TEXT);");
            // SKU is the primary key, so there is at most one name row per sku.
            db.execSQL("CREATE TABLE NAME(SKU TEXT PRIMARY KEY,NAME TEXT);");
        }

        /**
         * Each check tests oldVersion alone, so every step above the stored version runs, in
         * order. A file at version 9, for example, gets the steps for 10, 11 and 12.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 3) {
                // Creates RECORD with only its first columns. The steps for 7 and 8 add MISS, TOP1
                // and ONLYONE, so an upgraded table ends with the same columns onCreate makes.
                db.execSQL("CREATE TABLE RECORD(ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "TIME TEXT," +
                        "COU TEXT," +
                        "SUC TEXT);");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE 'PIC' ADD 'FID' TEXT");
            }
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE 'FRESH' ADD 'TIME' TEXT");
            }
            if (oldVersion < 6) {
                // Unlike the other steps, a failure here is printed and the upgrade goes on to the
                // later steps.
                try {
                    db.execSQL("ALTER TABLE 'FRESH' ADD 'VERSION' INTEGER DEFAULT 0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE 'RECORD' ADD 'MISS' CHAR(1) DEFAULT 0");
            }
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE 'RECORD' ADD 'TOP1' TEXT");
                db.execSQL("ALTER TABLE 'RECORD' ADD 'ONLYONE' TEXT");
            }
            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE 'PIC' ADD 'UPLOAD' CHAR(1) DEFAULT 1");
            }
            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE 'FRESH' ADD 'TYPE' INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE 'FRESH' ADD 'NAME' TEXT");
            }
            if (oldVersion < 11) {
                db.execSQL("CREATE TABLE NAME(SKU TEXT PRIMARY KEY,NAME TEXT);");
            }
            if (oldVersion < 12) {
                // Rewrites every stored picture path containing the old folder name to use
                // AI_Pic_Backup, the folder clearAll recreates.
                db.execSQL("update PIC set PATH = REPLACE(PATH,'middleware_picture','AI_Pic_Backup')");
            }
        }
    }
}
