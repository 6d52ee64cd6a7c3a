// Stand-in for the Sunmi printer SDK's woyou.aidlservice.jiuiv5.ICallback (a device SDK that no
// registry serves): the AIDL-shaped result callback, with the members SunmiDriver uses.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Result callback the woyou printer service calls back for a print command. */
public interface ICallback extends IInterface {
    String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";

    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    void onPrintResult(int code, String msg) throws RemoteException;

    /** Local binder side of {@link ICallback}. */
    abstract class Stub extends Binder implements ICallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The callback behind {@code obj}, or null when it is null or not an in-process callback. */
        public static ICallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Generated AIDL code wraps a binder from another process in a proxy here; this stub
            // gives null, and it overrides no onTransact.
            return iin instanceof ICallback ? (ICallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
