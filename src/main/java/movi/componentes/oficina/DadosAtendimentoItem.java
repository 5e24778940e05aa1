/*
 * Renders one service-record entry as a view: a status icon, a title, an optional icon, a public
 * note, an embedded base64 image with a caption, a large text line, action buttons and a
 * horizontal strip of attachments. The constructor fills every section once. Each section is shown
 * only when the record has data for it. Button taps go through app.ValidClick and then to the
 * OnBtnok callback. Attachment taps come back from the list adapter into Item_OnTapTapped, which
 * either opens the file's URL or opens a slider over the image-like files.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.objetos.ExtendedImageButton;
import movi.componentes.objetos.ImageSlider;

public class DadosAtendimentoItem {

    /**
     * Root of the inflated item layout. The constructor fills it completely, and nothing in this
     * class adds it to a parent.
     */
    public View content;
    /**
     * Glide manager supplied by the caller, used for the status icon, the optional icon and every
     * button icon.
     */
    private RequestManager glide;
    private Aplicacao app;
    private Geral.TBuscaDadosAtendimentoResultadoRegistro registro;

    private LinearLayout slBotoes;
    /**
     * Receives the TBotao of a clicked button. It must be assigned before any button is tapped,
     * because the click handler calls it without a null check.
     */
    public Constantes.OnBtnOk OnBtnok;

    /**
     * Empty strings and null or empty arrays collapse the matching view with GONE, so an absent
     * section takes no space in the layout.
     */
    public DadosAtendimentoItem(final Aplicacao app, Geral.TBuscaDadosAtendimentoResultadoRegistro registro, RequestManager glide) {

        this.app = app;
        this.registro = registro;
        this.glide = glide;

        LayoutInflater inflater = ((Activity) app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_dados_atendimento_item, null);

        LinearLayout slParent = (LinearLayout) content.findViewById(R.id.slParent);
        slParent.setBackgroundColor(0);

        slBotoes = (LinearLayout) content.findViewById(R.id.slBotoes);
        // Cleared so that only the buttons from this record's Botoes array appear.
        slBotoes.removeAllViews();

        ImageView imgStatus = (ImageView) content.findViewById(R.id.imgStatus);
        // The status icon is loaded with no emptiness check, unlike UrlIcone below.
        glide.load(this.registro.UrlIconeStatus).into(imgStatus);

        TextView lblTitulo = (TextView) content.findViewById(R.id.lblTitulo);
        lblTitulo.setText(this.registro.Titulo);

        ImageView imgIcon = (ImageView) content.findViewById(R.id.imgIcon);

        if (!Utils.StringEmpty(this.registro.UrlIcone)) {
            imgIcon.setVisibility(View.VISIBLE);
            glide.load(this.registro.UrlIcone).into(imgIcon);
        } else {
            imgIcon.setVisibility(View.GONE);
        }

        TextView lblObservacaoPublica = (TextView) content.findViewById(R.id.lblObservacaoPublica);
        lblObservacaoPublica.setText(this.registro.ObservacaoPublica);

        if (Utils.StringEmpty(this.registro.ObservacaoPublica))
            lblObservacaoPublica.setVisibility(View.GONE);
        else
            lblObservacaoPublica.setVisibility(View.VISIBLE);

        View panelImagem = content.findViewById(R.id.panelImagem);

        if (!Utils.StringEmpty(this.registro.ImagemBase64)) {
            panelImagem.setVisibility(View.VISIBLE);

            ImageView imgBase64 = (ImageView) content.findViewById(R.id.imgBase64);

            byte[] manyBytes;
            // Flag 0 is Base64.DEFAULT. The decoded bytes must be in an image format that
            // BitmapFactory can read.
            manyBytes = Base64.decode(this.registro.ImagemBase64, 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(manyBytes, 0, manyBytes.length);

            imgBase64.setImageDrawable(new BitmapDrawable(app.ctx.getResources(), bitmap));

            TextView lblLegendaImagem = (TextView) content.findViewById(R.id.lblLegendaImagem);
            lblLegendaImagem.setText(this.registro.LegendaImagem);

            if (Utils.StringEmpty(this.registro.LegendaImagem))
                lblLegendaImagem.setVisibility(View.GONE);
            else
                lblLegendaImagem.setVisibility(View.VISIBLE);

        } else {
            panelImagem.setVisibility(View.GONE);
        }

        TextView lblTextoGrande = (TextView) content.findViewById(R.id.lblTextoGrande);
        lblTextoGrande.setText(this.registro.LinhaTextoGrande);

        if (Utils.StringEmpty(this.registro.LinhaTextoGrande))
            lblTextoGrande.setVisibility(View.GONE);
        else
            lblTextoGrande.setVisibility(View.VISIBLE);

        View panelBotoes = (View) content.findViewById(R.id.panelBotoes);

        if (this.registro.Botoes != null && this.registro.Botoes.length > 0) {

            panelBotoes.setVisibility(View.VISIBLE);

            // Buttons are appended to slBotoes in array order.
            for (Geral.TBotao btn : this.registro.Botoes) {
                AdicionaBotao(btn.CorFundo, btn.BorderWidth, btn.CorTexto, btn.TextSize, btn.Texto, btn, btn.IconeSrc, btn.IconSize, btn.Largura, btn.IconTintColor, btn.OrientacaoVertical);
            }

        } else {
            panelBotoes.setVisibility(View.GONE);
        }

        RecyclerView listaArquivos = (RecyclerView) content.findViewById(R.id.listaArquivos);

        if (this.registro.Arquivos != null && this.registro.Arquivos.length > 0) {
            listaArquivos.setVisibility(View.VISIBLE);
            listaArquivos.setLayoutManager(new LinearLayoutManager(app.ctx, LinearLayoutManager.HORIZONTAL, false));

            // The adapter gets its own Glide manager from the context instead of the one passed
            // in. Taps come back through OnTapTapped carrying the tapped TArquivo.
            adpDadosAtendimentoItemArquivos adapterArquivos = new adpDadosAtendimentoItemArquivos(app, Glide.with(app.ctx), this.registro.Arquivos);

            adapterArquivos.OnTapTapped = new Constantes.DataSelectedObject() {
                @Override
                public void onSelected(Object obj, String Value) {
                    Geral.TArquivo arquivo = (Geral.TArquivo) obj;
                    Item_OnTapTapped(arquivo);
                }
            };

            listaArquivos.setAdapter(adapterArquivos);
        } else {
            listaArquivos.setVisibility(View.GONE);
        }
    }

    /**
     * Files of type W, X or F are opened by URL. Any other type opens the image slider over every
     * non-W/X/F file of the record, positioned on the tapped one.
     */
    private void Item_OnTapTapped(Geral.TArquivo arquivo) {

        if (!arquivo.Tipo.equals("W") && !arquivo.Tipo.equals("X") && !arquivo.Tipo.equals("F")) {
            ArrayList<String> arrUrls = new ArrayList<String>();

            // position of the tapped file among the files shown in the slider
            int pos = -1;
            // Example: with files A, B(W), C and D, tapping D makes A give pos 0, skips B, makes C
            // give 1, and makes D give 2 and stop counting. The URLs A, C and D are all collected,
            // so the slider opens on D at index 2.
            boolean atePos = true;
            for (Geral.TArquivo item : registro.Arquivos) {
                if (item.Tipo.equals("W") || item.Tipo.equals("X") || item.Tipo.equals("F"))
                    continue;

                if (atePos) {
                    pos++;

                    if (item.Id == arquivo.Id)
                        atePos = false;
                }

                // URLs keep being collected after the match, so the slider can page past the
                // tapped file.
                arrUrls.add(item.Url);
            }

            new ImageSlider(app, arrUrls, pos, true).Show();

        } else {
            app.ut.OpenUrl(arquivo.Url);
        }
    }

    /**
     * Builds one ExtendedImageButton from a TBotao's fields, styles it and appends it to slBotoes
     * with the computed layout params.
     */
    private void AdicionaBotao(String corFundo, int borderWidth, String corTexto, int textSize, String Texto, Geral.TBotao TagObject, String IconeSrc, int IconSize, int Largura, String IconTintColor, boolean OrientacaoVertical) {

        // A tint of 0 is used when IconTintColor is empty. A non-empty value must be a string that
        // Color.parseColor accepts, or it throws IllegalArgumentException.
        int IconeTint = 0;

        if (!Utils.StringEmpty(IconTintColor))
            IconeTint = Color.parseColor(IconTintColor);

        LinearLayout.LayoutParams launchParameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Largura is in dp: for example, 80 becomes UnitDPtoInt(80) pixels, while 0 or less keeps
        // wrap_content.
        if (Largura > 0)
            launchParameters = new LinearLayout.LayoutParams(app.ut.UnitDPtoInt(Largura), LinearLayout.LayoutParams.WRAP_CONTENT);

        // A 10 dp right margin separates consecutive buttons.
        launchParameters.setMargins(0, 0, app.ut.UnitDPtoInt(10), 0);

        launchParameters.gravity = Gravity.CENTER_VERTICAL;

        // corTexto is parsed with no emptiness check, so every button needs a valid colour string.
        ExtendedImageButton btnBotao = new ExtendedImageButton(app.ctx, IconeTint, Color.parseColor(corTexto), IconSize, Texto, 0, textSize);

        // Vertical orientation stacks the icon, centred, above the label, with 5 dp around the
        // label except below it.
        if (OrientacaoVertical) {
            LinearLayout.LayoutParams imgLayout = (LinearLayout.LayoutParams) btnBotao.image.getLayoutParams();
            imgLayout.gravity = Gravity.CENTER_HORIZONTAL;
            imgLayout.setMargins(0, 0, 0, 0);

            LinearLayout.LayoutParams textLayout = (LinearLayout.LayoutParams) btnBotao.label.getLayoutParams();
            textLayout.setMargins(app.ut.UnitDPtoInt(5), app.ut.UnitDPtoInt(5), app.ut.UnitDPtoInt(5), 0);

            btnBotao.contentLayout.setOrientation(LinearLayout.VERTICAL);
        }

        // Text-only buttons get 20 dp padding on every side. With an icon, the top and bottom
        // padding drop to 15 dp, and vertical buttons get no side padding.
        if (Utils.StringEmpty(IconeSrc)) {
            btnBotao.image.setVisibility(View.GONE);
            btnBotao.setPadding(app.ut.UnitDPtoInt(20), app.ut.UnitDPtoInt(20), app.ut.UnitDPtoInt(20), app.ut.UnitDPtoInt(20));
        } else {
            btnBotao.image.setVisibility(View.VISIBLE);

            if (OrientacaoVertical)
                btnBotao.setPadding(0, app.ut.UnitDPtoInt(15), 0, app.ut.UnitDPtoInt(15));
            else
                btnBotao.setPadding(app.ut.UnitDPtoInt(20), app.ut.UnitDPtoInt(15), app.ut.UnitDPtoInt(20), app.ut.UnitDPtoInt(15));

            glide.load(IconeSrc).into(btnBotao.image);
        }

        // The tag carries the TBotao, so the shared click handler can read Acao and pass the
        // record on.
        btnBotao.setTag(TagObject);

        // The border is always white and is drawn only when borderWidth is positive.
        if (!Utils.StringEmpty("#FFFFFF") && borderWidth > 0) {
            btnBotao.setBorderColor(Color.parseColor("#FFFFFF"));
            btnBotao.setBorderWidth(borderWidth);
        }

        btnBotao.setCornerRadius(5);

        btnBotao.setColorsList(corFundo);

        btnBotao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Geral.TBotao btn = (Geral.TBotao) view.getTag();

                // ValidClick is keyed by the button's Acao; when it rejects the click, nothing is
                // reported.
                if (!app.ValidClick(btn.Acao))
                    return;

                OnBtnok.onSelected(btn, "");
            }
        });

        btnBotao.AtualizaLayout();

        slBotoes.addView(btnBotao, launchParameters);
    }
}
