/*
 * Resolves an ad for a type and zone in two steps: lookup finds, in the current manifest, the
 * template whose id comes from the inherited properties and returns its template URI, and resolve
 * passes that URI to fetchCreative with a null map. substitute returns the same URI as lookup
 * without fetching. Both paths log and return null when properties is unset.
 */
package com.pelmevex.android.service.ads;

import com.pelmevex.android.service.ad.AdTemplate;
import com.pelmevex.android.service.ad.Manifest;
import com.pelmevex.android.service.ad.VastAd;
import com.pelmevex.android.service.support.api.AdLoader;

import java.util.Map;

public class MilOneAdSource extends AbstractAdProvider<VastAd> {

    @Override
    public String resolve(String type, String zone) {
        String result = null;

        if (this.properties == null) {
            DebugLog.adSourceProviderInfo("unable to fetch ad for zone "+zone+" ad source properties unset");
        } else {
            String filledTemplate = this.lookup(type, zone);

            if (filledTemplate != null) {
                result = this.fetchCreative(filledTemplate, (Map) null);
            }
        }

        return result;
    }

    @Override
    public String lookup(String type, String zone) {
        String result = null;

        if (this.properties == null) {
            DebugLog.adSourceProviderInfo("unable to fetch url for zone "+zone+" ad source properties unset.  returning milone url");
        } else {
            AdLoader l = ManifestLoader.currentInstance();
            Manifest r = l.getRequest();
            // The type and zone arguments play no part in choosing the template; only the template
            // id from properties selects it, and a manifest without that id yields null.
            AdTemplate template = r.getTemplateById(this.properties.getTemplateId());

            if (template != null) {
                result = template.getTemplateUri();
            }
        }

        return result;
    }

    @Override
    public String substitute(String type, String zone) {
        return this.lookup(type, zone);
    }

}
