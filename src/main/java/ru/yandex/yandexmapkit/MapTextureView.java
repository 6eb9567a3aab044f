/*
 * TextureView that draws the map from a dedicated "ymm-main" looper thread. When the surface
 * texture becomes available, it starts that thread, waits for its TextureViewHandler, replays
 * queued message codes, then passes the surface and size to the controller and unpauses.
 * notifyRepaint sets the invalidate flag and posts MSG_REPAINT. doRepaint draws the map and sorted
 * overlay items into a locked canvas and reschedules itself every 700 ms. When the surface is
 * destroyed, drawing is paused and MSG_QUIT is sent; doQuit ends the looper.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import ru.yandex.TextureViewHandler;
import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.Point;

public final class MapTextureView extends TextureView implements TextureView.SurfaceTextureListener, Runnable, MapViewInterface {

	/**
	 * Message codes sent through handler; MSG_NONE is not sent anywhere in this class.
	 */
	public static final int MSG_NONE = -1;
	public static final int MSG_REPAINT = 0;
	public static final int MSG_QUIT = 1;
        
	public int notifiedNewsId;
	public Handler handler;
        public Thread mainThread;
	public MapController mMapController;
	public boolean findTownWarningWasShown;
	public MapView mParentViewGroup;
        
        /**
         * Volatile because the UI thread and the render thread both read and write these flags.
         */
        public volatile boolean running;
	public boolean firstRun;
	/**
	 * Raw list of Integer message codes, held until a handler exists and then cleared by
	 * processDelayedMessages.
	 */
	public ArrayList delayedMessages;
        
	public volatile boolean paused;
	public volatile boolean surfaceDestroyed;
	public int mWidth = 0;
	public int mHeight = 0;
        
        public boolean mapMoved;    
        public Point bufPoint = new Point();
        public PointF bufPointF = new PointF();
        
        public MapTextureView(Context context, AttributeSet attributeSet,
			final MapView mapView) {
		super(context, attributeSet);
		init(context, mapView);
	}

	public MapTextureView(final Context context, final MapView mapView) {
		super(context);
		init(context, mapView);
	}

        private void init(final Context context, final MapView mapView) {
            // Core initialisation happens before the MapController is created here.
            CoreApplication.initOnce(context, new MapsCoreApplicationParams());
            this.mParentViewGroup = mapView;
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            mMapController = new MapController(this, mParentViewGroup);
            firstRun = false;
            delayedMessages = new ArrayList();

            setSurfaceTextureListener(this);

            // Starting paused with the surface marked destroyed means notifyRepaint only sets the
            // flag until the surface arrives.
            paused = true;
            findTownWarningWasShown = false;
            surfaceDestroyed = true;
            mapMoved = false;

            setFocusableInTouchMode(true);
            setFocusable(true);

            mHeight = 0;
            mWidth = 0;

    }        
	private boolean isInvalidate() {
		return invalidate ;
	}
        
        public boolean invalidate = false;
        /**
         * Milliseconds between periodic repaints scheduled at the end of doRepaint.
         */
        private static final long REPAINT_INTERVAL = 700;

        
	/**
	 * Synchronized with notifyRepaint. If handler is still null after the 250 ms wait, the queued
	 * codes are cleared without being sent.
	 */
	private synchronized void processDelayedMessages() {
		if (!delayedMessages.isEmpty()) {
			// give the render thread a moment to create its handler
			if (handler == null) {
				try {
					Thread.sleep(250);
				} catch (Exception e) {
				}
			}
			if (handler != null) {
				for (java.util.Iterator<Integer> i = delayedMessages.iterator(); i.hasNext();) {
					Integer msg = i.next();
					handler.sendEmptyMessage(msg);
				}
			}
			delayedMessages.clear();
		}
	}        
        
        
	private void startAll() {
            setFocusable(true);
            setFocusableInTouchMode(true);
            mMapController.startAll();
            // paused is cleared before notifyRepaint so that the repaint message is actually
            // posted.
            paused = false;
            notifyRepaint();
	}

	private void stopAll() {
            mMapController.stopAll();
            if (handler != null) {
                    try {
                            // MSG_QUIT is sent only when a handler exists; otherwise the render
                            // thread keeps looping.
                            handler.sendEmptyMessage(MSG_QUIT);
                    } catch (Exception e) {
                    }
            }
	}
  
	
        
        /**
         * Must run on the render thread, since Looper.myLooper() returns the calling thread's
         * looper. Clearing handler stops later posts to the finished loop.
         */
        public void doQuit() {
            running = false;
            handler = null;
            Looper.myLooper().quit();
	}

	public void doRepaint() {	
			final long start = System.currentTimeMillis();
			// A dirty tiled surface forces a redraw even when nobody called notifyRepaint.
			if (mMapController.getTiledSurface().isDirty()) {
				setInvalidate(true);
			}

			final long createViews = System.currentTimeMillis();

			// A destroyed surface cancels the pending redraw, but the periodic reschedule below
			// still happens.
			if (surfaceDestroyed) {
				setInvalidate(false);
			}
			if (isInvalidate()) {
                            setInvalidate(false);
				Canvas canvas = null;
                                
				try {
                                        canvas  = lockCanvas(null);
					if (canvas != null) {
						final long lockCanvas = System.currentTimeMillis();

						mMapController.drawMap(canvas);

						final long drawMap = System.currentTimeMillis();
                                                
						final int width = canvas.getWidth();
						final int height = canvas.getHeight();


						final long drawAddon = System.currentTimeMillis();

						final Map<OverlayItem, IRender> renderItems = mMapController.getOverlayManager().prepareDraw();
						final OverlayItem[] keys = renderItems.keySet().toArray(new OverlayItem[0]);
						// Sorting uses OverlayItem's natural ordering, so items later in that
						// order are drawn over earlier ones.
						java.util.Arrays.sort(keys);
							
						for(OverlayItem item: keys)
						{
							renderItems.get(item).draw(canvas, item);
						}
						
						final long finish = System.currentTimeMillis();

					}
				} catch (Throwable e) {
		
				} finally {
					if (canvas != null) {
						// In finally, so the canvas is released and posted even if drawing threw.
						unlockCanvasAndPost(canvas);
					}
				}
			}
			// schedule the next periodic repaint
			if (handler != null) {
				// Removing any pending repaint first keeps at most one MSG_REPAINT queued.
				handler.removeMessages(MSG_REPAINT);
				handler.sendEmptyMessageDelayed(MSG_REPAINT, REPAINT_INTERVAL);
			}
		
	}
        
        @Override
	public MapController getMapController() {
		return mMapController;
	}

        @Override
	public synchronized void notifyRepaint() {
		setInvalidate(true);
		// The flag is always set. The message is posted only when unpaused, running and with a
		// handler, otherwise the next doRepaint picks it up.
		if (!paused && handler != null && running) {
			try {
                            handler.removeMessages(MSG_REPAINT);
                            handler.sendEmptyMessage(MSG_REPAINT);
                       } catch (Exception e) {
           
			}
		}
	}      
        
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // The running guard stops a second surface-available callback from starting another
            // thread.
            if (!running) {
			running = true;
                        mainThread = new Thread(this, "ymm-main");
                        mainThread.start();
			// wait until the render thread has created its handler
			while (handler == null) {
				Thread.yield();
			}
            }
            surfaceDestroyed = false;
            processDelayedMessages();
	
            mMapController.surfaceCreated();
            // Passes the initial size here as well as in onSurfaceTextureSizeChanged, so the
            // controller has dimensions before startAll.
            mMapController.sizeChanged(width, height);
            startAll();            
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            surfaceDestroyed = true;
            paused = true;
            mMapController.surfaceDestroyed();
            stopAll();
           // Returning true lets TextureView release the SurfaceTexture itself.
           return true;
	}
        
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            try {
                    mWidth = width;
                    mHeight = height;
                    mMapController.sizeChanged(width, height);
            } catch (Exception e) {
            }
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
            String s = "onTouchEvent " + event;
            return mMapController.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(final MotionEvent event) {
            return mMapController.onTrackballEvent(event);
	}
        
        @Override
	public void run() {
            // Looper.prepare must precede creating the handler so it binds to this thread; loop
            // then blocks until doQuit.
            Looper.prepare();  
            handler = new TextureViewHandler(this);
            processDelayedMessages();
            Looper.loop();
	}

        public void setInvalidate(boolean invalidate) {
            this.invalidate = invalidate;
        }


             
}
