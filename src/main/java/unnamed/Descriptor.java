/*
 * Holds the terminal's settings and content as plain fields filled by setters whose names follow
 * the server's keys, while several getters expose them under other names, such as pid as
 * getProjectId, templates as getLayouts and bgap as getBackgroundAudioPlaylist. Besides storing
 * data it answers three questions from its own fields: whether the terminal has an id, whether a
 * schedule turns the screen on at a given time, and when the next restart falls. Collections start
 * empty rather than null, but setters store whatever they get, so the schedule checks still guard
 * against null lists.
 */
package unnamed;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The terminal descriptor: what this player shows and how it behaves, as the server describes it. */
public class Descriptor {

    /**
     * Only its key is read here, as the activation token.
     */
    private Project project;
    private String projectName;
    private int pid;
    /**
     * Server-given terminal id, returned by both getId and getPlayerId; null or empty means
     * unregistered.
     */
    private String id;
    /**
     * Returned by getDeviceId; a separate value from id.
     */
    private String terminalId;
    private String name;
    private String modified;
    private String description;
    private boolean allowSound = true;
    /**
     * Returned by getRotation; 0 until the server sets one.
     */
    private int forcedRotation;
    private boolean active;
    private boolean restartOnLowMemory;
    /**
     * Defaults to restarting the app; read through getMode.
     */
    private String lowMemoryAction = "APP";
    /**
     * Read as minutes by getUpdateIntervalMinutes; 0 until set.
     */
    private long syncInterval;
    /**
     * Read as minutes by getDynamicContentIntervalMinutes; 0 until set.
     */
    private long contentUpdateInterval;
    /**
     * A LinkedHashMap iterates in insertion order; setTemplates replaces it with whatever map it
     * is given.
     */
    private Map<Integer, Layout> templates = new LinkedHashMap<>();
    private Map<Integer, Media> medias = new LinkedHashMap<>();
    /**
     * Boxed so null means no splash; the setters take an int, so once set it cannot be set back to
     * null through them.
     */
    private Integer splash;
    private Integer defaultSplash;
    private OverlayConfig branding;
    /**
     * An empty list means the screen is on at any time (see isScheduledOn).
     */
    private List<Schedule> schedules = Collections.emptyList();
    /**
     * While empty, getRestartDate returns null.
     */
    private List<Schedule> restartSchedules = Collections.emptyList();
    private Map<Integer, Playlist> playlists = new LinkedHashMap<>();
    private Template channel;
    private Playlist bgap;
    /**
     * Read through isStatusReportEnabled.
     */
    private boolean pendingActions;
    private boolean hardwareAccelerated = true;
    /**
     * Read through isKeyboardEnabled.
     */
    private boolean ticketCallingAllowed;
    private String ticketCallingPattern;
    private long ticketCallingDuration;
    private Integer ticketCallingTemplate;
    private Integer queueManagementRegionId;
    private List<String> tags = Collections.emptyList();
    private double lat;
    private double lon;
    private String gateway;
    private boolean debug;
    /**
     * Starts as the size order; read by getDownloadOrder.
     */
    private String downloadOrder = Media.ORDER_SIZE;

    /** A terminal is registered once the server has given it an id. */
    public boolean isRegistered() {
        // An empty string counts as unregistered, just like null.
        return id != null && !id.isEmpty();
    }

    /** Whether the screen is on at this moment: always without schedules, else when one of them covers it. */
    public boolean isScheduledOn(Date date) {
        // A null or empty list means no restriction, so the screen counts as on at any time.
        if (schedules == null || schedules.isEmpty()) {
            return true;
        }
        // Any single schedule covering the date is enough, so the order of the list does not
        // change the result.
        for (Schedule schedule : schedules) {
            if (schedule.isOn(date)) {
                return true;
            }
        }
        return false;
    }

    /** The next moment after now at which a restart schedule starts, or null without restart schedules. */
    public Date getRestartDate() {
        return getRestartDate(new Date());
    }

    /**
     * Takes the earliest nextStart over all restart schedules and skips those that return null.
     * For example, schedules next starting at 23:00 today and 03:00 tomorrow give 23:00 today, and
     * a list where none has a next start gives null.
     */
    Date getRestartDate(Date now) {
        Date next = null;
        if (restartSchedules != null) {
            for (Schedule schedule : restartSchedules) {
                Date date = schedule.nextStart(now);
                if (date != null && (next == null || date.before(next))) {
                    next = date;
                }
            }
        }
        return next;
    }

    /**
     * Null when the id is not in the current media map.
     */
    public Media getMedia(int mediaId) {
        return medias.get(mediaId);
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public int getProjectId() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The same value as getId.
     */
    public String getPlayerId() {
        return id;
    }

    /**
     * Returns terminalId, not id.
     */
    public String getDeviceId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    /** The token this terminal was activated with: its project's key, empty until it has one. */
    public String getActivationToken() {
        // Checks the project and then its key, so callers get an empty string rather than null in
        // either missing case.
        return project != null && project.getKey() != null ? project.getKey() : "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAllowSound() {
        return allowSound;
    }

    public void setAllowSound(boolean allowSound) {
        this.allowSound = allowSound;
    }

    public int getRotation() {
        return forcedRotation;
    }

    public void setForcedRotation(int forcedRotation) {
        this.forcedRotation = forcedRotation;
    }

    public boolean isActivated() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLowMemoryRestartEnabled() {
        return restartOnLowMemory;
    }

    public void setRestartOnLowMemory(boolean restartOnLowMemory) {
        this.restartOnLowMemory = restartOnLowMemory;
    }

    /** What a low-memory restart restarts: "APP" or "DEVICE". */
    public String getMode() {
        return lowMemoryAction;
    }

    public void setLowMemoryAction(String lowMemoryAction) {
        this.lowMemoryAction = lowMemoryAction;
    }

    /**
     * Returns syncInterval as stored; no unit conversion happens here.
     */
    public long getUpdateIntervalMinutes() {
        return syncInterval;
    }

    public void setSyncInterval(long syncInterval) {
        this.syncInterval = syncInterval;
    }

    public long getDynamicContentIntervalMinutes() {
        return contentUpdateInterval;
    }

    public void setContentUpdateInterval(long contentUpdateInterval) {
        this.contentUpdateInterval = contentUpdateInterval;
    }

    /**
     * Returns the live map, so changes made by the caller change this descriptor.
     */
    public Map<Integer, Layout> getLayouts() {
        return templates;
    }

    public void setTemplates(Map<Integer, Layout> templates) {
        this.templates = templates;
    }

    public Map<Integer, Media> getMedias() {
        return medias;
    }

    public void setMedias(Map<Integer, Media> medias) {
        this.medias = medias;
    }

    public Integer getSplashMediaId() {
        return splash;
    }

    /**
     * Autoboxed into the Integer field, so after this call the splash id is never null.
     */
    public void setSplash(int splash) {
        this.splash = splash;
    }

    public Integer getAlternativeSplashMediaId() {
        return defaultSplash;
    }

    public void setDefaultSplash(int defaultSplash) {
        this.defaultSplash = defaultSplash;
    }

    /** The branding: watermark, ad overlay and ads. */
    public OverlayConfig getBranding() {
        return branding;
    }

    /** The background of the screen: the branding ad overlay's (a colour "#rrggbb" or an image), or null. */
    public String getBackground() {
        // Null when there is no branding or the branding has no ad overlay.
        return branding != null && branding.getAd() != null ? branding.getAd().getBackground() : null;
    }

    public void setBranding(OverlayConfig branding) {
        this.branding = branding;
    }

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }

    public void setRestartSchedules(List<Schedule> restartSchedules) {
        this.restartSchedules = restartSchedules;
    }

    /**
     * Also the live map, not a copy.
     */
    public Map<Integer, Playlist> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(Map<Integer, Playlist> playlists) {
        this.playlists = playlists;
    }

    public Template getChannel() {
        return channel;
    }

    public void setChannel(Template channel) {
        this.channel = channel;
    }

    public Playlist getBackgroundAudioPlaylist() {
        return bgap;
    }

    public void setBgap(Playlist bgap) {
        this.bgap = bgap;
    }

    /** The server holds actions for this terminal: its status is sent at once after a load. */
    public boolean isStatusReportEnabled() {
        return pendingActions;
    }

    public void setPendingActions(boolean pendingActions) {
        this.pendingActions = pendingActions;
    }

    public void setHardwareAccelerated(boolean hardwareAccelerated) {
        this.hardwareAccelerated = hardwareAccelerated;
    }

    /** Ticket calling takes its keys from a keyboard. */
    public boolean isKeyboardEnabled() {
        return ticketCallingAllowed;
    }

    public void setTicketCallingAllowed(boolean ticketCallingAllowed) {
        this.ticketCallingAllowed = ticketCallingAllowed;
    }

    public String getTicketCallingPattern() {
        return ticketCallingPattern;
    }

    public void setTicketCallingPattern(String ticketCallingPattern) {
        this.ticketCallingPattern = ticketCallingPattern;
    }

    public long getTicketCallingDuration() {
        return ticketCallingDuration;
    }

    public void setTicketCallingDuration(long ticketCallingDuration) {
        this.ticketCallingDuration = ticketCallingDuration;
    }

    public Integer getTicketCallingTemplate() {
        return ticketCallingTemplate;
    }

    public void setTicketCallingTemplate(int ticketCallingTemplate) {
        this.ticketCallingTemplate = ticketCallingTemplate;
    }

    public Integer getQueueManagementRegionId() {
        return queueManagementRegionId;
    }

    public void setQueueManagementRegionId(int queueManagementRegionId) {
        this.queueManagementRegionId = queueManagementRegionId;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** The black status overlay is shown while nothing plays. */
    public boolean isBlackScreenEnabled() {
        // Tied to the activation flag alone: true exactly when the terminal is active.
        return isActivated();
    }

    /** How the media are ordered for download (see {@link Media#compareTo}). */
    public String getDownloadOrder() {
        return downloadOrder;
    }

    @Override
    public String toString() {
        // Summarises the maps by size and the channel by its id, or null without a channel;
        // medias, playlists and templates must be non-null here because their sizes are read.
        return "Descriptor{id=" + id + ", name=" + name + ", active=" + active + ", modified=" + modified
                + ", channel=" + (channel != null ? channel.getId() : null) + ", medias=" + medias.size()
                + ", playlists=" + playlists.size() + ", layouts=" + templates.size() + "}";
    }
}
