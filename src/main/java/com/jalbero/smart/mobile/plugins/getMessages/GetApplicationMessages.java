/*
 * Returns the message store's four lists as one JSON array in string form, whatever the action.
 */
package com.jalbero.smart.mobile.plugins.getMessages;

import com.jalbero.smart.mobile.android.ioref.MessageStore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class GetApplicationMessages extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		
		// Position is the contract: index 0 all, 1 news, 2 update, 3 alert messages.
		JSONArray messages = new JSONArray();
		messages.put(MessageStore.getInstance().allMessages);
		messages.put(MessageStore.getInstance().newsMessages);
		messages.put(MessageStore.getInstance().updateMessages);
		messages.put(MessageStore.getInstance().alertMessages);

		callbackContext.success(messages.toString());
		return true;
		
	}
}
