/*
 * Tests the adsys_bianhao channel through DartSide: number recognition on photos drawn with
 * OpenCV, copying a file given by URI, writing EXIF tags, and sending the app to the home screen.
 * The photos are black text on a white 600x200 image saved as JPEG in a temporary folder; they can
 * be turned in their pixels and tagged with an EXIF orientation, so the reader has to turn them
 * back. Failures come back as error codes, and the tests match those exact strings.
 */
package com.pelletro.adsys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ExifInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BianhaoChannelTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private MainActivity activity;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** A JPEG photo of the number, stored turned a quarter left when sideways is set. */
  private String numberPhoto(String number, boolean sideways) throws Exception {
    // Mat takes rows first, so this image is 600 wide and 200 high.
    Mat image = new Mat(200, 600, CvType.CV_8UC3, new Scalar(255, 255, 255));
    Imgproc.putText(image, number, new Point(40, 130), Imgproc.FONT_HERSHEY_SIMPLEX, 3,
        new Scalar(0, 0, 0), 6);
    if (sideways) {
      // The pixels are turned 90 degrees counter-clockwise; the ROTATE_90 tag written below says
      // to turn them 90 degrees clockwise for display, which brings the text back level.
      Core.rotate(image, image, Core.ROTATE_90_COUNTERCLOCKWISE);
    }
    // newFile creates an empty file, but this path appends .jpg and so names a different file;
    // imwrite picks JPEG from that extension.
    String path = folder.newFile().getPath() + ".jpg";
    Imgcodecs.imwrite(path, image);
    if (sideways) {
      ExifInterface exif = new ExifInterface(path);
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
      exif.saveAttributes();
    }
    return path;
  }

  private DartSide call(String method, String argumentsJson) throws Exception {
    return DartSide.call(activity, "adsys_bianhao", method, argumentsJson);
  }

  /** The recognised text; OCR may set a space between glyphs. */
  private String read(String photo) throws Exception {
    // The path is sent as a JSON string literal; the error test sends a bare number instead.
    return ((String) call("bianhaoShibie", "\"" + photo + "\"").value).replace(" ", "");
  }

  @Test
  public void bianhaoShibieReadsTheNumberUprightOrTurned() throws Exception {
    assertEquals("AB1234", read(numberPhoto("AB1234", false)));
    assertEquals("CD5678", read(numberPhoto("CD5678", true)));
  }

  @Test
  public void bianhaoShibieAnswersErrorsForBadArgumentAndUndecodablePath() throws Exception {
    // An argument that is not a string is a parameter error, while a path that cannot be decoded
    // is a recognition error.
    assertEquals("参数错误", call("bianhaoShibie", "5").errorCode);
    DartSide unreadable = call("bianhaoShibie", "\"" + folder.getRoot() + "/none.jpg\"");
    assertEquals("识别错误", unreadable.errorCode);
  }

  @Test
  public void copyFromGalleryCopiesTheBytes() throws Exception {
    File source = folder.newFile("source.bin");
    Files.write(source.toPath(), new byte[] {1, 2, 3, 4});
    File target = new File(folder.getRoot(), "target.bin");

    // The id is a file URI for the source, and path is where the copy is written.
    DartSide reply = call("copyFromGallery", "{\"id\": \"" + android.net.Uri.fromFile(source)
        + "\", \"path\": \"" + target + "\"}");
    assertEquals(true, reply.value);
    assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(target.toPath()));

    // A missing id is a parameter error, and a URI to a file that does not exist gives the general
    // error.
    assertEquals("参数错误", call("copyFromGallery", "{\"path\": \"" + target + "\"}").errorCode);
    assertEquals("错误", call("copyFromGallery", "{\"id\": \"file:///none/x.jpg\", \"path\": \""
        + target + "\"}").errorCode);
  }

  @Test
  public void setExifWritesEachValueAsText() throws Exception {
    String photo = numberPhoto("1", false);
    // The number 42 is stored as the text "42".
    DartSide reply = call("setExif", "{\"path\": \"" + photo
        + "\", \"values\": {\"Make\": \"adsys\", \"ImageDescription\": 42}}");
    assertEquals(true, reply.value);
    ExifInterface exif = new ExifInterface(photo);
    assertEquals("adsys", exif.getAttribute(ExifInterface.TAG_MAKE));
    assertEquals("42", exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));

    assertEquals("参数错误", call("setExif", "{\"path\": \"" + photo + "\"}").errorCode);
    File text = folder.newFile("note.txt");
    Files.write(text.toPath(), "not a photo".getBytes());
    // A text file holds no photo to write EXIF into, so the call answers the general error.
    assertEquals("错误", call("setExif", "{\"path\": \"" + text + "\", \"values\": {\"Make\": \"x\"}}").errorCode);
  }

  @Test
  public void setToBackStartsTheHomeScreen() throws Exception {
    // setToBack takes no arguments, answers true, and starts a MAIN intent with the HOME category
    // and FLAG_ACTIVITY_NEW_TASK set.
    assertEquals(true, call("setToBack", null).value);
    Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertNotNull(home);
    assertEquals(Intent.ACTION_MAIN, home.getAction());
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
