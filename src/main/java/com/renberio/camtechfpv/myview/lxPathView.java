/*
 * Lets the user draw a path with a finger, then animates a drone bitmap along it. Touch events
 * build two records at once: a smoothed Path for drawing and PathData, a list of raw points in
 * which long steps are split up. Release marks the data ready and starts AnimThread, which visits
 * one point per 65 ms sleep, reports each step's offset to the listener and posts redraws through
 * DrawHandler to the UI thread. Past the last point, the thread posts a message that clears the
 * path. PathData is shared by the UI and animation threads, and a new touch stops the running
 * thread first.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lcfld.vision410w.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class lxPathView extends View {
    public interface PathListener {
        public void onPathPoint(final lxPathView view, final PointF info);
    }
    /**
     * Gets each step's offset from the previous point, with Y flipped so that up is positive, and
     * (0, 0) when the walk ends; it is called on the animation thread.
     */
    public PathListener listener = null;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path path = new Path();

    public Bitmap bgBitmap = null;
    public Bitmap droneBitmap = null;

    /**
     * Set by clearPath so that the next onDraw draws nothing and resets the flag.
     */
    public boolean skipDraw = false;
    public PointF lastPoint = new PointF();
    public boolean drawing = false;

    /**
     * index is the next point to visit, lastDrawn the point visited before it, and dronePos where
     * the bitmap is drawn; ready is set on touch release.
     */
    public class PathData{
        public final List   points        = new ArrayList();
        public double       totalLength    = 0;
        public boolean      ready          = false;
        public int          index          = 0;
        public PointF       lastDrawn      = null;
        public PointF       dronePos       = new PointF();
        /**
         * totalLength grows by the straight segment length; the points inserted below do not add
         * to it.
         */
        public void addPoint(float x, float y){
            final PointF lastPoint = getPoint(points.size()-1);
            PointF newPoint = new PointF(x,y);
            if(lastPoint!=null){
                double xSize = newPoint.x-lastPoint.x; double ySize = newPoint.y - lastPoint.y;
                double powX = Math.pow(xSize,2);double powY=Math.pow(ySize,2);
                double length = Math.sqrt(powX + powY);
                totalLength += length;


                // long segments are split into intermediate points
                if(length>42.0) {
                    // A 100 px segment gives count 5 and steps of one fifth, so four points are
                    // inserted at 20..80% before the end point; gaps of 42 or less are stored as a
                    // single step.
                    int count = (int) (length / 20.0);
                    final float fCount = count;
                    final float xStep = (newPoint.x-lastPoint.x)/fCount;
                    final float yStep = (newPoint.y-lastPoint.y)/fCount;
                    PointF curPoint = new PointF(lastPoint.x+xStep,lastPoint.y+yStep);
                    for(int s=1;s<count;s++){
                        points.add(new PointF(curPoint.x,curPoint.y));
                        curPoint.set(curPoint.x+xStep,curPoint.y+yStep);
                    }
                }
            }
            points.add(newPoint);
        }
        /**
         * Returns null for an index out of range, including -1 on an empty list, which addPoint
         * relies on for the first point.
         */
        public PointF getPoint(int index){
            return (index>=0&&index<points.size())?(PointF)points.get(index):null;
        }
        /**
         * lastDrawn and dronePos are left as they are.
         */
        public void  reset(){totalLength=0;ready=false;index=0;points.clear();}
        public int   size(){ return points.size();}
    }
    public final PathData pathData = new PathData();
    public static PathData getPathData(lxPathView view){ return view.pathData; }
    public AnimThread animThread = null;
    /**
     * Stops the current thread by flag and by interrupt before it may start a new one, so at most
     * one AnimThread is referenced at a time.
     */
    private void setThread(final boolean flag) {
        if (animThread != null) { animThread.stopped = true; animThread.interrupt(); animThread = null; }
        if (flag) { animThread = new AnimThread(); animThread.start(); }    }
    public class AnimThread extends Thread{
        public volatile boolean stopped = false;
        public double totalDistance = 0.0d;
        public double lastSegment = 0.0d;
        public long delay = 1;
        public long startTime = 0;
        public long frameTime = 0;

        /**
         * run sets dronePos to the current point first, so this measures the step just taken: from
         * (100, 200) to (130, 160) it reports (30, 40) and returns 50.
         */
        public final double computeSegment(final PathData data) {
            double result = 0.0d;
            final int index = data.index;
            final int size = data.size();
            if(index>=0 && index< size){
                final PointF pCur = data.dronePos;final PointF pLast = data.lastDrawn;
                PointF valPoint = new PointF( pCur.x-pLast.x, (pLast.y-pCur.y) );
                if(listener!=null)listener.onPathPoint(lxPathView.this,valPoint);
                double xPow=Math.pow(valPoint.x,2); double yPow=Math.pow(valPoint.y,2);
                result = Math.sqrt(xPow+yPow);
            }
            return result;
        }
        /**
         * Returns true when interrupted, and run takes that as a signal to exit.
         */
        public final boolean sleepSafe(final long time){ try { Thread.sleep(time); return false; } catch (InterruptedException e) { return true; } }
        @Override public void run(){
            while (true){
                // An interrupt from setThread ends the loop even in the middle of the sleep.
                if(stopped)break;if(sleepSafe(65))break;

                // Past the end or after a reset, the thread marks itself stopped, sends itself as
                // the message object so the UI thread can clear the path, and gives the listener
                // (0, 0); the loop then exits on the stop check.
                if(!(pathData.ready) || pathData.index<0 || pathData.index>=pathData.size()){
                    stopped   = true;                    handler.obtainMessage(2, this).sendToTarget();
                    if(listener!=null)listener.onPathPoint(lxPathView.this,new PointF(0.0f,0.0f));
                    continue;
                }

                final PointF  currPoint = pathData.getPoint(pathData.index);
                // A new touch may have reset the path since the check; it also stopped this thread.
                if (currPoint == null) continue;
                pathData.dronePos.set( currPoint.x, currPoint.y );

                // The first point only places the drone; later points also measure the step and
                // add it to the total.
                if( pathData.index == 0 ){
                    delay           = 1;
                }else if(pathData.index > 0 ){
                    double segment  = computeSegment(pathData);
                    lastSegment     = segment;
                    totalDistance   += segment;
                    delay           = 65;
                }

                // Advancing only after measuring makes the next step measure from this point.
                pathData.index++;
                pathData.lastDrawn    = currPoint;

                // invalidate has to run on the UI thread, so the redraw is posted through the
                // handler.
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Holds the view through a WeakReference, so queued messages do not keep it alive; it uses the
     * Looper of the thread that builds the view.
     */
    public static class DrawHandler extends Handler {
        public WeakReference  viewRef;
        public DrawHandler(lxPathView view){ this.viewRef = new WeakReference(view);}
        @Override  public void handleMessage(Message msg){
            super.handleMessage(msg);
            BaseBundle data = (msg==null)?null:msg.getData();
            long lArg = (data==null)?0:data.getLong("TAGLONG");
            lxPathView view = (lxPathView)viewRef.get();
            if(msg==null||view==null)return;
            switch (msg.what){
                case 1: view.invalidate(); break;
                // Only the current thread's end clears; a stopped one must not wipe a new path.
                case 2: if (msg.obj == view.animThread) view.clearPath(); break;
            }
        }
    }
    public final DrawHandler        handler = new DrawHandler(this);
    public static DrawHandler       getHandler(lxPathView view){ return view.handler; }

    public lxPathView(@NonNull Context context) {super(context);initResources(context);}
    public lxPathView(@NonNull Context context, @Nullable AttributeSet attrs) {super(context, attrs);initResources(context);}
    public lxPathView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {super(context, attrs, defStyleAttr);initResources(context);}

    public Point droneCenter;
    public     Paint   bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sets up the paints and scales the drone drawable to 90 px wide; droneCenter is half the
     * scaled size and is used to centre the bitmap on dronePos.
     */
    public final void initResources(final Context context) {
        bitmapPaint.setAntiAlias(true);



        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(15);
        linePaint.setColor(Color.WHITE);

        highlightPaint.setColor(Color.RED);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setStrokeWidth(50);

        Bitmap drone = BitmapFactory.decodeResource(getResources(), R.drawable.drone);
        droneBitmap = scaleBitmap(drone,90f/drone.getWidth());
        droneCenter = new Point(droneBitmap.getWidth()/2,droneBitmap.getHeight()/2);

    }
    public void clearPath(){drawing=false;skipDraw=true;path.reset(); pathData.reset(); invalidate();}

    /**
     * Returns the source unchanged when it is null or the scale is 0; otherwise it builds a scaled
     * copy and recycles the source, which callers must not use afterwards. A 180 px image at scale
     * 0.5 becomes 90 px.
     */
    public final Bitmap scaleBitmap(final Bitmap srcBitmap, final float scale){ if(srcBitmap==null || scale==0)return srcBitmap;
        int bHeight = srcBitmap.getHeight(); int bWidth = srcBitmap.getWidth();
        Matrix matrix = new Matrix(); matrix.postScale(scale, scale);
        Bitmap resizedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,  bWidth,  bHeight, matrix, false);
        if (!srcBitmap.isRecycled()) { srcBitmap.recycle(); }
        return resizedBitmap;
    }
    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(skipDraw){skipDraw=false; return; }

        //실제 path draw
        canvas.drawPath(path, linePaint);

        // The drone is drawn only once the path is complete, centred on dronePos.
        if(pathData.ready){
            canvas.drawBitmap(droneBitmap, pathData.dronePos.x-droneCenter.x,pathData.dronePos.y-droneCenter.y, bitmapPaint);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX(); final float y = event.getY();
        switch (event.getAction()) {
            // The running animation is stopped before the reset, so the old thread cannot walk the
            // new points; the first point starts both the Path and PathData.
            case MotionEvent.ACTION_DOWN:  setThread(false); lastPoint.set(x, y); path.reset(); path.moveTo(lastPoint.x,lastPoint.y); pathData.reset();pathData.addPoint(x,y);  invalidate();   drawing = true;         break;
            // Moves under 20 px on both axes are dropped. Each accepted point adds a quadratic
            // curve with the previous point as control and the midpoint as end; PathData keeps the
            // raw points.
            case MotionEvent.ACTION_MOVE:  if (drawing) { float dX = Math.abs(x - lastPoint.x); float dY = Math.abs(y - lastPoint.y);if (dX >= 20 || dY >= 20) {path.quadTo(lastPoint.x,lastPoint.y,(x + lastPoint.x) / 2,(y + lastPoint.y) / 2);lastPoint.set(x, y); pathData.addPoint(x,y); invalidate();}}                                break;
            // Release adds the final point, puts the drone on the first point, and sets ready
            // before starting the thread so that its first check passes.
            case MotionEvent.ACTION_UP:    if (drawing) { drawing = false; path.lineTo(x, y); pathData.addPoint(x,y);  if(pathData.size()>0){  pathData.dronePos.set(pathData.getPoint(0).x,pathData.getPoint(0).y); } invalidate(); pathData.ready=true;setThread(true); } break;
        }
        return true;
    }

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params){
        super.setLayoutParams(params);
    }
}
