/*
 * Turns hardware-button broadcast intents into the same notification the app sends for real key
 * presses. The constructor fills two static tables keyed by intent action: one gives the key code,
 * the other says whether the action is a press or a release. onReceive looks up both, builds a
 * text shaped like a KeyEvent description, and hands code and text to WebAppInterface.notify,
 * which passes them on to the page's JavaScript callbacks.
 */
package net.lorvidex.webrtc2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class MyBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = "MyBroadcastReceiver";
  /**
   * Static and shared by every instance; each constructor call writes the same entries again, so
   * creating more receivers leaves the tables unchanged.
   */
  private static Map<String, Integer> keycodeMap = new HashMap<>();
  private static Map<String, Boolean>   keydownMap = new HashMap<>();

  public MyBroadcastReceiver() {
    // zello
    keycodeMap.put("com.zello.ptt.down", 266);
    keycodeMap.put("com.zello.ptt.up", 266);
    // acutone
    keycodeMap.put("android.intent.action.PTT.down", 266);
    keycodeMap.put("android.intent.action.PTT.up", 266);
    keycodeMap.put("android.intent.action.SOS.down", 267);
    keycodeMap.put("android.intent.action.SOS.up", 267);
    keycodeMap.put("android.intent.action.CHANNELUP.down", 271);
    keycodeMap.put("android.intent.action.CHANNELUP.up", 271);
    keycodeMap.put("android.intent.action.CHANNELDOWN.down", 270);
    keycodeMap.put("android.intent.action.CHANNELDOWN.up", 270);
    keycodeMap.put("android.intent.action.call.down", KeyEvent.KEYCODE_CALL);
    keycodeMap.put("android.intent.action.call.up", KeyEvent.KEYCODE_CALL);
    // The mute action has only an "on" entry and no release partner, so it is always reported as a
    // press.
    keycodeMap.put("android.intent.action.MUTE.on", 268);
    keydownMap.put("com.zello.ptt.down", true);
    keydownMap.put("com.zello.ptt.up", false);
    keydownMap.put("android.intent.action.PTT.down", true);
    keydownMap.put("android.intent.action.PTT.up", false);
    keydownMap.put("android.intent.action.SOS.down", true);
    keydownMap.put("android.intent.action.SOS.up", false);
    keydownMap.put("android.intent.action.CHANNELUP.down", true);
    keydownMap.put("android.intent.action.CHANNELUP.up", false);
    keydownMap.put("android.intent.action.CHANNELDOWN.down", true);
    keydownMap.put("android.intent.action.CHANNELDOWN.up", false);
    keydownMap.put("android.intent.action.call.down", true);
    keydownMap.put("android.intent.action.call.up", false);
    keydownMap.put("android.intent.action.MUTE.on", true);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Paired ".down" and ".up" actions share one code and differ only in the keydown flag.
    int keycode = keycodeMap.get(intent.getAction());
    boolean keydown = keydownMap.get(intent.getAction());

    StringBuilder msg = new StringBuilder();
    msg.append("KeyEvent {");
    if (keydown) {
      msg.append("action=ACTION_DOWN");
    } else {
      msg.append("action=ACTION_UP");
    }
    msg.append(", keyCode=" + keycode);
    // The text holds no quote characters, so it fits inside the single-quoted string that notify
    // builds.
    msg.append(", scanCode=" + keycode);
    msg.append(", this is actually a broadcast intent!");
    msg.append("}");

    // The returned prevent flag is ignored, because a broadcast has no default key behaviour to
    // suppress.
    WebAppInterface.notify(keycode, msg.toString());
  }
}
