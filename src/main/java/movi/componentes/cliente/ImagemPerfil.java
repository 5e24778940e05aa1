package movi.componentes.cliente;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Utils;

/**
 * Profile picture of tamanhoDp x tamanhoDp, round when circular. content already carries
 * LinearLayout.LayoutParams, so callers can adjust gravity and margins before adding it; the
 * picture itself is set on image (or loaded from url when one is given).
 */
public class ImagemPerfil {
    public View content;
    public ImageView image;

    /** idArquivo is kept as the content's tag; no caller loads a picture by file id. */
    public ImagemPerfil(Aplicacao app, String url, int idArquivo, int tamanhoDp, boolean circular) {
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_imagem_perfil, null);
        int tamanho = app.ut.UnitDPtoInt(tamanhoDp);
        // Width and height are the same pixel size, so the picture is square.
        content.setLayoutParams(new LinearLayout.LayoutParams(tamanho, tamanho));
        content.setTag(idArquivo);

        ImageView circularView = content.findViewById(R.id.imgPerfilCircular);
        ImageView quadradaView = content.findViewById(R.id.imgPerfilQuadrada);
        // Both views are in the layout; only the chosen one is visible and exposed as image.
        image = circular ? circularView : quadradaView;
        circularView.setVisibility(circular ? View.VISIBLE : View.GONE);
        quadradaView.setVisibility(circular ? View.GONE : View.VISIBLE);

        // Without a URL the picture stays empty until the caller sets one.
        if (!Utils.StringEmpty(url)) {
            // dontAnimate shows the picture without Glide's fade, and a failed load shows the
            // default user icon.
            Glide.with(app.ctx).load(url).dontAnimate().error(R.drawable.ic_user_2).into(image);
        }
    }
}
