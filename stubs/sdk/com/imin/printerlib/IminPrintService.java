// Stand-in for the iMin printer SDK's com.imin.printerlib.IminPrintService (a device SDK that no
// registry serves): the AIDL-shaped printer service interface with the call IminDriver makes.
package com.imin.printerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The iMin built-in printer service. */
public interface IminPrintService extends IInterface {
    String DESCRIPTOR = "com.imin.printerlib.IminPrintService";

    /** Prints raw ESC/POS bytes. */
    void sendRAWData(byte[] data) throws RemoteException;

    /** Local binder side of {@link IminPrintService}. */
    abstract class Stub extends Binder implements IminPrintService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind {@code obj}, or null when it is null or not an in-process service. */
        public static IminPrintService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Generated AIDL code wraps a binder from another process in a proxy at this point;
            // this stub gives null instead.
            return iin instanceof IminPrintService ? (IminPrintService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
