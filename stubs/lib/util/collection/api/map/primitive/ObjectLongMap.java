// Stand-in for the repackaged primitive-collections interface that app.collect.map.ObjectLongHashMap
// implements, written for this project with just the members that class uses.
package lib.util.collection.api.map.primitive;

public interface ObjectLongMap<K> {
    int size();

    boolean containsKey(Object key);

    long get(Object key);
}
