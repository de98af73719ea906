/*
 * Handles Firebase push messages. Each incoming data message is filtered by its type, stored in
 * MessageStore, reported to the statistics service, announced with sound and vibration according
 * to user preferences, and shown as a notification with an optional popup activity. onCreate
 * schedules a periodic token check and onNewToken stores any refreshed token, so both paths keep
 * the token in SessionPreferences current. The context field is set at the start of
 * onMessageReceived and must be set before showNotification reads it. The static savedVolume is
 * shared with VolumeRestorer, which puts the music stream volume back after a raised-volume
 * playback ends.
 */
package com.jalbero.smart.mobile.android.ioref.fcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.jalbero.smart.mobile.android.ioref.R;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.SmartCordovaActivity;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.MessageStore;
import com.jalbero.smart.mobile.android.ioref.controllers.AlertDialogActivity;
import com.jalbero.smart.mobile.android.ioref.gcm.UpdateStatisticService;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FCMMessagingService extends FirebaseMessagingService {

    Context context;
    private NotificationManager notificationManager;
    private AudioManager audioManager;

    /**
     * Music-stream volume captured just before a sound is played at maximum; -1 means nothing has
     * been saved, so VolumeRestorer leaves the volume alone.
     */
    public static int savedVolume = -1;


    @Override
    public void onCreate() {

        super.onCreate();

        // Runs TokenRefreshCheckerWorker every six hours, and only while the device has a network
        // connection, so the stored token is re-checked even when no onNewToken call arrives.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(TokenRefreshCheckerWorker.class, 6, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED )
                        .build())
                .build();

        // REPLACE cancels any pending work under the same unique name and enqueues this request,
        // so each creation of the service restarts the six-hour period instead of adding a second
        // schedule.
        WorkManager.getInstance().enqueueUniquePeriodicWork(workRequest.getClass().getSimpleName(), ExistingPeriodicWorkPolicy.REPLACE ,workRequest);

        Log.i( "FCMMessagingService" , "TokenRefreshCheckerWorker scheduled" );
    }

    @Override
    public void onNewToken(String token) {

        super.onNewToken( token );

        SessionPreferences.updateToken( token , this );

        Log.i( "FCMMessagingService" , "Refreshed token:"+token );

    }


    @Override
    public void onMessageReceived(RemoteMessage message) {

        context = this;
        Map<String, String> data = message.getData();
        String id = data.get("id");
        String time = data.get("time");
        String title = data.get("title");
        String desc = data.get("desc");
        String offlineFlag = data.get("offline");
        String messageFeedback = data.get("feedback");

        String messageGroup = data.get("type");

        // The offline flag is applied before the type check, so even a message later ignored for a
        // null or "5" type can still clear the loaded cities.
        if (offlineFlag!=null)
            handleOfflineFlag(context,offlineFlag);

        AppLogger.debug("ioref", "Receiving message type: " + messageGroup);
        Log.d("FCMMessagingService", "Receiving message type: " + messageGroup);

        // messages without a type or of type 5 are ignored
        if (messageGroup == null || messageGroup.equals("5")) {
            return;
        }

        // The statistic report, sound and notification below all happen only when addMessage
        // returns true.
        if (MessageStore.getInstance().addMessage(messageGroup, time, id, title, desc, messageFeedback)) {

            // Report the receipt to the server's message statistics.
            startService(new Intent(this, UpdateStatisticService.class).putExtra("MESSAGE_ID_KEY", id)
                    .putExtra("RECEIVED_TIME_KEY", System.currentTimeMillis()));

            // The group is trimmed first. Then, if the overall store exceeds maxMessages,
            // one oldest entry is dropped per received message.
            MessageStore.getInstance().trimMessages(messageGroup);

            if (MessageStore.getInstance().allMessages.length() > MessageStore.getInstance().maxMessages)
                MessageStore.getInstance().removeOldest(MessageStore.getInstance().allMessages, true);

            //play sound and vibrate
            try {
                MediaPlayer mp = SmartMobileApplication.getInstance().getMediaPlayer();

                // When the shared player is already playing, this whole block is skipped, so the
                // new message gets neither sound nor vibration; the notification is still shown.
                if (!mp.isPlaying()) {

                    AssetManager assetManager = SmartMobileApplication.getInstance().getResources().getAssets();

                    SharedPreferences preferences = SmartMobileApplication.getInstance().getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE);

                    // Types 3 and 4 raise the volume and may vibrate, type 2 plays at the current
                    // volume, and any other stored type gets no sound or vibration; type 3 uses
                    // the notifications preferences and alert.mp3, type 4 the guidelines
                    // preferences and info.mp3.
                    if (messageGroup.equals("3") || messageGroup.equals("4")) {


                        boolean shouldPlaySound;

                        if (messageGroup.equals("3"))
                            shouldPlaySound = preferences.getBoolean("notificationsSound",SessionPreferences.notificationsSoundEnabled);
                        else
                            shouldPlaySound = preferences.getBoolean("guidelinesSound",SessionPreferences.guidelinesSoundEnabled);

                        if (shouldPlaySound) {

                            audioManager = (AudioManager)SmartMobileApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);

                            // Save the current system volume so that it may be restored once playback has been completed.
                            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                            //set to max prior to playing
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                            AssetFileDescriptor descriptor;
                            if (messageGroup.equals("3"))
                                descriptor = assetManager.openFd("alert.mp3");
                            else
                                descriptor = assetManager.openFd("info.mp3");

                            mp.reset();
                            // Puts savedVolume back when this clip ends, undoing the raise to the
                            // stream maximum made above.
                            mp.setOnCompletionListener( new VolumeRestorer() );

                            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),descriptor.getLength());
                            // setDataSource already holds the offset and length, so the descriptor
                            // can be closed before prepare.
                            descriptor.close();
                            mp.prepare();
                            mp.start();

                        }

                        boolean shouldVibrate;
                        if (messageGroup.equals("3")) {
                            shouldVibrate = preferences.getBoolean("notificationsVibrate",SessionPreferences.notificationsVibrateEnabled);
                        } else {
                            shouldVibrate = preferences.getBoolean("guidelinesVibrate",SessionPreferences.guidelinesVibrateEnabled);
                        }

                        if (shouldVibrate) {
                            Vibrator v = (Vibrator) SmartMobileApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                        }
                    } else if (messageGroup.equals("2")) {

                        // Type 2 uses the same guidelines sound and vibrate settings as type 4,
                        // but plays info.mp3 without saving or raising the volume.
                        if (preferences.getBoolean("guidelinesSound",SessionPreferences.guidelinesSoundEnabled)) {
                            AssetFileDescriptor descriptor = assetManager.openFd("info.mp3");
                            mp.reset();
                            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),descriptor.getLength());
                            descriptor.close();
                            mp.prepare();
                            mp.start();
                        }

                        if (preferences.getBoolean("guidelinesVibrate",SessionPreferences.guidelinesVibrateEnabled)) {
                            Vibrator v = (Vibrator) SmartMobileApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                        }
                    }
                }
            } catch (IOException ex) {
                // An IOException from opening or loading a sound is only logged; the notification
                // is still shown afterwards.
                AppLogger.error("ioref", ex.getMessage());
                Log.d("FCMMessagingService", "IOEXCEPTION: " + ex.getMessage());
            }

            // The popup is requested for every type except 2.
            showNotification(id, title, desc, true, (!messageGroup.equals("2")), messageGroup);
        }
    }

    public class VolumeRestorer implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {

            AudioManager audioManager = (AudioManager) SmartMobileApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);

            // Restore the volume that was set before playback.
            if (savedVolume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            }
        }

    }

    /**
     * Posts a status-bar notification that opens SmartCordovaActivity with the message id. When
     * showCustomPopup is true, it also starts AlertDialogActivity in a new task with the message
     * fields, passing pushType "3" as "alert" and any other type as "other".
     */
    private void showNotification(String messageId, String title, String text, boolean playSound, boolean showCustomPopup, String pushType) {

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(context, SmartCordovaActivity.class);
        i.putExtra("iOref", title);
        i.putExtra("showPushMessage", messageId);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping the notification opens the most recently received message.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build a notification that opens the app with this message
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(context.getResources().getString(R.string.pushMessageTitle));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(title));
        builder.setContentText(text);
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);

        // The fixed id 1 makes each new message replace the previous notification rather than
        // stacking beside it.
        notificationManager.notify(1,builder.build());
        if (showCustomPopup) {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // RunningTasks holds only this app's own tasks, so it is empty when the app has none.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

            // The task list is used only for logging; the popup below starts whether or not the
            // list is empty.
            if (!tasks.isEmpty()) {
                ActivityManager.RunningTaskInfo foregroundTaskInfo = tasks.get(0);
                Log.d("ioref :", "CURRENT Activity ::"
                        + foregroundTaskInfo.topActivity.getClassName());
                Log.d("FCMMessagingService", "CURRENT Activity ::"
                        + foregroundTaskInfo.topActivity.getClassName());
            }

            Intent newIntent = new Intent(context,
                    AlertDialogActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context; combined with
            // MULTIPLE_TASK, each message opens its own popup task.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            newIntent.putExtra("pushId", messageId);
            newIntent.putExtra("pushTitle", title);
            newIntent.putExtra("pushDescription", text);
            if (pushType.equals("3"))
                newIntent.putExtra("pushType", "alert");
            else
                newIntent.putExtra("pushType", "other");

            Log.d("FCMMessagingService", "alert title "+title);

            context.getApplicationContext().startActivity(newIntent);
        }
    }

    /**
     * Splits flags on a literal caret and clears the loaded cities only for exactly two parts with
     * "1" first. For example, "1^7" clears, while "1", "0^7" and "1^7^8" do not. "1^" does not
     * clear either, because split drops the trailing empty part and leaves one element.
     */
    private void handleOfflineFlag(Context context, String flags) {

        String[] flagsSeparated = flags.split("\\^");

        if (flagsSeparated!=null && flagsSeparated.length==2 && flagsSeparated[0].equals("1")) {
            SessionPreferences.clearLoadedCities(context);
        }

    }
}
