// Stand-in for Flutter's BinaryMessenger: channels register their handlers under their names, and
// a call from the Dart side (arguments as JSON, decoded to the types Flutter's codec gives) is
// delivered to the handler of its channel.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Plays the Dart side: invokes method on channel; a channel with no handler is not implemented. */
  public void invokeFromDart(String channel, String method, String argumentsJson, MethodChannel.Result result)
      throws JSONException {
    Object arguments = argumentsJson == null ? null : decode(new JSONTokener(argumentsJson).nextValue());
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
      return;
    }
    handler.onMethodCall(new MethodCall(method, arguments), result);
  }

  private static Object decode(Object json) throws JSONException {
    if (json == JSONObject.NULL) {
      return null;
    }
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, decode(object.get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      ArrayList<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(decode(array.get(i)));
      }
      return list;
    }
    return json;
  }
}
