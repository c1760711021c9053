package com.pelmevex.android.ad;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.ad.MediationAd;

/**
 * This factory creates ad objects for a workflow type: pelmevex, vast,
 * mediation, null and default ads.
 * 
 */
public class AdFactory {
    private AdFactory() {
    };

    /**
     * Eagerly created singleton; the constructor is private.
     */
    private static final AdFactory instance = new AdFactory();

    public static AdFactory getInstance() {
        return instance;
    }

    public AbstractAd createNullAd(final AdConfig zone) {
        return createAd("null", zone);
    }

    
    public AbstractAd createDefaultAd(final AdConfig zone) {
        return createAd("default", zone);
    }

    /**
     * Creates a new type of advertise based on the {@code adType} argument.  Once created, the Ad is registered with the {@link PelmeVexService}.
     * 
     * @param adType The type of ad one wants to create.  Possible types are: pelmevex, vast, the mediation type, null, default
     * @param zone The zone this advertisement will be based on.
     * @return The advertisement created of the type requested.  If the type was bad, null is returned.  
     * 
     */
    
    public AbstractAd createAd(final String adType, final AdConfig zone) {
        AbstractAd result = null;
        if ("pelmevex".equals(adType)) {
            result = new PelmeVexAd(zone);
        } else if ("vast".equals(adType) || MediationAd.mediationType.equals(adType)) {
            result = new VastAd(zone);
        } else if ("null".equals(adType)) {
            result = new EmptyAd(zone);
        } else if ("default".equals(adType)) {
            result = new DefaultAd(zone);
        }
        if (result != null) {
        	PelmeVexService.registerAd(result);   
        }
        return result;
    }
    
    /**
     * Create a specific type of a vast ad
     */
    public AbstractAd createVastAd(final AdConfig zone) {
        return new VastAd(zone);        
    }
}
