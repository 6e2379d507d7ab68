// Stand-in for the maker's hand-gesture detector model (com.lgProLib.lxGesture). No model runs
// here: Detect records the frame the app hands it and answers with the boxes a test or run has
// queued in `results`, one queued list per call, and no boxes once the queue is empty.
package com.lgProLib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class lxGesture {

    /** One detected hand. classname 2 is a palm, 3 a "YES" sign. */
    public static class lxBox {
        public int classname;

        public lxBox(int classname) {
            this.classname = classname;
        }
    }

    public final Context context;
    /** Answers for the next Detect calls, in order. Detect runs on the app's worker threads. */
    public final ConcurrentLinkedQueue<List<lxBox>> results = new ConcurrentLinkedQueue<>();
    /** What the app sent: the number of Detect calls and the last frame's pixels and size. */
    public volatile int detectCount = 0;
    public volatile int[] lastPixels = null;
    public volatile int lastWidth = 0;
    public volatile int lastHeight = 0;

    public lxGesture(Context context) {
        this.context = context;
    }

    public List<lxBox> Detect(int[] argb, int w, int h, boolean kind) {
        lastPixels = argb;
        lastWidth = w;
        lastHeight = h;
        detectCount++;
        List<lxBox> boxes = results.poll();
        return boxes == null ? new ArrayList<lxBox>() : boxes;
    }
}
