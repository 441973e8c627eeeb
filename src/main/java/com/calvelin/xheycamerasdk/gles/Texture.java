/*
 * Owns one GL texture name, either external OES or plain 2D, generated in the constructor and
 * registered with a resource monitor until release deletes it.
 */
package com.calvelin.xheycamerasdk.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.calvelin.xheycamerasdk.Logger;

import monitor.ResourceMonitor;

import annotations.Keep;

import glutil.TextureIdGenerator;

@Keep
public class Texture {
  private static final String TAG = "Texture";

  private boolean isOes;

  private int textureId = -1;

  public Texture(boolean isOes) {
    this.isOes = isOes;

    textureId = isOes ? TextureIdGenerator.generate(GLES11Ext.GL_TEXTURE_EXTERNAL_OES) : TextureIdGenerator.generate(GLES20.GL_TEXTURE_2D);

    ResourceMonitor.getInstance().register(this);

    Logger.i(TAG, "create textureId: " + textureId + ", isOes: " + isOes);
  }

  public int getTextureId() {
    return textureId;
  }

  public boolean isOes() {
    return isOes;
  }

  /**
   * -1 marks a deleted texture, so a second call skips glDeleteTextures. The call must run with
   * the owning GL context current, and unregister still runs each time.
   */
  public void release() {
    Logger.i(TAG, "release textureId: " + textureId);
    if (textureId != -1) {
      GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
      textureId = -1;
    }

    ResourceMonitor.getInstance().unregister(this);
  }
}
