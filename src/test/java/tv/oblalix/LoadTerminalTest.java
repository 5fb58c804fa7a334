/*
 * Tests loadTerminal on an activity that is built but never created, feeding it the bundled
 * descriptor resource through DescriptorFormat.save. The first test checks how each descriptor
 * field maps onto the loaded terminal, its medias, layouts, channel, regions, playlists and
 * schedule. The other two check the fallback to the backup copy when the saved JSON is broken, and
 * the unregistered default terminal when nothing is saved or the saved format preference is older,
 * which also deletes both files.
 */
package tv.oblalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.oblalix.player.website.WebPagePlayerDescriptor;
import unnamed.Descriptor;
import unnamed.DescriptorFormat;
import unnamed.Globals;
import unnamed.MediaType;
import unnamed.Region;

@RunWith(RobolectricTestRunner.class)
public class LoadTerminalTest {

    private OblaLixActivity activity;
    private String written;

    @Before
    public void setUp() throws Exception {
        // get() without setup(), so no lifecycle runs and loadTerminal is called only by the
        // tests.
        activity = Robolectric.buildActivity(OblaLixActivity.class).get();
        try (InputStream in = getClass().getResourceAsStream("/descriptor/terminal.json")) {
            written = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void savedDescriptorIsLoadedAsWritten() throws Exception {
        DescriptorFormat.save(activity, written);
        activity.loadTerminal();
        Descriptor terminal = activity.getTerminal();

        assertTrue(terminal.isRegistered());
        assertEquals("T-1001", terminal.getPlayerId());
        assertEquals(Globals.getTerminalId(activity), terminal.getDeviceId());
        assertEquals(42, terminal.getProjectId());
        assertTrue(terminal.isActivated());
        assertEquals(90, terminal.getRotation());
        assertTrue(terminal.isLowMemoryRestartEnabled());
        assertEquals("DEVICE", terminal.getMode());
        assertEquals(7L, terminal.getUpdateIntervalMinutes());
        assertEquals(11L, terminal.getDynamicContentIntervalMinutes());
        assertEquals(Integer.valueOf(11), terminal.getSplashMediaId());
        assertEquals(Integer.valueOf(12), terminal.getAlternativeSplashMediaId());
        assertTrue(terminal.isKeyboardEnabled());
        assertTrue(terminal.isStatusReportEnabled());
        assertEquals("k-42", terminal.getActivationToken());
        assertEquals("#112233", terminal.getBackground());

        // Both the ids and their order are asserted (11, 12, 13, 14, 16), so the media map must
        // iterate by ascending id.
        assertEquals("[11, 12, 13, 14, 16]", terminal.getMedias().keySet().toString());
        assertSame(MediaType.AUDIO, terminal.getMedia(13).getType());
        assertEquals(Integer.valueOf(5), terminal.getMedia(14).getTemplateId());
        // Layout 5 carries a web page player, the layout that media 14 names through its template
        // id.
        WebPagePlayerDescriptor page = (WebPagePlayerDescriptor) terminal.getLayouts().get(5).getPlayer();
        assertEquals("http://localhost/news", page.getUrl());
        assertEquals(30, page.getRefreshSeconds());

        assertEquals(3, terminal.getChannel().getId());
        assertEquals(1920, terminal.getChannel().getWidth());
        // Region 2 comes out named "2" and at z 0, while region 1 keeps its title "Main".
        Region side = terminal.getChannel().getRegions().get(2);
        assertEquals("2", side.getName());
        assertEquals(1440, side.getX());
        assertEquals(480, side.getWidth());
        assertEquals(0, side.getZIndex());
        assertEquals(Integer.valueOf(2), side.getPlaylistId());
        assertEquals("Main", terminal.getChannel().getRegions().get(1).getName());
        // Playlists are described as #id followed by the quoted name.
        assertEquals("#1 \"Main loop\"", activity.describePlaylist(1));
        assertTrue(terminal.getPlaylists().get(2).isShuffle());
        assertEquals(2, terminal.getPlaylists().get(1).getItems().get(0).getItemsToPlay());
        assertEquals(13, terminal.getBackgroundAudioPlaylist().getItems().get(0).getMediaId());

        // The restart date carries the 03:30 time of day.
        Calendar restart = Calendar.getInstance();
        restart.setTime(terminal.getRestartDate());
        assertEquals(3, restart.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, restart.get(Calendar.MINUTE));
        // A Sunday at noon is off schedule and the following Monday is on.
        Calendar sunday = Calendar.getInstance();
        sunday.set(2024, Calendar.JUNE, 2, 12, 0);
        assertFalse(terminal.isScheduledOn(sunday.getTime()));
        sunday.add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(terminal.isScheduledOn(sunday.getTime()));
    }

    @Test
    public void brokenDescriptorFallsBackToItsBackup() throws Exception {
        DescriptorFormat.save(activity, written);
        // The second save keeps the good descriptor as the backup. On load the broken primary is
        // deleted and the backup supplies T-1001.
        DescriptorFormat.save(activity, "{\"descriptorVersion\": \"1.0.0\", \"id\": ");
        activity.loadTerminal();
        assertEquals("T-1001", activity.getTerminal().getPlayerId());
        assertFalse(new File(Globals.getDescriptorPath()).exists());
    }

    @Test
    public void missingOrOlderDescriptorGivesTheDefaultTerminal() throws Exception {
        // Nothing saved yet, so the result is an unregistered default terminal that still has a
        // channel.
        activity.loadTerminal();
        assertFalse(activity.getTerminal().isRegistered());
        assertNotNull(activity.getTerminal().getChannel());

        // Saving twice leaves both the descriptor and its ".backup" on disk.
        DescriptorFormat.save(activity, written);
        DescriptorFormat.save(activity, written);
        // Setting the format preference to 0 marks the saved files as older. The terminal is
        // cleared so that the checks see what this load produces.
        Globals.getPreferences(activity).edit().putInt(DescriptorFormat.PREFERENCE, 0).commit();
        activity.terminal = null;
        activity.loadTerminal();
        assertFalse(activity.getTerminal().isRegistered());
        assertNull(activity.getTerminal().getBackground());
        // The older files are deleted, not kept.
        assertFalse(new File(Globals.getDescriptorPath()).exists());
        assertFalse(new File(Globals.getDescriptorPath() + ".backup").exists());
    }
}
