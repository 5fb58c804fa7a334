package unnamed;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/** A media of a playlist with the dates and daily windows it may play in, and how many plays it gets in a row. */
public class ScheduledItem {

    private int mediaId;
    private Date start;
    private Date end;
    private List<Schedule> schedules = Collections.emptyList();
    private int itemsToPlay = 1;

    /** Whether the item may play at this moment: inside its dates and, when it has windows, in one of them. */
    public boolean isScheduledOn(Date date) {
        if ((start != null && date.before(start)) || (end != null && date.after(end))) {
            return false;
        }
        if (schedules == null || schedules.isEmpty()) {
            return true;
        }
        for (Schedule schedule : schedules) {
            if (schedule.isOn(date)) {
                return true;
            }
        }
        return false;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }

    public int getItemsToPlay() {
        return itemsToPlay;
    }

    public void setItemsToPlay(int itemsToPlay) {
        this.itemsToPlay = itemsToPlay;
    }

    @Override
    public String toString() {
        return "ScheduledItem{mediaId=" + mediaId + ", start=" + start + ", end=" + end + ", itemsToPlay="
                + itemsToPlay + "}";
    }
}
