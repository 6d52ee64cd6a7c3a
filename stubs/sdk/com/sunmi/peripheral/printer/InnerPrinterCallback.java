// Stand-in for the Sunmi printer SDK's com.sunmi.peripheral.printer.InnerPrinterCallback (a device
// SDK that no registry serves): told when InnerPrinterManager's binding comes and goes.
package com.sunmi.peripheral.printer;

/** Connection callback of {@link InnerPrinterManager#bindService}. */
public abstract class InnerPrinterCallback {
    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
