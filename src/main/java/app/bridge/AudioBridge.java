/*
 * Serves web-page bridge commands for recording, volume, gain and WAV trimming, and returns
 * Runnables that post results back to the WebView. Each start picks one of two recorders. Raw mode
 * records 16 kHz mono PCM through RawWriterTask, and stopRecording wraps that PCM into a WAV file.
 * The other mode drives the pcmRecorder held in RecorderState. The recorder, output file and host
 * live in instance fields, so a stop must go to the same instance as its start, and it branches on
 * the rawMode that start set. Failures in start and trim escape unchecked through rethrow.
 */
package app.bridge;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;
import android.webkit.WebView;

import com.buihha.audiorecorder.SimpleLame;

import app.host.AppHost;
import app.host.ErrorReporter;
import app.host.FileUtils;
import app.bridge.command.JsBridgeScript;
import app.bridge.command.TextCodec;
import app.audio.RawRecording;
import app.audio.RawWriterTask;
import app.audio.RecorderState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;

public class AudioBridge {
  /**
   * Shared instance, created on the first getInstance call.
   */
  public static AudioBridge instance;
  /**
   * Starts at 1 with scale 0, so reportVolume returns "1" until setVolume stores a two-decimal
   * value such as "0.50".
   */
  public BigDecimal volume;
  public BigDecimal gain;
  public AppHost host;
  public WebView webView;
  /**
   * Created lazily; startRecording and stopRecording call ensureRecorder before they read it.
   */
  public RecorderState recorder;
  public File recordingFile;

  public static AudioBridge getInstance() {
    if (instance == null) {
      instance = new AudioBridge();
    }
    return instance;
  }

  public AudioBridge() {
    volume = new BigDecimal(1.0);
    gain = new BigDecimal(1.0);
    host = null;
    webView = null;
    recordingFile = null;
  }

  public final void ensureRecorder() {
    if (recorder == null) {
      recorder = new RecorderState();
    }
  }

  public Runnable setAudioMode(AppHost host, WebView webView, JsBridgeScript scriptResolver) {
    // The first field after the progress fields must parse as an int. Otherwise
    // NumberFormatException is thrown before any Runnable is returned.
    String[] params = AppCommands.requestFields(scriptResolver);
    int mode = Integer.valueOf(params[0]);

    return new Runnable() {
      @Override
      public void run() {
        // The mode change and the callback happen only when the Runnable runs; any exception
        // there, a failed cast of host included, goes to ErrorReporter and not to the caller.
        try {
          MainController controller = (MainController) host;
          controller.soundController.setMode(mode);
          controller.soundController.applyMode();
          String output = scriptResolver.buildCallbackScript("", "true");
          webView.evaluateJavascript(output, null);
        } catch (Exception e) {
          ErrorReporter reporter = new ErrorReporter(e, host, webView, scriptResolver);
          reporter.run();
        }
      }
    };
  }

  /**
   * Expects params like "rec.wav|true"; Boolean.parseBoolean is true only for "true" in any case,
   * and a missing second field throws ArrayIndexOutOfBoundsException, which is rethrown.
   */
  public Runnable startRecording(AppHost host, WebView webView, JsBridgeScript scriptResolver) {
    try {
      ensureRecorder();
      // 1. 解析参数
      String[] params = scriptResolver.params.split("\\|");
      MainController controller = (MainController) host;
      File outputFile = FileUtils.resolvePath(controller.appConfig, params[0]);
      // 检查是否需要原始录制
      boolean isRaw = Boolean.parseBoolean(params[1]);

      // The busy check reads the recorder the previous start chose; in raw mode rawRecording is
      // the one that start created.
      boolean isActive = recorder.rawMode ? recorder.rawRecording.recording : recorder.pcmRecorder.l;
      if (isActive) {
        String errorMsg;
        // Ids 1 and 3 have their own texts; 2 and every other id share the default text.
        switch (controller.languageId) {
          case 1:
            errorMsg = "Recording in progress.";
            break;
          case 2:
          default:
            errorMsg = "正在錄音。";
            break;
          case 3:
            errorMsg = "正在录音。";
            break;
        }
        // Caught by the outer catch and rethrown unchanged, so the caller receives this checked
        // Exception.
        throw new Exception(errorMsg);
      }

      // 3. 记录主机和输出文件
      this.host = host;
      recordingFile = outputFile;

      // 4. 配置录制器状态
      recorder.outputFile = this.recordingFile;
      // stopRecording chooses its branch from this flag, so it must match the recorder that is
      // actually started.
      recorder.rawMode = isRaw;

      // 5. 根据模式启动录制
      if (isRaw) {
        // 分支 1: 启动原始录制
        RawRecording rawRecording = new RawRecording(outputFile);
        recorder.rawRecording = rawRecording;

        rawRecording.audioRecord = new AudioRecord(
          AudioSource.MIC,
          16000,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          rawRecording.bufferSize
        );

        if (rawRecording.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
          rawRecording.audioRecord.startRecording();
        }

        rawRecording.startTime = new Date();
        // Set before the thread starts, or the writer's loop would exit at once.
        rawRecording.recording = true;
        // 创建一个专用线程来运行写入任务
        rawRecording.thread = new Thread(new RawWriterTask(rawRecording), "AudioRecorder Thread");
        rawRecording.thread.start();
      } else {
        // 分支 2: 启动 PCM 录制
        c.b.a.c_2 pcmRecorder = recorder.pcmRecorder;

        // The block under pcmRecorder.b == null runs once per recorder object; later starts skip
        // straight to startRecording.
        if (!pcmRecorder.l) {
          // 重置和准备录制器
          pcmRecorder.m = false;

          Log.d(c.b.a.c_2.a, "Start recording");
          Log.d(c.b.a.c_2.a, "BufferSize = " + pcmRecorder.c);

          if (pcmRecorder.b == null) { // b 是 AudioRecord 对象
            // The file opens first, so a start that fails here leaves no microphone behind.
            pcmRecorder.d = recordingFile; // d 是输出文件
            pcmRecorder.g = new FileOutputStream(pcmRecorder.d); // g 是文件输出流
            int sampleRate = pcmRecorder.i;
            int channelConfig = pcmRecorder.j;
            int encodingBitRate = pcmRecorder.k; // k 是编码配置
            int encodingBitSize = c.b.a.d_2.d(encodingBitRate);

            int minBufferSize =
                AudioRecord
                    .getMinBufferSize(sampleRate, channelConfig, encodingBitSize)
                    / c.b.a.d_2.e(encodingBitRate);
            // Rounds the per-unit size up to a multiple of 160, the notification period set below;
            // for example a quotient of 1000 leaves 40 over and becomes 1120, which is then
            // multiplied back by c.b.a.d_2.e.
            if (minBufferSize % 160 != 0) {
              minBufferSize = minBufferSize + (160 - minBufferSize % 160);
              Log.d(c.b.a.c_2.a, "Frame size: " + minBufferSize);
            }
            pcmRecorder.c = minBufferSize * c.b.a.d_2.e(encodingBitRate);

            pcmRecorder.b = new AudioRecord(
              AudioSource.MIC,
              pcmRecorder.i,
              pcmRecorder.j,
              c.b.a.d_2.d(pcmRecorder.k),
              pcmRecorder.c
            );

            pcmRecorder.e = new c.b.a.e(pcmRecorder.c * 10);
            pcmRecorder.f = new byte[pcmRecorder.c];

            SimpleLame.init(pcmRecorder.i, 1, pcmRecorder.i, 32, 7);

            // 1. 启动编码线程
            pcmRecorder.h = new c.b.a.a_2(pcmRecorder.e, pcmRecorder.g, pcmRecorder.c);
            pcmRecorder.h.start();

            // 2. 等待线程就绪 (阻塞式等待)
            try {
              // Blocks start until the worker signals; an interrupt is only logged, and setup
              // continues.
              pcmRecorder.h.i.await();
            } catch (InterruptedException e) {
              e.printStackTrace();
              Log.e(c.b.a.a_2.b, "Error when waiting handle to init");
            }

            // 3. 设置 AudioRecord 监听器
            pcmRecorder.b.setRecordPositionUpdateListener(pcmRecorder.h, pcmRecorder.h.c_4);
            pcmRecorder.b.setPositionNotificationPeriod(160);
          }
          pcmRecorder.b.startRecording();

          new c.b.a.b_2(pcmRecorder).start();
        }
      }

      // 6. 构建响应脚本
      return controller.buildRunnableWithSuffix(webView, scriptResolver, "true", "");

    } catch (Throwable t) { // 捕获包括 Error 在内的所有错误
      // rethrow lets checked throwables pass through a method that declares none.
      throw rethrow(t);
    }
  }

  /**
   * Replies with an encoded "path|seconds"; when nothing is recording the path is empty and the
   * reply is "|0".
   */
  public Runnable stopRecording(AppHost host, WebView webView, JsBridgeScript scriptResolver) {
    ensureRecorder(); // 确保 recorder 实例存在
    String resultData = "";
    long durationSeconds = 0L;

    boolean recording = recorder.rawMode ? recorder.rawRecording.recording : recorder.pcmRecorder.l;
    if (recording) {
      long durationMillis;

      if (recorder.rawMode) {
        // 停止原始录制并保存为 WAV 文件
        RawRecording raw = recorder.rawRecording;
        if (raw.audioRecord != null) {
          // Clearing the flag first lets the writer's loop end after its current read.
          raw.recording = false;
          if (raw.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            raw.audioRecord.stop();
          }
          // The writer's last buffer lands before the file is measured and converted.
          try { raw.thread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
          // Released only after the join, so the writer never reads from a released recorder.
          raw.audioRecord.release();
          raw.audioRecord = null;
          raw.thread = null;
        }
        raw.stopTime = new Date();

        File inputFile = raw.rawFile();
        File outputFile = raw.file;
        int sampleRate = 16000;
        // 32000 bytes per second: 16000 samples of 2 bytes each, one channel.
        long byteRate = sampleRate * 2;
        byte[] buffer = new byte[raw.bufferSize];

        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile)) {
          long totalAudioLen = fis.getChannel().size();
          // The RIFF size excludes its first 8 bytes: 44 - 8 = 36 header bytes plus the data, so
          // 64000 audio bytes give 64036.
          long totalDataLen = totalAudioLen + 36;

          raw.writeWavHeader(fos, totalAudioLen, totalDataLen, sampleRate, 1, byteRate);

          int read;
          while ((read = fis.read(buffer)) != -1) {
            fos.write(buffer, 0, read);
          }
        } catch (IOException e) {
          // The raw audio stays, and the page gets the error.
          throw rethrow(e);
        }

        // Reached only after a successful copy, since an IOException is rethrown before this point
        // and the raw file stays.
        inputFile.delete();
        durationMillis = raw.stopTime.getTime() - raw.startTime.getTime();
        raw.startTime = null;
        raw.stopTime = null;
      } else {
        // 停止 pcmRecorder 的录制
        c.b.a.c_2 pcm = recorder.pcmRecorder;
        Log.d(c.b.a.c_2.a, "stop recording");
        pcm.l = false; // 发出停止信号

        // Polls every 10 ms until pcm.m turns true; start set it to false.
        while (!pcm.m) { // 等待录制完全停止
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        durationMillis = pcm.o.getTime() - pcm.n.getTime();
        pcm.n = null;
        pcm.o = null;
      }
      // Integer division truncates, so 5300 ms reports 5 seconds.
      durationSeconds = durationMillis / 1000;
      resultData = FileUtils.getCanonicalPathOf(this.recorder.outputFile);
    }
    String encodedResult = TextCodec.encodeString(resultData + "|" + durationSeconds);
    return ((MainController) host).buildRunnableWithSuffix(webView, scriptResolver, encodedResult, "");
  }

  public Runnable reportVolume(AppHost host, WebView webView, JsBridgeScript scriptResolver) {
    String volumeStr = this.volume.toString();
    return ((MainController) host).buildRunnableWithSuffix(webView, scriptResolver, volumeStr, "");
  }

  public Runnable setVolume(AppHost host, WebView webView, JsBridgeScript scriptResolver) {
    String v = AppCommands.requestFields(scriptResolver)[0];
    // A non-numeric value throws NumberFormatException to the caller; HALF_UP turns "0.125" into
    // 0.13.
    this.volume = new BigDecimal(v).setScale(2, RoundingMode.HALF_UP);
    return ((MainController) host).buildRunnableWithSuffix(webView, scriptResolver, "true", "");
  }

  public Runnable setGain(AppHost host, WebView webView, JsBridgeScript scriptResolver) {
    String v = AppCommands.requestFields(scriptResolver)[0];
    this.gain = new BigDecimal(v).setScale(2, RoundingMode.HALF_UP);
    return ((MainController) host).buildRunnableWithSuffix(webView, scriptResolver, "true", "");
  }

  /**
   * Reads the whole input into memory and writes everything after the first 44 bytes to the output
   * path; an input shorter than 44 bytes, including an empty one, makes copyOfRange throw
   * IllegalArgumentException.
   */
  public Runnable trimWavHeader(AppHost host, WebView webView, JsBridgeScript scriptResolver) {
    byte[] audioData;
    try {
      ensureRecorder(); // 确保 recorder 实例存在
      String[] params = scriptResolver.params.split("\\|");
      MainController controller = (MainController) host;
      File inputFile = FileUtils.resolvePath(controller.appConfig, params[0]);
      File outputFile = FileUtils.resolvePath(controller.appConfig, params[1]);

      // Matches the 44-byte header that writeWavHeader produces.
      int headerSize = 44;
      FileInputStream fis;
      try {
        fis = new FileInputStream(inputFile);
        try {
          FileOutputStream fos;
          // Each nested catch closes the streams opened so far and adds any close failure as
          // suppressed before rethrowing, the same as try-with-resources.
          try {
            fos = new FileOutputStream(outputFile);
          } catch (Throwable throwable) { // 捕获创建 FileOutputStream 时的异常
            try {
              fis.close();
            } catch (Throwable closeException) { // 捕获关闭 FileInputStream 时的异常
              throwable.addSuppressed(closeException); // 添加关闭异常为抑制异常
            }
            throw throwable; // 重新抛出原始异常
          }
          try {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
              long longLength = fis.getChannel().size();
              byte[] buffer;
              // The buffer is sized to the whole file, so most reads finish in one pass; the loop
              // stops on -1 and also on 0.
              if (longLength <= Integer.MAX_VALUE) {
                buffer = new byte[(int) longLength];
              } else {
                buffer = new byte[8];
                for (int i = 0; i < 8; i++) {
                  buffer[i] = (byte) ((longLength >> (8 * (8 - (i + 1))) & 0xFF));
                }
              }
              int numberRead;
              while ((numberRead = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, numberRead);
              }
              audioData = bos.toByteArray();
            }

            byte[] trimmedData = Arrays.copyOfRange(audioData, headerSize, audioData.length);
            fos.write(trimmedData);
          } catch (Throwable throwable) {
            try {
              fos.close();
            } catch (Throwable closeException) {
              throwable.addSuppressed(closeException);
            }
            throw throwable;
          }
          fos.close();
        } catch (Throwable throwable) {
          try {
            fis.close();
          } catch (Throwable closeException) {
            throwable.addSuppressed(closeException);
          }
          throw throwable;
        }
        fis.close();
      } catch (Exception exception) {
        throw exception;
      }

      String finalResult = FileUtils.getCanonicalPathOf(outputFile);
      String encodedResult = TextCodec.encodeString(finalResult);
      return controller.buildRunnableWithSuffix(webView, scriptResolver, encodedResult, "");

    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * The controller is told to stop first; the stored WebView is then cleared before the callback
   * is posted, so each stored view gets the JS stop callback once.
   */
  public void stopPlayback(boolean isPause) {
    if (this.host != null) {
      ((MainController) this.host).stopPlayback(isPause);
    }

    if (this.host != null && this.webView != null) {
      final WebView wv = webView;
      webView = null;
      Runnable task = new Runnable() {
        @Override
        public void run() {
          try {
            wv.evaluateJavascript(
              " if (window.SoundPlayController && window.SoundPlayController.stopSoundCallBack) { window.SoundPlayController.stopSoundCallBack(); }",
              null
            );
          } catch (Throwable t) {
            // 忽略
          }
        }
      };
      ((MainController) this.host).runOnUi(task);
    }
  }

  /**
   * 抛出任何 Throwable
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
    // return type only lets callers write throw rethrow(t).
    throw (T) throwable;
  }
}
