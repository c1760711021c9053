/*
 * Keeps an ad manifest fresh by polling a server from a private looper thread and saving each
 * newly parsed copy to disk. execute starts the worker, which restores the stored manifest, hands
 * its ad source to the controller and posts the fetch task. Each run of that task posts the next
 * one, after the manifest TTL on success or after a growing delay on failure. fetchManifest POSTs
 * the session data, sends the last ETag as If-None-Match and parses the JSON reply; saveManifest
 * writes a temporary file and commitManifest renames it over the current one. The manifest, retry
 * counters and flags are shared between the worker and callers such as getSlots and release.
 */
package com.pelmevex.android.service.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.reporting.client.core.AnalyticsTracker;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.ad.Asset;
import com.pelmevex.android.service.ad.Creative;
import com.pelmevex.android.service.ad.Manifest;
import com.pelmevex.android.service.ad.SessionInfo;
import com.pelmevex.android.service.geo.GeoLookup;
import com.pelmevex.android.service.support.api.AdController;
import com.pelmevex.android.service.support.api.AdLoader;
import com.pelmevex.android.tracking.TrackerRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.InflaterInputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManifestLoader implements AdLoader
{
  /**
   * The context is kept for file and connectivity access; the session data is built from it once
   * and reused for every request.
   */
  public ManifestLoader(final Context context) {
    this.serverError = false;
    this.unavailableRetries = 0;
    this.failedRetries = 0;
    this.maxRetries = 5;
    this.postData = new SessionInfo(context);
    this.context = context;
    this.unavailableRetries = 0;
  }
  
  @Override
  public void setAdUrl(final String url) {
    this.serverUri = url;
    DebugLog.manifestInfo("server uri set to: " + url);
  }
  
  /**
   * Lazily creates one shared loader; the context from the first call is kept and later contexts
   * are ignored until release clears the instance.
   */
  public static synchronized AdLoader getInstance(final Context context) {
    if (ManifestLoader.instance == null) {
      ManifestLoader.instance = new ManifestLoader(context);
    }
    return ManifestLoader.instance;
  }
  
  public static synchronized AdLoader currentInstance() {
    return ManifestLoader.instance;
  }
  
  /**
   * Writes only the temporary .new file; the current manifest is replaced only when commitManifest
   * renames it, so a failed write leaves the stored copy untouched.
   */
  private void saveManifest(final Manifest config) throws IOException {
    final File dir = this.context.getDir("pelmevex", 0);
    final File f = new File(dir, "pelmevex.manifest.new");
    final ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(f));
    try {
      os.writeObject(config);
    }
    finally {
      os.close();
    }
  }
  
  private boolean hasStoredManifest() {
    final File dir = this.context.getDir("pelmevex", 0);
    return new File(dir, "pelmevex.manifest.current").exists();
  }
  
  /**
   * Returns null when no current file exists. A file that fails to open or deserialize is deleted
   * before the error is rethrown, so the next start finds no stored manifest.
   */
  private Manifest loadManifest() throws IOException, ClassNotFoundException {
    Manifest config = null;
    final File dir = this.context.getDir("pelmevex", 0);
    final File f = new File(dir, "pelmevex.manifest.current");
    ObjectInputStream is = null;
    try {
      if (f.exists()) {
        is = new ObjectInputStream(new FileInputStream(f));
        config = (Manifest) is.readObject();
      }
    }
    catch (Throwable t) {
      // an unreadable stored manifest is discarded
      f.delete();
      throw t;
    }
    finally {
      try {
        is.close();
      }
      catch (Throwable t2) {}
    }
    return config;
  }
  
  /**
   * Deletes each file in the cache directory that the current manifest does not list as an asset,
   * skipping the two manifest files. It runs after manifest is replaced, so a file named only by
   * the old manifest is removed while the new manifest's assets stay.
   */
  private void removeStaleFiles() {
    DebugLog.manifestInfo("reconciling assets in base path: " + this.baseDir);
    final File[] files = this.baseDir.listFiles();
    for (final File file : files) {
      final String name = this.fileName(file);
      
      
      if ((name == null)
          || ("pelmevex.manifest.current".equals(name))
          || ("pelmevex.manifest.new".equals(name))) {
        continue;
      }
      if (this.manifest.hasAsset(name)) {
        continue;
      }
      file.delete();
    }
  }
  
  private String fileName(final File path) {
    return path.getName();
  }
  
  /**
   * The rename is the commit step; if it fails, the old current file stays, the new copy remains
   * as .new, and the failure is only logged.
   */
  private void commitManifest() {
    final File dir = this.context.getDir("pelmevex", 0);
    final File tmpConfig = new File(dir, "pelmevex.manifest.new");
    final File config = new File(dir, "pelmevex.manifest.current");
    if (!tmpConfig.renameTo(config)) {
      DebugLog.manifestInfo("problem encountered attempting to rename new manifest to current");
    }
  }
  
  /**
   * Each run posts at most one successor on the worker handler, forming the polling loop; paths
   * that return without posting, and the malformed-URL catches, end polling.
   */
  private Runnable createFetchTask() {
    return new Runnable() {
      @Override
	public void run() {
        Manifest newManifest = null;
        if (!isNetworkAvailable()) {
        	// The delay grows linearly with the counter: the third offline check in a row waits 3
        	// × 20000 ms = 60 s. Once the counter reaches 1000, retrying stops, and the missing
        	// manifest is reported if the device never initialized.
        	ManifestLoader.this.unavailableRetries = ManifestLoader.this.unavailableRetries + 1;
          DebugLog.manifestInfo("internet unavailable. will retry in " + ManifestLoader.this.unavailableRetries * 20.0F + " seconds");
          if (ManifestLoader.this.unavailableRetries < 1000) {
            ManifestLoader.this.handler.postDelayed(ManifestLoader.this.createFetchTask(), ManifestLoader.this.unavailableRetries *20000 );
          } else if(!ManifestLoader.this.deviceInitialized.get()) {
            PelmeVexService.instance.reportError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
          } 
        }
        else {
          // The start time is stored negative, so adding the current time later gives elapsed
          // milliseconds; for example, a start at 1000 and an end at 3500 give 2.5 seconds.
          final long tassetsReconciled = -System.currentTimeMillis();
          try {
            // A URL set to the literal text "null" ends polling: the error and engine-started
            // events are sent and nothing is rescheduled.
            if(ManifestLoader.this.serverUri.compareTo("null") == 0) {
            	PelmeVexService.instance.reportError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
            	PelmeVexService.instance.sendEvent("engine-started", new Bundle());
            	 if (!ManifestLoader.this.deviceInitialized.getAndSet(true)) {
            	        PelmeVexService.instance.sendEvent("device-initialized", new Bundle());
            	      }
            	 return;
            	
            }
            newManifest = fetchManifest();
            DebugLog.manifestInfo("retrieved new manifest in " + (tassetsReconciled + System.currentTimeMillis()) / 1000.0f + "  seconds");
            if (newManifest == null){
            	// serverError is set by fetchManifest on a 404 or 5xx reply when no fresh stored
            	// copy exists. Up to maxRetries (5) retries then run at 20, 40 and so on up to 100
            	// s. Otherwise the null result keeps the current manifest and falls through to the
            	// normal TTL reschedule.
            	if(serverError && failedRetries < maxRetries){
            		failedRetries ++;
            		DebugLog.manifestInfo("Request Failed.Please ensure that you have entered correct base url and app id, if correct ignore. the service will make another request. The request will retry in " + ManifestLoader.this.failedRetries * 20.0F + " seconds");
            		ManifestLoader.this.handler.postDelayed(ManifestLoader.this.createFetchTask(), ManifestLoader.this.failedRetries * 20000 );
                    return;
            	}
            	DebugLog.manifestInfo("fetch new manifest returned null... keeping current version...");
            }	
            else if (newManifest.getAdSource() == null){
            	DebugLog.manifestInfo("invalid manifest received... ad_source null");
            	 PelmeVexService.instance.reportError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
            	 PelmeVexService.instance.sendEvent("engine-started", new Bundle());
            	 if (!ManifestLoader.this.deviceInitialized.getAndSet(true)) {
            	        PelmeVexService.instance.sendEvent("device-initialized", new Bundle());
            	      }
            	 unavailableRetries = 0;
                 failedRetries = 0;
                 // Reschedules using the rejected manifest's TTL and returns early, so the invalid
                 // manifest is neither saved nor activated; it is dropped before the finally block,
                 // which keeps the previous manifest and its ETag.
                 handler.postDelayed(createFetchTask(), newManifest.getTtl() * 1000L);
                 newManifest = null;
                 return;
            }
            else{
            	// The controller receives the ad source even when the manifest is unchanged, so
            	// its config is refreshed after every successful fetch.
            	adSource.setConfig(newManifest.getAdSource());
            	// Reference comparison: fetchManifest returns the current object on a 304 reply,
            	// or when a fresh stored copy covers a server error. So only a newly parsed
            	// manifest is saved, committed and tracked as "ext"; a reused one is tracked as
            	// "304".
            	if(newManifest != manifest){
            		saveManifest(newManifest);
            		commitManifest();	
            		DebugLog.manifestInfo("successfully committed creative manifest file");
            		manifest = newManifest;
            		TrackerRegistry.getInstance().trackEvent("OnInit", "", null);
                     TrackerRegistry.getInstance().trackEvent("OnManifestLoaded","ext", null);
                     TrackerRegistry.getInstance().trackEvent("OnTargeting", "", null);
            		removeStaleFiles();
            	}else{
            		TrackerRegistry.getInstance().trackEvent("OnInit", "", null);
                     TrackerRegistry.getInstance().trackEvent("OnManifestLoaded", "304", null);
                    TrackerRegistry.getInstance().trackEvent("OnTargeting", "", null);
            	}
            	// getAndSet makes device-initialized go out once per start; release clears the
            	// flag again.
            	if (!deviceInitialized.getAndSet(true)) {
            	        PelmeVexService.instance.sendEvent("device-initialized", new Bundle());
            	      }
            }
           
            // Success resets both retry counters, so the next failure run starts again at 20 s.
            ManifestLoader.this.unavailableRetries = 0;
            ManifestLoader.this.failedRetries = 0;
            // The next poll comes after the active manifest's TTL, read as seconds; for example, a
            // TTL of 300 schedules 300000 ms.
            ManifestLoader.this.handler.postDelayed(ManifestLoader.this.createFetchTask(), ManifestLoader.this.manifest.getTtl() * 1000L);
          }
          catch (IllegalStateException e) {
            // Malformed-URL errors are not retried: the error is reported, the device is marked
            // initialized and polling stops.
            DebugLog.manifestError("Malformed url", e);
            AnalyticsTracker.log("Manifest Failed"+Log.getStackTraceString(e), "info");
           
            PelmeVexService.instance.reportError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
            
            PelmeVexService.instance.sendEvent("engine-started", new Bundle());
        	 if (!ManifestLoader.this.deviceInitialized.getAndSet(true)) {
        	        PelmeVexService.instance.sendEvent("device-initialized", new Bundle());
        	      }
          }
          catch (URISyntaxException e2) {
            DebugLog.manifestError("URI Syntax", e2);
            AnalyticsTracker.log("Manifest Failed"+Log.getStackTraceString(e2), "info");
         
            PelmeVexService.instance.reportError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
            
            PelmeVexService.instance.sendEvent("engine-started", new Bundle());
            if (!ManifestLoader.this.deviceInitialized.getAndSet(true)) {
               PelmeVexService.instance.sendEvent("device-initialized", new Bundle());
            }
          }
          catch (Throwable t) {
        	  ManifestLoader.this.unavailableRetries = ManifestLoader.this.unavailableRetries + 1;
            AnalyticsTracker.log("Manifest Failed"+Log.getStackTraceString(t), "info");
            
            DebugLog.manifestError("problem encountered attempting fetch.  we will retry in " + ManifestLoader.this.unavailableRetries * 20.0F + " seconds", t);
            if (ManifestLoader.this.unavailableRetries < 1000) {
              ManifestLoader.this.handler.postDelayed(ManifestLoader.this.createFetchTask(), ManifestLoader.this.unavailableRetries * 20000);
            }
            else if(!ManifestLoader.this.deviceInitialized.get()){
            	  
            	PelmeVexService.instance.reportError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
               
              }
          }
          finally {
            // This runs on every path, early returns included, so a parsed manifest becomes
            // current even if saving it threw; a null result leaves the existing one.
            ManifestLoader.this.manifest = ((newManifest == null) ? ManifestLoader.this.manifest : newManifest);
          }
        }
      }
    };
  }
  
  /**
   * Picks the decoder for the body; both encodings are advertised in Accept-Encoding, and any
   * other value is read as-is.
   */
  private boolean isGzip(final HttpResponse response) {
    final Header contentEncoding = response.getFirstHeader("Content-Encoding");
    return contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip");
  }
  
  private boolean isDeflate(final HttpResponse response) {
    final Header contentEncoding = response.getFirstHeader("Content-Encoding");
    return contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("deflate");
  }
  
  /**
   * Loads trackers into a copy of the registry and swaps the copy in only after loading succeeds;
   * a missing trackers array or a load error leaves the current registry in place.
   */
  public void configureTrackers(final JSONObject source) {
    try {
      final JSONArray trackers = source.getJSONArray("trackers");
      final TrackerRegistry copy = TrackerRegistry.getCopy();
      copy.loadTrackers(trackers);
      TrackerRegistry.setInstance(copy);
    }
    catch (Exception e) {
      DebugLog.debug("TRACKERS", "problem encountered configuring tracker manager", e);
    }
  }
  
  /**
   * Returns the current manifest on a 304 reply or when a recent stored copy covers a server
   * error, null when a server error should be retried, and otherwise a new manifest parsed from
   * the body. Network, URI and JSON errors propagate to the fetch task.
   */
  @TargetApi(9)
public Manifest fetchManifest() throws Exception {
    Manifest newManifest = null;
    final BasicHttpParams params = new BasicHttpParams();
    // Waits up to 120 s to connect and up to 60 s between reads.
    HttpConnectionParams.setConnectionTimeout(params, 120000);
    HttpConnectionParams.setSoTimeout(params, 60000);
    final HttpClient httpClient = new DefaultHttpClient(params);
    final HttpPost postRequest = new HttpPost();
    postRequest.setHeader("Accept", "application/json; charset=UTF-8");
   
    postRequest.setHeader("Accept-Encoding", "gzip, deflate");
    postRequest.setHeader("Accept-Language", "en-US,en;q=0.8");
    postRequest.setHeader("User-Agent",PelmeVexService.getUserAgent());
    // The ETag from the last parsed response is kept in the manifest's application id and sent
    // back, so the server can answer 304.
    final String token = this.manifest.getApplicationId();
    if (token != null) {
      postRequest.setHeader(ManifestLoader.ifNoneMatchHeader, token);
    }
    
     postRequest.setURI(new URI(this.serverUri));
     String jsonPostData = buildPostData();
     postRequest.setEntity(new StringEntity(jsonPostData, "UTF-8"));
     
    try {
    final HttpResponse response = httpClient.execute(postRequest);

    
    final Header etag = response.getLastHeader(ManifestLoader.etagHeader);
    // Geo headers are read from every response before the status check, including 304 and error
    // replies.
    notifyResponseReceived(response);
    if (response.getStatusLine().getStatusCode() == 304) {
      DebugLog.manifestInfo("manifest not modified - returning current...");
      this.serverError = false;
      newManifest = this.manifest;
    }
    else{
    	// on server errors keep a recently stored manifest, otherwise signal a retry
    	if(response.getStatusLine().getStatusCode() == 404 || response.getStatusLine().getStatusCode() >= 500){
    		final File dir = this.context.getDir("pelmevex", 0);
    	    final File config = new File(dir, "pelmevex.manifest.current");
    	    
    	    if(config.exists()){
    	    	// A stored file younger than 1800000 ms (30 min) counts as good enough; for
    	    	// example, one written 10 minutes ago makes the error look like an unchanged
    	    	// manifest.
    	    	if((System.currentTimeMillis() - config.lastModified()) < 1800000){
    	    		this.serverError = false;
    	          newManifest = this.manifest;
    	          return newManifest;
    	    	}else if(failedRetries < maxRetries){
    	    		this.serverError = true;
    	    		return newManifest;
    	    	}
    	    }
    	    else if(failedRetries < maxRetries){
    	    	this.serverError = true;
    	    	return newManifest;
    	    }
    	}
    	// Reached on normal replies and also once failedRetries hits maxRetries, when an old or
    	// missing stored file no longer blocks parsing and the error body itself is parsed.
    	this.serverError = false;
    	final HttpEntity entity = response.getEntity();
        InputStream responseStream = null;
        if(isGzip(response))
            responseStream =new GZIPInputStream(entity.getContent());
        else if (isDeflate(response))
        	responseStream = new InflaterInputStream(entity.getContent());
        else
        	responseStream = entity.getContent();
        final BufferedReader rd = new BufferedReader(new InputStreamReader(responseStream));
        
      DebugLog.manifestInfo("using server manifest");
      
      final StringWriter writer = new StringWriter();
      final char[] buf = new char[4096];
      // Reads the whole decoded body into memory in 4096-char chunks until read returns -1.
      for (int read = rd.read(buf); read >= 0; read = rd.read(buf)) {
        writer.write(buf, 0, read);
      }
      rd.close();
      final String manifest = writer.toString();
      DebugLog.manifestInfo("retrieved manifest - " + manifest);
      newManifest = new Manifest();
      final JSONObject json = new JSONObject(manifest);
      newManifest.readJson(json);
      // When present, the ETag is stored as the application id for the next If-None-Match.
      if (etag != null) {
        newManifest.setApplicationId(etag.getValue());
      }
      configureTrackers(json);
    }
    
    return newManifest;
    }
    finally {
      // one client per fetch: its connections close with it
      httpClient.getConnectionManager().shutdown();
    }
  }
  
  /**
   * Serializes the shared session data, first refreshing the service session in it when a manifest
   * object exists.
   */
  private String buildPostData() {
     if(manifest != null) 
         postData.setSession(PelmeVexService.getSession());
    DebugLog.manifestInfo("getPostData - data =" + postData.toString());
    
      return postData.toString();

    }
    
  /**
   * Stops pending fetches, ends the worker's looper and clears the singleton; execute() on this
   * object can start a new worker afterwards.
   */
  @Override
  public void release() {
    ManifestLoader.this.started.set(false);
    ManifestLoader.this.deviceInitialized.set(false);
    this.handler.removeCallbacksAndMessages(null);
    this.handler.getLooper().quit();
    ManifestLoader.instance = null;
    this.unavailableRetries = 0;
    this.failedRetries = 0;
  }
  
  @Override
  public void execute() {
    // compareAndSet lets only the first call start a worker; later calls do nothing until release
    // resets started.
    if (this.started.compareAndSet(false, true)) {
      this.workerThread = new Thread(new Runnable() {
        @Override
	public void run() {
          Looper.prepare();
          // The handler binds to this thread's looper, so every fetch task, and every manifest
          // update it makes, runs on this one thread.
          ManifestLoader.this.handler = new Handler();
          Manifest previousManifest = null;
          // The stored copy is activated before the first fetch, so the controller and getSlots
          // have data offline, and its ETag can make the first request return 304.
          if (ManifestLoader.this.hasStoredManifest()) {
            try {
              previousManifest = ManifestLoader.this.loadManifest();
              ManifestLoader.this.adSource.setConfig(previousManifest.getAdSource());
            }
            catch (Throwable t) {
              DebugLog.manifestError("problem encountered loading stored manifest file", t);
            }
          }
          if (previousManifest == null) {
            DebugLog.manifestInfo("no former manifest to load or could not be read");
          }
          else {
            ManifestLoader.this.manifest = previousManifest;
            DebugLog.manifestInfo("persisted current manifest file read...");
          }
          ManifestLoader.this.handler.post(ManifestLoader.this.createFetchTask());
          Looper.loop();
        }
      });
      // A daemon thread at minimum priority never keeps the process alive and yields to other
      // threads.
      this.workerThread.setDaemon(true);
      this.workerThread.setPriority(1);
      this.workerThread.start();
    }
  }
  
  /**
   * Replaces the service's geo lookup with one built from this response's headers.
   */
  private void notifyResponseReceived(final HttpResponse response) {
    final GeoLookup geo = new GeoLookup();
    geo.parseGeoHeaders(response);
    PelmeVexService.setGeoLookup(geo);
  }
  
  @Override
  public void setSource(final String source) {
    this.postData.setApplicationId(source);
    DebugLog.manifestInfo("app id set to: " + source);
  }
  
  @Override
  public void setCacheFile(final File dataDir) {
    this.baseDir = dataDir;
  }
  
  @Override
  public void setController(final AdController controller) {
    this.adSource = controller;
  }
  
  /**
   * Accepts any Long.decode form; for example, "0x1F" gives 31 and "42" gives 42. Returns null
   * when the id cannot be parsed or is not in the current manifest.
   */
  @Override
  public Map<String, Asset> getSlots(final String creative) {
    Map<String, Asset> result = null;
    try {
      final Long id = Long.decode(creative);
      final Creative creativeMetadata = this.manifest.getCreativeById(id);
      if (creativeMetadata == null) {
        DebugLog.manifestInfo("could not find creative with id " + id + " in manifest");
      }
      else {
    	result = creativeMetadata.getAssets(this.manifest);
        
      }
    }
    catch (NumberFormatException t) {
      DebugLog.manifestError("invalid id format", t);
    }
    return result;
  }
  
  /**
   * True only when an active network reports itself connected; a null active network counts as
   * offline.
   */
  public boolean isNetworkAvailable() {
	    ConnectivityManager cm = 
	        (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

	    if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
	    return false;
	}

@Override
public Manifest getRequest() {
	return manifest;
}
  
  private static ManifestLoader instance;
  private static String sessionHeader = "MBX-Session";
  private static String ifNoneMatchHeader = "If-None-Match";
  private static String etagHeader = "ETag";
  static boolean debugEnabled = false;
  private String serverUri;
  private File baseDir;
  private Handler handler;
  private Thread workerThread;
  private AdController adSource;
  /**
   * Starts as an empty manifest and is replaced only by a stored or fetched one, so fetchManifest
   * can read an ETag even on the first request.
   */
  private Manifest manifest = new Manifest();
  final AtomicBoolean started = new AtomicBoolean(false);
  /**
   * Guards the one-time device-initialized event; set by the fetch task and cleared by release.
   */
  final AtomicBoolean deviceInitialized = new AtomicBoolean(false);
  /**
   * Set by fetchManifest and read by the fetch task to choose the short server-error retry.
   */
  private boolean serverError;
  private int unavailableRetries;
  private int failedRetries;
  private final int maxRetries;
  private final SessionInfo postData;
  private final Context context;
}
