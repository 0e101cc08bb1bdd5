package net.lorvidex.webrtc2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String appName = "VCOM WebRTC";
  public static final String company = "";
  public static final String product = "";
  public static final String logo = "";
  public static final String favicon = "";
  public static final String appMode = "customLauncher";
  public static final String clearConfig = "";
  public static final String APPLICATION_ID = "net.lorvidex.vcp.customlauncher";
  public static final String FLAVOR = "intracomCustomLauncher";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "2.0.0";
  // Field from product flavor: intracom
  public static final String FLAVOR_branding = "intracom";
  // Field from product flavor: customLauncher
  public static final String FLAVOR_mode = "customLauncher";
}
