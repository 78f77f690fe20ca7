/*
 * Subclasses the platform Application and only forwards onCreate to its superclass.
 */
package com.app.fiveinthirty;

public class Application extends android.app.Application {
    public Application() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
