/*
 * Builds a GET request whose URL is the server URL plus a query string of DT=GM and DI set to the
 * instance id, added by the base constructor; its three callback overrides do nothing.
 */
package bo.app;

import android.net.Uri;

import com.appboy.models.ResponseError;

import java.util.HashMap;
import java.util.Map;

public final class cm extends cz_2 {
    public cm(String serverUrl, String instanceId) {
        super(Uri.parse(serverUrl), a(instanceId));
    }

    @Override
    public u a() {
        return u.GET;
    }

    /**
     * HashMap keeps no fixed key order, so DT and DI may appear in either order in the query
     * string.
     */
    private static Map<String, String> a(String instanceId) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("DT", "GM");
        parameters.put("DI", instanceId);
        return parameters;
    }

    @Override
    public void a(ac serverConfigUpdater) {
    }

    @Override
    public void a(ac serverConfigUpdater, ResponseError error) {
    }

    @Override
    public void a(ac serverConfigUpdater, bu sessionUpdate) {
    }
}
