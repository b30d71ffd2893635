/*
 * Turns touch input into a signature drawn into an offscreen ARGB bitmap, with stroke width that
 * changes with pen speed. onTouchEvent gathers timestamped positions into mPoints. drawPoints
 * turns each run of four points into a cubic Bezier segment, which Casteljau stamps as round dots
 * onto mCanvas; onDraw then copies that bitmap to the screen. The lists, canvas, crop corners and
 * last width are shared mutable state. onMeasure must run before touches arrive, because addPoint
 * reads the crop corners. The bitmap can be exported as PNG bytes.
 */
package ibox.pro.sdk.external.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SignatureView extends View {

    private final Paint mPaintBorder;
    private final float mDynamicalWidth;
    private final float mDash;

    private Paint mPaintPen;

    private int color = Color.BLACK;
    /**
     * Width at the end of the previous segment, so the next segment starts at the same width and
     * the stroke has no jumps; 2.5 is used for the first segment of the view's life.
     */
    private float mLastWidth = 2.5f;
    /**
     * Index in mPoints where the next undrawn segment starts; it resets to 0 when a touch ends.
     */
    private int mIndex = 0;

    private ArrayList<Point> mPoints = new ArrayList<>();

    /**
     * Both coordinates are NaN whenever no touch is in progress.
     */
    private float currentY;
    private float currentX;

    private Bitmap mBitmap;
    private Canvas mCanvas;

    /**
     * Bounding box of the stroke points inside the canvas; onMeasure reinitialises it inverted so
     * the first point moves both corners.
     */
    private Point mTopLeftCrop;
    private Point mBottomRightCrop;

    private boolean mEmpty = true;

    private DisplayMetrics displayMetrics;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);

        // Round caps make each drawPoint call render a filled circle whose diameter is the stroke
        // width, which is how curves are stamped.
        mPaintPen = new Paint();
        mPaintPen.setAntiAlias(true);
        mPaintPen.setColor(color);
        mPaintPen.setStrokeWidth(5f);
        mPaintPen.setStrokeJoin(Paint.Join.ROUND);
        mPaintPen.setStrokeCap(Paint.Cap.ROUND);

        currentY = Float.NaN;
        currentX = Float.NaN;

        mDynamicalWidth = 5f;
        mDash = 10f;

        mPaintBorder = new Paint();
        mPaintBorder.setColor(Color.BLACK); // Color border
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setStrokeWidth(mDynamicalWidth); // Width border
        mPaintBorder.setAntiAlias(true);
        displayMetrics = getResources().getDisplayMetrics();
    }

    /**
     * Creates the bitmap and canvas on demand at the view's current size if onSizeChanged has not
     * made them yet, then stamps the segment.
     */
    private void addCasteljau(Casteljau casteljau, float fromWidth, float toWidth) {
        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        casteljau.draw(mCanvas, mPaintPen, fromWidth, toWidth);
    }

    /**
     * Widens the crop box only for coordinates that lie inside the canvas, so a finger dragged
     * past an edge does not stretch it; this needs onMeasure and the canvas to exist already.
     */
    private void addPoint(Point point) {
        if (point.getX() < mTopLeftCrop.getX() && point.getX() >= 0) {
            mTopLeftCrop.setX(point.getX());
        }
        if (point.getY() < mTopLeftCrop.getY() && point.getY() >= 0) {
            mTopLeftCrop.setY(point.getY());
        }
        if (point.getX() > mBottomRightCrop.getX() && point.getX() <= mCanvas.getWidth()) {
            mBottomRightCrop.setX(point.getX());
        }
        if (point.getY() > mBottomRightCrop.getY() && point.getY() <= mCanvas.getHeight()) {
            mBottomRightCrop.setY(point.getY());
        }

        mPoints.add(point);
        drawPoints();
    }

    /**
     * Nothing can be cleared before a canvas exists; the clear runs only while mEmpty is set.
     */
    private void clear() {
        if (mCanvas == null) {
            return;
        }

        if (mEmpty) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mEmpty = true;
            invalidate();
        }
    }

    public void setColor(int color) {
        this.color = color;
        mPaintPen.setColor(color);
    }

    public int getColor() {
        return color;
    }

    /**
     * Wipes the pixels but keeps the bitmap and its size, so drawing can continue straight away.
     */
    public void erase() {
        mBitmap.eraseColor(Color.TRANSPARENT);
        mEmpty = true;
        invalidate();
    }

    /**
     * Draws at most one segment per call, using four points from mIndex, and advances mIndex by
     * three so consecutive segments share an end point.
     */
    private void drawPoints() {
        // Example: with 4 points, points 0 to 3 are drawn and mIndex becomes 3; the next segment
        // waits until 7 points exist.
        if (mPoints.size() < 4 || (mIndex + 4) > mPoints.size()) {
            return;
        }

        Point curr = mPoints.get(mIndex);
        Point next = mPoints.get(mIndex + 1);
        Point next2 = mPoints.get(mIndex + 2);
        Point next3 = mPoints.get(mIndex + 3);

        Casteljau c = new Casteljau(curr, next, next2, next3);
        c.setColor(Color.GREEN);

        // Faster strokes give thinner lines: 40 px in 20 ms is 2 px/ms, giving 8 / 2 = 4, which
        // the default branch of normalizeWidth keeps as 4.
        float toWidth = normalizeWidth(8f / next3.velocityFrom(curr));
        addCasteljau(c, mLastWidth, toWidth);
        invalidate();

        mLastWidth = toWidth;
        mIndex += 3;

        mEmpty = false;
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * PNG is lossless, so the quality value of 100 is ignored by Bitmap.compress; the transparent
     * background is kept in the output.
     */
    public byte[] getBitmapByteArray() {
        ByteArrayOutputStream bytearrayoutputstream = null;
        try {
            bytearrayoutputstream = new ByteArrayOutputStream();
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytearrayoutputstream);
            return bytearrayoutputstream.toByteArray();
        } finally {
            try {
                if (bytearrayoutputstream != null) bytearrayoutputstream.close();
            } catch (IOException ex) {
                // do nothing
            }
        }
    }

    /**
     * Copies the offscreen bitmap at the origin, so all drawing state lives in mBitmap and a
     * redraw only repaints it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mPaintPen);
        }
    }

    /**
     * Takes the spec sizes whatever their mode, and resets the crop box to top-left (width,
     * height) and bottom-right (0, 0), so any later point inside the view shrinks or grows it.
     */
    @SuppressLint({"DrawAllocation"})
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        mTopLeftCrop = new Point(width, height);
        mBottomRightCrop = new Point(0, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Once a canvas exists, a size change in portrait keeps the current bitmap unchanged.
        if (mCanvas != null && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) return;

        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(newBitmap);

        // We want SignaturePad can scaling, If size of mCanvas is changed.
        // bx . by - size of Page Canvas
        // cx - border length less the border width

        float bx = mCanvas.getWidth();
        float by = mCanvas.getHeight();
        float cx = 2f * (bx + by - mDynamicalWidth * 2f);
        float bxby = cx * mDash;

        // 2*(bx + by) - 4*mDynamicalWidth = 4*mDash*x
        // where x is the number of segments

        float xs = Math.round(cx / (mDash * 4f));

        // xs is an integer, so the dash size z is rescaled to fit the border exactly

        float z = bxby / (xs * (mDash * 4f));

        @SuppressLint("DrawAllocation") float[] intervals = new float[]{z, z};

        // Runs on the new canvas before the old drawing is copied in.
        clear();

        // Scales the previous drawing to fill the new size, so a signature stays whole across a
        // resize.
        if (mBitmap != null) {
            Rect rect = new Rect(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
            mCanvas.drawBitmap(mBitmap, null, rect, null);
        }

        // The old bitmap is replaced only after its content has been copied.
        mBitmap = newBitmap;
    }

    /**
     * Always returns true, so the view keeps receiving the rest of each gesture after ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer-index bits, so multi-touch variants compare as their base
        // actions.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        // Touch begin
        if (action == MotionEvent.ACTION_DOWN) {

            currentX = event.getX();
            currentY = event.getY();

            // Small screens, under 330 by 490 pixels in either orientation, get a 3 px starting
            // dot, and dense screens above 300 dpi get an 8 px one; the width is put back to 5
            // afterwards.
            if ((displayMetrics.heightPixels < 330 && displayMetrics.widthPixels < 490) || (displayMetrics.heightPixels < 490 && displayMetrics.widthPixels < 330)) {

                mPaintPen.setStrokeWidth(3f);
                mCanvas.drawPoint(currentX, currentY, mPaintPen);
                mPaintPen.setStrokeWidth(5f);

            } else if (displayMetrics.densityDpi > 300) {

                mPaintPen.setStrokeWidth(8f);
                mCanvas.drawPoint(currentX, currentY, mPaintPen);
                mPaintPen.setStrokeWidth(5f);

            } else {mCanvas.drawPoint(currentX, currentY, mPaintPen);}

            // The touch-down point also becomes the first control point of the first curve.
            addPoint(new Point(currentX, currentY, event.getEventTime()));

            // Disable event for all parent views. This is done to prevent screen from scrolling while drawing signature.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // Touch end:
        // Clear point array and remove last point
        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {

            // On ACTION_UP the list is emptied here first, so the positions appended below start a
            // fresh list, which is emptied again before returning.
            currentY = Float.NaN;
            currentX = Float.NaN;
            mPoints.clear();
            mIndex = 0;

            getParent().requestDisallowInterceptTouchEvent(false);
        }

        // Draws a segment that may already be complete from earlier points before this event's own
        // positions are added.
        drawPoints();

        // Draw
        if ((action == MotionEvent.ACTION_MOVE) || (action == MotionEvent.ACTION_UP)) {

            // Historical samples are batched between frames and added in time order before the
            // current position, so a fast stroke keeps its intermediate points.
            for (int i = 0; i < event.getHistorySize(); i++) {
                addPoint(new Point(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i)));
            }
            addPoint(new Point(event.getX(), event.getY(), event.getEventTime()));
        }

        // Uses the unmasked action, so this matches only a plain ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mPoints.clear();
        }

        invalidate();

        return true;
    }

    private Point getCropBottomRight() {
        return mBottomRightCrop;
    }

    private Point getCropTopLeft() {
        return mTopLeftCrop;
    }

    /**
     * Clamps the speed-derived width per screen class. Small screens give 4 for inputs above 5 and
     * at least 0.1. Dense screens give 10 above 11 and 5 below 4, so 12 gives 10, 3 gives 5 and
     * 4.5 stays. Other screens give 4.5 above 5.5 and 3 below 2.
     */
    private float normalizeWidth(float toWidth) {

        if ((displayMetrics.heightPixels < 330 && displayMetrics.widthPixels < 490) || (displayMetrics.heightPixels < 490 && displayMetrics.widthPixels < 330)) {

            if (toWidth > 5) {
                toWidth = 4f;
            }
            if (toWidth <= 0.1f) {
                return 0.1f;
            } else {
                return toWidth;
            }

        } else if (displayMetrics.densityDpi > 300) {

            if (toWidth > 11f) {
                toWidth = 10f;
            }
            if (toWidth < 4f) {
                toWidth = 5f;
            }

        } else {

            if (toWidth > 5.5f) {
                toWidth = 4.5f;
            }
            if (toWidth < 2f) {
                toWidth = 3f;
            }

        }

        return toWidth;
    }

    /***********************************************************
     * This class is a point with capabilities and limitations *
     * of a point in geometry.                                 *
     **********************************************************/

    private class Point {

        /**
         * Event time in milliseconds, which makes velocityFrom return pixels per millisecond.
         */
        private long time;
        float x;
        float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Point(float x, float y, long time) {
            this.x = x;
            this.y = y;
            this.time = time;
        }

        /**
         * Straight-line Euclidean distance; with points (0,0) and (3,4) it returns 5.
         */
        protected float distanceTo(Point p) {
            float dX = x - p.getX();
            float dY = y - p.getY();

            return (float) Math.sqrt((dX * dX) + (dY * dY));
        }

        public long getTime() {
            return time;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }

        // velocityFrom: The ratio of the distance between the points and the time between points
        public float velocityFrom(Point start) {
            // The long time difference promotes the division to float. Equal timestamps with a
            // non-zero distance give Infinity, so 8 / Infinity yields width 0, which
            // normalizeWidth then raises to its minimum.
            return this.distanceTo(start) / (this.time - start.time);
        }

    }

    /***********************************************************
     * This class provides the ability to draw cubic Bezier    *
     * curves point by point.                                  *
     **********************************************************/

    private class Casteljau {

        private Point startPoint;
        private Point controlPointOne;
        private Point controlPointTwo;
        private Point endPoint;

        /**
         * Number of dots stamped, taken as the length of the control polygon in whole pixels;
         * points at x 0, 10, 20 and 30 on one line give 30, about one dot per pixel.
         */
        private int accuracyDraw;
        private int mColor;

        public Casteljau(Point start, Point c1, Point c2, Point end) {
            startPoint = start;
            controlPointOne = c1;
            controlPointTwo = c2;
            endPoint = end;

            accuracyDraw = (int) (start.distanceTo(c1) + c1.distanceTo(c2) + c2.distanceTo(end));
        }

        /**
         * Stamps the curve using the caller's paint and puts its stroke width back afterwards, so
         * the shared pen keeps its base width.
         */
        public void draw(Canvas canvas, Paint paint, float fromWidth, float toWidth) {
            float originalWidth = paint.getStrokeWidth();
            float diff = toWidth - fromWidth;

            // The parameter runs from 0 up to (n-1)/n and never reaches 1. The end point is
            // stamped as the start of the next segment, which shares it. When accuracyDraw is 0,
            // nothing is drawn.
            for (int i = 0; i < accuracyDraw; i++) {
                final float percent = i / (float) accuracyDraw;
                final float percent2 = (float) Math.pow(percent, 2);
                final float percent3 = (float) Math.pow(percent, 3);
                final float inv = 1 - percent;
                final float inv2 = (float) Math.pow(inv, 2);
                final float inv3 = (float) Math.pow(inv, 3);

                // Cubic Bernstein form: the weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3 always
                // add up to 1.
                final float x = inv3 * startPoint.x + 3 * inv2 * percent * controlPointOne.x + 3 * inv * percent2 * controlPointTwo.x + percent3 * endPoint.x;
                final float y = inv3 * startPoint.y + 3 * inv2 * percent * controlPointOne.y + 3 * inv * percent2 * controlPointTwo.y + percent3 * endPoint.y;

                //Draw sign
                paint.setStrokeWidth(fromWidth + (percent3 * diff));
                // Width grows with t cubed, so most of the change comes near the end; from 3 to 5
                // at t = 0.5 the width is 3 + 0.125 × 2 = 3.25.
                canvas.drawPoint(x, y, paint);
            }
            // Restores the width saved at the start, because the loop left the last interpolated
            // width on the shared paint.
            paint.setStrokeWidth(originalWidth);
        }

        public int getColor() {
            return mColor;
        }

        public Point getControlPointOne() {
            return controlPointOne;
        }

        public Point getControlPointTwo() {
            return controlPointTwo;
        }

        public int getDrawSteps() {
            return accuracyDraw;
        }

        public Point getEndPoint() {
            return endPoint;
        }

        public Point getStartPoint() {
            return startPoint;
        }

        public void setColor(int color) {
            mColor = color;
        }

        public void setControlPointOne(Point controlPointOne) {
            this.controlPointOne = controlPointOne;
        }

        public void setControlPointTwo(Point controlPointTwo) {
            this.controlPointTwo = controlPointTwo;
        }

        public void setAccuracy(int accuracyDraw) {
            this.accuracyDraw = accuracyDraw;
        }

        public void setEndPoint(Point endPoint) {
            this.endPoint = endPoint;
        }

        public void setStartPoint(Point startPoint) {
            this.startPoint = startPoint;
        }

    }

}
