/*
 * Immutable holder of a region id, the entries before it, an optional current entry and the
 * entries after it, with equality and hashing over all four fields.
 */
package unnamed;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class TimelineRegion {
    public final int id;
    public final List<TimelineEntry> past;
    public final TimelineEntry now;
    public final List<TimelineEntry> next;

    /**
     * past and next are rejected when null, but now may be null; both lists are stored as passed,
     * so later changes by the caller show through.
     */
    public TimelineRegion(int id, List<TimelineEntry> past, TimelineEntry now, List<TimelineEntry> next) {
        Intrinsics.checkNotNullParameter(past, "past");
        Intrinsics.checkNotNullParameter(next, "next");
        this.id = id;
        this.past = past;
        this.now = now;
        this.next = next;
    }

    public final int getId() {
        return this.id;
    }
    public final List<TimelineEntry> getPast() {
        return this.past;
    }
    public final TimelineEntry getNow() {
        return this.now;
    }
    public final List<TimelineEntry> getNext() {
        return this.next;
    }

    public String toString() {
        return "TimelineRegion(id=" + this.id + ", past=" + this.past + ", now=" + this.now + ", next=" + this.next + ")";
    }

    public int hashCode() {
        int result =
                ((this.id * 31)
                        + this.past.hashCode()) * 31;
        // A null now contributes 0, matching equals, where two null nows count as equal.
        return ((result + (this.now == null ? 0 : this.now.hashCode())) * 31) + this.next.hashCode();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TimelineRegion)) {
            return false;
        }
        TimelineRegion region = (TimelineRegion) other;
        if (this.id != region.id) {
            return false;
        }
        // List equality compares elements in order, so the same entries in another order make the
        // regions unequal.
        if (!Intrinsics.areEqual(this.past, region.past)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.now, region.now)) {
            return false;
        }
        return Intrinsics.areEqual(this.next, region.next);
    }
}
