// Stand-in for the Sunmi printer SDK's com.sunmi.peripheral.printer.InnerPrinterManager (a device
// SDK that no registry serves): binds the device's woyou printer service for SunmiPeripheralDriver.
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

/** Binds and unbinds the built-in printer service, handing it over as a {@link SunmiPrinterService}. */
public final class InnerPrinterManager {
    private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private ServiceConnection connection;

    private InnerPrinterManager() {
    }

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /** Starts binding; false when the service can't be bound. {@code callback} hears the outcome. */
    public synchronized boolean bindService(Context context, final InnerPrinterCallback callback) {
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInterface iin = binder == null ? null : binder.queryLocalInterface(SunmiPrinterService.DESCRIPTOR);
                if (iin instanceof SunmiPrinterService) callback.onConnected((SunmiPrinterService) iin);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                callback.onDisconnected();
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        if (!context.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE)) return false;
        connection = conn;
        return true;
    }

    /** Releases the binding made by {@link #bindService}, whichever callback is passed. */
    public synchronized void unBindService(Context context, InnerPrinterCallback callback) {
        if (connection == null) return;
        context.getApplicationContext().unbindService(connection);
        connection = null;
    }
}
