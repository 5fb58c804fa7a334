/*
 * Describes one transition between sections by type, duration, overlap and optional easing, with
 * value equality. The nested factory turns raw input into a Transition or null by checking it
 * against the fixed type and easing sets, and works out a delay from a section's length and the
 * overlap.
 */
package unnamed;

import java.util.Set;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

public final class Transition {
    public final String type;
    public final long durationMs;
    public final long overlapMs;
    public final String easing;

    public Transition(String type, long durationMs, long overlapMs, String easing) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.type = type;
        this.durationMs = durationMs;
        this.overlapMs = overlapMs;
        this.easing = easing;
    }

    public static final Set<String> SOURCE_TYPES;
    public static final Set<String> EASING_TYPES;
    public static final Set<String> TRANSITION_TYPES;
    public static final TransitionFactory FACTORY;

    static{
        // FACTORY is created before the sets are filled, which is harmless, since its methods read
        // the sets only when called.
        FACTORY = new TransitionFactory();
        TRANSITION_TYPES = SetsKt.setOf("fade", "slide-left", "slide-up", "zoom", "flip");
        EASING_TYPES = SetsKt.setOf("linear", "ease-in", "ease-out", "ease-in-out");
        SOURCE_TYPES = SetsKt.setOf("VIDEO", "VIDEO_STREAM");

    }

    public static final class TransitionFactory {

        public final Transition create(String type, long durationMs, long overlapMs, String easing) {
            Transition transition = null;
            // A null or unknown type, or a non-positive duration, yields null instead of a
            // Transition.
            if (type != null && this.getTransitionTypes().contains(type) && durationMs > 0L) {
                // A negative overlap is clamped to 0 rather than rejected.
                long overlap = RangesKt.coerceAtLeast(overlapMs, 0L);
                String easingType;
                // An unknown easing is dropped to null without failing the whole transition:
                // create("fade", 500, -20, "bounce") gives type fade, duration 500, overlap 0 and
                // easing null.
                if (easing != null && Transition.FACTORY.getEasingTypes().contains(easing)) {
                    easingType = easing;
                } else {
                    easingType = null;
                }
                transition = new Transition(type, durationMs, overlap, easingType);
            }
            return transition;
        }
        public final Set<String> getTransitionTypes() {
            return TRANSITION_TYPES;
        }
        public final Set<String> getEasingTypes() {
            return EASING_TYPES;
        }
        /**
         * Returns a delay only for the first section, for a transition with positive overlap, and
         * when neither neighbour type is in SOURCE_TYPES; a null type counts as not in it.
         */
        public final Long computeDelay(Transition transition, long sectionDurationMs, String previousType, String nextType, boolean isFirstSection) {
            if (transition != null && transition.getOverlapMs() > 0 && isFirstSection && !CollectionsKt.contains(Transition.getSourceTypes(), previousType)
            && !CollectionsKt.contains(Transition.getSourceTypes(), nextType)) {
                // The section must last at least 1000 plus the overlap: with overlap 300, a 5000
                // section gives 4700, while a 1200 section gives null, since 1200 < 1300.
                return sectionDurationMs < 1000 + transition.getOverlapMs() ? null : sectionDurationMs - transition.getOverlapMs();
            }
            return null;
        }

        public TransitionFactory() {
        }
    }

    public static final Set<String> getEasingTypes() {
        return EASING_TYPES;
    }
    public static final Set<String> getSourceTypes() {
        return SOURCE_TYPES;
    }
    public static final Set<String> getTransitionTypes() {
        return TRANSITION_TYPES;
    }
    public final String getType() {
        return this.type;
    }
    public final long getDurationMs() {
        return this.durationMs;
    }
    public final long getOverlapMs() {
        return this.overlapMs;
    }
    public final String getEasing() {
        return this.easing;
    }

    public String toString() {
        return "Transition(type=" + this.type + ", durationMs=" + this.durationMs + ", overlapMs=" + this.overlapMs + ", easing=" + this.easing + ")";
    }

    public int hashCode() {
        int result = this.type.hashCode();
        // A null easing contributes 0, in line with equals.
        return ((((result * 31) + Long.hashCode(this.durationMs)) * 31 + Long.hashCode(this.overlapMs)) * 31) + (this.easing == null ? 0 : this.easing.hashCode());
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Transition)) {
            return false;
        }
        Transition transition = (Transition) other;
        if (!Intrinsics.areEqual(this.type, transition.type)) {
            return false;
        }
        if (this.durationMs != transition.durationMs) {
            return false;
        }
        if (this.overlapMs != transition.overlapMs) {
            return false;
        }
        return Intrinsics.areEqual(this.easing, transition.easing);
    }
}
