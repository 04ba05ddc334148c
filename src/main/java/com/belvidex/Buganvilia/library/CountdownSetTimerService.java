/*
 * Service that refuses binding by returning null from onBind; stopService stops it through any
 * Context.
 */
package com.belvidex.Buganvilia.library;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class CountdownSetTimerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, CountdownSetTimerService.class));
    }
}
