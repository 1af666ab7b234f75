/*
 * The touch handler turns drags into mOffset, which the renderer reads each frame to lay out at
 * most seven tiles around the nearest whole position. On release, settle snaps mOffset to a whole
 * index and tells the listener when the centre tile changes. mOffset is written on the UI thread
 * and read on the GL thread, and the listener is called from both threads. Tile images are fetched
 * once per position, uploaded as textures and cached until the surface is recreated. Until a
 * listener is set, the count is 0 and touches do nothing.
 */
package com.talvotra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A row of menu tiles drawn with OpenGL ES 1.x over the activity's background. A horizontal drag or fling moves
 * the row, which settles with one tile in the centre; a tap on the centre tile opens it. Touch and settling run
 * on the UI thread, drawing on the GL thread.
 */
public class CoverFlowOpenGL extends GLSurfaceView {

	/** Side tiles are drawn smaller than the centre one. */
	private static final float SIDE_SCALE = 0.75f;
	/** Distance between tile centres, in tile widths. */
	private static final float SPACING = 0.9f;
	/** Share of the free height a centre tile takes. */
	private static final float TILE_SHARE = 0.6f;

	/**
	 * Supplies the tiles and receives the choices; getCount, getImage and getStatusBarHeight are
	 * also called on the GL thread while drawing.
	 */
	public interface CoverFlowListener {
		int getCount(CoverFlowOpenGL view);

		Bitmap getImage(CoverFlowOpenGL view, int position);

		void tileOnTop(CoverFlowOpenGL view, int position);

		void topTileClicked(CoverFlowOpenGL view, int position);

		int getStatusBarHeight();
	}

	private CoverFlowListener mListener;
	/** Position of the row: the tile index in the centre, fractional while dragging. */
	private volatile float mOffset = 0;
	/**
	 * The last settled tile. Outside a drag mOffset equals it, and a tap opens it.
	 */
	private int mTopTile = 0;
	private float mDownX, mLastX;
	private boolean mDragging;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;

	public CoverFlowOpenGL(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
		// Uses 8-bit RGBA with a 16-bit depth buffer; with the translucent holder and the zero
		// clear colour, empty areas show what lies behind the view.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setRenderer(new TileRenderer());
		// Frames are drawn only after requestRender.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setCoverFlowListener(CoverFlowListener listener) {
		mListener = listener;
		requestRender();
	}

	private int getCount() {
		return mListener == null ? 0 : mListener.getCount(this);
	}

	/** Width of the centre tile in pixels. */
	private float tileSize() {
		int statusBar = mListener == null ? 0 : mListener.getStatusBarHeight();
		// Example: 1080 by 1920 pixels with a 60-pixel status bar gives min(360, 1860) × 0.6 =
		// 216.
		return Math.min(getWidth() / 3f, getHeight() - statusBar) * TILE_SHARE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = getCount();
		// Past this check the listener is set, which the tap and settle calls rely on.
		if (count == 0)
			return true;
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement within the touch slop leaves the gesture a tap.
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop)
				mDragging = true;
			if (mDragging) {
				// Dragging right lowers the offset. With 216-pixel tiles, one tile step is 194.4
				// pixels, so a 97.2-pixel move left adds 0.5; the clamp allows half a tile past
				// each end.
				mOffset = Math.max(-0.5f, Math.min(count - 0.5f, mOffset - (x - mLastX) / (tileSize() * SPACING)));
				requestRender();
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				// A slow release snaps to the nearest tile. A fling goes to the next whole tile
				// beyond the offset in its direction: offset 2.3 goes to 3 leftwards and 2
				// rightwards, and offset 2.0 goes to 3 or 1.
				if (Math.abs(velocity) < mMinFlingVelocity)
					settle(Math.round(mOffset));
				else
					settle(velocity < 0 ? (int) Math.floor(mOffset) + 1 : (int) Math.ceil(mOffset) - 1);
			} else if (Math.abs(x - getWidth() / 2f) <= tileSize() / 2
					&& Math.abs(event.getY() - getHeight() / 2f) <= tileSize() / 2) {
				mListener.topTileClicked(this, mTopTile);
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag snaps to the nearest tile, with no fling.
			if (mDragging)
				settle(Math.round(mOffset));
			endTouch();
			break;
		}
		return true;
	}

	private void endTouch() {
		// Returns the tracker to the pool; the next event obtains a fresh one.
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDragging = false;
	}

	/** Brings the given tile to the centre and reports it when it changed. */
	private void settle(int position) {
		// Example: with 5 tiles, a fling left from 4.5 asks for 5 and is clamped to 4.
		position = Math.max(0, Math.min(getCount() - 1, position));
		mOffset = position;
		requestRender();
		// The listener hears only real changes of the centre tile.
		if (position != mTopTile) {
			mTopTile = position;
			mListener.tileOnTop(this, position);
		}
	}

	private class TileRenderer implements GLSurfaceView.Renderer {
		/**
		 * Maps tile positions to GL texture names. onSurfaceCreated clears them because a new GL
		 * context loses old textures, so the images are fetched again.
		 */
		private final Map<Integer, Integer> mTextures = new HashMap<Integer, Integer>();
		/**
		 * These are direct, native-order buffers as GL needs; one vertex buffer is rewritten for
		 * every tile.
		 */
		private final FloatBuffer mVertices = floatBuffer(8);
		private final FloatBuffer mTexCoords = floatBuffer(8);
		private int mWidth, mHeight;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			mTextures.clear();
			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnable(GL10.GL_BLEND);
			// This blending suits premultiplied alpha, which bitmaps uploaded through GLUtils
			// carry.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			// Texture corners follow the same order as the vertices in drawTile, top-left first,
			// so the bitmap is not flipped.
			mTexCoords.put(new float[] { 0, 0, 0, 1, 1, 0, 1, 1 }).position(0);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			mWidth = width;
			mHeight = height;
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Putting the top at 0 and the bottom at height makes GL units pixels with the origin
			// at the top left, like the touch coordinates.
			gl.glOrthof(0, width, height, 0, -1, 1);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			int count = getCount();
			// Read once so the whole frame uses one value while the UI thread may change it.
			float offset = mOffset;
			float size = tileSize();
			// far tiles first, so that the centre one is drawn on top
			int centre = Math.round(offset);
			for (int distance = 3; distance >= 0; distance--) {
				// Draws the pair at each distance, then the centre: for centre 2 the order is -1
				// (skipped), 5, 0, 4, 1, 3, 2.
				for (int position = centre - distance; position <= centre + distance; position += Math.max(1, 2 * distance)) {
					if (position < 0 || position >= count)
						continue;
					float shift = position - offset;
					// Shift 0 gives 1, shift 0.5 gives 0.875, and a shift of one tile or more
					// gives 0.75.
					float scale = 1 - (1 - SIDE_SCALE) * Math.min(1, Math.abs(shift));
					// Example: at offset 2.0 with size 216, tile 3 is centred 194.4 pixels right
					// of the middle and drawn 162 pixels wide.
					drawTile(gl, position, mWidth / 2f + shift * size * SPACING, mHeight / 2f, size * scale);
				}
			}
		}

		private void drawTile(GL10 gl, int position, float cx, float cy, float size) {
			Integer texture = mTextures.get(position);
			if (texture == null) {
				Bitmap bitmap = mListener.getImage(CoverFlowOpenGL.this, position);
				// A null image skips the tile for this frame, and it is asked for again on the
				// next frame.
				if (bitmap == null)
					return;
				int[] ids = new int[1];
				gl.glGenTextures(1, ids, 0);
				texture = ids[0];
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				// The bitmap is recycled once uploaded, so the listener must not reuse it.
				bitmap.recycle();
				mTextures.put(position, texture);
			}
			float h = size / 2;
			mVertices.put(new float[] { cx - h, cy - h, cx - h, cy + h, cx + h, cy - h, cx + h, cy + h }).position(0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
	}

	private static FloatBuffer floatBuffer(int floats) {
		// Four bytes per float.
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
