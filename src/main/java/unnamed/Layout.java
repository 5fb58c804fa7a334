package unnamed;

/** A layout (template) of the descriptor: the package its media show in, and the player descriptor they get. */
public class Layout implements Comparable<Layout> {

    private int id;
    private String name;
    private String type;
    private String modified;
    private long size;
    private EmptyPlayer player;

    /** Layouts download in id order. */
    @Override
    public int compareTo(Layout other) {
        return Integer.compare(id, other.id);
    }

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

    /** The player kind: the package name of its descriptor under tv.oblalix.player ("website", "youtube", ...). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** The settings of the player its media get; null when the layout names none. */
    public EmptyPlayer getPlayer() {
        return player;
    }

    public void setPlayer(EmptyPlayer player) {
        this.player = player;
    }

    @Override
    public String toString() {
        return "Layout{id=" + id + ", name=" + name + ", type=" + type + ", modified=" + modified + "}";
    }
}
