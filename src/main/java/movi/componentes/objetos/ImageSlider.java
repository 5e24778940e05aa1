/*
 * Opens a full-screen, swipeable StfalconImageViewer over a list of image URLs, starting at a
 * given position. An overlay on top holds optional page dots, a share button and a progress
 * overlay. visibleIndex tracks the image on screen: the change listener updates it and the dots,
 * and share downloads that URL to a file with a random name and passes it to the system share
 * chooser through FileProvider.
 */
package movi.componentes.objetos;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.Glide;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import componentes.R;

import java.io.File;
import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Geral;

public class ImageSlider {

    //region Variáveis
    private Aplicacao app;
    private ArrayList<String> lUrl;
    private int pos;
    private boolean showBullets;
    /**
     * Created in Show, before the overlay and its share button can be tapped.
     */
    private View progress;
    /**
     * One dot per URL, indexed like the viewer's pages; it is only built when dots are shown.
     */
    private ImageView[] dotsList;
    /**
     * Starts at the given position and then follows each page change; share reads it to pick the
     * URL.
     */
    private int visibleIndex = 0;
    //endregion

    public ImageSlider(Aplicacao aplicacao, ArrayList<String> l, int position, boolean showBulletsPar) {

        app = aplicacao;
        lUrl = l;
        pos = position;
        showBullets = showBulletsPar;
        // The position is expected to be a valid index in the list, since it selects both the
        // first page and the first highlighted dot.
        visibleIndex = pos;
    }

    public void Show() {

        RelativeLayout relativeLayout;
        relativeLayout  = new RelativeLayout(app.ctx);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(rlp);

        // Dots need at least two images. Overwriting the flag also makes the change listener skip
        // the dots, which are never built in that case.
        if(showBullets) {
            showBullets = lUrl.size() > 1;
        }

        if(showBullets) {

            // Linear Bullets
            LinearLayout linearBullets = new LinearLayout(app.ctx);
            linearBullets.setOrientation(LinearLayout.HORIZONTAL);
            linearBullets.setPadding(0, 0, 0, app.ut.UnitDPtoInt(8));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayout.addView(linearBullets, layoutParams);

            // dot List
            dotsList = new ImageView[lUrl.size()];
            for (int i = 0; i < lUrl.size(); i++) {
                ImageView dots = new ImageView(app.ctx);
                if(i == visibleIndex) {
                    dots.setImageResource(R.drawable.dot_selected);
                } else {
                    dots.setImageResource(R.drawable.dot_unselected);
                }

                // Each dot is a 10 dp square with 2 dp on each side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(app.ut.UnitDPtoInt(10), app.ut.UnitDPtoInt(10));
                params.setMargins(app.ut.UnitDPtoInt(2), 0, app.ut.UnitDPtoInt(2), 0);
                linearBullets.addView(dots, params);
                dotsList[i] = dots;
            }
        }

        ImageView imgShare = new ImageView(app.ctx);
        ImageViewCompat.setImageTintList(imgShare, ColorStateList.valueOf(app.ctx.getResources().getColor(R.color.colorWhite)));
        imgShare.setImageResource(R.drawable.ic_share_2);
        imgShare.setPadding(app.ut.UnitDPtoInt(10), app.ut.UnitDPtoInt(10), app.ut.UnitDPtoInt(10), app.ut.UnitDPtoInt(5));
        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!app.ValidClick("share")) return;

                progress.setVisibility(View.VISIBLE);

                //region Executa em uma thread para paralelizar tarefa
                new Thread(new Runnable() {
                    public void run() {

                        // The file name comes from GerenateUID, so each share writes a new file
                        // instead of reusing the last one.
                        Geral.TEnviaArquivoResultado pdf = app.DownloadFile(lUrl.get(visibleIndex), app.ut.GerenateUID() + ".jpg");

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {

                                progress.setVisibility(View.GONE);

                                if(pdf.Erro == true) {

                                    app.ut.MensagemAviso(pdf.MensagemErro);

                                } else {

                                    Intent intentShare = new Intent(Intent.ACTION_SEND);
                                    // The read grant and a content URI from FileProvider, with the
                                    // PACKAGE_NAME string as authority, let the receiving app open
                                    // the file. The file must be in a path that provider is set up
                                    // to expose.
                                    intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intentShare.setType("image/jpg");
                                    intentShare.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(app.ctx, app.ctx.getString(R.string.PACKAGE_NAME), new File(pdf.ArquivoUrl)));
                                    intentShare.putExtra(Intent.EXTRA_SUBJECT,"Imagem...");
                                    intentShare.putExtra(Intent.EXTRA_TEXT,"Imagem selecionada...");
                                    app.ctx.startActivity(Intent.createChooser(intentShare, "Compartilhar"));

                                }
                            }
                        });
                    }
                }).start();
                //endregion

            }

        });

        // A 44 x 39 dp button at the bottom corner; ALIGN_PARENT_END keeps it on the trailing side
        // in right-to-left layouts.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(app.ut.UnitDPtoInt(44), app.ut.UnitDPtoInt(39));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        relativeLayout.addView(imgShare, params);

        progress = ((Activity)app.ctx).getLayoutInflater().inflate(R.layout.lay_progress_overlay, null);
        progress.setVisibility(View.GONE);

        // Added last, so when visible it covers the dots and the share button.
        relativeLayout.addView(progress, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        //region Mostra a imagem
        new StfalconImageViewer.Builder<>(app.ctx, lUrl, new ImageLoader<String>() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                Glide.with(app.ctx)
                    .load(url)
                    .thumbnail(Glide.with(app.ctx).load(R.drawable.loading))
                    .into(imageView);
            }
        }).withStartPosition(pos)
        .withImageChangeListener(new OnImageChangeListener() {
            @Override
            public void onImageChange(int Position) {
                // Updated on every swipe, so share always downloads the image on screen; the dots
                // are repainted by position.
                visibleIndex = Position;

                if(showBullets) {
                    for (int i = 0; i < dotsList.length; i++) {
                        if (i == Position) {
                            dotsList[i].setImageResource(R.drawable.dot_selected);
                        } else {
                            dotsList[i].setImageResource(R.drawable.dot_unselected);
                        }
                    }
                }
            }
        }).withOverlayView(relativeLayout)
        .withDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        })

        .show();
        //endregion

    }
}
