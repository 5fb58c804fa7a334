/*
 * Orders region map entries by ascending integer key; compareValues puts a null key before any
 * other.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class RegionKeyComparator implements Comparator<Map.Entry<Integer, ScreenRegion>> {
    @Override
    public final int compare(Map.Entry<Integer, ScreenRegion> a, Map.Entry<Integer, ScreenRegion> b) {
        return ComparisonsKt.compareValues(a.getKey(), b.getKey());
    }
}
