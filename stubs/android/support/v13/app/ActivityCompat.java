/*
 * Stand-in for support-v13's ActivityCompat, which no registry serves: as in support-v13 it adds
 * nothing of its own; the permission calls are support-v4's.
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {
    protected ActivityCompat() {
    }
}
