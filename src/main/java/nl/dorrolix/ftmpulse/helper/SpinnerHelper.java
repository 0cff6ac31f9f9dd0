/*
 * Tints a progress bar's indeterminate animation. SRC_IN keeps the drawable's shape and replaces
 * its colours with the given colour. A bar without an indeterminate drawable is left unchanged.
 */
package nl.dorrolix.ftmpulse.helper;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

public class SpinnerHelper {
  public static void setColor(ProgressBar progressBar, int color) {
    Drawable drawable = progressBar.getIndeterminateDrawable();
    if(drawable != null)
      progressBar.getIndeterminateDrawable().setColorFilter(
        color,
        PorterDuff.Mode.SRC_IN
      );
  }
}
