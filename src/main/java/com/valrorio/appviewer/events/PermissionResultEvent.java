/*
 * Forwards the values of a permission result as given. The request code tells which request was
 * answered, and grantResults lines up index by index with the permissions asked for.
 */
package com.valrorio.appviewer.events;

/**
 * A runtime permission request answered.
 */
public class PermissionResultEvent extends BaseEvent {

    private final int requestCode;
    private final String[] permissions;
    private final int[] grantResults;

    private PermissionResultEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public static PermissionResultEvent create(int requestCode, String[] permissions, int[] grantResults) {
        return new PermissionResultEvent(requestCode, permissions, grantResults);
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Returns the array itself, not a copy. By the Android convention each entry is
     * PERMISSION_GRANTED or PERMISSION_DENIED, and an empty array means the request was cancelled.
     */
    public int[] getGrantResults() {
        return grantResults;
    }
}
