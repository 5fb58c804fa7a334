package tv.oblalix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.Checks;
import unnamed.Keeper;

public final class KeeperReceiver extends BroadcastReceiver {

    /**
     * Any broadcast, whatever its action, just makes Keeper ensure the app is running.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Checks.checkNotNullParameter(context, "context");
        Keeper.INSTANCE.ensureRunning(context);
    }
}
