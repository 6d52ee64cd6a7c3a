// Stand-in for the Sunmi printer SDK's woyou.aidlservice.jiuiv5.IWoyouService (a device SDK that
// no registry serves): the AIDL-shaped printer service interface with the calls SunmiDriver makes
// through its raw transaction table (codes 3, 6, 8, 11, 32, 33, 35). Stub.onTransact unmarshals
// them and calls the device's implementation.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The woyou built-in printer service. */
public interface IWoyouService extends IInterface {
    String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

    String getServiceVersion() throws RemoteException;

    String getPrinterSerialNo() throws RemoteException;

    String getPrinterModal() throws RemoteException;

    /** Printer state; 505 = no printer. */
    int updatePrinterState() throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;

    void openDrawer(ICallback callback) throws RemoteException;

    /** Binder side of {@link IWoyouService}: decodes the transaction table into the calls above. */
    abstract class Stub extends Binder implements IWoyouService {
        static final int TRANSACTION_getServiceVersion = 3;
        static final int TRANSACTION_getPrinterSerialNo = 6;
        static final int TRANSACTION_getPrinterModal = 8;
        static final int TRANSACTION_sendRAWData = 11;
        static final int TRANSACTION_updatePrinterState = 32;
        static final int TRANSACTION_cutPaper = 33;
        static final int TRANSACTION_openDrawer = 35;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind {@code obj}, or null when it is null or not an in-process service. */
        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Generated AIDL code wraps a binder from another process in a proxy at this point;
            // this stub gives null instead, so only an in-process service is reached.
            return iin instanceof IWoyouService ? (IWoyouService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getServiceVersion:
                    data.enforceInterface(DESCRIPTOR);
                    String version = getServiceVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                case TRANSACTION_getPrinterSerialNo:
                    data.enforceInterface(DESCRIPTOR);
                    String serial = getPrinterSerialNo();
                    reply.writeNoException();
                    reply.writeString(serial);
                    return true;
                case TRANSACTION_getPrinterModal:
                    data.enforceInterface(DESCRIPTOR);
                    String modal = getPrinterModal();
                    reply.writeNoException();
                    reply.writeString(modal);
                    return true;
                case TRANSACTION_updatePrinterState:
                    data.enforceInterface(DESCRIPTOR);
                    int state = updatePrinterState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_sendRAWData:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] bytes = data.createByteArray();
                    // A callback binder from another process becomes null through
                    // ICallback.Stub.asInterface, so its results are dropped, where generated AIDL
                    // code would reach it through a proxy.
                    sendRAWData(bytes, ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cutPaper:
                    data.enforceInterface(DESCRIPTOR);
                    cutPaper(ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_openDrawer:
                    data.enforceInterface(DESCRIPTOR);
                    openDrawer(ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
