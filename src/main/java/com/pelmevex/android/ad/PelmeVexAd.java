package com.pelmevex.android.ad;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PelmeVexAd extends AbstractAd {

    /**
     * Maps original asset URLs to local file URLs.
     */
    private final Map<String, String> fileUrls = new Hashtable<String, String>();

    /**
     * Number of assets that are pending to be downloaded.
     */
    final public AtomicInteger pendingCount = new AtomicInteger(0);

    public PelmeVexAd(AdConfig zone) {
        super(zone, "pelmevex");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Map<String, String> getFileUrls() {
        return fileUrls;
    }
    
    /**
     * Returns baseUrl, which PelmeVexWorkflow.finalizeHtml sets to the finished HTML.
     */
    @Override
    public String getType() {
    	return baseUrl;
    }

	public void addFileUrl(String orig, String dest) {
		fileUrls.put(orig, "file://" + dest);
	}

}
