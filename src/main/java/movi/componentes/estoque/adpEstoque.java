/*
 * Presents vehicle stock rows from an ERPDataTable as RecyclerView cards and reports taps back
 * through three callbacks. onBindViewHolder reads the row at the given position and fills text,
 * price, mileage and the cover image. It sets the favourite icon by checking listaIdInteresse with
 * a key that depends on consumer or staff access. Staff access also shows situation, code,
 * optionals, location and status icons, while consumer access hides them. Taps on the favourite
 * area, the share area and the card body go to listener, OnShareClicked and itemClick
 * respectively; nothing in this adapter edits the data table or the interest list.
 */
package movi.componentes.estoque;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.objetos.ExtendedImageView;
import movi.componentes.objetos.ExtendedLayout;

public class adpEstoque extends RecyclerView.Adapter<adpEstoque.ViewHolder> {
    private Aplicacao app;
    private RequestManager glide;
    /**
     * Keys of the vehicles marked as of interest: ID_VEICULO values under consumer access and
     * CHAVE_VEICULO values otherwise. A bound card only shows a change after it is rebound.
     */
    public ArrayList<String> listaIdInteresse;
    public ERPDataTable dataTable;
    public Constantes.RowSelectedListener listener;
    public Constantes.RowSelectedListener itemClick;
    public Constantes.RowSelectedListener OnShareClicked;
    /**
     * Decides whether each card's share area is visible. It is applied on every bind, so a change
     * only takes effect when cards are rebound.
     */
    public boolean permiteCompartilharVeiculo = false;

    public adpEstoque(RequestManager glide, ERPDataTable dataTable, Aplicacao app, ArrayList<String> listaIdInteresse, boolean permiteCompartilharVeiculo) {
        this.dataTable = dataTable;
        this.app = app;
        this.glide = glide;
        this.listaIdInteresse = listaIdInteresse;
        this.permiteCompartilharVeiculo = permiteCompartilharVeiculo;
    }

    // Cria nova view (invocada pelo layout manager)
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_estoque_item, parent, false);
        final ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    /**
     * Forwards the tapped row to itemClick with an empty tag, so itemClick must be set before any
     * card body is tapped.
     */
    public void AbrirDadosVeiculo(ERPDataTable.ERPDataRow r) {
        this.itemClick.onRowSelected(r, "");
    }

    // Substitui o conteúdo de uma view (invocada pelo layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The click listeners below are attached on each bind and capture this row, so a recycled
        // holder always reports the row it currently shows.
        final ERPDataTable.ERPDataRow row = this.dataTable.get(position);

        holder.slFavorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("itemfavorito", 300)) return;

                // Membership is checked again at tap time instead of being read from the icon, so
                // it follows the current list even if the card has not been rebound.
                Boolean favorito = false;
                if (app.Configuracoes.AcessoConsumidor) {
                    favorito = adpEstoque.this.listaIdInteresse.contains(row.AsString("ID_VEICULO"));
                } else {
                    favorito = adpEstoque.this.listaIdInteresse.contains(row.AsString("CHAVE_VEICULO"));
                }

                app.ut.ToqueFeedback();

                if (favorito) {
                    listener.onRowSelected(row, "E");
                }
                else {
                    listener.onRowSelected(row, "I");
                }
            }
        });

        // Both branches set visibility so a recycled holder never keeps the previous state. The
        // share listener is still wired while the area is gone.
        if (permiteCompartilharVeiculo) {
            holder.slShare.setVisibility(View.VISIBLE);
        }
        else {
            holder.slShare.setVisibility(View.GONE);
        }

        holder.slShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("itemshare", 1000)) return;

                OnShareClicked.onRowSelected(row, "");
            }
        });

        // Define se o veiculo já tá na lista
        Boolean favorito = false;
        // Same key rule as the tap handler, ID_VEICULO for consumers and CHAVE_VEICULO for staff,
        // so the icon and the tap result agree.
        if (this.app.Configuracoes.AcessoConsumidor) {
            favorito = this.listaIdInteresse.contains(row.AsString("ID_VEICULO"));
        } else {
            favorito = this.listaIdInteresse.contains(row.AsString("CHAVE_VEICULO"));
        }
        if (favorito) {
            holder.imgFavorito.setImageResource(R.drawable.ic_favorite_on_2);
        } else {
            holder.imgFavorito.setImageResource(R.drawable.ic_favorite_off_2);
        }

        holder.ln.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if (!app.ValidClick("ln")) return;

                 AbrirDadosVeiculo(row);
            }
        });

        holder.txtAnoModelo.setText(row.AsString("ANO_FABRICACAO") + "/" + row.AsString("ANO_MODELO"));


        // Empty mileage shows 0 km. Otherwise the value is read as a long, formatted with thousand
        // separators, and followed by the km suffix.
        String km = "0 km";
        if (!Utils.StringEmpty(row.AsString("QUILOMETRAGEM"))) {
            km = this.app.ut.FormatThousandSeparator(row.AsLong("QUILOMETRAGEM")) + " km";
        }

        holder.txtKm.setText(km);
        holder.txtCor.setText(row.AsString("DES_COR"));
        holder.txtDesModelo.setText(row.AsString("DES_MODELO"));
        holder.txtDesFamilia.setText(row.AsString("DES_FAMILIA"));

        // A zero or negative public price shows a consult-price label instead of an amount.
        if (row.AsFloat("PRECO_PUBLICO") <= 0){
            holder.txtPreco.setText("CONSULTE PREÇO");
        }else {
            holder.txtPreco.setText("R$ " + Utils.FormatCurrency(row.AsFloat("PRECO_PUBLICO")));
        }

        holder.txtMarca.setText(row.AsString("NOME_MARCA"));

        // Administrador
        if (this.app.Configuracoes.AcessoConsumidor) {
            // Consumers see none of the staff details. Location and optionals are hidden one by
            // one here because the staff branch toggles them one by one, apart from slAdmin1.
            holder.slAdmin1.setVisibility(View.GONE);
            holder.lblDesLocalizacao.setVisibility(View.GONE);
            holder.lblOpcionais.setVisibility(View.GONE);
        }
        else {
            holder.slAdmin1.setVisibility(View.VISIBLE);
            holder.lblCodigo.setText(row.AsString("LABEL_CODIGO"));
            holder.lblSituacao.setText(row.AsString("LABEL_SITUACAO"));

            // Optionals and location are shown only when their column is not null, and each is
            // hidden otherwise so recycled cards do not keep old text.
            if (!row.IsNull("OPCIONAIS")) {
                holder.lblOpcionais.setVisibility(View.VISIBLE);
                holder.lblOpcionais.setText(row.AsString("OPCIONAIS"));
            }
            else {
                holder.lblOpcionais.setVisibility(View.GONE);
            }

            // The negotiation icon is shown when the vehicle has a proposal or is reserved; SIM is
            // the only value that counts for either column.
            if (row.AsString("TEM_PROPOSTA").equals("SIM") || row.AsString("RESERVADO").equals("SIM")) {
                holder.imgNegociacao.setVisibility(View.VISIBLE);
            }
            else {
                holder.imgNegociacao.setVisibility(View.GONE);
            }

            // Indicadores de estoque no DMS e no App conforme o status do anúncio
            if (row.AsInteger("ID_STATUS_ANUNCIO") <= 1) {
                holder.imgEstoqueDMS.setVisibility(View.VISIBLE);
            } else {
                holder.imgEstoqueDMS.setVisibility(View.GONE);
            }
            // The two status ranges overlap at 1: status 0 shows only the DMS icon, 1 shows both
            // icons, and 2 or more shows only the app icon.
            if (row.AsInteger("ID_STATUS_ANUNCIO") >= 1) {
                holder.imgEstoqueApp.setVisibility(View.VISIBLE);
            } else {
                holder.imgEstoqueApp.setVisibility(View.GONE);
            }
            if (row.AsString("DESPACHANTE_RESTRICAO").equals("SIM")) {
                holder.imgDespachante.setVisibility(View.VISIBLE);
            } else {
                holder.imgDespachante.setVisibility(View.GONE);
            }

            if (!row.IsNull("DES_LOCALIZACAO")) {
                holder.lblDesLocalizacao.setVisibility(View.VISIBLE);
                holder.lblDesLocalizacao.setText(row.AsString("DES_LOCALIZACAO"));
            }
            else {
                holder.lblDesLocalizacao.setVisibility(View.GONE);
            }

        }

        holder.lblNomeFantasia.setText(row.AsString("NOME_FANTASIA"));

        String url = row.AsString("URL_CAPA");
        // With a cover URL, the image loads at 600 by 384 with center crop, and the loading
        // drawable at the same size is shown as a thumbnail while it loads.
        if (!Utils.StringEmpty(url)) {
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(600, 384);

            RequestBuilder<Drawable> thumbnailRequest = this.glide.load(R.drawable.loading).override(600, 384).centerCrop();

            this.glide.load(url)
                    .thumbnail(thumbnailRequest).apply(options).into(holder.imgVeiculo);
        }
        else {
            // Clearing first cancels any load still pending on this recycled ImageView, so that
            // load cannot later replace the no-image drawable.
            this.glide.clear(holder.imgVeiculo);
            holder.imgVeiculo.setImageResource(R.drawable.sem_imagem);
        }

    }

    @Override
    public int getItemCount() {
        // Count follows the table as it is now. If rows change, the adapter has to be notified so
        // the positions passed to onBindViewHolder stay valid.
        return this.dataTable.Count();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ExtendedLayout ln;
        public TextView txtDesModelo;
        public TextView txtAnoModelo;
        public TextView txtKm;
        public TextView txtCor;
        public TextView txtPreco;
        public ImageView imgVeiculo;
        private LinearLayout slFavorito;
        private ImageView imgFavorito;
        public TextView txtMarca;
        public TextView txtDesFamilia;
        private View slAdmin1;
        private TextView lblSituacao;
        private TextView lblOpcionais;
        private ExtendedImageView imgNegociacao;
        private ExtendedImageView imgEstoqueDMS;
        private ExtendedImageView imgEstoqueApp;
        private ExtendedImageView imgDespachante;
        private TextView lblNomeFantasia;
        private TextView lblDesLocalizacao;
        private LinearLayout slShare;
        private TextView lblCodigo;

        public ViewHolder(View v) {
            super(v);

            // Each view is looked up once per cell here, so the layout must define every one of
            // these ids with a view of the cast type.
            this.txtDesModelo   = (TextView)v.findViewById(R.id.layEstoqueItemDesModelo);
            this.txtAnoModelo   = (TextView)v.findViewById(R.id.layEstoqueItemAnoModelo);
            this.txtKm          = (TextView) v.findViewById(R.id.layEstoqueItemKm);
            this.txtCor         = (TextView) v.findViewById(R.id.layEstoqueItemCor);
            this.txtPreco       = (TextView) v.findViewById(R.id.layEstoqueItemPreco);
            this.imgVeiculo     = (ImageView) v.findViewById(R.id.layEstoqueItemImgVeiculo);
            this.ln             = (ExtendedLayout) v.findViewById(R.id.layEstoqueItemLinearLaout);
            this.slFavorito     = (LinearLayout)v.findViewById(R.id.slFavorito);
            this.imgFavorito    = (ImageView)v.findViewById(R.id.imgFavorito);
            this.txtMarca       = (TextView)v.findViewById(R.id.layEstoqueItemNomeMarca);
            this.txtDesFamilia  = (TextView)v.findViewById(R.id.layEstoqueItemDesFamilia);
            this.slAdmin1       = (View)v.findViewById(R.id.slAdmin1);

            this.lblSituacao        = (TextView)v.findViewById(R.id.lblSituacao);
            this.lblOpcionais       = (TextView)v.findViewById(R.id.lblOpcionais);
            this.imgNegociacao      = (ExtendedImageView)v.findViewById(R.id.imgNegociacao);
            this.imgEstoqueDMS      = (ExtendedImageView)v.findViewById(R.id.imgEstoqueDMS);
            this.imgEstoqueApp      = (ExtendedImageView)v.findViewById(R.id.imgEstoqueApp);
            this.imgDespachante     = (ExtendedImageView)v.findViewById(R.id.imgDespachante);
            this.lblNomeFantasia    = (TextView)v.findViewById(R.id.lblNomeFantasia);
            this.lblDesLocalizacao  = (TextView)v.findViewById(R.id.lblDesLocalizacao);
            this.slShare            = (LinearLayout)v.findViewById(R.id.slShare);
            this.lblCodigo          = (TextView)v.findViewById(R.id.lblCodigo);
        }
    }

}
