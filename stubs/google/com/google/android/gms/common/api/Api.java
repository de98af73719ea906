// Stand-in for Google Play services (not available here): names an API a client connects to.
package com.google.android.gms.common.api;

/**
 * Empty and not generic, unlike the Play services Api<O>.
 */
public final class Api {
}
