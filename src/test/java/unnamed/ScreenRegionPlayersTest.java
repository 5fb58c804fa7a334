/*
 * Plays each kind of media in a region attached to an activity that is built but not created, then
 * checks that the player's view appears, that the media ends after its time and that it is logged
 * as one exhibition line. The exhibition log is the Lines logger passed to each ScreenRegion; it
 * keeps only message text, which the tests search for the media id and the success flag. A media's
 * time comes from its own duration or, when that is 0, from the ShadowMediaPlayer provider set in
 * setUp. The visualizer shadow supplies the capture ranges the host lacks. Further tests cover a
 * failing player, an empty playlist, and region layout across a configuration change and a forced
 * rotation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;

import tv.oblalix.OblaLixActivity;
import tv.oblalix.player.audio.VisualizerView;
import tv.oblalix.player.jsonservice.JsonServicePlayerDescriptor;
import tv.oblalix.player.videostream.VideoStreamPlayerDescriptor;
import tv.oblalix.player.website.WebPagePlayerDescriptor;
import tv.oblalix.player.youtube.YouTubePlayerDescriptor;

/** Each media type's player plays in a region for its time, and the exhibition is logged. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenRegionPlayersTest.VisualizerRanges.class)
public class ScreenRegionPlayersTest {
    private OblaLixActivity activity;
    private RelativeLayout container;
    private ScreenRegion region;
    /**
     * The exhibition log shared by every region these tests build.
     */
    private final Lines exhibitions = new Lines();

    /** Keeps the lines logged to it. */
    static final class Lines extends LegacyAbstractLogger {
        /**
         * Copy-on-write, so the test can read the list while other threads add to it.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        protected String getFullyQualifiedCallerName() {
            // No caller name is needed, since only the message is kept.
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] args, Throwable t) {
            // Only the message is kept, without level or arguments, so an exhibition's fields must
            // be in the message text itself.
            lines.add(msg);
        }

        @Override
        public boolean isTraceEnabled() {
            return true;
        }

        @Override
        public boolean isDebugEnabled() {
            return true;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }

    /** The host has no audio effects: it reports the capture ranges a device does. */
    @Implements(Visualizer.class)
    public static class VisualizerRanges extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Minimum then maximum capture size, in the order getCaptureSizeRange returns them.
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // Android reports the capture rate in millihertz, so this is 20 Hz.
            return 20000;
        }
    }

    @Before
    public void setUp() {
        // Every media source prepares at once (delay 0) and lasts 4000 ms, so a player without a
        // duration of its own ends after 4 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        activity = Robolectric.buildActivity(OblaLixActivity.class).get();
        // Granted for the audio visualizer; the audio test revokes it partway through.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Gives the regions an empty descriptor and marks the activity running without going
        // through its lifecycle.
        activity.terminal = new Descriptor();
        activity.running = true;
        container = new RelativeLayout(activity);
        activity.getWindow().setContentView(container);
        Template channel = new Template();
        channel.setWidth(960);
        channel.setHeight(540);
        // Region 5 covers the whole 960×540 channel and has no playlist, so tests feed it media
        // through play.
        region = new ScreenRegion(activity, new Region(5, 0, 0, 0, 960, 540, null, false, "r5"), exhibitions, activity,
                false);
        region.attach(channel, container, false);
    }

    @After
    public void tearDown() {
        // The registry is a shared singleton; iterating over a copy allows removal during the
        // loop, and clearing it keeps media from leaking into the next test.
        for (MediaContent media : new ArrayList<>(ContentRegistry.INSTANCE.getAllMedia())) {
            ContentRegistry.INSTANCE.removeMedia(media.getId());
        }
    }

    private static MediaContent media(int id, MediaType type, long duration) {
        Media media = new Media();
        media.setId(id);
        media.setName("media" + id);
        media.setType(type);
        media.setDuration(duration);
        // Each test sets the content's player separately through setContent.
        return new MediaContent(media, null);
    }

    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of a 20 ms real sleep followed by running the due main-looper tasks,
        // about 2 s of wall time; the looper clock is not advanced.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private <T extends View> T shown(Class<T> type) {
        // Looks only at direct children of the region's view, and only at visible ones; returns
        // null when none matches.
        ViewGroup group = (ViewGroup) region.getView();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child) && child.getVisibility() == View.VISIBLE) {
                return type.cast(child);
            }
        }
        return null;
    }

    /** Plays the media in the region, checks its view shows, then that it ends after its time with one exhibition line. */
    private <T extends View> T playsFor(MediaContent content, Class<T> viewType, long durationMs) throws Exception {
        region.play(content);
        runUntil(() -> shown(viewType) != null);
        T view = shown(viewType);
        // Nothing may be logged while the media is still playing.
        assertEquals(0, exhibitions.lines.size());
        // Advancing 100 ms past the duration lets the end fall due, and the wait that follows also
        // covers a line written later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(durationMs + 100));
        runUntil(() -> exhibitions.lines.size() == 1);
        // The message carries JSON, so the id and the success flag are matched as "key":value
        // text.
        assertTrue(exhibitions.lines.get(0), exhibitions.lines.get(0).contains("\"mediaId\":" + content.getId()));
        assertTrue(exhibitions.lines.get(0).contains("\"success\":true"));
        return view;
    }

    @Test
    public void imagePlaysForItsDuration() throws Exception {
        // An 8×8 PNG is written to a temp file and then loaded through a file URL.
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaContent content = media(1, MediaType.IMAGE, 3000L);
        content.setContent(new ImageContent(content, "file://" + file.getAbsolutePath()));
        ImageView view = playsFor(content, ImageView.class, 3000L);
        // A drawable shows the file was decoded.
        assertNotNull(view.getDrawable());
    }

    @Test
    public void videoFilePlaysUntilItEnds() throws Exception {
        // Duration 0 leaves the end to the player, which the provider makes 4000 ms long.
        MediaContent content = media(2, MediaType.VIDEO, 0L);
        content.setContent(new VideoStreamPlayer(new VideoStreamPlayerDescriptor(), content));
        playsFor(content, SurfaceView.class, 4000L);
    }

    @Test
    public void videoStreamPlaysItsUrlForTheMediaDuration() throws Exception {
        MediaContent content = media(3, MediaType.VIDEO_STREAM, 2000L);
        VideoStreamPlayer player = new VideoStreamPlayer(
                new VideoStreamPlayerDescriptor("", "", "rtsp://camera.local/live", true), content);
        content.setContent(player);
        assertEquals("rtsp://camera.local/live", player.getSource());
        playsFor(content, SurfaceView.class, 2000L);
    }

    @Test
    public void audioPlaysWithItsVisualizer() throws Exception {
        MediaContent content = media(4, MediaType.AUDIO, 0L);
        // playerFor picks AudioContent for an AUDIO media.
        content.setContent(EmptyPlayer.playerFor(content));
        assertTrue(content.getContent() instanceof AudioContent);
        playsFor(content, VisualizerView.class, 4000L);

        // Without RECORD_AUDIO the second media still plays to its end and logs the second line.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MediaContent unseen = media(8, MediaType.AUDIO, 0L);
        unseen.setContent(EmptyPlayer.playerFor(unseen));
        region.play(unseen);
        runUntil(() -> exhibitions.lines.size() == 2);
        assertTrue(exhibitions.lines.get(1), exhibitions.lines.get(1).contains("\"mediaId\":8"));
    }

    @Test
    public void webPageShowsItsUrl() throws Exception {
        MediaContent content = media(5, MediaType.TEMPLATE, 2000L);
        // The {mediaId} token in the URL is replaced by the media id, so the loaded URL ends in
        // /5.
        content.setContent(new WebPagePlayer(new WebPagePlayerDescriptor("https://example.org/{mediaId}", true, 60), content));
        WebView view = playsFor(content, WebView.class, 2000L);
        assertEquals("https://example.org/5", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void youTubePlaysInTheRegionsYouTubeView() throws Exception {
        MediaContent content = media(6, MediaType.TEMPLATE, 2000L);
        // The video id is taken from the v parameter of the watch URL.
        YouTubePlayer player = new YouTubePlayer(new YouTubePlayerDescriptor(true, "https://www.youtube.com/watch?v=abc123"),
                content);
        content.setContent(player);
        assertEquals("abc123", player.getVideoId());
        playsFor(content, YouTubePlayerView.class, 2000L);
    }

    @Test
    public void jsonServiceShowsItsResult() throws Exception {
        MediaContent content = media(7, MediaType.TEMPLATE, 2000L);
        JsonServicePlayer player = new JsonServicePlayer(
                new JsonServicePlayerDescriptor("http://127.0.0.1:1/none", Collections.emptyMap()), content);
        // The result is set directly, and the ScrollView's first child must show its text.
        player.setResult(new org.json.JSONObject().put("temperature", 21));
        content.setContent(player);
        ScrollView view = playsFor(content, ScrollView.class, 2000L);
        assertTrue(((TextView) view.getChildAt(0)).getText().toString().contains("temperature"));
    }

    @Test
    public void aMediaWhosePlayerFailsMovesOnAfterFiveSeconds() throws Exception {
        MediaContent broken = media(11, MediaType.IMAGE, 1000L);
        // The image URL points at a file that is not there, so its player fails; the second item
        // is a plain message.
        broken.setContent(new ImageContent(broken, "file:///none.png"));
        MediaContent next = media(12, MediaType.MESSAGE, 1000L);
        next.setContent(new PlayerBase(new EmptyPlayer(), next));
        for (MediaContent content : new MediaContent[] {broken, next}) {
            // Loaded and registered so the playlist items can resolve their media ids.
            content.load();
            ContentRegistry.INSTANCE.addMedia(content);
        }
        activity.terminal.setPlaylists(Collections.singletonMap(3,
                BackgroundPlaylistTest.playlist(false, BackgroundPlaylistTest.item(11, 1), BackgroundPlaylistTest.item(12, 1))));
        ScreenRegion failing = region(3);
        failing.start();
        runUntil(() -> !exhibitions.lines.isEmpty());
        // The failed media is logged with success false.
        assertTrue(exhibitions.lines.get(0), exhibitions.lines.get(0).contains("\"success\":false"));
        // 4000 ms after the failure the next item has not started; by 6500 ms, past the
        // five-second hold, it must be logged exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(0, linesOf(12));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // the next media prepares on a background thread: the clock goes on while it is waited for
        for (int i = 0; i < 100 && linesOf(12) != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1, linesOf(12));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    public void regionsFollowAConfigurationChangeAndTheForcedRotation() {
        // Uses the real layout, and adding the decor view to the window manager attaches it to a
        // window.
        activity.getWindow().setContentView(tv.oblalix.R.layout.activity_main);
        activity.getWindowManager().addView(activity.getWindow().getDecorView(), activity.getWindow().getAttributes());
        Template channel = new Template();
        channel.setId(1);
        channel.setWidth(1920);
        channel.setHeight(1080);
        channel.setRegions(new HashMap<>(Collections.singletonMap(8, new Region(8, 960, 0, 0, 960, 540, null, false, "r8"))));
        activity.terminal.setChannel(channel);
        activity.buildRegions();
        View view = activity.regions.get(8).getView();
        // On the 960×540 screen both axes are halved: x 960 becomes 480, width 960 becomes 480,
        // height 540 becomes 270.
        assertBounds(view, 480, 480, 270);
        // In portrait 540×960 the axes scale apart: 540/1920 gives x and width 270, while 960/1080
        // gives height 480.
        RuntimeEnvironment.setQualifiers("w540dp-h960dp-port-mdpi");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertBounds(view, 270, 270, 480);
        // A forced 90° rotation turns the parent and lays the region out on the swapped 960×540
        // area, which brings back the landscape bounds; previousChannel is the same channel, and
        // the view fetched before the rebuild is the one still checked.
        activity.terminal.setForcedRotation(90);
        activity.previousChannel = channel;
        activity.buildRegions();
        assertEquals(90f, ((View) view.getParent()).getRotation(), 0f);
        assertBounds(view, 480, 480, 270);
    }

    /** Runs the region's animations to their end (the renderer steps the size animation), then checks its bounds. */
    private void assertBounds(View view, int x, int width, int height) {
        android.view.animation.Animation size = view.getAnimation();
        // Two rounds of stepping the animation at the current uptime and then idling 1100 ms let
        // it run to its end.
        for (int frame = 0; frame < 2; frame++) {
            if (size != null) {
                size.getTransformation(android.os.SystemClock.uptimeMillis(), new android.view.animation.Transformation());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        assertEquals(x, view.getX(), 0f);
        assertEquals(width, view.getLayoutParams().width);
        assertEquals(height, view.getLayoutParams().height);
    }

    private long linesOf(int mediaId) {
        // Counts the lines whose text contains the mediaId key followed by that number.
        return exhibitions.lines.stream().filter(l -> l.contains("\"mediaId\":" + mediaId)).count();
    }

    private ScreenRegion region(int playlistId) {
        // Region 6 fills the 960×540 channel and plays the given playlist from the descriptor.
        ScreenRegion made = new ScreenRegion(activity, new Region(6, 0, 0, 0, 960, 540, playlistId, false, "r6"), exhibitions,
                activity, false);
        Template channel = new Template();
        channel.setWidth(960);
        channel.setHeight(540);
        made.attach(channel, container, false);
        return made;
    }

    @Test
    public void emptyPlaylistPlaysThePlaceholderAndHidesTheRegion() throws Exception {
        Playlist playlist = new Playlist();
        playlist.setId(3);
        playlist.setItems(new ArrayList<>());
        activity.terminal.setPlaylists(Collections.singletonMap(3, playlist));
        ScreenRegion empty = region(3);
        empty.start();
        // An empty playlist hides the region, keeps its playlist at size 0 and logs no exhibition.
        runUntil(() -> empty.getView().getVisibility() == View.GONE);
        assertEquals(0, empty.getPlaylist().size());
        assertEquals(0, exhibitions.lines.size());
    }
}
