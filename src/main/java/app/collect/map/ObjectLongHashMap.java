/*
 * A hash map from object keys, null included, to primitive long values, using open addressing over
 * two parallel arrays whose length is kept at a power of two. Every lookup, insert and delete
 * starts in findSlot, which hashes the key through indexFor and probes with growing strides. While
 * probing it remembers the first removed slot it passes, so inserts can reuse it. Null keys are
 * stored as the NULL_KEY sentinel, and deletions leave REMOVED_KEY tombstones; count and
 * removedCount track both, and putAt rebuilds the table through grow and rehash once together they
 * pass half the length. The map can also be written to and read from an object stream.
 */
package app.collect.map;

import lib.util.collection.api.map.primitive.LongValueMap;
import lib.util.collection.api.map.primitive.ObjectLongMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ObjectLongHashMap<K> implements LongValueMap<K>, Externalizable {

    // Stored in the key array in place of a null key.
    private static final Object NULL_KEY
            =
            new Object() {
                // Lookups unmask keys before calling keysEqual, so reaching this equals means the
                // sentinel itself leaked into a comparison, and it throws instead of matching
                // silently.
                @Override
                public boolean equals(Object obj) {
                    throw new RuntimeException(
                            "Possible corruption through unsynchronized concurrent modification.");
                }

                // The class's own hashCode tests the unmasked key for null before hashing, so this
                // throw fires only if the sentinel escapes into other hashing.
                @Override
                public int hashCode() {
                    throw new RuntimeException(
                            "Possible corruption through unsynchronized concurrent modification.");
                }

                @Override
                public String toString() {
                    return "ObjectLongHashMap.NULL_KEY";
                }
            };

    // Marks a slot whose entry has been removed.
    private static final Object REMOVED_KEY
            =
            new Object() {
                // Tombstones are recognized by identity in isRemoved, and every probe checks that
                // before comparing keys, so this equals throws if it is ever reached.
                @Override
                public boolean equals(Object obj) {
                    throw new RuntimeException(
                            "Possible corruption through unsynchronized concurrent modification.");
                }

                @Override
                public int hashCode() {
                    throw new RuntimeException(
                            "Possible corruption through unsynchronized concurrent modification.");
                }

                @Override
                public String toString() {
                    return "ObjectLongHashMap.REMOVED_KEY";
                }
            };

    /**
     * Null marks an empty slot, NULL_KEY a null key and REMOVED_KEY a deleted entry; values shares
     * its length and indexes.
     */
    private Object[] keys;
    private long[] values;
    /**
     * Counts live entries only, while removedCount counts tombstones; rehash resets both together.
     */
    private int count;
    private int removedCount;

    /**
     * With 16 slots the first rebuild comes when live entries plus tombstones reach 9.
     */
    public ObjectLongHashMap() {
        allocate(16);
    }

    // Smallest power of two that is not less than n.
    private int roundUpCapacity(int n) {
        // For example, n = 17 gives highestOneBit(16) << 1 = 32, and n = 16 gives
        // highestOneBit(15) << 1 = 16, so exact powers of two are kept; n of 1 or less gives 1.
        if (n > 1) {
            return Integer.highestOneBit(n - 1) << 1;
        } else {
            return 1;
        }
    }

    /**
     * Rounds a non-negative float up: 2.5 becomes 3, and 3.0 stays 3.
     */
    private int ceilToInt(float v) {
        int possibleResult = (int) v;
        if (v - possibleResult > 0) {
            possibleResult++;
        }
        return possibleResult;
    }

    /**
     * Acts only when the slot really holds the key; for a missing key findSlot yields an empty or
     * tombstone slot, and nothing changes. The slot becomes a tombstone rather than null so that
     * probe chains passing through it still reach keys stored beyond it.
     */
    private void removeAt(K key, int index) {
        if (isOccupied(keys[index]) && keysEqual(unmaskKey(keys[index]), key)) {
            keys[index] = REMOVED_KEY;
            values[index] = 0;
            count--;
            removedCount++;
        }
    }

    /**
     * The index must come from findSlot for this key and must not hold a live entry. Reusing a
     * tombstone turns it back into a live slot, hence the removedCount decrement. Growth is
     * checked after the write.
     */
    private void putAt(K key, long value, int index) {
        if (keys[index] == REMOVED_KEY) {
            removedCount--;
        }
        keys[index] = maskKey(key);
        values[index] = value;
        count++;
        if (count + removedCount > threshold()) {
            grow();
        }
    }

    /**
     * The new size is at least the power of two covering twice the live count plus one. For
     * example, 16 slots, count 9 and no tombstones give roundUpCapacity(20) = 32. With tombstones
     * the size may stay the same, which just purges them: count 5 with removedCount 4 gives 16,
     * and since 5 is not above 4 + 2 the table is rebuilt at 16; with count 7 it doubles to 32.
     */
    private void grow() {
        int max = threshold();
        int newCapacity = Math.max(max, roundUpCapacity((count + 1) << 1));
        if (removedCount > 0) {
            // With removed slots present, double only when live entries exceed three quarters of the threshold
            if ((max >> 1) + (max >> 2) < count) {
                newCapacity <<= 1;
            }
        }
        rehash(newCapacity);
    }

    /**
     * Swaps in fresh arrays and reinserts each live entry through put, which recounts count;
     * tombstones are dropped, so removedCount stays zero.
     */
    private void rehash(int newCapacity) {
        int oldLength = keys.length;
        Object[] oldKeys = keys;
        long[] oldValues = values;
        allocate(newCapacity);
        count = 0;
        removedCount = 0;
        for (int i = 0; i < oldLength; i++) {
            if (isOccupied(oldKeys[i])) {
                put(unmaskKey(oldKeys[i]), oldValues[i]);
            }
        }
    }

    /**
     * Null matches only null; otherwise identity is tried before equals.
     */
    private static boolean keysEqual(Object value, Object other) {
        if (value == null) {
            if (other == null) {
                return true;
            }
        } else {
            if (other == value || value.equals(other)) {
                return true;
            }
        }
        return false;
    }


    private static boolean isRemoved(Object key) {
        return key == REMOVED_KEY;
    }

    private static boolean isOccupied(Object key) {
        return key != null && !isRemoved(key);
    }

    private K unmaskKey(Object key) {
        return (K) (key == NULL_KEY ? null : key);
    }

    private static Object maskKey(Object key) {
        return key == null ? NULL_KEY : key;
    }

    /**
     * Half the length, for example 8 for 16 slots; a 1-slot table gets 0, so its first put grows
     * it.
     */
    private int threshold() {
        int capacity = keys.length;
        return Math.min(capacity - 1, capacity >> 1);
    }

    /**
     * Equal to any ObjectLongMap of the same size in which every live key here is present with the
     * same long value.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ObjectLongMap) {
            ObjectLongMap other = (ObjectLongMap) obj;
            if (size() != other.size()) {
                return false;
            }
            for (int i = 0; i < keys.length; i++) {
                if (isOccupied(keys[i])) {
                    if (!other.containsKey(unmaskKey(keys[i]))
                            || values[i] != other.get(unmaskKey(keys[i]))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sums, for each entry, the key hash (0 for a null key) XORed with the value folded to 32 bits
     * by XORing its high and low words, so the result does not depend on slot order.
     */
    @Override
    public int hashCode() {
        int result = 0;
        for (int i = 0; i < keys.length; i++) {
            if (isOccupied(keys[i])) {
                result += (unmaskKey(keys[i]) == null ? 0 : keys[i].hashCode())
                        ^ ((int) (values[i] ^ (values[i] >>> 32)));
            }
        }
        return result;
    }

    /**
     * Entries come out in slot order, not insertion order, for example {a=1, b=2}.
     */
    @Override
    public String toString() {
        StringBuilder appendable = new StringBuilder();
        appendable.append("{");
        boolean first = true;
        for (int i = 0; i < keys.length; i++) {
            Object key = keys[i];
            if (isOccupied(key)) {
                if (!first) {
                    appendable.append(", ");
                }
                appendable.append(unmaskKey(key)).append("=").append(values[i]);
                first = false;
            }
        }
        appendable.append("}");
        return appendable.toString();
    }

    @Override
    public int size() {
        return count;
    }

    /**
     * Writes only the values, in slot order, between start and end; an IOException from the
     * Appendable is rethrown unchecked.
     */
    @Override
    public void appendTo(Appendable appendable,
                         String start,
                         String separator,
                         String end) {
        try {
            appendable.append(start);
            boolean first = true;
            for (int i = 0; i < keys.length; i++) {
                Object key = keys[i];
                if (isOccupied(key)) {
                    if (!first) {
                        appendable.append(separator);
                    }
                    appendable.append(String.valueOf(values[i]));
                    first = false;
                }
            }
            appendable.append(end);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * When the key is already present, the value is overwritten in place and neither count nor
     * growth is touched; otherwise the entry lands in the slot findSlot chose, which may be an
     * earlier tombstone.
     */
    public void put(K key, long value) {
        int index = findSlot(key);
        if (isOccupied(keys[index]) && keysEqual(unmaskKey(keys[index]), key)) {
            values[index] = value;
            return;
        }
        putAt(key, value, index);
    }

    /**
     * Removing an absent key does nothing.
     */
    public void remove(K key) {
        int index = findSlot(key);
        removeAt(key, index);
    }

    public void removeKey(Object key) {
        remove((K) key);
    }


    /**
     * findSlot returns an occupied slot only when it holds the key, so the occupancy test alone
     * shows presence; an absent key throws IllegalStateException rather than returning 0.
     */
    @Override
    public long get(Object key) {
        int index = findSlot(key);
        if (isOccupied(keys[index])) {
            return values[index];
        } else {
            throw new IllegalStateException("Key " + key + " not present.");
        }
    }

    /**
     * A stored value equal to ifAbsent looks the same as a missing key unless containsKey is also
     * used.
     */
    public long getOrDefault(Object key, long ifAbsent) {
        int index = findSlot(key);
        if (isOccupied(keys[index]) && keysEqual(unmaskKey(keys[index]), key)) {
            return values[index];
        } else {
            return ifAbsent;
        }
    }

    @Override
    public boolean containsKey(Object key) {
        int index = findSlot(key);
        return isOccupied(keys[index]) && keysEqual(unmaskKey(keys[index]), key);
    }


    /**
     * Writes the entry count as an int, then each live key as an object followed by its value as a
     * long, in slot order; readExternal reads the same sequence.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(size());
        for (int i = 0; i < keys.length; i++) {
            if (isOccupied(keys[i])) {
                out.writeObject(unmaskKey(keys[i]));
                out.writeLong(values[i]);
            }
        }
    }

    /**
     * Sizes the table to twice the entry count rounded up to a power of two, so the reinsertion
     * loop does not grow it. For example, 5 entries give 10, which becomes 16 slots with threshold
     * 8; a count of 0 gives a 1-slot table.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        int capacity = roundUpCapacity(ceilToInt(size << 1));
        allocate(capacity);
        for (int i = 0; i < size; i++) {
            put((K) in.readObject(), in.readLong());
        }
    }

    /**
     * Returns the slot holding element if there is one; otherwise it returns the first tombstone
     * on the probe path, or the empty slot that ended the path. Returning the tombstone lets
     * inserts reuse it while lookups still report absence. putAt keeps live entries plus
     * tombstones at or below half the length, so empty slots remain to end the search.
     */
    int findSlot(Object element) {
        int index = indexFor(element);
        int removedIndex = -1;
        if (isRemoved(keys[index])) {
            removedIndex = index;
        } else if (keys[index] == null || keysEqual(unmaskKey(keys[index]), element)) {
            return index;
        }

        // Quadratic probe.
        for (int step = 17; ; step += 17) {
            // Offsets from the start slot grow as 17, 51, 102 and so on; with 16 slots, a start at
            // 3 visits 4, 6 and 9. The mask wraps the sum, which relies on a power-of-two length.
            index = (index + step) & (keys.length - 1);

            if (isRemoved(keys[index])) {
                if (removedIndex == -1) {
                    removedIndex = index;
                }
                continue;
            }
            if (keysEqual(unmaskKey(keys[index]), element)) {
                return index;
            }
            // For a null element, an empty slot was already returned by the test above.
            if (keys[index] == null) {
                return removedIndex == -1 ? index : removedIndex;
            }
        }
    }

    /**
     * Mixes high bits into the low ones before masking, since only the low bits pick the slot;
     * null hashes to 0, so a null key starts at slot 0.
     */
    int indexFor(Object element) {
        int h = element == null ? 0 : element.hashCode();
        h ^= (h >>> 20) ^ (h >>> 12);
        h ^= (h >>> 7) ^ (h >>> 4);
        return h & (keys.length - 1);
    }

    /**
     * Replaces both arrays and leaves count and removedCount as they were.
     */
    protected void allocate(int sizeToAllocate) {
        keys = new Object[sizeToAllocate];
        values = new long[sizeToAllocate];
    }
}
