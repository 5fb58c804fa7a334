/*
 * Turns a UTF-8 JSON stream into a Descriptor model using Android's streaming JsonReader. parse
 * opens the reader and hands it to readDescriptor, which checks the version key and then sends
 * each known top-level key to a nested reader for projects, medias, layouts, playlists, schedules,
 * templates and overlays. Each read method consumes exactly the JSON value it is positioned on,
 * including any unrecognised keys, so the next caller finds the reader just past that value. Keys
 * that are absent, JSON null or unknown leave the model's field unset. Several keys accept a short
 * alias, such as "md" for "medias".
 */
package unnamed;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kotlin.text.StringsKt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members: a logger and one shared Parser. The Parser has no fields, so the
 * shared instance keeps no state between parses.
 */
public abstract class DescriptorLoader {

  public static final Logger log = LoggerFactory.getLogger(DescriptorLoader.class);
  public static final Parser parser = new Parser();

  /**
   * Used by the parser for its error and skip warnings, so all of its messages go to this class's
   * logger.
   */
  public static final Logger getLog() {
    return log;
  }

  /**
   * Every read method expects the reader to sit on the value it handles and leaves it just past
   * that value. Object readers loop over names, read the keys they know and call skipValue for
   * everything else, so endObject always finds the closing brace.
   */
  public final static class Parser {

    public Parser() {
    }

    /**
     * Builds the reader, parses the whole descriptor and always tries to close the reader, which
     * also closes the wrapped stream. The Context is only passed on to readDescriptor for its
     * defaults step.
     */
    public final Descriptor parse(InputStream inputStream, Context context)
        throws Exception {
      JsonReader reader = null;
      try {
        try {
          // The bytes are always decoded as UTF-8, whatever the stream's origin.
          reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
          return readDescriptor(reader, context);
        } catch (IOException e) {
          Log.error(getLog(), "Error parsing Terminal", e);
          CrashReporter.getInstance().record(e);
          throw e;
        }
      } finally {
        // Any failure while closing is swallowed. This includes the NullPointerException raised
        // when the reader constructor itself failed and reader is still null, so that case does
        // not hide the original exception.
        try {
          reader.close();
        } catch (Exception e) {
          /* ignore */
        }
      }
    }

    /**
     * Expects a JSON array of scheduled-item objects and keeps their order. An empty array gives
     * an empty list.
     */
    public final List<ScheduledItem> readScheduledItems(JsonReader reader)
        throws IOException, ParseException {
      List<ScheduledItem> result = new ArrayList<>();
      reader.beginArray();
      while (reader.hasNext()) {
        result.add(readScheduledItem(reader));
      }
      reader.endArray();
      return result;
    }

    /**
     * Builds a map from media id to Media in document order. A null from readMedia marks a skipped
     * media and is left out. A repeated id replaces the earlier value but keeps the earlier
     * insertion position.
     */
    public final Map<Integer, Media> readMedias(JsonReader reader)
        throws IOException, ParseException {
      Map<Integer, Media> map = new LinkedHashMap<>();
      reader.beginArray();
      while (reader.hasNext()) {
        Media media = readMedia(reader);
        if (media == null) continue;
        map.put(media.getId(), media);
      }
      reader.endArray();
      return map;
    }

    /**
     * For keys guarded by a null check, a JSON null falls through to skipValue, which consumes it
     * and leaves that playlist field unset.
     */
    public final Playlist readPlaylist(JsonReader reader) throws IOException, ParseException {
      Playlist playlist = new Playlist();
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("id")) {
          playlist.setId(reader.nextInt());
        } else if (name.equals("name")) {
          playlist.setName(reader.nextString());
        } else if (name.equals("description") && reader.peek() != JsonToken.NULL) {
          playlist.setDescription(reader.nextString());
        } else if (name.equals("shuffleStrategy")) {
          // Any strategy other than exactly "NONE" turns shuffle on, so "RANDOM" gives true. Both
          // this key and "random" write the same flag, so whichever appears later in the object
          // wins.
          String strategy = reader.nextString();
          playlist.setShuffle(!strategy.equals("NONE"));
        } else if (name.equals("random") && reader.peek() != JsonToken.NULL) {
          playlist.setShuffle(reader.nextBoolean());
        } else if (name.equals("items") && reader.peek() != JsonToken.NULL) {
          playlist.setItems(readScheduledItems(reader));
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      return playlist;
    }

    /**
     * Keyed by playlist id in document order. A repeated id keeps only the last playlist read.
     */
    public final Map<Integer, Playlist> readPlaylists(JsonReader reader)
        throws IOException, ParseException {
      Map<Integer, Playlist> map = new LinkedHashMap<>();
      reader.beginArray();
      while (reader.hasNext()) {
        Playlist playlist = readPlaylist(reader);
        map.put(playlist.getId(), playlist);
      }
      reader.endArray();
      return map;
    }

    /**
     * Accepts the long and short names for both tokens, for example "ig_token" or "igt".
     */
    public final Project readProject(JsonReader reader) throws IOException {
      Project project = new Project();
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("id")) {
          project.setId(reader.nextInt());
        } else if (name.equals("name")) {
          project.setName(reader.nextString());
        } else if (name.equals("key") && reader.peek() != JsonToken.NULL) {
          project.setKey(reader.nextString());
        } else if ((name.equals("ig_token") || name.equals("igt")) && reader.peek() != JsonToken.NULL) {
          project.setIgToken(reader.nextString());
        } else if ((name.equals("fb_token") || name.equals("fbt")) && reader.peek() != JsonToken.NULL) {
          project.setFbToken(reader.nextString());
        } else if (name.equals("tags") && reader.peek() != JsonToken.NULL) {
          // TagParser consumes the whole tags value itself, which keeps the reader aligned for the
          // next name.
          project.setTags(TagParser.parse(reader));
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      return project;
    }

    /**
     * The JSON keys "w" and "h" fill width and height, and "z" is read like x and y as a plain
     * int.
     */
    public final Region readRegion(JsonReader reader)
        throws IOException {
      Region region = new Region();
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("id")) {
          region.setId(reader.nextInt());
        } else if (name.equals("playlistId") && reader.peek() != JsonToken.NULL) {
          region.setPlaylistId(reader.nextInt());
        } else if (name.equals("x")) {
          region.setX(reader.nextInt());
        } else if (name.equals("y")) {
          region.setY(reader.nextInt());
        } else if (name.equals("z")) {
          region.setZ(reader.nextInt());
        } else if (name.equals("w")) {
          region.setWidth(reader.nextInt());
        } else if (name.equals("h")) {
          region.setHeight(reader.nextInt());
        } else if (name.equals("animateTransition") && reader.peek() != JsonToken.NULL) {
          region.setAnimateTransition(reader.nextBoolean());
        } else if (name.equals("title") && reader.peek() == JsonToken.STRING) {
          String title = StringsKt.trim(reader.nextString()).toString();
          if (title.length() == 0) title = null;
          region.setTitle(title);
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      return region;
    }

    /**
     * Keyed by region id in document order. Regions that share an id collapse to the last one
     * read.
     */
    public final Map<Integer, Region> readRegions(JsonReader reader) throws IOException {
      Map<Integer, Region> regions = new LinkedHashMap<>();
      reader.beginArray();
      while (reader.hasNext()) {
        Region region = readRegion(reader);
        regions.put(region.getId(), region);
      }
      reader.endArray();
      return regions;
    }

    /**
     * Start and end are parsed with the shared schedule date format. A ParseException from either
     * one aborts the whole descriptor parse.
     */
    public final Schedule readSchedule(JsonReader reader) throws IOException, ParseException {
      Schedule schedule = new Schedule();
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("start") && reader.peek() != JsonToken.NULL) {
          schedule.setStart(DateFormats.scheduleFormat().parse(reader.nextString()));
        } else if (name.equals("end") && reader.peek() != JsonToken.NULL) {
          schedule.setEnd(DateFormats.scheduleFormat().parse(reader.nextString()));
        } else if (name.equals("days") && reader.peek() != JsonToken.NULL) {
          // Days arrive as one comma-separated string and become a list of ints.
          List<Integer> result = new ArrayList<>();
          String stringDays = reader.nextString();
          List<String> sd = new kotlin.text.Regex(",").split(stringDays, 0);
          // trailing empty entries are dropped
          Collection<String> days = Collections.emptyList();
          // Walks back from the end to find the last non-empty entry and keeps everything up to
          // it. For "1,3,5," the split gives ["1","3","5",""]: the walk passes "" and stops on
          // "5", where nextIndex() is 2. subList(0, 3) then keeps ["1","3","5"].
          ListIterator<String> iterator = sd.listIterator(sd.size());
          while (iterator.hasPrevious()) {
            if (iterator.previous().length() != 0) {
              // If every entry is empty, as for an empty string that splits to [""], days stays
              // the empty list and the schedule gets no days.
              days = new ArrayList<>(sd.subList(0, iterator.nextIndex() + 1));
              break;
            }
          }
          // Only trailing empties are removed. An inner empty entry such as the one in "1,,3"
          // reaches Integer.parseInt("") and throws NumberFormatException.
          for (String day : days) result.add(Integer.parseInt(day));
          schedule.setDays(result);
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      return schedule;
    }

    /**
     * Expects a JSON array of schedule objects and keeps their order. It is reused for item
     * schedules, descriptor schedules and restart schedules.
     */
    public final List<Schedule> readSchedules(JsonReader reader) throws IOException, ParseException {
      List<Schedule> result = new ArrayList<>();
      reader.beginArray();
      while (reader.hasNext())
        result.add(readSchedule(reader));
      reader.endArray();
      return result;
    }

    /**
     * Each array element is read by LayoutReader and stored under its id. A repeated id keeps the
     * last layout in the first position.
     */
    public final Map<Integer, Layout> readLayouts(JsonReader reader) throws IOException {
      Map<Integer, Layout> layouts = new LinkedHashMap<>();
      reader.beginArray();
      while (reader.hasNext()) {
        Layout layout = LayoutReader.Companion.readLayout(reader);
        layouts.put(layout.getId(), layout);
      }
      reader.endArray();
      return layouts;
    }

    /**
     * Regions are read with readRegions, so a template's regions are keyed by region id.
     */
    public final Template readTemplate(JsonReader reader) throws IOException {
      Template template = new Template();
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("name")) {
          template.setName(reader.nextString());
        } else if (name.equals("id")) {
          template.setId(reader.nextInt());
        } else if (name.equals("width")) {
          template.setWidth(reader.nextInt());
        } else if (name.equals("height")) {
          template.setHeight(reader.nextInt());
        } else if (name.equals("regions") && reader.peek() != JsonToken.NULL) {
          template.setRegions(readRegions(reader));
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      return template;
    }

    /**
     * Returns the "url" string, or null when it is absent or not a string. All other keys in the
     * object are skipped.
     */
    public final String readUrl(JsonReader reader) throws IOException {
      String url = null;
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("url") && reader.peek() == JsonToken.STRING) {
          url = reader.nextString();
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      return url;
    }

    /**
     * Start and end use the start date format, not the schedule format, and only the end is
     * adjusted after parsing.
     */
    public final ScheduledItem readScheduledItem(JsonReader reader)
        throws IOException, ParseException {
      ScheduledItem item = new ScheduledItem();
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("mediaId")) {
          item.setMediaId(reader.nextInt());
        } else if (name.equals("start") && reader.peek() != JsonToken.NULL) {
          item.setStart(DateFormats.startFormat().parse(reader.nextString()));
        } else if (name.equals("end") && reader.peek() != JsonToken.NULL) {
          // The end date is moved to 23:59:59 on the same day in the device's default time zone,
          // so an item ending on a given date still runs through that day. A value parsed as
          // midnight becomes 23:59:59 of that date. Milliseconds are left as parsed.
          Date d = DateFormats.startFormat().parse(reader.nextString());
          if (d != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            item.setEnd(cal.getTime());
          }
        } else if (name.equals("schedules") && reader.peek() != JsonToken.NULL) {
          item.setSchedules(readSchedules(reader));
        } else if (name.equals("itemsToPlay") && reader.peek() != JsonToken.NULL) {
          item.setItemsToPlay(reader.nextInt());
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      return item;
    }

    /**
     * Returns null for a media whose type MediaTypeChecker rejects. readMedias drops such entries.
     */
    public final Media readMedia(JsonReader reader) throws IOException, ParseException {
      Media media = new Media();
      // The rejected type is only remembered here, so the loop can still consume the rest of the
      // object before returning null.
      String unsupportedType = null;
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("id")) {
          media.setId(reader.nextInt());
        } else if (name.equals("type")) {
          String typeString = reader.nextString();
          if (MediaTypeChecker.isUnsupported(typeString)) {
            unsupportedType = typeString;
          } else {
            // A type string that is not a MediaType constant makes valueOf throw, and the media
            // falls back to MESSAGE instead of failing the parse.
            try {
              media.setType(MediaType.valueOf(typeString));
            } catch (Exception e) {
              media.setType(MediaType.MESSAGE);
            }
          }
        } else if (name.equals("name")) {
          media.setName(reader.nextString());
        } else if (name.equals("modified")) {
          String modified = reader.nextString();
          media.setModifiedString(modified);
          // The raw string is kept next to the parsed and normalised date. A string the modified
          // format cannot parse throws ParseException out of the whole parse.
          media.setModified(DateFormats.normalize(DateFormats.modifiedFormat().parse(modified)));
        } else if (name.equals("description") && reader.peek() != JsonToken.NULL) {
          media.setDescription(reader.nextString());
        } else if (name.equals("template") && reader.peek() != JsonToken.NULL) {
          media.setTemplateId(reader.nextInt());
        } else if (name.equals("size")) {
          media.setSize(reader.nextLong());
        } else if (name.equals("duration")) {
          media.setDuration(reader.nextLong());
        } else if (name.equals("internetRequired") && reader.peek() != JsonToken.NULL) {
          media.setInternetRequired(reader.nextBoolean());
        } else if (name.equals("delivery") && reader.peek() != JsonToken.NULL) {
          // Only the exact value "files" sets file delivery. Any other string sets it to false.
          media.setFilesDelivery(reader.nextString().equals("files"));
        } else if ((name.equals("active") || name.equals("a")) && reader.peek() != JsonToken.NULL) {
          media.setActive(reader.nextBoolean());
        } else if ((name.equals("valid") || name.equals("v")) && reader.peek() != JsonToken.NULL) {
          media.setValid(reader.nextBoolean());
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      // The check runs after endObject, so even a skipped media leaves the reader just past its
      // object.
      if (unsupportedType != null) {
        // Media of a type this build cannot play is left out of the result.
        Log.warn(getLog(),
            "Media %d has the type %s, which this build does not play. Skipping it.",
            media.getId(), unsupportedType);
        return null;
      }
      return media;
    }

    /**
     * Reads the branding object into an OverlayConfig holding a watermark, an ad overlay and a
     * rotation list of ads. It returns null when neither a watermark nor an ad object was
     * produced.
     */
    public final OverlayConfig readOverlays(JsonReader reader) throws IOException {
      List<AdItem> ads = new ArrayList<>();
      AdOverlay ad = null;
      Watermark watermark = null;
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("ads") && reader.peek() == JsonToken.BEGIN_ARRAY) {
          reader.beginArray();
          // At most 20 ad items are collected. A non-object element is skipped and does not count
          // toward the limit.
          while (reader.hasNext() && ads.size() < 20) {
            JsonToken token = reader.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
              reader.beginObject();
              Integer mediaId = null;
              Long durationMs = null;
              String campaignId = null;
              Integer weight = null;
              String background = null;
              while (reader.hasNext()) {
                String adName = reader.nextName();
                JsonToken peek = reader.peek();
                // A null value is consumed before any name is matched, so its local stays null and
                // the factory receives null for it.
                if (peek == JsonToken.NULL) {
                  reader.skipValue();
                } else if (adName.equals("mediaId") && peek == JsonToken.NUMBER) {
                  mediaId = reader.nextInt();
                } else if (adName.equals("durationMs") && peek == JsonToken.NUMBER) {
                  durationMs = reader.nextLong();
                } else if (adName.equals("weight") && peek == JsonToken.NUMBER) {
                  weight = reader.nextInt();
                } else if (adName.equals("background") && peek == JsonToken.STRING) {
                  background = reader.nextString();
                } else if (adName.equals("campaignId") && peek == JsonToken.STRING) {
                  campaignId = reader.nextString();
                } else {
                  reader.skipValue();
                }
              }
              reader.endObject();
              // The factory decides if the collected fields make a usable item, and a null result
              // is dropped.
              AdItem item = ModelFactory.Companion.createAdItem(mediaId, durationMs, campaignId, weight, background);
              if (item != null) ads.add(item);
            } else {
              reader.skipValue();
            }
          }
          while (reader.hasNext()) reader.skipValue();
          reader.endArray();
        } else if ((name.equals("watermark") || name.equals("ad")) && reader.peek() == JsonToken.BEGIN_OBJECT) {
          reader.beginObject();
          String corner = null;
          Double sizePct = null;
          Double opacity = null;
          Long everyMs = null;
          Integer mediaId = null;
          Long durationMs = null;
          String background = null;
          String campaignId = null;
          while (reader.hasNext()) {
            String wName = reader.nextName();
            JsonToken peek = reader.peek();
            if (peek == JsonToken.NULL) {
              reader.skipValue();
            } else if (wName.equals("corner") && peek == JsonToken.STRING) {
              corner = reader.nextString();
            } else if (wName.equals("sizePct") && peek == JsonToken.NUMBER) {
              sizePct = reader.nextDouble();
            } else if (wName.equals("opacity") && peek == JsonToken.NUMBER) {
              opacity = reader.nextDouble();
            } else if (wName.equals("everyMs") && peek == JsonToken.NUMBER) {
              everyMs = reader.nextLong();
            } else if (wName.equals("mediaId") && peek == JsonToken.NUMBER) {
              mediaId = reader.nextInt();
            } else if (wName.equals("durationMs") && peek == JsonToken.NUMBER) {
              durationMs = reader.nextLong();
            } else if (wName.equals("background") && peek == JsonToken.STRING) {
              background = reader.nextString();
            } else if (wName.equals("campaignId") && peek == JsonToken.STRING) {
              campaignId = reader.nextString();
            } else {
              reader.skipValue();
            }
          }
          reader.endObject();
          // A second "ad" or "watermark" key in the same object replaces the result of the first.
          if (name.equals("ad")) {
            ad = ModelFactory.Companion.createAdOverlay(everyMs, mediaId, durationMs, background, campaignId);
          } else {
            watermark = ModelFactory.Companion.createWatermark(corner, sizePct, opacity);
          }
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      // An ad wins over a watermark: with both present, the watermark is dropped. The ads list is
      // passed only with the ad and only when it holds two or more items, so a single ad item
      // gives an empty list. With neither object present, null is returned and collected ads are
      // discarded.
      return ad != null ? new OverlayConfig(null, ad, ads.size() > 1 ? ads : Collections.<AdItem>emptyList()) :
          watermark != null ? new OverlayConfig(watermark, null, Collections.<AdItem>emptyList()) : null;
    }

    /**
     * The version check needs the first key to be "descriptorVersion". Every other key is then
     * matched by its long name or alias, and anything unknown is skipped.
     */
    public final Descriptor readDescriptor(JsonReader reader, Context context)
        throws Exception {
      Descriptor descriptor = new Descriptor();
      reader.beginObject();
      String descriptorVersion = null;
      // Only the first name is checked. If it is another key, its value is left unread and the
      // version stays null.
      if (reader.nextName().equals("descriptorVersion")) {
        descriptorVersion = reader.nextString();
      }
      // The comparison is null-safe, so a missing version throws "Bad descriptor version: null".
      // Any value other than "1.0.0", such as "1.0", is also rejected.
      if (!"1.0.0".equals(descriptorVersion)) {
        throw new Exception("Bad descriptor version: " + descriptorVersion);
      }
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("project") && reader.peek() != JsonToken.NULL) {
          // "project" may be a full object, which fills the Project, or a plain string, which sets
          // only the project name.
          if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            descriptor.setProject(readProject(reader));
          } else if (reader.peek() == JsonToken.STRING) {
            descriptor.setProjectName(reader.nextString());
          }
        } else if (name.equals("pid") && reader.peek() != JsonToken.NULL) {
          descriptor.setPid(reader.nextInt());
        } else if (name.equals("id") && reader.peek() != JsonToken.NULL) {
          descriptor.setId(reader.nextString());
        } else if ((name.equals("name") || name.equals("n"))) {
          descriptor.setName(reader.nextString());
        } else if ((name.equals("modified") || name.equals("m"))) {
          descriptor.setModified(reader.nextString());
        } else if ((name.equals("description") || name.equals("d")) && reader.peek() != JsonToken.NULL) {
          descriptor.setDescription(reader.nextString());
        } else if ((name.equals("allowSound") || name.equals("as")) && reader.peek() != JsonToken.NULL) {
          descriptor.setAllowSound(reader.nextBoolean());
        } else if ((name.equals("forcedRotation") || name.equals("fr")) && reader.peek() != JsonToken.NULL) {
          descriptor.setForcedRotation(reader.nextInt());
        } else if ((name.equals("active") || name.equals("a")) && reader.peek() != JsonToken.NULL) {
          descriptor.setActive(reader.nextBoolean());
        } else if ((name.equals("restartOnLowMemory") || name.equals("rlm")) && reader.peek() != JsonToken.NULL) {
          descriptor.setRestartOnLowMemory(reader.nextBoolean());
        } else if (name.equals("lowMemoryAction") && reader.peek() != JsonToken.NULL) {
          String action = reader.nextString();
          // Normalises the action to exactly two values: "DEVICE" is kept, and any other string
          // becomes "APP".
          descriptor.setLowMemoryAction(action.equals("DEVICE") ? "DEVICE" : "APP");
        } else if ((name.equals("syncInternal") || name.equals("i")) && reader.peek() != JsonToken.NULL) {
          // The key is matched as "syncInternal" or "i" and fills the sync interval.
          descriptor.setSyncInterval(reader.nextLong());
        } else if ((name.equals("contentUpdateInterval") || name.equals("ci")) && reader.peek() != JsonToken.NULL) {
          descriptor.setContentUpdateInterval(reader.nextLong());
        } else if ((name.equals("templates") || name.equals("t")) && reader.peek() != JsonToken.NULL) {
          descriptor.setTemplates(readLayouts(reader));
        } else if ((name.equals("medias") || name.equals("md")) && reader.peek() != JsonToken.NULL) {
          descriptor.setMedias(readMedias(reader));
        } else if ((name.equals("splash") || name.equals("spl")) && reader.peek() != JsonToken.NULL) {
          descriptor.setSplash(reader.nextInt());
        } else if (name.equals("defaultSplash") && reader.peek() != JsonToken.NULL) {
          descriptor.setDefaultSplash(reader.nextInt());
        } else if (name.equals("branding") && reader.peek() == JsonToken.BEGIN_OBJECT) {
          descriptor.setBranding(readOverlays(reader));
        } else if ((name.equals("schedules") || name.equals("sch")) && reader.peek() != JsonToken.NULL) {
          descriptor.setSchedules(readSchedules(reader));
        } else if ((name.equals("restartSchedules") || name.equals("rsch")) && reader.peek() != JsonToken.NULL) {
          descriptor.setRestartSchedules(readSchedules(reader));
        } else if ((name.equals("playlist") || name.equals("p")) && reader.peek() != JsonToken.NULL) {
          // A single playlist is wrapped in a one-entry map keyed by its id. "playlist" and
          // "playlists" write the same field, so whichever comes later in the object wins.
          Playlist playlist = readPlaylist(reader);
          descriptor.setPlaylists(kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to(playlist.getId(), playlist)));
        } else if (name.equals("playlists") && reader.peek() != JsonToken.NULL) {
          descriptor.setPlaylists(readPlaylists(reader));
        } else if ((name.equals("channel") || name.equals("c")) && reader.peek() != JsonToken.NULL) {
          descriptor.setChannel(readTemplate(reader));
        } else if (name.equals("bgap") && reader.peek() != JsonToken.NULL) {
          // The "bgap" value has the same shape as a playlist and is read by the same method.
          descriptor.setBgap(readPlaylist(reader));
        } else if ((name.equals("pendingActions") || name.equals("act")) && reader.peek() != JsonToken.NULL) {
          descriptor.setPendingActions(reader.nextBoolean());
        } else if ((name.equals("hardwareAccelerated") || name.equals("ha")) && reader.peek() != JsonToken.NULL) {
          descriptor.setHardwareAccelerated(reader.nextBoolean());
        } else if ((name.equals("ticketCallingAllowed") || name.equals("tca")) && reader.peek() != JsonToken.NULL) {
          descriptor.setTicketCallingAllowed(reader.nextBoolean());
        } else if ((name.equals("ticketCallingPattern") || name.equals("tcp")) && reader.peek() != JsonToken.NULL) {
          descriptor.setTicketCallingPattern(reader.nextString());
        } else if ((name.equals("ticketCallingDuration") || name.equals("tcd")) && reader.peek() != JsonToken.NULL) {
          descriptor.setTicketCallingDuration(reader.nextLong());
        } else if ((name.equals("ticketCallingTemplate") || name.equals("tct")) && reader.peek() != JsonToken.NULL) {
          descriptor.setTicketCallingTemplate(reader.nextInt());
        } else if ((name.equals("queueManagementRegionId") || name.equals("qmr")) && reader.peek() != JsonToken.NULL) {
          descriptor.setQueueManagementRegionId(reader.nextInt());
        } else if (name.equals("tags") && reader.peek() != JsonToken.NULL) {
          descriptor.setTags(TagParser.parse(reader));
        } else if (name.equals("lat") && reader.peek() != JsonToken.NULL) {
          descriptor.setLat(reader.nextDouble());
        } else if (name.equals("lon") && reader.peek() != JsonToken.NULL) {
          descriptor.setLon(reader.nextDouble());
        } else if (name.equals("gateway") && reader
            .peek() == JsonToken.BEGIN_OBJECT) {
          descriptor.setGateway(readUrl(reader));
        } else if ((name.equals("debug") || name.equals("dbg")) && reader.peek() != JsonToken.NULL) {
          descriptor.setDebug(reader.nextBoolean());
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      // A descriptor without an "id" gets its defaults from Template, which uses the Context
      // passed in from parse.
      if (descriptor.getId() == null) {
        Template.Companion.applyDefaults(context, descriptor);
      }
      return descriptor;
    }
  }
}
