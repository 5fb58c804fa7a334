/*
 * Drives AdManager by hand on an activity whose main region has id 5. cut evaluates the branding
 * and any due ad, nextOrder hands out an order per region, and reject and markStarted report back
 * what the player did with that order. The Random is replaced by one that pops preset values from
 * draws, so each weighted pick is chosen by the test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.oblalix.OblaLixActivity;
import tv.oblalix.R;

/** Ads and branding: ad orders for the main region at the interval, by weight; the watermark. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private OblaLixActivity activity;
    private Descriptor terminal;
    /**
     * Values pushed here are returned in turn by nextInt; a nextInt call with nothing pushed makes
     * pop throw NoSuchElementException.
     */
    private final Deque<Integer> draws = new ArrayDeque<>();
    private AdManager ads;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(OblaLixActivity.class).get();
        activity.setContentView(R.layout.activity_main);
        terminal = new Descriptor();
        activity.setTerminal(terminal);
        // The region built with true becomes the primary region; its id 5 is the one the ad orders
        // target.
        activity.primaryRegion = activity.buildRegion(new Region(5, 0, 0, 0, 1920, 1080, null, false, "main"), true);
        ads = new AdManager(activity, new Random() {
            @Override
            public int nextInt(int bound) {
                return draws.pop();
            }
        });
    }

    @Test
    public void adIsOrderedForTheMainRegionAtItsIntervalByWeight() {
        AdItem light = new AdItem(8, 10_000L, "c1", 1, null);
        AdItem heavy = new AdItem(9, 10_000L, "c2", 3, null);
        terminal.setBranding(new OverlayConfig(null, new AdOverlay(60_000L, 7, 10_000L, null, "c0"),
                Arrays.asList(light, heavy)));

        // Moving lastAdAt back by the 60 000 ms interval makes an ad due at once.
        ads.lastAdAt -= 60_000L;
        // With weights 1 and 3, the test expects draw 1 to give heavy here and draw 0 to give
        // light after the reject.
        draws.push(1);
        ads.cut();
        PlayOrder order = ads.nextOrder(5);
        assertSame(heavy, order.getContent());
        assertEquals(OrderMode.NOW, order.getMode());
        assertNull("only the main region", ads.nextOrder(6));

        // A rejected order is withdrawn until the next cut, which orders an ad again because none
        // has started.
        ads.reject(order, "not_ready");
        assertNull(ads.nextOrder(5));
        draws.push(0);
        ads.cut();
        order = ads.nextOrder(5);
        assertSame("a rejected ad is ordered again", light, order.getContent());

        // Once an ad has started, no order comes back, not even after another cut.
        ads.markStarted(order);
        assertNull(ads.nextOrder(5));
        ads.cut();
        assertNull("the interval counts from the start", ads.nextOrder(5));
    }

    @Test
    public void watermarkIsPaintedAtItsCorner() {
        terminal.setBranding(new OverlayConfig(new Watermark("top-left", 10.0, 0.5), null, Collections.emptyList()));
        ads.cut();
        // The watermark view is added through the main looper, so the looper is idled before the
        // layout is read.
        shadowOf(Looper.getMainLooper()).idle();

        RelativeLayout root = activity.findViewById(R.id.rlRoot);
        // The watermark is expected to be the last child of the root layout.
        ImageView mark = (ImageView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(0.5f, mark.getAlpha(), 0.001f);
        int[] rules = ((RelativeLayout.LayoutParams) mark.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertNull(ads.nextOrder(5));

        // Clearing the branding and cutting again must remove every child of the root, the
        // watermark included.
        terminal.setBranding(null);
        ads.cut();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, root.getChildCount());
    }
}
