package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks the server whether this terminal is paired while it is not activated; calls back pending or paired. */
public class PairingTask {

    private final Context context;
    private final Supplier<Descriptor> terminal;
    private final Runnable onPending;
    private final Runnable onPaired;
    private boolean pendingShown;

    public PairingTask(Context context, Supplier<Descriptor> terminal, Runnable onPending, Runnable onPaired) {
        this.context = context;
        this.terminal = terminal;
        this.onPending = onPending;
        this.onPaired = onPaired;
    }

    /** Pending is told once per pending spell; paired on every tick until the terminal is activated. */
    public void tick() throws IOException, JSONException {
        Descriptor current = terminal.get();
        if (current != null && current.isActivated()) {
            pendingShown = false;
            return;
        }
        Context app = context.getApplicationContext();
        HttpHelper.Response response = HttpHelper.request(app, "GET", UrlBuilder.buildSimpleUrl(app, "pairing"), null,
                null);
        if (response.code != 200) {
            throw new IOException("Server answered " + response.code + " to the pairing request");
        }
        if (new JSONObject(response.text()).optBoolean("paired")) {
            pendingShown = false;
            onPaired.run();
        } else if (!pendingShown) {
            pendingShown = true;
            onPending.run();
        }
    }
}
