/*
 * Drives the push popup, AlertDialogActivity, the way Robolectric builds it from an intent
 * carrying pushId, pushTitle, pushDescription and pushType. Each test builds a fresh popup through
 * open and then checks one thing: the texts and icon it shows, its close and open buttons, or the
 * broadcast that dismisses it. The open button has two outcomes. With no page registered, it
 * starts SmartCordovaActivity with the message id. With a page registered for native events, it
 * sends that page a show-message event.
 */
package com.jalbero.smart.mobile.android.ioref.controllers;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.Page;
import com.jalbero.smart.mobile.android.ioref.R;
import com.jalbero.smart.mobile.android.ioref.SmartCordovaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push message popup. */
public class AlertDialogActivityTest extends AppTestBase {

    /**
     * The sentence is 58 characters, so five copies make 290, which is long enough for the popup
     * to cut.
     */
    private static final String LONG_TEXT = "Enter the protected space and stay there for ten minutes. ".repeat(5);

    private AlertDialogActivity open(String type) {
        Intent intent = new Intent().putExtra("pushId", "7").putExtra("pushTitle", "Rocket alert")
                .putExtra("pushDescription", LONG_TEXT).putExtra("pushType", type);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test looks them up.
        return Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheTitleTheCutDescriptionAndTheIconOfTheType() {
        AlertDialogActivity popup = open("alert");

        assertEquals("Rocket alert", ((TextView) popup.findViewById(R.id.pushMessageText)).getText().toString());
        String shown = ((TextView) popup.findViewById(R.id.pushMessageTextContent)).getText().toString();
        // The description is cut at the last space at or before index 199, and " ..." is added.
        // The third copy starts at index 174, so index 199 is the space after "space". The text
        // shown is therefore the first 199 characters followed by " ...".
        assertEquals(LONG_TEXT.substring(0, LONG_TEXT.lastIndexOf(' ', 199)) + " ...", shown);
        ImageView icon = (ImageView) popup.findViewById(R.id.infoImage);
        // getCreatedFromResId tells which drawable resource the icon came from. Type "alert" gives
        // alert_icon, and the popup of type "other" below gets info_circle.
        assertEquals(R.drawable.alert_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        ImageView otherIcon = (ImageView) open("other").findViewById(R.id.infoImage);
        assertEquals(R.drawable.info_circle, shadowOf(otherIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void closeClosesThePopup() {
        AlertDialogActivity popup = open("alert");

        popup.findViewById(R.id.btnClose).performClick();

        assertTrue(popup.isFinishing());
    }

    @Test
    public void openStartsTheAppAtTheMessageWhenItIsNotRunning() {
        AlertDialogActivity popup = open("alert");

        popup.findViewById(R.id.btnOpen).performClick();

        // The started intent is read from the application, since the popup starts the app activity
        // through it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartCordovaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("showPushMessage"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void openTellsTheRunningPageToShowTheMessage() throws Exception {
        Page page = Page.open(new Intent());
        // The page registers for native events before the popup opens, so the open click has a
        // listener. events is the callback id whose results are read at the end.
        String events = page.exec("NativeToJsEvents", "register", "[]");
        AlertDialogActivity popup = open("alert");

        popup.findViewById(R.id.btnOpen).performClick();

        // Index 1 is the second result delivered on the events callback. It must be the
        // show-message event carrying message id "7".
        assertEquals("S11 {\"eventType\":\"NATIVE_EVENT_SHOW_MESSAGE_PAGE\",\"args\":[\"7\"]}", page.results(events).get(1));
    }

    @Test
    public void alertBroadcastClosesThePopup() {
        AlertDialogActivity popup = open("alert");

        app.sendBroadcast(new Intent("com.jalbero.smart.mobile.android.controllers.AlertDialogBroadcastReceiver"));
        // The broadcast is delivered through the main looper, so idling it runs the popup's
        // receiver before isFinishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(popup.isFinishing());
    }
}
