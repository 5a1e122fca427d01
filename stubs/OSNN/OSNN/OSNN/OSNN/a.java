// Stand-in for the obfuscated nearest-neighbour library's distance functions, written for this
// project: it hands on to com.github.jelmerk:hnswlib-core.
package OSNN.OSNN.OSNN.OSNN;

import com.github.jelmerk.hnswlib.core.DistanceFunction;
import com.github.jelmerk.hnswlib.core.DistanceFunctions;

public final class a {
    /**
     * Euclidean distance between float vectors.
     */
    public static final DistanceFunction<float[], Float> OSNN = DistanceFunctions.FLOAT_EUCLIDEAN_DISTANCE;

    private a() {
    }
}
