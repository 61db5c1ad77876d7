/*
 * Keeps the background check alive as a foreground service and ties the alarm's life to its own.
 * Creation posts an ongoing notification and calls startForeground(). Every start command calls
 * MainBroadcastReceiver.setAlarm(), and destruction cancels the alarm and interrupts the running
 * worker. The service is started, not bound: onBind() returns null.
 */
package service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ralnovia.craigslistcheckerv2.R;
import com.ralnovia.craigslistcheckerv2.Singleton;

public class MainService extends Service {

    private final static String TAG = MainService.class.getSimpleName();

    public MainService() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind Service");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind Service");
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy Service");
        // Stopping the service from the receiver ends up here, so the repeating broadcasts stop
        // with it.
        MainBroadcastReceiver.cancelAlarm();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate Service");
        super.onCreate();

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channelId = Singleton.applicationNotificationChannel(notificationManager);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setContentText("service is running")
                .setSmallIcon(R.drawable.background_watermark)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setAutoCancel(true)
                .build();
        // The receiver's result notifications share id 1 and replace this one.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand Service");
        // Each start registers the same PendingIntent again, so repeated starts replace the alarm
        // and send a fresh broadcast at once instead of adding more alarms.
        MainBroadcastReceiver.setAlarm();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand() again and so sets the alarm again.
        return Service.START_STICKY;
    }
}
