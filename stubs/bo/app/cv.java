/*
 * Stand-in for the Appboy SDK's internal request interface (obfuscated name): a request to
 * Appboy's servers with its method, its URL and its answer callbacks.
 */
package bo.app;

import android.net.Uri;

import com.appboy.models.ResponseError;

public interface cv {
    u a();

    Uri b();

    void a(ac serverConfigUpdater);

    void a(ac serverConfigUpdater, ResponseError error);

    void a(ac serverConfigUpdater, bu sessionUpdate);
}
