/*
 * Snapshot of the camera's state, sent to the page as one JSON object.
 */
package camerastatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's state as the page is told it.
 */
public final class CameraStatus {
  public boolean previewing;
  public boolean recording;
  public boolean frontCamera;
  public String error;

  public JSONObject toJson() throws JSONException {
    // A null error is put as JSONObject.NULL, so the key stays present as JSON null.
    return new JSONObject().put("previewing", previewing).put("recording", recording)
        .put("frontCamera", frontCamera).put("error", error == null ? JSONObject.NULL : error);
  }
}
