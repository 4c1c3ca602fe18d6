/*
 * Tests the main menu's tiles and the microphone screen against a simulated console and a second
 * phone. It also drives the recording classes directly: the packet splitter, and the AudioRecord
 * and MediaRecorder wrappers. Robolectric shadows supply microphone data, media players and
 * recorders. Helpers find a tile by its label, count the lit playlist icons, and read the big mic
 * picture's middle pixel as its colour. The After hook closes any second phone and clears the
 * shadow microphone source, which is static state set by tests.
 */
package com.draratro.singstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.singstar.ApplicationController.Screen;
import com.draratro.singstar.audio.ByteBufferTime;
import com.draratro.singstar.audio.MicrophoneAudioRecorder;
import com.draratro.singstar.audio.MicrophoneMediaRecorder;
import com.draratro.singstar.audio.MicrophonePacketHandler;
import com.draratro.singstar.mainmenu.MainMenuFragment;
import com.draratro.singstar.mic.MicVolumeUI;
import com.draratro.singstar.network.Packet;
import com.draratro.singstar.network.PacketTime;
import com.draratro.singstar.network.TelemetryHelper;
import com.draratro.singstar.wga.AnalyticsEnvs;
import com.draratro.singstar.wga.AnalyticsPacketGenerator;
import com.draratro.singstar.wga.AnalyticsSignatureGenerator;

import console.Console;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The main menu and the phone as a microphone. */
public class MicTest extends PhoneTest {

    /**
     * A second phone, created only by the tests that need it.
     */
    private OtherPhone other;

    @After
    public void closeOtherPhoneAndMicrophone() {
        if (other != null) {
            other.close();
        }
        // The audio source is static in the shadow, so it is cleared to keep one test's fake
        // microphone out of the next.
        ShadowAudioRecord.clearSource();
    }

    private TextView tile(int label) {
        // The first shown TextView whose text equals the label; it throws if there is none.
        return Screens.shown(activity.getWindow().getDecorView(), TextView.class, view -> text(label).equals(view.getText().toString())).get(0);
    }

    private boolean micTileEnabled() {
        // The tile counts as enabled when its label is drawn black.
        return tile(R.string.ID_MICROPHONE_BUTTON).getCurrentTextColor() == Color.BLACK;
    }

    /** The lit player icons on the playlist tile. */
    private int playlistUsers() {
        // The label's grandparent is the tile's cell. Lit icons are its shown ImageViews other
        // than buttons, at full alpha.
        ViewGroup cell = (ViewGroup) tile(R.string.ID_PLAYLIST_TITLE).getParent().getParent();
        return Screens.shown(cell, ImageView.class, view -> !(view instanceof ImageButton) && view.getAlpha() == 1f).size();
    }

    private void openTheMic() {
        Screens.tap(tile(R.string.ID_MICROPHONE_BUTTON));
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MICROPHONE, 6000));
        // The extra idle lets the mic screen finish drawing before its picture is read.
        Screens.idle(1500);
    }

    /** The colour of the large mic the mic screen shows: its picture's middle pixel, or 0. */
    private int micColour() {
        // Picks ImageViews wider than half the window that hold a bitmap, and returns the middle
        // pixel of the first one found.
        for (ImageView mic : Screens.shown(activity.findViewById(R.id.singStarMicLogoIdLayout), ImageView.class,
                view -> view.getWidth() > activity.getWindow().getDecorView().getWidth() / 2 && view.getDrawable() instanceof BitmapDrawable)) {
            Bitmap picture = ((BitmapDrawable) mic.getDrawable()).getBitmap();
            return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        }
        return 0;
    }

    private int colour(int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void menuFollowsTheMicSlotsAndTheSlotListingAndOpensTheMic() throws Exception {
        List<MediaPlayer> sounds = new ArrayList<MediaPlayer>();
        // Every media player reports a 100 ms length with no preparation delay, so the tap sounds
        // finish quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Each created player is kept, to check later that all were released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        Console.Settings settings = new Console.Settings();
        // With one mic slot, the second phone taking the mic greys the tile.
        settings.micSlots = 1;
        toTheMainMenu(settings);
        assertTrue(micTileEnabled());
        assertEquals(0, playlistUsers());

        other = new OtherPhone();
        other.connect();
        // The test expects choice 1 on the other phone to take the only mic. Choice 4 then frees
        // it and lights one playlist icon.
        other.choose(1);
        assertTrue(Screens.waitFor(() -> !micTileEnabled(), 3000));
        other.choose(4);
        assertTrue(Screens.waitFor(() -> micTileEnabled() && playlistUsers() == 1, 3000));

        openTheMic();
        assertEquals(1, console.phoneFunctionality());
        // END is the state a MediaPlayer reaches once released.
        assertTrue("the tap's sound is let go once played", !sounds.isEmpty()
                && sounds.stream().allMatch(sound -> shadowOf(sound).getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void playersAddedTogetherLightAnIconEach() throws Exception {
        toTheMainMenu(new Console.Settings());
        MainMenuFragment menu = (MainMenuFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container_controller);
        // Two additions from one background thread must light two icons, not one.
        Thread players = new Thread(() -> {
            menu.addPlayerToPlaylist();
            menu.addPlayerToPlaylist();
        });
        players.start();
        players.join();
        assertTrue(Screens.waitFor(() -> playlistUsers() == 2, 2000));
    }

    @Test
    public void secondPhoneOnTheMicIsPlayerTwoInRed() throws Exception {
        toTheMainMenu(new Console.Settings());
        other = new OtherPhone();
        other.connect();
        other.choose(1);
        openTheMic();
        // The second phone holds the first mic, so this phone gets red. The console receives
        // colour 1 and an acknowledgement.
        assertTrue(Screens.waitFor(() -> micColour() == colour(R.color.red) && console.phoneColourAcked(), 3000));
        assertEquals(1, console.phoneColour());
    }

    @Test
    public void phoneLeftWithoutAMicShowsTheUnassignedBanner() throws Exception {
        Console.Settings settings = new Console.Settings();
        settings.micSlots = 1;
        toTheMainMenu(settings);
        TextView micTile = tile(R.string.ID_MICROPHONE_BUTTON);
        other = new OtherPhone();
        other.connect();
        other.choose(1);
        // Spins until the console has no mic slot free, so the tap comes right after the slot
        // goes.
        while (console.freeMicSlots() > 0) {
            Thread.sleep(5);
        }
        // The tap lands before the menu has taken the news that the last mic went.
        Screens.tap(micTile);
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MICROPHONE, 6000));
        assertTrue(Screens.waitFor(() -> micColour() == colour(R.color.grey) && Screens.shows(activity, text(R.string.ID_MIC_UNASSIGNED)), 5000));
    }

    @Test
    public void performanceStreamsTheMicrophoneToTheConsole() throws Exception {
        // A 440 Hz tone at a quarter of full scale, delivered as fast as a microphone would.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long samples;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    // A 440 Hz sine sampled at 16 kHz with amplitude 8192, a quarter of 32768.
                    // Each sample is written low byte first.
                    short sample = (short) (8192 * Math.sin(2 * Math.PI * 440 * samples++ / 16000.0));
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                // 16000 samples of 2 bytes make 32 bytes per ms, so sleeping size/32 ms paces
                // reads like real time; 640 bytes take 20 ms.
                Screens.sleep(size / 32);
                return size;
            }
        });
        toTheMainMenu(new Console.Settings());
        openTheMic();
        assertTrue(Screens.waitFor(() -> micColour() == colour(R.color.blue) && console.phoneColourAcked(), 3000));

        console.startPerformance();
        assertTrue(Screens.waitFor(() -> console.audioPackets() > 100, 4000));
        // A sine's RMS is its amplitude over √2. As a fraction of full scale that is 8192 / 1.414
        // / 32768 ≈ 0.177, checked within 0.01.
        assertEquals(8192 / Math.sqrt(2) / 32768, console.lastSecondLevel(), 0.01);
        MicVolumeUI meter = Screens.shown(activity.getWindow().getDecorView(), MicVolumeUI.class, view -> true).get(0);
        // The meter's second child is the live level. The loud tone must make it taller than half
        // the first child.
        assertTrue(meter.getChildAt(1).isShown() && meter.getChildAt(1).getHeight() > meter.getChildAt(0).getHeight() / 2);
        assertTrue(Screens.waitFor(() -> console.timeSyncReplies() > 0, 6000));

        console.stopPerformance();
        Screens.idle(500);
        // After 500 ms to settle, the packet count must stay fixed for the next second.
        long packets = console.audioPackets();
        Screens.idle(1000);
        assertEquals(packets, console.audioPackets());
        assertTrue(!meter.getChildAt(1).isShown());

        // The game stopping reaches the screen: the performance's glow, the mic's last child, goes.
        console.startPerformance();
        // The glow is the last child of the meter's parent.
        View glow = ((ViewGroup) meter.getParent()).getChildAt(((ViewGroup) meter.getParent()).getChildCount() - 1);
        assertTrue(Screens.waitFor(glow::isShown, 4000));
        ((ApplicationController) activity.getApplication()).startStopGame(false);
        assertTrue(Screens.waitFor(() -> !glow.isShown(), 2000));
        // The recording's end report: reads come some 16 ms apart.
        assertTrue(Screens.waitFor(() -> endOfAudio("minCallbackPeriod") >= 10, 3000));
    }

    /** A figure from the recording's end report, or -1 before the report. */
    private static long endOfAudio(String figure) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // Finds "EndOfAudio" at a line's start and the figure's digits later on. The first
            // matching log line wins.
            Matcher match = Pattern.compile("^EndOfAudio .* " + figure + "=(\\d+)").matcher(item.msg);
            if (match.find()) {
                return Long.parseLong(match.group(1));
            }
        }
        return -1;
    }

    @Test
    public void performanceSendsNothingWhileTheMicrophoneFails() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Screens.sleep(16);
                // Every read fails with ERROR_DEAD_OBJECT after 16 ms, imitating a broken
                // microphone.
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        toTheMainMenu(new Console.Settings());
        openTheMic();
        assertTrue(Screens.waitFor(() -> micColour() == colour(R.color.blue) && console.phoneColourAcked(), 3000));

        console.startPerformance();
        Screens.idle(1500);
        // Failed reads must produce no audio packets at all.
        assertEquals(0, console.audioPackets());
    }

    @Test
    public void handlerSplitsALongRecordingIntoPacketsOfItsOwnBytes() throws Exception {
        // Room for 32 packets, far more than the three expected.
        LinkedBlockingQueue<PacketTime> queue = new LinkedBlockingQueue<PacketTime>(32);
        MicrophonePacketHandler handler = new MicrophonePacketHandler(queue, null, 32);
        byte[] recorded = new byte[2500];
        for (int i = 0; i < recorded.length; i++) {
            // Bytes follow i mod 256, so a chunk from the wrong place would not match.
            recorded[i] = (byte) i;
        }
        handler.handleMessage(Message.obtain(handler, 0, new ByteBufferTime(ByteBuffer.wrap(recorded), 0, 0, 7, 0)));

        assertEquals(3, queue.size());
        int offset = 0;
        // 2500 bytes split as 1024 + 1024 + 452.
        for (int size : new int[] {1024, 1024, 452}) {
            ByteBuffer packet = ByteBuffer.wrap(queue.take().packet.getData());
            // Each packet holds its chunk's length as an int PACKET_HEADER_SIZE + 20 bytes in,
            // with the chunk right after it.
            packet.position(Packet.PACKET_HEADER_SIZE + 20);
            assertEquals(size, packet.getInt());
            byte[] chunk = new byte[size];
            packet.get(chunk);
            assertArrayEquals(Arrays.copyOfRange(recorded, offset, offset + size), chunk);
            offset += size;
        }
    }

    @Test
    public void audioRecorderStartedAgainSoonAfterStopReadsOnOneThread() throws Exception {
        // Maps each AudioRecord to the set of threads that read from it.
        Map<AudioRecord, Set<Thread>> readers = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                readers.computeIfAbsent(record, r -> ConcurrentHashMap.newKeySet()).add(Thread.currentThread());
                // Slow 100 ms reads keep a read running when stop and the next start arrive.
                Screens.sleep(100);
                return size;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsPacketGenerator analytics = new AnalyticsPacketGenerator(new AnalyticsSignatureGenerator(AnalyticsEnvs.prod),
                "session", app, new TelemetryHelper(app), "user", "1");
        MicrophoneAudioRecorder mic = new MicrophoneAudioRecorder(analytics, app, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, new Handler(Looper.getMainLooper()), app, null);
        mic.start();
        Screens.sleep(250);
        mic.stop();
        mic.start();
        Screens.sleep(500);
        mic.stop();

        // One AudioRecord per start, each read by exactly one thread.
        assertEquals(2, readers.size());
        for (Set<Thread> threads : readers.values()) {
            assertEquals(1, threads.size());
        }
    }

    @Test
    public void mediaRecorderStopsWhenAskedSendsWhatItReadsWithTheMicLiveAndIsReleased() throws Exception {
        List<Integer> sent = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                sent.add(((ByteBufferTime) message.obj).byteBuffer.limit());
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        // Stopped before its thread has begun recording.
        MicrophoneMediaRecorder mic = new MicrophoneMediaRecorder(app, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, handler, app);
        mic.start();
        // Stopped at once, before its thread begins recording; the thread must still end within 2
        // s.
        mic.stop();
        // The thread is read through reflection, which needs the field name to stay as it is.
        Thread thread = ReflectionHelpers.getField(mic, "mRecordThread");
        thread.join(2000);
        assertFalse(thread.isAlive());

        mic = new MicrophoneMediaRecorder(app, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, handler, app);
        mic.start();
        // The microphone is left unmuted while recording.
        assertFalse(app.getSystemService(AudioManager.class).isMicrophoneMute());
        MediaRecorder recorder = ReflectionHelpers.getField(mic, "recorder");
        assertTrue(Screens.waitFor(() -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING, 2000));
        // Writing 100 bytes to the recorder's output descriptor stands for recorded sound that the
        // wrapper reads and sends.
        new FileOutputStream(shadowOf(recorder).getOutputFileDescriptor()).write(new byte[100]);
        assertTrue(Screens.waitFor(() -> !sent.isEmpty(), 2000));
        mic.stop();
        assertTrue(Screens.waitFor(() -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RELEASED, 2000));
        // Exactly one message with those 100 bytes reached the handler, and nothing after the
        // stop.
        assertEquals(List.of(100), sent);
    }

    @Test
    public void backTwiceOnTheMicLeavesItForTheMainMenu() throws Exception {
        toTheMainMenu(new Console.Settings());
        openTheMic();
        // This phone is alone on the mic, so it gets colour 0.
        assertTrue(Screens.waitFor(() -> console.phoneColour() == 0, 3000));
        Screens.pressBack(activity);
        // Two presses of Back are needed to leave the mic screen.
        Screens.pressBack(activity);
        assertTrue(Screens.waitFor(() -> Screens.screen(activity) == Screen.MAINMENU, 6000));
        // The console sees the phone leave the mic and its slot come free again, and the colour is
        // cleared.
        assertTrue(Screens.waitFor(() -> console.phoneFunctionality() == -1 && console.freeMicSlots() == 2, 3000));
        assertEquals(Console.NO_COLOUR, console.phoneColour());
    }
}
