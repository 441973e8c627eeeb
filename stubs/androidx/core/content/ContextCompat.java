// Stand-in for androidx.core's ContextCompat (Google's Maven is not reachable here).
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ContextCompat {
  public static void startActivity(Context context, Intent intent, Bundle options) {
    context.startActivity(intent, options);
  }
}
