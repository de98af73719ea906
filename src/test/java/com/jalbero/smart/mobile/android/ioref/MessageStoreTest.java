/*
 * Adds messages to the MessageStore singleton and checks how it works. It sorts messages by type
 * into the alert, news and update lists, with every message also in allMessages. It refuses a
 * repeated id only within a type, formats dates and leaves out some feedback values, trims past
 * its maximum, and reloads its lists from storage. Each test starts from a new singleton because
 * AppTestBase clears its instance field.
 */
package com.jalbero.smart.mobile.android.ioref;

import com.jalbero.smart.mobile.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MessageStore: lists by type, duplicates, trimming, and keeping the lists. */
public class MessageStoreTest extends AppTestBase {

    /**
     * Every message gets the same date, the title t plus its id, the description d and null
     * feedback; the result says whether the store accepted it.
     */
    private static boolean add(String type, String id) {
        return MessageStore.getInstance().addMessage(type, "2026-12-15T10:00:00+0000", id, "t" + id, "d", null);
    }

    @Test
    public void messagesGoToTheListOfTheirType() {
        add("2", "a");
        add("3", "b");
        add("4", "c");
        // Types 2, 3 and 4 each fill one list and type 1 goes to news as well, so news holds 2 and
        // allMessages holds all 4.
        add("1", "d");

        MessageStore store = MessageStore.getInstance();
        assertEquals(1, store.updateMessages.length());
        assertEquals(1, store.alertMessages.length());
        assertEquals(2, store.newsMessages.length());
        assertEquals(4, store.allMessages.length());
    }

    @Test
    public void duplicatesAreRefusedWithinATypeOnly() {
        assertTrue(add("3", "7"));
        assertFalse(add("3", "7"));
        // Id 7 is accepted again under type 2, so the duplicate check looks only at the list of
        // the message's own type.
        assertTrue(add("2", "7"));
    }

    @Test
    public void dateIsFormattedAndNoFeedbackIsLeftOut() throws Exception {
        MessageStore store = MessageStore.getInstance();
        // Feedback of 0 and the string null are both left out of the stored message while 2 is
        // kept; a date that does not parse is stored unchanged.
        store.addMessage("1", "2026-12-15T10:00:00+0000", "1", "t", "d", "0");
        store.addMessage("1", "yesterday", "2", "t", "d", "null");
        store.addMessage("1", "2026-12-15T10:00:00+0000", "3", "t", "d", "2");

        JSONObject first = store.newsMessages.getJSONObject(0);
        assertTrue(first.getString("date").matches("\\d\\d/\\d\\d/2026 \\d\\d:\\d\\d:00"));
        assertFalse(first.has("feedback"));
        assertEquals("yesterday", store.newsMessages.getJSONObject(1).getString("date"));
        assertFalse(store.newsMessages.getJSONObject(1).has("feedback"));
        assertEquals("2", store.newsMessages.getJSONObject(2).getString("feedback"));
    }

    @Test
    public void trimmingDropsTheOldestOnePastTheMaximum() throws Exception {
        // Adds m0 to m31. trimMessages for type 3 removes m0, leaving 31 with m1 first, and
        // removeOldest on allMessages takes it from 32 to 31.
        for (int i = 0; i < 32; i++) {
            add("3", "m" + i);
        }
        MessageStore store = MessageStore.getInstance();

        store.trimMessages("3");
        assertEquals(31, store.alertMessages.length());
        assertEquals("m1", store.alertMessages.getJSONObject(0).getString("id"));

        store.removeOldest(store.allMessages, true);
        assertEquals(31, store.allMessages.length());
    }

    @Test
    public void listsAreKeptForTheNextStart() throws Exception {
        add("3", "7");
        add("1", "8");

        // Clearing the singleton makes getInstance rebuild from what was saved, so both the alert
        // list and allMessages must survive.
        setStatic(MessageStore.class.getName(), "instance", null);

        assertEquals("7", MessageStore.getInstance().alertMessages.getJSONObject(0).getString("id"));
        assertEquals(2, MessageStore.getInstance().allMessages.length());
    }
}
