package movi.componentes.objetos;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;

import java.util.Arrays;

import componentes.R;

/**
 * Botão com ícone e texto sobre um ExtendedLayout (cores, borda e cantos vêm dele). Os setters
 * valem na hora; AtualizaLayout reaplica tudo, inclusive o fundo, depois de setBorderColor,
 * setBorderWidth, setCornerRadius.
 */
public class ExtendedImageButton extends ExtendedLayout {
    /** android:textColor, android:src e android:text, lidos do XML (ordenados para obtainStyledAttributes). */
    private static final int[] ATRIBUTOS = {android.R.attr.textColor, android.R.attr.src, android.R.attr.text};

    public LinearLayout contentLayout;
    public ImageView image;
    public TextView label;

    /**
     * iconTintColor 0 means no tint, which is what the XML constructor leaves.
     */
    private int iconTintColor, textColor, iconSizeDp = 24, textSizeSp = 16;
    private String text = "";

    public ExtendedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fallback when the XML gives no android:textColor.
        textColor = ContextCompat.getColor(context, R.color.botao_acao_text_color);
        // Cloned so the constant keeps its order; only the copy is sorted.
        int[] ordem = ATRIBUTOS.clone();
        Arrays.sort(ordem);
        TypedArray a = context.obtainStyledAttributes(attrs, ordem);
        // TypedArray indices follow the sorted array. binarySearch therefore gives each
        // attribute's index rather than its place in ATRIBUTOS.
        textColor = a.getColor(Arrays.binarySearch(ordem, android.R.attr.textColor), textColor);
        int iconRes = a.getResourceId(Arrays.binarySearch(ordem, android.R.attr.src), 0);
        CharSequence t = a.getText(Arrays.binarySearch(ordem, android.R.attr.text));
        // All values are read before recycling; the TypedArray must not be used after this.
        a.recycle();
        text = t == null ? "" : t.toString();
        Monta();
        // Sem ícone no XML a imagem fica escondida até setIconSource.
        if (!DefineIcone(iconRes)) image.setVisibility(View.GONE);
    }

    /**
     * @param iconTintColor 0 = sem tingimento
     * @param iconRes       drawable do ícone; 0 ou um id que não é drawable é ignorado (a imagem
     *                      fica vazia, visível, para o chamador esconder ou carregar outra)
     */
    public ExtendedImageButton(Context context, int iconTintColor, int textColor, int iconSizeDp, String text, int iconRes, int textSizeSp) {
        super(context);
        this.iconTintColor = iconTintColor;
        this.textColor = textColor;
        this.iconSizeDp = iconSizeDp;
        this.textSizeSp = textSizeSp;
        this.text = text == null ? "" : text;
        Monta();
        DefineIcone(iconRes);
    }

    private void Monta() {
        setGravity(Gravity.CENTER);
        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(Gravity.CENTER);

        image = new ImageView(getContext());
        // Icon size in pixels, e.g. 24dp at density 3 is 72px.
        LinearLayout.LayoutParams lpImagem = new LinearLayout.LayoutParams(Px(iconSizeDp), Px(iconSizeDp));
        lpImagem.gravity = Gravity.CENTER_VERTICAL;
        lpImagem.setMargins(0, 0, Px(8), 0);
        contentLayout.addView(image, lpImagem);

        label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpTexto = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpTexto.gravity = Gravity.CENTER_VERTICAL;
        contentLayout.addView(label, lpTexto);
        try {
            // The bold font is looked up by the name in NOME_FONTE_BOLD. If it is not found, the
            // default typeface stays.
            int idFonte = getResources().getIdentifier(getContext().getString(R.string.NOME_FONTE_BOLD), "font", getContext().getPackageName());
            if (idFonte != 0) label.setTypeface(ResourcesCompat.getFont(getContext(), idFonte));
        } catch (Resources.NotFoundException ignored) {
        }

        addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AplicaTexto();
        AplicaTint();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        label.setText(this.text);
    }

    public void setTextColor(int color) {
        textColor = color;
        label.setTextColor(color);
    }

    /**
     * 0 remove o tingimento.
     */
    public void setIconTintColor(int color) {
        iconTintColor = color;
        AplicaTint();
    }

    /**
     * Mostra o ícone; 0 ou um id que não é drawable esconde a imagem.
     */
    public void setIconSource(int drawableRes) {
        image.setVisibility(DefineIcone(drawableRes) ? View.VISIBLE : View.GONE);
    }

    /**
     * Reaplica texto, cores, tamanho do ícone e o fundo (ExtendedLayout.ForceLayout). Não mexe
     * na visibilidade nem nas margens definidas pelo chamador.
     */
    public void AtualizaLayout() {
        AplicaTexto();
        AplicaTint();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
        lp.width = Px(iconSizeDp);
        lp.height = Px(iconSizeDp);
        image.setLayoutParams(lp);
        ForceLayout();
    }

    private void AplicaTexto() {
        label.setText(text);
        label.setTextColor(textColor);
        int ajuste = 0;
        try {
            // AJUSTE_FONTE_BOLD is added to the size, so "2" with 16 gives 18sp. A missing or
            // non-numeric value leaves 0.
            ajuste = Integer.parseInt(getContext().getString(R.string.AJUSTE_FONTE_BOLD).trim());
        } catch (RuntimeException ignored) {
        }
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp + ajuste);
    }

    private void AplicaTint() {
        // A null tint list clears any earlier tint.
        ImageViewCompat.setImageTintList(image, iconTintColor == 0 ? null : ColorStateList.valueOf(iconTintColor));
    }

    /**
     * Põe o drawable na imagem se o id for mesmo um drawable (ou mipmap); devolve se pôs.
     */
    private boolean DefineIcone(int res) {
        if (res == 0) return false;
        try {
            // Throws NotFoundException for an unknown id, which is handled below as false.
            String tipo = getResources().getResourceTypeName(res);
            if (!tipo.equals("drawable") && !tipo.equals("mipmap")) return false;
            image.setImageResource(res);
            return true;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    private int Px(int dp) {
        // Rounded to the nearest pixel, e.g. 8dp at density 1.5 is 12px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
