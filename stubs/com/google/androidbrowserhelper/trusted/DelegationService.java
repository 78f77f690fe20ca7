// Stand-in for Android Browser Helper's Trusted Web Activity DelegationService (served by no registry reached here):
// a plain Service; no browser binds it here.
package com.google.androidbrowserhelper.trusted;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DelegationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
