package unnamed;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import tv.oblalix.OblaLixActivity;

/** Shows the terminal's id, the code to pair it with on the server, while it is not activated. */
public class ActivationContent extends PlayerBase {

    public ActivationContent(MediaContent content) {
        super(new EmptyPlayer(), content);
    }

    /** The text shown: the terminal id to enter on the server. */
    public String getText(OblaLixActivity activity) {
        return "Terminal not activated\n\nActivation code:\n" + Globals.getTerminalId(activity);
    }

    @Override
    public TaskBase createTask(TaskBase.PlayerCallback listener, OblaLixActivity activity, ScreenRegion region, int id) {
        return new TaskBase(this, listener, activity, region, id) {
            private TextView view;

            @Override
            public void startPlayback() {
                view = new TextView(activity);
                view.setId(region.nextFirstViewId());
                view.setBackgroundColor(Color.BLACK);
                view.setTextColor(Color.WHITE);
                view.setTextSize(32f);
                view.setGravity(Gravity.CENTER);
                view.setText(getText(activity));
                showInRegion(view);
            }

            @Override
            public void release(boolean animate) {
                super.release(animate);
                removeFromRegion(view, animate);
                view = null;
            }
        };
    }
}
