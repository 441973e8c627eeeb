package reporting;

import logging.ErrorLogger;

/**
 * Reports a caught exception, and builds the messages that go with it.
 */
public final class ErrorReporter {
  public static void report(String message, Exception e, String tag) {
    ErrorLogger.log(message, e, tag);
  }

  public static StringBuilder messageBuilder(String... parts) {
    StringBuilder builder = new StringBuilder();
    for (String part : parts) {
      builder.append(part);
    }
    return builder;
  }
}
