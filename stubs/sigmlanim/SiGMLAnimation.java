// Stand-in for the SiGML animation engine's animation (a renderer, not rebuilt): its frames and
// frame rate, no avatar data.
package sigmlanim;

import player.SignsArrayAccess;

public class SiGMLAnimation {

  private final SignsArrayAccess signs = new SignsArrayAccess();

  public SignsArrayAccess getSignsArray() {
    return signs;
  }

  public float animFPS() {
    return 25.0F;
  }
}
