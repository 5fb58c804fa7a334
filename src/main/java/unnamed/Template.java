/*
 * Holds a channel's design size and its regions keyed by id. The nested Companion gives a
 * descriptor that has no channel a default one, built from the device's display metrics. The
 * default's id stays 0 and its region map stays empty.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.LinkedHashMap;
import java.util.Map;

/** A channel: the size it is designed for and its regions, by id. */
public class Template {

    public static final Companion Companion = new Companion();

    private int id;
    private String name;
    private int width;
    private int height;
    /**
     * A LinkedHashMap keeps regions in the order they were put, so iteration follows insertion
     * order.
     */
    private Map<Integer, Region> regions = new LinkedHashMap<>();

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

    public Map<Integer, Region> getRegions() {
        return regions;
    }

    public void setRegions(Map<Integer, Region> regions) {
        this.regions = regions;
    }

    @Override
    public String toString() {
        return "Template{id=" + id + ", name=" + name + ", " + width + "x" + height + ", regions=" + regions.size()
                + "}";
    }

    public static final class Companion {

        private Companion() {
        }

        /** Gives a descriptor without a channel an empty one the size of the screen. */
        public void applyDefaults(Context context, Descriptor descriptor) {
            // Only a missing channel is filled and an existing one is left as it is, so a second
            // call changes nothing.
            if (descriptor.getChannel() == null) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                Template channel = new Template();
                channel.setName("Default");
                // The longer side becomes the width and the shorter the height, so the default is
                // landscape whatever the rotation. For example, a 1080x1920 portrait screen gives
                // a 1920x1080 channel.
                channel.setWidth(Math.max(metrics.widthPixels, metrics.heightPixels));
                channel.setHeight(Math.min(metrics.widthPixels, metrics.heightPixels));
                descriptor.setChannel(channel);
            }
        }
    }
}
