/*
 * Runs a foreground countdown whose length comes from the public static seconds field, which must
 * be set before the service is started. onStartCommand builds the stop action and notification,
 * then starts a NegativeCounterClass. That counter ticks on the main thread once per interval,
 * refreshes the foreground notification and sends the remaining seconds as a local broadcast under
 * TIME_INFO. The stop action, onDestroy and finished also broadcast on TIME_INFO, with the VALUE
 * extra STOPPED unless canceledOnStart is set. label and nomeExercicio fill in the notification
 * text, and seconds is overwritten on every tick.
 */
package com.belvidex.Buganvilia.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvidex.Buganvilia.R;

import java.util.concurrent.TimeUnit;

public class CountdownTimerService extends Service {
    private NegativeCounterClass timer;
    public static final String TIME_INFO = "time_info";
    /**
     * When true, the next stop broadcast from the stop action or onDestroy goes out with no VALUE
     * extra. Both of those paths reset it to false after reading it.
     */
    public static Boolean canceledOnStart = false;
    /**
     * When false, the count carries on past zero into negative seconds instead of ending there.
     */
    public static Boolean stopAtZero = true; //Default stop timer

    String NOTIFICATION_CHANNEL_ID = "Timer";
    String channelName = "Timer Service";
    String ACTION_STOP_SERVICE = "STOP";
    private NotificationManager manager;
    /**
     * Stop action attached to every notification this service builds. It is created in
     * onStartCommand, before the timer starts.
     */
    PendingIntent pStopSelf;

    public static String idGrupo = null;
    public static String idExercicio = null;
    /**
     * Countdown length in seconds, read by onStartCommand. Each tick overwrites it with the
     * remaining count, so starting again without resetting it resumes from the last value shown.
     */
    public static Integer seconds = null;
    public static String label = null;
    public static String nomeExercicio = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A stop request only takes this path once a timer exists. Otherwise it falls through and
        // starts a new count.
        if (ACTION_STOP_SERVICE.equals(intent.getAction()) && timer != null) {

            Intent intent2 = new Intent(TIME_INFO);
            if (!canceledOnStart) {
                intent2.putExtra("VALUE", "STOPPED");
            }
            canceledOnStart = false;
            try {
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
            } catch (Exception e) {
            }

            // stopSelf leads to onDestroy, which cancels the timer again and sends its own
            // TIME_INFO broadcast.
            stopSelf();

            timer.cancel();
            return START_NOT_STICKY;
        }

        Intent stopSelf = new Intent(this, CountdownTimerService.class);
        stopSelf.setAction(ACTION_STOP_SERVICE);
        pStopSelf = PendingIntent.getService(this, 0, stopSelf, PendingIntent.FLAG_IMMUTABLE);

        // A missing length falls back to one second, so the multiplication below always has a
        // value.
        if (seconds == null) {
            seconds = 1;
        }

        // Cancel any running count first, or a second start would leave the old runnable posting
        // alongside the new one.
        if (timer != null) {
            timer.cancel();
        }
        timer = new NegativeCounterClass(seconds * 1000, 1000);
        timer.start();

        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(mChannel);
        }

        Notification notification;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_gcm_small)
                .setContentTitle(nomeExercicio)
                .setContentText(String.format(getString(R.string.CountdownTimerService_1), label, seconds))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2), pStopSelf);

        notification = builder.build();
        // From API 33 the foreground service type is passed explicitly. Both branches use id 101,
        // which the ticks and finished() reuse to replace this notification in place.
        if (Build.VERSION.SDK_INT < 33) {
            startForeground(101, notification);
        } else {
            startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }

        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        // Stops further ticks before the final broadcast.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();

        Intent intent = new Intent(TIME_INFO);
        if (!canceledOnStart) {
            intent.putExtra("VALUE", "STOPPED");
        }
        canceledOnStart = false;

        try {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    public class NegativeCounterClass {
        private final long countDownInterval;
        private final long millisInFuture;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private Runnable runnable;


        private boolean hasReachedZero = false;


        public NegativeCounterClass(long millisInFuture, long countDownInterval) {
            this.millisInFuture = millisInFuture;
            this.countDownInterval = countDownInterval;
        }


        public void start() {

            // The extra second offsets truncation in toSeconds. With seconds = 5, endTime is now +
            // 6000, so the first tick sees about 5999 ms and shows 5, then 4, 3 and so on, one per
            // second.
            final long endTime = System.currentTimeMillis() + this.millisInFuture + 1000;

            runnable = new Runnable() {
                @Override
                public void run() {

                    // Remaining time is measured against the wall clock, so a late tick does not
                    // shift later values; a delayed tick can skip a number instead.
                    long millisLeft = endTime - System.currentTimeMillis();

                    if (millisLeft <= 0 && !hasReachedZero) {
                        hasReachedZero = true;
                    }
                    // toSeconds truncates toward zero, so after the end the value goes negative:
                    // -1500 ms gives -1. Anything from -999 to 999 ms gives 0, so when counting
                    // on, 0 can appear on two ticks in a row.
                    String time = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisLeft));

                    Intent intent = new Intent(TIME_INFO);

                    seconds = Integer.parseInt(time);
                    // Ending at zero means vibrating, no longer rescheduling, and switching to the
                    // finished notification. The service itself stays in the foreground until it
                    // is stopped.
                    if (seconds == 0 && stopAtZero) {
                        try {
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            if (v != null) {
                                v.vibrate(1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.removeCallbacks(runnable);
                        finished();
                        return;
                    }
                    // When counting past zero, each zero reading still vibrates and the loop
                    // carries on.
                    if (seconds == 0) {
                        try {
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            if (v != null) {
                                v.vibrate(1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_gcm_small)
                            .setContentTitle(nomeExercicio)
                            .setContentText(String.format(getString(R.string.CountdownTimerService_1), label, Integer.parseInt(time)))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2), pStopSelf);

                    Notification notification;
                    notification = builder.build();
                    // Re-posting under id 101 updates the visible countdown text on each tick.
                    startForeground(101, notification);

                    // Listeners receive the remaining seconds as a string, which can be negative.
                    intent.putExtra("VALUE", time);
                    try {
                        LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(intent);
                    } catch (Exception e) {
                    }

                    // Reschedules itself; only cancel() or the stop at zero ends the loop.
                    handler.postDelayed(this, countDownInterval);
                }
            };

            handler.post(runnable);
        }

        /**
         * Sends STOPPED regardless of canceledOnStart and leaves that flag untouched. It then
         * shows the finished text, with the stop action still attached.
         */
        public void finished() {
            Intent intent = new Intent(TIME_INFO);
            intent.putExtra("VALUE", "STOPPED");
            try {
                LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(intent);
            } catch (Exception e) {
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_gcm_small)
                    .setContentTitle(nomeExercicio)
                    .setContentText(String.format(getString(R.string.CountdownTimerService_3), label))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2), pStopSelf);

            Notification notification;
            notification = builder.build();
            startForeground(101, notification);
        }


        public void cancel() {
            // Removing the pending runnable halts the loop; the current notification stays as it
            // is.
            handler.removeCallbacks(runnable);
        }
    }
}
