/*
 * Checks the descriptor parser by handing it UTF-8 JSON strings through an in-memory stream and
 * reading back the parsed model. The cases cover the version header the parser demands, which
 * media it keeps or retypes, how an item's end date is normalised, how branding overlays are
 * merged or dropped, and what a descriptor without an id gets. parseBody supplies a valid header,
 * so most tests spell out only the fields under test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DescriptorLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Descriptor parse(String json) throws Exception {
        // The text is encoded as UTF-8 bytes, so non-ASCII JSON reaches the parser intact; the
        // Robolectric application context is passed along with it.
        return DescriptorLoader.parser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), context);
    }

    private Descriptor parseBody(String body) throws Exception {
        // The body is spliced in right after the id field, so it must be empty or begin with a
        // comma, as every caller's does.
        return parse("{\"descriptorVersion\": \"1.0.0\", \"id\": \"T\"" + body + "}");
    }

    @Test
    public void onlyVersionOneFirstIsAccepted() throws Exception {
        // The three inputs fail for different reasons: a version other than 1.0.0, the right
        // version placed after id, and no fields at all; the second shows that descriptorVersion
        // has to be the first key.
        for (String json : new String[] {"{\"descriptorVersion\": \"1.0.1\", \"id\": \"T\"}",
                "{\"id\": \"T\", \"descriptorVersion\": \"1.0.0\"}", "{}"}) {
            try {
                parse(json);
                // fail throws an AssertionError, which is an Error and not an Exception, so the
                // catch below does not swallow it and an accepted input still fails the test.
                fail("accepted " + json);
            } catch (Exception expected) {
                // Each rejection must carry a non-empty message, which also serves as the
                // assertion text.
                assertFalse(expected.getMessage(), expected.getMessage().isEmpty());
            }
        }
        assertEquals("T", parse("{\"descriptorVersion\": \"1.0.0\", \"id\": \"T\"}").getId());
    }

    @Test
    public void unsupportedMediaIsSkippedAndUnknownReadsAsMessage() throws Exception {
        Map<Integer, Media> medias = parseBody(", \"medias\": ["
                + "{\"id\": 1, \"type\": \"RTSP\", \"name\": \"cam\", \"size\": 5},"
                + "{\"id\": 2, \"type\": \"HOLOGRAM\", \"name\": \"future\"},"
                + "{\"id\": 3, \"type\": \"VIDEO\", \"name\": \"clip\", \"modified\": \"2024-05-01T09:00:00.750Z\"}]")
                .getMedias();
        // The RTSP entry is dropped altogether, while the unknown HOLOGRAM type is kept and read
        // as MESSAGE; the key order checked is the map's iteration order.
        assertEquals("[2, 3]", medias.keySet().toString());
        assertSame(MediaType.MESSAGE, medias.get(2).getType());
        assertSame(MediaType.VIDEO, medias.get(3).getType());
        // 1714554000000 ms is exactly 09:00:00.000 UTC on that day, so the .750 fraction is
        // expected to be dropped.
        assertEquals(1714554000000L, medias.get(3).getModified().getTime());
    }

    @Test
    public void itemEndIsPushedToTheEndOfItsDay() throws Exception {
        ScheduledItem item = parseBody(", \"playlist\": {\"id\": 4, \"items\": "
                + "[{\"mediaId\": 7, \"start\": \"2024-03-01\", \"end\": \"2024-03-10\"}]}")
                .getPlaylists().get(4).getItems().get(0);
        // Calendar.getInstance uses the default time zone, so the end is checked as wall-clock
        // fields: the bare date 2024-03-10 has to become 23:59:59 on the 10th.
        Calendar end = Calendar.getInstance();
        end.setTime(item.getEnd());
        assertEquals(10, end.get(Calendar.DAY_OF_MONTH));
        assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, end.get(Calendar.MINUTE));
        assertEquals(59, end.get(Calendar.SECOND));
        Calendar inside = Calendar.getInstance();
        inside.setTime(item.getEnd());
        // 22:00 on the end day is still inside the item, and the same time one day later is past
        // it.
        inside.set(Calendar.HOUR_OF_DAY, 22);
        assertTrue(item.isScheduledOn(inside.getTime()));
        inside.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(item.isScheduledOn(inside.getTime()));
    }

    @Test
    public void adOverlayWinsOverWatermarkAndIncompleteOverlaysAreDropped() throws Exception {
        String watermark = "\"watermark\": {\"corner\": \"top-left\", \"sizePct\": 12}";
        String ad = "\"ad\": {\"everyMs\": 60000, \"mediaId\": 3, \"durationMs\": 5000, \"background\": \"#123456\"}";
        String oneAd = "\"ads\": [{\"mediaId\": 3, \"durationMs\": 5000}]";
        String twoAds = "\"ads\": [{\"mediaId\": 3, \"durationMs\": 5000}, {\"mediaId\": 4}, {\"mediaId\": 5, \"durationMs\": 1}]";

        OverlayConfig both = parseBody(", \"branding\": {" + watermark + ", " + ad + ", " + twoAds + "}").getBranding();
        // With both an ad and a watermark present the watermark is null; of the three ads entries
        // the one without durationMs is dropped, leaving mediaIds 3 and 5.
        assertNull(both.getWatermark());
        assertEquals(3, both.getAd().getMediaId());
        assertEquals(2, both.getAds().size());
        assertEquals(5, both.getAds().get(1).getMediaId());

        Descriptor single = parseBody(", \"branding\": {" + ad + ", " + oneAd + "}");
        // A list with a single complete entry reads as empty, and the ad's background colour is
        // exposed on the descriptor itself.
        assertTrue(single.getBranding().getAds().isEmpty());
        assertEquals("#123456", single.getBackground());

        OverlayConfig marked = parseBody(", \"branding\": {" + watermark + "}").getBranding();
        assertNull(marked.getAd());
        assertEquals("top-left", marked.getWatermark().getCorner());
        // A watermark given without an opacity gets 1.0.
        assertEquals(1.0, marked.getWatermark().getOpacity(), 0.0);

        String incomplete = "\"ad\": {\"everyMs\": 60000, \"durationMs\": 5000}, "
                + "\"watermark\": {\"corner\": \"middle\", \"sizePct\": 12}";
        // An ad without a mediaId and a watermark with corner middle are both dropped, and with
        // nothing left the branding itself is null.
        assertNull(parseBody(", \"branding\": {" + incomplete + "}").getBranding());
    }

    @Test
    public void aDescriptorWithoutIdGetsTheDefaultChannel() throws Exception {
        Descriptor descriptor = parse("{\"descriptorVersion\": \"1.0.0\", \"name\": \"new\"}");
        // Without an id the descriptor is not registered, yet it still supplies a default channel
        // with a positive width and no regions.
        assertFalse(descriptor.isRegistered());
        assertNotNull(descriptor.getChannel());
        assertTrue(descriptor.getChannel().getWidth() > 0);
        assertTrue(descriptor.getChannel().getRegions().isEmpty());
    }
}
