/*
 * Tests adsys_duibi's duibiImages score on generated photos: a photo against itself, against a
 * perspective warp of itself, and against a photo from another seed. photo(seed) fills a 24x32
 * grid with seeded random grey values, scales it to 640x480 with nearest neighbour so each cell
 * becomes a 20x20 block, and blurs it. Before each test, start builds two such photos and one
 * warped copy. Scores are doubles: -1 for an unreadable file and 0 when too few matches are found.
 */
package com.pelletro.adsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DuibiChannelTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private MainActivity activity;
  private String photo;
  private String warped;
  private String other;

  /** A 640x480 photo of random grey blocks, so that the comparison runs at its own size. */
  private String photo(int seed) {
    Core.setRNGSeed(seed);
    Mat blocks = new Mat(24, 32, CvType.CV_8U);
    Core.randu(blocks, 0, 256);
    Mat image = new Mat();
    Imgproc.resize(blocks, image, new Size(640, 480), 0, 0, Imgproc.INTER_NEAREST);
    Imgproc.GaussianBlur(image, image, new Size(5, 5), 0);
    return write(image, "photo" + seed + ".png");
  }

  private String write(Mat image, String name) {
    String path = new File(folder.getRoot(), name).getPath();
    Imgcodecs.imwrite(path, image);
    return path;
  }

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    photo = photo(1);
    other = photo(2);
    // the photo as seen in perspective
    Mat homography = new Mat(3, 3, CvType.CV_64F);
    homography.put(0, 0, 0.76285898, -0.29922929, 225.67123, 0.33443473, 1.0143901, -76.999973,
        0.00034663091, -1.4364524e-05, 1);
    Mat image = Imgcodecs.imread(photo, Imgcodecs.IMREAD_GRAYSCALE);
    Mat warp = new Mat();
    // The warped copy keeps the photo's 640x480 size and, like its source read here, is greyscale.
    Imgproc.warpPerspective(image, warp, homography, image.size());
    warped = write(warp, "warped.png");
  }

  private DartSide duibi(String src1, String src2, int minimumMatches) throws Exception {
    // p1 is 640, the photos' width, and p4 is the minimum match count that the tests vary.
    return DartSide.call(activity, "adsys_duibi", "duibiImages", String.format(
        "{\"src1\": \"%s\", \"src2\": \"%s\", \"p1\": 640, \"p2\": 75.0, \"p3\": 5, \"p4\": %d}",
        src1, src2, minimumMatches));
  }

  @Test
  public void scoresThePhotoItselfAndItsWarpHighAndUnrelatedPhotosLow() throws Exception {
    double itself = (Double) duibi(photo, photo, 10).value;
    assertTrue("itself " + itself, itself > 0.8);
    double same = (Double) duibi(photo, warped, 10).value;
    assertTrue("same " + same, same > 0.8);
    // With p4 set to 0 the unrelated pair is not cut off at zero by a match count, so its low
    // score comes from the comparison itself.
    double unrelated = (Double) duibi(photo, other, 0).value;
    assertTrue("unrelated " + unrelated, unrelated < 0.2);
  }

  @Test
  public void answersMinusOneForUnreadableZeroForTooFewMatchesAndErrorForMissingArgument() throws Exception {
    assertEquals(-1.0, duibi(photo, folder.getRoot() + "/none.png", 10).value);
    // A minimum of 1000000 matches cannot be met, so even the matching pair answers 0.
    assertEquals(0.0, duibi(photo, warped, 1000000).value);

    // This call leaves out only p1, and that is enough for a parameter error.
    DartSide missing = DartSide.call(activity, "adsys_duibi", "duibiImages",
        "{\"src1\": \"" + photo + "\", \"src2\": \"" + warped + "\", \"p2\": 75.0, \"p3\": 5, \"p4\": 10}");
    assertEquals("参数错误", missing.errorCode);
  }
}
