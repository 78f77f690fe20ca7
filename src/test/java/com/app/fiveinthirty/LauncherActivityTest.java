/*
 * Starts LauncherActivity through intents resolved against the manifest, as Android would. It then
 * checks the URL loaded at start, how the WebViewClient routes links, how the WebChromeClient
 * answers permission requests, reloading after a long pause, and the delegation service binding.
 * start() fails first when an intent no longer resolves to LauncherActivity, so a broken intent
 * filter shows up before any activity behaviour is checked.
 */
package com.app.fiveinthirty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app's start, as Android starts it from the manifest: the README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private static final String START_URL = "https://webapp.example";
    /**
     * This is Robolectric's application, whose package manager resolves intents from the app's
     * manifest.
     */
    private final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();

    private ActivityController<LauncherActivity> start(Intent intent) {
        assertEquals(LauncherActivity.class.getName(), packageManager.resolveActivity(intent, 0).activityInfo.name);
        // setup() runs create, start and resume, so the WebView has loaded its URL by the time
        // this returns.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    private ActivityController<LauncherActivity> launch() {
        // The package's launch intent is the MAIN/LAUNCHER entry, the same one the home screen
        // uses.
        return start(packageManager.getLaunchIntentForPackage("com.app.fiveinthirty"));
    }

    @Test
    public void startLoadsTheWebAppWithTheBridgeAsAndroid() {
        // This passes only when the manifest names the app's own Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        LauncherActivity activity = launch().get();
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals(START_URL, webView.getLastLoadedUrl());
        // The check is assertSame, so the registered "Android" interface must be the very object
        // held in activity.bridge.
        assertSame(activity.bridge, webView.getJavascriptInterface("Android"));
    }

    @Test
    public void viewIntentLoadsItsLinkOnlyOnTheAppHost() {
        String link = START_URL + "/game?day=3";
        LauncherActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        assertEquals(link, shadowOf(activity.webView).getLastLoadedUrl());
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/game"))
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        activity = start(other).get();
        assertEquals(START_URL, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void mailtoAndOtherHostsStartAnotherAppAndTheAppHostStaysInTheWebView() {
        LauncherActivity activity = launch().get();
        ShadowWebView webView = shadowOf(activity.webView);
        // A return of true means the WebView does not load the URL itself; instead the activity
        // starts a VIEW intent for it.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "mailto:hello@webapp.example"));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:hello@webapp.example", mail.getDataString());
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://other.example/news"));
        assertEquals("https://other.example/news",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // False here means an app-host page stays inside the WebView.
        assertTrue(!webView.getWebViewClient().shouldOverrideUrlLoading(activity.webView, START_URL + "/help"));
    }

    /**
     * Records each grant or deny the client makes. The list stays empty if the client answers
     * neither.
     */
    private List<String> answerPermission(LauncherActivity activity, String origin) {
        List<String> answers = new ArrayList<>();
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answers.add("granted " + Arrays.toString(resources));
            }

            @Override
            public void deny() {
                answers.add("denied");
            }
        });
        return answers;
    }

    @Test
    public void permissionRequestIsGrantedOnlyToTheAppOrigin() {
        LauncherActivity activity = launch().get();
        assertEquals(Arrays.asList("granted [" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]"),
                answerPermission(activity, START_URL + "/"));
        assertEquals(Arrays.asList("denied"), answerPermission(activity, "https://other.example/"));
    }

    private void pauseAndResume(ActivityController<LauncherActivity> controller, long pausedMillis) {
        controller.pause();
        // The time is overwritten after pause(), so resume sees a pause that started pausedMillis
        // ago.
        controller.get().lastPauseTime = new Date(new Date().getTime() - pausedMillis);
        controller.resume();
    }

    @Test
    public void resumeAfterALongPauseReloadsUnlessTheUrlHoldsACode() {
        ActivityController<LauncherActivity> controller = launch();
        ShadowWebView webView = shadowOf(controller.get().webView);
        pauseAndResume(controller, 5_000);
        assertEquals(0, webView.getReloadInvocations());
        pauseAndResume(controller, 61_000);
        // The reload threshold lies between 5 and 61 seconds.
        assertEquals(1, webView.getReloadInvocations());
        controller.get().webView.loadUrl(START_URL + "/login?code=abc");
        pauseAndResume(controller, 61_000);
        // The count stays 1: a URL holding code= is not reloaded, so a one-time code is not sent
        // twice.
        assertEquals(1, webView.getReloadInvocations());
    }

    @Test
    public void delegationServiceIsCreatedFromTheManifest() {
        // setPackage limits resolution to this app, so only its own manifest entry can answer the
        // trusted web activity action.
        Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
                .setPackage("com.app.fiveinthirty");
        assertEquals(DelegationService.class.getName(), packageManager.resolveService(bind, 0).serviceInfo.name);
        // create() runs onCreate, so this catches a service that cannot be built.
        assertNotNull(Robolectric.buildService(DelegationService.class, bind).create().get());
    }
}
