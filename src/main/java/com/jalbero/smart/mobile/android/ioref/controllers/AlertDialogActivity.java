/*
 * Shows a push message as a popup window sized from the screen, with a title, a shortened
 * description and an icon picked from the push type, all read from the launching intent's extras.
 * Open cancels the notification with id 1, then either starts SmartCordovaActivity in a new task
 * with the pushId or sends that pushId to the JavaScript side as an event. Close and any broadcast
 * with the action below only close the popup. Every path that ends the activity unregisters the
 * shared receiver field and sets it to null, so later cleanup never unregisters it a second time.
 */
package com.jalbero.smart.mobile.android.ioref.controllers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbero.smart.mobile.android.ioref.R;
import com.jalbero.smart.mobile.android.ioref.SmartCordovaActivity;
import com.jalbero.smart.mobile.plugins.nativeToJsEvents.NativeToJsEvents;

import org.json.JSONArray;

public class AlertDialogActivity extends Activity {
    Context activity;
    BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.dialog_push_message);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Example: a 1080x1920 screen gives an 864x960 window.
        int dialogWidth = (int) Math.round(width * 0.8);
        int dialogHeight = (int) Math.round(height * 0.5);

        getWindow().setLayout(dialogWidth, dialogHeight);
        // Keeps the screen on while the popup is visible and lets it appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Button openButton = findViewById(R.id.btnOpen);
        Button closeButton = findViewById(R.id.btnClose);

        TextView pushMessageText = findViewById(R.id.pushMessageText);
        TextView pushMessageTextContent = findViewById(R.id.pushMessageTextContent);

        View wrapper = findViewById(R.id.alertWrapper);
        // The wrapper is given the same width as the window set above.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) Math.round(width * 0.8), LinearLayout.LayoutParams.MATCH_PARENT);
        wrapper.setLayoutParams(params);

        View text = findViewById(R.id.pushMessageText);
        text.setMinimumHeight((int)Math.round(height * 0.1));

        Intent i = getIntent();
        String title = i.getStringExtra("pushTitle");
        String description = i.getStringExtra("pushDescription");
        String type = getIntent().getStringExtra("pushType");
        ImageView infoImage = findViewById(R.id.infoImage);
        // Only the exact type "alert" shows the alert icon; a missing or any other type shows the
        // info icon.
        Drawable iconToDisplay = getResources().getDrawable(TextUtils.equals(type, "alert") ? R.drawable.alert_icon : R.drawable.info_circle);
        infoImage.setImageDrawable(iconToDisplay);

        pushMessageText.setText(title);
        pushMessageText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        // Without the pushDescription extra no description is shown.
        pushMessageTextContent.setText(truncate(description));
        pushMessageTextContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unregistering and nulling before finish keeps onDestroy from unregistering
                // again, which Android rejects with IllegalArgumentException.
                if (receiver != null) {
                    unregisterReceiver(receiver);
                    receiver = null;
                }
                AlertDialogActivity.this.finish();
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationManager mNotificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(1);
                }

                // If SmartCordovaActivity is not running, it is started with the pushId in the
                // showPushMessage extra; otherwise the pushId is sent to the running page as the
                // event's only element.
                if (!SmartCordovaActivity.isStarted()){
                    Intent intent = new Intent(activity, SmartCordovaActivity.class);
                    // NEW_TASK is needed because the start goes through a stored Context;
                    // CLEAR_TASK drops any activities already in that task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("showPushMessage", getIntent().getStringExtra("pushId"));
                    activity.startActivity(intent);
                } else {
                    JSONArray js = new JSONArray();
                    js.put(getIntent().getStringExtra("pushId"));
                    NativeToJsEvents.sendEvent("NATIVE_EVENT_SHOW_MESSAGE_PAGE", js);
                }
                if (receiver != null) {
                    unregisterReceiver(receiver);
                    receiver = null;
                }

                AlertDialogActivity.this.finish();
            }
        });
        setupReceiver();
    }

    /**
     * Null or text of at most 200 characters is returned unchanged. Example: a 250-character text
     * is cut to 200, then back to its last space, and " ..." is added.
     */
    private String truncate(String content){
        if (content != null && content.length() > 200){
            return this.trimToWord(content.substring(0, 200)) + " ...";
        }else{
            return content;
        }
    }

    /**
     * Text with no space is returned whole; "ab cd" gives "ab".
     */
    private String trimToWord(String string) {
        int index = string.lastIndexOf(" ");

        if (index != -1) {
            return string.substring(0, index);
        }

        return string;
    }


    private void setupReceiver() {
        // Unregisters any earlier receiver first so that only one stays registered at a time.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (receiver != null) {
                    unregisterReceiver(receiver);
                    receiver = null;
                }
                AlertDialogActivity.this.finish();
            }
        };

        // Any broadcast with this action closes the popup.
        IntentFilter intentFilter = new IntentFilter("com.jalbero.smart.mobile.android.controllers.AlertDialogBroadcastReceiver");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where the activity is destroyed without either button or the broadcast
        // having unregistered the receiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
