package flash;

/**
 * The flash modes the page sets, by the values it sends.
 */
public enum FlashMode {
  kOff(0),
  kOn(1),
  kAuto(2),
  kTorch(3);

  public final int value;

  FlashMode(int value) {
    this.value = value;
  }
}
