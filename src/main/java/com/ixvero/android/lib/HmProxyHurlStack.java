/*
 * Volley HurlStack that opens each connection through the first proxy the default ProxySelector
 * returns for the URL. It falls back to a plain openConnection when no proxy can be obtained, and
 * logs which path it took.
 */
package com.ixvero.android.lib;

import com.android.volley.toolbox.HurlStack;
import com.ixvero.android.lib.error.HmLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;

public class HmProxyHurlStack extends HurlStack
{
    private static final String TAG = HmProxyHurlStack.class.getSimpleName();

    public HmProxyHurlStack()
    {
        super();
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException
    {
        Proxy proxy = null;
        try {
            // Any failure here, such as a URI conversion error, no default selector or an empty
            // list, leaves proxy null and takes the direct path.
            proxy = (Proxy) ProxySelector.getDefault().select(url.toURI()).get(0);
        } catch( Exception e) {
            // ignored; falls back to a direct connection
        }

        if (proxy == null)
        {
            HmLog.d(TAG, "createConnection", "proxy - null");
            return (HttpURLConnection) url.openConnection();
        } else {
            // Proxy.NO_PROXY, which the default selector returns for direct routes, reaches this
            // branch with a null address, hence the check before toString.
            HmLog.d(TAG, "createConnection", "proxy - exists - " + (proxy.address() == null ? "No proxy address available" : proxy.address().toString()));
            return (HttpURLConnection) url.openConnection(proxy);
        }
    }
}
