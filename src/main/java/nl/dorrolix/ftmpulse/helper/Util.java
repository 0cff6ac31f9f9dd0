/*
 * Reports whether a package is installed by asking PackageManager for its info. A
 * NameNotFoundException is treated as not installed.
 */
package nl.dorrolix.ftmpulse.helper;

import android.content.pm.PackageManager;

import nl.dorrolix.ftmpulse.App;

public class Util {

    public static boolean isAppInstalled(String packageName) {
      PackageManager pm = App.getContext().getPackageManager();
      boolean installed = false;
      try {
        pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        installed = true;
      } catch (PackageManager.NameNotFoundException e) {
        installed = false;
      }
      return installed;
    }

}
