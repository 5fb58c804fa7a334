/*
 * Task that, once saveState runs, hands a wrapped form of the activity, its callback and the base
 * task's info to the listener fetched from the owner's service. The base task gets the owner's
 * service and the flag true.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.internal.measurement.zzdf;

import java.util.Objects;

public final class ActivitySaveStateTask extends AbstractActivityTask {
    public final Activity activity;
    public final ActivityCallback callback;
    public final ActivityOwner owner;

    public ActivitySaveStateTask(ActivityOwner owner, Activity activity, ActivityCallback callback) {
        super(owner.service, true);
        this.activity = activity;
        this.callback = callback;
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    @Override // unnamed.AbstractActivityTask
    public final void saveState() {
        ((ActivityListener) l52.j(this.owner.service.getListener())).onActivitySaveInstanceStateByScionActivityInfo(zzdf.e(this.activity), this.callback, this.info);
    }
}
