/*
 * Holds a single lazily created instance over one private SharedPreferences file. It stores a
 * first-launch flag, an app data string and a base-host override that Routing reads. Writes use
 * apply, which saves to disk asynchronously, but later reads in the same process see the new value
 * at once. App.getContext() must be ready before the first getInstance call.
 */
package nl.dorrolix.ftmpulse.helper;

import android.content.Context;
import android.content.SharedPreferences;

import nl.dorrolix.ftmpulse.App;

public class Settings {

  private static final String PREFS_KEY = "pulse_settings";
  public static final boolean DEV = false;
  public static final boolean STAGING = false;
  private static final String BASE_HOST_DEV = "base_host_dev";
  private static final String BASE_HOST_PROD = "base_host_prod";

  private static final String APP_LOADED_ONCE = "app_opened_once";
  private static final String APP_DATA = "app_data";

  private SharedPreferences prefs;

  private static Settings settings;

  static public Settings getInstance() {
    if (settings == null) {
      settings = new Settings();
    }
    return settings;
  }

  private Settings() {
    prefs = App.getContext().getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
  }

  public void setAppLoadedOnce(boolean val) {
    prefs.edit().putBoolean(APP_LOADED_ONCE, val).apply();
  }

  public boolean getAppLoadedOnce() {
    return prefs.getBoolean(APP_LOADED_ONCE, false);
  }

  public void setAppData(String val) {
    prefs.edit().putString(APP_DATA, val).apply();
  }

  public String getAppData() {
    // Returns an empty string, not null, when nothing has been saved yet.
    return prefs.getString(APP_DATA, "");
  }

  /**
   * Stored under the prod key, which Routing reads, so a saved host changes every URL that Routing
   * builds.
   */
  public void setStartupBaseHost(String baseHost) {
    prefs.edit().putString(BASE_HOST_PROD, baseHost).apply();
  }

  public String getStartupBaseHost() {
    // A null result means no override, which Routing takes as a signal to use its default host.
    return prefs.getString(BASE_HOST_PROD, null);
  }

}
