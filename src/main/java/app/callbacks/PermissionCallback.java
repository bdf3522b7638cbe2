/*
 * Callback that permission checks invoke to resume the work a grant unlocks.
 */
package app.callbacks;

/**
 * Runs once a permission is known to be granted, with the request code that asked for it.
 */
public interface PermissionCallback {
    void onPermissionGranted(int requestCode);
}
