/*
 * Extends the browser helper's DelegationService and only forwards onCreate upward.
 */
package com.app.fiveinthirty;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();

    }

}
