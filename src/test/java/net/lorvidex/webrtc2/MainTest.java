/*
 * Robolectric tests drive the main activity through its own fields: the address chooser, the
 * loading state, the WebView clients, the JavaScript bridge and key and broadcast forwarding.
 * Helpers start the activity, type and submit an address, and read the last URL the WebView loaded
 * after running the main looper. Most answers to the page arrive as javascript: URLs, so that URL
 * is the main thing checked. The bridge keeps static state that a reset after each test clears.
 */
package net.lorvidex.webrtc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Date;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  /**
   * Kept so a test can recreate the same activity. start() replaces both fields, so a second call
   * launches a fresh activity that shares the app's stored preferences.
   */
  ActivityController<main> controller;
  main activity;

  void start() {
    controller = Robolectric.buildActivity(main.class).setup();
    activity = controller.get();
  }

  /**
   * Types and clicks as a user would; an empty string exercises the missing-address path.
   */
  void connect(String address) {
    activity.ipInput.setText(address);
    activity.ipSubmit.performClick();
  }

  ShadowWebView web() {
    return shadowOf(activity.mWebView);
  }

  /**
   * Runs queued main-thread work, then advances the clock 100 ms so posted or delayed loads have
   * happened. It returns null while nothing has been loaded.
   */
  String page() {
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    return web().getLastLoadedUrl();
  }

  void assertShown(int visibility, View... views) {
    for (View view : views) {
      assertEquals(visibility, view.getVisibility());
    }
  }

  /**
   * Chooser state: the entry controls and version label are shown, while the web view, loading
   * text, progress bar and back button are gone.
   */
  void assertChooser() {
    assertShown(View.VISIBLE, activity.ipInputContainer, activity.ipSubmit, activity.demoButton,
        activity.settingsButton, activity.webviewVersion);
    assertShown(View.GONE, activity.mWebView, activity.txtView, activity.pbar, activity.backButton);
  }

  /**
   * These bridge fields are static, so a test that prevents keys or adds callbacks would otherwise
   * change every later test.
   */
  @After
  public void resetBridge() {
    WebAppInterface.preventingFirstKey = false;
    WebAppInterface.overriddenKeycode = 0;
    WebAppInterface.lastCode = 0;
    WebAppInterface.callbackStrings.clear();
  }

  @Test
  public void startShowsChooserWithMenuAndAsksPermissions() {
    start();
    assertChooser();
    assertNotNull(activity.getSupportActionBar());
    shadowOf(Looper.getMainLooper()).idle();
    Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    assertNotNull(actionBar.getMenu().findItem(R.id.action_settings));
    assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.mWebView.getSettings().getMixedContentMode());
  }

  @Test
  public void connectLoadsControlPanelOrAsksForAddress() {
    start();
    connect("");
    assertEquals("Enter the address of your virtual matrix", ShadowToast.getTextOfLatestToast());
    assertNull(page());
    connect("host");
    assertEquals("https://host/ControlPanel/", page());
    assertShown(View.VISIBLE, activity.txtView, activity.pbar, activity.backButton);
    assertShown(View.GONE, activity.mWebView, activity.ipSubmit);
    connect("http://host:8080/panel");
    assertEquals("http://host:8080/panel", page());
  }

  @Test
  public void pageReadySavesAddressAndNextLaunchConnects() {
    start();
    connect("host");
    // Progress 100 counts as page ready. It reveals the web view and stores the typed text under
    // ipInputText in MyPref, which the second start() reads to connect at once.
    web().getWebChromeClient().onProgressChanged(activity.mWebView, 100);
    assertShown(View.VISIBLE, activity.mWebView);
    assertEquals("host", activity.getSharedPreferences("MyPref", 0).getString("ipInputText", null));
    start();
    assertEquals("https://host/ControlPanel/", page());
  }

  void receivedError(boolean mainFrame) {
    web().getWebViewClient().onReceivedError(activity.mWebView, (WebResourceRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse("https://host/") : mainFrame), new WebResourceError() {
          // -2 is WebViewClient.ERROR_HOST_LOOKUP.
          public int getErrorCode() { return -2; }
          public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
  }

  @Test
  public void loadFailureToastsAndReopensChooser() {
    start();
    connect("host");
    MyWebViewClient client = (MyWebViewClient) web().getWebViewClient();
    client.onPageFinished(activity.mWebView, "https://host/ControlPanel/");
    // A subframe error after the panel finished loading gives no toast and leaves the page alone.
    receivedError(false);
    page();
    assertNull(ShadowToast.getTextOfLatestToast());
    // A finished load on about:blank or on a string that is not a web URL counts as a failure: it
    // toasts and returns to the chooser.
    for (String url : new String[] {"about:blank", "no web url"}) {
      connect("host");
      client.onPageFinished(activity.mWebView, url);
      page();
      assertEquals("Failed to load page", ShadowToast.getTextOfLatestToast());
      assertChooser();
    }
    connect("host");
    // A main-frame error also returns to the chooser.
    receivedError(true);
    page();
    assertChooser();
  }

  SslErrorHandler sslError(int error) {
    // Created without a constructor; its shadow records whether proceed or cancel was called.
    SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
    web().getWebViewClient().onReceivedSslError(activity.mWebView, handler,
        new SslError(error, new SslCertificate("host", "issuer", new Date(), new Date()), "https://host/"));
    return handler;
  }

  @Test
  public void sslErrorDialogNamesErrorAndContinueProceeds() {
    start();
    connect("host");
    // errors[i] pairs with messages[i]; each error gets its own dialog, and the positive button
    // proceeds.
    int[] errors = {SslError.SSL_UNTRUSTED, SslError.SSL_EXPIRED, SslError.SSL_IDMISMATCH, SslError.SSL_NOTYETVALID};
    String[] messages = {"authority is not trusted", "has expired", "has a hostname mismatch", "is not yet valid"};
    for (int i = 0; i < errors.length; i++) {
      SslErrorHandler handler = sslError(errors[i]);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("The certificate " + messages[i] + ". Do you want to continue anyway?", shadowOf(dialog).getMessage().toString());
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      page();
      assertTrue(shadowOf(handler).wasProceedCalled());
    }
    assertShown(View.GONE, activity.ipSubmit);
  }

  @Test
  public void sslErrorCancelReopensChooserAndSecondErrorIsCancelled() {
    start();
    connect("host");
    SslErrorHandler first = sslError(SslError.SSL_EXPIRED);
    // A second SSL error while the first is still unanswered is cancelled at once.
    assertTrue(shadowOf(sslError(SslError.SSL_UNTRUSTED)).wasCancelCalled());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Back does not close the dialog, so the user has to pick a button.
    dialog.onBackPressed();
    assertTrue(dialog.isShowing());
    // Negative cancels the first handler, toasts the failure and reopens the chooser.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    page();
    assertTrue(shadowOf(first).wasCancelCalled());
    assertEquals("Failed to load page", ShadowToast.getTextOfLatestToast());
    assertChooser();
  }

  boolean mediaGranted(String origin) {
    // An array because the anonymous class can only capture effectively final locals; grant flips
    // the flag.
    boolean[] granted = {false};
    web().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      public Uri getOrigin() { return Uri.parse(origin); }
      public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
      public void grant(String[] resources) { granted[0] = true; }
      public void deny() {}
    });
    return granted[0];
  }

  @Test
  public void cameraAndMicrophoneGrantedToPageOriginOnly() {
    start();
    connect("host");
    assertTrue(mediaGranted("https://HOST:443/"));
    assertFalse(mediaGranted("https://other/"));
    assertFalse(mediaGranted("http://host/"));
    assertFalse(mediaGranted("https://host:8443/"));
  }

  KeyEvent key(int action, int code) {
    return new KeyEvent(action, code);
  }

  @Test
  public void keysReachPageAndPageDecidesSuppression() {
    start();
    // 29 is KEYCODE_A. Key down is not consumed; it is passed to each function in
    // androidCallbackFunctions with its code and the KeyEvent text.
    assertFalse(activity.onKeyDown(29, key(KeyEvent.ACTION_DOWN, 29)));
    assertTrue(page().startsWith("javascript:window.androidCallbackFunctions.forEach(f=>f(29,'KeyEvent { action=ACTION_DOWN"));
    assertFalse(activity.onKeyUp(29, key(KeyEvent.ACTION_UP, 29)));
    assertTrue(page().contains("f(29,'KeyEvent { action=ACTION_UP"));
    // With preventFirstKey on, the next key down is consumed but its key up still is not.
    activity.wai.preventFirstKey(true);
    assertTrue(activity.onKeyDown(30, key(KeyEvent.ACTION_DOWN, 30)));
    assertFalse(activity.onKeyUp(30, key(KeyEvent.ACTION_UP, 30)));
    activity.wai.preventFirstKey(false);
    // With prevention off, a key whose code was passed to overrideKeycode is consumed.
    activity.wai.overrideKeycode(30);
    assertTrue(activity.onKeyDown(30, key(KeyEvent.ACTION_DOWN, 30)));
  }

  @Test
  public void deviceBroadcastsReachPage() {
    start();
    // PTT broadcasts reach the page as code 266 and SOS as 267, with text spaced differently from
    // real key events.
    activity.sendBroadcast(new Intent("android.intent.action.PTT.down"));
    assertTrue(page().contains("f(266,'KeyEvent {action=ACTION_DOWN, keyCode=266"));
    activity.sendBroadcast(new Intent("android.intent.action.PTT.up"));
    assertTrue(page().contains("f(266,'KeyEvent {action=ACTION_UP, keyCode=266"));
    activity.wai.broadcastIntent("android.intent.action.SOS.down");
    assertTrue(page().contains("f(267,'KeyEvent {action=ACTION_DOWN, keyCode=267"));
    // broadcastIntent restricts its intent to this app's package; it is the third recorded
    // broadcast.
    assertEquals(activity.getPackageName(), shadowOf(activity).getBroadcastIntents().get(2).getPackage());
  }

  @Test
  public void bridgeAnswersPageAndOpensChooser() {
    start();
    activity.wai.showToast("hello");
    assertEquals("hello", ShadowToast.getTextOfLatestToast());
    // Strings are sent back inside single quotes with quote and newline escaped, so it's plus a
    // newline becomes it\'s\n. An unset key gives an unquoted null.
    activity.wai.setPreference("name", "it's\n");
    activity.wai.getPreference("name");
    assertEquals("javascript:window.androidGotPreference('name','it\\'s\\n');", page());
    activity.wai.getPreference("unset");
    assertEquals("javascript:window.androidGotPreference('unset',null);", page());
    // setObj values come back with backslashes doubled and a third 'object' argument.
    activity.wai.setObj("obj", "{\"a\":\"\\\\\"}");
    activity.wai.getObj("obj");
    assertEquals("javascript:window.androidGotPreference('obj','{\"a\":\"\\\\\\\\\"}','object');", page());
    connect("host");
    // The back button turns invisible rather than gone, so it keeps its place in the layout.
    activity.wai.hideBackButton();
    assertShown(View.INVISIBLE, activity.backButton);
    activity.wai.openIPChooser();
    assertChooser();
  }

  @Test
  public void addListenerCallbackHearsKeys() {
    start();
    // After addListener, key events call the named global function.
    activity.wai.addListener("onKey");
    activity.onKeyDown(29, key(KeyEvent.ACTION_DOWN, 29));
    assertTrue(page().startsWith("javascript:onKey(29,'KeyEvent { action=ACTION_DOWN"));
  }

  @Test
  public void backCallsPageCallbackOrLoadingBackReturnsToChooser() {
    start();
    // On the chooser, back loads nothing. During loading the on-screen back button returns to the
    // chooser. Once the page is ready, system back asks the page's androidBackButtonCallback and
    // falls back to Android.openIPChooser.
    activity.onBackPressed();
    assertNull(page());
    connect("host");
    activity.backButton.performClick();
    assertChooser();
    connect("host");
    web().getWebChromeClient().onProgressChanged(activity.mWebView, 100);
    activity.onBackPressed();
    assertEquals("javascript:if(window.androidBackButtonCallback){   window.androidBackButtonCallback();}"
        + "else{Android.openIPChooser()}", page());
  }

  @Test
  public void demoFillsHostAndSettingsOpensSystemSettings() {
    start();
    activity.demoButton.performClick();
    assertEquals("demo-server.example", activity.ipInput.getText().toString());
    activity.settingsButton.performClick();
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void chooserShowsWebViewVersion() {
    start();
    // With no WebView package registered the label is empty; the version is read at startup, so
    // the second start() is needed after setting it.
    assertEquals("", activity.webviewVersion.getText().toString());
    PackageInfo webView = new PackageInfo();
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    start();
    assertEquals("120.0.6099.230", activity.webviewVersion.getText().toString());
  }

  @Test
  public void webViewStateSurvivesRecreate() {
    start();
    connect("host");
    // The pushed history entry survives recreate, so the back/forward list is carried across the
    // recreate.
    web().pushEntryToHistory("https://host/ControlPanel/");
    controller.recreate();
    activity = controller.get();
    assertEquals("https://host/ControlPanel/", activity.mWebView.copyBackForwardList().getCurrentItem().getUrl());
  }
}
