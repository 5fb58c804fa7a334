/*
 * Builds traceparent header values in the W3C Trace Context layout and recognises sync endpoint
 * paths. The trace id lives in the static traceId field and is shared by all calls, so successive
 * headers carry the same trace id with a new parent id until resetTraceId replaces it.
 */
package unnamed;

import java.net.URI;
import java.security.SecureRandom;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class TraceContextHelper {
    /**
     * A set bit 0 in mask means no random was supplied, so a new SecureRandom is used.
     */
    public static String createTraceparent$default(TraceContextHelper traceContextHelper, SecureRandom secureRandom, int mask, Object obj) {
        if ((mask & 1) != 0) {
            secureRandom = new SecureRandom();
        }
        return traceContextHelper.createTraceparent(secureRandom);
    }

    public final String createTraceparent(SecureRandom random) {
        Intrinsics.checkNotNullParameter(random, "random");
        try {
            StringBuilder sb = new StringBuilder("00-");
            String id = traceId;
            // Only the first call, or the first after a failed reset, creates the trace id.
            if (id == null) {
                id = randomHex(random, 16);
                traceId = id;
            }
            sb.append(id);
            sb.append('-');
            sb.append(randomHex(random, 8));
            // Result shape: "00-", 32 hex digits, "-", 16 hex digits, "-00"; any exception yields
            // null instead of a header.
            sb.append("-00");
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public final String randomHex(SecureRandom random, int bytes) {
        byte[] randomBytes = new byte[bytes];
        random.nextBytes(randomBytes);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (int i = 0; i < bytes; i++) {
            byte b = randomBytes[i];
            // The mask removes sign extension: for byte 0xA3 (-93), -93 >> 4 is -6 and & 15 gives
            // 10, so 'a', then -93 & 15 gives 3, so '3'.
            sb.append("0123456789abcdef".charAt((b >> 4) & 15));
            sb.append("0123456789abcdef".charAt(b & 15));
        }
        String hex = sb.toString();
        Intrinsics.checkNotNullExpressionValue(hex, "toString(...)");
        return hex;
    }

    public final boolean isSyncPath(String url) {
        if (url == null) {
            return false;
        }
        try {
            String path = new URI(StringsKt.trim(url).toString()).getPath();
            // The path must end in /player/sync, /terminal/sync, or /terminal/sync plus one more
            // segment, with an optional trailing slash; a URL that fails to parse, or has no path,
            // returns false.
            return syncPathPattern.containsMatchIn(path != null ? path : "");
        } catch (Exception e) {
            return false;
        }
    }

    public final void resetTraceId(SecureRandom random) {
        Intrinsics.checkNotNullParameter(random, "random");
        try {
            traceId = randomHex(random, 16);
        } catch (Exception e) {
            traceId = null;
        }
    }
    public static final Regex syncPathPattern = new Regex("/(terminal/sync(/[^/]+)?|player/sync)/?$");
    public static final TraceContextHelper INSTANCE = new TraceContextHelper();
    public static volatile String traceId = null;

}
