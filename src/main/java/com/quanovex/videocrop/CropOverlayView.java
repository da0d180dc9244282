/*
 * Draws a draggable, resizable crop frame over whatever lies beneath this view and converts the
 * frame into a pixel rectangle inside a video. On ACTION_DOWN, pickHandle decides which corner,
 * edge middle or interior was touched. Each ACTION_MOVE then sends the finger delta to moveRect or
 * to one resize method. Those methods edit the shared cropRect and then call enforceBounds, which
 * ends with enforceAspectRatioOnRect. onDraw paints the shade, outline, optional dashed grid and
 * handle marks from that same rectangle. updateLay must run once the view has a size, because
 * cropRect stays all zero until then. A short press with little motion is reported as a click.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

/**
 * Keeps a single crop rectangle in view pixel coordinates, padding included; the touch path
 * constrains it to the padded content area, a minimum size and, when set, a width-over-height
 * ratio.
 */
public class CropOverlayView extends View {


    /**
     * framePaint draws the 1dp outline, and handlePaint draws the 2.5dp corner and mid-edge marks;
     * setCropFrameParam can recolor handlePaint.
     */
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * shadePaint has no anti-aliasing because it only fills axis-aligned rectangles outside the
     * frame.
     */
    private final Paint shadePaint = new Paint();
    /**
     * Stays all zero until updateLay runs, so an earlier onDraw shades the whole view and draws
     * the marks around the origin.
     */
    private final RectF cropRect = new RectF();

    //宽高比变量
    private AspectRatioMode ratioMode = AspectRatioMode.FREE;
    /**
     * For example, 16:9 is stored as about 1.778; setAspectRatioMode sets it back to null whenever
     * the mode is FREE.
     */
    private Float fixedRatio = null; // width/height
    /**
     * All five values are in pixels, scaled by density in init; at density 3 the minimum box is
     * 120 by 120 px and touchRadius is 45 px.
     */
    private float minCropWidth, minCropHeight, touchRadius, cornerLineLen, midEdgeLineLen;

    //滑动变量
    private float lastX, lastY;
    /**
     * Chosen on ACTION_DOWN and reset on ACTION_UP or ACTION_CANCEL; while it is NONE, move events
     * change nothing.
     */
    private Handle activeHandle = Handle.NONE;


    /**
     * MOVE drags the whole rectangle; each other non-NONE value resizes from that corner or edge.
     */
    public enum Handle { NONE, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, LEFT, TOP, RIGHT, BOTTOM ,MOVE}

    /**
     * FIXED constrains the rectangle only when it comes with a non-null ratio.
     */
    public enum AspectRatioMode { FREE, FIXED }

    public CropOverlayView(Context c){ super(c); init(c);}

    public CropOverlayView(Context c, AttributeSet a){ super(c,a); init(c);}

    public CropOverlayView(Context c, AttributeSet a, int s){ super(c,a,s); init(c);}

    /**
     * Converts the dp sizes into pixels once, at construction; a later density change is not
     * picked up.
     */
    private void init(Context c){
        float d = c.getResources().getDisplayMetrics().density;

        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1f*d);
        framePaint.setColor(Color.WHITE);

        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(2.5f*d);
        handlePaint.setColor(Color.WHITE); // 可根据需要改色

        // Alpha 50 out of 255, so the area outside the frame is dimmed lightly.
        shadePaint.setColor(Color.argb(50,0,0,0));

        minCropWidth = minCropHeight = 40f*d; //最小框
        touchRadius = 15f*d; //四个角触摸点大小
        cornerLineLen = 26f*d; //四个角线长度
        midEdgeLineLen = 30f*d; // 四边中间线长度

        // 网格虚线画笔
        gridPaint.setStyle(Paint.Style.STROKE);
        // Instance field initializers run before a constructor body, so gridPaint already exists
        // here and stroke already holds 2f; this width is in raw pixels and is not scaled by
        // density.
        gridPaint.setStrokeWidth(stroke);
        // The high byte 0x66 is the alpha, which makes the grid lines partly transparent white.
        gridPaint.setColor(0x66FFFFFF);
        gridPaint.setStrokeCap(Paint.Cap.BUTT);

        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0x99FFFFFF);
    }

    private boolean isShowGrids = false; // 是否显示网格
    /**
     * Number of cells per side, so numberGrids minus one dashed lines are drawn in each direction.
     */
    private int numberGrids = 3; // 网格数量（默认3×3）
    /**
     * 0 draws the corner marks on the frame line; any other value draws them just outside it.
     */
    private int dragBlockStyle = 0;
    /**
     * When true, the four mid-edge marks are hidden and only the corner marks remain.
     */
    private boolean dragBlock4or8 = false;


    /**
     * param must not be null. Keys that are missing give false or 0 through the fastjson value
     * getters, so a call without "dragBlockStyle" resets the corner style to 0. No invalidate is
     * called, so the changes appear on the next draw.
     */
    public void setCropFrameParam(JSONObject param) {
       isShowGrids = param.getBooleanValue("isShowGrid");  // 开关控制

        // Values outside 2 to 19 are ignored and the previous count stays; for example, 25 keeps
        // 3.
        if (param.getInteger("gridNumber") != null) {
            int gridValue = param.getIntValue("gridNumber");
            // 判断逻辑：大于1且小于20
            if (gridValue > 1 && gridValue < 20) {
                numberGrids = gridValue;
            }
        }

        String dragBlockColor = param.getString("dragBlockColor");

        // Only strings containing '#' are parsed; Color.parseColor throws IllegalArgumentException
        // for a malformed value such as "#zz".
        if(!TextUtils.isEmpty(dragBlockColor) && dragBlockColor.contains("#")){
            handlePaint.setColor(Color.parseColor(dragBlockColor));
        }

        dragBlock4or8 =   param.getBooleanValue("dragBlock4or8");

        dragBlockStyle =   param.getIntValue("dragBlockStyle");
    }

    /// 按当前布局尺寸重新计算裁剪框，并居中放置
    public void updateLay()
    {

        // The sizes are read inside a posted Runnable on the UI thread rather than at call time,
        // when the view may not yet be measured.
        post(new Runnable() {
            @Override public void run() {
                final float left = getPaddingLeft(), top = getPaddingTop(), right = getPaddingRight(), bottom = getPaddingBottom();
                final float w = getWidth() - left - right, h = getHeight() - top - bottom;
                // A view without content space leaves cropRect unchanged.
                if (w <= 0 || h <= 0) return;
                // In FREE mode the initial box uses 16:9.
                float ratio = (fixedRatio != null) ? fixedRatio : (16f/9f);
                // Worked example for a 1080 by 1920 portrait content area: ch=960, cw≈1706.7,
                // which is wider than 1080, so cw=756 and ch=960/1706.7*756≈425.3. For a landscape
                // 1920 by 1080 area, ch=756 and cw=1344, which fits.
                float ch = h * 0.5f;
                if (h < w) ch = h * 0.7f;
                float cw = ratio * ch;
                if (cw > w){ float fitW = w * 0.7f; ch = ch / cw * fitW; cw = fitW; }
                // Centers the box inside the padded content area.
                float cx = left + (w - cw) / 2f, cy = top + (h - ch) / 2f;
                cropRect.set(cx, cy, cx + cw, cy + ch);
                invalidate();
            }
        });

    }






    /**
     * Passing FIXED with a null ratio leaves fixedRatio null, so the box behaves as in FREE. The
     * current rectangle is reshaped at once around its center.
     */
    public void setAspectRatioMode(AspectRatioMode mode, Float ratioWidthOverHeight){
        ratioMode = mode;
        fixedRatio = (mode==AspectRatioMode.FIXED) ? ratioWidthOverHeight : null;
        enforceAspectRatioOnRect();
        invalidate();
    }

    /**
     * Returns a copy, so callers cannot change the internal rectangle.
     */
    public RectF getCropRect(){ return new RectF(cropRect); }
    /**
     * videoBoundsInView is where the video frame appears, in this view's coordinates. The crop box
     * is intersected with it, offset to its origin and scaled per axis. Example: bounds
     * (0,420)-(1080,1027.5), a 1920 by 1080 video, crop (100,500)-(600,900): sx=sy≈1.7778, which
     * gives Rect(178,142,1067,853).
     */
    public Rect getCropRectInVideo(RectF videoBoundsInView, int videoPixelWidth, int videoPixelHeight){
        RectF inter = new RectF(
                Math.max(cropRect.left, videoBoundsInView.left),
                Math.max(cropRect.top, videoBoundsInView.top),
                Math.min(cropRect.right, videoBoundsInView.right),
                Math.min(cropRect.bottom, videoBoundsInView.bottom)
        );
        // No overlap returns an empty rectangle at the origin. A positive overlap also implies the
        // bounds are non-empty, so the divisions below never divide by zero.
        if (inter.width() <= 0 || inter.height() <= 0) return new Rect(0,0,0,0);
        float sx = (float)videoPixelWidth / videoBoundsInView.width();
        float sy = (float)videoPixelHeight/ videoBoundsInView.height();
        int l = Math.round((inter.left - videoBoundsInView.left) * sx);
        int t = Math.round((inter.top  - videoBoundsInView.top ) * sy);
        int r = Math.round((inter.right- videoBoundsInView.left) * sx);
        int b = Math.round((inter.bottom-videoBoundsInView.top ) * sy);
        // Rounding can land one pixel past the frame, so each edge is pinned to the video size.
        l = clamp(l,0,videoPixelWidth);  r = clamp(r,0,videoPixelWidth);
        t = clamp(t,0,videoPixelHeight); b = clamp(b,0,videoPixelHeight);
        return new Rect(l,t,r,b);
    }

    @Override protected void onDraw(Canvas canvas){
        super.onDraw(canvas);//绘制控件层
        // 阴影
        float w = getWidth(), h = getHeight();
        // The top and bottom strips span the full width, while the side strips cover only the band
        // between them, so no area is dimmed twice.
        canvas.drawRect(0,0,w,cropRect.top,shadePaint);
        canvas.drawRect(0,cropRect.bottom,w,h,shadePaint);
        canvas.drawRect(0,cropRect.top,cropRect.left,cropRect.bottom,shadePaint);
        canvas.drawRect(cropRect.right,cropRect.top,w,cropRect.bottom,shadePaint);

        // 外边框
        canvas.drawRect(cropRect,framePaint);

        if (isShowGrids) {
            // 绘制虚线
            gridPaint.setPathEffect(new DashPathEffect(new float[]{dashLen, dashGap}, phase));

            // With numberGrids 3 and a width of 300, vertical lines fall at left+100 and left+200;
            // the loop starts at 1 so that no line is drawn over the frame outline.
            float stepX = (cropRect.right - cropRect.left) / numberGrids;
            for (int i = 1; i < numberGrids; i++) {
                Path line = new Path();
                line.moveTo(cropRect.left + i * stepX, cropRect.top);
                line.lineTo(cropRect.left + i * stepX, cropRect.bottom);
                canvas.drawPath(line, gridPaint);
            }

            float stepY = (cropRect.bottom - cropRect.top) / numberGrids;
            for (int i = 1; i < numberGrids; i++) {
                Path line = new Path();
                line.moveTo(cropRect.left, cropRect.top + i * stepY);
                line.lineTo(cropRect.right, cropRect.top + i * stepY);
                canvas.drawPath(line, gridPaint);
            }
        }
        //四个角线
        if(dragBlockStyle==0)
        {
            // dragBlockStyle 0 selects the on-frame marks; every other value selects the outside
            // variant.
            drawCornerLinesOnFrame(canvas);
        }else {
            drawCornerLinesOutside(canvas);
        }



        //四边中间小线段
        if(!dragBlock4or8) {
            drawMidEdgeLines(canvas);
        }

    }

    /**
     * Each corner gets one horizontal and one vertical mark of cornerLineLen. Each pair starts 1dp
     * past the corner point so that the two butt-capped 2.5dp strokes overlap there.
     */
    private void drawCornerLinesOnFrame(Canvas canvas) {
        // 考虑1dp的线宽偏移（将线中心放在点上，避免被做大半像素）
        float strokeW = 1f * getResources().getDisplayMetrics().density;
        // 左上角
        canvas.drawLine(cropRect.left - strokeW, cropRect.top,
                cropRect.left - strokeW + cornerLineLen, cropRect.top, handlePaint);
        canvas.drawLine(cropRect.left, cropRect.top - strokeW,
                cropRect.left, cropRect.top - strokeW + cornerLineLen, handlePaint);

        // 右上角
        canvas.drawLine(cropRect.right - cornerLineLen + strokeW, cropRect.top,
                cropRect.right + strokeW, cropRect.top, handlePaint);
        canvas.drawLine(cropRect.right, cropRect.top - strokeW,
                cropRect.right, cropRect.top - strokeW + cornerLineLen, handlePaint);

        // 左下角
        canvas.drawLine(cropRect.left, cropRect.bottom - cornerLineLen + strokeW,
                cropRect.left, cropRect.bottom + strokeW, handlePaint);
        canvas.drawLine(cropRect.left - strokeW, cropRect.bottom,
                cropRect.left - strokeW + cornerLineLen, cropRect.bottom, handlePaint);

        // 右下角
        canvas.drawLine(cropRect.right - cornerLineLen + strokeW, cropRect.bottom,
                cropRect.right + strokeW, cropRect.bottom, handlePaint);
        canvas.drawLine(cropRect.right, cropRect.bottom - cornerLineLen + strokeW,
                cropRect.right, cropRect.bottom + strokeW, handlePaint);
    }



    /**
     * Each mark is moved outward by strokeW (1.6dp) and extended past the corner by overhang
     * (2.6dp). At density 2 the top-left horizontal mark runs at y=top-3.2 from left-5.2 to
     * left-5.2+cornerLineLen.
     */
    private void drawCornerLinesOutside(Canvas canvas) {
        // 角线向框外偏移，画在边框外侧
        float strokeW = 1.6f * getResources().getDisplayMetrics().density;

         float overhang = 2.6f * getResources().getDisplayMetrics().density;

        // 左上角
        canvas.drawLine(cropRect.left - overhang, cropRect.top - strokeW,
                cropRect.left - overhang + cornerLineLen, cropRect.top - strokeW, handlePaint);
        canvas.drawLine(cropRect.left - strokeW, cropRect.top - overhang,
                cropRect.left - strokeW, cropRect.top - overhang + cornerLineLen, handlePaint);

        // 右上角
        canvas.drawLine(cropRect.right - cornerLineLen + overhang, cropRect.top - strokeW,
                cropRect.right + overhang, cropRect.top - strokeW, handlePaint);
        canvas.drawLine(cropRect.right + strokeW, cropRect.top - overhang,
                cropRect.right + strokeW, cropRect.top - overhang + cornerLineLen, handlePaint);

        // 左下角
        canvas.drawLine(cropRect.left - strokeW, cropRect.bottom - cornerLineLen + overhang,
                cropRect.left - strokeW, cropRect.bottom + overhang, handlePaint);
        canvas.drawLine(cropRect.left - overhang, cropRect.bottom + strokeW,
                cropRect.left - overhang + cornerLineLen, cropRect.bottom + strokeW, handlePaint);

        // 右下角
        canvas.drawLine(cropRect.right - cornerLineLen + overhang, cropRect.bottom + strokeW,
                cropRect.right + overhang, cropRect.bottom + strokeW, handlePaint);
        canvas.drawLine(cropRect.right + strokeW, cropRect.bottom - cornerLineLen + overhang,
                cropRect.right + strokeW, cropRect.bottom + overhang, handlePaint);
    }

    // 四边中间小线段
    private void drawMidEdgeLines(Canvas canvas) {
        // The marks are centered on each edge and span midEdgeLineLen in total, half on either
        // side of the midpoint.
        float centerX = (cropRect.left + cropRect.right) / 2f;
        float centerY = (cropRect.top + cropRect.bottom) / 2f;

        canvas.drawLine(centerX - midEdgeLineLen/2f, cropRect.top,
                centerX + midEdgeLineLen/2f, cropRect.top, handlePaint);
        canvas.drawLine(centerX - midEdgeLineLen/2f, cropRect.bottom,
                centerX + midEdgeLineLen/2f, cropRect.bottom, handlePaint);
        canvas.drawLine(cropRect.left, centerY - midEdgeLineLen/2f,
                cropRect.left, centerY + midEdgeLineLen/2f, handlePaint);
        canvas.drawLine(cropRect.right, centerY - midEdgeLineLen/2f,
                cropRect.right, centerY + midEdgeLineLen/2f, handlePaint);
    }





    /**
     * Drags are tracked incrementally from the previous event rather than from the press point.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        switch (e.getActionMasked()) {
            // Returns true even when pickHandle gives NONE, so this view still receives the rest
            // of the gesture and the click check can run. Disallowing intercept stops scrolling
            // parents from taking the drag.
            case MotionEvent.ACTION_DOWN: {
                activeHandle = pickHandle(x, y);
                lastX = x;
                lastY = y;
                downX = x;
                downY = y;

                downTime = System.currentTimeMillis(); // 记录按下的开始时间

                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            }

            case MotionEvent.ACTION_MOVE: {
                // Any amount that clamping removes from this step is discarded, because lastX and
                // lastY below still move to the finger, so the frame edge can trail behind the
                // finger after touching a bound.
                float dx = x - lastX;
                float dy = y - lastY;

                switch (activeHandle) {
                    case MOVE: moveRect(dx, dy); break;
                    case LEFT: resizeLeft(dx); break;
                    case TOP: resizeTop(dy); break;
                    case RIGHT: resizeRight(dx); break;
                    case BOTTOM: resizeBottom(dy); break;
                    case LEFT_TOP: resizeLeftTop(dx, dy); break;
                    case RIGHT_TOP: resizeRightTop(dx, dy); break;
                    case LEFT_BOTTOM: resizeLeftBottom(dx, dy); break;
                    case RIGHT_BOTTOM: resizeRightBottom(dx, dy); break;
                    default: break;
                }

                lastX = x;
                lastY = y;
                invalidate();

                return true;

            }

            // ACTION_UP falls through into the ACTION_CANCEL handling.
            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_CANCEL: {
                activeHandle = Handle.NONE;
                getParent().requestDisallowInterceptTouchEvent(false);



                float upX = e.getX();
                float upY = e.getY();
                // Wall-clock milliseconds, compared with downTime from the same clock.
                long upTime = System.currentTimeMillis();

                // Motion is measured from the press. A tap is under 10 px of motion and
                // under 200 ms; only then is performClick fired.
                float moveX = Math.abs(upX - downX);
                // Each axis is tested alone, so a diagonal drift of 7 px by 7 px (about 9.9 px
                // overall) still passes.
                float moveY = Math.abs(upY - downY);
                // 计算按下到抬起的总时长

                long pressTime = upTime -  downTime;

                // 判断是否为有效点击（位移小 + 时长短）
                if (moveX < CLICK_SLOP && moveY < CLICK_SLOP && pressTime < CLICK_TIME) {
                    // 关键：调用 performClick() 方法，触发 OnClickListener 的 onClick 回调
                    performClick();

                }

                return true;

            }

        }

        // Other actions, such as extra pointers, get the default View handling.
        return super.onTouchEvent(e);
    }


    private long downTime;
    private float downX, downY;

    /**
     * CLICK_SLOP is in raw pixels and is not scaled by density; CLICK_TIME is in milliseconds.
     */
    private static final int CLICK_SLOP = 10;
    private final long CLICK_TIME = 200;
    /**
     * The super call fires any OnClickListener and sends the accessibility click event; the method
     * always returns true.
     */
    @Override
    public boolean performClick() {
        // 调用父类方法（确保无障碍功能正常）
        super.performClick();
        return true; // 表示点击事件已被消费
    }



    /**
     * Checks run in order: corners, then edge middles, then the interior, so where zones overlap a
     * corner wins. Corner zones are circles of touchRadius*1.6, which is 24dp. An edge zone is a
     * band within touchRadius of that edge and within midEdgeLineLen of its midpoint, which is
     * twice the half-length of the drawn mark. At density 2 a top-edge touch counts within 60 px
     * of center even though the mark spans only 30 px each way.
     */
    private Handle pickHandle(float x,float y){
        // 角优先
        if (isInCircle(x,y,cropRect.left,cropRect.top,touchRadius*1.6f)) return Handle.LEFT_TOP;
        if (isInCircle(x,y,cropRect.right,cropRect.top,touchRadius*1.6f)) return Handle.RIGHT_TOP;
        if (isInCircle(x,y,cropRect.left,cropRect.bottom,touchRadius*1.6f)) return Handle.LEFT_BOTTOM;
        if (isInCircle(x,y,cropRect.right,cropRect.bottom,touchRadius*1.6f)) return Handle.RIGHT_BOTTOM;

        float centerX = (cropRect.left + cropRect.right) / 2f;
        float centerY = (cropRect.top + cropRect.bottom) / 2f;

        // 四边中间（短线区域内才触发） 加上点击范围，如果点在线框 ，就不能是move
        if (Math.abs(y - cropRect.top) < touchRadius && Math.abs(x - centerX) < midEdgeLineLen) {
            return Handle.TOP;
        }
        if (Math.abs(y - cropRect.bottom) < touchRadius && Math.abs(x - centerX) < midEdgeLineLen) {
            return Handle.BOTTOM;
        }
        if (Math.abs(x - cropRect.left) < touchRadius && Math.abs(y - centerY) < midEdgeLineLen) {
            return Handle.LEFT;
        }
        if (Math.abs(x - cropRect.right) < touchRadius && Math.abs(y - centerY) < midEdgeLineLen) {
            return Handle.RIGHT;
        }
        // Touches outside every zone and outside the box give NONE, so that drag does nothing.
        if (cropRect.contains(x,y)) return Handle.MOVE;

        return Handle.NONE;
    }

    /**
     * Each axis is clamped on its own, so the box slides along a wall instead of stopping
     * entirely. Example: left=10, paddingLeft=0, dx=-25 gives dx=-10, and the box ends flush with
     * the left wall.
     */
    private void moveRect(float dx,float dy){
        if (dx==0 && dy==0) return; // 无移动，直接返回

        // 先判断会不会越界，不越界再执行offset
        // X轴越界检测：计算移动后的left/right是否超出content区边界
        if (cropRect.left + dx < getPaddingLeft()) {
            // 移动后会左超界，修正dx为边界值（让left贴合左边界）
            dx = getPaddingLeft() - cropRect.left;
        }
        if (cropRect.right + dx > getWidth() - getPaddingRight()) {
            // 移动后会右超界，修正dx为边界值（让right贴合右边界）
            dx = getWidth() - getPaddingRight() - cropRect.right;
        }
        // Y轴越界检测：同理计算移动后的top/bottom是否超出content区边界
        if (cropRect.top + dy < getPaddingTop()) {
            // 移动后会上超界，修正dy为边界值（让top贴合上边界）
            dy = getPaddingTop() - cropRect.top;
        }
        if (cropRect.bottom + dy > getHeight() - getPaddingBottom()) {
            // 移动后会下超界，修正dy为边界值（让bottom贴合下边界）
            dy = getHeight() - getPaddingBottom() - cropRect.bottom;
        }

        // 执行平移
        cropRect.offset(dx, dy);
    }

    /**
     * The left edge stays between paddingLeft and right-minCropWidth. In FIXED mode the height
     * follows the new width about the old vertical center. Example with ratio 1 and box
     * (100,200)-(400,500): dx=-50 gives left=50, width 350, top=175, bottom=525. enforceBounds
     * then pulls the box back inside and restores the ratio.
     */
    private void resizeLeft(float dx){
        float nl = clampFloat(cropRect.left+dx, getPaddingLeft(), cropRect.right-minCropWidth);
        float newW = cropRect.right - nl,newH;
        if (ratioMode==AspectRatioMode.FIXED && fixedRatio!=null){
            newH = newW / fixedRatio;
            float centerY = (cropRect.top + cropRect.bottom) / 2f;
            float nt = Math.max(getPaddingTop(), centerY - newH / 2f);
            cropRect.left = nl;
            cropRect.top = nt;
            if (nt + newH <=  getHeight()) {
                cropRect.bottom = nt + newH;
            }else {
                cropRect.bottom = getHeight();
            }
        } else {
            cropRect.left = nl;
        }
        enforceBounds();
    }
    /**
     * Mirrors resizeLeft for the right edge, with the left edge fixed and the height recentered
     * vertically.
     */
    private void resizeRight(float dx){
        float nr = clampFloat(cropRect.right+dx, cropRect.left+minCropWidth, getWidth()-getPaddingRight());
        float newW = nr - cropRect.left,newH;
        if (ratioMode==AspectRatioMode.FIXED && fixedRatio!=null){
            newH = newW / fixedRatio;
            float centerY = (cropRect.top + cropRect.bottom) / 2f;
            float nt = Math.max(getPaddingTop(), centerY - newH / 2f);
            cropRect.right = nr;
            cropRect.top = nt;
            if (nt + newH <=  getHeight()) {
                cropRect.bottom = nt + newH;
            }else {
                cropRect.bottom = getHeight();
            }

        } else cropRect.right = nr;
        enforceBounds();
    }
    /**
     * The top edge stays between paddingTop and bottom-minCropHeight. In FIXED mode the width
     * follows the new height about the old horizontal center.
     */
    private void resizeTop(float dy){
        float nt = clampFloat(cropRect.top+dy, getPaddingTop(), cropRect.bottom-minCropHeight);
        float newH = cropRect.bottom - nt, newW;
        if (ratioMode==AspectRatioMode.FIXED && fixedRatio!=null){
            newW = newH * fixedRatio;
            float centerX = (cropRect.left + cropRect.right) / 2f;
            float nl = Math.max(getPaddingLeft(), centerX - newW / 2f);
            cropRect.top=nt;
            cropRect.left=nl;
            if (nl + newW <= getWidth()) {
                cropRect.right = nl + newW;
            }else {
                cropRect.right = getWidth();
            }

        } else cropRect.top = nt;
        enforceBounds();
    }
    /**
     * Mirrors resizeTop for the bottom edge, with the top edge fixed and the width recentered
     * horizontally.
     */
    private void resizeBottom(float dy){
        float nb = clampFloat(cropRect.bottom+dy, cropRect.top+minCropHeight, getHeight()-getPaddingBottom());
        float newH = nb - cropRect.top, newW;
        if (ratioMode==AspectRatioMode.FIXED && fixedRatio!=null){
            newW = newH * fixedRatio;
            float centerX = (cropRect.left + cropRect.right) / 2f;
            float nl = Math.max(getPaddingLeft(), centerX - newW / 2f);
            cropRect.bottom=nb;
            cropRect.left=nl;
            if (nl + newW <= getWidth()) {
                cropRect.right = nl + newW;
            }else {
                cropRect.right = getWidth();
            }
        } else cropRect.bottom = nb;
        enforceBounds();
    }

    // 角拖拽
    private void resizeLeftTop(float dx,float dy){
        if (ratioMode== AspectRatioMode.FREE || fixedRatio==null){
            float nl = clampFloat(cropRect.left+dx, getPaddingLeft(), cropRect.right-minCropWidth);
            float nt = clampFloat(cropRect.top+dy,  getPaddingTop(),  cropRect.bottom-minCropHeight);
            cropRect.left=nl; cropRect.top=nt;
        } else {
            float nl = clampFloat(cropRect.left+dx, getPaddingLeft(), cropRect.right-minCropWidth);
            float newW = cropRect.right - nl;
            float newH = newW / fixedRatio;
            float nt = cropRect.bottom - newH;
            // If the top would pass the padding, height is limited first and width is derived from
            // it. Example with ratio 1, bottom 150, paddingTop 0 and width 200: top would be -50,
            // so height and width both become 150.
            if (nt < getPaddingTop()) { nt = getPaddingTop(); newH = cropRect.bottom - nt; newW = newH * fixedRatio; }
            // The minimum width is applied after the top limit, so it can push the top above the
            // padding again; enforceBounds then shifts the box down.
            if (newW < minCropWidth) { newW = minCropWidth; newH = newW / fixedRatio; nt = cropRect.bottom - newH; }
            cropRect.left = cropRect.right - newW;
            cropRect.top  = nt;
        }
        enforceBounds();
    }
    /**
     * FIXED mode keeps the left and bottom edges fixed and sizes from dx alone, with the same top
     * limit and minimum-width order as resizeLeftTop.
     */
    private void resizeRightTop(float dx,float dy){
        if (ratioMode== AspectRatioMode.FREE || fixedRatio==null){
            cropRect.right = clampFloat(cropRect.right+dx, cropRect.left+minCropWidth, getWidth()-getPaddingRight());
            cropRect.top   = clampFloat(cropRect.top+dy,   getPaddingTop(),  cropRect.bottom-minCropHeight);
        } else {
            float nr = clampFloat(cropRect.right+dx, cropRect.left+minCropWidth, getWidth()-getPaddingRight());
            float newW = nr - cropRect.left;
            float newH = newW / fixedRatio;
            float nt = cropRect.bottom - newH;
            if (nt < getPaddingTop()) { nt = getPaddingTop(); newH = cropRect.bottom - nt; newW = newH * fixedRatio; }
            if (newW < minCropWidth) { newW = minCropWidth; newH = newW / fixedRatio; nt = cropRect.bottom - newH; }
            cropRect.right = cropRect.left + newW;
            cropRect.top   = nt;
        }
        enforceBounds();
    }
    /**
     * FIXED mode keeps the right and top edges fixed and sizes from dx alone; here the limit is
     * the bottom of the content area.
     */
    private void resizeLeftBottom(float dx,float dy){
        if (ratioMode== AspectRatioMode.FREE || fixedRatio==null){
            cropRect.left   = clampFloat(cropRect.left+dx,   getPaddingLeft(), cropRect.right-minCropWidth);
            cropRect.bottom = clampFloat(cropRect.bottom+dy, cropRect.top+minCropHeight, getHeight()-getPaddingBottom());
        } else {
            float nl = clampFloat(cropRect.left+dx, getPaddingLeft(), cropRect.right-minCropWidth);
            float newW = cropRect.right - nl;
            float newH = newW / fixedRatio;
            float nb = cropRect.top + newH;
            if (nb > getHeight()-getPaddingBottom()) { nb = getHeight()-getPaddingBottom(); newH = nb - cropRect.top; newW = newH * fixedRatio; }
            if (newW < minCropWidth) { newW = minCropWidth; newH = newW / fixedRatio; nb = cropRect.top + newH; }
            cropRect.left = cropRect.right - newW;
            cropRect.bottom = nb;
        }
        enforceBounds();
    }
    /**
     * FIXED mode keeps the left and top edges fixed and sizes from dx alone, with the bottom
     * limited to the content area.
     */
    private void resizeRightBottom(float dx,float dy){
        if (ratioMode== AspectRatioMode.FREE || fixedRatio==null){
            cropRect.right  = clampFloat(cropRect.right+dx,  cropRect.left+minCropWidth, getWidth()-getPaddingRight());
            cropRect.bottom = clampFloat(cropRect.bottom+dy, cropRect.top+minCropHeight, getHeight()-getPaddingBottom());
        } else {
            float nr = clampFloat(cropRect.right+dx, cropRect.left+minCropWidth, getWidth()-getPaddingRight());
            float newW = nr - cropRect.left;
            float newH = newW / fixedRatio;
            float nb = cropRect.top + newH;
            if (nb > getHeight()-getPaddingBottom()) { nb = getHeight()-getPaddingBottom(); newH = nb - cropRect.top; newW = newH * fixedRatio; }
            if (newW < minCropWidth) { newW = minCropWidth; newH = newW / fixedRatio; nb = cropRect.top + newH; }
            cropRect.right  = cropRect.left + newW;
            cropRect.bottom = nb;
        }
        enforceBounds();
    }

    /**
     * Moves the box back inside rather than shrinking it. Left and top are fixed before right and
     * bottom, so a box wider than the area ends flush with the right side. The minimum size then
     * grows the box from its left and top edges, and the ratio is applied last.
     */
    private void enforceBounds(){
        if (cropRect.left < getPaddingLeft())   cropRect.offset(getPaddingLeft()-cropRect.left,0);
        if (cropRect.top  < getPaddingTop())    cropRect.offset(0,getPaddingTop()-cropRect.top);
        if (cropRect.right> getWidth()-getPaddingRight())  cropRect.offset(getWidth()-getPaddingRight()-cropRect.right,0);
        if (cropRect.bottom>getHeight()-getPaddingBottom())cropRect.offset(0,getHeight()-getPaddingBottom()-cropRect.bottom);
        if (cropRect.width()  < minCropWidth)  cropRect.right = cropRect.left + minCropWidth;
        if (cropRect.height() < minCropHeight) cropRect.bottom= cropRect.top  + minCropHeight;
        enforceAspectRatioOnRect();
    }

    /**
     * Only shrinks the longer dimension, about the center. Example with ratio 1.5: a 300 by 100
     * box becomes 150 wide, and a 100 by 300 box becomes about 66.7 tall. An empty box, as before
     * updateLay, is left alone.
     */
    private void enforceAspectRatioOnRect(){
        if (ratioMode!=AspectRatioMode.FIXED || fixedRatio==null) return;
        if (cropRect.width()<=0 || cropRect.height()<=0) return;
        float w=cropRect.width(), h=cropRect.height();
        float ratio = fixedRatio;
        float centerX = (cropRect.left + cropRect.right)/2f;
        float centerY = (cropRect.top  + cropRect.bottom)/2f;
        if (w / h > ratio) { float nw = h * ratio; cropRect.left = centerX - nw/2f; cropRect.right = centerX + nw/2f; }
        else { float nh = w / ratio; cropRect.top = centerY - nh/2f; cropRect.bottom = centerY + nh/2f; }
        // Centering can push an edge past the padding, so the box is shifted back in, the same way
        // as in enforceBounds.
        if (cropRect.left < getPaddingLeft()) cropRect.offset(getPaddingLeft()-cropRect.left,0);
        if (cropRect.top < getPaddingTop()) cropRect.offset(0,getPaddingTop()-cropRect.top);
        if (cropRect.right> getWidth()-getPaddingRight()) cropRect.offset(getWidth()-getPaddingRight()-cropRect.right,0);
        if (cropRect.bottom> getHeight()-getPaddingBottom()) cropRect.offset(0,getHeight()-getPaddingBottom()-cropRect.bottom);
    }

    private int clamp(int v,int min,int max){ return v<min?min:(v>max?max:v); }
    private float clampFloat(float v,float min,float max){ return v<min?min:(v>max?max:v); }
    /**
     * Compares squared distances, so no square root is needed; a point on the circle counts as
     * inside.
     */
    private boolean isInCircle(float x,float y,float cx,float cy,float r){ float dx=x-cx, dy=y-cy; return dx*dx+dy*dy <= r*r; }

    /** 网格虚线绘制参数 */



    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * dotPaint is only configured in init.
     */
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cell = 220f;
    /**
     * These raw pixel values give a repeating pattern of a 16 px dash and a 10 px gap, 26 px per
     * cycle.
     */
    private float dashLen = 16f;

    private float dashGap = 10f;
    private float stroke = 2f;


    /**
     * Offset into the dash pattern; 0 starts each grid line with a full dash.
     */
    private float phase = 0f;




}
