/*
 * Process-wide singleton map of screen regions keyed by id. The ConcurrentHashMap lets threads put
 * and remove without extra locking; a put with an id already present replaces the earlier region.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The channel's screen regions by id, as they are made. */
public final class RegionRegistry {
    public static final RegionRegistry INSTANCE = new RegionRegistry();

    private final Map<Integer, ScreenRegion> regions = new ConcurrentHashMap<>();

    private RegionRegistry() {
    }

    public void put(ScreenRegion region) {
        regions.put(region.getId(), region);
    }

    public void remove(int id) {
        regions.remove(id);
    }

    public void clear() {
        regions.clear();
    }
}
