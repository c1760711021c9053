/*
 * Keeps a local record of shown ads and a post counter in one JSON profile, and from time to time
 * posts device details together with those ads to a profile endpoint. The profile is stored in the
 * app cache as a Java-serialized JSON string and mirrored in a static cachedProfile shared by all
 * instances, which readProfile fills once and writeProfile replaces after each successful write.
 * addAd appends records; sendIfDue asks shouldPost whether enough ads have built up, builds the
 * payload with buildFullProfile and hands it to sendProfile, which posts on the
 * BackgroundDispatcher handler thread and then bumps the count and drops the ads it sent. addAd,
 * sendIfDue and the post-send cleanup hold the UserProfile class lock.
 */
package com.pelmevex.android.service.ads;

import android.content.Context;
import android.os.Build;

import com.pelmevex.android.service.PelmeVexService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    private static String osName = "Android";
    /**
     * Device values are read and passed through encodeParam once, when the class loads, and reused
     * by every profile.
     */
    private static String osVersion = BackgroundDispatcher.encodeParam(Build.VERSION.RELEASE);
    private static String deviceModel = BackgroundDispatcher.encodeParam(Build.MODEL);
    private static String carrier = BackgroundDispatcher.encodeParam(PelmeVexService.getCarrier());
    private static String connectionType = BackgroundDispatcher.encodeParam(PelmeVexService.getConnectionType());
    private static String language = BackgroundDispatcher.encodeParam(Locale.getDefault().getLanguage());
    private static String manufacturer = BackgroundDispatcher.encodeParam(Build.MANUFACTURER);

    private static String sdkVersion = "1.8.0";
    /**
     * These ids are read once at class load; values those getters return later do not reach the
     * profile.
     */
    private static String appId = PelmeVexService.getAppId();
    private static String sessionId = PelmeVexService.getSessionId();
    private static String guid = PelmeVexService.getGuid();

    /**
     * Only these record keys are merged into the posted profile; each record's ts is left out.
     */
    private final HashSet<String> mergeKeys = new HashSet<String>(Arrays.asList("li", "cr", "ord", "zone"));

    private Context context;
    /**
     * readProfile returns this same object, so callers edit the cached profile in place before
     * writing it.
     */
    private static JSONObject cachedProfile = null;

    private static long currentTimeSeconds() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Epoch seconds; the UTC zone does not change the value, since epoch milliseconds do not
        // depend on a zone.
        return cal.getTimeInMillis() / 1000l;
    }

    private File getProfileFile() {
        String fileName = ".upap.profiles.example.mprofiles";
        File dir = context.getCacheDir();
        dir.mkdirs();
        return new File(dir, fileName);
    }

    /**
     * Reads the file only while no cached copy exists; a read or parse error logs, deletes the
     * file and falls back to an empty profile, so a corrupt file is dropped rather than read
     * again.
     */
    private JSONObject readProfile(File profile) {
        if (profile.exists() && cachedProfile==null) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(profile);
                ObjectInputStream objectStream = new ObjectInputStream(inputStream);
                String jsonText = (String)objectStream.readObject();
                objectStream.close();
                cachedProfile = new JSONObject(jsonText);
            } catch (Exception e) {
                DebugLog.trackerError("Error reading user profiles", e);
                try {
                    inputStream.close();
                } catch (Exception closeError) {
                    // the stream may not have been opened
                }
                profile.delete();
            }
        }
        if (cachedProfile == null) {
            cachedProfile = new JSONObject();
        }
        return cachedProfile;

    }

    /**
     * The cache is replaced only after a successful write; since the object passed in is normally
     * the cached one from readProfile, its in-memory edits remain even when the write fails.
     */
    private boolean writeProfile(JSONObject profile) {
        boolean result = true;
        File file = getProfileFile();
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                result = false;
            }
        }

        if (result) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(profile.toString());
                oos.close();
                fos.close();
            } catch (FileNotFoundException e) {
                DebugLog.trackerError("Error writing attribution", e);
                result = false;
            } catch (IOException e) {
                DebugLog.trackerError("Error writing attribution", e);
                try {
                    fos.close();
                } catch (Exception closeError) {
                    // the stream may not have been opened
                }
                result = false;
            }
        }
        if (result) {
            cachedProfile = profile;
        }

        return result;
    }

    /**
     * An empty profile gives a fresh empty array; a non-empty profile without an ads key, such as
     * one holding only postCount, gives null after logging.
     */
    public JSONArray getAds() {
        File file = getProfileFile();
        JSONObject json = readProfile(file);
        JSONArray result = null;

        if (json.length() == 0) {
            result = new JSONArray();
        } else {
            try {
                result = json.getJSONArray("ads");
            } catch (JSONException e) {
                DebugLog.trackerError("Failed gettig ads", e);
            }
        }

        return result;
    }

    public void setAds(JSONArray ads) {
        File file = getProfileFile();
        JSONObject json = readProfile(file);

        try {
            json.putOpt("ads", ads);
        } catch (JSONException e) {
            DebugLog.trackerError("Failed setting ads", e);

        }
        writeProfile(json);
    }

    /**
     * putOpt skips null values, so a null zone, ord, li or cr leaves that key out of the record;
     * ts is always set. The read, append and write run as one step under the class lock, so the
     * post cleanup, which takes the same lock, cannot drop the new record.
     */
    public void addAd(String zone, String ord, String li, String cr) {
        synchronized (UserProfile.class) {
            JSONArray ads = getAds();
            JSONObject adRecord = new JSONObject();

            try {
                adRecord.putOpt("zone", zone);
                adRecord.putOpt("ord", ord);
                adRecord.putOpt("li", li);
                adRecord.putOpt("cr", cr);
                adRecord.put("ts", currentTimeSeconds());
            } catch (JSONException e) {
                DebugLog.trackerError("Failed setting ad Record", e);
            }

            ads.put(adRecord);
            setAds(ads);
        }
    }

    /**
     * Returns Long.MAX_VALUE for an empty array; for ts values 100 and 50 it returns 50. A record
     * whose ts cannot be read reuses the previous record's value, or 0 when it is the first.
     */
    public static Long getEarliestTimestamp(JSONArray ads) {
        Long result = Long.MAX_VALUE;
        long ts = 0L;
        for (int i = 0; i < ads.length(); i++) {
            try {
                ts = ads.getJSONObject(i).getLong("ts");
            } catch (JSONException e) {
                DebugLog.trackerError("Failed setting timestamp", e);
            }
            if (result > ts) {
                result = ts;
            }
        }

        return result;
    }

    public void clearAds() {
        setAds(new JSONArray());
    }

    /**
     * Returns 0 when the profile has never recorded a post.
     */
    public int getPostCount() {
        File file = getProfileFile();
        JSONObject json = readProfile(file);

        int result = 0;
        try {
            if (json.has("postCount")) {
                result = json.getInt("postCount");
            }
        } catch (JSONException e) {
            DebugLog.trackerError("Failed gettig post count", e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts at 1 when the key is missing, so 0 posts becomes 1, and writes the profile right
     * away.
     */
    public void incrementPostCount() {
        File file = getProfileFile();
        JSONObject json = readProfile(file);

        int result = 1;
        try {
            if (json.has("postCount")) {
                result = json.getInt("postCount") + 1;
            }
            json.put("postCount", result);
            writeProfile(json);
        } catch (JSONException e) {
            DebugLog.trackerError("Failed incrementing post count", e);
            e.printStackTrace();
        }
    }

    /**
     * Device fields go under info, and the SDK version, app id, session and guid go at the top
     * level; putOpt drops any that are null.
     */
    public JSONObject buildProfile() {
        JSONObject json = new JSONObject();
        JSONObject info = new JSONObject();
        try {
            info.putOpt("sname", this.osName);
            info.putOpt("sv", this.osVersion);
            info.putOpt("model", this.deviceModel);
            info.putOpt("car", this.carrier);
            info.putOpt("con", this.connectionType);
            info.putOpt("lang", this.language);
            info.putOpt("man", this.manufacturer);
            json.putOpt("info", info);
            json.putOpt("v", this.sdkVersion);
            json.putOpt("app", this.appId);
            json.putOpt("sess", this.sessionId);
            json.putOpt("guid", this.guid);
        } catch (JSONException e) {
            DebugLog.trackerError("Failed to create UserProfile", e);
        }
        return json;
    }

    /**
     * Turns the records into one array per merge key holding its distinct values, e.g. records
     * {zone:a, li:1} and {zone:a, li:2} give zone [a] and li [1, 2]. Values match only when class
     * and equals both agree, so the string 1 and the number 1 are both kept. The first unreadable
     * record ends the loop, and a key already in json that is not an array skips that value.
     */
    public JSONObject mergeAdRecords(JSONObject json, JSONArray adRecords, HashSet<String> mergeKeys) {
        Iterator<String> keyIterator;
        for(int i = 0; i < adRecords.length(); i++) {
            JSONObject adRecord;
            try {
                adRecord = adRecords.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
            keyIterator = adRecord.keys();
            while(keyIterator.hasNext()) {
                String key = keyIterator.next();
                if (mergeKeys.contains(key)) {
                    try {
                        JSONArray adRecordValues;
                        if (json.has(key)) {
                            adRecordValues = json.getJSONArray(key);
                        } else {
                            adRecordValues = new JSONArray();
                            json.put(key, adRecordValues);
                        }
                        Object newValue = adRecord.get(key);
                        boolean isUnique = true;
                        for (int j = 0; j < adRecordValues.length(); j++) {
                            Object compare = adRecordValues.opt(j);
                            if (compare.getClass().equals(newValue.getClass()) && compare.equals(newValue)) {
                                isUnique = false;
                                break;
                            }
                        }
                        if (isUnique) {
                            adRecordValues.put(newValue);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return json;
    }

    /**
     * Builds the payload sent by sendIfDue: the base profile, the merged ad fields and the current
     * time in seconds under ts.
     */
    public JSONObject buildFullProfile() {
        JSONObject json = buildProfile();
        JSONArray ads = getAds();

        json = mergeAdRecords(json, ads, mergeKeys);

        try {
            json.putOpt("ts", currentTimeSeconds());
        } catch (JSONException e) {
            DebugLog.trackerError("Failed adding time stamp to user profile", e);
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Stale means more than 86400 seconds (one day) old: ts 1000 turns stale once now reaches
     * 87401. For Long.MAX_VALUE, from an empty ad list, the sum wraps to a negative number and
     * counts as stale.
     */
    public static boolean isStale(long ts) {
        long age = (86400l + ts);
        return (age < currentTimeSeconds());
    }

    /**
     * The first post goes out as soon as one ad exists. After that the earliest ad must be over a
     * day old and there must be at least 5 ads after one post, or at least 10 after two or more;
     * e.g. post count 2 with 10 ads, the oldest two days old, posts, while 9 ads would not.
     */
    public boolean shouldPost() {
        JSONArray ads = getAds();
        int postCount = getPostCount();
        int adCount = ads.length();

        boolean result = ((postCount == 0) && (adCount != 0));
        if (!result) {
            long ts = getEarliestTimestamp(ads);
            result = isStale(ts);
            if (result) {
                result = ((postCount == 1 && adCount >= 5) || (postCount >1 && adCount >= 10));
            }
        }
        return result;
    }

    public void sendIfDue() {
        synchronized (UserProfile.class) {
            if (shouldPost()) {
                final String protocol = "https";
                if (protocol.equals("https")) {
                    // The endpoint can be replaced through the pelmevex.profile.url system
                    // property; otherwise the built-in default is used.
                    String url = System.getProperty("pelmevex.profile.url", "https://ap.profiles.example/mprofiles");
                    JSONObject profile = buildFullProfile();
                    sendProfile(url, profile);
                }
            }
        }
    }

    public void sendProfile(final String endpoint, final JSONObject profile) {
        // Counted before the post runs, so the cleanup removes as many records as were sent even
        // when more are added meanwhile.
        final int sent = getAds().length();
        synchronized (BackgroundDispatcher.lock) {
            // Waits once, up to 5000 ms, for the dispatcher handler to be set, releasing the lock
            // while waiting; if it is still null or the wait is interrupted, nothing is sent and
            // no cleanup runs.
            if (BackgroundDispatcher.handler == null) {
                DebugLog.trackerInfo("dispatcher thread has not been setup yet! we will wait at most 5000 millis");
                try {
                    BackgroundDispatcher.lock.wait(5000L);
                } catch (InterruptedException e1) {
                    DebugLog.trackerInfo("we were interrupted while waiting for dispatcher to become ready");
                    return;
                }
            }
            if (BackgroundDispatcher.handler == null) {
                DebugLog.trackerInfo("dispatcher thread has not been setup after waiting 5000 millis. cannot send UserProfile");
                return;
            }
        }

        BackgroundDispatcher.handler.post(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                DataOutputStream wr = null;

                DebugLog.trackerInfo("Sending UserProfile " + profile.toString());
                URL u = null;
                try {
                    u = new URL(endpoint);
                } catch (MalformedURLException e) {
                    DebugLog.trackerError("Failed to parse URL: " + endpoint, e);
                    return;
                }

                try {
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setDoOutput(true);
                    // Connect and read each time out after 240000 ms (4 minutes); the body is the
                    // profile JSON encoded as UTF-8.
                    conn.setConnectTimeout(240000);
                    conn.setReadTimeout(240000);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("User-Agent", PelmeVexService.getUserAgent());
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.connect();

                    wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(profile.toString().getBytes("UTF-8"));
                    wr.flush();
                    wr.close();

                    // Reading the response code completes the exchange; the code is only logged
                    // and does not change what the cleanup does.
                    DebugLog.trackerInfo("UserProfile Response: " + conn.getResponseCode());
                } catch (Exception e) {
                    try {
                        wr.flush();
                        wr.close();
                    } catch (Exception closeError) {
                        // the stream may not have been opened
                    }
                    DebugLog.trackerError("Failed to complete UserProfile", e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // Runs whether the post succeeded or failed, so the ads sent are discarded and
                    // the count advances even after a network error; ads added since are kept.
                    synchronized (UserProfile.class) {
                        incrementPostCount();
                        JSONArray ads = getAds();
                        // E.g. 3 ads sent and 2 added meanwhile leave 5; removing index 0 three
                        // times drops the 3 oldest and keeps the 2 new ones.
                        for (int i = 0; i < sent; i++) {
                            ads.remove(0);
                        }
                        setAds(ads);
                    }
                }
            }
        });
    }


    /**
     * The context supplies the cache directory that holds the profile file.
     */
    public UserProfile(Context ctx) {
        this.context = ctx;
    }
}
