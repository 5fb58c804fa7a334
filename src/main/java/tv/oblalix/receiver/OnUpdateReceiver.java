package tv.oblalix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.oblalix.OblaLixActivity;

import unnamed.Log;

public class OnUpdateReceiver extends BroadcastReceiver {
    public static final Logger logger = LoggerFactory.getLogger(OnUpdateReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Restarts only when the intent data contains tv.oblalix. A null intent or other data is
        // logged as an error.
        if (intent == null || intent.getDataString() == null || !intent.getDataString().contains("tv.oblalix")) {
            Log.errorFormat(logger, "Error restarting OBLALIX after update. Intent: %s", intent);
        }
        else {
            Intent launchIntent = new Intent(context, OblaLixActivity.class);
            // This value is FLAG_ACTIVITY_NEW_TASK, which is required to start an activity from a
            // receiver's context.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }
}
