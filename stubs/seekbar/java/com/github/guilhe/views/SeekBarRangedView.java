/*
 * STAND-IN for the library com.github.guilhe "seekbar-ranged-view" (its Java 1.x API), which no
 * registry serves here. Written from its one caller, movi.componentes.veiculo.EstoqueFiltro, with
 * only the members that caller uses: a two-thumb range slider drawn on a Canvas, its range fixed
 * by the constructor, the thumbs clamped so they never cross and, with steps enabled, snapping to
 * the given step values while dragged. As in the library, onChanging is called while a thumb is
 * dragged and onChanged when the drag ends or a value is set in code (the caller's -/+ and reset
 * buttons rely on that; it ignores the calls made while it rebuilds the sliders).
 */
package com.github.guilhe.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SeekBarRangedView extends View {

    public interface OnSeekBarRangedChangeListener {
        /** The drag ended (finger lifted) with these values. */
        void onChanged(SeekBarRangedView view, float minValue, float maxValue);

        /** A thumb is being dragged. */
        void onChanging(SeekBarRangedView view, float minValue, float maxValue);
    }

    private static final int NENHUM = 0, POLEGAR_MIN = 1, POLEGAR_MAX = 2;

    private final float minValue, maxValue;
    /** Kept exactly as set: the caller compares them with the range ends using ==. */
    private float selectedMin, selectedMax;
    private Drawable thumb;
    private int trackColor = Color.parseColor("#808080");
    private int progressColor = Color.parseColor("#347AB1");
    private float trackHeight, progressHeight;
    private boolean porPassos;
    private final List<Float> passos = new ArrayList<>();
    private OnSeekBarRangedChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int arrastando = NENHUM;

    public SeekBarRangedView(Context context, float min, float max) {
        super(context);
        minValue = Math.min(min, max);
        maxValue = Math.max(min, max);
        selectedMin = minValue;
        selectedMax = maxValue;
        trackHeight = dp(4);
        progressHeight = dp(4);
        setClickable(true);
    }

    public void setOnSeekBarRangedChangeListener(OnSeekBarRangedChangeListener l) {
        listener = l;
    }

    public void setThumbNormalImageResource(int drawableRes) {
        thumb = getContext().getDrawable(drawableRes);
        requestLayout();
        invalidate();
    }

    /** As in the library: the colour of the track (the unselected bar), not of the view's background. */
    @Override
    public void setBackgroundColor(int color) {
        trackColor = color;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setBackgroundHeight(float px) {
        trackHeight = px;
        requestLayout();
        invalidate();
    }

    public void setProgressHeight(float px) {
        progressHeight = px;
        requestLayout();
        invalidate();
    }

    public void enableProgressBySteps(boolean enable) {
        porPassos = enable;
    }

    /** Absolute values (not percentages) a dragged thumb snaps to; the range ends stay reachable. */
    public void setProgressSteps(List<Float> steps) {
        passos.clear();
        if (steps != null) passos.addAll(steps);
        Collections.sort(passos);
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getSelectedMinValue() {
        return selectedMin;
    }

    public float getSelectedMaxValue() {
        return selectedMax;
    }

    /** Clamped between the range start and the other thumb. */
    public void setSelectedMinValue(float value) {
        ajustaMin(value);
        if (listener != null) listener.onChanged(this, selectedMin, selectedMax);
    }

    /** Clamped between the other thumb and the range end. */
    public void setSelectedMaxValue(float value) {
        ajustaMax(value);
        if (listener != null) listener.onChanged(this, selectedMin, selectedMax);
    }

    private void ajustaMin(float value) {
        selectedMin = Math.max(minValue, Math.min(value, selectedMax));
        invalidate();
    }

    private void ajustaMax(float value) {
        selectedMax = Math.min(maxValue, Math.max(value, selectedMin));
        invalidate();
    }

    // ------------------------------------------------------------------ drawing

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    private int larguraPolegar() {
        return thumb != null && thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() : (int) dp(24);
    }

    private int alturaPolegar() {
        return thumb != null && thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() : (int) dp(24);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int altura = (int) Math.ceil(Math.max(alturaPolegar(), Math.max(trackHeight, progressHeight))) + getPaddingTop() + getPaddingBottom();
        int largura = larguraPolegar() * 4 + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(largura, widthMeasureSpec), resolveSize(altura, heightMeasureSpec));
    }

    private float inicioTrilho() {
        return getPaddingLeft() + larguraPolegar() / 2f;
    }

    private float fimTrilho() {
        return getWidth() - getPaddingRight() - larguraPolegar() / 2f;
    }

    private float valorParaX(float valor) {
        float fracao = maxValue == minValue ? 0 : (valor - minValue) / (maxValue - minValue);
        return inicioTrilho() + fracao * (fimTrilho() - inicioTrilho());
    }

    private float xParaValor(float x) {
        float largura = fimTrilho() - inicioTrilho();
        float fracao = largura <= 0 ? 0 : (x - inicioTrilho()) / largura;
        fracao = Math.max(0, Math.min(1, fracao));
        return minValue + fracao * (maxValue - minValue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float xMin = valorParaX(selectedMin), xMax = valorParaX(selectedMax);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(trackColor);
        rect.set(inicioTrilho(), cy - trackHeight / 2, fimTrilho(), cy + trackHeight / 2);
        canvas.drawRoundRect(rect, trackHeight / 2, trackHeight / 2, paint);

        paint.setColor(progressColor);
        rect.set(xMin, cy - progressHeight / 2, xMax, cy + progressHeight / 2);
        canvas.drawRect(rect, paint);

        desenhaPolegar(canvas, xMin, cy);
        desenhaPolegar(canvas, xMax, cy);
    }

    private void desenhaPolegar(Canvas canvas, float cx, float cy) {
        int w = larguraPolegar(), h = alturaPolegar();
        if (thumb != null) {
            thumb.setBounds((int) (cx - w / 2f), (int) (cy - h / 2f), (int) (cx + w / 2f), (int) (cy + h / 2f));
            thumb.draw(canvas);
        } else {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, w / 2f, paint);
            paint.setColor(progressColor);
            canvas.drawCircle(cx, cy, w / 2f - dp(3), paint);
        }
    }

    // ------------------------------------------------------------------ touch

    /** The nearest of the range ends and the steps, when steps are enabled. */
    private float ajustaPasso(float valor) {
        if (!porPassos || passos.isEmpty()) return valor;
        float melhor = minValue;
        for (float candidato : passos)
            if (candidato >= minValue && candidato <= maxValue && Math.abs(candidato - valor) < Math.abs(melhor - valor)) melhor = candidato;
        if (Math.abs(maxValue - valor) < Math.abs(melhor - valor)) melhor = maxValue;
        return melhor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float dMin = Math.abs(x - valorParaX(selectedMin)), dMax = Math.abs(x - valorParaX(selectedMax));
                // With both thumbs on the same spot, the side of the touch decides which one moves.
                if (dMin == dMax) arrastando = x < valorParaX(selectedMin) || selectedMax == maxValue ? POLEGAR_MIN : POLEGAR_MAX;
                else arrastando = dMin < dMax ? POLEGAR_MIN : POLEGAR_MAX;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                move(x);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (arrastando == NENHUM) return false;
                move(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (arrastando == NENHUM) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    move(x);
                    performClick();
                }
                arrastando = NENHUM;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onChanged(this, selectedMin, selectedMax);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void move(float x) {
        float valor = ajustaPasso(xParaValor(x));
        if (arrastando == POLEGAR_MIN) ajustaMin(valor);
        else ajustaMax(valor);
        if (listener != null) listener.onChanging(this, selectedMin, selectedMax);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
