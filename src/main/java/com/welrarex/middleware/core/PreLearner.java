/*
 * Copies features from a bundled pre-learned database into the feature store for products that
 * have none, matching by category. beginLearn must return true before either learn method is used,
 * and endLearn closes the database. Each copied feature is written to FeatureDatabase first, then
 * added to the store with the new row id.
 */
package com.welrarex.middleware.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.FeatureRecord;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.database.PreDatabase;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.CryptoUtils;
import com.welrarex.middlewareInterface.bean.Product;

import java.util.List;

/**
 * 按类别从预置特征库中为商品匹配特征值并保存
 */
public class PreLearner {

    private SQLiteDatabase database = null;

    public PreLearner() {
    }

    public boolean beginLearn() {
        database = PreDatabase.getInstance().openDatabase();
        return database != null;
    }

    /**
     * Runs only when the SKU has no features yet and copies just the first matching row; returns
     * true only when a row was found.
     */
    public boolean learn(String sku, String name, String where, String[] args) {
        boolean ret = false;
        CoreConfig fs = ((MiddlewareCore) Middleware.getInstance()).getFeatureStore();
        if (fs.isSkuEmpty(sku)) {
            // where is appended verbatim after "category ", so it must be a complete condition
            // such as "= ?" whose placeholders args fills.
            Cursor featureCursor = database.rawQuery("SELECT feature,category FROM T WHERE category " + where, args);
            if (featureCursor.moveToFirst()) {
                String feature = featureCursor.getString(0);
                String category = featureCursor.getString(1);
                LogcatManager.printLogcat("预学习%s - %s", name, category);
                long id = FeatureDatabase.getInstance().addNamedFeature(sku, name, feature);
                fs.addFeature(new FeatureRecord(sku, CryptoUtils.parseFeature(feature), String.valueOf(id)), false, 2);
                ret = true;
            }
            featureCursor.close();
        }
        return ret;
    }

    /**
     * 传入的商品处于未完成状态，有特征值的则设置完成，无特征值的去查找匹配
     */
    public int learn(List<Product> products) {
        int count = 0;
        int completedCount = 0;
        CoreConfig fs = ((MiddlewareCore) Middleware.getInstance()).getFeatureStore();
        Cursor all = database.rawQuery("SELECT category FROM T GROUP BY category", null);
        // An empty table leaves the cursor after the last row, so the loop is skipped and 0 is
        // returned.
        all.moveToFirst();
        while (!all.isAfterLast()) {
            // Products already completed on entry are not counted, so this exit fires only when
            // every product in the list was completed during this call.
            if (completedCount == products.size()) {
                break;
            }
            String category = all.getString(0);

            for (Product product : products) {
                if (!product.isCompleted()) {
                    if (fs.isSkuEmpty(product.getSku())) {
                        // A non-matching product stays incomplete and is tried again with the next
                        // category.
                        if (!product.match(category)) {
                            continue;
                        }
                        // Unlike the single-SKU learn, every row of the category is copied, and
                        // the category rather than the product name is stored as the name.
                        Cursor featureCursor = database.rawQuery("SELECT feature FROM T WHERE category=?", new String[]{category});
                        featureCursor.moveToFirst();
                        while (!featureCursor.isAfterLast()) {
                            String feature = featureCursor.getString(0);
                            long id = FeatureDatabase.getInstance().addNamedFeature(product.getSku(), category, feature);
                            fs.addFeature(new FeatureRecord(product.getSku(), CryptoUtils.parseFeature(feature), String.valueOf(id)), false, 2);
                            featureCursor.moveToNext();
                        }
                        featureCursor.close();
                        count++;
                        LogcatManager.printLogcat("%s成功匹配", product.getName());
                    } else {
                        LogcatManager.printLogcat("%s已有特征值", product.getName());
                    }

                    product.setCompleted(true);
                    completedCount++;
                }
            }
            all.moveToNext();
        }
        all.close();
        return count;
    }

    public void endLearn() {
        if (database != null) {
            database.close();
        }
    }

}
