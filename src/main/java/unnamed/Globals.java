package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.Settings;

import java.util.UUID;

/** Process-wide values: storage paths, preferences, the terminal id, the last location. */
public final class Globals {

    public static volatile AudioServiceState audioServiceState;

    private static volatile Location location;

    private Globals() {
    }

    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getDataPath() {
        return getStorageRoot() + "/oblalix/data";
    }

    public static String getDescriptorPath() {
        return getDataPath() + "/terminal.json";
    }

    public static String getContentsPath() {
        return getDataPath() + "/contents";
    }

    public static String getMediaPath() {
        return getContentsPath() + "/media";
    }

    public static String getTemplatePath() {
        return getContentsPath() + "/templates";
    }

    public static String getTmpPath() {
        return getDataPath() + "/tmp";
    }

    public static String getTrashPath() {
        return getStorageRoot() + "/oblalix/trash";
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("oblalix", Context.MODE_PRIVATE);
    }

    /** The id of this terminal: kept in the preferences once made from the device's id (or a random one). */
    public static synchronized String getTerminalId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String id = preferences.getString("terminal.id", null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            }
            preferences.edit().putString("terminal.id", id).apply();
        }
        return id;
    }

    public static Location getLocation() {
        return location;
    }

    public static void setLocation(Location value) {
        location = value;
    }

    /** Name of a MediaPlayer error or info "what" code. */
    public static String whatName(int what) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                return "MEDIA_ERROR_UNKNOWN";
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return "MEDIA_ERROR_SERVER_DIED";
            default:
                return "WHAT_" + what;
        }
    }

    /** Name of a MediaPlayer error "extra" code. */
    public static String extraName(int extra) {
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                return "MEDIA_ERROR_IO";
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "MEDIA_ERROR_MALFORMED";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "MEDIA_ERROR_UNSUPPORTED";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "MEDIA_ERROR_TIMED_OUT";
            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                return "MEDIA_ERROR_SYSTEM";
            default:
                return "EXTRA_" + extra;
        }
    }
}
