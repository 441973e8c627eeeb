/*
 * Drives one platform-channel call into the app's Flutter engine from a JVM test run. Robolectric
 * builds MainActivity, and the engine's binary messenger then receives the channel, method and
 * JSON arguments taken from system properties. The reply handler prints whichever of its three
 * outcomes comes back.
 */
import com.pelletro.adsys.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the adsys app under Robolectric and plays the Dart side for one method call:
 * -Dchannel=NAME -Dmethod=NAME [-Dargs=JSON]. Prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsysStart {
  @Test
  public void start() throws Exception {
    // setup() takes the activity through create, start and resume, so its Flutter engine exists
    // before the call is sent.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeFromDart(
        System.getProperty("channel"), System.getProperty("method"), System.getProperty("args"),
        new MethodChannel.Result() {
          @Override
          public void success(Object result) {
            System.out.println("reply: " + result);
          }

          @Override
          public void error(String code, String message, Object details) {
            System.out.println("error: " + code + " " + message);
          }

          @Override
          public void notImplemented() {
            System.out.println("not implemented");
          }
        });
  }
}
