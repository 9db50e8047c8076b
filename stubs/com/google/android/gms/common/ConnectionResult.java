/*
 * Stand-in for Google Play services' ConnectionResult, which no registry here serves: only the
 * result codes that IABHelper uses, each a distinct int.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int NETWORK_ERROR = 7;
    public static final int DEVELOPER_ERROR = 10;
    public static final int CANCELED = 13;

    private ConnectionResult() {
    }
}
