/*
 * Captures the default display's pixel size once, at construction, and reports its shorter side;
 * the values are not refreshed afterwards.
 */
package tv.calsabex.view;

import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenMetrics {
  private WindowManager windowManager;
  private int height = 0, width = 0;
  private DisplayMetrics metrics;

  public ScreenMetrics(WindowManager windowManager) {
    this.windowManager = windowManager;
    this.metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    this.height = metrics.heightPixels;
    this.width = metrics.widthPixels;
  }

  /**
   * Returns the smaller side; for example, 1080 by 1920 gives 1080, and when the sides are equal
   * the height is returned.
   */
  public int getMinDimension() {
    return (this.height > this.width) ? this.width : this.height;
  }
}
