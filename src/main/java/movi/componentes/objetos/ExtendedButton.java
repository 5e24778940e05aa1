/*
 * Gives the platform Button a background built from XML attributes or setters: a solid color or
 * multi-stop gradient, an optional border, rounded corners and an optional ripple highlight. The
 * fields hold the settings, and setColorsList reads all of them at once. It builds a
 * GradientDrawable, wraps it in a RippleDrawable when a highlight color is set, and installs the
 * result as the background. Changes made through the setters that only store a value therefore
 * appear only after setColorsList or ForceLayout runs. onSizeChanged builds a rounded clip path
 * from the current size, and onDraw applies that path before the button's text is drawn.
 */
package movi.componentes.objetos;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import componentes.R;

import movi.componentes.Constantes;
import movi.componentes.Utils;

/**
 * Button customizado
 */
public class ExtendedButton extends Button {
    /**
     * Gradient direction choices. Mode stores the ordinal, and getMode indexes values() by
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
     * True only while the XML constructor runs. AtualizaLayout checks it, so building the initial
     * background does not call invalidate and requestLayout from inside construction.
     */
    private boolean criando = true;
    /**
     * Optional listener, called from onSizeChanged with the new width and height in pixels before
     * any clip path work.
     */
    public Constantes.OnLayoutChanged OnSizeChanged;

    /**
     * Comma-separated color strings; setColorsList treats one entry and several entries
     * differently.
     */
    private String ColorsList;
    private int BorderColor;
    private int HighlightColor;
    /**
     * BorderWidth and CornerRadius are in dp. They are converted to pixels with the current
     * display density each time a drawable or clip path is built.
     */
    private float BorderWidth;
    private float CornerRadius;
    /**
     * Index into TMode.values(), read from the integer ebMode attribute or stored from an enum
     * ordinal.
     */
    private int Mode;
    private boolean IsClippedToBounds;
    /**
     * Clip outline built in onSizeChanged; it stays null until the first size change that happens
     * with clipping on and a positive radius.
     */
    private Path mPath;

    public ExtendedButton(Context context) {
        super(context);
        criando = false;
    }

    public ExtendedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With no attributes set, the defaults give a transparent border and highlight, zero width
        // and radius, the first TMode (ToRight) and no clipping.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendedButton, 0, 0);

        this.ColorsList = a.getString(R.styleable.ExtendedButton_ebColorsList);
        this.BorderColor = a.getColor(R.styleable.ExtendedButton_ebBorderColor, Color.parseColor("#00000000"));
        this.HighlightColor = a.getColor(R.styleable.ExtendedButton_ebHighlightColor, Color.parseColor("#00000000"));
        this.BorderWidth = a.getFloat(R.styleable.ExtendedButton_ebBorderWidth, 0);
        this.CornerRadius = a.getFloat(R.styleable.ExtendedButton_ebCornerRadius, 0);
        this.Mode = a.getInt(R.styleable.ExtendedButton_ebMode, 0);
        this.IsClippedToBounds = a.getBoolean(R.styleable.ExtendedButton_ebIsClippedToBounds, false);

        // All attributes are read before recycle, which hands the array back to the framework.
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
    @Override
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
    @Override
    public int getHighlightColor() {
        return this.HighlightColor;
    }

    /**
     * Recorta o botão pelo tamanho do mesmo
     *
     * @param clippedToBounds
     */
    public void setClippedToBounds(boolean clippedToBounds) {
        // mPath is rebuilt only in onSizeChanged, so turning clipping on after layout has no path
        // to apply until the view's size changes again.
        this.IsClippedToBounds = clippedToBounds;
    }

    /**
     * Recorta o botão pelo tamanho do mesmo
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
        // Only stores the value; the gradient direction changes when the background is next
        // rebuilt.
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
     * Rebuilds the background from the current ColorsList and every other stored setting. Call it
     * after the setters that only store a value, such as setBorderWidth or setCornerRadius.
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

        // With no colors, a transparent two-stop fill is still built when a border or rounded
        // corners must be drawn. With neither, the method returns before replacing the background
        // or calling AtualizaLayout.
        if (Utils.StringEmpty(this.ColorsList)) {
            if (this.BorderWidth > 0 || this.CornerRadius > 0) {
                colors = new int[]{
                        Color.parseColor("#00000000"),
                        Color.parseColor("#00000000")
                };
            } else {
                return;
            }
        } else {
            String[] splitt = ColorsList.split(",");
            // A single color fills both gradient stops, giving a flat fill; for example "#FF0000"
            // becomes {red, red}.
            if (splitt.length == 1) {
                colors = new int[2];
                // The exact string #010101 is mapped to fully transparent instead of being parsed.
                // Any other entry goes through Color.parseColor, which throws on an unrecognized
                // format.
                if (splitt[0].equals("#010101")) {
                    colors[0] = Color.parseColor("#00000000");
                    colors[1] = Color.parseColor("#00000000");
                } else {
                    colors[0] = Color.parseColor(splitt[0]);
                    colors[1] = Color.parseColor(splitt[0]);
                }
            } else {
                // Several entries give one gradient stop each, in order; for example
                // "#FF0000,#0000FF" with ToRight runs from red at the left edge to blue at the
                // right.
                colors = new int[splitt.length];
                int index = -1;
                for (String item : splitt) {
                    index += 1;

                    if (item.equals("#010101")) {
                        colors[index] = Color.parseColor("#00000000");
                    } else {
                        colors[index] = Color.parseColor(item);
                    }
                }
            }
        }

        // TOP_BOTTOM is the default and is also what ToBottom produces, since no line below maps
        // ToBottom.
        Orientation g = Orientation.TOP_BOTTOM;

        // Each line replaces g only when its mode matches, so at most one of them changes it. For
        // example, ToTopRight yields BL_TR, running from the bottom-left corner to the top-right
        // one.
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
            // stroke, and 1 dp at density 1.5 gives 1 px.
            int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BorderWidth, getResources().getDisplayMetrics());
            shape.setStroke(border, BorderColor);
        }

        // Applied even when CornerRadius is 0, which leaves square corners.
        int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CornerRadius, getResources().getDisplayMetrics());
        shape.setCornerRadius(radius);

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

        // Skipped while criando is true; otherwise it invalidates and requests layout so the new
        // background is shown.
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

        // The listener runs on every size change, even when clipping is off.
        if (OnSizeChanged != null) {
            OnSizeChanged.onChanged(w, h);
        }

        if (!IsClippedToBounds) {
            return;
        }

        // Only rounded corners produce a path; with CornerRadius at 0, mPath is neither built nor
        // replaced here.
        if (CornerRadius > 0) {
            int maxrad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CornerRadius, getResources().getDisplayMetrics());
            int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BorderWidth, getResources().getDisplayMetrics());

            // Inset by the border width so content is clipped inside the stroke; for example
            // w=200, h=100 with a 2 px border gives the rect (2,2)-(198,98).
            RectF rec = new RectF(border, border, w - border, h - border);
            mPath = new Path();
            mPath.addRoundRect(rec, maxrad, maxrad, Path.Direction.CW);
            mPath.close();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is applied before super.onDraw, so the content drawn there stays inside
        // mPath.
        if (IsClippedToBounds && CornerRadius > 0 && mPath != null) {
            canvas.clipPath(mPath);
        }

        super.onDraw(canvas);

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
