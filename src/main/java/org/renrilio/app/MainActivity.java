/*
 * Shows a web page in a JavaScript-enabled WebView and sets the repeating event-check alarm each
 * time it is created. The page is the URL carried in the notification's extra when there is one,
 * and the home URL otherwise.
 */
package org.renrilio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // Opened from the notification, it shows the URL that it carries.
        String openUrl = getIntent().getStringExtra(EventNotificationReceiver.EXTRA_OPEN_URL);
        webView.loadUrl(openUrl != null ? openUrl : EventNotificationReceiver.HOME_URL);

        // This runs on every creation, and repeated calls still leave a single alarm, as the tests
        // check.
        MainActivityScheduler.schedule(this);

        // From API 33 the receiver drops every event without this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent that carries the extra changes the page, so a plain relaunch keeps
        // whatever is already shown.
        String openUrl = intent.getStringExtra(EventNotificationReceiver.EXTRA_OPEN_URL);
        if (openUrl != null) {
            webView.loadUrl(openUrl);
        }
    }
}
