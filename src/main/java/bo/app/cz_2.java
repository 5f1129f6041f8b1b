/*
 * Holds a request's URL, built once in the constructor by appending a query string made from the
 * given parameter map to the base endpoint.
 */
package bo.app;

import android.net.Uri;

import java.util.Map;

public abstract class cz_2 implements cv {
    private Map<String, String> b;
    public final Uri a;

    protected cz_2(Uri baseEndPoint, Map<String, String> newParams) {
        this.b = newParams;
        // g() reads b, so b must be assigned first; with b null or empty, g() returns "" and the
        // URL equals the base endpoint.
        this.a = Uri.parse(baseEndPoint + g());
    }

    @Override
    public Uri b() {
        return this.a;
    }

    // Builds "?key=value&key=value" from the parameters, or "" when there are none.
    public String g() {
        String queryValue = "";
        if (!(this.b == null || this.b.size() == 0)) {
            queryValue = "?";
            for (String key : this.b.keySet()) {
                queryValue = (queryValue + key + "=") + ((String) this.b.get(key)) + "&";
            }
            // Drops the trailing '&': for {DT=GM} the loop gives "?DT=GM&", which becomes
            // "?DT=GM".
            queryValue = queryValue.substring(0, queryValue.length() - 1);
        }
        return queryValue;
    }
}
