/*
 * Tests for MainActivity run under Robolectric. demarrer starts the activity before each test;
 * each test then checks one part of its behaviour: the splash gate, seen through the content
 * view's pre-draw listeners; the edge-to-edge window and its gradient; the alert notification
 * channel; and back handling. The back tests go through retour, which presses back and takes the
 * callback of the JavaScript the activity last evaluated in the WebView. Passing a string to that
 * callback plays the page's answer.
 */
package com.solvonex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android does. Robolectric has no WebView engine, and what stands in for it is
 * here: the installed WebView package, set before each start; a service-worker controller that takes
 * Capacitor's client; and, where a page is to finish loading, a page at 100 % handed to the WebView's
 * client. Robolectric's own WebView reports 0 %, a page that never finishes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ServiceWorkers.class)
public class MainActivityTest {

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    private ActivityController<MainActivity> controleur;
    private MainActivity activite;
    /**
     * Uptime taken just before setup, so the timing test can count from the start of the activity
     * rather than from when it runs.
     */
    private long debut;

    @Before
    public void demarrer() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Read before setup, because setup itself moves the looper clock forward.
        debut = SystemClock.uptimeMillis();
        // setup() drives the activity through create, start and resume until it is visible, so
        // every test begins from a running activity.
        controleur = Robolectric.buildActivity(MainActivity.class).setup();
        activite = controleur.get();
    }

    /**
     * Robolectric's shadow records the loaded URL, the client, the evaluated scripts and the
     * goBack calls that the assertions read.
     */
    private ShadowWebView vue() {
        return shadowOf(activite.getBridge().getWebView());
    }

    /**
     * dispatchOnPreDraw on this observer runs every registered pre-draw listener.
     */
    private ViewTreeObserver arbre() {
        return activite.findViewById(android.R.id.content).getViewTreeObserver();
    }

    /** dispatchOnPreDraw is true when a listener (the splash's) cancels the draw. */
    @Test
    public void lancementAttendLaPage() {
        assertEquals("https://localhost", vue().getLastLoadedUrl());
        // Running the pending tasks first shows that only the unfinished page still holds the
        // draw, not work that was merely queued.
        ShadowLooper.idleMainLooper();
        assertTrue(arbre().dispatchOnPreDraw());
        WebView chargee = new WebView(activite) {
            @Override
            public int getProgress() {
                return 100;
            }
        };
        // The client receives the view that reports 100, not the activity's own view, which would
        // report 0.
        vue().getWebViewClient().onPageFinished(chargee, "https://localhost");
        assertFalse(arbre().dispatchOnPreDraw());
    }

    @Test
    public void lancementLibereApres2500ms() {
        // Starting the activity already ran the first frames, so the clock has moved past the start.
        ShadowLooper.idleMainLooper(debut + 2499 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        // At 2499 ms after debut the draw is still cancelled; one more millisecond reaches 2500
        // and releases it. If setup took 30 ms, the first idle lasts 2469 ms.
        assertTrue(arbre().dispatchOnPreDraw());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(arbre().dispatchOnPreDraw());
    }

    @Test
    public void ecranBordABordEtDegrade() {
        Window fenetre = activite.getWindow();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                fenetre.getAttributes().layoutInDisplayCutoutMode);
        assertFalse(fenetre.isStatusBarContrastEnforced());
        assertFalse(fenetre.isNavigationBarContrastEnforced());
        GradientDrawable degrade = (GradientDrawable) fenetre.getDecorView().getBackground();
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, degrade.getOrientation());
        // A GradientDrawable spreads its colours evenly, so four stops at 0, 1/3, 2/3 and 1 give a
        // solid top third, a blend across the middle third and a solid bottom third.
        assertArrayEquals(new int[] { 0xFF21130F, 0xFF21130F, 0xFFF7F3EC, 0xFFF7F3EC }, degrade.getColors());
        // The WebView's background matches the bottom colour of the gradient.
        assertEquals(0xFFF7F3EC, vue().getBackgroundColor());

        WindowInsetsControllerCompat regles = WindowCompat.getInsetsController(fenetre, fenetre.getDecorView());
        assertFalse(regles.isAppearanceLightStatusBars());
        assertTrue(regles.isAppearanceLightNavigationBars());
        // The flags are flipped on purpose, so the later asserts show that the activity sets them
        // again on a configuration change.
        regles.setAppearanceLightStatusBars(true);
        regles.setAppearanceLightNavigationBars(false);
        Configuration nuit = new Configuration(activite.getResources().getConfiguration());
        nuit.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        controleur.configurationChange(nuit);
        // The same instance proves the activity handled the night-mode change itself rather than
        // being recreated.
        assertSame(activite, controleur.get());
        // The original values come back even in night mode.
        assertFalse(regles.isAppearanceLightStatusBars());
        assertTrue(regles.isAppearanceLightNavigationBars());
    }

    @Test
    public void canalDesAlertes() {
        NotificationChannel canal = activite.getSystemService(NotificationManager.class)
                .getNotificationChannel("nexora_alertes");
        assertEquals("Alertes NEXORA", canal.getName());
        assertEquals("Nouvelles notifications NEXORA, même téléphone verrouillé.", canal.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, canal.getImportance());
        assertTrue(canal.shouldVibrate());
        // The pattern alternates off and on: 0 ms wait, 400 ms vibration, 200 ms pause, 400 ms
        // vibration.
        assertArrayEquals(new long[] { 0, 400, 200, 400 }, canal.getVibrationPattern());
        assertTrue(canal.shouldShowLights());
        assertEquals(0xFF0B5E4B, canal.getLightColor());
        assertEquals(Notification.VISIBILITY_PUBLIC, canal.getLockscreenVisibility());
        assertTrue(canal.canShowBadge());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, canal.getSound());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, canal.getAudioAttributes().getUsage());
    }

    private ValueCallback<String> retour() {
        // Goes through the dispatcher, so the activity's registered back callback handles the
        // press.
        activite.getOnBackPressedDispatcher().onBackPressed();
        return vue().getLastEvaluatedJavascriptCallback();
    }

    @Test
    public void retourTraiteParLaPage() {
        ValueCallback<String> reponse = retour();
        assertTrue(vue().getLastEvaluatedJavascript().contains("window.solvonexRetour()"));
        // Results arrive JSON-encoded, hence the quotes inside the string.
        reponse.onReceiveValue("\"traite\"");
        assertFalse(activite.isFinishing());
        // A second press gives a new callback, so each press asks the page again. No goBack
        // happens while the page handles the press.
        assertNotSame(reponse, retour());
        assertEquals(0, vue().getGoBackInvocations());
    }

    @Test
    public void retourALaRacineQuitte() {
        retour().onReceiveValue("\"racine\"");
        assertTrue(activite.isFinishing());
    }

    @Test
    public void retourSansReponseRemonteLHistoriqueSinonQuitte() {
        // With history and no handler answer ("absent"), back steps the WebView back once. Without
        // history, the literal null makes the activity finish.
        vue().setCanGoBack(true);
        retour().onReceiveValue("\"absent\"");
        assertEquals(1, vue().getGoBackInvocations());
        assertFalse(activite.isFinishing());
        vue().setCanGoBack(false);
        retour().onReceiveValue("null");
        assertTrue(activite.isFinishing());
    }
}
