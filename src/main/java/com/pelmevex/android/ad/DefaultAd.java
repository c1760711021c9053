/*
 * Ad for the default workflow: getType returns null and clone is AbstractAd's shallow field copy.
 */
package com.pelmevex.android.ad;

public class DefaultAd extends AbstractAd {

    public DefaultAd(AdConfig zone) {
        super(zone, "default");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    @Override
    public String getType() {
    	return null;
    }

}
