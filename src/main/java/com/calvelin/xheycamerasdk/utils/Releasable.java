/*
 * A one-method contract for objects whose resources are freed by release.
 */
package com.calvelin.xheycamerasdk.utils;

import annotations.Keep;

@Keep
public interface Releasable {
  void release();
}
