/*
 * Connects a native side to a set of ad controllers in both directions. dispatch decodes a command
 * id and argument array into subclass hooks (init, start, setEnabled) or into calls on the modules
 * entry picked by data[0]. The send methods go the other way: each packs its arguments into an
 * Object[] and passes them with a numeric id to the native method c. Subclasses must fill modules
 * during init, because commands 1 and 2 index into it without a null check.
 */
package com.welletec.android.modules;

import android.content.pm.PackageManager;
import android.support.annotation.Keep;

import com.welletec.fatapptrunk.AppGlobals;
import com.welletec.fatapptrunk.NativeLibraries;

import java.io.IOException;

abstract public class ModuleBridge {
    /**
     * Holds the key passed with the most recent rewarded-video show, set before the controller is
     * called.
     */
    public String lastKey;
    /**
     * Command ids passed to c; ids 4, 6 and 8 are used as literals below.
     */
    static final public Integer
        STRING_CALL = 0,
        BOOLEAN_CALL = 1,
        FLAG_CALL = 2,
        PAIR_CALL = 3
        ;

    @Keep
    private void dispatch(int commandId, Object[] data) {
        switch(commandId) {
            case 0 :        // init
                // data[0] arrives as an Object[] whose elements are String[], so each row is cast
                // one by one to build a typed String[][].
                Object[] rows = (Object[])data[0];
                String[][] array = new String[rows.length][];
                for(int i=0;i<rows.length;++i) {
                    array[i] = (String[])rows[i];
                }
                init( array, (boolean)data[1] );
                break;
            // data[0] is the module index. data[1] is the action: 0 onInit, 1 request rewarded
            // video, 2 request interstitial; other actions are ignored.
            case 1 : {
                AdController adController = modules[(int)data[0]];
                switch((int)data[1]) {
                    case 0 :
                        adController.onInit();
                        break;
                    case 1 :
                        adController.requestRewardedVideo();
                        break;
                    case 2 :
                        adController.requestInterstitial();
                        break;
                }
            }
            break;
            // data[2] is the placement string, and action 1 also reads the key from data[3].
            case 2 : {      // STRING_CALL
                AdController adController = modules[(int)data[0]];
                switch((int)data[1]) {
                    case 0 :
                        adController.showOfferWall( (String)data[2] );
                        break;
                    case 1 :
                        lastKey = (String)data[3];
                        adController.showRewardedVideo( (String)data[2], lastKey );
                        break;
                    case 2 :
                        // When no interstitial is ready, sendFlag(false) is sent instead of
                        // showing one.
                        if(!adController.isInterstitialReady()) {
                            sendFlag(false);
                        } else {
                            adController.showInterstitial( (String)data[2] );
                        }
                        break;
                }
            }
            break;
            case 3 :
            {
                // data[1] is the currency string; an empty slot is skipped here.
                AdController adController = modules[(int)data[0]];
                if(adController!=null) {
            		adController.requestRewardedVideoWithCurrency( (String)data[1] );
                }
            }
            break;
            case 4 : // ORIENTATION_CHANGED
                // Broadcast to every filled slot, with data[0] as the new orientation value.
                for(AdController module : modules) {
                    if(module!=null) {
                        module.onOrientationChanged((int)data[0]);
                    }
                }
                break;
            case 5 : // VOLUME_CHANGED
                // Broadcast to every filled slot, with data[0] as the new volume value.
                for(AdController module : modules) {
                    if(module!=null) {
                        module.onVolumeChanged((int)data[0]);
                    }
                }
                break;
            case 6 : // SET_ENABLED
                setEnabled((boolean)data[0]);
                break;
            case 7 : // START
                start();
                break;
        }
    }

    /**
     * Layout is [module index, action, value], matching the indexing dispatch uses on incoming
     * commands.
     */
    void sendStringCommand(Integer index,Integer action,String value) {
        Object[] data = new Object[3];
        data[0] = index;        // which module
        data[1] = action;       // action
        data[2] = value;
        c( STRING_CALL,data );
    }

    void sendBooleanCommand(Integer index,Integer action,Boolean v) {
        Object[] data = new Object[3];
        data[0] = index;        // which module
        data[1] = action;       // action
        data[2] = v;

        c( BOOLEAN_CALL,data );
    }

    /**
     * A single boolean; dispatch also sends false here when an interstitial is not ready.
     */
    void sendFlag(Boolean v) {
        Object[] data = new Object[1];
        data[0] = v;

        c( FLAG_CALL,data );
    }

    /**
     * Layout is [whether the ad was actually shown, whether it was rewarded].
     */
    public void sendFlagPair(Boolean actualShown,Boolean rewarded) {
        Object[] data = new Object[2];
        data[0] = actualShown;
        data[1] = rewarded;

        c( PAIR_CALL,data );
    }

	/**
	 * Sent with id 4 as [amount, currency, info].
	 */
	public void sendValueCommand(Double valueAmount, String valueCurrency, String valueInfo)
	{
		Object[] data = new Object[3];
		data[0] = valueAmount;
		data[1] = valueCurrency;
		data[2] = valueInfo;
		
		c(4, data);
	}

    public boolean queryEnabled() {
        // Expects c to return an array whose first element is a Boolean.
        return (boolean) c(6, null)[0];
    }

    /**
     * Sent with id 8 as [visible, top, height].
     */
    public void sendBannerVisibility( boolean visible, boolean top, int height ) {
        Object[] args = new Object[3];
        args[0] = visible;
        args[1] = top;
        args[2] = height;
        c(8, args);
    }

    /**
     * Linear search on each row's first column that returns the first match or -1. Each row needs
     * a non-null first element.
     */
    protected int indexOfKey(String[][] keys,String subclassKey) {
        int i=0;
        for(; i<keys.length; ++i) {
            if(keys[i][0].equals(subclassKey)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Indexed by data[0] in dispatch. Slots may be null, and only commands 3, 4 and 5 check for
     * that.
     */
    AdController[] modules;

    /**
     * Receives the config rows decoded by command 0 and the debug flag.
     */
    abstract void init(String[][] config, boolean debug);
    abstract void start();
    abstract void setEnabled(boolean enabled);

    private native Object[] c(int commandId, Object[] data);

    ModuleBridge() {
	    if("unityplugin".equals("aggregate")) {
            try {
                NativeLibraries.PerformReLink(AppGlobals.appContext, "fatappads");
            } catch (IOException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
