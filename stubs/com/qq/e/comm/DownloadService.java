// Stand-in for GDT's download service (com.qq.e.comm.DownloadService of its ad SDK), an ad
// service that is not rebuilt here: it logs the download action it was handed and stops.
package com.qq.e.comm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DownloadService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("DownloadService", "download action=" + (intent == null ? null : intent.getAction()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
