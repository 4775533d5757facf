/*
 * Declares an Android service with no behaviour of its own; onBind returns null, so binding yields
 * no interface.
 */
package com.selrora.minis;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UsbService extends Service{
    public UsbService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
