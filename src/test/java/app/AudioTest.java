/*
 * Drives the audio commands of the SN and PN families and checks the files, answers and view
 * states they leave. Each test gets a fresh app with its main page registered for native errors,
 * so failures come back as onnativeerror scripts. A fake microphone feeds a paced sine wave into
 * Robolectric's audio recorder. Recording tests start with SR, wait in real time, then stop with
 * STR. The stop's encoded answer holds the saved path and the length in seconds, and the files are
 * parsed byte by byte against the WAV header or MPEG frame layout.
 */
package app;

import static app.FilesTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebView;

import app.bridge.AudioBridge;
import app.bridge.MainController;
import app.bridge.command.TextCodec;
import app.host.FileUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** Audio playback, recording (WAV and MP3), playback rate (SoundNative and the volume codes). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioTest {

    /**
     * Rebuilt for every test; page is the main WebView, read directly where an answer arrives
     * later rather than from execute's return value.
     */
    private AppHarness h;
    private WebView page;

    @Before
    public void setUp() {
        h = AppHarness.start();
        page = h.mainWebView();
        h.execute("ABACOM:DN:SNEH", "");
        // Robolectric's microphone, paced like a real one: 16 kHz 16-bit mono is 32 bytes a ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counter kept across reads, so consecutive buffers continue one unbroken sine wave
            // instead of restarting at zero.
            int t = 0;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // A read takes as long as the audio it returns, e.g. 3200 bytes sleep 100 ms,
                    // so recorded length follows the tests' wall-clock waits.
                    Thread.sleep(size / 32);
                } catch (InterruptedException ignored) {
                }
                // Writes 16-bit little-endian samples, low byte first; with an odd size the last
                // byte is left untouched. Amplitude 8000 stays well inside the short range, and
                // 0.2 radians a sample gives a period of about 31 samples.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    short s = (short) (8000 * Math.sin(t++ * 0.2));
                    buffer[i] = (byte) s;
                    buffer[i + 1] = (byte) (s >> 8);
                }
                // Reports the whole size as read, even when an odd last byte was skipped.
                return size;
            }
        });
    }

    /** Records for the time given and returns the decoded answer of the stop, path|seconds. */
    private String[] record(String target, boolean raw, long millis) throws Exception {
        assertEquals("true", answer(h.execute("ABACOM:SN:SR", target + "|" + raw)));
        Thread.sleep(millis);
        // The stop's answer is encoded; after decoding, splitting on the bar must give exactly
        // path and seconds.
        String[] result = TextCodec.decodeString(answer(h.execute("ABACOM:SN:STR", ""))).split("\\|");
        assertEquals(2, result.length);
        return result;
    }

    @Test
    public void rawRecordingWritesWav() throws Exception {
        // 1200 ms at 32000 bytes a second is about 38400 bytes of data, enough to pass the size
        // check below.
        String[] result = record("%TEMP%/take.wav", true, 1200);
        File wav = new File(result[0]);
        assertTrue(wav.getName().equals("take.wav") && Integer.parseInt(result[1]) >= 1);
        byte[] b = Files.readAllBytes(wav.toPath());
        ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // 44 is the plain PCM WAV header size, and more than one second (32000 bytes) of data must
        // follow it.
        assertTrue(b.length > 44 + 32000);
        assertEquals("RIFF", new String(b, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF chunk size counts every byte after the first 8.
        assertEquals(b.length - 8, le.getInt(4));
        assertEquals("WAVEfmt ", new String(b, 8, 8, StandardCharsets.US_ASCII));
        // Format 1 is PCM, then channel count 1; offset 24 holds the sample rate and 28 the byte
        // rate, 16000 × 2 bytes = 32000.
        assertEquals(1, le.getShort(20));
        assertEquals(1, le.getShort(22));
        assertEquals(16000, le.getInt(24));
        assertEquals(32000, le.getInt(28));
        assertEquals("data", new String(b, 36, 4, StandardCharsets.US_ASCII));
        // The data chunk size must equal every byte after the 44-byte header.
        assertEquals(b.length - 44, le.getInt(40));
        // A successful save leaves no .raw side file behind.
        assertTrue(!new File(wav.getPath() + ".raw").exists());
    }

    @Test
    public void rawRecordingThatCannotBeSavedAnswersThroughTheErrorPathAndKeepsTheAudio() throws Exception {
        assertEquals("true", answer(h.execute("ABACOM:SN:SR", "%TEMP%/taken.wav|true")));
        Thread.sleep(300);
        // A folder stands where the WAV would go.
        File target = FileUtils.resolvePath(h.controller.appConfig, "%TEMP%/taken.wav");
        target.mkdirs();
        String js = h.execute("ABACOM:SN:STR", "");
        assertTrue(js, js.contains("onnativeerror"));
        // The captured audio survives in the .raw file beside the intended target.
        assertTrue(new File(target.getPath() + ".raw").length() > 0);
    }

    @Test
    public void trimCopiesAllButTheWavHeaderAndAnEmptyFileAnswersThroughTheErrorPath() throws Exception {
        File wav = FileUtils.resolvePath(h.controller.appConfig, "%TEMP%/in.wav");
        wav.getParentFile().mkdirs();
        // 44 zero bytes of header followed by 4 data bytes, the first one 7, so the copy must be
        // exactly 4 bytes starting with 7.
        byte[] data = new byte[48];
        data[44] = 7;
        Files.write(wav.toPath(), data);
        // The CPF answer is the encoded output path.
        String out = TextCodec.decodeString(answer(h.execute("ABACOM:SN:CPF", "%TEMP%/in.wav|%TEMP%/out.pcm")));
        assertEquals(4, Files.readAllBytes(new File(out).toPath()).length);
        assertEquals(7, Files.readAllBytes(new File(out).toPath())[0]);

        Files.write(wav.toPath(), new byte[0]);
        String js = h.execute("ABACOM:SN:CPF", "%TEMP%/in.wav|%TEMP%/out.pcm");
        assertTrue(js, js != null && js.contains("onnativeerror"));
    }

    @Test
    public void mp3RecordingAfterAFailedStartWritesMp3OfTheRecordedLength() throws Exception {
        // A relative target in a folder that does not exist fails at start; the next start must
        // still succeed.
        assertTrue(h.execute("ABACOM:SN:SR", "nofolder/a.mp3|false").contains("onnativeerror"));
        String[] result = record("%TEMP%/take.mp3", false, 2200);
        byte[] b = Files.readAllBytes(new File(result[0]).toPath());
        // Walks the MPEG-2 layer III frames (16 kHz, 576 samples each) to the file's end.
        int[] kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int at = 0, frames = 0;
        while (at + 4 <= b.length) {
            // Frame sync: first byte 0xFF, and the second byte with the protection bit masked off
            // must be 0xF2, i.e. MPEG-2 layer III.
            assertTrue("no frame at " + at, (b[at] & 0xFF) == 0xFF && (b[at + 1] & 0xFE) == 0xF2);
            // Frame length is 72000 × kbps / 16000 plus the padding bit; index 4 (32 kbps) gives
            // 144 bytes, or 145 when padded.
            at += 72000 * kbps[(b[at + 2] & 0xFF) >> 4] / 16000 + ((b[at + 2] >> 1) & 1);
            frames++;
        }
        // The walk must land exactly on the file's end, with no partial frame left.
        assertEquals(b.length, at);
        // Each frame is 576 samples at 16000 Hz, 36 ms, so 2200 ms recorded is about 61 frames.
        double seconds = frames * 576 / 16000.0;
        // Seconds are whole: 2 for the 2.2 s recording, while the frame count may drift somewhat
        // either way.
        assertEquals(2, Integer.parseInt(result[1]));
        assertTrue(seconds + " s of audio", seconds > 1.8 && seconds < 2.8);
    }

    @Test
    public void secondStartAnswersRecordingInProgressInPageLanguage() throws Exception {
        // Leaves a recording running so the next start collides with it.
        h.execute("ABACOM:SN:SR", "%TEMP%/busy.wav|true");
        // Calls the JavaScript interface directly to send a JSON request with its own callerID and
        // language UID.
        MainController.JsBridge bridge = (MainController.JsBridge) shadowOf(page).getJavascriptInterface("abacusCommand");
        bridge.execute("{\"command\":\"ABACOM:SN:SR\",\"callerID\":\"cb\",\"nativeRequest\":\"%TEMP%/b.wav|true\","
                + "\"returnError\":\"false\",\"nativeSystemLanguageUID\":\"1\"}");
        // This answer is evaluated later, so pending tasks must run before reading the last
        // script.
        h.idle();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("onnativeerror") && js.contains("Recording in progress."));
        // Stops the busy recording so it does not run on into later tests.
        h.execute("ABACOM:SN:STR", "");
    }

    @Test
    public void playLoadsAudioPageAndStopClosesIt() throws Exception {
        h.execute("ABACOM:SN:PS", "");
        // Playing first stops what played before and tells the page so.
        assertTrue(h.execute("ABACOM:SN:PYS", "sound/a.mp3|false").contains("stopSoundCallBack()"));
        WebView media = h.controller.mediaView.webView;
        // The audio page loads asynchronously; polls up to 100 × 20 ms, running pending tasks each
        // round.
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(media).getLastLoadedUrl()).contains("audio.html"); i++) {
            Thread.sleep(20);
            h.idle();
        }
        assertTrue(shadowOf(media).getLastLoadedUrl(), shadowOf(media).getLastLoadedUrl().contains("windowdialog/audio.html?data="));
        assertEquals(View.VISIBLE, h.controller.mediaView.getVisibility());

        h.execute("ABACOM:SN:SS", "");
        assertEquals(View.INVISIBLE, h.controller.mediaView.getVisibility());
        assertEquals("about:blank", shadowOf(media).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("textContent = \"true\""));
    }

    @Test
    public void volumeGainAndModeTakeTheFieldAfterTheProgressFields() {
        WebView window = h.controller.htmlWindow.webView;
        // Cleared through reflection so the final null check proves none of the commands ran a
        // script in the window.
        ReflectionHelpers.setField(shadowOf(window), "lastEvaluatedJavascript", null);
        // The value is the fourth field; the first three are the progress fields, here NO_LOADING
        // with both flags false.
        assertEquals("true", answer(h.execute("ABACOM:PN:SPBR", "NO_LOADING|false|false|0.456")));
        // Read back with two decimals, so 0.456 gives 0.46 and 0.8 gives 0.80.
        assertEquals("0.46", answer(h.execute("ABACOM:PN:GPBR", "NO_LOADING|false|false")));
        h.execute("ABACOM:PN:SPBR", "NO_LOADING|false|false|0.8");
        assertEquals("0.80", answer(h.execute("ABACOM:PN:GPBR", "NO_LOADING|false|false")));
        assertEquals("true", answer(h.execute("ABACOM:PN:SV", "NO_LOADING|false|false|0.8")));
        assertEquals("0.80", AudioBridge.getInstance().gain.toString());
        assertEquals("true", answer(h.execute("ABACOM:PN:SMP3M", "NO_LOADING|false|false|1")));
        // SMP3M's value 1 ends up as the AudioManager mode.
        assertEquals(1, ((AudioManager) h.activity.getSystemService(Context.AUDIO_SERVICE)).getMode());
        // No progress window opened for any of them.
        assertNull(shadowOf(window).getLastEvaluatedJavascript());
    }
}
