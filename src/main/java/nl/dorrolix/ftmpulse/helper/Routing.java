/*
 * Builds the app's web URLs from a base host. The host stored in Settings is used when present;
 * otherwise a built-in host is used.
 */
package nl.dorrolix.ftmpulse.helper;

import android.net.Uri;

public class Routing {
  public static final String TAG = "app/Routing";
  public static String getBaseHost() {
    Settings settings = Settings.getInstance();
    if (settings.getStartupBaseHost() != null) {
      return settings.getStartupBaseHost();
    }
    return "www.pulse-news.example";
  }

  public static String getOrigin() {
    return "https://" + getBaseHost();
  }

  public static String getAppUrl() {
    return getOrigin() + "/start";
  }

  /**
   * The comparison ignores case and requires an exact host match, so subdomains do not match. URLs
   * without a host, such as "/start", return false.
   */
  public static boolean urlHasBaseHost(String url) {
    Uri uri = Uri.parse(url);
    if (uri.getHost() == null) {
      return false;
    }
    return uri.getHost().equalsIgnoreCase(getBaseHost());
  }

}
