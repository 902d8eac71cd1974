/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer, with the members MediaVideoFrame and MediaManager call.
 *
 * A simulated player: prepare(Uri) really loads the media (http(s), file or content uri) on a
 * background thread and reads its duration (and video size) from the container header (WAV, MP3,
 * MP4/M4A). The play clock is SystemClock.elapsedRealtime, so the position follows play, pause and
 * seek calls and the time that passes; at the end of the media the state becomes STATE_ENDED.
 * Nothing is decoded or drawn. Listeners are called on the main looper.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.text.TextRenderer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;
    /** Duration while it is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** Player events, as ExoPlayer's Player.EventListener. */
    public interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onLoadingChanged(boolean isLoading);

        void onSeekProcessed();

        /**
         * ExoPlayer passes an ExoPlaybackException here, while this stub passes any Exception,
         * such as the IOException from loading or from reading the header.
         */
        void onPlayerError(Exception error);
    }

    /** Video listener: the decoded video size and the first frame rendered to the surface. */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Context context;
    /**
     * Every listener call goes to the main looper, while ExoPlayer calls back on the looper of the
     * thread that built the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final List<TextRenderer.Output> textOutputs = new CopyOnWriteArrayList<>();
    private SurfaceView surfaceView;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private Uri uri;
    private long durationMs = TIME_UNSET;
    /** Position at clockBase; while playing, the time since clockBase is added. */
    private long positionMs;
    private long clockBase;
    private volatile int bufferedPercentage;
    private int videoWidth;
    private int videoHeight;
    private boolean firstFrameRendered;
    private float volume = 1f;
    /** Counts prepare/stop calls, so a load that was overtaken is dropped. */
    private int loadGeneration;

    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            clockBase = SystemClock.elapsedRealtime();
            setState(STATE_ENDED);
        }
    };

    public SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Loads the media at uri from position 0: STATE_BUFFERING, then STATE_READY once it is loaded
     * and its header read, or onPlayerError and STATE_IDLE when it can't be read.
     */
    public void prepare(final Uri uri) {
        handler.removeCallbacks(endOfMedia);
        this.uri = uri;
        durationMs = TIME_UNSET;
        positionMs = 0;
        clockBase = SystemClock.elapsedRealtime();
        bufferedPercentage = 0;
        videoWidth = 0;
        videoHeight = 0;
        firstFrameRendered = false;
        final int generation = ++loadGeneration;
        setState(STATE_BUFFERING);
        for (EventListener l : listeners)
            l.onLoadingChanged(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaHeader header = null;
                Exception error = null;
                try {
                    header = MediaHeader.read(load(uri, generation));
                } catch (Exception e) {
                    error = e;
                }
                final MediaHeader loaded = header;
                final Exception failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != loadGeneration)
                            return;
                        for (EventListener l : listeners)
                            l.onLoadingChanged(false);
                        if (failure != null) {
                            SimpleExoPlayer.this.uri = null;
                            for (EventListener l : listeners)
                                l.onPlayerError(failure);
                            setState(STATE_IDLE);
                            return;
                        }
                        durationMs = loaded.durationMs;
                        videoWidth = loaded.width;
                        videoHeight = loaded.height;
                        // The size is always reported with rotation 0 and pixel ratio 1, unlike
                        // ExoPlayer, which passes the values of the decoded format.
                        if (videoWidth > 0 && videoHeight > 0) {
                            for (VideoListener l : videoListeners)
                                l.onVideoSizeChanged(videoWidth, videoHeight, 0, 1f);
                        }
                        setState(STATE_READY);
                        renderFirstFrame();
                    }
                });
            }
        }, "ExoPlayerLoader").start();
    }

    /** Reads the whole media; bufferedPercentage follows the bytes read when the length is known. */
    private byte[] load(Uri uri, int generation) throws IOException {
        InputStream in;
        long length = -1;
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            int status = connection.getResponseCode();
            if (status >= 400)
                throw new IOException("Response code: " + status);
            length = connection.getContentLengthLong();
            in = connection.getInputStream();
        } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
            in = context.getContentResolver().openInputStream(uri);
        } else {
            java.io.File file = new java.io.File(uri.getPath());
            length = file.length();
            in = new FileInputStream(file);
        }
        // Unlike ExoPlayer, which streams media in chunks and turns READY once enough is buffered,
        // this reads the whole file into memory before READY, and it notices a stop or a newer
        // prepare only between 16 KB reads.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (generation != loadGeneration)
                    throw new IOException("load canceled");
                out.write(buffer, 0, n);
                // The percentage counts bytes downloaded, where ExoPlayer uses buffered position
                // over duration; for content uris the length stays -1, so it stays 0 and then
                // jumps to 100.
                if (length > 0)
                    bufferedPercentage = (int) Math.min(100, out.size() * 100L / length);
            }
            bufferedPercentage = 100;
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        positionMs = getCurrentPosition();
        clockBase = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** True while the clock runs: ready and asked to play. */
    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    public void seekTo(long positionMs) {
        if (uri == null)
            return;
        if (positionMs < 0)
            positionMs = 0;
        if (durationMs != TIME_UNSET && positionMs > durationMs)
            positionMs = durationMs;
        this.positionMs = positionMs;
        clockBase = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && (durationMs == TIME_UNSET || positionMs < durationMs))
            setState(STATE_READY);
        scheduleEnd();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners)
                    l.onSeekProcessed();
            }
        });
    }

    public long getCurrentPosition() {
        if (!isPlaying())
            return positionMs;
        long position = positionMs + (SystemClock.elapsedRealtime() - clockBase);
        return durationMs != TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    public long getDuration() {
        return durationMs;
    }

    public int getBufferedPercentage() {
        return uri == null ? 0 : bufferedPercentage;
    }

    public int getPlaybackState() {
        return state;
    }

    /** Stops and drops the media; back to STATE_IDLE. */
    public void stop() {
        loadGeneration++;
        handler.removeCallbacks(endOfMedia);
        uri = null;
        durationMs = TIME_UNSET;
        positionMs = 0;
        bufferedPercentage = 0;
        firstFrameRendered = false;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
        videoListeners.clear();
        textOutputs.clear();
        surfaceView = null;
    }

    /**
     * Only stored: nothing is played, so unlike in ExoPlayer the volume changes no audio output.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /** Sets the video surface; the current frame is rendered to it. */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        firstFrameRendered = false;
        renderFirstFrame();
    }

    /** Clears the video surface if it is the one set. */
    public void clearVideoSurfaceView(SurfaceView surfaceView) {
        if (this.surfaceView == surfaceView) {
            this.surfaceView = null;
            firstFrameRendered = false;
        }
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    /** Adds a text output; the media formats read here carry no text track, so it gets no cues. */
    public void addTextOutput(TextRenderer.Output output) {
        textOutputs.add(output);
    }

    public void removeTextOutput(TextRenderer.Output output) {
        textOutputs.remove(output);
    }

    /**
     * onRenderedFirstFrame fires once the header gives a video width and a surface is set, with no
     * frame decoded or drawn, unlike ExoPlayer, which waits for a decoded frame to reach the
     * surface.
     */
    private void renderFirstFrame() {
        if (firstFrameRendered || surfaceView == null || videoWidth == 0
                || (state != STATE_READY && state != STATE_ENDED))
            return;
        firstFrameRendered = true;
        // reported afterwards, as a decoder would, so a listener added with the surface hears it
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoListener l : videoListeners)
                    l.onRenderedFirstFrame();
            }
        });
    }

    private void setState(int state) {
        if (this.state == state)
            return;
        positionMs = getCurrentPosition();
        clockBase = SystemClock.elapsedRealtime();
        this.state = state;
        scheduleEnd();
        notifyState();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (isPlaying() && durationMs != TIME_UNSET)
            handler.postDelayed(endOfMedia, Math.max(0, durationMs - positionMs));
    }

    private void notifyState() {
        for (EventListener l : listeners)
            l.onPlayerStateChanged(playWhenReady, state);
    }

    /** Duration and video size read from a container header. */
    static final class MediaHeader {
        long durationMs = TIME_UNSET;
        int width;
        int height;

        static MediaHeader read(byte[] data) throws IOException {
            MediaHeader header = new MediaHeader();
            // Only WAV, MP4/M4A boxes and MPEG layer III frames are recognized, and only their
            // headers are read; ExoPlayer's extractors cover many more formats, so other media
            // fails here.
            if (data.length >= 12 && ascii(data, 0, 4).equals("RIFF") && ascii(data, 8, 4).equals("WAVE"))
                header.readWav(data);
            else if (data.length >= 8 && ascii(data, 4, 4).equals("ftyp"))
                header.readMp4(data, 0, data.length);
            else if (!header.readMp3(data))
                throw new IOException("None of the available extractors could read the stream");
            return header;
        }

        private void readWav(byte[] data) throws IOException {
            long byteRate = 0;
            int pos = 12;
            while (pos + 8 <= data.length) {
                String id = ascii(data, pos, 4);
                long size = le32(data, pos + 4);
                if (id.equals("fmt "))
                    byteRate = le32(data, pos + 16);
                else if (id.equals("data")) {
                    if (byteRate == 0)
                        throw new IOException("WAV without fmt chunk");
                    durationMs = Math.min(size, data.length - pos - 8) * 1000 / byteRate;
                    return;
                }
                pos += 8 + size + (size & 1);
            }
            throw new IOException("WAV without data chunk");
        }

        /** Walks the boxes: mvhd gives the duration, a track's tkhd its width and height. */
        private void readMp4(byte[] data, int start, int end) {
            int pos = start;
            while (pos + 8 <= end) {
                long size = be32(data, pos);
                String type = ascii(data, pos + 4, 4);
                int header = 8;
                if (size == 1) {
                    size = (be32(data, pos + 8) << 32) | be32(data, pos + 12);
                    header = 16;
                } else if (size == 0)
                    size = end - pos;
                if (size < header || pos + size > end)
                    return;
                int body = pos + header;
                if (type.equals("moov") || type.equals("trak"))
                    readMp4(data, body, (int) (pos + size));
                else if (type.equals("mvhd")) {
                    boolean v1 = data[body] == 1;
                    long timescale = be32(data, body + (v1 ? 20 : 12));
                    long duration = v1 ? (be32(data, body + 24) << 32) | be32(data, body + 28)
                            : be32(data, body + 16);
                    if (timescale > 0)
                        durationMs = duration * 1000 / timescale;
                } else if (type.equals("tkhd")) {
                    int w = (int) (be32(data, (int) (pos + size - 8)) >> 16);
                    int h = (int) (be32(data, (int) (pos + size - 4)) >> 16);
                    if (w > 0 && h > 0) {
                        width = w;
                        height = h;
                    }
                }
                pos += size;
            }
        }

        private static final int[] MP3_BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] MP3_BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        private static final int[] MP3_SAMPLE_RATES = {44100, 48000, 32000};

        /** MPEG audio layer III: a Xing/Info frame count, otherwise the first frame's bit rate. */
        private boolean readMp3(byte[] data) {
            int pos = 0;
            if (data.length >= 10 && ascii(data, 0, 3).equals("ID3"))
                pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
            for (; pos + 4 <= data.length; pos++) {
                if ((data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xe0) != 0xe0)
                    continue;
                int version = (data[pos + 1] >> 3) & 3;   // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
                int layer = (data[pos + 1] >> 1) & 3;     // 1: layer III
                int bitrateIndex = (data[pos + 2] >> 4) & 0xf;
                int rateIndex = (data[pos + 2] >> 2) & 3;
                if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
                    continue;
                int sampleRate = MP3_SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                int samplesPerFrame = version == 3 ? 1152 : 576;
                int bitrate = (version == 3 ? MP3_BITRATES_V1 : MP3_BITRATES_V2)[bitrateIndex] * 1000;
                int xing = indexOf(data, pos + 4, Math.min(data.length - 12, pos + 64), "Xing", "Info");
                if (xing >= 0 && (be32(data, xing + 4) & 1) != 0)
                    durationMs = be32(data, xing + 8) * samplesPerFrame * 1000L / sampleRate;
                else
                    durationMs = (data.length - pos) * 8000L / bitrate;
                return true;
            }
            return false;
        }

        private static int indexOf(byte[] data, int from, int to, String a, String b) {
            for (int i = from; i < to; i++) {
                String s = ascii(data, i, 4);
                if (s.equals(a) || s.equals(b))
                    return i;
            }
            return -1;
        }

        private static String ascii(byte[] data, int pos, int length) {
            if (pos < 0 || pos + length > data.length)
                return "";
            return new String(data, pos, length, StandardCharsets.ISO_8859_1);
        }

        private static long le32(byte[] data, int pos) {
            return (data[pos] & 0xffL) | (data[pos + 1] & 0xffL) << 8 | (data[pos + 2] & 0xffL) << 16 | (data[pos + 3] & 0xffL) << 24;
        }

        private static long be32(byte[] data, int pos) {
            return (data[pos] & 0xffL) << 24 | (data[pos + 1] & 0xffL) << 16 | (data[pos + 2] & 0xffL) << 8 | (data[pos + 3] & 0xffL);
        }
    }
}
