/*
 * Shows a web portal in a WebView behind the PIN lock, using the static isAppUnlocked flag shared
 * with LockActivity as the gate. onCreate and onRestart hand off to LockActivity while the flag is
 * false. onStop clears the flag whenever the activity leaves the foreground, except during a
 * configuration change, so coming back asks for the PIN again. When unlocked and online, the page
 * loads with JavaScript and DOM storage on, a pull gesture reloads it, and back walks the web
 * history before offering to exit.
 */
package com.example.satraders;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends AppCompatActivity {
    String websiteURL = "https://pos.shop-portal.example/login/";
    private WebView webview;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Being static, the flag lasts only as long as the process, so a newly started process always
     * begins locked.
     */
    public static boolean isAppUnlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isAppUnlocked) {
            Intent intent = new Intent(MainActivity.this, LockActivity.class);
            startActivity(intent);
            // Finishing leaves no locked instance on the back stack; LockActivity starts a fresh
            // MainActivity once the user unlocks.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        swipeRefreshLayout = findViewById(R.id.swipeContainer);

        // internet checking
        if(!CheckNetwork.isInternetAvailable(this)) { // check if connected
            //if not connected
            new AlertDialog.Builder(this)
                    .setTitle("No Internet Connection")
                    .setMessage("Please check your Mobile data or WiFi.")
                    .setPositiveButton("OK" , (dialog, which) -> finish())
                    .show();
            return; // Stop here, don't load webview
        }

        // webview setup
        webview = findViewById(R.id.webView);

        // allow javascript
        webview.getSettings().setJavaScriptEnabled(true);
        // Lets the portal's pages keep localStorage data across page loads within the WebView.
        webview.getSettings().setDomStorageEnabled(true);

        // load url in webview instead of opening in browser
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the refresh spinner that a pull gesture started, once the reloaded page
                // has finished.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        webview.loadUrl(websiteURL);

        // reload the page on pull down
        swipeRefreshLayout.setOnRefreshListener(() -> webview.reload());

        // handle back button press
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back steps through the page history first; the exit dialog appears only when
                // there is no earlier page.
                if (webview != null && webview.canGoBack()) {
                    webview.goBack();
                } else {
                    showExitDialog();
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!isAppUnlocked) {
            Intent intent = new Intent(this, LockActivity.class);
            startActivity(intent);
            // A false flag here means onStop ran since the last unlock; this instance finishes so
            // that a successful unlock creates a fresh one.
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Rotation stops and recreates the activity; without this check every rotation would lock
        // the app.
        if (!isChangingConfigurations()) {
            isAppUnlocked = false; // leaving the app locks it again
        }
    }

    private void showExitDialog() {
        new AlertDialog.Builder(this)
        .setTitle("EXIT")
        .setMessage("Are you sure you want to exit this app?")
        .setPositiveButton("Yes", (dialog, which) -> {
            // Cleared before finishing so the next launch asks for the PIN.
            isAppUnlocked = false;
            finish();
        })
        .setNegativeButton("No", null)
        .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_change_pin) {
            Intent intent = new Intent(this, LockActivity.class);
            // Opening the change screen stops this activity, so onStop clears isAppUnlocked;
            // LockActivity sets it again after a successful change so that onRestart here does not
            // lock the app.
            intent.putExtra("CHANGE_PIN", true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
