/*
 * Shows one drawable inside a rectangle, mDrawableRect, that the user can drag, pinch and
 * double-tap. On the first measure with a non-zero size it records the view size in mPoint and
 * loads the image from url. A memory-cache hit is used at once; otherwise http/https URLs go
 * through AsyncImageLoader and other paths through NativeImageLoader, and each route ends in
 * setImageBitmap. On draw, setBounds fits a new drawable to the view width once and stores that
 * fit in mRect, then applies mDrawableRect. Releasing the fingers calls up() to snap edges or
 * center, and a double tap runs ScaleAnimTask, which steps the rectangle on a background thread
 * and asks for redraws through the handler.
 */
package com.example.modulex5.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MImageView extends View {

    private Context mContext;
    private Paint mPaint;
    private Drawable mDrawable;
    /**
     * Current on-screen rectangle of the image in view coordinates; drag, zoom, up() and the
     * animation all edit it, and setBounds copies it onto the drawable on every draw.
     */
    private Rect mDrawableRect = new Rect();
    /**
     * The fitted rectangle from the first setBounds for the current drawable; ScaleAnimTask
     * compares against it to pick zoom in or out and snaps back to it.
     */
    private Rect mRect = new Rect();
    //记录开始的坐标
    private float mRation_WH = 0;
    /**
     * Last pointer position; moveDrag takes each move's delta from it and then updates it.
     */
    private float mOldX = 0;
    private float mOldY = 0;
    private GestureDetector tapDetector;
    /**
     * True until setBounds has fitted the current drawable; setMDrawable(Drawable) sets it again,
     * but setMDrawable(Drawable, Rect) leaves it unchanged.
     */
    private boolean isFirst = true;
    /**
     * moveDrag moves the image only while mStatus equals this flag, which is set on ACTION_DOWN
     * and cleared on ACTION_UP.
     */
    private int SINGALDOWN = 0x01;
    private int mStatus = 0x00;
    /**
     * Shift amounts shared by up() and moveDrag; each recomputes them before use.
     */
    private int offsetWidth = 0;
    private int offsetHeight = 0;
    private float beforeLenght, afterLenght;//两触点距离
    private float scale_temp = 1;//变化的量
    private enum MODE {
        NONE,
        DRAG,
        ZOOM
    }
    private MODE mode = MODE.NONE;//初始状态
    /**
     * Guards the one-time size report and image load in onMeasure.
     */
    private boolean measurePending = true;
    private OnMeasureListener onMeasureListener;
    private boolean disableTouch = false;

    private void Init(Context context) {
        this.mContext = context;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(35);
        // onTouchEvent passes every event to this detector first, and a double tap starts the
        // scale animation.
        tapDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    // 由双击回调
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // 执行缩放动画效果
                        doScaleAnim();
                        return true;
                    }
                });

    }

    public MImageView(Context context) {
        super(context);
        Init(context);
    }

    public MImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
        this.onMeasureListener = onMeasureListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first measure with a non-zero size runs this block; measurePending stays false
        // afterwards, so later layout passes never reload or re-report the size.
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0 && measurePending) {
            if (onMeasureListener != null)
                onMeasureListener.onMeasureSize(getMeasuredWidth(), getMeasuredHeight());
            // The view size is the target size passed to both loaders and is also part of the
            // memory-cache key.
            mPoint.set(getMeasuredWidth(), getMeasuredHeight());
            loadingBitmap();
            measurePending = false;
        }
    }

    private void loadingBitmap() {
        // With no url there is nothing to load, so the view keeps whatever drawable it already
        // has.
        if (TextUtils.isEmpty(url))
            return;
        // mPoint is (0,0) until the first measure, so a url set earlier is only stored here, and
        // onMeasure calls this method again once the size is known.
        if (mPoint.x != 0 || mPoint.y != 0) {
            // The key is the url's download name followed by the width and height digits; for a
            // 1080 x 1920 view, "10801920" is appended.
            Bitmap bitmap = NativeImageLoader.getInstance().getBitmapFromMemCache(BaseGlobal.fetchUrlDownName(url) + mPoint.x + mPoint.y);
            if (bitmap != null) {
                setImageBitmap(bitmap);
                return;
            }
            // Any url containing either scheme goes to the network loader; every other string is
            // treated as a local file path.
            if (url.contains("http://") || url.contains("https://")) {
                AsyncImageLoader.getInstance().fetchBitmap(getContext(), mPoint, url, new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap bitmap, String imageUrl, String localPath) {
                        setImageBitmap(bitmap);
                    }
                }, true);
            } else {
                NativeImageLoader.getInstance().loadNativeImage(url, mPoint, new NativeImageLoader.NativeImageCallBack() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String path) {
                        setImageBitmap(bitmap);
                    }
                });
            }

        }

    }

    /**
     * Width and height of the view from its first non-zero measure; it stays (0,0) before that.
     */
    private Point mPoint = new Point(0, 0);

    public Point getPoint() {
        return mPoint;
    }

    private String url = null;

    /**
     * Loads at once if the view has already been measured; otherwise onMeasure starts the load.
     */
    public void setImageUrl(String url) {
        this.url = url;
        loadingBitmap();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Drawing is skipped without a drawable or with a zero intrinsic side, which also
            // keeps the ratio in setBounds from dividing by zero.
            if (mDrawable != null
                    && mDrawable.getIntrinsicHeight() != 0
                    && mDrawable.getIntrinsicWidth() != 0) {
                setBounds();
                mDrawable.draw(canvas);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 是否禁用这个view的滑动效果
     */
    public void setDisableTouch(boolean disableTouch) {
        this.disableTouch = disableTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled, events get the plain View handling, so there is no drag, zoom or
        // double tap.
        if (disableTouch) {
            return super.onTouchEvent(event);
        }

        // The detector reports an event as handled when its listener returns true, as onDoubleTap
        // does, and that event then skips the drag and zoom handling below.
        if (tapDetector.onTouchEvent(event)) {
            return false;
        }
        // The AND still gives the masked action; a second finger down has getAction 0x0105 and
        // masked value 0x05, and 0x0105 & 0x05 is 0x05, which is ACTION_POINTER_DOWN.
        switch (event.getAction() & event.getActionMasked()) {//多点触摸
            case MotionEvent.ACTION_DOWN:
                mStatus = SINGALDOWN;
                mOldX = event.getX();
                mOldY = event.getY();
                mode = MODE.DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                //如：  event.getPointerCount() 为2
                mode = MODE.ZOOM;
                beforeLenght = getDistance(event);//获取两点的距离
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE.DRAG) {
                    // If the image is not wider than the view, the parent may take the gesture and
                    // no drag happens, not even vertically.
                    if (getWidth() >= mDrawableRect.width()) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    }
                    getParent().requestDisallowInterceptTouchEvent(true);
                    moveDrag(event);
                }
                if (mode == MODE.ZOOM) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    moveZoom(event);
                }
                Log.i("MImageView", mDrawableRect.toString() + "width:" + getWidth() + "height:" + getHeight());
                break;
            // With mode NONE, neither drag nor zoom runs again until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mOldX = event.getX();
                mOldY = event.getY();
                mode = MODE.NONE;
                break;
            case MotionEvent.ACTION_UP:
                // Snaps or centers the rectangle before the redraw and before the parent may
                // intercept again.
                up();
                invalidate();
                getParent().requestDisallowInterceptTouchEvent(false);

                mStatus = 0x00;
                mode = MODE.NONE;
                break;
        }
        return true;
    }

    /**
     * Needs two pointers; it is called only in ZOOM mode, which lasts from a second finger down
     * until a finger lifts. Points (0,0) and (30,40) give 50.
     */
    float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Pulls back an edge that has come inside the view when the image is larger than the view on
     * that axis, and centers any axis on which it is smaller. With a view width of 1000 and a
     * rectangle from 100 to 1300, offsetWidth is -100, giving 0 to 1200.
     */
    private void up() {

        int left = mDrawableRect.left;
        int right = mDrawableRect.right;
        int top = mDrawableRect.top;
        int bottom = mDrawableRect.bottom;
        offsetWidth = 0;
        offsetHeight = 0;
        if (mDrawableRect.width() > getWidth() &&
                mDrawableRect.left >= 0)
            offsetWidth = -mDrawableRect.left;
        if (mDrawableRect.height() > getHeight() &&
                mDrawableRect.top >= 0)
            offsetHeight = -mDrawableRect.top;
        if (mDrawableRect.width() > getWidth() &&
                mDrawableRect.right <= getWidth())
            offsetWidth = getWidth() - mDrawableRect.right;
        if (mDrawableRect.height() > getHeight() &&
                mDrawableRect.bottom <= getHeight())
            offsetHeight = getHeight() - mDrawableRect.bottom;
        // Centering example: view width 1000 and image width 600 give a left edge of 200, and the
        // shift on this axis is dropped.
        if (mDrawableRect.width() < getWidth()) {
            //居中
            left = (getWidth() - mDrawableRect.width()) / 2;
            offsetWidth = 0;
            mDrawableRect.set(left, top, left + mDrawableRect.width(), bottom);

        }
        if (mDrawableRect.height() < getHeight()) {
            //居中
            top = (getHeight() - mDrawableRect.height()) / 2;
            offsetHeight = 0;
            mDrawableRect.set(mDrawableRect.left, top, mDrawableRect.right, top + mDrawableRect.height());
        }
        //使用 Rect.offset(int,int) 方法实现图片移动
        mDrawableRect.offset(offsetWidth, offsetHeight);
    }

    /**
     * Shifts the rectangle by the pointer delta since the last event; it only runs between
     * ACTION_DOWN and ACTION_UP.
     */
    private void moveDrag(MotionEvent event) {
        if (mStatus == SINGALDOWN) {
            //横向移动的速度
            offsetWidth= (int) (event.getX() - mOldX);
            //纵向移动的速度
            offsetHeight = (int) (event.getY() - mOldY);
            mOldX = event.getX();
            mOldY = event.getY();

            // An axis on which the image is smaller than the view stays fixed while dragging.
            if (mDrawableRect.width() < getWidth())
                offsetWidth = 0;

            if ((mDrawableRect.height()) < getHeight())
                offsetHeight = 0;
            //使用 Rect.offset(int,int) 方法实现图片移动
            mDrawableRect.offset(offsetWidth, offsetHeight);


            invalidate();
        }
    }


    /**
     * Each applied step moves every edge by a quarter of the size change; before 200 and after 260
     * give a ratio of 1.3, so a 1000 px wide rectangle gains 75 px per side and becomes 1150 px
     * wide.
     */
    private void moveZoom(MotionEvent event) {
        afterLenght = getDistance(event);// 获取两点的距离
        float gapLenght = afterLenght - beforeLenght;// 变化的长度
        // A spread change of 5 px or less does nothing yet, and keeps the baseline, so slow moves
        // add up until they pass 5 px.
        if (Math.abs(gapLenght) > 5f) {
            scale_temp = afterLenght / beforeLenght;// 求的缩放的比例
        } else {
            return;
        }
        Log.i("MImageView", "gapLenght" + gapLenght);
        // Both amounts use the absolute change, and the branch below decides whether the edges
        // move outward or inward.
        int offsetWidth = (int) (mDrawableRect.width() * Math.abs((1 - scale_temp))) / 4;
        int offsetHeight = (int) (mDrawableRect.height() * Math.abs(1 - scale_temp)) / 4;
        if (beforeLenght < afterLenght) {
            //放大处理,最大是缩放3屏的宽
            if (scale_temp > 1 && mDrawableRect.width() < mContext.getResources()
                    .getDisplayMetrics().widthPixels * 3) {
                mDrawableRect.set(mDrawableRect.left - offsetWidth,
                        mDrawableRect.top - offsetHeight,
                        mDrawableRect.right + offsetWidth,
                        mDrawableRect.bottom + offsetHeight);
                invalidate();
            }
        } else {
            //缩小,最小是半屏宽
            if (scale_temp < 1 && mDrawableRect.width() > mContext.getResources()
                    .getDisplayMetrics().widthPixels / 2) {
                mDrawableRect.set(mDrawableRect.left + offsetWidth,
                        mDrawableRect.top + offsetHeight,
                        mDrawableRect.right - offsetWidth,
                        mDrawableRect.bottom - offsetHeight);
                invalidate();
            }
        }
        // The current spread becomes the new baseline after every step past the 5 px threshold,
        // even one stopped by the size limits, so the next ratio measures from here.
        beforeLenght = afterLenght;
        scale_temp = 1f;
    }

    /**
     * On the first call for each new drawable, fits it to the view width while keeping its aspect
     * ratio, centers it, and stores that fit in mRect as the reference size for double-tap zoom.
     */
    public void setBounds() {
        if (isFirst) {
            mRation_WH = (float) mDrawable.getIntrinsicWidth() / mDrawable.getIntrinsicHeight();
            // The intrinsic width is treated as dp and capped at the view width. A 400 x 300
            // drawable at density 2 becomes 800 x 600, and in a 1080 x 1920 view it sits at
            // offsets 140 and 660.
            int mWidth = dip2px(mContext, mDrawable.getIntrinsicWidth());
            mWidth = Math.min(getWidth(), mWidth);
            int mHeight = (int) (mWidth / mRation_WH);
            int offSetX = (getWidth() - mWidth) / 2;
            int offSetY = (getHeight() - mHeight) / 2;
            mRect.set(offSetX, offSetY, offSetX + mWidth, offSetY + mHeight);
            mDrawableRect.set(offSetX, offSetY, offSetX + mWidth, offSetY + mHeight);
            isFirst = false;
        }
        // Runs on every draw so that each change to mDrawableRect shows up.
        mDrawable.setBounds(mDrawableRect);
    }

    public Drawable getMDrawable() {
        return mDrawable;
    }

    /**
     * Resetting isFirst makes the next draw fit and center this drawable again, and postInvalidate
     * lets the call come from any thread.
     */
    public void setMDrawable(Drawable mDrawable) {
        this.mDrawable = mDrawable;
        isFirst = true;
        postInvalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null)
            setMDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * The given rect becomes the starting rectangle and the scale animation starts from it; mRect
     * keeps the earlier fit unless isFirst is still true.
     */
    public void setMDrawable(Drawable mDrawable, Rect rect) {
        this.mDrawable = mDrawable;
        postInvalidate();
        if (rect != null) {
            mDrawableRect.set(rect);
            postInvalidate();
            doScaleAnim();
        }
    }

    public void setImageBitmap(Bitmap bitmap, Rect rect) {
        if (bitmap != null)
            setMDrawable(new BitmapDrawable(getResources(), bitmap), rect);
    }

    /**
     * Rounds to the nearest pixel; 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    public int dip2px(Context context, int dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }

    /**
     * 双击缩放效果
     */
    public void doScaleAnim() {
        // Each call starts a new task, which works on the shared mDrawableRect.
        new ScaleAnimTask().execute();
    }

    /**
     * doInBackground edits mDrawableRect off the main thread and posts a message for each step,
     * and onPostExecute then runs up() on the main thread.
     */
    class ScaleAnimTask extends AsyncTask<Void, Integer, Void> {
        private int left;
        private int right;
        private int top;
        private int bottom;
        private float STEP = 8f;
        private int width;

        private int current_Width;
        private int current_Height;
        private float scale_WH;
        private boolean change = true;
        private float step_V;
        private float step_H;
        private int status;

        public ScaleAnimTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            change = true;
            current_Width = mDrawableRect.width();
            current_Height = mDrawableRect.height();
            // The vertical step follows the height-to-width ratio so the aspect is kept; an 800 x
            // 600 rectangle moves 8 px sideways and 6 px vertically per side each step.
            scale_WH = (float) current_Height / current_Width;
            step_H = STEP;
            step_V = step_H * scale_WH;
            left = mDrawableRect.left;
            top = mDrawableRect.top;
            right = mDrawableRect.right;
            bottom = mDrawableRect.bottom;

            //1、original state
            //2、enlarge state
            //3、narrow state
            if (mDrawableRect.height() == mRect.height()
                    && mDrawableRect.width() == mRect.width()) {
                status = 1;
                width = mRect.width() * 2;
            } else if (mDrawableRect.height() > mRect.height()
                    && mDrawableRect.width() > mRect.width()) {
                status = 2;
                width = mRect.width();
            } else {
                // Smaller, or only one side differs from the fit: back to the fit.
                status = 3;
                width = mRect.width();
            }

            // Each step widens or narrows the rectangle by 16 px, so doubling an 800 px fit to
            // 1600 px takes 50 steps.
            while (change) {
                switch (status) {
                    case 1://放大
                        left = (int) (left - step_H);
                        top = (int) (top - step_V);
                        right = (int) (right + step_H);
                        bottom = (int) (bottom + step_V);
                        current_Width = (int) (current_Width + step_H * 2);
                        if (current_Width >= width)
                            change = false;
                        break;
                    case 2://缩小
                        left = (int) (left + step_H);
                        top = (int) (top + step_V);
                        right = (int) (right - step_H);
                        bottom = (int) (bottom - step_V);
                        current_Width = (int) (current_Width - step_H * 2);
                        if (current_Width <= width) {
                            // Ending exactly on mRect removes the drift built up by the int casts
                            // along the way.
                            left = mRect.left;
                            top = mRect.top;
                            right = mRect.right;
                            bottom = mRect.bottom;
                            change = false;
                        }
                        break;
                    case 3://放大
                        left = (int) (left - step_H);
                        top = (int) (top - step_V);
                        right = (int) (right + step_H);
                        bottom = (int) (bottom + step_V);
                        current_Width = (int) (current_Width + step_H * 2);
                        if (current_Width >= width) {
                            left = mRect.left;
                            top = mRect.top;
                            right = mRect.right;
                            bottom = mRect.bottom;
                            change = false;
                        }
                        break;
                }
                mDrawableRect.set(left, top, right, bottom);
                // Message 1 makes the handler invalidate on its own thread, and the 3 ms sleep
                // spaces out the frames.
                Message.obtain(handler, 1).sendToTarget();
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the loop ends, centering or snapping the final
            // rectangle and redrawing.
            up();
            invalidate();
        }
    }

    /**
     * Built without a Looper argument, so it uses the looper of the thread that constructs the
     * view.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                invalidate();
            }
        }
    };

    /**
     * @description: 测量控件尺寸
     */
    public interface OnMeasureListener {
        /**
         * Called once, with the first non-zero measured width and height.
         */
        void onMeasureSize(int width, int height);
    }


}
