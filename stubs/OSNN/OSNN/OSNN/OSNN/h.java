// Stand-in for the obfuscated nearest-neighbour library's search result, written for this
// project over com.github.jelmerk:hnswlib-core.
package OSNN.OSNN.OSNN.OSNN;

public final class h<I, D> {
    private final I item;
    private final D distance;

    public h(I item, D distance) {
        this.item = item;
        this.distance = distance;
    }

    /**
     * The item found.
     */
    public I OSnn() {
        return item;
    }

    /**
     * Its distance from the query.
     */
    public D OSNN() {
        return distance;
    }

    @Override
    public String toString() {
        return "h{" + item + ", " + distance + "}";
    }
}
