/*
 * Mutable bean filled through setters with an id, name, description, shuffle flag and the ordered
 * list of scheduled items. The list starts as an empty ArrayList, so it is null only if a caller
 * passes null to setItems.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A playlist of the descriptor: its scheduled items and whether they play shuffled. */
public class Playlist {

    private int id;
    private String name;
    private String description;
    private boolean shuffle;
    private List<ScheduledItem> items = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    /**
     * Returns the held list itself, so changes made through it change this playlist.
     */
    public List<ScheduledItem> getItems() {
        return items;
    }

    public void setItems(List<ScheduledItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        // Calls size() on items, so it needs setItems never to have been given null.
        return "Playlist{id=" + id + ", name=" + name + ", shuffle=" + shuffle + ", items=" + items.size() + "}";
    }
}
