/*
 * Immutable model of an HLS multivariant playlist: variant streams plus video, audio, subtitle and
 * closed-caption renditions, image URIs, session data and keys. The constructor wraps each
 * non-null list in an unmodifiable view and precomputes allUris, the de-duplicated playlist URIs
 * in a fixed order. copyWithStreamKeys rebuilds the playlist keeping only entries chosen by stream
 * keys, while fromUrl and EMPTY give ready-made instances. TrackUri and RenditionUri each hold one
 * playlist URI with its format and group data.
 */
package unnamed;

import android.net.Uri;

import androidx.media3.common.StreamKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MultivariantPlaylist extends Playlist {

    /**
     * Has no variants or renditions and no metadata, and an empty rather than null imageUris list.
     */
    public static final MultivariantPlaylist EMPTY = new MultivariantPlaylist(
            "",
            Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList(),
            null,
            Collections.emptyList(),
            /* hasIndependentSegments= */ false,
            Collections.emptyMap(),
            Collections.emptyList());

    public final List<TrackUri> variants;

    public final List<RenditionUri> audios;

    public final List<RenditionUri> subtitles;

    public final List<RenditionUri> closedCaptions;

    public final List<Uri> imageUris;

    public final Map sessionData;

    public final List sessionKeys;

    public final androidx.media3.common.a mediaMetadata;

    public final List<Uri> allUris;

    public final List<RenditionUri> mediaPlaylists;
    /**
     * Wraps a single URI as the only variant, with the default format from TrackUri.fromUri;
     * imageUris and metadata are left null.
     */
    public static MultivariantPlaylist fromUrl(String path) {
        Uri uri = Uri.parse(path);
        List<TrackUri> list = Collections.singletonList(TrackUri.fromUri(uri));
        return
        new MultivariantPlaylist(
                /* baseUri= */ "",
                Collections.emptyList(),
                list,
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                null,
                null,
                false,
                Collections.emptyMap(),
                Collections.emptyList());
    }
    /**
     * Every list and map argument except imageUris must be non-null, since the unmodifiable
     * wrappers reject null; imageUris may be null and stays null. The fields are read-only views,
     * not copies, so later changes to the caller's lists show through.
     */
    public MultivariantPlaylist(
            String baseUri,
            List<String> tags,
            List<TrackUri> variants,
            List<RenditionUri> videos,
            List<RenditionUri> audios,
            List<RenditionUri> subtitles,
            List<RenditionUri> closedCaptions,
            androidx.media3.common.a mediaMetadata,
            List<Uri> imageUris,
            boolean hasIndependentSegments,
            Map sessionData,
            List sessionKeys) {
        super(baseUri, tags, hasIndependentSegments);
        // allUris is built into a fresh list, so it does not follow later changes to the inputs.
        this.allUris =
                Collections.unmodifiableList(
                        collectUniqueUris(variants, videos, audios, subtitles, closedCaptions));
        this.variants = Collections.unmodifiableList(variants);
        this.mediaPlaylists = Collections.unmodifiableList(videos);
        this.audios = Collections.unmodifiableList(audios);
        this.subtitles = Collections.unmodifiableList(subtitles);
        this.closedCaptions = Collections.unmodifiableList(closedCaptions);
        this.mediaMetadata = mediaMetadata;
        this.imageUris = imageUris != null ? Collections.unmodifiableList(imageUris) : null;
        this.sessionData = Collections.unmodifiableMap(sessionData);
        this.sessionKeys = Collections.unmodifiableList(sessionKeys);
    }


    /**
     * Gathers each distinct URI once, keeping the first occurrence, in the order variants, videos,
     * audios, subtitles, closed captions. Example: variants [u1, u2] and audios [u2, u3] give [u1,
     * u2, u3]. Each contains check scans the list built so far.
     */
    public static List<Uri> collectUniqueUris(
        List<TrackUri> variants,
        List<RenditionUri> videos,
        List<RenditionUri> audios,
        List<RenditionUri> subtitles,
        List<RenditionUri> closedCaptions) {
        List<Uri> urisFound = new ArrayList<>();
        for (int i = 0; i < variants.size(); i++) {
            Uri uri = variants.get(i).url;
            if (!urisFound.contains(uri)) {
                urisFound.add(uri);
            }
        }
        addUniqueUris(videos, urisFound);
        addUniqueUris(audios, urisFound);
        addUniqueUris(subtitles, urisFound);
        addUniqueUris(closedCaptions, urisFound);
        return urisFound;
    }


    /**
     * Appends each rendition URI not yet in allPlaylistUris, skipping renditions whose URI is
     * null; the list is changed in place.
     */
    public static void addUniqueUris(
            List<RenditionUri> mediaPlaylistUrls, List<Uri> allPlaylistUris) {
        for (int i = 0; i < mediaPlaylistUrls.size(); i++) {
            Uri uri = mediaPlaylistUrls.get(i).url;
            if (uri != null && !allPlaylistUris.contains(uri)) {
                allPlaylistUris.add(uri);
            }
        }
    }


    /**
     * Keeps the items whose index is named by some stream key of the given type, matching the
     * key's o field against trackType and its p field against the index; output follows the items'
     * order, not the keys'. Example: items [A, B, C], trackType 1, keys (o=1, p=2), (o=0, p=0),
     * (o=1, p=0) give [A, C]: A matches the third key, C the first, and the second has the wrong
     * type.
     */
    public static <T> List<T> filterByType(
            List<T> items, int trackType, List<StreamKey> streamKeys) {
        List<T> filteredItems = new ArrayList<>(streamKeys.size());
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            for (int j = 0; j < streamKeys.size(); j++) {
                StreamKey streamKey = streamKeys.get(j);
                if (streamKey.o == trackType && streamKey.p == i) {
                    filteredItems.add(item);
                    // Each item is added at most once.
                    break;
                }
            }
        }
        return filteredItems;
    }
    @Override
    public MultivariantPlaylist copyWithStreamKeys(List streamKeys) {
        // Variants, audios and subtitles are filtered with track types 0, 1 and 2; videos and
        // closed captions become empty, and the remaining fields carry over unchanged.
        return new MultivariantPlaylist(
                baseUri,
                tags,
                filterByType(variants, 0, streamKeys),
                Collections.emptyList(),
                filterByType(audios, 1, streamKeys),
                filterByType(subtitles, 2, streamKeys),
                Collections.emptyList(),
                mediaMetadata,
                imageUris,
                hasIndependentSegments,
                sessionData,
                sessionKeys);
    }

    /**
     * A variant stream's playlist URI and format plus four group id strings, all of which are null
     * when built by fromUri.
     */
    public static final class TrackUri {
        public final Uri url;
        public final androidx.media3.common.a format;
        public final String videoGroupId;
        public final String audioGroupId;
        public final String subtitleGroupId;
        public final String captionGroupId;

        public TrackUri(
                Uri url,
                androidx.media3.common.a format,
                String videoGroupId,
                String audioGroupId,
                String subtitleGroupId,
                String captionGroupId) {
            this.url = url;
            this.format = format;
            this.videoGroupId = videoGroupId;
            this.audioGroupId = audioGroupId;
            this.subtitleGroupId = subtitleGroupId;
            this.captionGroupId = captionGroupId;
        }

        public static TrackUri fromUri(Uri url) {
            // The format comes from calling j0 with "0" and W with the HLS playlist MIME type on a
            // new builder, then P to build it.
            androidx.media3.common.a format =
                    new androidx.media3.common.a.b()
                            .j0("0")
                            .W("application/x-mpegURL")
                            .P();
            return new TrackUri(
                    url, format, /* videoGroupId= */ null, /* audioGroupId= */ null, /* subtitleGroupId= */ null, /* captionGroupId= */ null);
        }

        public TrackUri withFormat(androidx.media3.common.a format) {
            return new TrackUri(url, format, videoGroupId, audioGroupId, subtitleGroupId, captionGroupId);
        }
    }


    /**
     * One rendition's playlist URI, format, group id and name; the URI may be null, and such
     * entries are left out of allUris.
     */
    public static final class RenditionUri {
        public final Uri url;
        public final androidx.media3.common.a format;
        public final String groupId;
        public final String name;

        public RenditionUri(
                Uri url, androidx.media3.common.a format, String groupId, String name) {
            this.url = url;
            this.format = format;
            this.groupId = groupId;
            this.name = name;
        }
    }
}
