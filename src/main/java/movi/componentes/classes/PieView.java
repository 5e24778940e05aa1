package movi.componentes.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Gráfico de rosca: uma fatia por valor, proporcional a valor/soma, a partir do topo no sentido
 * horário. Os textos ficam por conta de quem usa.
 */
public class PieView extends View {
    /** Anel vazio, desenhado quando a soma dos valores é zero. */
    private static final int COR_VAZIO = Color.parseColor("#D6D6D6");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();
    private float[] valores = new float[0];
    private int[] cores = new int[0];

    public PieView(Context context) {
        this(context, null);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * @param values valores das fatias (negativos contam como zero)
     * @param colors cores "#rrggbb" na mesma ordem; faltando ou inválida, a fatia fica cinza
     */
    public void setData(float[] values, String[] colors) {
        // The array is copied, so later changes by the caller don't alter the chart until setData
        // runs again.
        valores = values == null ? new float[0] : values.clone();
        // This has the same length as valores, so onDraw can index cores[i] for every slice.
        cores = new int[valores.length];
        for (int i = 0; i < valores.length; i++) {
            int cor = COR_VAZIO;
            try {
                // Surrounding spaces are trimmed. Text that parseColor rejects throws
                // IllegalArgumentException, and the slice keeps the gray color.
                if (colors != null && i < colors.length && colors[i] != null) cor = Color.parseColor(colors[i].trim());
            } catch (IllegalArgumentException ignored) {
            }
            cores[i] = cor;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float diametro = Math.min(w, h);
        if (diametro <= 0) return;

        // A espessura do anel é 1/4 do diâmetro; o traço é centrado na borda, daí o recuo.
        float espessura = diametro / 4f;
        // For a diameter of 200, the ring is 50 thick and r is 75. The stroke then spans radii 50
        // to 100 and stays inside the view.
        float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f, r = (diametro - espessura) / 2f;
        area.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStrokeWidth(espessura);

        float soma = 0;
        for (float v : valores) soma += Math.max(0, v);
        // This also avoids dividing by zero below when every value is zero or negative.
        if (soma <= 0) {
            paint.setColor(COR_VAZIO);
            canvas.drawArc(area, 0, 360, false, paint);
            return;
        }

        // Canvas angles start at three o'clock and run clockwise, so -90 is the top.
        float inicio = -90;
        for (int i = 0; i < valores.length; i++) {
            float angulo = Math.max(0, valores[i]) / soma * 360f;
            // Empty slices draw nothing and don't move the start angle.
            if (angulo <= 0) continue;
            paint.setColor(cores[i]);
            canvas.drawArc(area, inicio, angulo, false, paint);
            inicio += angulo;
        }
    }
}
