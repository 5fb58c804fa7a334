/*
 * Shows a dialog whose list of offered addresses fills a text field the user can also edit. OK
 * trims the text, saves it to the server.address preference when it differs from the current
 * address, then tells the listener; Cancel, back or an empty entry report onCancelled instead.
 * getServer and isChanged hold the outcome of the last OK for the listener to read.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import java.util.List;

import tv.oblalix.R;

/** Lets the user choose the server: one of the offered addresses or one typed in; saves it as `server.address`. */
public class ServerDialog {

    private final Context context;
    private final List<String> servers;
    private Listener listener;
    private String server;
    private boolean changed;

    public interface Listener {
        void onServerChanged(ServerDialog dialog);

        void onCancelled(ServerDialog dialog);
    }

    public ServerDialog(Context context, List<String> servers) {
        this.context = context;
        this.servers = servers;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getServer() {
        return server;
    }

    public boolean isChanged() {
        return changed;
    }

    public AlertDialog show() {
        // The current address also checks the matching list item; indexOf gives -1 when it isn't
        // offered, which leaves none checked.
        String current = ServerConfig.getAddress(context);
        EditText input = new EditText(context);
        input.setSingleLine();
        input.setHint(R.string.server_dialog_hint);
        input.setText(current);
        return new AlertDialog.Builder(context).setTitle(R.string.server_dialog_title)
                .setSingleChoiceItems(servers.toArray(new String[0]), servers.indexOf(current),
                        (di, which) -> input.setText(servers.get(which)))
                .setView(input)
                .setPositiveButton(android.R.string.ok, (di, which) -> choose(current, input.getText().toString()))
                .setNegativeButton(R.string.cancel, (di, which) -> cancel())
                .setOnCancelListener(di -> cancel())
                .show();
    }

    private void choose(String previous, String address) {
        server = address.trim();
        if (server.isEmpty()) {
            cancel();
            return;
        }
        // Compared with the address shown when the dialog opened, so confirming it unchanged still
        // reports onServerChanged, with isChanged false and nothing written.
        changed = !server.equals(previous);
        if (changed) {
            Globals.getPreferences(context).edit().putString("server.address", server).commit();
        }
        if (listener != null) {
            listener.onServerChanged(this);
        }
    }

    private void cancel() {
        if (listener != null) {
            listener.onCancelled(this);
        }
    }
}
