/*
 * Runs the VAST video ad call. It builds the request URL from the ad's config, fetches the VAST
 * XML and follows wrapper redirects, and picks an MP4 media file. It then downloads the video and
 * the template assets, fills placeholders in the template HTML and marks the ad ready. run drives
 * these steps in order on one VastAd, which carries all intermediate state. The asset batch's
 * success callback calls enrichHtml, and its failure callback passes the ad to the next step. Any
 * exception in run is logged, reported and sent to the failure handler, which has to be set first.
 */
package com.pelmevex.android.ad;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.ad.AdCallParams;
import com.pelmevex.android.service.ad.AdTemplate;
import com.pelmevex.android.service.ad.MediationAd;
import com.pelmevex.android.service.ads.DebugLog;
import com.pelmevex.android.service.ads.MilOneAdSource;
import com.pelmevex.android.service.ads.QueryStringBuilder;
import com.pelmevex.android.service.support.api.AdCache;
import com.pelmevex.android.service.scripting.ScriptBridge;
import com.pelmevex.android.tracking.MacroRegistry;
import com.reporting.client.core.AnalyticsTracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VastWorkflow extends WorkflowBase
{
  /**
   * Set by parseDocument to the most recently parsed ad.
   */
  public static VastAd lastVastAd;
  /**
   * Called from run's catch block; without a prior setFailureHandler call, that block throws
   * NullPointerException.
   */
  private Completable failureHandler;
  /**
   * Once true, loadVast ignores a preloaded mediation response and fetches over HTTP; it is set
   * just before the first wrapper redirect is followed.
   */
  public boolean redirected = false;

  public VastWorkflow() {
    super("vast");
  }

  public AbstractAd run(final AbstractAd adBase, final HttpFetcher httpFetcher) {
    VastAd ad = (VastAd)adBase;
    try {
      QueryStringBuilder qb = ad.getQueryBuilder();
      applyServiceParams(ad, httpFetcher);
      applyKeywordOverrides(ad, qb);
      // Starts at iteration 1; when loadVast reaches an inline document, it stores the media URL,
      // duration and serialized XML on the ad.
      loadVast(qb.toUri(), ad, httpFetcher, 1);
      buildRequest(ad, httpFetcher);
      finishWithDefaults(ad, httpFetcher);
      // Needs the media URL set by parseDocument; if loadVast passed the ad on without parsing,
      // the URL is null, the split throws, and the catch below handles it.
      downloadMedia(ad, httpFetcher);
    } catch (Exception e) {
      DebugLog.serviceError("loadDone() failed", e);
      AnalyticsTracker.reportError(e, "critical", "");

      this.failureHandler.complete();
    }
    return ad;
  }

  private void finishWithDefaults(VastAd vastAd, HttpFetcher httpFetcher)
  {
    // Fills the line item, order and creative IDs with "0" before the ad's state is published to
    // the macro registry.
    vastAd.setLineItemName("0");
    vastAd.setOrderId("0");
    vastAd.setLineItemId("0");
    vastAd.setCrid("0");

    MacroRegistry.getInstance().putAdState(vastAd);
  }

  /**
   * Resolves the ad config through a MilOneAdSource to get the template HTML that enrichHtml later
   * fills in. It also looks up the zone's URL and appends the service's request parameters to it
   * as a query string.
   */
  private void buildRequest(VastAd vastAd, HttpFetcher httpFetcher) {
    MilOneAdSource source = new MilOneAdSource();
    source.setValue(vastAd.getConfig());
    String html = source.resolve(null, null);
    String url = source.lookup(vastAd.getZone(), vastAd.getZoneName());
    url = appendParams(url, PelmeVexService.getRequestParams());
    vastAd.setUrl(url);
    vastAd.setHtml(html);
  }

  private String appendParams(String url, Map<String, String> params)
  {
    String encodedParams = "";
    for (Iterator localIterator = params.entrySet().iterator(); localIterator.hasNext(); ) { Map.Entry entry = (Map.Entry)localIterator.next();
      try
      {
        String encodedValue = URLEncoder.encode((String)entry.getValue(), "UTF-8");
        encodedParams = encodedParams + (String)entry.getKey() + "=" + encodedValue + "&";
      }
      catch (UnsupportedEncodingException localUnsupportedEncodingException)
      {
      }
    }
    encodedParams = url + "?" + encodedParams;
    return encodedParams;
  }

  /**
   * Queues the video and every template asset into one AssetBatch under the cache directory, then
   * sets that batch as the cache's listener.
   */
  private void downloadMedia(final VastAd vastAd, final HttpFetcher httpFetcher) throws MalformedURLException {
    AdCache logger = httpFetcher.getLogger();
    String key = logger.getKey();
    // an empty cache directory means the external storage is not available
    if (key == "")
      fail(vastAd, httpFetcher, 10, "SD card is not available");
    else {
      Proceedable success = new Proceedable() {
        public void proceed() {
          DebugLog.info("workflow", "proceeding with enrichhtml vastworkflow!");
          VastWorkflow.this.enrichHtml(vastAd, httpFetcher);
        }
      };
      Proceedable onWorkflowFailed = new Proceedable() {
        public void proceed() {
          DebugLog.info("workflow", "workflowFailed, skip  enrichhtml!");
          VastWorkflow.this.runOrFail(vastAd, httpFetcher);
        }
      };
      AssetBatch assetBatch = new AssetBatch(success, onWorkflowFailed);

      String[] split = vastAd.getMediaUrl().split("/");
      // split drops trailing empty strings, so the length is zero only for a URL made of slashes
      // alone, such as "//"; any other URL, even an empty one, goes on.
      if (split.length < 1) {
        DebugLog.info("vast", "could not split media file url into parts");
        runOrFail(vastAd, httpFetcher);
      } else {
        // Maps the media URL to a relative path under the cache directory.
        String videoFileName = com.pelmevex.android.service.ad.Manifest.toAssetPath(vastAd.getMediaUrl());
        // Names longer than 160 characters are cut to their first 100 plus ".mp4", so a
        // 200-character name becomes 104 characters.
        if (videoFileName.length() > 160) {
          videoFileName = videoFileName.substring(0, 100) + ".mp4";
        }
        File videoFile = new File(key, videoFileName);
        vastAd.setVideoFile(videoFile);
        DebugLog.info("workflow", "videofile name is: " + videoFile.getAbsolutePath());
        assetBatch.addAsset(new Asset(vastAd.getMediaUrl(), videoFile.getAbsolutePath(), 0L));

        // The template is looked up in the fetched settings by the config's template ID; without
        // it there are no asset paths for the HTML, so the ad goes to the next step.
        Long templateId = vastAd.getConfig().getTemplateId();
        AdTemplate template = httpFetcher.getSettings().getRequest().getTemplateById(templateId);
        if (template == null) {
          DebugLog.info("vast", "could not find template for id " + templateId);
          AnalyticsTracker.reportMessage("VAST could not find template for id " + templateId);
          runOrFail(vastAd, httpFetcher);
        } else {
          List assets = template.getAssets();
          String assetPath;
          File file;
          if (assets != null) {
            for (Iterator localIterator = assets.iterator(); localIterator.hasNext(); ) { String asset = (String)localIterator.next();
              assetPath = com.pelmevex.android.service.ad.Manifest.toAssetPath(asset);
              file = new File(key, assetPath);
              vastAd.putParam(asset, "file://" + file.getAbsolutePath());
              assetBatch.addAsset(new Asset(asset, file.getAbsolutePath(), 0L));
            }
          }
          // The batch is attached only on this path; the earlier branches end the ad through fail
          // or runOrFail instead.
          logger.setListener(assetBatch);
        }
      }
    }
  }

  public void enrichHtml(VastAd vastAd, HttpFetcher httpFetcher) {
    DebugLog.info("vast", "performing enrich html step of the vast ad call process");

    // The ^ characters are escaped because replaceAll reads its first argument as a regex.
    String html = vastAd.getHtml().replaceAll("\\^#zone#\\^", vastAd.getZoneName());
    html = html.replaceAll("\\^#site#\\^", httpFetcher.getSettings().getRequest().getDeveloper().getSiteId());

    String videoFileName = vastAd.getVideoFile().getAbsolutePath();
    DebugLog.info("vast", "VideoFile Location: file://" + videoFileName);
    html = html.replaceAll("\\^#video#\\^", "file://" + videoFileName);
    // Literal replace, so '$' and '\' in the XML are inserted as they stand, unlike with
    // replaceAll.
    html = html.replace("^#xml_doc#^", vastAd.getXmlDoc());
    Map newParams = vastAd.getParams2();

    if (newParams != null) {
      Iterator entries = newParams.entrySet().iterator();
      while (true) {
        if (!entries.hasNext())
          break;
        Map.Entry thisEntry = (Map.Entry)entries.next();
        html = html.replace((String)thisEntry.getKey(), (String)thisEntry.getValue());
      }
    }

    // The injection marker is replaced with the bridge's encoding of false.
    html = html.replaceAll("<!--INJECT_JAVASCRIPT-->", ScriptBridge.getInstance().encodeBoolean(Boolean.valueOf(false)));

    vastAd.setBaseUrl(html);
    finishAd(vastAd, httpFetcher);
  }

  /**
   * Resolves each header value in turn: first the macro registry, then the ad's own macros, then
   * the literal value, with "%RAND%" first swapped for a random number. Empty literals are
   * dropped. "%abc" passes because only its first character is '%', while "%" alone is dropped
   * because it both starts and ends with '%'.
   */
  private void resolveMacros(Map<String, String> requestOverride, Map<String, String> paramList, AbstractAd ad)
  {
    for (Map.Entry<String, String> entry : paramList.entrySet())
    {
      String value = MacroRegistry.getInstance().getValue(entry.getValue());

      if (value != null) {
        requestOverride.put(entry.getKey(), value);
      } else {
        value = ad.getMacro(entry.getValue());

        if (value != null) {
          requestOverride.put(entry.getKey(), value);
        } else {
          String toMatch = (String)entry.getValue();

          if ("%RAND%".equals(toMatch)) {
            toMatch = MacroRegistry.randomNumber();
          }

          int len = toMatch.length();

          // values still wrapped in '%' are unresolved macros and are skipped
          if ((len != 0) && (
            (toMatch.charAt(0) != '%') || (toMatch.charAt(len - 1) != '%')))
          {
            requestOverride.put(entry.getKey(), toMatch);
          }
          else DebugLog.info("vast", "ignoring macro parameter value " + toMatch + " for key " + 
              (String)entry.getKey() + 
              " could not find match");
        }
      }
    }
  }

  /**
   * Fetches and parses one VAST document, then either follows a wrapper or finishes. In a wrapper
   * (VASTAdTagURL, else VASTAdTagURI), the Impression, Tracking and ClickTracking URLs are added
   * to the ad before the redirect is loaded with iteration + 1. An inline document gets the
   * collected URLs merged in and goes to parseDocument. An eighth document is fetched and parsed
   * but then passed to runOrFail.
   */
  public void loadVast(URI loadUrl, VastAd ad, HttpFetcher httpFetcher, int iteration)
    throws IOException, URISyntaxException, ParseException, ParserConfigurationException, TransformerException, SAXException
  {
    DebugLog.info("vast", "ad call url: " + loadUrl);

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // Rejects documents that carry a DOCTYPE declaration, which keeps entity declarations in
      // fetched XML from being processed.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException e) {
      // the platform parser does not support this feature
    }
    DocumentBuilder builder = factory.newDocumentBuilder();

    HashMap headerMap = new HashMap();
    if (ad.getConfig().getHeaders() != null) {
      // Header values go through the same macro resolution as request arguments, and unresolved
      // ones are left out of the request.
      resolveMacros(headerMap, ad.getConfig().getHeaders(), ad);
    }
    InputStream in;

    // a preloaded response is only used for the first, non-redirected mediation request
    if(ad.getConfig().getSourceType().equals("mediation") && !this.redirected && ad.getConfig().getInputStream()!=null){
      in = ad.getConfig().getInputStream();
    }else{
      in = httpFetcher.fetch(loadUrl, headerMap);
    }

    Document doc;
    try {
      doc = builder.parse(new InputSource(in));
    } finally {
      // Closes the stream even when parsing throws, including a preloaded mediation stream.
      in.close();
    }
    doc.getDocumentElement().normalize();
    // stop following wrapper redirects after seven levels
    if (iteration > 7) {
      runOrFail(ad, httpFetcher);
    } else {
      String redirectUrl = null;
      NodeList nodeList = doc.getElementsByTagName("VASTAdTagURL");
      if (nodeList.getLength() == 0)
        nodeList = doc.getElementsByTagName("VASTAdTagURI");
      if (nodeList.getLength() > 0)
      {
        // Only the first redirect element is followed, with surrounding whitespace trimmed.
        redirectUrl = nodeList.item(0).getTextContent().trim();

        if (redirectUrl == null) {
          runOrFail(ad, httpFetcher);
        }

        // Each wrapper's tracking URLs are saved on the ad, because only the final inline document
        // is parsed and stored.
        nodeList = doc.getElementsByTagName("Impression");
        for (int i = 0; i < nodeList.getLength(); i++) {
          Element el = (Element)nodeList.item(i);
          String value = getElementText(el);
          // getElementText returns the "" literal when there is no text, so this reference check
          // skips empty elements.
          if (value != "") {
            ad.addImpression(value);
          }
        }

        nodeList = doc.getElementsByTagName("Tracking");
        for (int i = 0; i < nodeList.getLength(); i++) {
          Element el = (Element)nodeList.item(i);
          String value = getElementText(el);
          // getAttribute gives an empty string when the event attribute is absent.
          String event = el.getAttribute("event");

          if (value != "") {
            ad.addTrackingEvent(event, value);
          }
        }

        nodeList = doc.getElementsByTagName("ClickTracking");
        for (int i = 0; i < nodeList.getLength(); i++) {
          Element el = (Element)nodeList.item(i);
          String value = getElementText(el);

          if (value != "") {
            ad.addClickTracking(value);
          }
        }
        // Set before recursing, so the next call fetches over HTTP instead of reusing the
        // preloaded stream.
        this.redirected = true;
        loadVast(new URI(redirectUrl), ad, httpFetcher, iteration + 1);
      }
      else
      {
        // Each collected impression is inserted before the current first Impression, so
        // impressions collected as A then B end up as B, A, then the document's own; without any
        // Impression element they are dropped.
        for (VastAd.Impression imp : ad.getImpressions()) {
          Element impression = doc.createElement("Impression");
          impression.appendChild(doc.createCDATASection(imp.getUrl()));
          NodeList impNode = doc.getElementsByTagName("Impression");
          if (impNode.getLength() > 0) {
            impNode.item(0).getParentNode().insertBefore(impression, impNode.item(0));
          }
        }

        // Tracking events follow the same rule and go in before the first Tracking element of the
        // document, in reverse order.
        for (VastAd.TrackingEvent imp : ad.getTrackingEvents()) {
          Element impression = doc.createElement("Tracking");
          impression.setAttribute("event", imp.getEvent());
          impression.appendChild(doc.createCDATASection(imp.getUrl()));
          NodeList impNode = doc.getElementsByTagName("Tracking");
          if (impNode.getLength() > 0) {
            impNode.item(0).getParentNode().insertBefore(impression, impNode.item(0));
          }
        }

        // Click trackings are appended at the end of the first VideoClicks element in collected
        // order; without one they are dropped.
        for (VastAd.ClickTracking imp : ad.getClickTrackings()) {
          Element clicktracking = doc.createElement("ClickTracking");
          clicktracking.appendChild(doc.createCDATASection(imp.getUrl()));
          NodeList impNode = doc.getElementsByTagName("VideoClicks");
          if (impNode.getLength() > 0) {
            impNode.item(0).appendChild(clicktracking);
          }
        }

        parseDocument(doc, ad);
      }
    }
  }

  /**
   * Reads the first Duration and converts it to seconds, picks the first MediaFile whose type
   * contains "mp4", and stores the document on the ad as single-line XML. A missing Duration or no
   * MP4 file throws RuntimeException, which run catches.
   */
  public void parseDocument(Document doc, VastAd ad) throws ParseException, TransformerException
  {
    NodeList mediaFiles = doc.getElementsByTagName("MediaFile");
    String mediaFileUrl = null;
    Node nDuration = doc.getElementsByTagName("Duration").item(0);
    if (nDuration == null) {
      throw new RuntimeException("no video duration!");
    }
    String duration = nDuration.getTextContent();
    // Parsing HH:mm:ss in UTC yields the time since the epoch, so "00:01:30" gives 90000 ms, that
    // is 90 seconds.
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date date = sdf.parse(duration);

    // the HH:mm:ss value in seconds
    int seconds = (int)(date.getTime() / 1000L);
    ad.setDuration(Integer.toString(seconds));
    DebugLog.workflowInfo("Duration = " + Integer.toString(seconds));

    List listOfMP4 = new ArrayList();
    Element el;
    for (int i = 0; i < mediaFiles.getLength(); i++) {
      el = (Element)mediaFiles.item(i);

      // "video/mp4" matches; the URL is stripped of control characters and anything outside
      // printable ASCII, such as line breaks around CDATA, and then trimmed.
      if (el.getAttribute("type").contains("mp4")) {
        listOfMP4.add(new String(el.getTextContent().toString().replaceAll("\\p{Cntrl}", "").replaceAll("[^\\p{Print}]", "").trim()));
      }
    }
    if (listOfMP4.size() == 0) {
      throw new RuntimeException("no video found!");
    }
    if (listOfMP4.get(0) == null) {
      throw new RuntimeException("no video found!");
    }
    mediaFileUrl = (String)listOfMP4.get(0);

    ad.setMediaUrl(mediaFileUrl);

    // Writes the document without indentation or an XML declaration, and line breaks are removed,
    // leaving one line that enrichHtml inserts into the HTML.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty("indent", "no");
    transformer.setOutputProperty("method", "xml");
    transformer.setOutputProperty("omit-xml-declaration", "yes");
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(doc), new StreamResult(writer));
    String output = writer.getBuffer().toString().replaceAll("\n|\r", "");
    ad.setXmlDoc(output);
    lastVastAd = ad;
  }

  /**
   * Adds each configured request argument to the query builder, resolved as in resolveMacros. It
   * then adds every parameter of each additional param group after the macro registry's
   * replaceMacros, skipping null results. A null config only logs a warning.
   */
  public void applyKeywordOverrides(VastAd ad, QueryStringBuilder builder) {
    com.pelmevex.android.service.ad.VastAd source = ad.getConfig();

    if (source == null) {
      DebugLog.info("vast", "warn... cannot map additional vast request args source is null");
    }
    else {
      for (Map.Entry entry : source.getRequestArgs().entrySet()) {
        String value = MacroRegistry.getInstance().getValue((String)entry.getValue());
        DebugLog.workflowInfo("VastWorkflow pair =" + (String)entry.getKey() + 
          "=" + entry.getValue());

        if (value != null) {
          builder.addParam((String)entry.getKey(), value);
        } else {
          value = ad.getMacro((String)entry.getValue());

          if (value != null) {
            builder.addParam((String)entry.getKey(), value);
          } else {
            String toMatch = (String)entry.getValue();

            if ("%RAND%".equals(toMatch)) {
              toMatch = MacroRegistry.randomNumber();
            }

            int len = toMatch.length();

            if ((len != 0) && (
              (toMatch.charAt(0) != '%') || (toMatch.charAt(len - 1) != '%'))) {
              builder.addParam((String)entry.getKey(), toMatch);
            }
            else {
              DebugLog.info("vast", "ignoring macro parameter value " + toMatch + " for key " + 
                (String)entry.getKey() + 
                " could not find match");
            }
          }
        }
      }
      for (Map.Entry mappingPair : source.getAdditionalParams().entrySet()) {
        AdCallParams acp = (AdCallParams)mappingPair.getValue();

        for (Map.Entry macroPair : acp.getParams().entrySet()) {
          String macroKey = (String)macroPair.getKey();
          String macroValue = MacroRegistry.getInstance().replaceMacros((String)macroPair.getValue());
          if (macroValue != null){
            builder.addParam(macroKey, macroValue);
          }
        }
      }
      DebugLog.workflowInfo("VastWorkflow VastWorkflow_setVastKeywordOverrides finishing setKeyVastOverrides");
    }
  }

  /**
   * Sets the builder's base URL to the config's ad call URI; run calls this before
   * applyKeywordOverrides adds arguments.
   */
  public void applyServiceParams(VastAd ad, HttpFetcher httpFetcher) {
    QueryStringBuilder b = ad.getQueryBuilder();
    b.setBaseUrl(ad.getConfig().getAdCallUri());
  }

  public static String getElementText(Element el)
  {
    NodeList nl = el.getChildNodes();
    String data = "";

    for (int i = 0; i < nl.getLength(); ++i) {
      if ((nl.item(i) instanceof CharacterData)) {
        CharacterData child = (CharacterData)nl.item(i);

        data = child.getData();
        if ((data != null) && (data.trim().length() > 0)) {
          return child.getData();
        }

      }

    }

    return "";
  }

  /**
   * Runs only the fetch-and-parse part of the workflow on the given URL, starting at iteration 1,
   * and returns the same ad cast to VastAd.
   */
  public VastAd load(String url, AbstractAd ad, HttpFetcher fetcher) throws IOException, URISyntaxException, ParseException, ParserConfigurationException, TransformerException, SAXException
  {
    VastAd vastAd = (VastAd)ad;
    URI uri = new URI(url);
    loadVast(uri, vastAd, fetcher, 1);
    return vastAd;
  }

  public void setFailureHandler(Completable callback) {
    this.failureHandler = callback;
  }
}
