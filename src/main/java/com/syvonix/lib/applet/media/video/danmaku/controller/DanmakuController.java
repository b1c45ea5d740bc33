package com.syvonix.lib.applet.media.video.danmaku.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.view.View;

import com.syvonix.lib.applet.media.video.danmaku.VideoUtils;
import com.syvonix.lib.applet.media.video.gesture.listener.OverlayTextFactory;
import com.syvonix.lib.applet.media.video.gesture.render.RenderThread;
import com.syvonix.lib.applet.media.video.gesture.render.SurfaceCanvas;
import com.syvonix.lib.applet.media.video.gesture.SwipeDirection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Moves danmu items across a surface. Items are laid out in lanes (rows for the horizontal
 * directions, columns for the vertical ones); each frame every item moves span pixels in the
 * direction, and an item enters a lane once the previous one has left at least the horizontal
 * (or vertical) space free and spanTime milliseconds have passed. A render thread draws the frames.
 */
public class DanmakuController implements RenderThread.DrawCallback {

    private final SurfaceCanvas surfaceSource;
    private SwipeDirection direction;
    private final int span;
    private final int sleep;
    private final int spanTime;
    private final int horizontalSpace;
    private final int verticalSpace;
    private volatile int width;
    private volatile int height;

    private final LinkedList<Bitmap> pending = new LinkedList<>();
    private final List<Item> items = new ArrayList<>();
    /** The last item that entered each lane, and when. */
    private final List<Item> laneTails = new ArrayList<>();
    private final List<Long> laneTimes = new ArrayList<>();
    private final Object lock = new Object();

    private RenderThread renderThread;
    private boolean paused;
    /** The lane size used for every lane: the largest item size seen in the current direction. */
    private int currentLaneSize;

    private DanmakuController(Builder builder) {
        this.surfaceSource = builder.surfaceSource;
        this.direction = builder.direction;
        this.span = builder.span;
        this.sleep = builder.sleep;
        this.spanTime = builder.spanTime;
        this.horizontalSpace = builder.horizontalSpace;
        this.verticalSpace = builder.verticalSpace;
        this.width = builder.width;
        this.height = builder.height;
    }

    /** Starts drawing frames. A second call does nothing while the controller runs. */
    public void start() {
        synchronized (lock) {
            if (renderThread != null || surfaceSource == null) {
                return;
            }
            renderThread = new RenderThread(surfaceSource);
            renderThread.setDrawCallback(this);
            renderThread.start();
            renderThread.setDrawing(!paused);
        }
    }

    /** Stops moving the items; they stay on screen where they are. */
    public void pause() {
        synchronized (lock) {
            paused = true;
            if (renderThread != null) {
                renderThread.setDrawing(false);
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            if (renderThread != null) {
                renderThread.setDrawing(true);
            }
        }
    }

    public void setSize(int width, int height) {
        synchronized (lock) {
            this.width = width;
            this.height = height;
            // Lanes are rebuilt from the new size as items enter.
            laneTails.clear();
            laneTimes.clear();
        }
    }

    /** Sets the direction of the items that enter from now on. */
    public void setDirection(SwipeDirection direction) {
        synchronized (lock) {
            if (direction != null && direction != this.direction) {
                this.direction = direction;
                currentLaneSize = 0;
                laneTails.clear();
                laneTimes.clear();
            }
        }
    }

    /**
     * Queues one item. The factory's view is built and drawn into a bitmap on the calling thread,
     * which must be the main thread.
     */
    public void addItem(OverlayTextFactory factory) {
        View view = factory.createView();
        Bitmap bitmap = VideoUtils.captureBitmap(view);
        synchronized (lock) {
            pending.add(bitmap);
        }
    }

    /** Removes every item, shown or queued, and clears the surface. */
    public void clear() {
        boolean idle;
        synchronized (lock) {
            for (Item item : items) {
                item.bitmap.recycle();
            }
            items.clear();
            for (Bitmap bitmap : pending) {
                bitmap.recycle();
            }
            pending.clear();
            laneTails.clear();
            laneTimes.clear();
            idle = renderThread == null || !renderThread.isDrawing();
        }
        if (idle) {
            // No frame follows while paused, so the surface is cleared here.
            clearSurface();
        }
    }

    /** Stops the render thread and drops every item; start() runs a new render thread. */
    public void release() {
        RenderThread thread;
        synchronized (lock) {
            thread = renderThread;
            renderThread = null;
        }
        if (thread != null) {
            thread.setRunning(false);
            thread.setDrawing(false);
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (lock) {
            for (Item item : items) {
                item.bitmap.recycle();
            }
            items.clear();
            for (Bitmap bitmap : pending) {
                bitmap.recycle();
            }
            pending.clear();
            laneTails.clear();
            laneTimes.clear();
        }
    }

    private void clearSurface() {
        if (surfaceSource == null) {
            return;
        }
        synchronized (surfaceSource) {
            Canvas canvas = null;
            try {
                canvas = surfaceSource.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    surfaceSource.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /** Runs on the render thread for each frame. */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        synchronized (lock) {
            enterPending();
            Iterator<Item> iterator = items.iterator();
            while (iterator.hasNext()) {
                Item item = iterator.next();
                item.move(span);
                if (item.isGone(width, height)) {
                    iterator.remove();
                    int lane = laneTails.indexOf(item);
                    if (lane >= 0) {
                        laneTails.set(lane, null);
                    }
                    item.bitmap.recycle();
                } else {
                    canvas.drawBitmap(item.bitmap, item.x, item.y, null);
                }
            }
        }
        if (sleep > 0) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets queued items into the first lane that has room, in queue order. */
    private void enterPending() {
        if (width <= 0 || height <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        while (!pending.isEmpty()) {
            Bitmap bitmap = pending.getFirst();
            int lane = findLane(bitmap, now);
            if (lane < 0) {
                return;
            }
            pending.removeFirst();
            currentLaneSize = Math.max(currentLaneSize, laneSize(bitmap));
            Item item = new Item(bitmap, direction, lane, currentLaneSize, width, height);
            items.add(item);
            while (laneTails.size() <= lane) {
                laneTails.add(null);
                laneTimes.add(0L);
            }
            laneTails.set(lane, item);
            laneTimes.set(lane, now);
        }
    }

    private boolean isHorizontal() {
        return direction == SwipeDirection.RIGHT_LEFT || direction == SwipeDirection.LEFT_RIGHT;
    }

    private int laneSize(Bitmap bitmap) {
        return isHorizontal() ? bitmap.getHeight() + verticalSpace : bitmap.getWidth() + horizontalSpace;
    }

    private int findLane(Bitmap bitmap, long now) {
        int size = Math.max(currentLaneSize, laneSize(bitmap));
        if (size > currentLaneSize && currentLaneSize > 0 && !items.isEmpty()) {
            // A larger item widens every lane; it waits until the items on the old lanes have left.
            return -1;
        }
        int extent = isHorizontal() ? height : width;
        int lanes = Math.max(1, extent / Math.max(1, size));
        for (int lane = 0; lane < lanes; lane++) {
            Item tail = lane < laneTails.size() ? laneTails.get(lane) : null;
            if (tail == null) {
                return lane;
            }
            if (spanTime > 0 && now - laneTimes.get(lane) < spanTime) {
                continue;
            }
            if (tail.freeSpace(width, height) >= (isHorizontal() ? horizontalSpace : verticalSpace)) {
                return lane;
            }
        }
        return -1;
    }

    private static final class Item {
        final Bitmap bitmap;
        final SwipeDirection direction;
        float x;
        float y;

        Item(Bitmap bitmap, SwipeDirection direction, int lane, int laneSize, int width, int height) {
            this.bitmap = bitmap;
            this.direction = direction;
            switch (direction) {
                case LEFT_RIGHT:
                    x = -bitmap.getWidth();
                    y = lane * laneSize;
                    break;
                case UP_DOWN:
                    x = lane * laneSize;
                    y = -bitmap.getHeight();
                    break;
                case DOWN_UP:
                    x = lane * laneSize;
                    y = height;
                    break;
                case RIGHT_LEFT:
                default:
                    x = width;
                    y = lane * laneSize;
                    break;
            }
        }

        void move(int span) {
            switch (direction) {
                case LEFT_RIGHT:
                    x += span;
                    break;
                case UP_DOWN:
                    y += span;
                    break;
                case DOWN_UP:
                    y -= span;
                    break;
                case RIGHT_LEFT:
                default:
                    x -= span;
                    break;
            }
        }

        /** The room left between this item's trailing edge and the edge it entered from. */
        float freeSpace(int width, int height) {
            switch (direction) {
                case LEFT_RIGHT:
                    return x;
                case UP_DOWN:
                    return y;
                case DOWN_UP:
                    return height - (y + bitmap.getHeight());
                case RIGHT_LEFT:
                default:
                    return width - (x + bitmap.getWidth());
            }
        }

        boolean isGone(int width, int height) {
            switch (direction) {
                case LEFT_RIGHT:
                    return x > width;
                case UP_DOWN:
                    return y > height;
                case DOWN_UP:
                    return y + bitmap.getHeight() < 0;
                case RIGHT_LEFT:
                default:
                    return x + bitmap.getWidth() < 0;
            }
        }
    }

    public static class Builder {
        private SurfaceCanvas surfaceSource;
        private SwipeDirection direction = SwipeDirection.RIGHT_LEFT;
        private int span = 2;
        private int sleep;
        private int spanTime;
        private int horizontalSpace;
        private int verticalSpace;
        private int width;
        private int height;

        public Builder setSurfaceSource(SurfaceCanvas surfaceSource) {
            this.surfaceSource = surfaceSource;
            return this;
        }

        public Builder setDirection(SwipeDirection direction) {
            this.direction = direction;
            return this;
        }

        /** Pixels an item moves per frame. */
        public Builder setSpan(int span) {
            this.span = span;
            return this;
        }

        /** Extra milliseconds the render thread waits after each frame. */
        public Builder setSleep(int sleep) {
            this.sleep = sleep;
            return this;
        }

        /** Least milliseconds between two items entering the same lane. */
        public Builder setSpanTime(int spanTime) {
            this.spanTime = spanTime;
            return this;
        }

        public Builder setHorizontalSpace(int horizontalSpace) {
            this.horizontalSpace = horizontalSpace;
            return this;
        }

        public Builder setVerticalSpace(int verticalSpace) {
            this.verticalSpace = verticalSpace;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public DanmakuController build() {
            return new DanmakuController(this);
        }
    }
}
