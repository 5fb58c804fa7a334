package unnamed;

import java.util.Arrays;
import java.util.List;

/** Media types the server knows that this player cannot play: RTSP, HLS and DASH streams. */
public final class MediaTypeChecker {

    private static final List<String> UNSUPPORTED = Arrays.asList("RTSP", "HLS", "DASH");

    private MediaTypeChecker() {
    }

    public static boolean isUnsupported(String type) {
        return type != null && UNSUPPORTED.contains(type);
    }
}
