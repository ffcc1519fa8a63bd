/*
 * Answers permission questions from the activity's current state: one runtime permission,
 * all-files access, and a list of still-missing permissions with no duplicates.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.util.List;

/**
 * Reads the activity's real permission state.
 */
public final class PermissionChecker {
    public final Activity activity;

    public PermissionChecker(int kind, Activity activity) {
        this.activity = activity;
    }

    /** Without an activity there is nothing to check, and access counts as granted. */
    public boolean isEnabled() {
        return activity != null;
    }

    public boolean isGranted(String permission) {
        // This needs a non-null activity; isEnabled says whether there is one.
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** All-files access, which covers every media kind. */
    public boolean hasFullAccess() {
        // The SDK test comes first and short-circuits, because isExternalStorageManager exists
        // only from API 30.
        return Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager();
    }

    /** Adds the permission once when it is not granted. */
    public void addIfMissing(String permission, List<String> missing) {
        // Asking twice for the same denied permission leaves it in the list only once.
        if (!isGranted(permission) && !missing.contains(permission)) {
            missing.add(permission);
        }
    }
}
