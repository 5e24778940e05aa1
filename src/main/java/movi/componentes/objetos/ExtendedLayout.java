/*
 * Gives LinearLayout a configurable background. It can be a solid or gradient fill from a
 * comma-separated color list, with optional darkening of those colors, a border, either one corner
 * radius or four per-corner radii, and an optional ripple highlight. Settings come from XML
 * attributes or setters, and setColorsList reads them all to build a GradientDrawable, wrapped in
 * a RippleDrawable when a highlight is set, which becomes the background. Setters that only store
 * a value therefore take effect after setColorsList or ForceLayout. onSizeChanged builds a rounded
 * clip path from the current size, and onDraw can paint a filled circle centered in the view
 * before applying that clip.
 */
package movi.componentes.objetos;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import componentes.R;

import movi.componentes.Constantes;
import movi.componentes.Utils;

/**
 * Layout customizado
 */
public class ExtendedLayout extends LinearLayout {
    /**
     * Gradient direction choices. Mode stores the ordinal and getMode indexes values() by
     * declaration order, so reordering these constants changes which direction an already stored
     * int selects.
     */
    public enum TMode {
        ToRight,
        ToLeft,
        ToTop,
        ToBottom,
        ToTopLeft,
        ToTopRight,
        ToBottomLeft,
        ToBottomRight
    }
    /**
     * True only while the XML constructor runs. AtualizaLayout checks it, so building the first
     * background does not call invalidate or requestLayout from inside construction.
     */
    private boolean criando = true;
    /**
     * Created on the first circle draw and reused afterwards.
     */
    private Paint paint;
    /**
     * Optional listener, called from onSizeChanged with the new width and height in pixels.
     */
    public Constantes.OnLayoutChanged OnSizeChanged;

    private String ColorsList;
    private int BorderColor;
    private int HighlightColor;
    private float BorderWidth;
    private float CornerRadius;
    /**
     * Four comma-separated integer radii in dp, ordered top-left, top-right, bottom-right,
     * bottom-left. When non-empty, the background uses it instead of CornerRadius, but the clip
     * path uses CornerRadius whenever that is positive.
     */
    private String CornerRadius2;
    private int Mode;
    private boolean IsClippedToBounds;
    /**
     * Clip outline built in onSizeChanged; it stays null until a size change happens with clipping
     * on and some rounding set.
     */
    private Path mPath;
    /**
     * DrawCircle and CircleColor control the filled circle painted in onDraw.
     */
    private boolean DrawCircle;
    private int CircleColor;
    /**
     * Passed with each parsed color to Utils.DarkerColor; the #010101 entry skips this step.
     */
    public float DarkerIncrement;

    public ExtendedLayout(Context context) {
        super(context);
        criando = false;
    }

    public ExtendedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With no attributes set, the defaults give transparent border, highlight and circle
        // colors, zero sizes and darkening, the first TMode (ToRight), no clipping and no circle.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendedLayout, 0, 0);

        this.ColorsList = a.getString(R.styleable.ExtendedLayout_llColorsList);
        this.BorderColor = a.getColor(R.styleable.ExtendedLayout_llBorderColor, Color.parseColor("#00000000"));
        this.HighlightColor = a.getColor(R.styleable.ExtendedLayout_llHighlightColor, Color.parseColor("#00000000"));
        this.BorderWidth = a.getFloat(R.styleable.ExtendedLayout_llBorderWidth, 0);
        this.CornerRadius = a.getFloat(R.styleable.ExtendedLayout_llCornerRadius, 0);
        this.CornerRadius2 = a.getString(R.styleable.ExtendedLayout_llCornerRadius2);
        this.DarkerIncrement = a.getFloat(R.styleable.ExtendedLayout_llDarkerIncrement, 0);
        this.Mode = a.getInt(R.styleable.ExtendedLayout_llMode, 0);
        this.IsClippedToBounds = a.getBoolean(R.styleable.ExtendedLayout_llIsClippedToBounds, false);
        this.DrawCircle = a.getBoolean(R.styleable.ExtendedLayout_llDrawCircle, false);
        this.CircleColor = a.getColor(R.styleable.ExtendedLayout_llCircleColor, Color.parseColor("#00000000"));

        a.recycle();

        // Builds the background from the XML values while criando is still true, so no layout
        // request is issued during construction.
        ForceLayout();
        criando = false;
    }

    /**
     * Cor de seleção do item (ripple)
     *
     * @param color
     */
    public void setHighlightColor(int color) {
        this.HighlightColor = color;
        // Only requests a redraw. The ripple is created in setColorsList, so the new color takes
        // effect after the next setColorsList or ForceLayout call.
        AtualizaLayout();
    }

    /**
     * Cor de seleção do item (ripple)
     *
     * @return
     */
    public int getHighlightColor() {
        return this.HighlightColor;
    }

    /**
     * Desenha um círculo sobre o layout
     *
     * @param drawCircle
     */
    public void setDrawCircle(boolean drawCircle) {
        // Only stores the flag; onDraw reads it the next time the view draws.
        this.DrawCircle = drawCircle;
    }

    /**
     * Desenha um círculo sobre o layout
     *
     * @return
     */
    public boolean getDrawCircle() {
        return this.DrawCircle;
    }

    /**
     * Cor do círculo
     *
     * @param color
     */
    public void setCircleColor(int color) {
        this.CircleColor = color;
        // onDraw reads CircleColor directly, so the redraw requested here is enough to show the
        // new color without rebuilding the background.
        AtualizaLayout();
    }

    /**
     * Cor do círculo
     *
     * @return
     */
    public int getCircleColor() {
        return this.CircleColor;
    }

    /**
     * Recorta o layout pelo tamanho do mesmo
     *
     * @param clippedToBounds
     */
    public void setClippedToBounds(boolean clippedToBounds) {
        // mPath is rebuilt only in onSizeChanged, so enabling clipping after layout has no path to
        // apply until the size changes again.
        this.IsClippedToBounds = clippedToBounds;
    }

    /**
     * Recorta o layout pelo tamanho do mesmo
     *
     * @return
     */
    public boolean getClippedToBounds() {
        return this.IsClippedToBounds;
    }

    /**
     * Modo como a lista de cores será interpretada / direção
     *
     * @param _Mode
     */
    public void setMode(TMode _Mode) {
        this.Mode = _Mode.ordinal();
    }

    /**
     * Modo como a lista de cores será interpretada / direção
     *
     * @return
     */
    public TMode getMode() {
        // Throws if Mode falls outside 0..7, for example when XML supplies an out-of-range
        // integer.
        return TMode.values()[this.Mode];
    }

    /**
     * Tamanho em dp do arredondamento
     *
     * @param cornerRadius
     */
    public void setCornerRadius(float cornerRadius) {
        CornerRadius = cornerRadius;
    }

    /**
     * Tamanho em dp do arredondamento
     *
     * @return
     */
    public float getCornerRadius() {
        return CornerRadius;
    }

    /**
     * Defini o arredondamento de cada uma das pontas
     * topleft,topright,bottomright,bottomleft
     * ex: 10,10,10,10
     *
     * @param cornerRadius
     */
    public void setCornerRadius2(String cornerRadius) {
        // Only stores the string. It is parsed when the background is rebuilt and when the size
        // changes.
        CornerRadius2 = cornerRadius;
    }

    /**
     * Defini o arredondamento de cada uma das pontas
     * topleft,topright,bottomright,bottomleft
     * ex: 10,10,10,10
     *
     * @return
     */
    public String getCornerRadius2() {
        return CornerRadius2;
    }

    /**
     * Fator de escurecimento aplicado às cores de fundo
     *
     * @param darkerIncrement
     */
    public void setDarkerIncrement(float darkerIncrement) {
        // Only stores the factor; colors are darkened when setColorsList next runs.
        DarkerIncrement = darkerIncrement;
    }

    /**
     * Fator de escurecimento aplicado às cores de fundo
     *
     * @return
     */
    public float getDarkerIncrement() {
        return DarkerIncrement;
    }

    /**
     * Rebuilds the background from the current ColorsList and every other stored setting. Call it
     * after setters that only store a value.
     */
    public void ForceLayout() {
        setColorsList(ColorsList);
    }

    /**
     * Cor da borda
     *
     * @return
     */
    public int getBorderColor() {
        return BorderColor;
    }

    /**
     * Cor da borda
     *
     * @param borderColor
     */
    public void setBorderColor(int borderColor) {
        BorderColor = borderColor;
    }

    /**
     * Tamanho da borda em dp. 0 desativa a borda
     *
     * @return
     */
    public float getBorderWidth() {
        return BorderWidth;
    }

    /**
     * Tamanho da borda em dp. 0 desativa a borda
     *
     * @param borderWidth
     */
    public void setBorderWidth(float borderWidth) {
        BorderWidth = borderWidth;
    }

    /**
     * Cores de fundo. Caso seja alterada, será recriado o background
     * formato 1: #000000
     * formato 2: #000000,#000000,#000000,#000000
     *
     * @return
     */
    public String getColorsList() {
        return ColorsList;
    }

    /**
     * Cores de fundo. Caso seja alterada, será recriado o background
     * formato 1: #000000 (somente uma cor)
     * formato 2: #000000,#000000,#000000,#000000 (em lista)
     *
     * @param colorsList
     */
    public void setColorsList(String colorsList) {
        this.ColorsList = colorsList;

        int[] colors = null;

        if (Utils.StringEmpty(this.ColorsList)) {
            // With no colors, a transparent two-stop fill is still built when a border, a radius
            // or per-corner radii must be drawn. Otherwise the method returns without touching the
            // background or calling AtualizaLayout.
            if (this.BorderWidth > 0 || this.CornerRadius > 0 || !Utils.StringEmpty(this.CornerRadius2)) {
                colors = new int[]{
                        Color.parseColor("#00000000"),
                        Color.parseColor("#00000000")
                };
            } else {
                return;
            }
        } else {
            String[] splitt = ColorsList.split(",");
            if (splitt.length == 1) {
                // A single color fills both gradient stops, giving a flat fill.
                colors = new int[2];
                // The exact string #010101 becomes transparent and is not darkened. Other entries
                // are parsed, which throws on an unrecognized format, and then darkened by
                // DarkerIncrement.
                if (splitt[0].equals("#010101")) {
                    colors[0] = Color.parseColor("#00000000");
                    colors[1] = Color.parseColor("#00000000");
                } else {
                    colors[0] = Utils.DarkerColor(Color.parseColor(splitt[0]), DarkerIncrement);
                    colors[1] = Utils.DarkerColor(Color.parseColor(splitt[0]), DarkerIncrement);
                }
            } else {
                // Several entries give one gradient stop each, in list order.
                colors = new int[splitt.length];
                int index = -1;
                for (String item : splitt) {
                    index += 1;

                    if (item.equals("#010101")) {
                        colors[index] = Color.parseColor("#00000000");
                    } else {
                        colors[index] = Utils.DarkerColor(Color.parseColor(item), DarkerIncrement);
                    }
                }
            }
        }

        // TOP_BOTTOM is the default and is also what ToBottom produces, since no line below maps
        // ToBottom.
        Orientation g = Orientation.TOP_BOTTOM;

        // At most one line changes g; for example, ToBottomLeft yields TR_BL, running from the
        // top-right corner to the bottom-left one.
        g = (getMode() == TMode.ToLeft ? Orientation.RIGHT_LEFT : g);
        g = (getMode() == TMode.ToRight ? Orientation.LEFT_RIGHT : g);
        g = (getMode() == TMode.ToTop ? Orientation.BOTTOM_TOP : g);
        g = (getMode() == TMode.ToBottomLeft ? Orientation.TR_BL : g);
        g = (getMode() == TMode.ToBottomRight ? Orientation.TL_BR : g);
        g = (getMode() == TMode.ToTopLeft ? Orientation.BR_TL : g);
        g = (getMode() == TMode.ToTopRight ? Orientation.BL_TR : g);

        GradientDrawable shape = new GradientDrawable(g, colors);

        if (BorderWidth > 0) {
            // Converts dp to pixels and truncates; for example, 1.5 dp at density 2.0 gives a 3 px
            // stroke.
            int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BorderWidth, getResources().getDisplayMetrics());
            shape.setStroke(border, BorderColor);
        }

        // Per-corner radii take precedence over CornerRadius here. The eight-value array holds an
        // x and y radius per corner, ordered top-left, top-right, bottom-right, bottom-left; for
        // example "10,10,0,0" at density 2.0 gives {20,20,20,20,0,0,0,0}, rounding only the top
        // corners. Fewer than four entries, or an entry that is not an integer, throws.
        if (!Utils.StringEmpty(CornerRadius2)) {
            String[] resultado = CornerRadius2.split(",");

            int radius1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(resultado[0]), getResources().getDisplayMetrics());
            int radius2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(resultado[1]), getResources().getDisplayMetrics());
            int radius3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(resultado[2]), getResources().getDisplayMetrics());
            int radius4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(resultado[3]), getResources().getDisplayMetrics());

            shape.setCornerRadii(new float[]{radius1, radius1, radius2, radius2, radius3, radius3, radius4, radius4});
        } else {
            // A CornerRadius of 0 leaves square corners.
            int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CornerRadius, getResources().getDisplayMetrics());
            shape.setCornerRadius(radius);
        }

        // A fully transparent highlight means no ripple, and the plain shape becomes the
        // background.
        if (HighlightColor != Color.parseColor("#00000000")) {
            // A single empty state set matches every state, so the ripple uses HighlightColor in
            // all states.
            ColorStateList rippleColor = new ColorStateList(
                    new int[][]{
                            new int[]{}
                    },
                    new int[]{
                            HighlightColor
                    }
            );

            // With a null mask, the ripple is masked against the shape layer.
            setBackground(
                    new RippleDrawable(
                            rippleColor,
                            shape,
                            null
                    )
            );
        } else {
            setBackground(
                    shape
            );
        }

        // Skipped while criando is true; otherwise it invalidates and requests layout.
        AtualizaLayout();
    }

    private void AtualizaLayout() {
        if (criando) {
            return;
        }

        invalidate();
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (OnSizeChanged != null) {
            // The listener runs on every size change, even when clipping is off.
            OnSizeChanged.onChanged(w, h);
        }

        if (!IsClippedToBounds) {
            return;
        }

        // A path is built only when some rounding is set; otherwise mPath keeps its previous
        // value.
        if (CornerRadius > 0 || !Utils.StringEmpty(CornerRadius2)) {
            int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BorderWidth, getResources().getDisplayMetrics());
            // Inset by the border width; for example w=300, h=120 with a 4 px border gives the
            // rect (4,4)-(296,116).
            RectF rec = new RectF(border, border, w - border, h - border);

            mPath = new Path();
            // Here a positive CornerRadius is used ahead of CornerRadius2.
            if (CornerRadius > 0) {
                int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CornerRadius, getResources().getDisplayMetrics());
                mPath.addRoundRect(rec, radius, radius, Path.Direction.CW);
            } else {
                // Parsed the same way as in setColorsList, with the same four-integer requirement.
                String[] resultado = CornerRadius2.split(",");

                int radius1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(resultado[0]), getResources().getDisplayMetrics());
                int radius2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(resultado[1]), getResources().getDisplayMetrics());
                int radius3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(resultado[2]), getResources().getDisplayMetrics());
                int radius4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf(resultado[3]), getResources().getDisplayMetrics());

                float[] radiis = new float[]{radius1, radius1, radius2, radius2, radius3, radius3, radius4, radius4};
                mPath.addRoundRect(rec, radiis, Path.Direction.CW);
            }
            mPath.close();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The framework draws the background before onDraw, and this circle is drawn before the
        // clip below, so neither is limited by mPath.
        super.onDraw(canvas);

        if (DrawCircle) {
            if (paint == null) {
                paint = new Paint();
                paint.setAntiAlias(true);
            }

            int widthStandart = getWidth();
            int heightStandart = getHeight();

            // The radius is half the shorter side, using integer division; for example, 120x80
            // gives radius 40 centered at (60,40).
            int radius = widthStandart > heightStandart ? heightStandart / 2 : widthStandart / 2;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(CircleColor);
            canvas.drawCircle(widthStandart / 2, heightStandart / 2, radius, paint);
        }

        // Requires rounding to be set as well as a built path, so a path left over from earlier
        // settings is not applied once both radii are cleared.
        if (IsClippedToBounds && mPath != null && (CornerRadius > 0 || !Utils.StringEmpty(CornerRadius2))) {
            canvas.clipPath(mPath);
        }

        // Outside the layout editor, drawing ends here.
        if (!isInEditMode()) {
            return;
        }

        //Force Refresh on InEditMode

        try {
            // In the layout editor, rebuilds the background on each draw. Any exception from that
            // is discarded so the preview keeps drawing.
            ForceLayout();
        } catch (Exception err) {
        }
    }
}
