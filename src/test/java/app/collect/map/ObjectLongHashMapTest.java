/*
 * Exercises ObjectLongHashMap: overwriting puts, removal by both remove and removeKey, a null key,
 * getOrDefault, and an externalised round trip checked with equals and hashCode. It also covers
 * toString and appendTo output, and heavy insert and remove churn.
 */
package app.collect.map;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ObjectLongHashMapTest {

    @Test
    public void keepsEntriesThroughGrowthRemovalAndExternalising() throws Exception {
        ObjectLongHashMap<String> map = new ObjectLongHashMap<>();
        for (int i = 0; i < 100; i++) {
            // After this loop the map holds k0 to k99, plus the null key added next: 101 entries.
            map.put("k" + i, i);
        }
        map.put(null, -1);
        // Overwrites k5 in place, so the size stays at 101.
        map.put("k5", 500);
        for (int i = 50; i < 100; i++) {
            map.remove("k" + i);
        }
        map.removeKey("k49");
        // Removing k50 to k99 leaves 51 entries, and removing k49 leaves 50: k0 to k48 plus the
        // null key.
        assertEquals(50, map.size());
        assertEquals(500, map.get("k5"));
        assertEquals(-1, map.get(null));
        assertEquals(7, map.getOrDefault("k60", 7));
        assertFalse(map.containsKey("k60"));
        assertTrue(map.containsKey(null));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            map.writeExternal(out);
        }
        ObjectLongHashMap<String> copy = new ObjectLongHashMap<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy.readExternal(in);
        }
        assertEquals(map, copy);
        assertEquals(map.hashCode(), copy.hashCode());
        // Only the lengths are compared, because iteration order, and therefore the order of
        // entries in the text, need not match between the two maps.
        assertEquals(map.toString().length(), copy.toString().length());
        copy.put("k0", 1);
        // Changing k0 from 0 to 1 in the copy must break equality.
        assertNotEquals(map, copy);
    }

    @Test
    public void printsEntriesAndValues() {
        ObjectLongHashMap<String> map = new ObjectLongHashMap<>();
        map.put("a", 3);
        assertEquals("{a=3}", map.toString());
        map.put("b", 4);
        StringBuilder values = new StringBuilder();
        map.appendTo(values, "[", "|", "]");
        // Either order is accepted, because the map gives no iteration order.
        assertTrue(values.toString().equals("[3|4]") || values.toString().equals("[4|3]"));
    }

    @Test
    public void reusesRemovedSlotsWithoutLosingKeysBehindThem() {
        ObjectLongHashMap<Integer> map = new ObjectLongHashMap<>();
        for (int round = 0; round < 1000; round++) {
            map.put(round, round);
            // Removing a key that is absent, such as the negative keys of the first three rounds,
            // leaves the map unchanged.
            map.remove(round - 3);
        }
        // Only 997, 998 and 999 survive; 996 was removed in the last round.
        assertEquals(3, map.size());
        assertEquals(998, map.get(998));
        assertFalse(map.containsKey(996));
    }
}
