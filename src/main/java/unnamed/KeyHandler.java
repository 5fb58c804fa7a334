package unnamed;

import android.view.KeyEvent;

import tv.oblalix.OblaLixActivity;

/** Keys typed on a keyboard attached to the player, when the descriptor enables it. */
public final class KeyHandler {
    private final OblaLixActivity activity;

    public KeyHandler(OblaLixActivity activity) {
        this.activity = activity;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("#8");
    }
}
