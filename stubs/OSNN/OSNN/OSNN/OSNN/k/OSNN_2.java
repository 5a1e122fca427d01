// Stand-in for the obfuscated nearest-neighbour library's HNSW index, written for this project:
// a thin layer that hands the real work on to com.github.jelmerk:hnswlib-core's HnswIndex.
package OSNN.OSNN.OSNN.OSNN.k;

import OSNN.OSNN.OSNN.OSNN.h;

import com.github.jelmerk.hnswlib.core.DistanceFunction;
import com.github.jelmerk.hnswlib.core.Item;
import com.github.jelmerk.hnswlib.core.ProgressListener;
import com.github.jelmerk.hnswlib.core.SearchResult;
import com.github.jelmerk.hnswlib.core.hnsw.HnswIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public final class OSNN_2<TId, TVector, TItem extends Item<TId, TVector>, TDistance> {
    private final HnswIndex<TId, TVector, TItem, TDistance> index;

    private OSNN_2(HnswIndex<TId, TVector, TItem, TDistance> index) {
        this.index = index;
    }

    /**
     * A builder of an index of vectors of the given length.
     */
    public static <TVector, TDistance extends Comparable<TDistance>> Builder<TVector, TDistance> OSNN(
            int dimensions, DistanceFunction<TVector, TDistance> distance, int maxItemCount) {
        return new Builder<>(HnswIndex.newBuilder(dimensions, distance, maxItemCount));
    }

    /**
     * Adds an item; false when it was not added.
     */
    public boolean OSNN(TItem item) {
        return index.add(item);
    }

    /**
     * Removes the item with this id unless it is newer than version.
     */
    public boolean OSNN(TId id, long version) {
        return index.remove(id, version);
    }

    /**
     * Adds many items on several threads, reporting progress every interval items.
     */
    public void OSNN(Collection<TItem> items, int threads, ProgressListener listener, int interval) throws InterruptedException {
        index.addAll(items, threads, listener, interval);
    }

    /**
     * The k nearest items to the vector, nearest first.
     */
    public List<h<TItem, TDistance>> OSNN(TVector vector, int k) {
        List<h<TItem, TDistance>> list = new ArrayList<>();
        for (SearchResult<TItem, TDistance> result : index.findNearest(vector, k)) {
            list.add(new h<>(result.item(), result.distance()));
        }
        return list;
    }

    /**
     * Visits every item.
     */
    public void OSNN(Consumer<TItem> visitor) {
        index.items().forEach(visitor);
    }

    /**
     * Number of items.
     */
    public int Osnn() {
        return index.size();
    }

    /**
     * Capacity.
     */
    public int OSNN() {
        return index.getMaxItemCount();
    }

    /**
     * Changes the capacity.
     */
    public void OSNn(int maxItemCount) {
        index.resize(maxItemCount);
    }

    /**
     * Removes every item.
     */
    public void OSnn() {
        for (TItem item : new ArrayList<>(index.items())) {
            index.remove(item.id(), item.version());
        }
    }

    public static final class Builder<TVector, TDistance> {
        private final HnswIndex.Builder<TVector, TDistance> builder;

        Builder(HnswIndex.Builder<TVector, TDistance> builder) {
            this.builder = builder;
        }

        /**
         * Links per node.
         */
        public Builder<TVector, TDistance> OSnn(int m) {
            builder.withM(m);
            return this;
        }

        /**
         * Search breadth.
         */
        public Builder<TVector, TDistance> OSNN(int ef) {
            builder.withEf(ef);
            return this;
        }

        /**
         * Build breadth.
         */
        public Builder<TVector, TDistance> OSNn(int efConstruction) {
            builder.withEfConstruction(efConstruction);
            return this;
        }

        /**
         * Lets items be removed.
         */
        public Builder<TVector, TDistance> OSNn() {
            builder.withRemoveEnabled();
            return this;
        }

        public <TId, TItem extends Item<TId, TVector>> OSNN_2<TId, TVector, TItem, TDistance> OSnn() {
            return new OSNN_2<>(builder.<TId, TItem>build());
        }
    }
}
