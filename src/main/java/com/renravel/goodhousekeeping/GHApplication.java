/*
 * Sets static defaults when the application object is built: which activity serves as the loading
 * screen, and debug-level logging for activities and ad views.
 */
package com.renravel.goodhousekeeping;

import android.util.Log;

import com.renravel.adslib.mocean.MoceanAdView;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;

public class GHApplication extends RenravelApplicationBase {
    
    public GHApplication() {
        super();
        RenravelActivityBase.LOADING_CLASS = LoadingScreenActivity.class;
        RenravelActivityBase.setDefaultLogLevel(Log.DEBUG);
        MoceanAdView.setDefaultLogLevel(Log.DEBUG);
    }


}
