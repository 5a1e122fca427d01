/*
 * Keeps a nearest-neighbour index of image feature vectors, together with two per-SKU maps
 * (dynamic and fixed) of scored feature ids that mirror the index and the feature database. init
 * reads the per-SKU caps from a config file, or writes one with the defaults, and creates the
 * photo store. loadFeatures then builds the index if needed and fills it from the feature database
 * or from a backup picture folder. Later calls add, rename and remove features while keeping the
 * maps, the index and the database in step, and search queries the index. The maps are assigned
 * only in loadFeatures, so it must run before any method that reads them.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.github.jelmerk.hnswlib.core.DistanceFunctions;
import com.github.jelmerk.hnswlib.core.SearchResult;
import com.github.jelmerk.hnswlib.core.hnsw.HnswIndex;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.CollectItem;
import com.welrarex.middleware.bean.FeatureBatch;
import com.welrarex.middleware.bean.FeatureRecord;
import com.welrarex.middleware.bean.NameInfo;
import com.welrarex.middleware.bean.PictureInfo;
import com.welrarex.middleware.callback.FilterListener;
import com.welrarex.middleware.callback.StoreInfoCallback;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.database.FeatureLoader;
import com.welrarex.middleware.database.PreDatabase;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.store.PhotoStore;
import com.welrarex.middleware.utils.CryptoUtils;
import com.welrarex.middleware.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoreConfig implements FilterListener {

    private static String TAG = "FeatureSearch";

    /**
     * Index keyed by the feature record id as a String; that same id is stored in each ScoreItem
     * and used as the database row id.
     */
    private HnswIndex<String, float[], FeatureRecord, Float> hnswIndex;
    /**
     * Set true only after addAll completes; until then getIndexSize and getTotalCount report 0.
     */
    private boolean loaded = false;

    /**
     * Static caps shared by all instances and overwritten by init. The two feature caps bound each
     * SKU's set in addFeature, and init clamps each picture cap so it never exceeds its feature
     * cap.
     */
    public static int dynamicFeatureMax = 20;
    public static int fixedFeatureMax = 10;
    public static int dynamicPicMax = 5;
    public static int fixedPicMax = 5;

    private PhotoStore photoStore;

    /**
     * sku -> [(id,score)]
     */
    private Map<String, SortedSet<FeatureBatch.ScoreItem>> dynamicFeatures;
    /**
     * Same shape as dynamicFeatures, holding the features added with distinct set to true.
     */
    private Map<String, SortedSet<FeatureBatch.ScoreItem>> fixedFeatures;
    /**
     * Raw hits of the latest search, kept only while data collection is enabled and read later by
     * collectSearchResults.
     */
    private List<SearchResult<FeatureRecord, Float>> lastSearchResults = null;

    /**
     * Registers this instance as the FeatureExtractor listener, so the filter can ask for per-SKU
     * counts and preset status.
     */
    public CoreConfig() {
        FeatureExtractor.setListener(this);
    }

    /**
     * Builds a fresh, empty index with room for at least 60000 items or for the stored feature
     * count plus 1000. For example, 75000 stored features give 76000.
     */
    private synchronized void initIndex() {
        int dimensions = ModelManager.getModelDimensions();
        int maxItemCount = Math.max(60000, FeatureDatabase.getInstance().countFeatures() + 1000);
        int withM = 16;
        int withEf = 200;
        int withEfConstruction = 200;
        LogcatManager.printLogcat(
                "dimensions=%d, maxItemCount=%d,withM=%d,withEf=%d,withEfConstruction=%d",
                dimensions,
                maxItemCount,
                withM,
                withEf,
                withEfConstruction);
        // Removal is enabled because this class removes items on eviction, rename, purge and
        // clear.
        hnswIndex = HnswIndex.newBuilder(
                        dimensions, DistanceFunctions.FLOAT_EUCLIDEAN_DISTANCE, maxItemCount)
                .withM(withM)
                .withEf(withEf)
                .withEfConstruction(withEfConstruction)
                .withRemoveEnabled()
                .build();
    }

    /**
     * Wipes the feature and picture tables, then rebuilds them from the backup folder. Each
     * subfolder name becomes the SKU and each file inside it becomes one feature, stored in the
     * database and added to the returned batch with type 0.
     */
    private FeatureBatch loadBackupFeatures() {
        FeatureDatabase.getInstance().clearFeatures();
        FeatureDatabase.getInstance().clearPictures();
        FeatureBatch featureInfo = new FeatureBatch();
        MiddlewareCore middleware = (MiddlewareCore) Middleware.getInstance();
        File root = middleware.getContext().getExternalFilesDir("AI_Pic_Backup");
        if (root.exists()) {
            File[] dirs = root.listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    File[] pics = dir.listFiles();
                    if (pics != null) {
                        for (File pic : pics) {
                            float[] feature = new float[ModelManager.getModelDimensions()];
                            if (middleware.extractPhotoFeature(feature, pic.getPath())) {
                                StringBuilder sb = new StringBuilder();
                                for (int j = 0; j < feature.length; j++) {
                                    if (j > 0) {
                                        sb.append(",");
                                    }
                                    // Rounds to six decimals so the stored string and the indexed
                                    // vector hold the same values. For example, 0.12345678 becomes
                                    // round(123456.78) = 123457, which gives 0.123457.
                                    feature[j] = Math.round(feature[j] * 1e6f) / 1e6f;
                                    sb.append(feature[j]);
                                }
                                // A file whose name contains HQ gets score 1; any other file gets
                                // 0.
                                final float s = (pic.getName().contains("HQ")) ? 1 : 0;
                                // The new database row id, as a string, becomes the record id the
                                // index and the maps use.
                                long rid = FeatureDatabase.getInstance().addFeature(dir.getName(), pic.getPath(), sb.toString(), s);
                                featureInfo
                                        .add(
                                                new FeatureRecord(dir.getName(), feature, String.valueOf(rid)),
                                                s, 0);
                            }
                        }
                    }
                }
            }
        }
        return featureInfo;
    }

    /**
     * force starts from an empty batch; otherwise FeatureLoader supplies the stored features. The
     * pictures from queryPictures(force) are then re-extracted, stored with the latest model
     * version and added to the batch. With update, stale fixed features are deleted first, and
     * each remaining name gets its preset feature from PreDatabase by category.
     */
    private FeatureBatch loadFeatureInfo(
            boolean update, boolean force, StoreInfoCallback progressListener) {
        FeatureBatch featureInfo;
        if (force) {
            featureInfo = new FeatureBatch();
        } else {
            FeatureLoader loader = new FeatureLoader();
            featureInfo = loader.load(progressListener);
        }
        List<NameInfo> preFeatureList = null;
        if (update) {
            FeatureDatabase.getInstance().deleteStaleFixedFeatures();
            preFeatureList = FeatureDatabase.getInstance().getNames();
        }
        List<PictureInfo> pictureList = FeatureDatabase.getInstance().queryPictures(force);
        LogcatManager.printLogcat("FeatureSearch update record size = %d", pictureList.size());
        MiddlewareCore middleware = (MiddlewareCore) Middleware.getInstance();
        // Total progress steps are the pictures plus the names, so 30 pictures and 10 names give
        // 40 steps, and each one advances the count by one.
        int max = pictureList.size() + (preFeatureList == null ? 0 : preFeatureList.size());
        int progress = 0;
        int latestVersion = ModelManager.getInstance().getLatestVersion();
        for (int i = 0; i < pictureList.size(); i++) {
            PictureInfo picture = pictureList.get(i);
            File file = new File(picture.getPath());
            if (file.exists()) {
                float[] feature = new float[ModelManager.getModelDimensions()];
                if (middleware.extractPhotoFeature(feature, file.getPath())) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < feature.length; j++) {
                        if (j > 0) {
                            sb.append(",");
                        }
                        feature[j] = Math.round(feature[j] * 1e6f) / 1e6f;
                        sb.append(feature[j]);
                    }
                    FeatureDatabase.getInstance()
                            .updateFeature(picture.getFid(), sb.toString(), latestVersion);
                    featureInfo.add(
                            new FeatureRecord(picture.getSku(), feature, picture.getFid()),
                            picture.getScore(),
                            0);
                }
            } else {
                // A picture whose file is gone has its feature row deleted, so later loads do not
                // pick it up again.
                FeatureDatabase.getInstance().deleteFeatureById(picture.getFid());
                LogcatManager.printLogcat("%s not exists,delete", file.getName());
            }
            ((MiddlewareCore) progressListener).notifyLoadProgress(progress++, max);
        }
        if (preFeatureList != null) {
            // When PreDatabase cannot be opened, the feature table is cleared and progress jumps
            // straight to complete.
            SQLiteDatabase db = PreDatabase.getInstance().openDatabase();
            if (db != null) {
                for (int i = 0; i < preFeatureList.size(); i++) {
                    Cursor cursor =
                            db
                                    .rawQuery(
                                            "SELECT feature FROM T where category = ?",
                                            new String[]{
                                                    preFeatureList.get(i).category
                                            });
                    // Only the first row for a category is used. A category with no row adds
                    // nothing but still advances the progress count.
                    if (cursor.moveToFirst()) {
                        String feature = cursor.getString(0);
                        FeatureDatabase.getInstance()
                                .updateFeature(
                                        preFeatureList.get(i).id, feature, latestVersion);
                        // Preset features are added with score 0 and type 2. isPresetSku and
                        // addFeature later test for that type.
                        featureInfo.add(
                                new FeatureRecord(
                                        preFeatureList.get(i).sku,
                                        CryptoUtils.parseFeature(feature), preFeatureList.get(i).id), 0, 2
                        );
                        LogcatManager.printLogcat("更新%s", preFeatureList.get(i).category);
                    }
                    cursor.close();
                    ((MiddlewareCore) progressListener).notifyLoadProgress(progress++, max);
                }
                db.close();
            } else {
                FeatureDatabase.getInstance().clearFeatures();
                ((MiddlewareCore) progressListener).notifyLoadProgress(max, max);
            }
        }
        return featureInfo;
    }

    /**
     * A key missing from the config file leaves the current static value in place. Each picture
     * cap is then clamped, so feature_dynamic = 8 with local_dynamic_sku_picture = 12 gives
     * dynamicPicMax 8.
     */
    public void init(Context context) {
        File configureFile = new File(context.getExternalFilesDir(null), "osai_configure.ini");
        if (configureFile.exists()) {
            Map<String, Integer> map = FileUtils.readConfig(configureFile);
            // 如果文件存在，则读取数据
            Integer dynamic = map.get("feature_dynamic");
            if (dynamic != null) {
                dynamicFeatureMax = dynamic;
            }
            Integer dpicMax = map.get("local_dynamic_sku_picture");
            if (dpicMax != null) {
                dynamicPicMax = dpicMax;
            }
            if (dynamicPicMax > dynamicFeatureMax) {
                dynamicPicMax = dynamicFeatureMax;
            }
            Integer fixed = map.get("feature_fixed");
            if (fixed != null) {
                fixedFeatureMax = fixed;
            }
            Integer fpicMax = map.get("local_fixed_sku_picture");
            if (fpicMax != null) {
                fixedPicMax = fpicMax;
            }
            if (fixedPicMax > fixedFeatureMax) {
                fixedPicMax = fixedFeatureMax;
            }
        } else {
            // 如果文件不存在，则创建文件并写入默认值
            String[] contents = new String[]{
                    "VERSION = 1",
                    "feature_dynamic = " + dynamicFeatureMax,
                    "local_dynamic_sku_picture = " + dynamicPicMax,
                    "feature_fixed = " + fixedFeatureMax,
                    "local_fixed_sku_picture = " + fixedPicMax
            };
            FileUtils.writeConfig(configureFile, contents);
        }
        // Runs after the caps are final in both branches, whether they were read or written as
        // defaults.
        FeatureDatabase.getInstance().trimToLimits();
        photoStore = new PhotoStore(context);
        Log.e(TAG, String.format("Dynamic=%d, Fixed=%d,DynamicPicMax=%d,FixedPicMax=%d", dynamicFeatureMax, fixedFeatureMax, dynamicPicMax, fixedPicMax));
    }

    /**
     * Returns loaded. On interruption, loaded turns false, as the maps have already been replaced
     * with the new batch and the index is only partly filled.
     */
    public boolean loadFeatures(
            boolean update, int type, StoreInfoCallback listener) {
        LogcatManager.printLogcat("features loading update=%s, type=%d", update, type);

        // The index is created on the first load and rebuilt after release sets it to null.
        if (hnswIndex == null) {
            initIndex();
        }

        // Bit 0 of type picks the source. An odd type (1 or 3) reads the backup folder; 0 loads
        // normally; 2 loads with force, skipping the stored features and passing force to
        // queryPictures.
        FeatureBatch featureInfo =
                (type & 0x1) == 0 ? loadFeatureInfo(update, type == 2, listener) : loadBackupFeatures();
        // The maps are replaced before the index is filled, so both reflect the new batch even if
        // addAll is interrupted.
        dynamicFeatures = featureInfo.getDynamic();
        fixedFeatures = featureInfo.getFixed();
        LogcatManager.printLogcat("dynamicMap sku count %d", dynamicFeatures.size());
        LogcatManager.printLogcat("fixedMap sku count %d", fixedFeatures.size());
        try {
            // Inserts with one thread per available processor and reports progress to the listener
            // every 1000 items.
            hnswIndex.addAll(
                    featureInfo.features, Runtime.getRuntime().availableProcessors(), listener, 1000);
            loaded = true;
        } catch (InterruptedException e) {
            loaded = false;
            LogcatManager.printLogcat("features load exception %s", e.getMessage());
        }

        return loaded;
    }

    public boolean containsSku(String sku) {
        return dynamicFeatures.containsKey(sku) || fixedFeatures.containsKey(sku);
    }

    /**
     * A non-preset add first purges that SKU's preset features from the index, the map and the
     * database, so a dynamic set never mixes presets with later features. distinct then chooses
     * the fixed or dynamic map and its cap. The new entry always starts with score 0, and the
     * index grows after the insert if it has become full.
     */
    public void addFeature(FeatureRecord record, boolean distinct, int type) {
        if (type != 2) {
            SortedSet<FeatureBatch.ScoreItem> existing = dynamicFeatures.get(record.getSku());
            // Checks only the first element under the comparator to decide whether the set holds
            // presets.
            if (existing != null && existing.first().type == 2) {
                for (FeatureBatch.ScoreItem info : existing) {
                    hnswIndex.remove(info.id, 0L);
                }
                dynamicFeatures.remove(record.getSku());
                FeatureDatabase.getInstance().deleteNamedFeaturesBySku(record.getSku());
            }
        }
        Map<String, SortedSet<FeatureBatch.ScoreItem>> scoresMap = distinct ? fixedFeatures : dynamicFeatures;
        int maxCount = distinct ? fixedFeatureMax : dynamicFeatureMax;
        SortedSet<FeatureBatch.ScoreItem> sortedSet = scoresMap.get(record.getSku());
        FeatureBatch.ScoreItem info = new FeatureBatch.ScoreItem();
        info.id = record.getId();
        info.score = 0;
        info.type = type;
        if (sortedSet == null) {
            sortedSet = new TreeSet<>(FeatureBatch.COMPARATOR);
            sortedSet.add(info);
            scoresMap.put(record.getSku(), sortedSet);
        } else if (sortedSet.size() < maxCount) {
            sortedSet.add(info);
        } else {
            // At the cap, the first element under FeatureBatch.COMPARATOR is evicted, its feature
            // row, picture row and picture file deleted before the new entry goes in, so the set
            // size stays at maxCount.
            FeatureBatch.ScoreItem del = sortedSet.first();
            sortedSet.remove(del);
            hnswIndex.remove(del.id, 0L);
            FeatureDatabase.getInstance().deleteFeatureAndPicture(del.id);
            sortedSet.add(info);
            LogcatManager.printLogcat("delFeature %s", del.id);
        }
        // Marks whether the record sits in the dynamic map, the opposite of distinct.
        record.setDynamic(!distinct);
        boolean success = hnswIndex.add(record);
        LogcatManager.printLogcat("addFeature " + record.getId() + ", " + success);
        // Grows the index by 1000 when the value getIndexSize reports equals getMaxItemCount(). For
        // example, 60000 grows to 61000.
        if (hnswIndex.size() == hnswIndex.getMaxItemCount()) {
            // resize index
            final int newSize = hnswIndex.getMaxItemCount() + 1000;
            LogcatManager.printLogcat("resize %d", newSize);
            hnswIndex.resize(newSize);
        }
    }

    /**
     * Drops the SKU from both maps and removes its ids from the index; no database rows are
     * touched here.
     */
    public void removeSku(String plu) {
        SortedSet<FeatureBatch.ScoreItem> sortedSet = dynamicFeatures.remove(plu);
        if (sortedSet != null) {
            for (FeatureBatch.ScoreItem info : sortedSet) {
                hnswIndex.remove(info.id, 0L);
            }
        }
        sortedSet = fixedFeatures.remove(plu);
        if (sortedSet != null) {
            for (FeatureBatch.ScoreItem info : sortedSet) {
                hnswIndex.remove(info.id, 0L);
            }
        }
        LogcatManager.printLogcat("remove features %s", plu);
    }

    /**
     * Uses the iterator's remove so the set can shrink during traversal. A set left empty stays in
     * the map.
     */
    public void removeFixedFeature(String sku, String id) {
        SortedSet<FeatureBatch.ScoreItem> sortedSet = fixedFeatures.get(sku);
        if (sortedSet != null) {
            Iterator<FeatureBatch.ScoreItem> iterator = sortedSet.iterator();
            while (iterator.hasNext()) {
                FeatureBatch.ScoreItem info = iterator.next();
                if (TextUtils.equals(id, info.id)) {
                    iterator.remove();
                    hnswIndex.remove(info.id, 0L);
                }
            }
        }
        LogcatManager.printLogcat("remove fixed feature %s", sku);
    }

    /**
     * Returns false only when newPlu already exists in either map. Otherwise it moves the sets,
     * updates the database for each map that held oldPlu, and returns true even if oldPlu was
     * absent.
     */
    public boolean renameSku(String newPlu, String oldPlu) {
        if (dynamicFeatures.containsKey(newPlu) || fixedFeatures.containsKey(newPlu)) {
            return false;
        }
        SortedSet<FeatureBatch.ScoreItem> dynamic = dynamicFeatures.remove(oldPlu);
        SortedSet<FeatureBatch.ScoreItem> fixed = fixedFeatures.remove(oldPlu);
        if (dynamic != null || fixed != null) {
            if (dynamic != null) {
                dynamicFeatures.put(newPlu, dynamic);
                FeatureDatabase.getInstance().updatePlu(newPlu, oldPlu, false);
            }
            if (fixed != null) {
                fixedFeatures.put(newPlu, fixed);
                FeatureDatabase.getInstance().updatePlu(newPlu, oldPlu, true);
            }
            // Search answers with the SKU stored on each indexed record, so every matching record
            // must be renamed too.
            hnswIndex.items().forEach(
                    item -> {
                        if (TextUtils.equals(item.getSku(), oldPlu)) {
                            item.setSku(newPlu);
                        }
                    });
        }
        return true;
    }

    /**
     * Looks up the newest feature id for the SKU in the database and deletes that feature's
     * picture file, row and index entry. A set left empty is removed from the map. Returns false
     * when nothing matched.
     */
    public boolean removeLatestDynamicFeature(String plu) {
        SortedSet<FeatureBatch.ScoreItem> sortedSet = dynamicFeatures.get(plu);
        if (sortedSet != null) {
            String id = FeatureDatabase.getInstance().getLatestFeatureId(plu);
            if (!TextUtils.isEmpty(id)) {
                for (FeatureBatch.ScoreItem info : sortedSet) {
                    if (TextUtils.equals(id, info.id)) {
                        // The loop returns right after this removal, so the iterator never
                        // advances over the changed set.
                        sortedSet.remove(info);
                        FileUtils.deleteFile(FeatureDatabase.getInstance().getPicturePath(info.id));
                        FeatureDatabase.getInstance().deleteFeatureById(id);
                        hnswIndex.remove(info.id, 0L);
                        if (sortedSet.isEmpty()) {
                            dynamicFeatures.remove(plu);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears only the SKU's fixed features from the map and the index; its dynamic features stay.
     */
    public void removeAllFixed(String sku) {
        SortedSet<FeatureBatch.ScoreItem> sortedSet = fixedFeatures.remove(sku);
        if (sortedSet != null) {
            for (FeatureBatch.ScoreItem info : sortedSet) {
                hnswIndex.remove(info.id, 0L);
            }
        }
        LogcatManager.printLogcat("remove all fixed feature %s", sku);
    }

    /**
     * Empties both maps and the old index, then builds a new index sized from the current database
     * count. loaded keeps its value.
     */
    public void clearAllFeatures() {
        LogcatManager.printLogcat("remove all feature");
        fixedFeatures.clear();
        dynamicFeatures.clear();
        // Each item is removed with its own version.
        hnswIndex.items().forEach(item -> hnswIndex.remove(item.id(), item.version()));
        initIndex();
    }

    /**
     * After release, search returns null and the count methods report 0 until loadFeatures runs
     * again and rebuilds the index.
     */
    public void release() {
        fixedFeatures.clear();
        dynamicFeatures.clear();
        hnswIndex.items().forEach(item -> hnswIndex.remove(item.id(), item.version()));
        hnswIndex = null;
        loaded = false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getIndexSize() {
        return loaded ? hnswIndex.size() : 0;
    }

    /**
     * Counts SKU keys, not features, so a SKU present in both maps is counted twice.
     */
    public int getTotalCount() {
        return loaded ? fixedFeatures.size() + dynamicFeatures.size() : 0;
    }

    /**
     * Listener callback giving the number of dynamic features for the SKU, or 0 when it has none.
     */
    @Override
    public int getCountByCategoryData(String plu) {
        SortedSet<FeatureBatch.ScoreItem> sortedSet = dynamicFeatures.get(plu);
        if (sortedSet != null) {
            return sortedSet.size();
        }
        return 0;
    }

    /**
     * Returns 2 for a preset SKU, the same value as the preset entry type, and 0 otherwise.
     */
    @Override
    public int getScoresByCategory(String sku) {
        if (isPresetSku(sku)) {
            return 2;
        }
        return 0;
    }

    /**
     * A SKU with no set can always take one. With a cap of 20, a set of 19 allows another and a
     * set of 20 does not.
     */
    public boolean canAddDynamic(String sku) {
        Set<FeatureBatch.ScoreItem> set = dynamicFeatures.get(sku);
        if (set != null) {
            return set.size() < dynamicFeatureMax;
        }
        return true;
    }

    public boolean isSkuEmpty(String sku) {
        Set<FeatureBatch.ScoreItem> set = dynamicFeatures.get(sku);
        return set == null || set.isEmpty();
    }

    public boolean isPresetSku(String sku) {
        Set<FeatureBatch.ScoreItem> set = dynamicFeatures.get(sku);
        if (set != null && !set.isEmpty()) {
            return set.iterator().next().type == 2;
        }
        return false;
    }

    /**
     * Returns null when there is no index or the vector is null or empty; otherwise it asks for
     * the 60 nearest hits. With sv false, it returns distinct SKUs in hit order up to topK; with
     * sv true, FeatureExtractor.filter decides the result from every hit.
     */
    public String[] search(float[] feature, boolean sv, int topK) {
        if (hnswIndex == null || feature == null || feature.length == 0) {
            return null;
        }

        List<SearchResult<FeatureRecord, Float>> searchResultList = hnswIndex.findNearest(feature, 60);
        LogcatManager.printLogcat("hnsw handle before %s", searchResultList.toArray(), 20);
        if (ModelManager.getInstance().isDataCollectionEnabled()) {
            if (lastSearchResults == null) {
                lastSearchResults = new CopyOnWriteArrayList<>();
            } else {
                lastSearchResults.clear();
            }
            lastSearchResults.addAll(searchResultList);
        }
        String[] result;
        if (!sv) {
            // The insertion-ordered set drops repeated SKUs while keeping hit order. Hits A, A, B,
            // C with topK 2 give [A, B], because the size check stops the loop once two distinct
            // SKUs are collected.
            Set<String> set = new LinkedHashSet<>();
            for (SearchResult<FeatureRecord, Float> searchResult : searchResultList) {
                if (set.size() == topK) {
                    break;
                }
                set.add(searchResult.item().getSku());
            }
            result = set.toArray(new String[0]);
        } else {
            // These three arrays are parallel: position i in each describes the same hit.
            String[] skuArray = new String[searchResultList.size()];
            String[] idArray = new String[searchResultList.size()];
            float[] distanceArray = new float[searchResultList.size()];
            for (int i = 0; i < searchResultList.size(); i++) {
                SearchResult<FeatureRecord, Float> searchResult = searchResultList.get(i);
                skuArray[i] = searchResult.item().getSku();
                idArray[i] = searchResult.item().getId();
                distanceArray[i] = searchResult.distance();
            }
            result =
                    FeatureExtractor.filter(
                            skuArray, idArray, distanceArray, searchResultList.size(), topK);
        }
        LogcatManager.printLogcat("hnsw handle after %s", Arrays.toString(result));
        return result;
    }

    /**
     * Runs only while collection is enabled and at least 10% of storage is free. It records up to
     * 20 of the last hits, each with whether it matches the SKU, its picture path, and whether it
     * is the entry addFeature would evict next. It then saves the query photo and the list into a
     * new temp_ folder named with the current time.
     */
    public void collectSearchResults(String sku) {
        if (ModelManager.getInstance().isDataCollectionEnabled()) {
            StatFs statFs = CryptoUtils.getStatFs();
            // For example, 5 GB free of 64 GB is about 0.078, which is below 0.1, so nothing is
            // collected.
            if (statFs == null || statFs.getAvailableBytes() * 1.0f / statFs.getTotalBytes() < 0.1) {
                return;
            }
            SortedSet<FeatureBatch.ScoreItem> sortedSet = dynamicFeatures.get(sku);
            boolean atCap = sortedSet != null && sortedSet.size() >= dynamicFeatureMax;
            List<CollectItem> list = new ArrayList<>(Math.min(lastSearchResults.size(), 20));
            for (int i = 0; i < Math.min(lastSearchResults.size(), 20); i++) {
                CollectItem collectBean = new CollectItem();
                collectBean.matched = sku.equals(lastSearchResults.get(i).item().getSku());
                collectBean.path = FeatureDatabase.getInstance().getPicturePath(lastSearchResults.get(i).item().getId());
                // Applies the same rule addFeature uses for eviction: a full dynamic set gives up
                // its first element.
                collectBean.toBeReplaced = atCap && TextUtils.equals(lastSearchResults.get(i).item().getId(), sortedSet.first().id);
                list.add(collectBean);
            }
            File dir = new File(photoStore.getRootDir(), "temp_" + System.currentTimeMillis());
            dir.mkdir();
            File query = new File(dir, "query.png");
            MiddlewareCore middleware = (MiddlewareCore) Middleware.getInstance();
            middleware.savePhoto(query.getPath());
            photoStore.saveCollection(dir, list);
        }
    }

    /**
     * Returns a new set holding the SKUs of both maps, so a SKU present in both appears only once.
     */
    public Set<String> getAllSkus() {
        Set<String> set = new HashSet<>();
        set.addAll(dynamicFeatures.keySet());
        set.addAll(fixedFeatures.keySet());
        return set;
    }
}
