// Stand-in for Firebase (not available here): this install's instance id token.
package com.google.firebase.iid;

/**
 * No getId() here, unlike Firebase's InstanceIdResult.
 */
public interface InstanceIdResult {
    String getToken();
}
