/*
 * Shows a JSON service's latest result as white, indented JSON text in a scrolling view added over
 * its region, and takes that view out again on release; timing and end reporting come from
 * TaskBase.
 */
package unnamed;

import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.oblalix.OblaLixActivity;

/** One showing of a JSON service's latest result in a region. */
public class ServicePlayerTask extends TaskBase {
    private ScrollView view;

    public ServicePlayerTask(JsonServicePlayer player, PlayerCallback listener, OblaLixActivity activity,
            ScreenRegion region, int index) {
        super(player, listener, activity, region, index);
    }

    /** The text shown: the service's result, or a wait note while it has none. */
    public String text() throws JSONException {
        // The result is read once, when the play starts, so a newer result doesn't change a view
        // already shown.
        JSONObject result = ((JsonServicePlayer) player).getResult();
        return result != null ? result.toString(2) : "Waiting for the service...";
    }

    @Override
    public void startPlayback() {
        TextView text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.BLACK);
        text.setTextSize(18f);
        text.setPadding(24, 24, 24, 24);
        try {
            text.setText(text());
        } catch (JSONException e) {
            fail(e);
            return;
        }
        view = new ScrollView(activity);
        view.setId(region.nextSecondViewId());
        view.addView(text);
        showInRegion(view);
    }

    @Override
    public void release(boolean animate) {
        super.release(animate);
        removeFromRegion(view, animate);
        view = null;
    }
}
