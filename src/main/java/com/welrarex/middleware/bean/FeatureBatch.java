package com.welrarex.middleware.bean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Features read in one load: the records for the index bulk add, and per sku the sorted ids of
 * its dynamic and fixed (score 1) features.
 */
public class FeatureBatch {

    /**
     * Lower score first, then the older (smaller) id first, so the first element is the one
     * evicted next.
     */
    public static final Comparator<ScoreItem> COMPARATOR = (a, b) -> {
        int c = Float.compare(a.score, b.score);
        if (c != 0) {
            return c;
        }
        try {
            return Long.compare(Long.parseLong(a.id), Long.parseLong(b.id));
        } catch (NumberFormatException e) {
            return String.valueOf(a.id).compareTo(String.valueOf(b.id));
        }
    };

    public final List<FeatureRecord> features = new ArrayList<>();
    private final Map<String, SortedSet<ScoreItem>> dynamic = new HashMap<>();
    private final Map<String, SortedSet<ScoreItem>> fixed = new HashMap<>();

    public void add(FeatureRecord record, float score, int type) {
        boolean distinct = score == 1;
        record.setDynamic(!distinct);
        features.add(record);
        ScoreItem item = new ScoreItem();
        item.id = record.getId();
        item.type = type;
        Map<String, SortedSet<ScoreItem>> map = distinct ? fixed : dynamic;
        SortedSet<ScoreItem> set = map.get(record.getSku());
        if (set == null) {
            set = new TreeSet<>(COMPARATOR);
            map.put(record.getSku(), set);
        }
        set.add(item);
    }

    public Map<String, SortedSet<ScoreItem>> getDynamic() {
        return dynamic;
    }

    public Map<String, SortedSet<ScoreItem>> getFixed() {
        return fixed;
    }

    public static class ScoreItem {
        public String id;
        public float score;
        public int type;
    }
}
