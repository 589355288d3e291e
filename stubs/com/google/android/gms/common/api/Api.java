/* Stand-in for Google Play services: an API a GoogleApiClient is built with. */
package com.google.android.gms.common.api;

public class Api {
}
