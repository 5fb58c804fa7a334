/*
 * Keeps the run-time media and layout objects in two concurrent maps keyed by id, so download
 * workers and other threads can read and change them at the same time. Adding an object whose id
 * is already present replaces the earlier one. The list getters return snapshot copies, while the
 * map getters hand out the live maps, so writes through them change the registry itself.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The media and layouts of the current descriptor at run time, by id. */
public final class ContentRegistry {
    public static final ContentRegistry INSTANCE = new ContentRegistry();

    private final Map<Integer, MediaContent> medias = new ConcurrentHashMap<>();
    private final Map<Integer, LayoutContent> layouts = new ConcurrentHashMap<>();

    private ContentRegistry() {
    }

    public MediaContent getMedia(int id) {
        return medias.get(id);
    }

    public void addMedia(MediaContent content) {
        medias.put(content.getId(), content);
    }

    public MediaContent removeMedia(int id) {
        return medias.remove(id);
    }

    public List<MediaContent> getAllMedia() {
        return new ArrayList<>(medias.values());
    }

    public Map<Integer, MediaContent> getMediaMap() {
        return medias;
    }

    public int getMediaCount() {
        return medias.size();
    }

    public LayoutContent getLayout(int id) {
        return layouts.get(id);
    }

    public void addLayout(LayoutContent content) {
        layouts.put(content.getId(), content);
    }

    public LayoutContent removeLayout(int id) {
        return layouts.remove(id);
    }

    public List<LayoutContent> getAllLayouts() {
        return new ArrayList<>(layouts.values());
    }

    public Map<Integer, LayoutContent> getLayoutMap() {
        return layouts;
    }

    public int getLayoutCount() {
        return layouts.size();
    }
}
