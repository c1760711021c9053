/*
 * Turns a loaded ad's HTML into a local page ready to show. run pulls ids from the HTML by regex,
 * optionally loads VAST to rewrite the video settings, sets ids and macros, applies manifest
 * targeting for the product and queues the creative's assets in an AssetBatch handed to the cache.
 * When every asset succeeds, finalizeHtml points the HTML at the local files and calls finishAd;
 * failures go to runOrFail. The vastState field carries the VAST result from run into
 * downloadAssets and is reset on each run.
 */
package com.pelmevex.android.ad;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import com.pelmevex.android.PelmeVexSdk;
import com.pelmevex.android.service.ad.Manifest;
import com.pelmevex.android.service.ad.ProductVariables;
import com.pelmevex.android.service.ads.DebugLog;
import com.pelmevex.android.service.ads.ManifestLoader;
import com.pelmevex.android.service.scripting.ScriptBridge;
import com.pelmevex.android.service.support.api.AdCache;
import com.pelmevex.android.service.support.api.AdLoader;
import com.pelmevex.android.service.support.util.DeviceUtils;
import com.pelmevex.android.tracking.MacroRegistry;

public class PelmeVexWorkflow extends WorkflowBase {
	
	private VastAd vastState = null;

	public PelmeVexWorkflow() {
		super("pelmevex");
	}

	@Override
	public AbstractAd run(AbstractAd adState, final HttpFetcher fetcher) {
		final PelmeVexAd ad = (PelmeVexAd) adState;

		String product = null;
		try {
			String adHtml = ad.getHtml();
			String adURL = ad.getUrlForDisplay();

			String creativeId = HttpFetcher.matchGroup(adHtml,
					"<html\\s*id=\"(.*)\"\\s*>", 1);
			// Needs exactly one whitespace on each side of the equals sign: Config.video.vast =
			// "V"; yields V.
			String vastURL = HttpFetcher.matchGroup(adHtml,
					"Config\\.video\\.vast\\s=\\s\"(.*)\";", 1);
			String mad = HttpFetcher.matchGroup(adHtml,
					"advertiserID\"\\s*:\\s*\"(.*?)\"", 1);
			
			// Without a creative id no assets can be looked up, so the ad goes straight to
			// runOrFail.
			if (creativeId == null) {
				DebugLog.serviceInfo("could not extract creative id from url: "
						+ adURL);
				DebugLog.serviceInfo("html: " + adHtml);
				runOrFail(ad, fetcher);
				return ad;
			}

			vastState = null;
			if (vastURL != null && !vastURL.isEmpty()) {
				com.pelmevex.android.service.ad.VastAd value = new com.pelmevex.android.service.ad.VastAd();
				value.setAdCallUri(vastURL);
				
				AbstractAd vastAd = AdFactory.getInstance()
						.createVastAd(
								ad.getZoneFactory());
				vastAd.setHtml(adHtml);
				vastAd.setHandler(value);
				
				VastWorkflow w = new VastWorkflow();
				// The media URL replaces the quoted mp4 value and the duration the duration value;
				// if either is missing, runOrFail is called but run continues.
				vastState = w.load(vastURL, vastAd, fetcher);
				if (vastState.getMediaUrl() != null) {
					adHtml = adHtml.replaceAll(
							"Config\\.video\\.mp4\\s*=\\s*\"(.*)\";",
							"Config.video.mp4 = \"" + vastState.getMediaUrl()
									+ "\";");
					DebugLog.workflowInfo("vast video = "
							+ "Config.video.mp4 = \"" + vastState.getMediaUrl()
							+ "\";");
				} else {
					runOrFail(ad, fetcher);
				}

				if (vastState.getDuration() != null) {
					String duration = vastState.getDuration();
					adHtml = adHtml.replaceAll(
							"Config\\.video\\.duration\\s*=\\s*\"(.*)\";",
							"Config.video.duration = \"" + duration + "\";");
					DebugLog.workflowInfo("vast duration = "
							+ "Config.video.duration = \"" + duration + "\";");
				} else {
					runOrFail(ad, fetcher);
				}
			}

			DebugLog.workflowInfo("mbset = " + Arrays.toString(adURL.split("/")));
			DebugLog.workflowInfo("mbzone = " + ad.getZoneName());

			final String adunit = ad.getZoneName();
			// Both setters write the %CRID% macro, here with the same value.
			ad.setCreativeId(creativeId);
			ad.setCrid(creativeId);
			// Lazy groups stop at the first closing quote after each key.
			String orderId = HttpFetcher.matchGroup(adHtml,
					"euui\"\\s*:\\s*\"(.*?)\"", 1);
			ad.setOrderId(orderId);

			String lineItemId = HttpFetcher.matchGroup(adHtml,
					"adid\"\\s*:\\s*\"(.*?)\"", 1);
			ad.setLineItemId(lineItemId);
			ad.setLineItemName(mad);
			MacroRegistry.getInstance().putAdState(ad);

			// For "product_type": "video", the text from the colon is : "video", and characters 3
			// up to one before the comma give video; a match at index 0 counts as not found.
			int start = adHtml.indexOf("product_type");
			if (start > 0) {

				String temp = adHtml.substring(start);
				temp = temp.substring(temp.indexOf(":"));
				product = temp.substring(3, temp.indexOf(",") - 1);
			}

			if (product == null || product.length() < 1) {
				DebugLog.serviceInfo("could not extract product from htlm: "
						+ adHtml);
				runOrFail(ad, fetcher);
				return ad;
			}

			applyAdTargeting(product, adunit);
			// look up the assets of the creative
			Map<String, com.pelmevex.android.service.ad.Asset> slots = fetcher.getSettings().getSlots(
					creativeId);

			// A null slot map means the creative's assets are unknown; it is reported and the ad
			// fails.
			if (slots == null) {
				com.reporting.client.core.AnalyticsTracker.reportMessage("PelmeVexWorkflow: Could not get assets for creative with id: " + creativeId);
				runOrFail(ad, fetcher);
				return ad;
			}

			// setHtml runs before downloadAssets starts, so onSuccess reads the updated HTML.
			if (DeviceUtils.isExternalStorageMounted()) {
				ad.setHtml(adHtml);
			} else {
				fail(ad, fetcher, 10,
						"SD card is not available");
			}

			downloadAssets(ad, fetcher, slots);

		} catch (Exception e) {
			com.reporting.client.core.AnalyticsTracker.reportError(e, "critical", "MBW Ad Failed: caught exception");
			DebugLog.serviceError("loadDone() failed", e);
			runOrFail(ad, fetcher);
		}
		return ad;
	}

	/**
	 * Updates the ad controller's parameters with the manifest variables
	 * of the given product
	 */
	private void applyAdTargeting(String product, final String adunit) {
		// ad targeting
		AbstractAd adController = PelmeVexSdk.getAdController(adunit);
		HashMap<String, String> params = adController.getParams();
		AdLoader current = ManifestLoader.currentInstance();

		// A missing loader, manifest or variable map returns early, leaving the params unchanged.
		if (current == null) {
			return;
		}

		Manifest manifest = current.getRequest();

		if (null == manifest) {
			return;
		}

		ConcurrentMap<String, List<ProductVariables>> data = manifest
				.getAdVariables();

		if (null == data) {
			return;
		}

		// The entry key must equal the ad unit and the product key the product, both ignoring
		// case; a later match overwrites an earlier value of the same name.
		for (Iterator<Map.Entry<String, List<ProductVariables>>> it = data
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, List<ProductVariables>> entry = it
					.next();
			String key = entry.getKey();
			List<ProductVariables> variables = entry.getValue();

			for (ProductVariables v : variables) {
				if (v.variablesByProduct == null)
					continue;
				for (Map.Entry<String, HashMap<String, String>> e : v.variablesByProduct
						.entrySet()) {

					if (!e.getKey().equalsIgnoreCase(product)) {
						continue;
					}
					HashMap<String, String> map = e.getValue();
					for (Map.Entry<String, String> entry2 : map.entrySet()) {
						String paramKey = entry2.getKey();
						String paramValue = entry2.getValue();

						if (adunit.equalsIgnoreCase(key)) {
							params.put(paramKey, paramValue);
						}
					}
				}
			}

		}

		adController.updateParams(params);
	}

	/**
	 * Downloads all the assets required by the slots provided to the filesystem
	 */
	private void downloadAssets(final PelmeVexAd ad,
			final HttpFetcher fetcher, Map<String, com.pelmevex.android.service.ad.Asset> slots) {
		AdCache logger = fetcher.getLogger();
		String workingDir = logger.getKey();
		// An empty working-directory key from the cache fails the ad with code 10 instead of
		// queuing downloads.
		if ("".equals(workingDir)) {
			fail(ad, fetcher, 10,
					"SD card is not available");
		} else {

			// AssetBatch calls onSuccess once its pending count reaches zero, and onFailure only
			// on the first failed fetch.
			Proceedable onSuccess = new Proceedable(){

				@Override
				public void proceed() {
					finalizeHtml(ad,fetcher);
				}
			};
			Proceedable onFailure = new Proceedable(){

				@Override
				public void proceed() {
					runOrFail(ad,fetcher);
				}
			};
			
			AssetBatch assets = new AssetBatch(onSuccess, onFailure);

			// Slot keys are paths relative to the working directory; null slots and paths
			// resolving outside it are neither downloaded nor rewritten in the HTML.
			for (String path : slots.keySet()) {
				com.pelmevex.android.service.ad.Asset s = slots.get(path);
				if (s == null) {
					DebugLog.storageInfo("unable to find asset with id "
							+ path);
					continue;
				} 
				
				String url = s.getUrl();
				File file = new File(workingDir, path).getAbsoluteFile();
				if (!isWithinDirectory(workingDir, file)) {
					DebugLog.storageInfo("asset path outside working directory: "
							+ path);
					continue;
				}
				final Asset asset = new Asset(
						url, file.getAbsolutePath(), s.getSize());
				ad.addFileUrl(url, file.getAbsolutePath());
				assets.addAsset(asset);	
			}

			if (vastState != null) {
				try {
					String adurl = vastState.getMediaUrl();
					String fileName = Manifest.toAssetPath(vastState.getMediaUrl());
					// A 200-character name becomes its first 100 characters plus .mp4.
					if (fileName.length() > 160)
					        fileName = fileName.substring(0, 100) + ".mp4";
					File vastVideoFile = new File(workingDir, fileName);
					if (!isWithinDirectory(workingDir, vastVideoFile)) {
						throw new IOException("video path outside working directory: " + fileName);
					}
					vastState.setVideoFile(vastVideoFile);
					final Asset asset = new Asset(
							adurl, vastVideoFile.getAbsolutePath(), 0);
					ad.addFileUrl(adurl, vastVideoFile.getAbsolutePath());
					assets.addAsset(asset);	
				} catch (Exception e) {
					// A failure preparing the video sends the ad to runOrFail, but the assets
					// already queued still go to the cache.
					com.reporting.client.core.AnalyticsTracker.reportError(e, "critical", "MBW AdFailed: VastAdState could not get video to download");
					runOrFail(ad, fetcher);
				}
			}
			
			// Handed over only after every asset is added, so addAsset has already set the pending
			// count to the full total.
			logger.setListener(assets);

		}
	}

	/**
	 * Tells whether the file lies inside the given directory.
	 */
	private static boolean isWithinDirectory(String directory, File file) {
		// Canonical paths resolve .. before comparing; the added separator keeps a sibling such as
		// /data/cache2 from passing as inside /data/cache, and an IOException counts as outside.
		try {
			String base = new File(directory).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Points asset URLs in the html at the local files, injects the
	 * JavaScript and finishes the ad.
	 */
	public void finalizeHtml(final PelmeVexAd ad, final HttpFetcher fetcher) {
		String tempHtml = ad.getHtml();
		for (String key : ad.getFileUrls().keySet()) {
			// Each key and value is taken literally, so '?', '$' and '\' in the URLs are kept.
			tempHtml = tempHtml
					.replace(key, ad.getFileUrls().get(key));
		}
		String data = ScriptBridge.getInstance().encodeBoolean(false);
		// The marker is replaced with ScriptBridge's encoded false; without it runOrFail is
		// called.
		if (tempHtml.contains("<!--INJECT_JAVASCRIPT-->")) {
			tempHtml = tempHtml.replaceAll("<!--INJECT_JAVASCRIPT-->", data);
		} else {
			runOrFail(ad, fetcher);
		}
		// baseUrl holds the finished HTML, and PelmeVexAd.getType returns it.
		ad.setBaseUrl(tempHtml);
		finishAd(ad, fetcher);
	}

}
