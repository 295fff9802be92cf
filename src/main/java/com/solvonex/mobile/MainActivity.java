/*
 * Hosts the Capacitor web app in one activity. It keeps the launch splash up until the page
 * reports it has loaded or 2.5 s pass, draws edge-to-edge system bars with a background gradient
 * behind the page, and registers the high-importance alert notification channel. The only shared
 * state is the pagePrete flag: the timeout or the page-load listener sets it, and the splash
 * condition polls it. On Back, a script runs in the page, and its answer decides whether to do
 * nothing, go back in WebView history or leave. Leaving works by briefly disabling this callback
 * so the dispatcher falls through to the default action.
 */
package com.solvonex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * Coquille de l'application : une « activité Capacitor ».
 *
 * Le bouton Retour du téléphone est d'abord confié à la page
 * (fonction window.solvonexRetour) ; le code ci-dessous ne reprend
 * la main que si la page ne traite pas elle-même le Retour.
 */
public class MainActivity extends BridgeActivity {

    /** Couleur d'écran utilisée tant que la page n'est pas affichée. */
    private static final int FOND = 0xFFF7F3EC;

    /** Couleur marine du haut de l'écran. */
    private static final int MARINE = 0xFF21130F;

    /** Le script qu'on envoie à la page pour lui dire « Retour ! ». */
    private static final String SCRIPT_RETOUR =
        "(function(){try{return typeof window.solvonexRetour==='function'"
        + "?String(window.solvonexRetour()):'absent';"
        + "}catch(e){return 'absent';}})()";

    /**
     * L'écran de lancement reste affiché tant que la page n'est pas
     * prête (limité à 2,5 s : jamais de blocage), puis s'efface pour
     * laisser apparaître l'application.
     */
    private volatile boolean pagePrete = false;
    /** Durée maximale d'écran de lancement (secours). */
    private static final long LANCEMENT_MAX_MS = 2500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installation de l'écran de lancement : doit être appelée
        // AVANT super.onCreate.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        // The bridge field is only read after this call, and it is still checked for null below.
        super.onCreate(savedInstanceState);

        // On garde l'écran de lancement à l'écran tant que la page
        // n'est pas prête.
        splashScreen.setKeepOnScreenCondition(() -> !pagePrete);
        // Filet de secours : l'écran finit toujours par s'effacer.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> pagePrete = true, LANCEMENT_MAX_MS);

        // Affichage « bord à bord » (edge-to-edge) : barre d'état
        // transparente à icônes claires, barre de navigation claire
        // et translucide.
        EdgeToEdge.enable(this,
                SystemBarStyle.dark(Color.TRANSPARENT),
                SystemBarStyle.light(0xE6F7F3EC, 0x8021130F));

        // This runs after EdgeToEdge.enable, so its icon choices are the last ones applied, and
        // onConfigurationChanged applies them again.
        appliquerStyleBarres();

        // Canal des alertes NEXORA.
        creerCanalAlertes();

        // Dégradé vertical de lancement (marine → fond) tant que la
        // page n'a pas encore recouvert l'écran.
        getWindow().setBackgroundDrawable(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { MARINE, MARINE, FOND, FOND }));
        // La vue WebView reprend elle aussi la couleur de fond.
        if (bridge != null) {
            // The page-load listener is only registered when the bridge exists, so otherwise only
            // the 2.5 s timeout clears the splash.
            bridge.getWebView().setBackgroundColor(FOND);
            // Dès que la page a fini de charger, l'écran de lancement
            // se retire.
            bridge.addWebViewListener(new WebViewListener() { @Override public void onPageLoaded(WebView view) { pagePrete = true; } });
        }

        // Bouton Retour : la page décide d'abord ; sinon mémoire du
        // navigateur, sinon sortie.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Both the bridge and its WebView can be missing, and either one means there is no
                // page to ask.
                if (bridge == null || bridge.getWebView() == null) {
                    // Pas de vue web : simple sortie.
                    quitter(this);
                    return;
                }
                WebView vue = bridge.getWebView();
                // The call is asynchronous. The callback later gets the script's value
                // JSON-encoded, so a returned string arrives wrapped in double quotes: "traite" is
                // compared as "\"traite\"", and 'absent' or any other value falls through to the
                // history check.
                vue.evaluateJavascript(SCRIPT_RETOUR, resultat -> {
                    // "traite"  : la page a traité le Retour.
                    // "racine"  : déjà sur l'accueil : on quitte.
                    // autre     : recours habituel.
                    if ("\"traite\"".equals(resultat)) {
                        // The page already handled Back, so nothing more is done and the callback
                        // stays enabled for the next press.
                        return;
                    }
                    if ("\"racine\"".equals(resultat)) {
                        // Inside the lambda, this still refers to the anonymous
                        // OnBackPressedCallback, which is the object quitter must disable.
                        quitter(this);
                        return;
                    }
                    // « absent » ou réponse inhabituelle : mémoire du
                    // navigateur, sinon sortie.
                    if (vue.canGoBack()) {
                        // WebView history takes priority over leaving when the page gave no answer
                        // of its own.
                        vue.goBack();
                    } else {
                        quitter(this);
                    }
                });
            }
        });
    }

    /**
     * Crée le canal de notifications « alertes NEXORA » (importance
     * haute, vibrant, sonné, visible écran verrouillé). Sans effet
     * avant Android 8.
     */
    private void creerCanalAlertes() {
        // NotificationChannel exists only from API 26, and on older systems notifications carry
        // their own settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager gestion = getSystemService(NotificationManager.class);
        if (gestion == null) {
            return;
        }
        // Code that posts to this channel must use the same id, "nexora_alertes".
        NotificationChannel canal = new NotificationChannel(
                "nexora_alertes",
                "Alertes NEXORA",
                NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription("Nouvelles notifications NEXORA, "
                + "même téléphone verrouillé.");
        canal.enableVibration(true);
        // The values are off/on durations in milliseconds: start at once, vibrate 400, pause 200,
        // vibrate 400.
        canal.setVibrationPattern(new long[] { 0, 400, 200, 400 });
        canal.enableLights(true);
        canal.setLightColor(0xFF0B5E4B);
        canal.setLockscreenVisibility(
                Notification.VISIBILITY_PUBLIC);
        canal.setShowBadge(true);
        // This plays the system default notification sound, tagged as a notification so it follows
        // the notification volume.
        canal.setSound(
                RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        // This runs on every onCreate. For an existing id the system keeps the user's settings and
        // updates only the name and description, so changes to the sound, vibration or importance
        // here reach only new installs.
        gestion.createNotificationChannel(canal);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Super runs first so the window is updated before the bar styles are applied again.
        super.onConfigurationChanged(newConfig);
        // Réapplique le style des barres système après un changement
        // de configuration.
        appliquerStyleBarres();
    }

    /**
     * Icônes claires sur la barre d'état (fond marine), icônes
     * sombres sur la barre de navigation (fond clair).
     */
    private void appliquerStyleBarres() {
        // The controller works on the current window and decor view, so this method needs the
        // window to exist and runs only from onCreate onward.
        WindowInsetsControllerCompat regles =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // false = icônes claires, true = icônes sombres.
        regles.setAppearanceLightStatusBars(false);
        regles.setAppearanceLightNavigationBars(true);
    }

    /** Recours : laisse le Retour par défaut agir (sortie). */
    private void quitter(OnBackPressedCallback rappel) {
        // A disabled callback is skipped by the dispatcher. Without this, onBackPressed would come
        // straight back into handleOnBackPressed.
        rappel.setEnabled(false);
        // The next enabled callback, or else the default behaviour, handles this press, which
        // normally finishes the activity.
        getOnBackPressedDispatcher().onBackPressed();
        // Re-enabling means the next Back press goes to the page again if the activity is still
        // there.
        rappel.setEnabled(true);
    }
}
