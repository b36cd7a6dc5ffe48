package app.audio;

import java.io.File;

public class RecorderState {
  public File outputFile;
  public c.b.a.c_2 pcmRecorder = null;
  public RawRecording rawRecording = null;
  // true when rawRecording is used, false when pcmRecorder is used
  public boolean rawMode = false;

  /**
   * pcmRecorder is always created here; rawRecording stays null until a raw start sets it.
   */
  public RecorderState() {
    this.pcmRecorder = new c.b.a.c_2();
  }
}
