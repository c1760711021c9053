/*
 * Returns the audio service from the application context rather than the activity; every other
 * service name goes through the normal Activity lookup.
 */
package com.welletec.android.modules;

import android.app.Activity;
import android.content.Context;

public class AudioActivity extends Activity
{
    @Override
    public Object getSystemService(String name)
    {
        if(Context.AUDIO_SERVICE.equals(name)) {
            return getApplicationContext().getSystemService(name);
        }
        return super.getSystemService(name);
    }
}
