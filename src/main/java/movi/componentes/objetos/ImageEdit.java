/*
 * Builds one file tile from lay_image_edit, adds it to the given LinearLayout, and wires its tap
 * and delete actions. tipo decides the behavior: 3 shows a PDF icon, and a tap downloads the file
 * and opens it; 1 loads the image with Glide, and a tap opens it in ImageSlider; any other value
 * only loads the image. A tap on delete passes idArquivo to the listener that the caller assigns.
 */
package movi.componentes.objetos;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import java.io.File;
import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Geral;

public class ImageEdit {

    //region Variáveis
    private Aplicacao app;
    private String url;
    private long idArquivo;
    /**
     * Kept for reference only; the constructor adds the tile to the Layout_2 parameter directly.
     */
    private LinearLayout layout_2;
    private View imgDelete;
    private ImageView image;
    public View view;
    /**
     * Must be assigned by the caller before the delete button is tapped.
     */
    public ImageEdit.ImageDeleteListner listener;
    private View progress;
    private int tipo;
    //endregion

    public ImageEdit(Aplicacao aplicacao, String Url, long IdArquivo, LinearLayout Layout_2, boolean ajustarTamanho, boolean mostrarBtnExcluir, int tipo) {

        app = aplicacao;
        url = Url;
        idArquivo = IdArquivo;
        layout_2 = Layout_2;
        this.tipo = tipo;
        // Inflated with no parent, so app.ctx must be an Activity.
        view = ((Activity)app.ctx).getLayoutInflater().inflate(R.layout.lay_image_edit, null);

        progress = view.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        imgDelete = view.findViewById(R.id.imgDelete);
        // Only the delete icon is hidden; the click listener on btnDelete is set in both cases.
        if(mostrarBtnExcluir) {
            imgDelete.setVisibility(View.VISIBLE);
        } else {
            imgDelete.setVisibility(View.GONE);
        }

        image = (ImageView) view.findViewById(R.id.image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("visualizar")) return;
                if(tipo == 1) {
                    ArrayList<String> lImagens = new ArrayList<>();
                    lImagens.add(url);
                    // A single-image list starting at 0; ImageSlider turns the dots off itself
                    // when there is only one image.
                    new ImageSlider(app, lImagens, 0, true).Show();
                }

                if(tipo == 3) {
                    Msg_OnPDFOpen(url);
                }
            }
        });

        // Forces a 210 dp square thumbnail; otherwise the size comes from the layout.
        if(ajustarTamanho == true) {
            image.getLayoutParams().height = app.ut.UnitDPtoInt(210);
            image.getLayoutParams().width = app.ut.UnitDPtoInt(210);
        }

        View btnDelete = view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click key includes the file id, so each tile is checked under its own key.
                if(!app.ValidClick("btndelete" + idArquivo)) return;
                app.ut.ToqueFeedback();
                listener.onDeletaImagem(idArquivo);
            }
        });

        Layout_2.addView(view);

        if(tipo == 3) {

            image.setImageResource(R.drawable.ic_pdf);

        } else {

            RequestOptions op = new RequestOptions().centerCrop();

            // centerCrop fills the square, and the loading drawable shows as a thumbnail until the
            // image arrives.
            Glide.with(app.ctx)
                    .load(url)
                    .thumbnail(Glide.with(app.ctx).load(R.drawable.loading))
                    .apply(op)
                    .into(image);

        }
    }

    /**
     * Downloads on a worker thread to the fixed name arquivo.pdf, then shows an error message or
     * opens the file on the main thread. If the screen is finishing when the download ends, the
     * progress overlay is not hidden and nothing is opened.
     */
    private void Msg_OnPDFOpen(String Url) {

        progress.setVisibility(View.VISIBLE);

        //region Baixa o PDF em segundo plano e o abre ao terminar
        new Thread(new Runnable() {
            public void run() {

                Geral.TEnviaArquivoResultado pdf = app.DownloadFile(Url, "arquivo.pdf");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {

                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);

                        if(pdf.Erro == true) {
                            app.ut.MensagemAviso(pdf.MensagemErro);
                        } else {
                            app.VisualizarDocumento("arquivo.pdf", new File(pdf.ArquivoUrl));
                        }
                    }
                });
            }
        }).start();
        //endregion

    }

    public interface ImageDeleteListner {
        void onDeletaImagem(long idArquivo);
    }
}
