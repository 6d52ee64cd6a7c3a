// Stand-in for the Sunmi printer SDK's com.sunmi.peripheral.printer.SunmiPrinterService (a device
// SDK that no registry serves): the calls SunmiPeripheralDriver makes on the bound service.
package com.sunmi.peripheral.printer;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The built-in printer service as the peripheral library sees it. It is the woyou printer
 * service's binder, so it answers to the woyou interface descriptor.
 */
public interface SunmiPrinterService extends IInterface {
    String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

    void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;

    /** Printer state; 1 = normal, 2 = preparing. */
    int updatePrinterState() throws RemoteException;

    void openDrawer(InnerResultCallback callback) throws RemoteException;

    void cutPaper(InnerResultCallback callback) throws RemoteException;
}
