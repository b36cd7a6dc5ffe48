/*
 * Copies microphone samples of one RawRecording into its .raw side file on a dedicated thread,
 * polling the volatile flag until stopRecording clears it, then closing the file.
 */
package app.audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RawWriterTask implements Runnable {
  public final RawRecording recording;

  public RawWriterTask(RawRecording recording) {
    this.recording = recording;
  }

  @Override
  public void run() {
    byte rawAudioData[] = new byte[recording.bufferSize];

    FileOutputStream os = null;
    File file = recording.rawFile();
    try {
      // If the file can't be opened, the error is only printed and run returns without reading
      // anything.
      os = new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    int read = 0;
    if(null != os){
      while(recording.recording){
        read = recording.audioRecord.read(rawAudioData, 0, recording.bufferSize);
        // Negative read results are error codes and zero means no data, so only positive counts
        // are written.
        if(read > 0){
          try {
            os.write(rawAudioData, 0, read);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      try {
        os.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
