/*
 * Makes an ImageView zoomable by combining two matrices. m_matrixBase fits the drawable into the
 * view, and m_matrixSupp holds the zoom and pan the gestures add. onPreDraw rebuilds the base
 * whenever the drawable or view size changes. onTouch feeds the scale and gesture detectors and
 * applies one-finger drags. Every change goes through CheckAndDisplayMatrix, which clamps the
 * edges before setting base-then-supp on the view. After cleanup the field holding the view is
 * null and both listeners return at once.
 */
package cn.im.imageutil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Zoom and pan for an ImageView: the picture is fitted into the view, pinching zooms it (1x to
 * 3x), one finger drags it, a double tap puts it back. A single tap is handed to the activity's
 * onTouchEvent, as a touch no view took would be.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnPreDrawListener {

	/**
	 * Measured against the fitted size, since GetScale reads only the gesture matrix.
	 */
	private static final float MAX_SCALE = 3.0f;

	private ImageView m_imageView;
	/** 图片适应控件大小的矩阵 */
	private final Matrix m_matrixBase = new Matrix();
	/** 手势带来的缩放和移动 */
	private final Matrix m_matrixSupp = new Matrix();
	/**
	 * Reused output of GetDrawMatrix, so no Matrix is allocated per frame.
	 */
	private final Matrix m_matrixDraw = new Matrix();
	private final RectF m_rectDisplay = new RectF();
	/**
	 * Scratch array for reading matrix values without allocating.
	 */
	private final float[] m_fValues = new float[9];

	private ScaleGestureDetector m_scaleDetector;
	private GestureDetector m_gestureDetector;

	/** 上次适应时的图片和控件大小, 变了就重新适应 */
	private Drawable m_drawableLast;
	private int m_nLastWidth;
	private int m_nLastHeight;

	private float m_fLastX;
	private float m_fLastY;
	/**
	 * Zero means no finger is down, so the next touch always re-anchors the drag position.
	 */
	private int m_nLastPointerCount;

	public PhotoViewAttacher(ImageView imageView) {
		m_imageView = imageView;
		// ImageView only uses the image matrix when the scale type is MATRIX, so without this no
		// zoom or fit would show.
		m_imageView.setScaleType(ScaleType.MATRIX);
		m_imageView.setOnTouchListener(this);
		// Lets the fit be recomputed before drawing, once the view has a size and whenever the
		// drawable changes.
		m_imageView.getViewTreeObserver().addOnPreDrawListener(this);

		Context context = imageView.getContext();
		m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float fFactor = detector.getScaleFactor();
				float fScale = GetScale();
				// 缩放限制在 1 到 MAX_SCALE 倍之间
				if (fScale * fFactor > MAX_SCALE) {
					fFactor = MAX_SCALE / fScale;
				} else if (fScale * fFactor < 1.0f) {
					fFactor = 1.0f / fScale;
				}
				m_matrixSupp.postScale(fFactor, fFactor, detector.getFocusX(), detector.getFocusY());
				CheckAndDisplayMatrix();
				return true;
			}
		});
		m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				m_matrixSupp.reset();
				CheckAndDisplayMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (m_imageView != null && m_imageView.getContext() instanceof Activity) {
					// Returns whatever the activity's onTouchEvent returns, as the tap's handled
					// flag.
					return ((Activity) m_imageView.getContext()).onTouchEvent(e);
				}
				return false;
			}
		});
	}

	/**
	 * Stops listening to the view; called when the activity is destroyed.
	 */
	public void cleanup() {
		if (m_imageView == null) {
			return;
		}
		ViewTreeObserver observer = m_imageView.getViewTreeObserver();
		if (observer.isAlive()) {
			observer.removeOnPreDrawListener(this);
		}
		m_imageView.setOnTouchListener(null);
		// With the view dropped, onTouch and onPreDraw return early.
		m_imageView = null;
	}

	@Override
	public boolean onPreDraw() {
		// 图片换了(如加载完成)或控件大小变了, 重新适应并取消缩放
		if (m_imageView != null) {
			Drawable drawable = m_imageView.getDrawable();
			int nWidth = m_imageView.getWidth();
			int nHeight = m_imageView.getHeight();
			if (drawable != m_drawableLast || nWidth != m_nLastWidth || nHeight != m_nLastHeight) {
				m_drawableLast = drawable;
				m_nLastWidth = nWidth;
				m_nLastHeight = nHeight;
				UpdateBaseMatrix(drawable);
			}
		}
		// Always true, so drawing is never cancelled.
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (m_imageView == null || m_imageView.getDrawable() == null) {
			// Returning false lets the view handle the touch itself while there is no picture.
			return false;
		}
		// Both detectors see every event, including those handled below, so pinch and double tap
		// work during a drag.
		m_scaleDetector.onTouchEvent(event);
		m_gestureDetector.onTouchEvent(event);

		// 多指时取各指的中点
		int nPointerCount = event.getPointerCount();
		float fX = 0, fY = 0;
		for (int i = 0; i < nPointerCount; i++) {
			fX += event.getX(i);
			fY += event.getY(i);
		}
		fX = fX / nPointerCount;
		fY = fY / nPointerCount;
		// 手指数变了就从新位置算起, 免得图片跳动
		if (nPointerCount != m_nLastPointerCount) {
			m_fLastX = fX;
			m_fLastY = fY;
			m_nLastPointerCount = nPointerCount;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// During a pinch the scale detector moves the picture through its focus point, so the
			// drag offset is skipped here. The anchor below is still updated so there is no jump
			// when the pinch ends.
			if (!m_scaleDetector.isInProgress()) {
				m_matrixSupp.postTranslate(fX - m_fLastX, fY - m_fLastY);
				CheckAndDisplayMatrix();
			}
			m_fLastX = fX;
			m_fLastY = fY;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			m_nLastPointerCount = 0;
			break;
		default:
			break;
		}
		// Consuming the event keeps the rest of the gesture coming to this listener.
		return true;
	}

	private float GetScale() {
		m_matrixSupp.getValues(m_fValues);
		// Only the gesture matrix's X scale is read; onScale scales X and Y by the same factor, so
		// it equals the zoom over the fitted size.
		return m_fValues[Matrix.MSCALE_X];
	}

	private int GetImageViewWidth() {
		return m_imageView.getWidth() - m_imageView.getPaddingLeft() - m_imageView.getPaddingRight();
	}

	private int GetImageViewHeight() {
		return m_imageView.getHeight() - m_imageView.getPaddingTop() - m_imageView.getPaddingBottom();
	}

	/**
	 * Fits the drawable into the view, centred and keeping its aspect ratio, and drops any zoom.
	 */
	private void UpdateBaseMatrix(Drawable drawable) {
		// Any zoom or pan is dropped whenever the base fit changes.
		m_matrixSupp.reset();
		m_matrixBase.reset();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
				|| GetImageViewWidth() <= 0 || GetImageViewHeight() <= 0) {
			// With no usable drawable or view size, the identity matrix is shown.
			m_imageView.setImageMatrix(m_matrixBase);
			return;
		}
		RectF rectSrc = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF rectDst = new RectF(0, 0, GetImageViewWidth(), GetImageViewHeight());
		// Example: a 400x200 drawable in an 800x800 content area is scaled by 2 to 800x400 and
		// shifted down 200 to centre it.
		m_matrixBase.setRectToRect(rectSrc, rectDst, Matrix.ScaleToFit.CENTER);
		m_imageView.setImageMatrix(GetDrawMatrix());
	}

	private Matrix GetDrawMatrix() {
		m_matrixDraw.set(m_matrixBase);
		// Base first, then supp, so gesture translations and scale focus points are in view
		// pixels.
		m_matrixDraw.postConcat(m_matrixSupp);
		return m_matrixDraw;
	}

	/**
	 * Keeps the picture on screen: smaller than the view it is centred, larger it may not leave a
	 * gap at an edge. Then shows the result.
	 */
	private void CheckAndDisplayMatrix() {
		Drawable drawable = m_imageView.getDrawable();
		if (drawable == null) {
			return;
		}
		m_rectDisplay.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		GetDrawMatrix().mapRect(m_rectDisplay);

		float fViewWidth = GetImageViewWidth();
		float fViewHeight = GetImageViewHeight();
		float fDeltaX = 0, fDeltaY = 0;

		// Example: view height 800, picture height 600 with top 50 gives deltaY = 100 - 50 = 50,
		// centring it. If the picture were 1200 tall with top 30, deltaY would be -30, closing the
		// gap.
		if (m_rectDisplay.height() <= fViewHeight) {
			fDeltaY = (fViewHeight - m_rectDisplay.height()) / 2 - m_rectDisplay.top;
		} else if (m_rectDisplay.top > 0) {
			fDeltaY = -m_rectDisplay.top;
		} else if (m_rectDisplay.bottom < fViewHeight) {
			fDeltaY = fViewHeight - m_rectDisplay.bottom;
		}

		if (m_rectDisplay.width() <= fViewWidth) {
			fDeltaX = (fViewWidth - m_rectDisplay.width()) / 2 - m_rectDisplay.left;
		} else if (m_rectDisplay.left > 0) {
			fDeltaX = -m_rectDisplay.left;
		} else if (m_rectDisplay.right < fViewWidth) {
			fDeltaX = fViewWidth - m_rectDisplay.right;
		}

		// The correction goes into the gesture matrix, so the next gesture starts from the clamped
		// position.
		m_matrixSupp.postTranslate(fDeltaX, fDeltaY);
		m_imageView.setImageMatrix(GetDrawMatrix());
	}
}
