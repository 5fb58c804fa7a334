package unnamed;

import android.content.Context;
import android.content.Intent;

import tv.oblalix.service.BackgroundAudioService;

/** Stops the services the player runs in the background when the activity finishes for good. */
public final class BackgroundServices {
    private BackgroundServices() {
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, BackgroundAudioService.class));
    }
}
