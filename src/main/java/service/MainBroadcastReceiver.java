/*
 * Runs the periodic background check for saved searches. setAlarm() schedules a repeating wake-up
 * broadcast to this receiver. Each onReceive() takes a partial wake lock and starts a worker
 * thread that reloads the running items, searches those whose clock has passed, and posts a
 * notification when a search reports results. When no item is running, the pass stops MainService,
 * whose onDestroy() calls cancelAlarm() to drop the alarm and interrupt the latest worker. The
 * static item list stays locked for a whole pass, so overlapping broadcasts run one after another.
 */
package service;

import adapter.ItemBasic;
import adapter.ItemRunning;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.ralnovia.craigslistcheckerv2.MainActivity;
import com.ralnovia.craigslistcheckerv2.R;
import com.ralnovia.craigslistcheckerv2.Singleton;

import java.util.ArrayList;
import java.util.List;

import messagecenter.Controller;

public class MainBroadcastReceiver extends BroadcastReceiver implements Controller {

    private final static String TAG = MainBroadcastReceiver.class.getSimpleName();
    /**
     * Set per broadcast in onReceive() before the worker starts; start(), checkForResults() and
     * sendNotification() all read it from the worker thread.
     */
    private Context SERVICE_CONTEXT = null;
    /**
     * Shared across receiver instances; initialize() clears and refills it on every alarm, so it
     * only holds items that are running at that moment. Passes hold its lock.
     */
    private final static List<ItemRunning> AutomatedItems = new ArrayList<>();
    /**
     * Holds only the most recently started worker, so cancelAlarm() can interrupt that one and no
     * earlier ones.
     */
    private static Thread ServiceThread;
    /**
     * True after setAlarm() and false after cancelAlarm(); this class only writes it.
     */
    public static boolean SERVICE_RUNNING = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        SERVICE_CONTEXT = context;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "ralnovia:tag");
        // The timeout caps how long the device stays awake if the worker never ends; the finally
        // block releases the lock sooner.
        wakeLock.acquire( 10*60*1000L /*10 minutes*/ );

        ServiceThread = new Thread(() -> {
            try {
                start();
            } catch (Exception ex) {
                Log.d(TAG, "<<<<< ServiceThread Exception >>>>>");
                // Stopping the service when a pass fails also cancels the alarm, through
                // MainService.onDestroy().
                SERVICE_CONTEXT.stopService(new Intent(SERVICE_CONTEXT, MainService.class));
            } finally {
                // The lock is released on every path, including interruption from cancelAlarm(),
                // unless its timeout has released it already.
                if (wakeLock.isHeld()) wakeLock.release();
            }
        });
        ServiceThread.start();
    }

    private void start() throws InterruptedException {
        // One pass at a time: every receiver's worker thread shares the static list.
        synchronized (AutomatedItems) {
            if (initialize()) {
                for (ItemRunning item : AutomatedItems) {
                    Log.d(TAG, "starting on " + item.getDisplayName());
                    Log.d(TAG, "Comparing ---->  " + SystemClock.elapsedRealtime() + "    ><    " + item.getClock());
                    // An item is searched only once the current elapsed time exceeds its clock,
                    // and its clock is advanced before the search runs.
                    if (SystemClock.elapsedRealtime() > item.getClock()) {
                        Singleton.incrementClockAutoItem(item);
                        checkForResults(item);
                    }
                }
                Log.d(TAG, "Service sleeping");
            } else {
                Log.d(TAG, "Service ending");
                SERVICE_CONTEXT.stopService(new Intent(SERVICE_CONTEXT, MainService.class));
            }
        }
    }

    private void checkForResults(ItemRunning item) {
        // Blocks the worker until the read database opens, retrying after Singleton.pause(50) each
        // time.
        while (!Singleton.sqlDb.openReadDB(TAG))
            Singleton.pause(50);
        List<ItemBasic> items = Singleton.sqlDb.getLocationsInPrefs(item.getPrefName());
        // Closed before the search, so the connection is not held while automatedSearchEvent()
        // runs.
        Singleton.sqlDb.close(TAG);
        int alertcount = Singleton.automatedSearchEvent(item.getPrefName(), items);
        if (alertcount > 0)
            sendNotification(item, alertcount);
    }

    private void sendNotification(ItemRunning item, int alertcount) {
        Intent intent = new Intent(SERVICE_CONTEXT, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ALARM", item.getPrefName());
        bundle.putString("NAME", item.getDisplayName());
        intent.putExtras(bundle);
        // The request code comes from the pref name, so each item gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the same item alerts again.
        PendingIntent pendingIntent = PendingIntent.getActivity(SERVICE_CONTEXT, item.getPrefName().hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager)
                SERVICE_CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "";
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the empty channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channelId = Singleton.applicationNotificationChannel(notificationManager);

        Notification notification = new NotificationCompat.Builder(SERVICE_CONTEXT, channelId)
                .setOngoing(true)
                .setContentText("You have " + alertcount + " results.")
                .setSmallIcon(R.drawable.background_watermark)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle(item.getDisplayName())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // MainService passes the same id 1 to startForeground(), so each alert replaces that
        // notification, and alerts for different items replace one another.
        notificationManager.notify(1, notification);

        Log.d(TAG, "sent alert " + alertcount + "  id = " + item.getPrefName());
    }

    private boolean initialize() {
        AutomatedItems.clear();
        Singleton.setAutomatedItems(AutomatedItems);
        // Removing at x shifts later items left, so x-- makes the loop recheck the same index.
        // With [A running, B stopped, C stopped], B is removed at index 1, C moves to index 1 and
        // is removed next, leaving [A].
        for (int x=0;x<AutomatedItems.size();x++) {
            if (!AutomatedItems.get(x).isRunning()) {
                AutomatedItems.remove(x);
                x--;
            }
        }
        // False makes start() stop the service.
        return !AutomatedItems.isEmpty();
    }

    /**
     * Registers a broadcast every 15 minutes to this receiver. The same request code 0
     * and intent are used as in cancelAlarm() so both refer to one PendingIntent.
     */
    public static void setAlarm() {
        Log.d(TAG, "setAlarm");
        SERVICE_RUNNING = true;
        Intent intent = new Intent(Singleton.getAppContext(), MainBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Singleton.getAppContext(),
                0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)
                Singleton.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP with a start time of now sends the first broadcast at once and
        // wakes the device for later ones.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    public static void cancelAlarm() {
        Log.d(TAG, "cancelAlarm");
        SERVICE_RUNNING = false;
        Intent intent = new Intent(Singleton.getAppContext(), MainBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(Singleton.getAppContext(),
                0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)
                Singleton.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // Finds the PendingIntent from setAlarm() because it uses the same request code 0 and the
        // same explicit intent.
        alarmManager.cancel(pendingIntent);
        if (ServiceThread!=null && ServiceThread.isAlive()) {
            // Interruption only sets a flag; a pass already inside start() keeps running unless
            // something it calls checks that flag.
            ServiceThread.interrupt();
            ServiceThread = null;
        }
    }

    @Override
    public View getView() {
        return null;
    }
}
