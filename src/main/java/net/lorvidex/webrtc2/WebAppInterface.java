package net.lorvidex.webrtc2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

public class WebAppInterface {
  static WebView mWebView;
  SharedPreferences pref;
  SharedPreferences.Editor prefEditor;
  main mContext;
  /** Instantiate the interface and set the context */
  WebAppInterface(main mContext, WebView view) {
    this.mContext = mContext;
    WebAppInterface.mWebView = view;
    pref = mContext.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    prefEditor = pref.edit();
  }

  /* pass keypress data to the web view's callback functions; returns true when
   the default key behaviour should be prevented */
  public static boolean notify(int keyCode, String keyEvent) {
    mWebView.loadUrl("javascript:window.androidCallbackFunctions.forEach(f=>f(" + keyCode + ",'" +  keyEvent + "'))");
    for (String callbackString : callbackStrings)
      mWebView.loadUrl("javascript:" + callbackString + "(" + keyCode + ",'" + keyEvent + "')");
    boolean preventKey = (preventingFirstKey && lastCode != keyCode) || (keyCode == overriddenKeycode);
    lastCode = keyCode;
    return preventKey;
  }

  /* addListener can be called by the web view to register a string to be used for callback */
  static List<String> callbackStrings = new LinkedList<>();
  @JavascriptInterface
  public static void addListener(String callbackString) {
    callbackStrings.add(callbackString);
  }

  /* default behaviour on startup is sending keypress data to web view
     and also executing default key behaviour.
     the preventingFirstKey flag, when set, prevents default behaviour of a keypress
     that differs from the previous one; the callbacks are called with this data
     regardless of the flag being true or not */
  static boolean preventingFirstKey = false;
  static int lastCode;
  @JavascriptInterface
  public static void preventFirstKey(boolean prevent) {
    preventingFirstKey = prevent;
  }
  static int overriddenKeycode;
  @JavascriptInterface
  public static void overrideKeycode(int defaultKeyEvent) {
    overriddenKeycode = defaultKeyEvent;
  }

  @JavascriptInterface
  public void showToast(String toast) {
    Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
  }

  @JavascriptInterface
  public void setPreference(String name, String value) {
    prefEditor.putString(name, value);
    prefEditor.commit();
  }
  public String getPreferenceAndroid(String prefName) {
    return pref.getString(prefName, null);
  }
  @JavascriptInterface
  public void getPreference(final String prefname) {
    try {
      final String value = pref.getString(prefname, null);
      mWebView.post(new Runnable() {
        @Override
        public void run() {
          mWebView.loadUrl("javascript:window.androidGotPreference("+escapeJs(prefname)+","+escapeJs(value)+");");
        }
      });
    } catch (Exception e) {
    }
  }


  @JavascriptInterface
  public void openIPChooser() {
    mContext.runOnUiThread(() -> {mContext.openIPChooser();});
  }
  @JavascriptInterface
  public void setObj(String key, String object) {
    prefEditor.putString(key, object);
    prefEditor.commit();
  }

  @JavascriptInterface
  public void getObj(final String prefname) {
    try {
      final String value = pref.getString(prefname, null);
      mWebView.post(new Runnable() {
        @Override
        public void run() {
          mWebView.loadUrl("javascript:window.androidGotPreference("+escapeJs(prefname)+","+escapeJs(value)+",'object');");
        }
      });
    } catch (Exception e) {
    }
  }

  // a value as an escaped, single-quoted javascript string literal, or javascript null
  private static String escapeJs(String value) {
    if (value == null) {
      return "null";
    }
    return "'" + value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
  }

  @JavascriptInterface
  public void broadcastIntent(String action) {
    Intent i = new Intent(); i.setAction(action); i.setPackage(mContext.getPackageName());
    mContext.sendBroadcast(i);
  }

  @JavascriptInterface
  public void hideBackButton() {
    mContext.runOnUiThread(() -> { mContext.backButton.setVisibility(View.INVISIBLE); });
  }
}
