/*
 * call passes a fresh DartSide, together with the channel, method and JSON arguments, to the
 * messenger's invokeFromDart and returns it. Tests read its fields at once, so the handler has to
 * answer before invokeFromDart returns. Each of the three callbacks sets answered.
 */
package com.pelletro.adsys;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;

/** Plays the Dart side of MainActivity's channels and keeps the reply. */
final class DartSide implements MethodChannel.Result {
  boolean answered;
  boolean notImplemented;
  Object value;
  String errorCode;
  String errorMessage;

  static DartSide call(MainActivity activity, String channel, String method, String argumentsJson)
      throws JSONException {
    DartSide reply = new DartSide();
    activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .invokeFromDart(channel, method, argumentsJson, reply);
    return reply;
  }

  @Override
  public void success(Object result) {
    answered = true;
    value = result;
  }

  @Override
  public void error(String code, String message, Object details) {
    answered = true;
    errorCode = code;
    errorMessage = message;
  }

  @Override
  public void notImplemented() {
    answered = true;
    notImplemented = true;
  }
}
