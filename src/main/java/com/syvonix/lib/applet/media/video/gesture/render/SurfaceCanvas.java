/*
 * Locks and posts a Canvas for drawing, through a SurfaceHolder when one is held and directly on
 * the Surface otherwise.
 */
package com.syvonix.lib.applet.media.video.gesture.render;

import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;

public class SurfaceCanvas {

    private Surface surface;
    private SurfaceHolder surfaceHolder;


    public SurfaceCanvas(Surface surface) {
        this.surface = surface;
    }

    public Canvas lockCanvas(){
        if (surfaceHolder != null){
            return surfaceHolder.lockCanvas();
        }else {
            // A null dirty rectangle locks the whole surface.
            return surface.lockCanvas(null);
        }

    }

    public void unlockCanvasAndPost(Canvas canvas){
        // Posting is skipped once the surface is no longer valid.
        if(!surface.isValid()){
            return;
        }

        if (surfaceHolder != null){
            surfaceHolder.unlockCanvasAndPost(canvas);
        }else {
            surface.unlockCanvasAndPost(canvas);
        }
    }
}
