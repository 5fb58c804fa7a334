/*
 * Checks BackgroundPlaylist against media placed in the shared ContentRegistry singleton.
 * readyMedia registers a loaded message media with an empty player, so that the playlist can play
 * it, and the other helpers build scheduled items and playlists. Each test pulls ids with next,
 * where null stands for nothing playable. clearRegistry empties the registry after each test so
 * tests do not see each other's media.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The run-time playlist's rules: order, shuffle, dates, days and hours, itemsToPlay, readiness. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPlaylistTest {
    /**
     * 24 × 60 × 60 × 1000 ms, used to place dates one day before or after now.
     */
    private static final long DAY = 86400000L;

    @After
    public void clearRegistry() {
        // The copy lets removeMedia change the registry while this loop walks a separate list.
        for (MediaContent media : new ArrayList<>(ContentRegistry.INSTANCE.getAllMedia())) {
            ContentRegistry.INSTANCE.removeMedia(media.getId());
        }
    }

    /**
     * The media is loaded and then given a player, so the playlist treats it as ready, as the
     * tests below expect; its 5000 ms duration sets the spacing of upcoming entries.
     */
    static MediaContent readyMedia(int id) {
        Media media = new Media();
        media.setId(id);
        media.setName("m" + id);
        media.setType(MediaType.MESSAGE);
        media.setDuration(5000L);
        MediaContent content = new MediaContent(media, null);
        content.load();
        content.setContent(new PlayerBase(new EmptyPlayer(), content));
        ContentRegistry.INSTANCE.addMedia(content);
        return content;
    }

    /**
     * itemsToPlay is the number of times in a row the item plays before the next item.
     */
    static ScheduledItem item(int mediaId, int itemsToPlay) {
        ScheduledItem item = new ScheduledItem();
        item.setMediaId(mediaId);
        item.setItemsToPlay(itemsToPlay);
        return item;
    }

    /**
     * The items go into a new ArrayList, so the playlist holds a changeable list rather than a
     * fixed-size Arrays.asList view.
     */
    static Playlist playlist(boolean shuffle, ScheduledItem... items) {
        Playlist playlist = new Playlist();
        playlist.setId(7);
        playlist.setName("p");
        playlist.setShuffle(shuffle);
        playlist.setItems(new ArrayList<>(Arrays.asList(items)));
        return playlist;
    }

    /**
     * null results are kept, so a call that found nothing to play shows up as null at its
     * position.
     */
    private static List<Integer> take(BackgroundPlaylist playlist, int count) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            MediaContent next = playlist.next();
            ids.add(next != null ? next.getId() : null);
        }
        return ids;
    }

    @Test
    public void playsInOrderEachItemItsItemsToPlayInARow() {
        readyMedia(1);
        readyMedia(2);
        BackgroundPlaylist playlist = new BackgroundPlaylist(null, playlist(false, item(1, 2), item(2, 1)));
        // Item 1 with itemsToPlay 2 and item 2 with 1 give 1, 1, 2 per round, so six calls run the
        // round twice.
        assertEquals(Arrays.asList(1, 1, 2, 1, 1, 2), take(playlist, 6));
    }

    @Test
    public void shufflePlaysEveryItemOncePerRoundInAnotherOrder() {
        ScheduledItem[] items = new ScheduledItem[6];
        for (int i = 0; i < items.length; i++) {
            readyMedia(i + 1);
            items[i] = item(i + 1, 1);
        }
        // The seed 3 makes the shuffled order the same on every run, so the not-in-order assertion
        // cannot fail by chance.
        BackgroundPlaylist playlist = new BackgroundPlaylist(null, playlist(true, items), new Random(3));
        List<Integer> round = take(playlist, 6);
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6)), new HashSet<>(round));
        assertNotEquals(Arrays.asList(1, 2, 3, 4, 5, 6), round);
    }

    @Test
    public void skipsItemsOutsideTheirDatesOrScheduleAndMediaNotReady() throws Exception {
        readyMedia(1);
        readyMedia(2);
        readyMedia(3);
        readyMedia(4);
        ScheduledItem ended = item(1, 1);
        // ended finished a day ago and notYet starts a day from now, so both fall outside their
        // dates.
        ended.setEnd(new Date(System.currentTimeMillis() - DAY));
        ScheduledItem notYet = item(2, 1);
        notYet.setStart(new Date(System.currentTimeMillis() + DAY));
        ScheduledItem otherDay = item(3, 1);
        Schedule schedule = new Schedule();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar days run from 1 to 7, so today % 7 + 1 is tomorrow: for Saturday, 7 % 7 + 1 =
        // 1, Sunday. The only scheduled day is therefore never today.
        schedule.setDays(Collections.singletonList(today % 7 + 1));
        otherDay.setSchedules(Collections.singletonList(schedule));
        // Media 9 is never registered, so this item is not ready; only item 4 can play, and it
        // repeats.
        ScheduledItem missing = item(9, 1);
        ScheduledItem now = item(4, 1);
        BackgroundPlaylist playlist = new BackgroundPlaylist(null, playlist(false, ended, notYet, otherDay, missing, now));
        assertEquals(Arrays.asList(4, 4, 4), take(playlist, 3));
    }

    @Test
    public void nothingReadyGivesNullThenTheFirstItemComesFirst() {
        BackgroundPlaylist playlist = new BackgroundPlaylist(null, playlist(false, item(1, 1), item(2, 1), item(3, 1)));
        // With no media registered nothing is ready, and the position must not advance: once the
        // media appear, play starts at item 1.
        assertNull(playlist.next());
        assertEquals(false, playlist.hasNext());
        readyMedia(1);
        readyMedia(2);
        readyMedia(3);
        assertEquals(Arrays.asList(1, 2, 3), take(playlist, 3));
    }

    @Test
    public void upcomingEntriesFollowTheOrderWithoutMovingIt() {
        readyMedia(1);
        readyMedia(2);
        BackgroundPlaylist playlist = new BackgroundPlaylist(null, playlist(false, item(1, 1), item(2, 1)));
        playlist.next();
        // After one next, three upcoming entries are asked for from time 1000; the second is
        // expected at 1000 + 5000 = 6000.
        List<TimelineEntry> upcoming = playlist.upcomingEntries(1000L, 3);
        assertEquals(Arrays.asList(2, 1, 2), Arrays.asList(upcoming.get(0).getMediaId(), upcoming.get(1).getMediaId(),
                upcoming.get(2).getMediaId()));
        assertEquals(6000L, upcoming.get(1).getStartAt());
        // Looking ahead leaves the position alone, so next still returns media 2.
        assertEquals(2, playlist.next().getId());
    }
}
