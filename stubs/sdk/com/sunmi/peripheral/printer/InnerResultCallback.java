// Stand-in for the Sunmi printer SDK's com.sunmi.peripheral.printer.InnerResultCallback (a device
// SDK that no registry serves): the result callback SunmiPeripheralDriver passes with each call.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

/** Result of one call on {@link SunmiPrinterService}. */
public abstract class InnerResultCallback {
    public abstract void onRunResult(boolean isSuccess) throws RemoteException;

    public abstract void onReturnString(String result) throws RemoteException;

    public abstract void onRaiseException(int code, String msg) throws RemoteException;

    public abstract void onPrintResult(int code, String msg) throws RemoteException;
}
