/*
 * Watches page loads in the WebView and reports failures through the callback given at
 * construction. A load counts as failed when a finished page's URL is not an http or https
 * address, when it is about:blank, when a main-frame request errors, or when the user rejects an
 * SSL certificate warning. Each of these paths ends in handlePageFailedToLoad, which runs the
 * callback. Certificate prompts are shown one at a time, and the inProgress flag keeps track of
 * whether one is open.
 */
package net.lorvidex.webrtc2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.Callable;

public class MyWebViewClient extends WebViewClient {
  final Context ctx;
  /**
   * Called once for each detected failure; in main it schedules a toast and a return to the
   * address screen.
   */
  final Callable<Void> onHttpError;
  boolean inProgress = false;
  boolean failedLoading = false;
  public MyWebViewClient(Context ctx, Callable<Void> onHttpError) {
    this.ctx = ctx;
    this.onHttpError = onHttpError;
  }

  /**
   * An exception thrown by the callback is printed and dropped, so the WebView's own event
   * handling goes on.
   */
  private void handlePageFailedToLoad() {
    Log.d("MYWEBVIEWCLIENT", "page failed to load");
    try {
      onHttpError.call();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    Log.d("MYWEBVIEWCLIENT", "page finished");

    // A URL such as about:blank matches both checks below, but the single flag makes the callback
    // run only once.
    boolean failedLoading = false;
    // If the website is invalid
    if (!URLUtil.isNetworkUrl(url)) {
      Log.d("MYWEBVIEWCLIENT", "page failed to load by PATTERN MISMATCH");
      failedLoading = true;
    }

    // If there are no http content
    if (url.equals("about:blank")) {
      Log.d("MYWEBVIEWCLIENT", "page failed to load by ABOUTLBLANK");
      failedLoading = true;
    }

    if (failedLoading)
      handlePageFailedToLoad();
  }
  @Override
  public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
    // in the case of an HTTP error on the page itself, not on one of its resources
    Log.d("MYWEBVIEWCLIENT", "page received error handler worked");
    // Errors on images, scripts or other subresources are only logged; only the top-level document
    // counts as a failed page.
    if (request.isForMainFrame())
      handlePageFailedToLoad();
    super.onReceivedError(view, request, error);
  }

  @Override
  public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
    // While a prompt is still open, any further certificate error is cancelled at once rather than
    // queued, so the user sees at most one dialog.
    if (inProgress) {
      handler.cancel();
      return;
    }
    inProgress = true;
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    String message = "SSL Certificate error.";
    // Primary error codes not listed here keep the generic text; every message gets the same
    // question appended after it.
    switch (error.getPrimaryError()) {
      case SslError.SSL_UNTRUSTED:
        message = "The certificate authority is not trusted.";
        break;
      case SslError.SSL_EXPIRED:
        message = "The certificate has expired.";
        break;
      case SslError.SSL_IDMISMATCH:
        message = "The certificate has a hostname mismatch.";
        break;
      case SslError.SSL_NOTYETVALID:
        message = "The certificate is not yet valid.";
        break;
    }
    message += " Do you want to continue anyway?";

    builder.setTitle("SSL Certificate Error");
    // Back presses and outside taps cannot dismiss the dialog, so one of the two buttons always
    // runs and clears inProgress.
    builder.setCancelable(false);
    builder.setMessage(message);
    builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        handler.proceed();
        inProgress = false;
      }
    });
    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        handler.cancel();
        inProgress = false;
        // Cancelling counts as a load failure, so the app falls back to the address screen instead
        // of staying on an empty page.
        handlePageFailedToLoad();
      }
    });
    builder.create().show();
  }
}
