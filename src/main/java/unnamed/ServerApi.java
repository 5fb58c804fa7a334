/*
 * Builds JSON bodies for status, content reports, sync state, timelines and status events. Each
 * body goes to one private post method, which sends it as a JSON POST to a terminal resource on a
 * single background thread. Requests therefore go out one at a time in submission order, and
 * callers never wait on the network. The singleton keeps the application context last given to
 * forContext; only sendSyncState reads it. JSON and send errors are logged instead of being thrown
 * to callers.
 */
package unnamed;

import android.content.Context;
import android.location.Location;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.OblaLixActivity;

/** What the player reports to its server: status, content reports and states, sync state, status events. */
public final class ServerApi {

    public static final Logger LOG = LoggerFactory.getLogger(ServerApi.class);

    private static final ServerApi INSTANCE = new ServerApi();

    /**
     * A single worker keeps requests in submission order. As a daemon thread, it does not hold the
     * process open on its own.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ServerApi");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because forContext and sendSyncState may run on different threads. The application
     * context is kept rather than the caller's.
     */
    private volatile Context context;

    private ServerApi() {
    }

    public static ServerApi getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before sendSyncState, which sends nothing while no context is stored.
     */
    public ServerApi forContext(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public void sendStatus(OblaLixActivity activity) {
        try {
            Descriptor terminal = activity.getTerminal();
            JSONObject status = new JSONObject();
            status.put("terminalId", Globals.getTerminalId(activity));
            status.put("userAgent", AppInfo.userAgent);
            status.put("running", activity.isRunning());
            status.put("time", ServerClock.INSTANCE.currentTime().getTime());
            // Terminal fields are left out when no descriptor is loaded, so the server still gets
            // the terminal id, running flag and regions.
            if (terminal != null) {
                status.put("id", terminal.getId());
                status.put("modified", terminal.getModified());
                status.put("activated", terminal.isActivated());
            }
            JSONArray regions = new JSONArray();
            for (ScreenRegion region : activity.regions.values()) {
                regions.put(new JSONObject().put("id", region.getId()).put("name", region.getName())
                        .put("running", region.isRunning()));
            }
            status.put("regions", regions);
            Location location = Globals.getLocation();
            if (location != null) {
                status.put("lat", location.getLatitude()).put("lon", location.getLongitude());
            }
            if (Globals.audioServiceState != null) {
                status.put("backgroundAudio", Globals.audioServiceState.name());
            }
            post(activity, "status", status, null);
        } catch (JSONException e) {
            Log.errorWithCause(LOG, "Error building the status", e);
        }
    }

    public void reportMedia(Context context, MediaContent content) {
        // Readiness is read once and used both for the body and for the choice of callback. The
        // notified flag is therefore set only after a report that said ready got a 2xx reply.
        boolean ready = content.isReady();
        post(context, "reports", mediaReport(content, ready, false), ready ? () -> content.setNotified(true) : null);
    }

    public void reportLayout(Context context, LayoutContent content) {
        boolean downloaded = content.isDownloaded();
        post(context, "reports", layoutReport(content, downloaded, false),
                downloaded ? () -> content.setNotified(true) : null);
    }

    /**
     * State reports never touch the notified flag; periodic goes into the body unchanged.
     */
    public void reportMediaState(Context context, MediaContent content, boolean periodic) {
        post(context, "reports", mediaReport(content, content.isReady(), periodic), null);
    }

    public void reportLayoutState(Context context, LayoutContent content, boolean periodic) {
        post(context, "reports", layoutReport(content, content.isDownloaded(), periodic), null);
    }

    public void sendSyncState(String state) {
        Context current = context;
        if (current != null) {
            // A null state is sent as "none", so the body always has a state string.
            post(current, "sync-state", object("state", state != null ? state : "none"), null);
        }
    }

    public void sendTimeline(Context context, JSONObject timeline) {
        post(context, "timeline", timeline, null);
    }

    public void sendStatusEvent(Context context, StatusEvents.StatusEvent event) {
        JSONObject body = object("status", event.getStatus());
        try {
            // If this put fails, the event is still posted, carrying only its status.
            body.put("regionId", event.getRegionId()).put("durationMs", event.getDurationMs());
        } catch (JSONException e) {
            Log.errorWithCause(LOG, "Error building a status event", e);
        }
        post(context, "events", body, null);
    }

    private static JSONObject mediaReport(MediaContent content, boolean ready, boolean periodic) {
        JSONObject report = object("type", "media");
        try {
            // A failing put keeps the fields added before it, so a partial report is still posted.
            report.put("id", content.getMedia().getId()).put("name", content.getMedia().getName())
                    .put("ready", ready).put("periodic", periodic);
        } catch (JSONException e) {
            Log.errorWithCause(LOG, "Error building a media report", e);
        }
        return report;
    }

    private static JSONObject layoutReport(LayoutContent content, boolean downloaded, boolean periodic) {
        JSONObject report = object("type", "layout");
        try {
            report.put("id", content.getLayout().getId()).put("ready", downloaded).put("periodic", periodic);
        } catch (JSONException e) {
            Log.errorWithCause(LOG, "Error building a layout report", e);
        }
        return report;
    }

    private static JSONObject object(String name, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put(name, value);
        } catch (JSONException e) {
            Log.errorWithCause(LOG, "Error building a report", e);
        }
        return object;
    }

    /** Posts the body to the terminal's resource `name` in the background; onSent runs after a 2xx reply. */
    private void post(Context context, String name, JSONObject body, Runnable onSent) {
        // The application context is taken on the caller's thread, so the queued task holds that
        // instead of the caller's context.
        Context app = context.getApplicationContext();
        executor.execute(() -> {
            try {
                // body.toString runs on the background thread, so the JSON object must not be
                // changed after post is called.
                HttpHelper.Response response = HttpHelper.request(app, "POST", UrlBuilder.buildSimpleUrl(app, name),
                        "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
                // Any 2xx counts as sent; for example, 204 / 100 = 2.
                if (response.code / 100 == 2) {
                    if (onSent != null) {
                        onSent.run();
                    }
                } else {
                    Log.warn(LOG, "Server answered %s to %s: %s", response.code, name, response.text());
                }
            } catch (Exception e) {
                Log.warn(LOG, "Error sending %s: %s", name, e.toString());
            }
        });
    }
}
