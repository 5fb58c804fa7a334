/*
 * For any broadcast it receives, calls Keeper.INSTANCE.ensureRunning with the receiving context.
 * The intent is never read, so every delivered action has the same effect.
 */
package tv.oblalix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;
import unnamed.Keeper;

public final class KeeperReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Keeper.INSTANCE.ensureRunning(context);
    }
}
