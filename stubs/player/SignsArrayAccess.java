// Stand-in for the player's access to the frames of an animation (a renderer, not rebuilt): it
// holds only the frame count, and is final as soon as the loader has read the whole document.
package player;

public class SignsArrayAccess {

  private int nFrames = 0;
  private boolean isFinal = false;

  public synchronized int countFrames() {
    return nFrames;
  }

  public synchronized boolean arrayIsFinal() {
    return isFinal;
  }

  /**
   * Returns when more frames or the end are there.
   */
  public synchronized void waitForProgress() throws InterruptedException {
    int n = nFrames;
    while (!isFinal && n == nFrames) {
      wait();
    }
  }

  public synchronized void addFrames(int n) {
    nFrames += n;
    notifyAll();
  }

  public synchronized void setFinal() {
    isFinal = true;
    notifyAll();
  }
}
