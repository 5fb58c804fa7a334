package unnamed;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class RegionKeyComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        Map.Entry<Integer, ScreenRegion> a = (Map.Entry<Integer, ScreenRegion>) o1;
        Map.Entry<Integer, ScreenRegion> b = (Map.Entry<Integer, ScreenRegion>) o2;
        return ComparisonsKt.compareValues(a.getKey(), b.getKey());
    }
}
