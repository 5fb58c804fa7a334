package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.OblaLixActivity;
import tv.oblalix.R;

/**
 * Plays the descriptor's branding: the ad overlay's media as orders in the main (primary) region at
 * its interval, over the channel's regions (weighted among the ads list when there is one), and the
 * watermark over the regions. ScreenRegion reports how each order went.
 */
public final class AdManager {
    private static final Logger LOG = LoggerFactory.getLogger(AdManager.class);

    private final OblaLixActivity activity;
    private final Random random;
    private final List<PlayOrder> orders = new ArrayList<>();
    long lastAdAt = System.currentTimeMillis();
    private ImageView watermarkView;

    public AdManager(OblaLixActivity activity) {
        this(activity, new Random());
    }

    AdManager(OblaLixActivity activity, Random random) {
        this.activity = activity;
        this.random = random;
    }

    /** The [AD CUT] tick: paints the watermark and, once the ad interval has passed, cuts to an ad. */
    public void cut() {
        Descriptor terminal = activity.getTerminal();
        OverlayConfig branding = terminal != null ? terminal.getBranding() : null;
        Watermark watermark = branding != null ? branding.getWatermark() : null;
        activity.runOnUi(() -> paintWatermark(watermark));
        AdOverlay ad = branding != null ? branding.getAd() : null;
        ScreenRegion region = activity.primaryRegion;
        if (ad == null || region == null) {
            synchronized (orders) {
                orders.clear();
            }
            return;
        }
        long now = System.currentTimeMillis();
        PlayOrder order;
        synchronized (orders) {
            if (now - lastAdAt < ad.getEveryMs()) {
                return;
            }
            AdItem item = pick(ad, branding.getAds());
            if (item == null) {
                return;
            }
            int regionId = region.getId();
            orders.removeIf(queued -> queued.getRegionId() == regionId);
            order = new PlayOrder(regionId, item, now, OrderMode.NOW);
            orders.add(order);
        }
        Log.info(LOG, "Ad ordered: %s", order);
        activity.runOnUi(() -> deliver(order, region));
    }

    /** Plays the order in the region now, over what it shows; its media must be ready. */
    void deliver(PlayOrder order, ScreenRegion region) {
        synchronized (orders) {
            if (!orders.contains(order)) {
                return;
            }
        }
        MediaContent media = ContentRegistry.INSTANCE.getMedia(order.getMediaId());
        if (media == null || !media.isReady()) {
            reject(order, "not_ready");
            return;
        }
        region.playOrder(order, media);
    }

    /** The ad to play: one of the ads list by weight, else the overlay's own media. */
    AdItem pick(AdOverlay ad, List<AdItem> ads) {
        if (ads == null || ads.isEmpty()) {
            return new AdItem(ad.getMediaId(), ad.getDurationMs(), ad.getCampaignId(), 1, ad.getBackground());
        }
        int total = 0;
        for (AdItem item : ads) {
            total += Math.max(item.getWeight(), 0);
        }
        if (total <= 0) {
            return null;
        }
        int ticket = random.nextInt(total);
        for (AdItem item : ads) {
            ticket -= Math.max(item.getWeight(), 0);
            if (ticket < 0) {
                return item;
            }
        }
        return null;
    }

    /** The next order waiting for the region, or null. */
    public PlayOrder nextOrder(int regionId) {
        synchronized (orders) {
            for (PlayOrder order : orders) {
                if (order.getRegionId() == regionId) {
                    return order;
                }
            }
        }
        return null;
    }

    /** The order plays: the interval to the next ad counts from now. */
    public void markStarted(PlayOrder order) {
        synchronized (orders) {
            orders.remove(order);
            lastAdAt = System.currentTimeMillis();
        }
        Log.info(LOG, "Ad started: %s", order);
    }

    public void finish(PlayOrder order, boolean success, String result) {
        if (success) {
            Log.info(LOG, "Ad finished: %s", order);
        } else {
            Log.warn(LOG, "Ad failed (%s): %s", result, order);
        }
    }

    /** The region cannot play the order now (its media is not ready): the next tick orders again. */
    public void reject(PlayOrder order, String reason) {
        synchronized (orders) {
            orders.remove(order);
        }
        Log.warn(LOG, "Ad rejected (%s): %s", reason, order);
    }

    public void discard(PlayOrder order) {
        synchronized (orders) {
            orders.remove(order);
        }
        Log.info(LOG, "Ad discarded: %s", order);
    }

    /** Shows the watermark (the app's icon) at its corner, its size a percentage of the screen's width. */
    void paintWatermark(Watermark watermark) {
        RelativeLayout root = activity.findViewById(R.id.rlRoot);
        if (root == null) {
            return;
        }
        if (watermark == null) {
            if (watermarkView != null) {
                root.removeView(watermarkView);
                watermarkView = null;
            }
            return;
        }
        if (watermarkView == null) {
            watermarkView = new ImageView(activity);
            watermarkView.setImageResource(R.drawable.ic_notification);
            watermarkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        int width = root.getWidth() > 0 ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int size = (int) Math.round(width * watermark.getSizePct() / 100.0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        String corner = watermark.getCorner();
        params.addRule(corner.startsWith("top") ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(corner.endsWith("left") ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        watermarkView.setLayoutParams(params);
        watermarkView.setAlpha((float) watermark.getOpacity());
        watermarkView.setVisibility(View.VISIBLE);
        if (watermarkView.getParent() == null) {
            root.addView(watermarkView);
        }
        watermarkView.bringToFront();
    }
}
