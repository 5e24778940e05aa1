package movi.componentes.objetos;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

/**
 * ImageView com cor de tingimento.
 */
public class ExtendedImageView extends AppCompatImageView {

    public ExtendedImageView(Context context) {
        this(context, null);
    }

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pinta a imagem inteira com a cor (SRC_IN). O tint fica na view, então vale também para
     * imagens definidas depois (setImageResource, setImageDrawable, Glide).
     */
    public void setTintColor(int color) {
        // SRC_IN keeps the image's alpha and replaces its color, so transparent areas stay
        // transparent.
        ImageViewCompat.setImageTintMode(this, PorterDuff.Mode.SRC_IN);
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color));
    }
}
