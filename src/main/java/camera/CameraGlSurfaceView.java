/*
 * Preview view that runs as its own GLSurfaceView renderer. Each render latches the newest camera
 * frame from the shared SurfaceTexture and draws it over the view, turned by the sensor rotation
 * and mirrored for the front camera. It then passes the same texture to the frame listener as a
 * VideoFrame whose width and height are those of the camera buffer. The controller writes the
 * texture, SurfaceTexture, rotation and listener fields from its own thread, which is why they are
 * volatile. The static createProgram and draw are shared with the controller's still capture.
 */
package camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import com.calvelin.xheycamerasdk.camera.common.VideoFrame;
import com.calvelin.xheycamerasdk.gles.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import listener.MediaFrameListener;

/**
 * The camera preview: draws the camera's OES texture, a render per camera frame, and hands each
 * frame on as a VideoFrame to the listener that CameraController.setVideoSource set.
 */
public final class CameraGlSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
  /**
   * The vertex stage places the quad with uMvp and maps texture coordinates through uTex, the
   * SurfaceTexture's transform.
   */
  private static final String VERTEX_SHADER = "uniform mat4 uMvp;\nuniform mat4 uTex;\n"
      + "attribute vec4 aPosition;\nattribute vec4 aCoord;\nvarying vec2 vCoord;\n"
      + "void main() {\n  gl_Position = uMvp * aPosition;\n  vCoord = (uTex * aCoord).xy;\n}\n";
  private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
      + "precision mediump float;\nvarying vec2 vCoord;\nuniform samplerExternalOES sTexture;\n"
      + "void main() {\n  gl_FragColor = texture2D(sTexture, vCoord);\n}\n";
  /**
   * Four interleaved vertices of x, y, u, v covering clip space, drawn as a triangle strip.
   */
  private static final FloatBuffer QUAD = floats(-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1);

  public int previewWidth;
  public int previewHeight;
  public javax.microedition.khronos.egl.EGLContext sharedEglContext;
  public volatile SurfaceTexture surfaceTexture;
  public boolean active;

  // set by the controller on its GL thread
  public volatile Texture texture;
  public volatile int rotation;
  public volatile boolean fromFrontCamera;
  public volatile MediaFrameListener frameListener;
  public volatile String frameTag;

  private int program;
  private int viewWidth;
  private int viewHeight;
  private final float[] texMatrix = new float[16];

  public CameraGlSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private static FloatBuffer floats(float... values) {
    // GL reads vertex data from direct buffers, so this one uses a direct buffer in native byte
    // order.
    FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(values).position(0);
    return buffer;
  }

  private static int shader(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    return shader;
  }

  /** A program that draws an OES texture; make it on the thread that draws. */
  static int createProgram() {
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
    GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
    GLES20.glLinkProgram(program);
    return program;
  }

  /** Draws the OES texture upright over the viewport: turned by rotation, mirrored if asked. */
  static void draw(int program, int textureId, float[] texMatrix, int rotation, boolean mirror) {
    float[] mvp = new float[16];
    Matrix.setRotateM(mvp, 0, -rotation, 0, 0, 1);
    if (mirror) {
      Matrix.scaleM(mvp, 0, -1, 1, 1);
    }
    GLES20.glUseProgram(program);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0);
    int position = GLES20.glGetAttribLocation(program, "aPosition");
    int coord = GLES20.glGetAttribLocation(program, "aCoord");
    // The position attribute starts at float 0 and the coordinate attribute at float 2, both with
    // a 16-byte stride (four floats per vertex).
    QUAD.position(0);
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, QUAD);
    QUAD.position(2);
    GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, QUAD);
    GLES20.glEnableVertexAttribArray(position);
    GLES20.glEnableVertexAttribArray(coord);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    program = createProgram();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    viewWidth = width;
    viewHeight = height;
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // Fields are read once into locals, so one render uses one consistent SurfaceTexture and
    // texture even if the controller swaps them.
    SurfaceTexture frameSource = surfaceTexture;
    Texture frameTexture = texture;
    if (frameSource == null || frameTexture == null) {
      return;
    }
    // Latches the newest camera frame onto the texture; the transform matrix read next belongs to
    // that frame.
    frameSource.updateTexImage();
    frameSource.getTransformMatrix(texMatrix);
    GLES20.glViewport(0, 0, viewWidth, viewHeight);
    draw(program, frameTexture.getTextureId(), texMatrix, rotation, fromFrontCamera);

    MediaFrameListener listener = frameListener;
    if (listener != null) {
      VideoFrame frame = new VideoFrame();
      frame.type = VideoFrame.TEXTURE;
      frame.texture = frameTexture;
      // the camera's buffer is the preview turned by the sensor's rotation
      boolean turned = rotation % 180 != 0;
      frame.width = turned ? previewHeight : previewWidth;
      frame.height = turned ? previewWidth : previewHeight;
      // The timestamp is the SurfaceTexture's timestamp, in nanoseconds, for the frame just
      // latched.
      frame.timestamp = frameSource.getTimestamp();
      frame.attributes.rotation = rotation;
      frame.attributes.fromFrontCamera = fromFrontCamera;
      listener.onMediaFrame(frame, frameTag);
    }
  }

  /** Run on the view's GL thread by SurfaceTask. */
  public void releaseGl() {
    active = false;
    // Dropping the listener stops frames from reaching MediaKit; the program handle is reset to 0
    // so a second call does not delete it again.
    frameListener = null;
    if (program != 0) {
      GLES20.glDeleteProgram(program);
      program = 0;
    }
  }
}
