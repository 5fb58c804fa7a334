/*
 * Holds one media item of the descriptor: its identity, kind, length, size, change time, an
 * optional layout id and flags. compareTo orders items for download, first by size when the
 * download order is SIZE, which is the default, and then by id. Setters fill the fields one by
 * one; nothing links them to each other.
 */
package unnamed;

import java.util.Date;

/** A media item of the descriptor: what it is and when it last changed. */
public class Media implements Comparable<Media> {

    /** Download order: smaller files first, so that more media are ready sooner. */
    public static final String ORDER_SIZE = "SIZE";

    private int id;
    private String name;
    private MediaType type;
    private long duration;
    private long size;
    /**
     * The change time is kept both as a Date and as its string; each has its own setter, and
     * nothing here keeps the two in step.
     */
    private Date modified;
    private String modifiedString;
    private String description;
    /**
     * Null until a layout id is set; the setter takes an int, so it can never reset this to null.
     */
    private Integer templateId;
    private boolean internetRequired;
    private boolean filesDelivery;
    /**
     * Items start active and valid until set otherwise.
     */
    private boolean active = true;
    private boolean valid = true;
    private String downloadOrder = ORDER_SIZE;

    public Media() {
    }

    /** Orders for download: by size when the order is {@link #ORDER_SIZE}, then by id. */
    @Override
    public int compareTo(Media other) {
        // In size order, sizes 10 and 20 put the 10 first, and equal sizes fall back to id order;
        // with any other order value only the ids count.
        if (ORDER_SIZE.equals(downloadOrder)) {
            int bySize = Long.compare(size, other.size);
            if (bySize != 0) {
                return bySize;
            }
        }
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

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public String getModifiedString() {
        return modifiedString;
    }

    public void setModifiedString(String modifiedString) {
        this.modifiedString = modifiedString;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getTemplateId() {
        return templateId;
    }

    /**
     * The int is boxed into the Integer field.
     */
    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public void setInternetRequired(boolean internetRequired) {
        this.internetRequired = internetRequired;
    }

    public void setFilesDelivery(boolean filesDelivery) {
        this.filesDelivery = filesDelivery;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getDownloadOrder() {
        return downloadOrder;
    }

    public void setDownloadOrder(String downloadOrder) {
        this.downloadOrder = downloadOrder;
    }

    @Override
    public String toString() {
        return "Media{id=" + id + ", name=" + name + ", type=" + type + ", duration=" + duration + "}";
    }
}
