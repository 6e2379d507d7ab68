// Stand-in for the maker's local video player library (lgAVPlayer), which cannot be had: a small
// working player that reads H.264 .mp4 files with org.jcodec (demuxer + decoder) and paces the
// frames by their timestamps on a worker thread. Each frame (planar YUV 4:2:0) and each state change
// is handed to the listener on the main thread, where the app's views and lgXxhView's GL context live.
package com.lxProLib;

import android.content.Context;
import android.os.Handler;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;

public class lgAVPlayer {
    public enum Ste {
        Open,
        Start,
        Pause,
        Stop
    }

    /** Called on the main thread. */
    public interface AVPlayerInterface {
        void lgAVPlayerSateCallback(lgAVPlayer player, Ste state);

        void lgAVPlayerTailDataCbk(lgAVPlayer player, byte[] data);

        void lgAVPlayerStreamCallback(lgAVPlayer player, long pts, byte[] realbuffer, int realsize, int nWidth, int nHeight);
    }

    public AVPlayerInterface Interface;

    private final Handler mainHandler;
    private final Object lock = new Object();
    private volatile Ste state = Ste.Stop;
    private volatile long curTimeMs = 0, durTimeMs = 0;
    private Thread worker;
    private boolean running;
    private long seekMs = -1;
    /** Bumped by every start, stop and seek so that frames decoded before it are dropped. */
    private int generation = 0;
    private boolean framePending = false;
    /** Wall-clock time (ms) at which pts 0 would have been shown; -1 restarts the clock. */
    private long clockBase = -1;

    public lgAVPlayer(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /** Opens the file and plays it from the start; the first argument (the app passes -1) is not used. */
    public void StartPlay(int channel, final String url) {
        StopPlay();
        synchronized (lock) {
            running = true;
            seekMs = -1;
            clockBase = -1;
            framePending = false;
            generation++;
        }
        curTimeMs = 0;
        durTimeMs = 0;
        worker = new Thread(new Runnable() {
            public void run() {
                play(url);
            }
        }, "lgAVPlayer");
        worker.start();
    }

    private void play(String url) {
        SeekableByteChannel ch = null;
        try {
            ch = NIOUtils.readableChannel(new File(url));
            FrameGrab grab = FrameGrab.createFrameGrab(ch);
            durTimeMs = (long) (grab.getVideoTrack().getMeta().getTotalDuration() * 1000);
            setState(Ste.Open);
            setState(Ste.Start);
            boolean showOne = false;
            while (true) {
                long seek;
                int gen;
                synchronized (lock) {
                    seek = seekMs;
                    seekMs = -1;
                    gen = generation;
                }
                if (seek >= 0) {
                    grab.seekToSecondPrecise(seek / 1000.0);
                    showOne = true;
                }
                PictureWithMetadata frame = grab.getNativeFrameWithMetadata();
                if (frame == null) break;
                long pts = Math.round(frame.getTimestamp() * 1000);
                if (!waitUntilDue(pts, showOne)) {
                    if (!isRunning()) return;
                    continue; // a seek came in while waiting
                }
                showOne = false;
                deliver(pts, frame.getPicture(), gen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NIOUtils.closeQuietly(ch);
        }
        // End of file (after the last frame was shown) or unreadable file.
        boolean wasRunning;
        synchronized (lock) {
            while (running && framePending) waitLock(0);
            wasRunning = running;
            running = false;
        }
        if (wasRunning) setState(Ste.Stop);
    }

    /** gen is the generation the frame was read under: a start, stop or seek since drops it. */
    private void deliver(final long pts, Picture pic, final int gen) {
        final byte[] yuv = toYuv420p(pic);
        final int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
        synchronized (lock) {
            framePending = true;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                synchronized (lock) {
                    framePending = false;
                    lock.notifyAll();
                    if (gen != generation || !running) return;
                }
                curTimeMs = pts;
                AVPlayerInterface cb = Interface;
                if (cb != null) cb.lgAVPlayerStreamCallback(lgAVPlayer.this, pts, yuv, yuv.length, w, h);
            }
        });
    }

    private boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    /**
     * Waits until the main thread has taken the previous frame and this one is due (after a seek
     * it is shown at once, even when paused). Returns false on a stop or a new seek.
     */
    private boolean waitUntilDue(long pts, boolean now) {
        synchronized (lock) {
            while (running && seekMs < 0) {
                if (state == Ste.Pause && !now) {
                    clockBase = -1;
                    waitLock(0);
                    continue;
                }
                if (framePending) {
                    waitLock(0);
                    continue;
                }
                long t = System.currentTimeMillis();
                if (clockBase < 0 || now) clockBase = t - pts;
                long delay = clockBase + pts - t;
                if (delay <= 0) return true;
                waitLock(delay);
            }
            return false;
        }
    }

    private void waitLock(long ms) {
        try {
            lock.wait(ms);
        } catch (InterruptedException e) {
            running = false;
        }
    }

    private void setState(final Ste s) {
        state = s;
        mainHandler.post(new Runnable() {
            public void run() {
                AVPlayerInterface cb = Interface;
                if (cb != null) cb.lgAVPlayerSateCallback(lgAVPlayer.this, s);
            }
        });
    }

    /** Crops the decoded picture and writes its Y, U and V planes one after the other. */
    private static byte[] toYuv420p(Picture pic) {
        if (pic.getColor() != ColorSpace.YUV420 && pic.getColor() != ColorSpace.YUV420J) {
            Picture conv = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.YUV420J);
            ColorUtil.getTransform(pic.getColor(), ColorSpace.YUV420J).transform(pic, conv);
            conv.setCrop(pic.getCrop());
            pic = conv;
        }
        int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
        byte[] out = new byte[w * h + 2 * ((w / 2) * (h / 2))];
        int o = 0;
        for (int p = 0; p < 3; p++) {
            int shift = p == 0 ? 0 : 1;
            int pw = w >> shift, ph = h >> shift, stride = pic.getPlaneWidth(p);
            byte[] src = pic.getPlaneData(p);
            for (int y = 0; y < ph; y++) {
                int i = ((pic.getStartY() >> shift) + y) * stride + (pic.getStartX() >> shift);
                // jcodec keeps samples as value - 128.
                for (int x = 0; x < pw; x++) out[o++] = (byte) (src[i + x] + 128);
            }
        }
        return out;
    }

    public void PausePlay() {
        synchronized (lock) {
            if (!running || state != Ste.Start) return;
            setState(Ste.Pause);
            lock.notifyAll();
        }
    }

    public void ContinuePlay() {
        synchronized (lock) {
            if (!running || state != Ste.Pause) return;
            clockBase = -1;
            setState(Ste.Start);
            lock.notifyAll();
        }
    }

    /** Moves playback to ms; the frame there is shown at once, also while paused. */
    public void SeekTar(int ms) {
        synchronized (lock) {
            seekMs = Math.max(0, Math.min(ms, durTimeMs));
            generation++;
            lock.notifyAll();
        }
    }

    public void StopPlay() {
        Thread t;
        boolean wasRunning;
        synchronized (lock) {
            wasRunning = running;
            running = false;
            generation++;
            lock.notifyAll();
            t = worker;
            worker = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
        if (wasRunning) setState(Ste.Stop);
    }

    public long GetCurTimeMs() {
        return curTimeMs;
    }

    public long GetDurTimeMs() {
        return durTimeMs;
    }

    public Ste PlayState() {
        return state;
    }

    public void lgAvRelease() {
        StopPlay();
        Interface = null;
    }
}
