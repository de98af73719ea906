/*
 * Checks that SendFeedback forwards a message id and feedback type to the fake server and answers
 * an empty success. Missing fields and unknown actions each give their own failure codes.
 */
package com.jalbero.smart.mobile.plugins;

import android.content.Intent;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.Page;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Feedback on a message. */
public class SendFeedbackTest extends AppTestBase {

    @Test
    public void feedbackReachesTheServer() throws Exception {
        Page page = Page.open(new Intent());

        // The feedback value 2 arrives at the server as targetMessageFeedbackType, and the message
        // id stays a string.
        String result = page.awaitResult(page.exec("SendFeedback", "sendFeedback", "[{\"messageId\":\"7\"},{\"feedback\":2}]"));

        assertEquals("S01 s", result);
        JSONObject feedback = server.feedback().get(0);
        assertEquals("7", feedback.getString("messageId"));
        assertEquals(2, feedback.getInt("targetMessageFeedbackType"));
    }

    @Test
    public void malformedFeedbackIsAJsonError() throws Exception {
        Page page = Page.open(new Intent());

        assertEquals("F08 sFailed to parse json", page.awaitResult(page.exec("SendFeedback", "sendFeedback", "[{}]")));
        assertEquals("F07 saction not found", page.awaitResult(page.exec("SendFeedback", "other", "[]")));
    }
}
