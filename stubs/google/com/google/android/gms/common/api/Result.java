// Stand-in for Google Play services (not available here): the result of an API call.
package com.google.android.gms.common.api;

/**
 * Declares no getStatus(), unlike the Play services Result interface.
 */
public interface Result {
}
