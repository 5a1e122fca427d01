package com.welrarex.middleware.callback;

/**
 * Counts the engine may consult while it filters search results.
 */
public interface FilterListener {
    int getCountByCategoryData(String plu);

    int getScoresByCategory(String sku);
}
