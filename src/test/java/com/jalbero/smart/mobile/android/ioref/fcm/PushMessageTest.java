/*
 * Drives FCMMessagingService with the intents the platform delivers: MESSAGING_EVENT for a push
 * and NEW_TOKEN for a new token. Each push is followed through its side effects. These are the
 * MessageStore list that holds it, the media player and vibrator, the notification, the popup
 * activity, and the start of UpdateStatisticService. The type extra picks the path. Type 3 is an
 * alert with a popup, 2 is an update with no popup, and 1 lands in newsMessages. Type 5 or no type
 * stores nothing, yet the offline flag is still read. The token tests follow a token to the server
 * and into SessionPreferences, and check the periodic work that service creation schedules.
 */
package com.jalbero.smart.mobile.android.ioref.fcm;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.android.ioref.MessageStore;
import com.jalbero.smart.mobile.android.ioref.R;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.controllers.AlertDialogActivity;
import com.jalbero.smart.mobile.android.ioref.gcm.UpdateStatisticService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and the push token, through FCMMessagingService as Android starts it. */
public class PushMessageTest extends AppTestBase {

    @Before
    public void workManager() {
        // Runs before every test, because creating FCMMessagingService schedules unique periodic
        // work, as the token-check test shows.
        startWorkManager();
    }

    /**
     * Title, description and time are fixed. A null type leaves the type extra out altogether
     * instead of storing a null value.
     */
    private static Intent push(String id, String type) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("id", id).putExtra("title", "Rocket alert")
                .putExtra("desc", "Enter the protected space").putExtra("time", "2026-12-15T10:00:00+0000");
        return type == null ? intent : intent.putExtra("type", type);
    }

    @Test
    public void alertIsStoredPlayedShownAndCounted() throws Exception {
        // Type "3" is the alert path, the only one here that plays, vibrates, notifies, shows a
        // popup and counts.
        runService(FCMMessagingService.class, push("7", "3"));

        JSONObject stored = MessageStore.getInstance().alertMessages.getJSONObject(0);
        assertEquals("7", stored.getString("id"));
        assertEquals("Rocket alert", stored.getString("title"));
        MediaPlayer player = SmartMobileApplication.getInstance().getMediaPlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), popup.getComponent().getClassName());
        // The numeric type 3 reaches the popup as pushType "alert", which the popup uses to pick
        // its icon.
        assertEquals("alert", popup.getStringExtra("pushType"));
        Intent statistic = nextStartedService(UpdateStatisticService.class);
        assertEquals("7", statistic.getStringExtra("MESSAGE_ID_KEY"));
        // The default here is -1, so a positive value shows that the service set a receive time of
        // its own.
        assertTrue(statistic.getLongExtra("RECEIVED_TIME_KEY", -1) > 0);
    }

    @Test
    public void popupOfAMessageWithoutDescriptionOpensWhenTheAppHasNoTaskOfItsOwn() {
        // An empty task list makes the app look as if it has no task of its own. The popup must
        // still be started in that case.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());

        // The description is replaced by null. The popup then shows an empty text rather than
        // failing.
        runService(FCMMessagingService.class, push("13", "3").putExtra("desc", (String) null));

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), popup.getComponent().getClassName());
        AlertDialogActivity shown = Robolectric.buildActivity(AlertDialogActivity.class, popup).setup().get();
        assertEquals("Rocket alert", ((TextView) shown.findViewById(R.id.pushMessageText)).getText().toString());
        assertEquals("", ((TextView) shown.findViewById(R.id.pushMessageTextContent)).getText().toString());
    }

    @Test
    public void updateMessageGetsNoPopupAndSoundFollowsTheSettings() throws Exception {
        // Switching guidelinesSound off in the SmartCordovaActivity preferences must keep the
        // update silent, so the player stays IDLE, meaning never started.
        app.getSharedPreferences("SmartCordovaActivity", 0).edit().putBoolean("guidelinesSound", false).commit();

        runService(FCMMessagingService.class, push("8", "2"));

        assertEquals("8", MessageStore.getInstance().updateMessages.getJSONObject(0).getString("id"));
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(SmartMobileApplication.getInstance().getMediaPlayer()).getState());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void duplicateMessageIsNotShownOrCountedAgain() {
        runService(FCMMessagingService.class, push("9", "1"));
        // The first delivery's popup and statistic start are drained here. The null checks after
        // the second delivery then see only what that delivery started.
        shadowOf(app).clearNextStartedActivities();
        nextStartedService(UpdateStatisticService.class);

        runService(FCMMessagingService.class, push("9", "1"));

        // The same id "9" delivered twice yields one stored entry, and no second popup or
        // statistic.
        assertEquals(1, MessageStore.getInstance().newsMessages.length());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(nextStartedService(UpdateStatisticService.class));
    }

    @Test
    public void messageOfType5OrWithoutTypeIsIgnoredButItsOfflineFlagClearsTheLoadedCities() {
        SessionPreferences.markCityLoaded(app, "iw_IL");

        // "1^0" has two parts and starts with 1, so it clears the loaded-city mark even though
        // type 5 stores nothing.
        runService(FCMMessagingService.class, push("10", "5").putExtra("offline", "1^0"));
        runService(FCMMessagingService.class, push("11", null));

        // allMessages is empty, so neither type 5 nor the message without a type was stored.
        assertEquals(0, MessageStore.getInstance().allMessages.length());
        assertFalse(SessionPreferences.isCityLoaded(app, "iw_IL"));
    }

    @Test
    public void offlineFlagClearsOnlyForTwoPartsStartingWith1() {
        // Each flag breaks one condition. "0^1" starts with 0, "1" has a single part, "1^0^2" has
        // three, and "1^" has nothing after the separator.
        for (String flag : new String[]{"0^1", "1", "1^0^2", "1^"}) {
            // The mark is set again each round, so every flag is tested against a city that counts
            // as loaded.
            SessionPreferences.markCityLoaded(app, "iw_IL");
            runService(FCMMessagingService.class, push("12", "5").putExtra("offline", flag));
            assertTrue(flag, SessionPreferences.isCityLoaded(app, "iw_IL"));
        }
    }

    @Test
    public void newTokenIsSentToTheServerAndKeptWhenItAnswersOk() throws Exception {
        runService(FCMMessagingService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));

        // The token is stored only after the server has answered OK, so the test waits for it
        // instead of reading it at once.
        await("the token stored", () -> "token-2".equals(SessionPreferences.getRegistrationId(app)));
        assertEquals("token-2", server.devices().values().iterator().next().getString("token"));
    }

    @Test
    public void serviceCreationSchedulesThePeriodicTokenCheck() throws Exception {
        runService(FCMMessagingService.class, new Intent());

        // The work is enqueued under the unique name "PeriodicWorkRequest" and tagged with the
        // worker's class name.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PeriodicWorkRequest").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(TokenRefreshCheckerWorker.class.getName()));
    }

    @Test
    public void reinstallSendsTheFirebaseTokenThroughTheWorker() throws Exception {
        installPlayServices();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        // The token's value is not known in advance. The test waits for any non-empty id, then
        // compares it with what the server and the service received.
        await("the token stored", () -> !SessionPreferences.getRegistrationId(app).isEmpty());
        String token = SessionPreferences.getRegistrationId(app);
        assertEquals(token, server.devices().values().iterator().next().getString("token"));
        // The worker also hands the token to FCMMessagingService in an intent whose "token" extra
        // holds the same value.
        Intent newToken = nextStartedService(FCMMessagingService.class);
        assertNotNull(newToken);
        assertEquals(token, newToken.getStringExtra("token"));
    }
}
