/*
 * Keeps collected search results under an "AI_collection" folder in the app's external files
 * directory. Each batch is saved into a folder the caller chooses: every item's picture that
 * exists as a file is copied in under a name prefixed with its index, and every item becomes one
 * row of collection.json written beside the copies.
 */
package com.welrarex.middleware.store;

import android.content.Context;

import com.welrarex.middleware.bean.CollectItem;
import com.welrarex.middleware.utils.CryptoUtils;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Where search results collected for model improvement are kept.
 */
public class PhotoStore {
    private final File rootDir;

    public PhotoStore(Context context) {
        rootDir = new File(context.getExternalFilesDir(null), "AI_collection");
        // The folder is created when the store is built; if it already exists, mkdirs returns
        // false and that is ignored.
        rootDir.mkdirs();
    }

    public File getRootDir() {
        return rootDir;
    }

    /**
     * Copies each named picture into dir and writes the list as collection.json beside them.
     */
    public void saveCollection(File dir, List<CollectItem> items) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            CollectItem item = items.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("matched", item.matched);
            row.put("toBeReplaced", item.toBeReplaced);
            row.put("path", item.path);
            if (item.path != null && new File(item.path).isFile()) {
                // The list index keeps names apart: items 0 and 3 both named x.jpg in different
                // folders become 0_x.jpg and 3_x.jpg.
                String name = i + "_" + new File(item.path).getName();
                if (FileUtils.copyFile(item.path, new File(dir, name).getPath())) {
                    // A row whose copy failed, or that had no file, keeps only matched,
                    // toBeReplaced and path.
                    row.put("file", name);
                }
            }
            rows.add(row);
        }
        try {
            CryptoUtils.writeText(new File(dir, "collection.json"), JsonUtil.toJson(rows));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
