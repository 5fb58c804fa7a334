/*
 * Walks a Playlist at run time. next first repeats the current item while it has plays left of its
 * itemsToPlay and is still playable. Otherwise it advances through the round, building a new round
 * (a copy of the items, shuffled when the playlist asks) each time the end is passed, and skips
 * items off schedule or whose media is not ready. upcomingEntries runs the same walk on local
 * copies to build a timeline without moving the cursors. Every public method is synchronized on
 * the instance, so the cursors stay consistent with update.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import tv.oblalix.OblaLixActivity;

/**
 * A playlist at run time: gives its items' media in order (or shuffled each round), each as many
 * times in a row as its itemsToPlay, skipping items off their dates or schedules and media not ready.
 */
public class BackgroundPlaylist {
    /**
     * Used to space the next timeline entry when a media has no known duration: a media of 0 ms
     * pushes the next entry 10 s later.
     */
    private static final long UNKNOWN_DURATION_MS = 10000L;

    private final OblaLixActivity activity;
    private final Random random;
    private Playlist schedule;
    /**
     * The current round's items; empty until next builds the first round.
     */
    private List<ScheduledItem> order = new ArrayList<>();
    /**
     * The position in order of the item being played; -1 before the first next and after update.
     */
    private int currentIndex = -1;
    /**
     * How many times in a row the current item has been given out.
     */
    private int playsOfCurrent;

    public BackgroundPlaylist(OblaLixActivity activity, Playlist playlist) {
        this(activity, playlist, new Random());
    }

    BackgroundPlaylist(OblaLixActivity activity, Playlist playlist, Random random) {
        this.activity = activity;
        this.random = random;
        this.schedule = playlist;
    }

    public synchronized Playlist getSchedule() {
        return schedule;
    }

    /** Takes a new version of the playlist; the next media comes from its first item. */
    public synchronized void update(Playlist playlist) {
        // Clearing the round and index makes the next call to next build a fresh round from the
        // new items.
        this.schedule = playlist;
        order = new ArrayList<>();
        currentIndex = -1;
        playsOfCurrent = 0;
    }

    public synchronized String getName() {
        return schedule.getName();
    }

    public synchronized int size() {
        return items().size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Checks the playlist's items rather than the round, so it answers even before any round was
     * built.
     */
    public synchronized boolean hasNext() {
        Date now = ServerClock.now();
        for (ScheduledItem item : items()) {
            if (playable(item, now) != null) {
                return true;
            }
        }
        return false;
    }

    /** The next media to play, or null when no item can play now. */
    public synchronized MediaContent next() {
        Date now = ServerClock.now();
        // The repeat branch: with itemsToPlay 3, the same media comes from three calls in a row as
        // playsOfCurrent goes 1, 2, 3. If the item stops being playable, its repeats end early.
        if (playsOfCurrent > 0 && currentIndex >= 0 && currentIndex < order.size()
                && playsOfCurrent < order.get(currentIndex).getItemsToPlay()) {
            MediaContent media = playable(order.get(currentIndex), now);
            if (media != null) {
                playsOfCurrent++;
                return media;
            }
        }
        int count = items().size();
        // At most one try per item, so a playlist with nothing playable gives null instead of
        // looping forever; passing the end inside the loop starts a new round, reshuffled when
        // shuffle is on.
        for (int tried = 0; tried < count; tried++) {
            currentIndex++;
            if (currentIndex >= order.size()) {
                newRound();
                currentIndex = 0;
            }
            MediaContent media = playable(order.get(currentIndex), now);
            if (media != null) {
                playsOfCurrent = 1;
                return media;
            }
        }
        return null;
    }

    /** The entries that would follow, from {@code startAt} on, without moving the playlist. */
    public synchronized List<TimelineEntry> upcomingEntries(long startAt, int count) {
        List<TimelineEntry> entries = new ArrayList<>();
        // Before the first next, the round is empty, so there is no timeline yet.
        if (order.isEmpty()) {
            return entries;
        }
        Date now = ServerClock.now();
        // Before any next, the walk starts at index 0 with no plays counted.
        int index = Math.max(currentIndex, 0);
        int plays = currentIndex < 0 ? 0 : playsOfCurrent;
        long offset = startAt;
        // Only moves to another item count against the bound of twice the round's length, because
        // step-- undoes the step for each entry added. The walk wraps with a modulo and keeps the
        // current round's order.
        for (int step = 0; step < order.size() * 2 && entries.size() < count; step++) {
            ScheduledItem item = order.get(index);
            MediaContent media = playable(item, now);
            // Counts plays already given for the current item: with itemsToPlay 2 and one play
            // done, only one more entry comes before the walk moves on.
            if (media != null && plays < item.getItemsToPlay()) {
                long duration = media.getDuration();
                entries.add(new TimelineEntry(media.getId(), offset, duration > 0L ? duration : null,
                        TimelineUtils.statusForType(media.getType() != null ? media.getType().name() : null), false));
                // With startAt 0 and media of 5000 ms then of unknown length, the entries start at
                // 0 and 5000, and the next offset is 15000.
                offset += duration > 0L ? duration : UNKNOWN_DURATION_MS;
                plays++;
                step--;
                continue;
            }
            index = (index + 1) % order.size();
            plays = 0;
        }
        return entries;
    }

    private void newRound() {
        order = new ArrayList<>(items());
        // Shuffles with the given Random, so a seeded Random gives a repeatable order.
        if (schedule.isShuffle()) {
            Collections.shuffle(order, random);
        }
    }

    private List<ScheduledItem> items() {
        List<ScheduledItem> items = schedule != null ? schedule.getItems() : null;
        // A null playlist or a null item list counts as no items.
        return items != null ? items : Collections.emptyList();
    }

    /**
     * Gives null when the item is not scheduled at now, when ContentRegistry does not know its
     * media, or when that media is not ready.
     */
    private MediaContent playable(ScheduledItem item, Date now) {
        if (!item.isScheduledOn(now)) {
            return null;
        }
        MediaContent media = ContentRegistry.INSTANCE.getMedia(item.getMediaId());
        return media != null && media.isReady() ? media : null;
    }
}
