package unnamed;

import java.util.List;

/** The branding of a terminal: a watermark, or an ad overlay with the ads it rotates. */
public final class OverlayConfig {

    private final Watermark watermark;
    private final AdOverlay ad;
    private final List<AdItem> ads;

    public OverlayConfig(Watermark watermark, AdOverlay ad, List<AdItem> ads) {
        this.watermark = watermark;
        this.ad = ad;
        this.ads = ads;
    }

    public Watermark getWatermark() {
        return watermark;
    }

    public AdOverlay getAd() {
        return ad;
    }

    public List<AdItem> getAds() {
        return ads;
    }

    @Override
    public String toString() {
        return "OverlayConfig{watermark=" + watermark + ", ad=" + ad + ", ads=" + ads + "}";
    }
}
