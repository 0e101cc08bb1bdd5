/*
 * Renders the launched activity's whole window into a bitmap with native graphics, so the first
 * screen can be checked by eye. A WebView package is registered before the activity starts, so the
 * version label on that screen has text in the picture.
 */
package net.lorvidex.webrtc2;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** Starts main as the launcher would, on a phone-sized screen, and saves its picture to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
  @Test
  public void start() throws Exception {
    // The activity reads the WebView version during setup, so it has to be faked before
    // buildActivity; otherwise the label stays empty.
    PackageInfo webView = new PackageInfo();
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    View screen = Robolectric.buildActivity(main.class).setup().get().getWindow().getDecorView();
    // Size comes from the decor view that setup has already laid out; at xhdpi (2x) the 360x640dp
    // qualifier gives a 720x1280 pixel image.
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    // The path is relative to the working directory, and FileOutputStream throws
    // FileNotFoundException if target/ does not exist.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
