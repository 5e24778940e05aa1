/*
 * Fills a RecyclerView from a mixed list: Date entries become title rows showing the day, and File
 * entries become image thumbnails loaded through Glide. getItemViewType picks the view type from
 * each entry's runtime class, and both onCreateViewHolder and onBindViewHolder branch on that
 * type. The list should therefore hold only Date and File values. Tapping a thumbnail passes its
 * File and an empty string to the OnImageSelected callback.
 */
package movi.componentes.objetos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;

public class adpImportaImagem extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must be assigned before any thumbnail is tapped, because the click handler calls it
     * directly.
     */
    public Constantes.OnBtnOk OnImageSelected;

    private ArrayList<Object> itens;
    private Aplicacao app;
    private RequestManager glide;

    public adpImportaImagem(RequestManager glide, Aplicacao app, ArrayList<Object> itens) {
        this.glide = glide;
        this.app = app;
        this.itens = itens;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemview;

        if (viewType == 0) {
            itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_importa_imagem_galeria_titulo, parent, false);
            return new ViewHolderTitulo(itemview);
        } else {
            itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_importa_imagem_galeria_item, parent, false);
            return new ViewHolderItem(itemview);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            ViewHolderTitulo hold = (ViewHolderTitulo) holder;

            // The title uses only the day part of the date, formatted as day/month/year.
            Date d = (Date) itens.get(position);
            hold.lblTitulo.setText(app.ut.dateToString(d, "dd/MM/yyyy"));
        } else {
            ViewHolderItem hold = (ViewHolderItem) holder;

            hold.imagem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's position at click time rather than the bound position, so
                    // the File still matches the row after items shift.
                    OnImageSelected.onSelected((File) itens.get(holder.getAdapterPosition()), "");
                }
            });

            // Each thumbnail is center-cropped and decoded at 200x200 pixels, whatever the size of
            // the source file.
            RequestOptions ro = new RequestOptions().centerCrop().override(200, 200);
            glide.load((File) itens.get(position)).apply(ro).into(hold.imagem);
        }
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);

        // Type 0 is a date heading and type 1 is an image. Any other class also gets type 1, and
        // would then be cast to File when bound.
        if (itens.get(position) instanceof Date)
            return 0;
        else
            return 1;
    }

    @Override
    public int getItemCount() {
        return itens.size();
    }

    public static class ViewHolderTitulo extends RecyclerView.ViewHolder {

        public TextView lblTitulo;

        ViewHolderTitulo(View v) {
            super(v);
            lblTitulo = (TextView) v.findViewById(R.id.lblTitulo);
        }
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        public ImageView imagem;

        ViewHolderItem(View v) {
            super(v);
            imagem = (ImageView) v.findViewById(R.id.imagem);
        }
    }
}
