// Stand-in for the repackaged primitive-collections interface that app.collect.map.ObjectLongHashMap
// implements, written for this project with just the members that class overrides.
package lib.util.collection.api.map.primitive;

public interface LongValueMap<K> extends ObjectLongMap<K> {
    /**
     * Appends the values between start and end, separated by separator.
     */
    void appendTo(Appendable appendable, String start, String separator, String end);
}
