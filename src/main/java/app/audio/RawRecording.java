/*
 * Holds the state of one raw microphone recording and builds the WAV header for it. The
 * constructor sizes a buffer for 16 kHz mono 16-bit input. AudioBridge.startRecording then sets
 * audioRecord, startTime, recording and thread. RawWriterTask streams samples into rawFile(), and
 * AudioBridge.stopRecording writes writeWavHeader's 44 bytes and then the raw bytes into file.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class RawRecording {
  public AudioRecord audioRecord = null;
  public int bufferSize = 0;
  public Thread thread = null;
  /**
   * Volatile because the writer thread polls it while the bridge thread clears it to end the
   * recording.
   */
  public volatile boolean recording = false;
  public Date startTime = null;
  public Date stopTime = null;
  public File file;

  public RawRecording(File file){
    // Three times the platform minimum; the same size serves as the AudioRecord buffer and as each
    // read in RawWriterTask.
    bufferSize = AudioRecord
      .getMinBufferSize(
        16000,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      ) * 3;
    this.file = file;
  }

  /**
   * Multi-byte fields are little-endian, built by masking and shifting, and keep only the low 32
   * bits of each long; for example a sampleRate of 16000 (0x3E80) becomes the bytes 0x80, 0x3E, 0,
   * 0.
   */
  public final void writeWavHeader(FileOutputStream os, long audioLength, long datasize, long longsampleRate, int channels, long byteRate) throws IOException {
    int sampleRate = (int) longsampleRate;
    byte[] buffer = new byte[44];
    buffer[0] = 'R';  // RIFF
    buffer[1] = 'I';
    buffer[2] = 'F';
    buffer[3] = 'F';
    // The RIFF size, which stopRecording passes as the audio byte count plus 36.
    buffer[4] = (byte) (datasize & 0xff); //数据大小
    buffer[5] = (byte) ((datasize >> 8) & 0xff);
    buffer[6] = (byte) ((datasize >> 16) & 0xff);
    buffer[7] = (byte) ((datasize >> 24) & 0xff);
    buffer[8] = 'W';  // WAVE
    buffer[9] = 'A';
    buffer[10] = 'V';
    buffer[11] = 'E';
    buffer[12] = 'f';  // 'fmt '
    buffer[13] = 'm';
    buffer[14] = 't';
    buffer[15] = ' ';
    buffer[16] = 16;  // 4 bytes: size of 'fmt '
    buffer[17] = 0;
    buffer[18] = 0;
    buffer[19] = 0;
    buffer[20] = 1;  // format = 1  编码方式   2 bytes: 1 : PCM
    buffer[21] = 0;
    buffer[22] = (byte) channels;  //2 bytes: channels 通道数
    buffer[23] = 0;
    buffer[24] = (byte) (sampleRate & 0xff);
    buffer[25] = (byte) ((sampleRate >> 8) & 0xff);
    buffer[26] = (byte) ((sampleRate >> 16) & 0xff);
    buffer[27] = (byte) ((sampleRate >> 24) & 0xff);
    buffer[28] = (byte) (byteRate & 0xff);
    buffer[29] = (byte) ((byteRate >> 8) & 0xff);
    buffer[30] = (byte) ((byteRate >> 16) & 0xff);
    buffer[31] = (byte) ((byteRate >> 24) & 0xff);
    // Block align 2 and 16 bits per sample are fixed values that match the one-channel 16-bit data
    // stopRecording passes in.
    buffer[32] = 2;  // block align
    buffer[33] = 0;
    buffer[34] = 16;  // bits per sample
    buffer[35] = 0;
    buffer[36] = 'd';
    buffer[37] = 'a';
    buffer[38] = 't';
    buffer[39] = 'a';
    buffer[40] = (byte) (audioLength & 0xff);
    buffer[41] = (byte) ((audioLength >> 8) & 0xff);
    buffer[42] = (byte) ((audioLength >> 16) & 0xff);
    buffer[43] = (byte) ((audioLength >> 24) & 0xff);
    os.write(buffer, 0, 44);
  }

  /**
   * Appends .raw in the same directory, so rec.wav gives rec.wav.raw.
   */
  public final File rawFile(){
    return new File(this.file.getParentFile(), this.file.getName() + ".raw");
  }
}
