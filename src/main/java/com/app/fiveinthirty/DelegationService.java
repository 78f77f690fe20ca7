package com.app.fiveinthirty;

public class DelegationService extends com.app.fiveinthirty.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();

    }

}
