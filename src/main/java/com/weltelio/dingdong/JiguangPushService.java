package com.weltelio.dingdong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JiguangPushService extends Service {
    public JiguangPushService() {
    }

    /**
     * Binding is not supported: any bindService call on this service throws this exception.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
