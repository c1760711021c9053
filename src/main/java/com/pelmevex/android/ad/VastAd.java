/*
 * Holds the state of one VAST video ad as the workflow fills it in: the query builder for the ad
 * call, the serialized final VAST XML, the chosen media URL, the duration in seconds as text, the
 * local video file, template asset parameters, and the impression, tracking and click-tracking
 * URLs gathered from wrapper responses. The constructor starts the lists and the map empty, so the
 * add and put methods can be called at once. The getters return the live collections, so callers
 * see later additions.
 */
package com.pelmevex.android.ad;

import com.pelmevex.android.service.ad.MediationAd;
import com.pelmevex.android.service.ads.QueryStringBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VastAd extends AbstractAd
{
  /**
   * Per-ad builder; VastWorkflow sets its base URL and adds request arguments to it before calling
   * toUri.
   */
  private final QueryStringBuilder queryBuilder = new UrlQueryBuilder();

  public final AtomicInteger requestCounter = new AtomicInteger(0);
  private String xmlDoc;
  private String mediaUrl;
  private String duration;
  private File videoFile;
  private Map<String, String> params;
  private com.pelmevex.android.service.ad.VastAd config;
  private List<Impression> impressions;
  private List<TrackingEvent> trackingEvents;
  private List<ClickTracking> clickTrackings;

  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }

  public VastAd(AdConfig adConfig)
  {
    super(adConfig, "vast");

    xmlDoc = null;
    mediaUrl = null;
    duration = null;
    videoFile = null;
    this.params = new HashMap();
    this.config = null;
    this.impressions = new ArrayList();
    this.trackingEvents = new ArrayList();
    this.clickTrackings = new ArrayList();
  }

  public String getType()
  {
    return this.baseUrl;
  }

  public String getXmlDoc()
  {
    return this.xmlDoc;
  }

  public String getMediaUrl()
  {
    return this.mediaUrl;
  }

  public void setXmlDoc(String xmlDoc)
  {
    this.xmlDoc = xmlDoc;
  }

  public void setMediaUrl(String mediaUrl)
  {
    this.mediaUrl = mediaUrl;
  }

  public QueryStringBuilder getQueryBuilder()
  {
    return this.queryBuilder;
  }

  /**
   * Casts the inherited handler to the service-side VAST config, so a handler of any other type
   * throws ClassCastException here.
   */
  public com.pelmevex.android.service.ad.VastAd getConfig() {
    return ((com.pelmevex.android.service.ad.VastAd)getHandler());
  }

  public void putParam(String key, String value) {
    this.params.put(key, value);
  }

  /**
   * Returns the live map, so later putParam calls show up in it.
   */
  public Map<String, String> getParams2() {
    return this.params;
  }

  public void setVideoFile(File file)
  {
    this.videoFile = file;
  }

  public File getVideoFile()
  {
    return this.videoFile;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public String getDuration() {
    return this.duration;
  }

  public void addImpression(String url)
  {
    this.impressions.add(new Impression(url));
  }
  /**
   * Live list; loadVast adds to it at each wrapper and later inserts its entries before the first
   * Impression element of the final document.
   */
  public List<Impression> getImpressions() {
    return this.impressions;
  }
  public void addTrackingEvent(String event, String url) {
    this.trackingEvents.add(new TrackingEvent(event, url));
  }

  public List<TrackingEvent> getTrackingEvents() {
    return this.trackingEvents;
  }

  public void addClickTracking(String url) {
    this.clickTrackings.add(new ClickTracking(url));
  }

  public List<ClickTracking> getClickTrackings() {
    return this.clickTrackings;
  }

  public class ClickTracking
  {
    private String url;

    public ClickTracking(String url)
    {
      this.url = url;
    }

    public String getUrl() {
      return this.url;
    }
  }

  public class TrackingEvent
  {
    private String event;
    private String url;

    public TrackingEvent(String event, String url)
    {
      this.event = event;
      this.url = url;
    }
    public String getEvent() {
      return this.event; } 
      public String getUrl(){
      return this.url;
    }
  }

  public class Impression
  {
    private String url;

    public Impression(String url)
    {
      this.url = url;
    }

    public String getUrl() {
      return this.url;
    }
  }
}
