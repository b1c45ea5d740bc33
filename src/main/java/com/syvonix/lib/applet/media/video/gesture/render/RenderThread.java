/*
 * Runs a drawing loop on its own thread. Each pass locks a Canvas from a SurfaceCanvas, hands it
 * to the DrawCallback, sleeps out the rest of frameInterval and posts the canvas. running ends the
 * loop, while drawing only pauses painting; both are volatile so setters called from other threads
 * reach the loop. start raises both flags before the thread begins.
 */
package com.syvonix.lib.applet.media.video.gesture.render;

import android.graphics.Canvas;

public class RenderThread extends Thread {

    private final SurfaceCanvas surfaceCanvas;//画布

    private volatile boolean running = false;//运行标记

    private volatile boolean drawing = false;//绘制标记

    private DrawCallback drawCallback;//绘制回调

    private ProgressCallback progressCallback;

    /**
     * Minimum length of one drawing pass in milliseconds, and also the sleep length while paused.
     */
    private int frameInterval = 10;

    public RenderThread(SurfaceCanvas surfaceCanvas) {
        this.surfaceCanvas = surfaceCanvas;
    }


    private void drawFrame() {
        if (drawing && surfaceCanvas != null) {
            long startTime = System.currentTimeMillis();//开始绘制时间
            Canvas canvas = null;
            try {
                canvas = surfaceCanvas.lockCanvas();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without a canvas the pass ends at once and run retries immediately, with no sleep.
            if (canvas == null) return;

            try {
                synchronized (surfaceCanvas) {
                    drawCallback.onDraw(canvas);//调用onDraw()方法来绘制View。
                    int cost = (int) (System.currentTimeMillis() - startTime);//调用时间
                    if (cost < frameInterval) {//如果调用时间小于帧间隔  则休眠帧间隔-调用时间
                        try {
                            // With the 10 ms default, a 4 ms draw sleeps 6 ms, while a 12 ms draw
                            // does not sleep.
                            Thread.sleep(frameInterval - cost);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (progressCallback != null) {
                        // Reports the whole pass with the sleep included, so the value is at least
                        // frameInterval unless the sleep was interrupted.
                        progressCallback.onProgress(System.currentTimeMillis() - startTime);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posting sits in finally so the locked canvas is released even when onDraw
                // throws.
                if (canvas != null) {
                    surfaceCanvas.unlockCanvasAndPost(canvas);//绘制结束后解锁显示画布，视图提交在画布上。
                }
            }

        } else {
            try {
                Thread.sleep(frameInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (progressCallback != null) {
                // While paused, a fixed 1000 is reported instead of a measured time.
                progressCallback.onProgress(1000);
            }
        }
    }

    @Override
    public synchronized void start() {
        running = true;
        drawing = true;
        super.start();
    }

    @Override
    public void run() {
        while (running) {
            drawFrame();
        }
    }


    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }


    public boolean isRunning() {
        return running;
    }

    public boolean isDrawing() {
        return drawing;
    }

    public interface DrawCallback {
        void onDraw(Canvas canvas);
    }


    public interface ProgressCallback {
        void onProgress(long duration);
    }
}
