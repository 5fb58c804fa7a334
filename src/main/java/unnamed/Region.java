/*
 * Mutable description of one region of a channel. It is built either empty and filled by setters,
 * or all at once by the nine-argument constructor, which leaves options unset. Geometry is x, y,
 * width and height plus a z stacking value. The nullable playlist id decides whether the region is
 * enabled.
 */
package unnamed;

/** A region of a channel: its bounds, stacking order and the playlist it plays. */
public class Region {

    private int id;
    private String title;
    private int x;
    private int y;
    private int z;
    private int width;
    private int height;
    /**
     * Boxed so that null can mean no playlist, which isEnabled reads as disabled.
     */
    private Integer playlistId;
    private String options;
    private boolean animateTransition;

    /**
     * Leaves every int at zero and every reference at null, so a region built this way stays
     * disabled until setPlaylistId gives it a playlist.
     */
    public Region() {
    }

    public Region(int id, int x, int y, int z, int width, int height, Integer playlistId,
            boolean animateTransition, String title) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.playlistId = playlistId;
        this.animateTransition = animateTransition;
        this.title = title;
    }

    /** A region without a playlist shows nothing of its own. */
    public boolean isEnabled() {
        return playlistId != null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The title, or the id when the region has none. */
    public String getName() {
        // For example, a region with id 7 and no title is named "7".
        return title != null ? title : String.valueOf(id);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Reads the same z field that setZ writes and the constructor's z argument sets.
     */
    public int getZIndex() {
        return z;
    }

    public void setZ(int z) {
        this.z = z;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Integer getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(Integer playlistId) {
        this.playlistId = playlistId;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public boolean isAnimateTransition() {
        return animateTransition;
    }

    public void setAnimateTransition(boolean animateTransition) {
        this.animateTransition = animateTransition;
    }

    @Override
    public String toString() {
        // Uses getName, so an untitled region prints its id in the name slot as well.
        return "Region{id=" + id + ", name=" + getName() + ", x=" + x + ", y=" + y + ", z=" + z + ", w=" + width
                + ", h=" + height + ", playlistId=" + playlistId + "}";
    }
}
