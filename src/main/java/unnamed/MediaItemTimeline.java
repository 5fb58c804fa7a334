/*
 * Timeline wrapper that reports one fixed MediaItem, and that item's tag, on every window the
 * wrapped timeline produces.
 */
package unnamed;

public final class MediaItemTimeline extends ForwardingTimeline {
    public final MediaItem mediaItem;

    public MediaItemTimeline(Timeline timeline, MediaItem mediaItem) {
        super(timeline);
        this.mediaItem = mediaItem;
    }
    @Override
    public Timeline.Window getWindow(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
        // The delegate fills the window first; the fields set below overwrite what it wrote.
        super.getWindow(windowIndex, window, defaultPositionProjectionUs);
        window.mediaItem = mediaItem;
        // Attach tag from MediaItem.
        MediaItem.LocalConfiguration localConfiguration = mediaItem.localConfiguration;
        // Without a local configuration the tag is cleared to null.
        window.tag = localConfiguration != null ? localConfiguration.tag : null;
        return window;
    }
}
