/*
 * Draws the traces of an XTDR recording against distance in metres: a black plot with a dashed
 * grey grid and labelled scale below, yellow or red zero and measure cursors, each trace as a
 * coloured polyline, and a crosshair where the measure cursor meets each trace. setDrawData stores
 * the recording, resets zoom and the zero cursor and computes the overall range in
 * updateXTDRMaxParams. The first onDraw then averages each trace into shortDrawData, and every
 * onDraw paints the scale, cursors and data in that order, then a white frame. All drawing steps
 * share the Paint and the Path p, resetting them before use. View edges come from the full range,
 * the zoom fractions and cursor_zero; len2pixel maps metres to pixels.
 */
package ru.dalbefen.reidmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.Formatter;

public class TDRPlote extends View {
    protected final static double LIGHT_SPEED_DIV_2 = 1.5E08;

    private final static float SELECTED_BORD_WIDTH = 3.0f;

    /**
     * Height in dp of the strip under the plot that holds the scale labels; onDraw multiplies it
     * by the display density.
     */
    protected final static float RFG_SCALE_SIZE = 14.67f;

    private final static float MAX_WIDTH_FOR_SHORT_VALUES = 800;  // dp Ширина дисплея, до которой значения шкалы выводятся в сокращённом виде
    private final static float MAX_WIDTH_FOR_RARE_VALUES = 600;   // dp Ширина дисплея, до которой подписи шкалы выводятся через одну
    /**
     * Floor for the positive end of the range, so getFullViewLen and getViewLen stay above zero
     * even for very short traces.
     */
    private final static double MIN_DIAP_LEN = 0.1;

    /**
     * Both flags are recomputed on every onDraw from the view width in dp.
     */
    private boolean mShortXAxisValues;
    private boolean mRareValues;

    protected XTDR xtdr;

    private RectF rect = new RectF();

    protected DisplayMetrics metrics;
    protected Context context;
    protected Paint paint;

    /**
     * Set by updateXTDRMaxParams to the smallest sample step divided by the full range, i.e. the
     * view fraction that spans one sample.
     */
    protected double zoom_x_limit;

    /**
     * Right and left ends of the full range in metres, set by updateXTDRMaxParams; neg_diap_len is
     * never positive because its minimum starts at 0.
     */
    private double diap_len = MIN_DIAP_LEN;
    private double neg_diap_len = 0;

    /**
     * Visible part of the full range as fractions from neg_diap_len_zoom to diap_len_zoom, each
     * between 0 and 1; 0 and 1 show everything.
     */
    protected double diap_len_zoom = 1 ;
    protected double neg_diap_len_zoom = 0;

    /**
     * zoomY scales traces vertically; shiftXAxis moves the horizontal axis in units of half the
     * plot height times zoomY.
     */
    protected float zoomY = 1;
    protected float shiftXAxis = 0;

    /**
     * One averaged trace per slot and the group size used to build it, so OptionalDataCount must
     * not exceed four.
     */
    private short[][] shortDrawData = new short[4][];
    private boolean drawDataIsPrepared = false;
    private int[] proreg_values = new int[4];

    /**
     * cursor_measure is not relative to cursor_zero, so every use subtracts cursor_zero before
     * comparing it with view edges.
     */
    protected double cursor_zero; // м
    protected double cursor_measure; // м

    /**
     * Reused by setCursors to avoid allocating on each cursor move.
     */
    protected Rect redrawRect;

    /**
     * Decides which cursor drawCursors paints red; the unselected ones are yellow.
     */
    protected enum CursorSelectionState {
        CURSOR_SELECT_NO,
        CURSOR_SELECT_ZERO,
        CURSOR_SELECT_MEASURE,
    }

    protected CursorSelectionState cursorSelect = CursorSelectionState.CURSOR_SELECT_NO;

    /**
     * In edit mode this returns before paint, metrics, p and redrawRect are created, so they stay
     * null there. The display metrics are read once and used for every dp conversion.
     */
    public TDRPlote(Context context) {
        super(context);
        if(isInEditMode()){
            return;
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        this.context = context;
        metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        p = new Path();

        mShortXAxisValues = false;
        mRareValues = false;
        redrawRect = new Rect();
    }

    /**
     * Inflation constructor; does the same setup as the other constructor.
     */
    public TDRPlote(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(isInEditMode()){
            return;
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        this.context = context;
        metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        p = new Path();

        mShortXAxisValues = false;
        mRareValues = false;
        redrawRect = new Rect();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Averaging needs the view width, which is known only at draw time, so it runs on the
        // first draw after setDrawData. xtdr must be set by then, since makeDrawData reads it
        // unconditionally.
        if (!drawDataIsPrepared) {
            drawDataIsPrepared = true;
            makeDrawData();
        }
        int mWidth = getWidth();
        int mHeight = getHeight();
        // Width in dp decides the label style; e.g. 1080 px at density 2.75 is about 393 dp, so
        // both short values and every-other labels are used.
        mShortXAxisValues = (mWidth / metrics.density) <= MAX_WIDTH_FOR_SHORT_VALUES;
        mRareValues = (mWidth / metrics.density) <= MAX_WIDTH_FOR_RARE_VALUES;

        float rfg_scale_size = RFG_SCALE_SIZE * metrics.density;
        // Plot area with a 1 px margin for the frame and the scale strip cut off the bottom;
        // cropLine also reads this field.
        rect.set(1, 1, mWidth - 2, mHeight - rfg_scale_size - 1 - 1);

        // Without a recording nothing is painted at all.
        if (xtdr != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawPaint(paint);
            drawScale(canvas, rect);
            drawCursors(canvas, rect);
            drawData(canvas, rect);

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            paint.setStrokeWidth(0);

            // The frame is drawn last so it lies over traces ending at the border; the path effect
            // and stroke width are reset first because earlier steps left them dashed or wide.
            canvas.drawLine(0, 0, mWidth - 1, 0, paint);
            canvas.drawLine(0, 0, 0, mHeight - rfg_scale_size - 1, paint);
            canvas.drawLine(mWidth - 1, 0, mWidth - 1, mHeight - rfg_scale_size - 1, paint);
            canvas.drawLine(0, mHeight - rfg_scale_size - 1, mWidth - 1, mHeight - rfg_scale_size - 1, paint);
        }
    }

    public void setDrawData(XTDR xtdr) {
        this.xtdr = xtdr;
        // The next draw averages this recording's traces.
        drawDataIsPrepared = false;
        // Zoom returns to the whole range and cursor_zero to 0 before updateXTDRMaxParams, which
        // reads the view edges. The recording must be non-null with at least one trace, since
        // trace 0 is read unconditionally.
        this.diap_len_zoom = 1;
        this.neg_diap_len_zoom = 0;
        cursor_zero = 0;
        updateXTDRMaxParams();
    }

    /**
     * Each row holds a grid step mantissa and the threshold that one tenth of the view length must
     * reach before getScaleStep moves past that step; each decade reuses the rows with a larger
     * multiplier.
     */
    private static final double[][] ScaleMapTable = {
        {    0.1,  0.1  },  //   0.1
        {    0.2,  0.15 },  //   0.2
        {    0.4,  0.3  },  //   0.4
        {    0.5,  0.4  },  //   0.5
        {    0.6,  0.6  },  //   0.6
        {    0.8,  0.75 },  //   0.8
    };

    /**
     * Whole range width in metres, independent of zoom and cursors.
     */
    protected double getFullViewLen() // м
    {
        return diap_len - neg_diap_len;
    }

    protected double getViewLeft() // м
    {
        // Simplifies to neg_diap_len + full*neg_diap_len_zoom - cursor_zero; e.g. range -20..100,
        // zoom 0.25..0.75, cursor_zero 0 gives left 10, right 70, length 60.
        return diap_len - cursor_zero - (diap_len - neg_diap_len) * (1-neg_diap_len_zoom);
    }

    protected double getViewRight() // м
    {
        // Right edge in metres relative to cursor_zero, like getViewLeft.
        return neg_diap_len - cursor_zero + (diap_len - neg_diap_len) * diap_len_zoom;
    }

    protected double getViewLen() // м
    {
        // Visible length; it does not depend on cursor_zero.
        return (diap_len - neg_diap_len) * (diap_len_zoom - neg_diap_len_zoom);
    }

    /**
     * Walks the table through six decades, keeping the last step whose threshold one tenth of diap
     * reached, and returns it at the first threshold that is higher. For diap 60 the tenth is 6,
     * passes every threshold up to 6 and stops at 7.5, giving step 6. A tiny diap returns the
     * initial 0.01; past the last decade 8000 is returned.
     */
    private double getScaleStep(double diap) {
        double mult = 0.1;
        double scale = ScaleMapTable[0][0] * mult;

        for (int loop = 0; loop < 6; loop++) {
            for (int i = 0; i < ScaleMapTable.length; i++) {
                if (diap / 10 < ScaleMapTable[i][1] * mult) {

                    return scale;
                }
                scale = ScaleMapTable[i][0] * mult;
            }
            mult *= 10;
        }
        return scale;
    }

    /**
     * The left edge maps to 0 and the right edge to width-1; positions outside the view give
     * negative or larger values. len must be relative to cursor_zero like the view edges.
     */
    protected double len2pixel(double len, float width) {
        double k = (len - getViewLeft()) / getViewLen();
        return (width - 1) * k;
    }

    /**
     * For each trace picks a power-of-two group size from the ratio of samples in view to half the
     * plot width, then stores group means. E.g. a 1000 m view with 0.5 m samples and width 1078
     * gives 2001/539 ≈ 3.71, exponent 2, groups of 4. A rounded exponent below 1 keeps every
     * sample. Trailing samples that do not fill a group are dropped.
     */
    protected void makeDrawData() {
        int proreg;
        short[] data;
        double vlen;
        int j, k, val;
        double discrete, xx;
        int width = getWidth() - 2;

        for (int i = xtdr.OptionalDataCount - 1; i >= 0; i--) {
            data = xtdr.rfgDataArrays[i].getDataArray();

            discrete = xtdr.rfgDataArrays[i].getDiscrete();

            vlen = getViewLen();
            xx = Math.round(Metrolog.log2((vlen / discrete + 1) / (width / 2)));
            if (xx < 1) {
                xx = 0;
            }
            proreg = 1 << (int) xx;
            proreg_values[i] = proreg;
            shortDrawData[i] = new short[data.length / proreg];

            discrete = discrete * proreg;
            val = 0;
            j = 0;
            k = 0;
            for (short short_val : data) {
                val += short_val;
                if (++k == proreg) {
                    k = 0;
                    shortDrawData[i][j++] = (short) (val / proreg);
                    val = 0;
                }
            }
        }
    }

    /**
     * Same group size rule as makeDrawData, but a trace is rebuilt only when its group size
     * changed, so calling it after each zoom step stays cheap. Unset slots hold 0, which never
     * equals a power of two, so they are always built.
     */
    protected void updateDrawData() {
        int proreg;
        short[] data;
        double vlen;
        int j, k, val;
        double discrete, xx;
        int width = getWidth() - 2;

        for (int i = xtdr.OptionalDataCount - 1; i >= 0; i--) {
            data = xtdr.rfgDataArrays[i].getDataArray();

            discrete = xtdr.rfgDataArrays[i].getDiscrete();

            vlen = getViewLen();
            xx = Math.round(Metrolog.log2((vlen / discrete + 1) / (width / 2)));
            if (xx < 1) {
                xx = 0;
            }
            proreg = 1 << (int) xx;
            if (proreg_values[i] != proreg) {
                proreg_values[i] = proreg;
                shortDrawData[i] = new short[data.length / proreg];
                discrete = discrete * proreg;
                val = 0;
                j = 0;
                k = 0;
                for (short short_val : data) {
                    val += short_val;
                    if (++k == proreg) {
                        k = 0;
                        shortDrawData[i][j++] = (short) (val / proreg);
                        val = 0;
                    }
                }
            }
        }
    }

    private void drawScale(Canvas canvas, RectF brect) {

        String OUT_FORMAT;

        // Views shorter than 1 m get two decimals, longer ones one.
        if (getViewLen() < 1) {
            OUT_FORMAT = "%.2f";
        } else {
            OUT_FORMAT = "%.1f";
        }

        float hstep;
        final double min_step = 0.05;
        double len = getViewLen();
        double left = getViewLeft();
        double right = getViewRight();
        double curDotX;
        double step = getScaleStep(len);
        double scrx;

        // For a left edge below zero this starts at the multiple of step at or left of the edge,
        // e.g. left -7, step 2 gives -8; otherwise it rounds to the nearest multiple, which may
        // lie on either side of the edge.
        if (left < 0) {// Начинаем отрисовку с начала координат, если последние находятся не правее левого края
            curDotX = -Math.floor(-left / step + 1) * step;
        } else {
            curDotX = Math.floor(left / step + 0.5) * step;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(13.3f * metrics.density);

        float width = brect.width();

        // Vertical and horizontal grid lines are gathered in one path and drawn once, dashed grey,
        // at the end.
        p.reset();
        float scaleTop = brect.bottom + 2;
        while (curDotX < getViewRight()) {
            Formatter frm = new Formatter();
            scrx = len2pixel(curDotX, width);
            p.moveTo((float) scrx + brect.left, brect.top);
            p.lineTo((float) scrx + brect.left, brect.bottom);

            // Values within ±0.05 print as zero, because repeated additions of step leave tiny
            // residues that would otherwise print as -0.00 or similar.
            if (curDotX < min_step && curDotX > -min_step) {
                frm.format(OUT_FORMAT, 0f);
            } else {
                if (mShortXAxisValues) {
                    frm.format("%s", Metrolog.FloatToStrF((float) (curDotX), getViewLen() < 1 ? -2 : -1, 4, false, this.getResources()));
                } else {
                    frm.format(OUT_FORMAT, curDotX);
                }
            }

            // With rare labels only even multiples of step are labelled; an odd negative multiple
            // gives -1 and is skipped too.
            int rare = mRareValues ? ((int) Math.round(curDotX / step)) % 2 : 0;
            if (rare == 0) {
                canvas.drawText(frm.toString(), (float) scrx + brect.left, 13.3f * metrics.density + scaleTop, paint);
            }

            curDotX += step;
            frm.close();
        }
        // Nine horizontal lines divide the height down to scaleTop into ten bands.
        hstep = (scaleTop) / 10;
        for (float curY = hstep; curY < scaleTop - 1; curY += hstep) {
            p.moveTo(brect.left, curY);
            p.lineTo(brect.left + width - 1, curY);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 1));
        paint.setStrokeWidth(0);
        canvas.drawPath(p, paint);
    }

    /**
     * Maps sample values so ±32767 spans half the plot height around the centre, times zoomY, with
     * the centre moved by shiftXAxis. drawX is the trace start in view metres: minus the trace's
     * own zero cursor, minus cursor_zero, plus XShift samples. Every value plus YShift is clamped
     * to the short range before mapping.
     */
    private void drawData(Canvas canvas, RectF brect) {
        float w;
        float ky;
        float xAxis;
        int yy, a;
        boolean negval;
        double drawX, drawDist;
        double discrete;
        double lbond, rbond;
        RectF line, fullline;

        w = brect.width();
        xAxis = brect.height() / 2;
        ky = xAxis / 32767;

        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeWidth(2);

        for (int i = xtdr.OptionalDataCount - 1; i >= 0; i--) {
            paint.setColor(xtdr.rfgHeaders[i].RFGColor);

            // Spacing of the averaged points, one group of raw samples each.
            discrete = xtdr.rfgDataArrays[i].getDiscrete() * proreg_values[i];

            p.reset();

            negval = false;

            drawX = (float) (-xtdr.rfgDataArrays[i].getBodyParamBlock().getZeroCursor() - cursor_zero +
                             xtdr.rfgDataArrays[i].getBodyParamBlock().getSimpleDiscrete() * xtdr.rfgHeaders[i].XShift);

            lbond = getViewLeft();
            rbond = getViewRight();


            line = new RectF();
            fullline = new RectF();

            a = 1;

            // Reads the first averaged point, so each trace must have at least one group.
            yy = shortDrawData[i][0] + xtdr.rfgHeaders[i].YShift;
            if (yy > 32767) {
                yy = 32767;
            } else if(yy < -32768) {
                yy = -32768;
            }
            fullline.right = brect.left + (float) len2pixel(drawX, w);
            fullline.bottom = brect.top + xAxis * (1 + shiftXAxis * zoomY) + yy * ky * zoomY;

            // A trace starting left of the view is skipped up to the last point at or before the
            // left edge, so the first drawn segment crosses that edge; negval means the pen is
            // lifted and the next visible segment begins with moveTo.
            if (drawX < lbond) {
                negval = true;
                for (; a < shortDrawData[i].length; a++) {
                    drawDist = drawX + a * discrete;
                    if (drawDist > lbond) {
                        drawDist = drawX + (a - 1) * discrete;
                        fullline.right = brect.left + (float) len2pixel(drawDist, w);
                        yy = shortDrawData[i][a - 1] + xtdr.rfgHeaders[i].YShift;
                        if (yy > 32767) {
                            yy = 32767;
                        } else if(yy < -32768) {
                            yy = -32768;
                        }
                        fullline.bottom = brect.top + xAxis * (1 + shiftXAxis * zoomY) + yy * ky * zoomY;
                        break;
                    }
                }
            }
            else {
                // A start inside the plot height opens the path here; otherwise the pen stays
                // lifted.
                if(fullline.bottom >= brect.top && fullline.bottom <= brect.bottom) {
                    p.moveTo(fullline.right, fullline.bottom);
                } else {
                    negval = true;
                }
            }

            // Each step forms a segment from the previous point to the current one, stored
            // left/top to right/bottom.
            for (; a < shortDrawData[i].length; a++) {
                fullline.left = fullline.right;
                fullline.top = fullline.bottom;

                drawDist = drawX + a * discrete;
                fullline.right = brect.left + (float) len2pixel(drawDist, w);
                yy = shortDrawData[i][a] + xtdr.rfgHeaders[i].YShift;
                if (yy > 32767) {
                    yy = 32767;
                } else if(yy < -32768) {
                    yy = -32768;
                }
                fullline.bottom = brect.top + xAxis * (1 + shiftXAxis * zoomY) + yy * ky * zoomY;

                // Segments ending left of the view are not drawn.
                if (drawDist < lbond) {
                    continue;
                }

                switch (cropLine(fullline, rect, line)) {
                    case CROP_RES_OUTLINE:
                        negval = true;
                        continue;
                    case CROP_RES_CROPED:
                        negval = true;
                        p.moveTo(line.left, line.top);
                        p.lineTo(line.right, line.bottom);
                        break;
                    case CROP_RES_FULL:
                        if (negval) {
                            p.moveTo(line.left, line.top);
                        }
                        p.lineTo(line.right, line.bottom);
                        negval = false;
                        break;
                }
                // Stops after the first point past the right edge, so the last segment still
                // reaches that edge.
                if (drawDist > rbond) {
                    break;
                }
            }
            // The crosshair goes into the same path, so it is drawn in the trace colour.
            drawCrosshair(shortDrawData[i], drawX, xtdr.rfgHeaders[i].YShift, discrete, brect);
            canvas.drawPath(p, paint);
        }
    }

    private enum CropRet {
        CROP_RES_OUTLINE,
        CROP_RES_CROPED,
        CROP_RES_FULL
    }

    /**
     * dest is a segment with its start in left/top and end in right/bottom, not a sorted
     * rectangle, so each coordinate is checked on its own; edges count as inside.
     */
    private boolean rectContains(RectF src, RectF dest) {
             if (dest.top    < src.top)    return false;
        else if (dest.bottom < src.top)    return false;
        else if (dest.top    > src.bottom) return false;
        else if (dest.bottom > src.bottom) return false;
        else if (dest.left   < src.left)   return false;
        else if (dest.right  < src.left)   return false;
        else if (dest.left   > src.right)  return false;
        else if (dest.right  > src.right)  return false;

        return true;
    }

    /**
     * Clips the segment to brect using slope kx and intercept b, crossing the top and bottom edges
     * at x=(y-b)/kx and the sides at y=kx*x+b. E.g. area 0..100 by 0..50 and segment
     * (90,10)-(110,30): slope 1, b -80, crossings at x 80 and 100, so the end moves to (100,20)
     * and the result is CROP_RES_CROPED. Containment and side x values use the rect field, which
     * drawData also passes as brect.
     */
    private CropRet cropLine(RectF line, RectF brect, RectF ret) {
        float kx, ky, b;

        // Segments wholly beside or wholly above or below the area are dropped at once.
        if (line.right < brect.left || line.left > brect.right) {
            return CropRet.CROP_RES_OUTLINE;
        }
        else if((line.top < brect.top && line.bottom < brect.top) || (line.top > brect.bottom && line.bottom > brect.bottom)) {
            return CropRet.CROP_RES_OUTLINE;
        }
        else if (rectContains(rect, line)) {
            ret.set(line);
            return CropRet.CROP_RES_FULL;
        }
        else {
            kx = (line.right - line.left);
            ky = (line.bottom - line.top);
            kx = ky / kx;
            b = line.top - line.left * kx;
            float[] cropX = new float[2];
            int fillX = 0;

            float cross = (brect.top - b) / kx;
            if (cross >= brect.left && cross <= brect.right) {
                cropX[fillX++] = cross;
            }

            cross = (brect.bottom - b) / kx;
            if (cross >= brect.left && cross <= brect.right) {
                cropX[fillX++] = cross;
            }

            cross = brect.left * kx + b;
            if (cross >= brect.top && cross <= brect.bottom) {
                cropX[fillX++] = rect.left;
            }

            cross = brect.right * kx + b;
            if (cross >= brect.top && cross <= brect.bottom) {
                cropX[fillX++] = rect.right;
            }

            // Fewer than two crossings means the line through the segment misses the area.
            if (fillX < 2) {
                return CropRet.CROP_RES_OUTLINE;
            }

            // Sorted so cropX[0] is the left crossing, matching segments that run left to right.
            if (cropX[0] > cropX[1]) {
                cross = cropX[0];
                cropX[0] = cropX[1];
                cropX[1] = cross;
            }
            CropRet result = CropRet.CROP_RES_FULL;
            // An end outside the crossings is moved onto the border, which marks the segment as
            // cropped so drawData restarts the path there.
            if (line.left < cropX[0]) {
                ret.left = cropX[0];
                ret.top = cropX[0] * kx + b;
                result = CropRet.CROP_RES_CROPED;
            }
            else {
                ret.left = line.left;
                ret.top = line.top;
            }

            if (line.right > cropX[1]) {
                ret.right = cropX[1];
                ret.bottom = cropX[1] * kx + b;
                result = CropRet.CROP_RES_CROPED;
            }
            else {
                ret.right = line.right;
                ret.bottom = line.bottom;
            }

            return result;
        }
    }

    /**
     * Each trace spans from its shift minus zero cursor to that plus its length less one sample;
     * the range keeps the largest right end and smallest left end. E.g. length 1000, step 1, zero
     * cursor 50, no shift gives right 949, left -50. Trace 0 must exist.
     */
    protected void updateXTDRMaxParams() {
        double max_len = MIN_DIAP_LEN;
        double min_len = 0;

        double diff;
        double min_discrete;
        min_discrete = xtdr.rfgDataArrays[0].getDiscrete();

        for (int i = 0; i < xtdr.OptionalDataCount; i++) {
            if (min_discrete > xtdr.rfgDataArrays[i].getDiscrete()) {
                min_discrete = xtdr.rfgDataArrays[i].getDiscrete();
            }
            final double shift = xtdr.rfgDataArrays[i].getBodyParamBlock().getSimpleDiscrete() * xtdr.rfgHeaders[i].XShift;
            final double len = xtdr.rfgDataArrays[i].getBodyParamBlock().getDiapLen() - xtdr.rfgDataArrays[i].getDiscrete();
            final double neglen = xtdr.rfgDataArrays[i].getBodyParamBlock().getZeroCursor() - shift;
            diff = len - neglen;
            if (diff > max_len) {
                max_len = diff;
            }
            diff = - neglen;
            if (diff < min_len) {
                min_len = diff;
            }
        }

        diap_len = max_len;
        neg_diap_len = min_len;

        // With several traces the measure cursor goes to the middle of the view. With one trace it
        // takes that trace's stored value relative to its zero cursor, unless that lies outside
        // the view. The view edges are relative to cursor_zero, cursor_measure is not.
        if (xtdr.OptionalDataCount > 1) {
            cursor_measure = getViewLeft() + getViewLen() / 2 + cursor_zero; // Середина экрана
        } else {
            cursor_measure = xtdr.rfgDataArrays[0].getBodyParamBlock().getMeasureCursor() - xtdr.rfgDataArrays[0].getBodyParamBlock().getZeroCursor();
            if (cursor_measure - cursor_zero > getViewRight() || cursor_measure - cursor_zero < getViewLeft()) {
                cursor_measure = getViewLeft() + getViewLen() / 2 + cursor_zero; // Середина экрана
            }
        }
        zoom_x_limit = min_discrete / getFullViewLen();
    }

    private void drawCursors(Canvas canvas, RectF brect) {
        float zeroX;
        float paintX;
        float width = brect.width();

        // The zero cursor sits at view position 0, because view positions are relative to
        // cursor_zero.
        zeroX = (float) len2pixel(0 , width) + brect.left;
        paintX = (float) len2pixel(cursor_measure - cursor_zero, width) + brect.left;

        /******* Cursors *******/

        if (zeroX >= 0 && zeroX < width) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 1));
            p.reset();

            if(cursorSelect == CursorSelectionState.CURSOR_SELECT_ZERO) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.YELLOW);
            }
            p.moveTo(zeroX, brect.top);
            p.lineTo(zeroX, brect.bottom);
            canvas.drawPath(p, paint);

            // A filled triangle at the top marks the zero cursor.
            p.reset();
            p.moveTo(zeroX, brect.top);
            p.lineTo(zeroX + 4 * metrics.density, brect.top + brect.height() / 30);
            p.lineTo(zeroX - 4 * metrics.density, brect.top + brect.height() / 30);
            p.lineTo(zeroX, 1);
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            paint.setStrokeWidth(0);
            canvas.drawPath(p, paint);
        }

        if (paintX >= 0 && paintX < width) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 1));
            p.reset();

            if(cursorSelect == CursorSelectionState.CURSOR_SELECT_MEASURE) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.YELLOW);
            }

            p.moveTo(paintX, brect.top);
            p.lineTo(paintX, brect.bottom);
            canvas.drawPath(p, paint);
        }
    }

    /**
     * Shared by every drawing step and reset before each use; drawData resets it per trace.
     */
    protected Path p;

    /**
     * Finds the segment holding the measure cursor and interpolates linearly; e.g. points 100 and
     * 300 with the cursor a quarter along, no shift, zoomY 1 give 150. If the cross passes the
     * plot bottom its arms are shortened by kk to stop there. Only the first matching segment is
     * used.
     */
    private void drawCrosshair(short[] data, double shiftX_m, float shiftY, double discrete, RectF brect) {
        float width = brect.width();
        float xAxis = brect.height() / 2;
        float ky = xAxis / 32767;
        float shiftAxis = xAxis * (1 + shiftXAxis * zoomY);

        double measure = cursor_measure - cursor_zero;
        if (measure < getViewLeft() || measure > getViewRight()) {
            return;
        }
        double l, r;
        int h;

        for (int i = 1; i < data.length; i++) {
            l = shiftX_m + (i - 1) * discrete;
            r = shiftX_m + i * discrete;

            if (measure >= l && measure <= r) {
                double len = r - l;
                double len2 = measure - l;
                h = (int) (((data[i] - data[i - 1]) * (len2 / len) + data[i - 1] + shiftY) * zoomY);

                float cx = brect.left + (float) len2pixel(measure, width);
                float cy = brect.top + shiftAxis + h * ky;
                float dd = 5 * metrics.density;

                if (cy - dd >= brect.bottom || cy + dd < brect.top) {
                    // Перекрестие вне области графика
                }
                else if (cy + dd >= brect.bottom)
                {   // Видно лишь половину или треть перекрестия
                    float kk = (brect.bottom - (cy - dd))/(2 * dd);
                    p.moveTo(cx - dd, cy - dd);
                    p.lineTo(cx - dd + 2 * dd * kk, cy - dd + 2 * dd * kk);
                    p.moveTo(cx + dd, cy - dd);
                    p.lineTo(cx + dd - 2 * dd * kk, cy - dd + 2 * dd * kk);
                }
                else
                {   // Видно полное перекрестие
                    p.moveTo(cx - dd, cy - dd);
                    p.lineTo(cx + dd, cy + dd);
                    p.moveTo(cx + dd, cy - dd);
                    p.lineTo(cx - dd, cy + dd);
                }
                return;
            }
        }
    }

    protected int getMeasureCursorScreenPos(){
        final int w = getWidth() - 2;
        // Same mapping as len2pixel over getWidth()-2, in whole pixels from the plot's left side.
        return (int)((cursor_measure - getViewLeft() - cursor_zero) / getViewLen() * (w - 1));
    }

    /**
     * Partial redraw suits only a moved measure cursor: changing zerocursor shifts the whole view,
     * which needs a full redraw.
     */
    public void setCursors(double zerocursor, double measurecursor, boolean needRedrawOnlyMeasure) {
        // Taken before the cursors change, so the old cursor position is part of the redraw strip.
        int OldX=getMeasureCursorScreenPos();
        cursor_measure = measurecursor;
        cursor_zero = zerocursor;
        if (needRedrawOnlyMeasure){
            int redrawX=getMeasureCursorScreenPos();
            redrawRect.set(OldX, 0, redrawX, getHeight() - 1);
            // Sorted because the cursor can move left; the strip is widened by 5 dp per side to
            // cover the crosshair arms, which are that size.
            redrawRect.sort();
            invalidate((int)(redrawRect.left - (5*metrics.density)), redrawRect.top,
                       (int)(redrawRect.right + (5*metrics.density)), redrawRect.bottom);
        } else {
            invalidate();
        }
    }
}
