package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class RegionKeyComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        Map.Entry<Integer, Region> a = (Map.Entry<Integer, Region>) o1;
        Map.Entry<Integer, Region> b = (Map.Entry<Integer, Region>) o2;
        return Comparisons.compareValues(a.getKey(), b.getKey());
    }
}
