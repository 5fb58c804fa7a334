/*
 * Client-side binder proxy for an upload-batches callback: onUploadResult writes the result into a
 * data parcel from obtainData and sends it through callRemote as transaction code 2.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.zzoq;

public final class UploadBatchesCallbackProxy extends BaseBinderProxy implements UploadBatchesCallback {
    public UploadBatchesCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.gms.measurement.internal.IUploadBatchesCallback");
    }

    @Override // unnamed.UploadBatchesCallback
    public final void onUploadResult(zzoq bundle) throws RemoteException {
        Parcel parcel = obtainData();
        ParcelHelpers.writeParcelable(parcel, bundle);
        callRemote(2, parcel);
    }
}
