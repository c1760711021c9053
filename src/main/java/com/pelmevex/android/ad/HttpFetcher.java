/*
 * Fetches URLs by HTTP GET through one lazily built, pooled HttpClient and returns the response
 * body, unwrapped from gzip when the server marks it so. Any error leaves fetch unchecked through
 * rethrow, so callers see the original exception type. The getters hand out parts of the
 * AdComponents given at construction, and matchGroup is a static regex helper for pulling single
 * values out of ad HTML.
 */
package com.pelmevex.android.ad;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.pelmevex.android.service.support.api.AdCache;
import com.pelmevex.android.service.support.api.AdComponents;
import com.pelmevex.android.service.support.api.AdController;
import com.pelmevex.android.service.support.api.AdLoader;

public class HttpFetcher {

    AdComponents settings;

    public HttpFetcher(AdComponents settings) {
        this.settings = settings;
    }

    public AdLoader getSettings() {
        return settings.getLoader();
    }

    public AdController getStorage() {
        return settings.getController();
    }

    public AdCache getLogger() {
        return settings.getCache();
    }

    /**
     * A missing Content-Encoding header means a plain body; gzip is matched ignoring case.
     */
    private boolean isGzipped(HttpResponse res) {
        final Header ce = res.getFirstHeader("Content-Encoding");
        return ce != null && ce.getValue().equalsIgnoreCase("gzip");
    }

    HttpClient client;
    /**
     * Synchronized so concurrent first callers share one client and pool; later calls just return
     * the cached field.
     */
    private synchronized HttpClient getHttpClient() {
        if (client != null) {
            return client;
        }

        // Timeouts are in milliseconds (120 s connect, 60 s read); the pool allows 1000
        // connections in total and 100 per route.
        final int connectionTimeout = 120 * 1000;
        final int socketTimeout = 60 * 1000;
        final int maxConnections = 1000;
        final HttpParams httpParameters = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters,
                connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
        ConnManagerParams.setMaxTotalConnections(httpParameters,
                maxConnections);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParameters,
                new ConnPerRouteBean(100));

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(
                httpParameters, schemeRegistry);

        DefaultHttpClient client = new DefaultHttpClient(cm, httpParameters);

        CookieSpecFactory factory = new CookieSpecFactory() {
            public CookieSpec newInstance(HttpParams params) {
                return new BrowserCompatSpec() {
                    @Override
                    public void validate(Cookie cookie, CookieOrigin origin) {
                    }
                };
            }
        };

        // The custom spec is registered under the name sleasy and then selected by that name as
        // the cookie policy; cookies stay in one in-memory store shared by every request of this
        // client.
        client.getCookieSpecs().register("sleasy", factory);
        client.setCookieStore(new BasicCookieStore());
        client.getParams().setParameter(ClientPNames.COOKIE_POLICY, "sleasy");

        this.client = client;
        return client;
    }

    public InputStream fetch(URI uri, Map<String, String> headers) {
        try {
            final HttpClient client = getHttpClient();

            HttpGet request = new HttpGet(uri);

            // Headers are set, not added, so each name is sent once.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    request.setHeader(entry.getKey(), entry.getValue());
                }
            }

            HttpResponse res = client.execute(request);

            int resultCode = res.getStatusLine().getStatusCode();
            // Only 200 counts as success; any other code, such as 204 or 404, aborts the request
            // and throws.
            if (resultCode != 200) {
                // Releases the pooled connection, as the body is not read.
                request.abort();
                throw new Exception(uri + " failed to download. HttpResponse: "
                        + resultCode);
            }

            // The stream stays tied to a pooled connection, so the caller must read and close it
            // to free that connection.
            InputStream inputStream = res.getEntity().getContent();
            if (isGzipped(res)) {
                inputStream = new GZIPInputStream(inputStream);
            }

            return inputStream;

        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the given group of the first match anywhere in text, or null for null text or no
     * match; the pattern is compiled on each call, and a group number beyond the pattern's groups
     * throws IndexOutOfBoundsException.
     */
    public static String matchGroup(String text, String pattern, int group) {
        if (text != null) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(text);
            if (m.find()) {
                return m.group(group);
            }
        }

        return null;
    }
    
    /**
     * The cast to T is erased at runtime, so t is thrown unchanged even when checked; the
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
            throws T {
        throw (T) t;
    }
}
