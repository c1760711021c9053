/*
 * Downloads ad assets into an app-specific cache folder and reports each outcome back to the
 * owning batch. setListener walks a batch and hands every asset to fetch, which only queues a
 * background task. That task checks the target path, reuses a cached file of matching size, and
 * otherwise streams the HTTP response to disk, calling onFetchDone with 0 on success or skip and
 * -1 on failure. One process-wide instance holds the executor, while the HTTP client is a static
 * created by the first download. getKey and getFile give the cache root used by the path check.
 */
package com.pelmevex.android.service.ads;

import android.content.Context;

import com.pelmevex.android.ad.Asset;
import com.pelmevex.android.ad.AssetBatch;
import com.pelmevex.android.service.support.api.AdCache;
import com.pelmevex.android.service.support.util.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class StorageManager implements AdCache {
    private final Context context;
    /**
     * With no core threads and a 200-slot queue, tasks line up behind a single worker until the
     * queue is full, only then grow to 4 threads, and past that execute throws
     * RejectedExecutionException; idle threads end after 1000 ms.
     */
    private final ThreadPoolExecutor executor;
    private static StorageManager instance = null;
    private static final TimeUnit keepAliveUnit = TimeUnit.MILLISECONDS;
    /**
     * Shared by every instance and left in place by clear; built on the first download under the
     * class lock.
     */
    private static DefaultHttpClient httpClient;

    /**
     * The context passed on later calls is ignored until clear resets the instance.
     */
    public static synchronized StorageManager getInstance(Context context) {
        if (instance == null) {
            instance = new StorageManager(context);
        }

        return instance;
    }

    private StorageManager(Context ctx) {
        this.context = ctx;
        this.executor = new ThreadPoolExecutor(0, 4, 1000, keepAliveUnit,
                new ArrayBlockingQueue<Runnable>(200));
    }

    private DefaultHttpClient createHttpClient() {
        X509HostnameVerifier hostnameVerifier =
                SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        HttpParams httpParams = new BasicHttpParams();
        // Connecting may take up to 120000 ms (2 minutes) and each read up to 60000 ms; the
        // thread-safe connection manager lets the pool threads share this one client.
        HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        ConnManagerParams.setMaxTotalConnections(httpParams, 1000);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(100));

        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
        sslFactory.setHostnameVerifier(hostnameVerifier);
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sslFactory, 443));
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, registry);

        DefaultHttpClient httpClient = new DefaultHttpClient(manager, httpParams);
        httpClient.setCookieStore(new BasicCookieStore());

        // Setting the default proxy to the NO_HOST marker makes route planning treat the proxy as
        // explicitly unset, so requests go straight to the target host.
        HttpHost proxy = new HttpHost(ConnRouteParams.NO_HOST);
        httpClient.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, proxy);

        return httpClient;
    }

    /**
     * Canonical paths resolve .. and symbolic links before comparing; the trailing separator keeps
     * a sibling such as /c/.hide2/a from matching base /c/.hide. An I/O error while resolving
     * counts as outside.
     */
    private boolean isInsideCacheDir(File file) {
        try {
            String base = getFile().getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isGzipEncoded(HttpResponse resp) {
        Header contentEncoding = resp.getFirstHeader("Content-Encoding");
        return ((contentEncoding != null) &&
                (contentEncoding.getValue().equalsIgnoreCase("gzip")));
    }

    /**
     * Only queues the work and returns at once; the outcome reaches the batch through onFetchDone
     * on a pool thread, not through the return value.
     */
    private synchronized boolean fetch(final AssetBatch batch,
            final Asset asset) {

        executor.execute(new Runnable() {
            // The streams are task fields rather than locals so the cleanup block after the catch
            // can reach whatever was opened before a failure.
            FileOutputStream outputStream;
            InputStream responseStream;
            InputStream contentStream;

            @Override
            public void run() {
                long read = 0;
                String url = asset.url;
                String path = asset.path;
                long size = asset.size;

                DebugLog.storageInfo("fetching " + url + " to " + path);
                File afile = new File(path);
                if (!isInsideCacheDir(afile)) {
                    DebugLog.storageInfo("asset path outside cache directory " + path);
                    batch.onFetchDone(url, path, -1);
                    return;
                }
                // A cached file is reused when its length equals the manifest size, e.g. size 1024
                // and a 1024-byte file; size 0 accepts any existing file, while a 1000-byte file
                // against size 1024 is downloaded again.
                if (afile.exists()) {
                    if (afile.length() == size || size == 0) {
                        DebugLog.storageInfo("cached asset validation passed or size defined as zero an file exists... skipping fetch " + path);
                        batch.onFetchDone(url, path, 0);
                        return;
                    } else {
                        DebugLog.storageInfo("file size mismatch manifest size " + size + " actual size " + afile.length() + " " + url + " will be redownloaded");
                    }
                }

                // Without mounted external storage nothing is downloaded and the asset fails.
                if (!DeviceUtils.isExternalStorageMounted()) {
                    batch.onFetchDone(url, path, -1);
                } else {
                    // Checked again under the class lock so concurrent tasks build the shared
                    // client only once.
                    synchronized (StorageManager.class) {
                        if (httpClient == null) {
                            httpClient = createHttpClient();
                        }
                    }
                    HttpGet httpget = new HttpGet(url);
                    HttpResponse response = null;

                    try {
                        response = httpClient.execute(httpget);
                    } catch (ClientProtocolException e) {
                        DebugLog.storageError("Fetch failed for " + url, e);
                        batch.onFetchDone(url, path, -1);
                        return;
                    } catch (IOException e) {
                        DebugLog.storageError("Fetch failed for " + url, e);
                        batch.onFetchDone(url, path, -1);
                        return;
                    }

                    int responseCode = response.getStatusLine().getStatusCode();
                    // Any status but 200, 204 and 206 included, fails the asset; abort releases
                    // the connection without reading the body.
                    if (responseCode != HttpStatus.SC_OK) {
                        httpget.abort();
                        DebugLog.storageInfo(url + " failed to download. HttpResponse: " + responseCode);
                        batch.onFetchDone(url, path, -1);
                    } else {
                        try {
                            HttpEntity entity = response.getEntity();
                            responseStream = entity.getContent();
                            contentStream = responseStream;

                            // A gzip-encoded body is written decoded, so the file holds the plain
                            // bytes and later size checks compare against the decoded length.
                            if (isGzipEncoded(response)) {
                                contentStream = new GZIPInputStream(responseStream);
                            }

                            File file = new File(path);
                            // Opening the stream truncates any earlier file at the path, such as
                            // one that failed the size check.
                            outputStream = new FileOutputStream(file);
                            // Copies in 16384-byte chunks until read returns -1; the running total
                            // is used only in the log line.
                            byte buf[] = new byte[16384];
                            do {
                                int numread = contentStream.read(buf);
                                if (numread != -1) {
                                    read += numread;
                                    outputStream.write(buf, 0, numread);
                                } else {
                                    break;
                                }
                            } while (true);

                            outputStream.flush();
                            outputStream.close();
                            contentStream.close();
                            responseStream.close();

                            DebugLog.storageInfo("StorageManager.fetchDone("+url+", "+path+", "+read+")");
                            batch.onFetchDone(url, path, 0);
                            return;
                        } catch (Exception ex) {
                            DebugLog.storageError("Fetch failed for " + url, ex);
                            // a partial file would pass the size check of an asset sized 0
                            new File(path).delete();
                            batch.onFetchDone(url, path, -1);
                        }
                        // Reached only after an exception; the output stream is null when the
                        // file could not be created, and a content stream still null makes its
                        // close throw, which is swallowed here.
                        try {
                            if (outputStream != null) {
                                outputStream.flush();
                                outputStream.close();
                            }
                            contentStream.close();
                            responseStream.close();
                        } catch (Exception ex) {
                            // streams may not have been opened
                        }
                    }
                }
            }
        });

        DebugLog.storageInfo("StorageManager.fetch("+asset.url+", "+asset.path+")");
        return false;
    }

    @Override
    public synchronized String getKey() {
        String cacheDir = "";

        if (DeviceUtils.isExternalStorageMounted() &&
                context.getExternalCacheDir() != null) {
            cacheDir = context.getExternalCacheDir().toString() + "/.hide";
            File cacheFile = new File(cacheDir);
            cacheFile.mkdirs();
            DebugLog.storageInfo("StorageManager.baseDir(): "+cacheDir);
        }
        return cacheDir;
    }

    @Override
    public File getFile() {
        return new File(getKey());
    }

    @Override
    public void clear() {
        DebugLog.storageInfo("shutting down...");
        if (this.executor != null) {
            this.executor.shutdownNow();
        }
        instance = null;
    }

    @Override
    public void setListener(AssetBatch batch) {
        for(Asset asset: batch) {
            fetch(batch, asset);
            if (batch.isFailed()) {
                // bail out early once the batch has failed
                break;
            }
        }
    }
}
