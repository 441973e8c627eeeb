package ui;

import android.app.Activity;
import android.view.WindowInsets;

/**
 * The system bars' heights over the activity's window, in px; 0 before the window has insets.
 */
public final class ViewInsetsHelper {
  private static WindowInsets insets(Activity activity) {
    return activity.getWindow().getDecorView().getRootWindowInsets();
  }

  public static int getTopInset(Activity activity) {
    WindowInsets insets = insets(activity);
    return insets == null ? 0 : insets.getInsets(WindowInsets.Type.systemBars()).top;
  }

  public static int getBottomInset(Activity activity) {
    WindowInsets insets = insets(activity);
    return insets == null ? 0 : insets.getInsets(WindowInsets.Type.systemBars()).bottom;
  }
}
