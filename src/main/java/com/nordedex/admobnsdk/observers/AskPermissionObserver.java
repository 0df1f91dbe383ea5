/*
 * Receives the result of a permission request as one granted flag.
 */
package com.nordedex.admobnsdk.observers;

public interface AskPermissionObserver {
    void onAskPermission(boolean isGranted);
}
