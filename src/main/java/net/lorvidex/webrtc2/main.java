/*
 * Single activity that switches between three screens: an address chooser, a loading view with a
 * progress bar, and a full-screen WebView. onCreate binds the views, configures the WebView, and
 * installs a load-failure callback that returns to the chooser. It also installs a progress
 * handler that saves the typed address and reveals the page at 100 percent, then exposes
 * WebAppInterface to the page as "Android". At startup a saved address is submitted automatically;
 * without one the chooser opens. Every hardware key press and release also goes through
 * WebAppInterface.notify, which decides whether the activity's default key handling runs.
 */
package net.lorvidex.webrtc2;

import android.annotation.TargetApi;
import android.arch.core.util.Function;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class main extends AppCompatActivity {
  /**
   * Checks that a network connection exists and then that the URL answers with HTTP 200. The check
   * runs off the UI thread in doInBackground, and onPostExecute passes the result to func on the
   * UI thread.
   */
  class URLTester extends AsyncTask<String, Void, Boolean> {
    String chosenURL;
    Function<Boolean, Void> func;
    /**
     * In milliseconds, and applied only to establishing the connection.
     */
    int timeoutDelay = 12000;
    public URLTester(Function<Boolean, Void> func) {
      this.func = func;
    }
    protected Boolean doInBackground(String... urls) {
      // check if there is active connection
      ConnectivityManager cm =
          (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      Boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

      chosenURL = urls[0];
      if (isConnected) {
        try {
          URL url = new URL(chosenURL);
          HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
          urlc.setConnectTimeout(timeoutDelay);
          urlc.connect();
          // Any other status, including a redirect, yields false, and so does an IOException,
          // which is swallowed.
          if (urlc.getResponseCode() == 200) {
            Log.wtf("Connection", "Success !");
            return true;
          }
        } catch (IOException e) {
        }
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      func.apply(result);
    }
  }

  ProgressBar pbar;
  WebView mWebView;
  TextView txtView;
  Button ipSubmit;
  EditText ipInput;
  TextView webviewVersion;
  TextInputLayout ipInputContainer;
  ImageButton settingsButton;
  ImageButton demoButton;
  Button backButton;
  ImageView loadingImage;
  ImageView logoImage;
  Context myContext = this;
  boolean webViewIsOpen = false;

  /**
   * Branding fields from BuildConfig are passed to the page as query parameters.
   */
  String query = "?productName=" + BuildConfig.product + "&logo=" + BuildConfig.logo + "&favicon=" + BuildConfig.favicon + "&companyName=" + BuildConfig.company;
  String intracomURL = "https://demo-server.example/ControlPanel/#/" + query;
  String intracomHostname = "demo-server.example";

  WebAppInterface wai;
  void showDemoButtonIfAvailable() {
    demoButton.setVisibility(View.VISIBLE);
  }
  @Override
  public void onBackPressed() {
    // Back presses are handled only while the page is shown; on the chooser or loading screen
    // nothing happens, because super is not called. The page can take over back handling by
    // defining androidBackButtonCallback; otherwise it calls back through the "Android" interface
    // to return to the chooser.
    if (webViewIsOpen) {
      backButton.setVisibility(View.VISIBLE);
      mWebView.loadUrl(
        "javascript:" +
        "if(window.androidBackButtonCallback)" +
        "{ " +
        "  window.androidBackButtonCallback();" +
        "}" +
        "else{Android.openIPChooser()}");
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    hideStatusBar();
    setContentView(R.layout.activity_main);

    // bind
    mWebView = findViewById(R.id.activity_main_webview);
    txtView = findViewById(R.id.tV1);
    pbar = findViewById(R.id.pB1);
    ipSubmit = findViewById(R.id.ip_submit);
    demoButton = findViewById(R.id.demoButton);
    settingsButton = findViewById(R.id.settingsButton);
    backButton = findViewById(R.id.button4);
    ipInputContainer = findViewById(R.id.ip_input_container);
    ipInput = findViewById(R.id.ip_input);
    webviewVersion = findViewById(R.id.webviewVersion);
    loadingImage = findViewById(R.id.loadingImage);
    logoImage = findViewById(R.id.logoImage);

    txtView.setVisibility(View.GONE);
    pbar.setVisibility(View.GONE);
    backButton.setVisibility(View.GONE);
    webviewVersion.setVisibility(View.GONE);
    settingsButton.setVisibility(View.GONE);
    loadingImage.setVisibility(View.GONE);

    // webview settings
    mWebView.clearCache(true);
    WebSettings settings = mWebView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccessFromFileURLs(true);
    settings.setAllowUniversalAccessFromFileURLs(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setAppCacheEnabled(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setPluginState(WebSettings.PluginState.ON);
    mWebView.setWebViewClient(new MyWebViewClient(this,
        () -> {
          // on load failure
          new Handler().postDelayed(() -> {
            wai.showToast("Failed to load page");
            openIPChooser();
          }, 100);

          return null;
        }));
    mWebView.setWebChromeClient(new WebChromeClient() {
      public void onProgressChanged(WebView view, int progress) {
        // The loading screen appears on the first progress report below 100, so a new navigation
        // shows the loading screen again.
        if (progress < 100 && pbar.getVisibility() == View.GONE) {
          showLoading();
        }
        pbar.setProgress(progress);
        if (progress == 100) {
          // The address is saved exactly as typed, not in its expanded URL form, so the automatic
          // submit at the next startup expands it the same way.
          String persistentIPInput = ipInput.getText().toString();
          wai.setPreference("ipInputText", persistentIPInput);
          showWebView();
        }
      }
      @Override
      public void onPermissionRequest(final PermissionRequest request) {
        runOnUiThread(new Runnable() {
          @TargetApi(Build.VERSION_CODES.LOLLIPOP)
          @Override
          public void run() {
            String pageUrl = mWebView.getUrl();
            if (pageUrl != null && isSameOrigin(request.getOrigin(), Uri.parse(pageUrl))) {
              request.grant(request.getResources());
            } else {
              request.deny();
            }
          }
        });
      }
    });
    // ensure permissions
    ensurePermissions();
    // expose api
    exposeJavascriptInterface();
    // add on click listener to connect button
    ipSubmit.setOnClickListener( v -> {
      String ipInputText = ipInput.getText().toString();
      if (ipInputText.equals("")) {
        wai.showToast("Enter the address of your virtual matrix");
      } else {
        // select correct protocol
        if (!ipInputText.startsWith("http")) {
          ipInputText = "https://" + ipInputText + "/ControlPanel/";
        }
        Log.d("WEBWEBVIEW", "opening webview " + ipInputText);
        openWebView(ipInputText);
      }
    });
    backButton.setOnClickListener( v -> openIPChooser() );
    settingsButton.setOnClickListener( v -> startActivityForResult(
        new Intent(Settings.ACTION_SETTINGS), 0
    ));
    // This only fills in the host name; the user still presses submit, which expands it like any
    // typed address.
    demoButton.setOnClickListener( v -> ipInput.setText(intracomHostname) );
    // check if the ip is already provided
    String persistentIPInput = wai.getPreferenceAndroid("ipInputText");
    if (persistentIPInput == null || persistentIPInput.length() <= 0) {
      openIPChooser();
    } else {
      ipInput.setText(persistentIPInput);
      // Runs the submit listener above, so a saved address goes through the same empty check and
      // expansion as a typed one.
      ipSubmit.performClick();
    }

    showWebviewVersion();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // notify always forwards the key to the page, and a true result consumes the event. Presses
    // and releases both update its last-code record. For example, with preventFirstKey(true) and
    // the first key A, A down differs from the initial code 0 and is consumed, while A up matches
    // and reaches default handling.
    if (WebAppInterface.notify(keyCode, event.toString()))
      return true;
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (WebAppInterface.notify(keyCode, event.toString()))
      return true;
    return super.onKeyUp(keyCode, event);
  }
  // API
  public void exposeJavascriptInterface() {
    wai = new WebAppInterface(this, mWebView);
    // The page sees this object as window.Android, the name the back-press script above relies on.
    mWebView.addJavascriptInterface(wai, "Android");
  }
  private static boolean isSameOrigin(Uri a, Uri b) {
    // Scheme and host are compared without regard to case; a missing scheme or host on the first
    // URI means no match.
    return a != null && b != null
        && a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
        && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
        && portOf(a) == portOf(b);
  }
  private static int portOf(Uri u) {
    // An explicit port wins; otherwise the default for http or https is used, and other schemes
    // without a port give -1.
    if (u.getPort() != -1) {
      return u.getPort();
    }
    if ("http".equalsIgnoreCase(u.getScheme())) {
      return 80;
    }
    if ("https".equalsIgnoreCase(u.getScheme())) {
      return 443;
    }
    return -1;
  }
  public static boolean hasPermissions(Context context, String... permissions) {
    // A null context or permission list counts as granted. Otherwise the loop stops at the first
    // permission not yet granted.
    if (context != null && permissions != null) {
      for (String permission : permissions) {
        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
    }
    return true;
  }
  private void ensurePermissions(){
    String[] permissions = {
      android.Manifest.permission.CAMERA,
      android.Manifest.permission.RECORD_AUDIO,
      android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
      android.Manifest.permission.INTERNET,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
      android.Manifest.permission.ACCESS_NETWORK_STATE,
    };

    if(!hasPermissions(this, permissions)){
      // Asks only when at least one permission is missing; the request code 1 identifies this
      // request in any results callback.
      ActivityCompat.requestPermissions(this, permissions, 1);
    }
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The settings item is consumed without any action.
    if (id == R.id.action_settings) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Keeps the page's navigation state across activity recreation, for example on rotation.
    mWebView.saveState(outState);
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    mWebView.restoreState(savedInstanceState);
  }
  public void openWebView(String url) {
    Log.d("visvis", "open web view");
    showLoading();
    mWebView.loadUrl(url);

  }
  public void showLoading() {
    logoImage.setVisibility(View.VISIBLE);
    txtView.setVisibility(View.VISIBLE);
    pbar.setVisibility(View.VISIBLE);
    backButton.setVisibility(View.VISIBLE);
    mWebView.setVisibility(View.GONE);
    ipInputContainer.setVisibility(View.GONE);
    ipSubmit.setVisibility(View.GONE);
    webviewVersion.setVisibility(View.GONE);
    settingsButton.setVisibility(View.GONE);
    demoButton.setVisibility(View.GONE);
  }
  /**
   * The only place that sets webViewIsOpen to true, which enables back-press handling.
   */
  public void showWebView() {
    webViewIsOpen = true;
    mWebView.setVisibility(View.VISIBLE);
    logoImage.setVisibility(View.GONE);
    txtView.setVisibility(View.GONE);
    pbar.setVisibility(View.GONE);
    ipInputContainer.setVisibility(View.GONE);
    ipSubmit.setVisibility(View.GONE);
    demoButton.setVisibility(View.GONE);
    settingsButton.setVisibility(View.GONE);
    backButton.setVisibility(View.GONE);
    webviewVersion.setVisibility(View.GONE);
  }

  public void openIPChooser() {
    Log.d("visvis", "open ip chooser");
    mWebView.setVisibility(View.GONE);
    txtView.setVisibility(View.GONE);
    pbar.setVisibility(View.GONE);
    backButton.setVisibility(View.GONE);
    loadingImage.setVisibility(View.GONE);
    ipInputContainer.setVisibility(View.VISIBLE);
    ipSubmit.setVisibility(View.VISIBLE);
    webviewVersion.setVisibility(View.VISIBLE);
    settingsButton.setVisibility(View.VISIBLE);
    demoButton.setVisibility(View.VISIBLE);
    logoImage.setVisibility(View.VISIBLE);
    // Cleared here so that back presses are ignored while the chooser is shown.
    webViewIsOpen = false;
  }

  public void hideStatusBar() {
    // Applied before setContentView in onCreate, so the layout is first drawn full screen.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }
  boolean isDemoServerAvailable() {
    return true;
  }
  public void showWebviewVersion() {
    // The WebView package can only be queried from API 26 on; on older versions the label keeps
    // its layout text and stays hidden outside the chooser.
    PackageInfo webViewPackage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
    if (webViewPackage != null) {
      webviewVersion.setText(webViewPackage.versionName);
    }
  }
}
