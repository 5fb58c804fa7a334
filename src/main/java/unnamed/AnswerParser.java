/*
 * Interprets JSON answer objects. It lists the resources an answer points to, judges whether a
 * stored answer is ready, needs refetching or should be dropped, picks media values and writes
 * local URLs into the answer. parseResources filters the resources array through isAllowedUrl and
 * parseIsoDate, and filterByResolution narrows that list by variant. rewriteLocalUrls writes each
 * resource's local URL into a copy of the answer through parsePointer, lookupPointer and
 * setPointerValue. assess combines parseExpiry, hasError, isEmpty2, isSingleUse and
 * allItemsExpired into an Assessment, and needsRefetch and isUsable build on it. No method keeps
 * state between calls.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnswerParser {
    /**
     * Shared instance; allItemsExpired and pickMediaValues call isValidAt through it rather than
     * through this.
     */
    public static final AnswerParser INSTANCE = new AnswerParser();
    /**
     * The only resolution codes resolveResolution accepts; anything else falls back to md.
     */
    public static final List RESOLUTIONS = EmptyLists.listOf(new String[]{"tb", "sm", "md", "lg"});
    /**
     * Keys that pickMediaValues never copies into its result, whether it reads the top-level
     * mediaValues object or a picked item.
     */
    public static final Set RESERVED_KEYS = SetHelpers.setOf(new String[]{"count", "id", "name", "iteration", "duration", "result",
            "rawResult"});

    /**
     * Outcome of assess. ready means the answer can be shown now, refetch asks for a new fetch,
     * and discard asks to drop the stored answer. The flags are independent, so a stale answer
     * with showOutdated can be ready and need refetching at once.
     */
    public static final class Assessment {
        public final boolean ready;
        public final boolean refetch;
        public final boolean discard;

        public Assessment(boolean ready, boolean refetch, boolean discard) {
            this.ready = ready;
            this.refetch = refetch;
            this.discard = discard;
        }

        public final boolean getDiscard() {
            return discard;
        }

        public final boolean getReady() {
            return ready;
        }

        public final boolean getRefetch() {
            return refetch;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Assessment)) {
                return false;
            }
            Assessment other = (Assessment) obj;
            if (this.ready != other.ready) {
                return false;
            }
            if (this.refetch != other.refetch) {
                return false;
            }
            return this.discard == other.discard;
        }

        @Override
        public int hashCode() {
            return (((Boolean.hashCode(this.ready) * 31) + Boolean.hashCode(this.refetch)) * 31) + Boolean.hashCode(this.discard);
        }

        @Override
        public String toString() {
            return "Assessment(ready=" + this.ready + ", refetch=" + this.refetch + ", discard=" + this.discard + ")";
        }
    }

    /**
     * One downloadable file from an answer's resources array, as built by parseResources. refs
     * holds JSON pointers where its local URL is to be written. sha256 is a 64-character lowercase
     * hex digest or null. variant and expiresAtMs are null when absent or unparseable.
     */
    public static final class Resource {
        public final String key;
        public final String url;
        public final String variant;
        public final List refs;
        public final String sha256;
        public final Long expiresAtMs;

        public Resource(String key, String url, String variant, List refs, String sha256, Long expiresAtMs) {
            this.key = key;
            this.url = url;
            this.variant = variant;
            this.refs = refs;
            this.sha256 = sha256;
            this.expiresAtMs = expiresAtMs;
        }

        public final Long getExpiresAtMs() {
            return this.expiresAtMs;
        }

        public final String getKey() {
            return this.key;
        }

        public final List getRefs() {
            return this.refs;
        }

        public final String getSha256() {
            return this.sha256;
        }

        public final String getUrl() {
            return this.url;
        }

        public final String getVariant() {
            return this.variant;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Resource)) {
                return false;
            }
            Resource other = (Resource) obj;
            if (!Intrinsics.areEqual(this.key, other.key)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.url, other.url)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.variant, other.variant)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.refs, other.refs)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.sha256, other.sha256)) {
                return false;
            }
            return Intrinsics.areEqual(this.expiresAtMs, other.expiresAtMs);
        }

        @Override
        public int hashCode() {
            // key, url and refs are hashed directly and must not be null; variant, sha256 and
            // expiresAtMs add 0 when null.
            int result = ((this.key.hashCode() * 31) + this.url.hashCode()) * 31;
            String str = this.variant;
            int result2 = ((((result + (str == null ? 0 : str.hashCode())) * 31) + this.refs.hashCode()) * 31) + (this.sha256 == null ? 0 : this.sha256.hashCode());
            Long l = this.expiresAtMs;
            return (result2 * 31) + (l != null ? l.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Resource(key=" + this.key + ", url=" + this.url + ", variant=" + this.variant + ", refs=" + this.refs + ", sha256=" + this.sha256 + ", expiresAtMs=" + this.expiresAtMs + ")";
        }
    }

    /**
     * Builds Resource objects from the answer's resources array in order; a missing array gives an
     * empty list. An entry is skipped when it is not an object, its key is blank, its url fails
     * isAllowedUrl (a missing url is the empty string and fails), or it has no refs array. Kept
     * entries get only the refs starting with /, so a ref like a/b is dropped while the resource
     * stays, even with no refs left.
     */
    public final List parseResources(JSONObject answer, boolean allowHttp) {
        List result;
        int length;
        Intrinsics.checkNotNullParameter(answer, "answer");
        JSONArray resourcesArr = answer.optJSONArray("resources");
        if (resourcesArr == null) {
            return EmptyLists.emptyList();
        }
        List result2 = new ArrayList();
        int length2 = resourcesArr.length();
        int i = 0;
        while (i < length2) {
            JSONObject resourceJson = resourcesArr.optJSONObject(i);
            if (resourceJson == null) {
                result = result2;
                length = length2;
            } else {
                String key = resourceJson.optString("key", "");
                String url = resourceJson.optString("url", "");
                JSONArray refsArr = resourceJson.optJSONArray("refs");
                Intrinsics.checkNotNull(key);
                if (TextHelpers.isBlank(key)) {
                    result = result2;
                    length = length2;
                } else {
                    Intrinsics.checkNotNull(url);
                    if (!isAllowedUrl(url, allowHttp)) {
                        result = result2;
                        length = length2;
                    } else if (refsArr == null) {
                        result = result2;
                        length = length2;
                    } else {
                        List refs = new ArrayList();
                        int length3 = refsArr.length();
                        for (int i2 = 0; i2 < length3; i2++) {
                            String ref = refsArr.optString(i2, "");
                            Intrinsics.checkNotNull(ref);
                            if (StringHelpers.startsWith$default(ref, "/", false, 2, (Object) null)) {
                                refs.add(ref);
                            }
                        }
                        length = length2;
                        String sha256 = resourceJson.optString("sha256", "");
                        Intrinsics.checkNotNullExpressionValue(sha256, "optString(...)");
                        Locale locale = Locale.US;
                        Intrinsics.checkNotNullExpressionValue(locale, "US");
                        // Lowercasing with Locale.US lets an uppercase hex digest pass the
                        // [0-9a-f]{64} check below. Any other length or character leaves sha256
                        // null rather than skipping the resource.
                        String sha2562 = sha256.toLowerCase(locale);
                        Intrinsics.checkNotNullExpressionValue(sha2562, "toLowerCase(...)");
                        String str = resourceJson.optString("variant", "");
                        // A blank variant becomes null, which filterByResolution treats as
                        // matching every resolution.
                        if (TextHelpers.isBlank(str)) {
                            str = null;
                        }
                        String validSha256 = new Regex("[0-9a-f]{64}").matches(sha2562) ? sha2562 : null;
                        String expiresAtIso = resourceJson.optString("expiresAt", "");
                        Intrinsics.checkNotNullExpressionValue(expiresAtIso, "optString(...)");
                        result = result2;
                        // expiresAt goes through parseIsoDate, so a missing or unreadable value
                        // becomes null.
                        result.add(new Resource(key, url, str, refs, validSha256, parseIsoDate(expiresAtIso)));
                    }
                }
            }
            i++;
            result2 = result;
            length2 = length;
        }
        return result2;
    }

    /**
     * Returns the value under data when resultFrom is exactly data and the key exists; that value
     * may be any JSON value, not only an object. Otherwise it returns the answer itself. A
     * JSONException from get is rethrown unchecked through rethrow.
     */
    public final Object unwrapData(JSONObject answer) {
        try {
            Intrinsics.checkNotNullParameter(answer, "answer");
            if (Intrinsics.areEqual("data", answer.optString("resultFrom")) && answer.has("data")) {
                Object obj = answer.get("data");
                Intrinsics.checkNotNull(obj);
                return obj;
            }
            return answer;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Reads a header value as whole seconds. Input that does not parse as a long, or is negative,
     * gives null. Example: 7200 is capped to 3600 and returned as 3,600,000, while 90 gives
     * 90,000.
     */
    public final Long parseMaxAgeMs(String headerValue) {
        Long l = null;
        if (headerValue != null) {
            String trimmed = TextHelpers.trim(headerValue).toString();
            if (trimmed != null) {
                Long parsed = NumberParser.toLongOrNull(trimmed);
                // Seconds, capped at one hour, converted to milliseconds
                if (parsed != null && parsed.longValue() >= 0) {
                    l = Math.min(parsed.longValue(), 3600L) * 1000L;
                }
            }
        }
        return l;
    }

    /**
     * Replaces an existing string at a JSON pointer and reports whether it did. Every token but
     * the last is walked with lookupPointer. The last must name an existing object key or an
     * in-range array index whose current value is a String. It never adds keys, grows arrays or
     * overwrites non-string values, and an empty or malformed pointer returns false. Example:
     * /items/0/src on {items:[{src:a}]} sets src and returns true; /items/5/src returns false.
     */
    public final boolean setPointerValue(JSONObject root, String pointer, String value) throws JSONException {
        boolean z;
        Intrinsics.checkNotNullParameter(root, "root");
        Intrinsics.checkNotNullParameter(pointer, "pointer");
        Intrinsics.checkNotNullParameter(value, "value");
        List parts = parsePointer(pointer);
        if (parts == null || parts.isEmpty()) {
            return false;
        }
        Object node = root;
        // Walking stops as soon as a token does not resolve, so a missing intermediate key never
        // creates structure.
        for (String part : (List<String>) CollectionHelpers.dropLast(parts, 1)) {
            node = lookupPointer(node, part);
            if (node == null) {
                return false;
            }
        }
        String str = (String) CollectionHelpers.last((List) parts);
        if (node instanceof JSONObject) {
            JSONObject jSONObject = (JSONObject) node;
            if (!(jSONObject.opt(str) instanceof String)) {
                return false;
            }
            jSONObject.put(str, value);
            z = true;
        } else if (!(node instanceof JSONArray)) {
            return false;
        } else {
            Integer index = NumberParser.toIntOrNull(str);
            if (index == null) {
                return false;
            }
            JSONArray jSONArray = (JSONArray) node;
            // Bounds are checked first because JSONArray.put with an index past the end would pad
            // the array rather than fail.
            if (!RangeHelpers.until(0, jSONArray.length()).contains(index)) {
                return false;
            }
            if (!(jSONArray.opt(index) instanceof String)) {
                return false;
            }
            jSONArray.put(index.intValue(), value);
            z = true;
        }
        return z;
    }

    /**
     * Hashes the file's bytes, read in 8192-byte chunks, and returns the digest as lowercase hex
     * with two characters per byte, 64 in all. That is the same form parseResources keeps in
     * Resource.sha256. The stream is closed on both the normal and the failing path, and any read
     * error is passed on after closing.
     */
    public final String sha256Of(File file) throws IOException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(file, "file");
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            FileInputStream stream = fileInputStream;
            byte[] buffer = new byte[8192];
            for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
                messageDigest.update(buffer, 0, n);
            }
            Unit unit = Unit.INSTANCE;
        } catch (Throwable e) {
            CloseHelpers.closeFinally(fileInputStream, e);
            throw e;
        }
        CloseHelpers.closeFinally(fileInputStream, null);
        byte[] digest = messageDigest.digest();
        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
        return ArrayHelpers.joinToString$default(digest, "", null, null, 0, null, value -> resolveResolution$lambda$1$lambda$0((Byte) value), 30, null);
    }

    /**
     * Returns a copy of the answer made by reserialising it, so the caller's object is left
     * untouched. For each resource whose resolver returns a non-null local URL, every ref is
     * written through setPointerValue. A ref that does not lead to an existing string is skipped
     * silently, and a later resource writing the same pointer wins.
     */
    public final JSONObject rewriteLocalUrls(JSONObject answer, List resources, LocalUrlResolver localUrlOf) throws JSONException {
        Intrinsics.checkNotNullParameter(answer, "answer");
        Intrinsics.checkNotNullParameter(resources, "resources");
        Intrinsics.checkNotNullParameter(localUrlOf, "localUrlOf");
        JSONObject clone = new JSONObject(answer.toString());
        Iterator it = resources.iterator();
        while (it.hasNext()) {
            Resource resource = (Resource) it.next();
            String localUrl = (String) localUrlOf.resolve(resource);
            if (localUrl != null) {
                for (String ref : (List<String>) resource.getRefs()) {
                    setPointerValue(clone, ref, localUrl);
                }
            }
        }
        return clone;
    }

    /**
     * Checks now against optional startDate and endDate on the given object. Both bounds are
     * inclusive, and a missing or unparseable bound is treated as open. A null object is never
     * active, so in assess an ad without a data object is not ok.
     */
    public final boolean isActiveAt(JSONObject jSONObject, long now) {
        if (jSONObject == null) {
            return false;
        }
        String startIso = jSONObject.optString("startDate", "");
        Intrinsics.checkNotNullExpressionValue(startIso, "optString(...)");
        Long startMs = parseIsoDate(startIso);
        String endIso = jSONObject.optString("endDate", "");
        Intrinsics.checkNotNullExpressionValue(endIso, "optString(...)");
        Long endMs = parseIsoDate(endIso);
        if (startMs != null) {
            if (now < startMs.longValue()) {
                return false;
            }
        }
        if (endMs != null && now > endMs.longValue()) {
            return false;
        }
        return true;
    }

    /**
     * True only when mediaValues.items is a non-empty array in which no entry passes isValidAt at
     * now. A missing mediaValues, a missing items array or an empty one gives false. Entries that
     * are not objects count as valid, because isValidAt accepts null.
     */
    public final boolean allItemsExpired(JSONObject answer, long now) {
        JSONObject mediaValues = answer.optJSONObject("mediaValues");
        if (mediaValues == null) {
            return false;
        }
        JSONArray items = mediaValues.optJSONArray("items");
        if (items == null) {
            return false;
        }
        if (items.length() == 0) {
            return false;
        }
        Iterable range = RangeHelpers.until(0, items.length());
        // The emptiness check skips iteration for an empty range; since the length is already
        // known to be positive, the loop always runs.
        if (!(range instanceof Collection) || !((Collection) range).isEmpty()) {
            Iterator iterator = range.iterator();
            while (iterator.hasNext()) {
                int it = ((IntIterator) iterator).nextInt();
                AnswerParser parser = INSTANCE;
                if (parser.isValidAt(items.optJSONObject(it), now)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Decides ready, refetch and discard for a stored answer. Freshness comes first. With no
     * expiry it depends on fetchedAtMillis alone. With an expiry, allowExpiredForDedup forces
     * fresh; otherwise fresh means an expiry at or after now. The checks then run in a fixed
     * order, so an answer with both error and empty is handled as an error, and an empty
     * single-use answer is discarded as empty.
     */
    public final Assessment assess(JSONObject answer, long now, long fetchedAtMillis, boolean allowExpiredForDedup) {
        boolean z;
        if (answer == null) {
            // A missing answer is not ready and must be fetched, but there is nothing to discard.
            return new Assessment(false, true, false);
        }
        Long expiresAtMs = parseExpiry(answer);
        if (expiresAtMs == null) {
            // Without an expiry, fresh while fetchedAtMillis is below 30 minutes
            boolean isFresh = fetchedAtMillis < 1800000L;
            z = isFresh;
        } else {
            // Example: an expiry one second before now gives not fresh when allowExpiredForDedup
            // is false, and fresh when it is true.
            z = allowExpiredForDedup || expiresAtMs.longValue() >= now;
        }
        boolean isFresh2 = z;
        if (hasError(answer)) {
            // An error answer is never ready. It asks for a refetch only once it is stale, so a
            // fresh error holds off refetching until it ages out.
            if (!isFresh2) {
                return new Assessment(false, true, false);
            }
            return new Assessment(false, false, false);
        } else if (isEmpty2(answer)) {
            // Empty answers are never shown and are both refetched and discarded, regardless of
            // freshness.
            return new Assessment(false, true, true);
        } else {
            if (isSingleUse(answer)) {
                // Single-use answers ignore isFresh2. They are ok only while fetchedAtMillis is at
                // most 180000, and an ad also needs its data object to be active at now. When not
                // ok, the answer is both refetched and discarded. Example: fetchedAtMillis 200000
                // gives (false, true, true).
                boolean isOk = fetchedAtMillis <= 180000 && (!isAd(answer) || isActiveAt(answer.optJSONObject("data"), now));
                return new Assessment(isOk, !isOk, !isOk);
            } else if (allItemsExpired(answer, now)) {
                return new Assessment(false, true, false);
            } else {
                // showOutdated lets a stale answer stay visible while a refetch is still
                // requested. Example: stale with showOutdated true gives (true, true, false);
                // fresh gives (true, false, false).
                boolean isReady = isFresh2 || answer.optBoolean("showOutdated", false);
                return new Assessment(isReady, !isFresh2, false);
            }
        }
    }

    /**
     * Exponential delay with jitter. Attempt 1 starts from baseDelay, and each further attempt
     * doubles it, up to 20 doublings. The value is capped at maxDelay, then scaled by a factor
     * from 0.5 (jitter01 0) to 1.0 (jitter01 1). Example: attempt 3, baseDelay 1000, maxDelay
     * 30000 and jitter01 0.5 give 4000, times 0.75, so 3000. Attempts of 0 or below return
     * baseDelay unscaled.
     */
    public final long backoffDelay(int attempt, long baseDelay, long maxDelay, double jitter01) {
        if (attempt <= 0) {
            return baseDelay;
        }
        long exp = baseDelay * (1 << Math.min(attempt - 1, 20));
        return (long) (((double) Math.min(exp, maxDelay)) * ((jitter01 * 0.5d) + 0.5d));
    }

    /**
     * Steps one pointer token into a node. An object key must exist, and an array token must parse
     * as an in-range index; anything else, including a primitive node, gives null. A key present
     * with a JSON null returns JSONObject.NULL rather than Java null, so a walk continues and then
     * fails at the type checks in setPointerValue.
     */
    public final Object lookupPointer(Object node, String token) {
        if (node instanceof JSONObject) {
            if (((JSONObject) node).has(token)) {
                return ((JSONObject) node).opt(token);
            }
            return null;
        } else if (!(node instanceof JSONArray)) {
            return null;
        } else {
            Integer iOrNull = NumberParser.toIntOrNull(token);
            if (iOrNull == null) {
                return null;
            }
            int index = iOrNull.intValue();
            if (index < 0 || index >= ((JSONArray) node).length()) {
                return null;
            }
            return ((JSONArray) node).opt(iOrNull.intValue());
        }
    }

    /**
     * Reads expiresAt and falls back to validity only when expiresAt is missing or unreadable.
     * Null means the answer carries no usable expiry, which assess then handles by fetchedAtMillis
     * alone.
     */
    public final Long parseExpiry(JSONObject answer) {
        Intrinsics.checkNotNullParameter(answer, "answer");
        String str = answer.optString("expiresAt", "");
        Intrinsics.checkNotNullExpressionValue(str, "optString(...)");
        Long expiresAt = parseIsoDate(str);
        if (expiresAt == null) {
            String validity = answer.optString("validity", "");
            Intrinsics.checkNotNullExpressionValue(validity, "optString(...)");
            expiresAt = parseIsoDate(validity);
        }
        return expiresAt;
    }

    public final boolean isAd(JSONObject answer) {
        Intrinsics.checkNotNullParameter(answer, "answer");
        return Intrinsics.areEqual("ad", answer.optString("render"));
    }

    /**
     * Reads the empty flag; a missing value counts as false.
     */
    public final boolean isEmpty2(JSONObject answer) {
        Intrinsics.checkNotNullParameter(answer, "answer");
        return answer.optBoolean("empty", false);
    }

    /**
     * Only the presence of the error key matters, whatever its value.
     */
    public final boolean hasError(JSONObject answer) {
        Intrinsics.checkNotNullParameter(answer, "answer");
        return answer.has("error");
    }

    // Only https (or http when allowed); without http, hosts that point to local or private networks are refused
    public final boolean isAllowedUrl(String url, boolean allowHttp) {
        Intrinsics.checkNotNullParameter(url, "url");
        // http is accepted only when allowHttp is set, and then the URL is allowed at once with no
        // host checks. Without it, only https passes, and the host is inspected.
        if (StringHelpers.startsWith$default(url, "https://", false, 2, (Object) null) || (allowHttp && StringHelpers.startsWith$default(url, "http://", false, 2, (Object) null))) {
            if (allowHttp) {
                return true;
            }
            String authority = TextHelpers.substringAfterLast$default(TextHelpers.substringBefore$default(TextHelpers.substringBefore$default(TextHelpers.substringBefore$default(TextHelpers.substringAfter$default(url, "://", null, 2, null), '/', null, 2, null), '?', null, 2, null), '#', null, 2, null), '@', null, 2, null);
            // A bracketed IPv6 literal keeps the text inside the brackets. Otherwise the part
            // after the last colon is removed as a port, and a host with no colon is kept whole.
            // Example: [fe80::1]:443 gives fe80::1, and example.com:8443 gives example.com.
            String host = StringHelpers.startsWith$default(authority, "[", false, 2, (Object) null) ? TextHelpers.removePrefix(TextHelpers.substringBefore$default(authority, ']', null, 2, null), '[') : TextHelpers.substringBeforeLast(authority, ':', authority);
            Locale locale = Locale.US;
            Intrinsics.checkNotNullExpressionValue(locale, "US");
            String lowercase = host.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowercase, "toLowerCase(...)");
            if (lowercase.length() == 0 || Intrinsics.areEqual(lowercase, "localhost") || StringHelpers.endsWith$default(lowercase, ".localhost", false, 2, (Object) null) || StringHelpers.endsWith$default(lowercase, ".local", false, 2, (Object) null) || StringHelpers.endsWith$default(lowercase, ".internal", false, 2, (Object) null)) {
                return false;
            }
            // A colon still in the host marks it as IPv6. Loopback, unspecified, fc and fd
            // unique-local, fe8 to feb link-local and ::ffff: mapped addresses are refused, and
            // any other IPv6 host passes.
            if (TextHelpers.contains$default(lowercase, ':', false, 2, (Object) null)) {
                if (Intrinsics.areEqual(lowercase, "::1") || Intrinsics.areEqual(lowercase, "::") || StringHelpers.startsWith$default(lowercase, "fc", false, 2, (Object) null) || StringHelpers.startsWith$default(lowercase, "fd", false, 2, (Object) null) || StringHelpers.startsWith$default(lowercase, "fe8", false, 2, (Object) null) || StringHelpers.startsWith$default(lowercase, "fe9", false, 2, (Object) null) || StringHelpers.startsWith$default(lowercase, "fea", false, 2, (Object) null) || StringHelpers.startsWith$default(lowercase, "feb", false, 2, (Object) null) || StringHelpers.startsWith$default(lowercase, "::ffff:", false, 2, (Object) null)) {
                    return false;
                }
                return true;
            }
            List parts = TextHelpers.split$default(lowercase, new char[]{'.'}, false, 0, 6, null);
            if (parts.size() == 4) {
                boolean allOctets = true;
                for (String it : (List<String>) parts) {
                    IntRange intRange = new IntRange(0, 255);
                    Integer intOrNull = NumberParser.toIntOrNull(it);
                    if (!(intOrNull != null && intRange.contains(intOrNull))) {
                        allOctets = false;
                        break;
                    }
                }
                if (allOctets) {
                    int o1 = Integer.parseInt((String) parts.get(0));
                    int o2 = Integer.parseInt((String) parts.get(1));
                    return (o1 == 0 || o1 == 10 || o1 == 127 || (o1 == 169 && o2 == 254) || ((o1 == 172 && 16 <= o2 && o2 < 32) || ((o1 == 192 && o2 == 168) || (o1 == 100 && 64 <= o2 && o2 < 128)))) ? false : true;
                }
            }
            // Purely numeric hosts (decimal or hex) are refused
            return !new Regex("[0-9]+|0x[0-9a-f]+").matches(lowercase);
        } else {
            return false;
        }
    }

    /**
     * render equal to page marks a page answer, which isSingleUse counts as single use.
     */
    public final boolean isPage(JSONObject answer) {
        Intrinsics.checkNotNullParameter(answer, "answer");
        return Intrinsics.areEqual("page", answer.optString("render"));
    }

    /**
     * Without a stored answer, a refetch is needed only when no working answer exists. Single-use
     * answers never ask for a refetch here, even when assess would mark them for refetch and
     * discard. Other answers need one whenever assess says they are not ready.
     */
    public final boolean needsRefetch(JSONObject answer, boolean hasWorking, long now, long fetchedAtMillis, boolean allowExpiredForDedup) {
        if (answer == null) {
            return !hasWorking;
        }
        return isSingleUse(answer) ? false : !assess(answer, now, fetchedAtMillis, allowExpiredForDedup).getReady();
    }

    /**
     * An answer is single use when its singleUse flag is true or it renders as an ad or a page.
     */
    public final boolean isSingleUse(JSONObject answer) {
        Intrinsics.checkNotNullParameter(answer, "answer");
        return answer.optBoolean("singleUse", false) || isAd(answer) || isPage(answer);
    }

    /**
     * A null item, or one with no validUntil, is always valid, as is one whose validUntil cannot
     * be parsed. Otherwise the item is valid strictly before that instant, so it has lapsed at
     * exactly validUntil.
     */
    public final boolean isValidAt(JSONObject jSONObject, long now) {
        String validUntil = jSONObject != null ? jSONObject.optString("validUntil", "") : null;
        if (validUntil == null) {
            validUntil = "";
        }
        if (validUntil.length() == 0) {
            return true;
        }
        Long until = parseIsoDate(validUntil);
        return until == null || until.longValue() > now;
    }

    /**
     * Picks which answer to keep after a fetch. The incoming one wins unless it carries an error
     * while the current answer is error-free, neither single-use nor empty, and opts into
     * showOutdated; then the old content stays. A null current always yields incoming.
     */
    public final JSONObject chooseAnswer(JSONObject current, JSONObject incoming) {
        Intrinsics.checkNotNullParameter(incoming, "incoming");
        if (current == null) {
            return incoming;
        }
        if (hasError(incoming) && !hasError(current) && !isSingleUse(current) && !isEmpty2(current) && current.optBoolean("showOutdated", false)) {
            return current;
        }
        return incoming;
    }

    /**
     * Builds a local file name from the key and the URL's extension. Characters other than
     * letters, digits, _ and - become _. When any were replaced, the key's hashCode in hex is
     * appended, so keys like a b and a/b, which both clean to a_b, get different suffixes unless
     * their hash codes collide.
     */
    public final String fileNameFor(Resource resource) {
        Intrinsics.checkNotNullParameter(resource, "resource");
        String base = new Regex("[^A-Za-z0-9_-]").replace(resource.getKey(), "_");
        if (!Intrinsics.areEqual(base, resource.getKey())) {
            base = base + "_" + Integer.toHexString(resource.getKey().hashCode());
        }
        String rawExt = TextHelpers.substringAfterLast(TextHelpers.substringAfterLast(TextHelpers.substringBefore$default(TextHelpers.substringBefore$default(resource.getUrl(), '?', null, 2, null), '#', null, 2, null), '/', ""), '.', "");
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        String extension = rawExt.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
        if (!new Regex("[a-z0-9]{1,5}").matches(extension)) {
            return base + ".img";
        }
        return base + "." + extension;
    }

    /**
     * Returns the key/value pairs of mediaValues, or of one item chosen from mediaValues.items
     * when a pick key is present, minus RESERVED_KEYS. A missing mediaValues, an empty items array
     * or a chosen entry that is not an object gives an empty map. A JSONException is rethrown
     * unchecked.
     */
    public final Map pickMediaValues(JSONObject answer, int displayIndex, Random rng, long now) {
        try {
            Intrinsics.checkNotNullParameter(answer, "answer");
            Intrinsics.checkNotNullParameter(rng, "random");
            JSONObject mv0 = answer.optJSONObject("mediaValues");
            if (mv0 == null) {
                return MapHelpers.emptyMap();
            }
            JSONObject mv = mv0;
            // Picking needs both a pick key and an items array; otherwise the top-level
            // mediaValues object itself is copied.
            if (mv0.has("pick") && mv.optJSONArray("items") != null) {
                JSONArray items = mv.getJSONArray("items");
                if (items.length() == 0) {
                    return MapHelpers.emptyMap();
                }
                Iterable range = RangeHelpers.until(0, items.length());
                List valid = new ArrayList();
                // Collects the indices of items still valid at now, in their original order; the
                // pick chooses among these.
                for (Object element : range) {
                    int i = ((Number) element).intValue();
                    if (INSTANCE.isValidAt(items.optJSONObject(i), now)) {
                        valid.add(element);
                    }
                }
                List source = valid;
                // No item is valid any more: fall back to all of them
                if (source.isEmpty()) {
                    source = CollectionHelpers.toList(RangeHelpers.until(0, items.length()));
                }
                // A pick of random draws uniformly from the candidates with rng. Any other pick
                // value rotates through them by displayIndex, and the double modulo keeps negative
                // indices in range. Example: displayIndex -1 with 3 candidates gives ((-1 % 3) +
                // 3) % 3 = 2, the last candidate.
                JSONObject picked = items.optJSONObject(((Number) source.get(Intrinsics.areEqual("random", mv.optString("pick")) ? rng.nextInt(source.size()) : ((displayIndex % source.size()) + source.size()) % source.size())).intValue());
                if (picked == null) {
                    return MapHelpers.emptyMap();
                }
                mv = picked;
            }
            Map result = new LinkedHashMap();
            Iterator keys = mv.keys();
            Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // pick is dropped only from the top-level object, where it names the selection
                // mode; a picked item keeps its own pick key.
                if ((!Intrinsics.areEqual(key, "pick") || mv != mv0) && !RESERVED_KEYS.contains(key)) {
                    result.put(key, mv.opt(key));
                }
            }
            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Keeps the resources, parsed with the same allowHttp, whose variant equals level or is null,
     * in their original order; level is not checked against RESOLUTIONS.
     */
    public final List filterByResolution(JSONObject answer, String level, boolean allowHttp) {
        Intrinsics.checkNotNullParameter(answer, "answer");
        Intrinsics.checkNotNullParameter(level, "resolution");
        Iterable resources = parseResources(answer, allowHttp);
        Collection filtered = new ArrayList();
        for (Object element : resources) {
            Resource it = (Resource) element;
            if (it.getVariant() == null || Intrinsics.areEqual(it.getVariant(), level)) {
                filtered.add(element);
            }
        }
        return (List) filtered;
    }

    public final String extractDataUrl(JSONObject answer) {
        Intrinsics.checkNotNullParameter(answer, "answer");
        JSONObject optJSONObject = answer.optJSONObject("data");
        String str = null;
        String raw;
        String trimmed = (optJSONObject == null || (raw = optJSONObject.optString("url", "")) == null) ? null : TextHelpers.trim(raw).toString();
        String url = trimmed == null ? "" : trimmed;
        if (StringHelpers.startsWith$default(url, "https://", false, 2, (Object) null) || StringHelpers.startsWith$default(url, "http://", false, 2, (Object) null)) {
            str = url;
        }
        return str;
    }

    /**
     * Parses an HTTP date in the fixed English day, date, time and zone form, read in GMT. Blank
     * input or any parse failure gives null rather than an exception.
     */
    public final Long parseHttpDate(String headerValue) {
        Long time;
        if (headerValue == null || TextHelpers.isBlank(headerValue)) {
            return null;
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date parse = formatter.parse(TextHelpers.trim(headerValue).toString());
            if (parse != null) {
                time = Long.valueOf(parse.getTime());
            } else {
                time = null;
            }
            return time;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses an ISO-8601 timestamp with seconds, optional milliseconds and a zone into epoch
     * milliseconds, or returns null. A trailing +hh:mm loses its colon and a trailing Z becomes
     * +0000, because the Z pattern letter reads the +hhmm form. setLenient(false) rejects
     * out-of-range fields such as a month of 13.
     */
    public final Long parseIsoDate(String text) {
        Long value;
        Intrinsics.checkNotNullParameter(text, "text");
        if (TextHelpers.isBlank(text)) {
            return null;
        }
        // The colon is removed before Z is replaced, so +00:00 and Z both end up as +0000.
        String normalized = new Regex("Z$").replace(new Regex("([+-]\\d\\d):(\\d\\d)$").replace(TextHelpers.trim(text).toString(), "$1$2"), "+0000");
        Iterable<String> patterns = EmptyLists.listOf(new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"});
        // The pattern with milliseconds is tried first. The first pattern that parses wins, and a
        // failure only moves on to the next pattern.
        for (String pattern : patterns) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                formatter.setLenient(false);
                Date parse = formatter.parse(normalized);
                if (parse != null) {
                    value = Long.valueOf(parse.getTime());
                } else {
                    value = null;
                }
                return value;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * When bit 8 of the mask is set, now is replaced by the current system time before delegating;
     * the other arguments pass through unchanged.
     */
    public static Map pickMediaValues$default(AnswerParser answerParser, JSONObject jSONObject, int i, Random random, long j, int i2, Object obj) {
        if ((i2 & 8) != 0) {
            j = System.currentTimeMillis();
        }
        return answerParser.pickMediaValues(jSONObject, i, random, j);
    }

    /**
     * Splits a JSON pointer into unescaped tokens. An empty pointer gives an empty list, which
     * setPointerValue rejects, and a pointer not starting with / gives null. Example: /a~1b/0
     * gives [a/b, 0].
     */
    public final List parsePointer(String pointer) {
        Intrinsics.checkNotNullParameter(pointer, "pointer");
        if (pointer.length() == 0) {
            return EmptyLists.emptyList();
        }
        if (!StringHelpers.startsWith$default(pointer, "/", false, 2, (Object) null)) {
            return null;
        }
        String substring = pointer.substring(1);
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        Iterable tokens = TextHelpers.splitStrings$default(substring, new String[]{"/"}, false, 0, 6, null);
        Collection decoded = new ArrayList(IterableHelpers.collectionSizeOrDefault(tokens, 10));
        // Unescape "~1" to "/" and "~0" to "~"
        for (String token : (Iterable<String>) tokens) {
            // ~1 is replaced before ~0, so ~01 decodes to ~1 rather than to /.
            decoded.add(StringHelpers.replace$default(StringHelpers.replace$default(token, "~1", "/", false, 4, (Object) null), "~0", "~", false, 4, (Object) null));
        }
        return (List) decoded;
    }

    /**
     * Stricter than assess alone: error, empty and single-use answers are never usable. The rest
     * are usable when assess reports ready, which includes stale answers marked showOutdated.
     */
    public final boolean isUsable(JSONObject answer, long now, long fetchedAtMillis, boolean allowExpiredForDedup) {
        if (answer == null) {
            return false;
        }
        return (hasError(answer) || isEmpty2(answer) || isSingleUse(answer)) ? false : assess(answer, now, fetchedAtMillis, allowExpiredForDedup).getReady();
    }

    /**
     * Returns the request's resolution when it is one of RESOLUTIONS, and md otherwise, including
     * for a null request or a missing key.
     */
    public final String resolveResolution(JSONObject request) {
        String str = request != null ? request.optString("resolution", "md") : null;
        return CollectionHelpers.contains(RESOLUTIONS, str) ? str : "md";
    }

    /**
     * Formats a byte as two lowercase hex digits; negative bytes are shown as their unsigned
     * value, so -1 gives ff.
     */
    public static final CharSequence toHexByte(byte b) {
        String r = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        Intrinsics.checkNotNullExpressionValue(r, "format(...)");
        return r;
    }

    /**
     * Adapter that sha256Of uses to turn each digest byte into hex.
     */
    public static CharSequence resolveResolution$lambda$1$lambda$0(byte it) {
        return toHexByte(it);
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw rethrow(e); it never
        // returns normally.
        throw (T) thrown;
    }
}
