/*
 * Shows a scheduling menu of workshop services as a list of group headers and service cards, and
 * lets the user add or remove services. The single `itens` list holds both kinds of row, and the
 * runtime type of each element decides its view type, its layout and the sticky-header lookup.
 * Service cards show as selected when they are in `solicitacoes2`. Tapping a selected card removes
 * it from the application-wide menu list and notifies `deleteListener`. Tapping any other card
 * opens a `CardapioAgendamentoItem` popup, passes `OnSelecionado` on to it, and shrinks
 * `parentView` until the popup is dismissed.
 */
package movi.componentes.oficina;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.classes.HeaderItemDecoration;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedLayout;

public class adpCardapioAgendamento extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Mixed list: `Geral.TGrupoItemOficina` elements are group headers and every other element is
     * cast to `Geral.TSolicitacao`, so any other type fails with a ClassCastException when bound.
     */
    private ArrayList<Object> itens;
    private Aplicacao app;
    /**
     * Not called here; it is handed to each popup opened from an unselected card.
     */
    public Constantes.OnBtnOk OnSelecionado;
    /**
     * Called with two empty strings after a selected card is removed from the application list, so
     * the owner can rebuild the selection and refresh.
     */
    public Constantes.OnBtnOk deleteListener;
    /**
     * Selection checked by `contains` on every bind and click; the constructor does not assign it,
     * so it must be set before the first row is bound.
     */
    public ArrayList<Geral.TSolicitacao> solicitacoes2;

    private RequestManager glide;
    /**
     * `chassi` and `idEmpresaSel` are only passed on to the popup constructor.
     */
    private String chassi;
    private int idEmpresaSel;
    /**
     * View scaled to 0.9 while a popup is open and back to 1.0 when it is dismissed.
     */
    private View parentView;

    public static class ViewHolderItem extends RecyclerView.ViewHolder{
        public View parent;
        public TextView lblDescricao;
        public View slPeriodico;
        public TextView lblKm;
        public TextView lblTempo;
        public LinearLayout slPreco;
        public TextView lblPreco;
        public TextView lblPrecoParcelas;
        public TextView lblPrecoAnterior;
        public TextView lblSubTitulo;
        public ImageView imgServico;
        public TextView lblAdicionar;
        public ExtendedLayout slContent;

        ViewHolderItem(View view){
            super(view);
            parent = view.findViewById(R.id.parent);
            lblDescricao = view.findViewById(R.id.lblDescricao);
            slPeriodico = view.findViewById(R.id.slPeriodico);
            lblKm = view.findViewById(R.id.lblKm);
            lblTempo = view.findViewById(R.id.lblTempo);
            slPreco = view.findViewById(R.id.slPreco);
            lblPreco = view.findViewById(R.id.lblPreco);
            lblPrecoParcelas = view.findViewById(R.id.lblPrecoParcelas);
            lblPrecoAnterior = view.findViewById(R.id.lblPrecoAnterior);
            // The strike-through flag is added once per holder, so every later bind shows the
            // previous price crossed out without setting it again.
            lblPrecoAnterior.setPaintFlags(lblPrecoAnterior.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            lblSubTitulo = view.findViewById(R.id.lblSubTitulo);
            imgServico = view.findViewById(R.id.imgServico);
            lblAdicionar = view.findViewById(R.id.lblAdicionar);
            slContent = view.findViewById(R.id.slContent);
        }
    }

    public static class ViewHolderHeader extends RecyclerView.ViewHolder{
        public TextView lblHeader;
        ViewHolderHeader(View view){
            super(view);
            lblHeader = view.findViewById(R.id.lblHeader);
        }
    }

    public adpCardapioAgendamento(ArrayList<Object> itens, Aplicacao app2, RequestManager glide, String chas, int idEmp, View parentView){
        this.itens = itens;
        this.app = app2;
        this.glide = glide;
        this.chassi = chas;
        this.idEmpresaSel = idEmp;
        this.parentView = parentView;

        // Built in the constructor so it can read `itens`; `HeaderItemDecoration` uses it to draw
        // the pinned group title.
        HeaderListener = new HeaderItemDecoration.StickyHeaderInterface() {
            @Override
            public int getHeaderPositionForItem(int itemPosition) {
                // Walks back to the nearest header, for example with [Group A, s1, s2, Group B,
                // s3], position 4 gives 3 and position 2 gives 0; with no header above, it falls
                // back to 0.
                int headerPosition = 0;
                for (int i = itemPosition; i >= 0; i--) {
                    if (isHeader(i)) {
                        headerPosition = i;
                        break;
                    }
                }
                return headerPosition;
            }

            @Override
            public int getHeaderLayout(int headerPosition) {
                // Uses the same layout as the header rows in the list, so the pinned header looks
                // like the header it covers.
                return R.layout.lay_cardapio_agendamento_header;
            }

            @Override
            public void bindHeaderData(View header, int headerPosition) {
                // Assumes `headerPosition` came from `getHeaderPositionForItem`; the fallback of 0
                // fails here if position 0 is not a group.
                Geral.TGrupoItemOficina currentItem = (Geral.TGrupoItemOficina) itens.get(headerPosition);

                TextView lblHeader = header.findViewById(R.id.lblHeader);
                lblHeader.setText(currentItem.Descricao);
            }

            @Override
            public boolean isHeader(int itemPosition) {
                if(itens.get(itemPosition) instanceof Geral.TGrupoItemOficina){
                    return true;
                }
                else{
                    return false;
                }
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 (group) gets the header layout; every other type gets the periodic service card.
        if(viewType == 0){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_cardapio_agendamento_header, parent, false);
            return new ViewHolderHeader(v);
        }
        else{
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_cardapio_periodico, parent, false);
            return new ViewHolderItem(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(itens.get(position) instanceof Geral.TGrupoItemOficina)
            return 0;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(itens.get(position) instanceof Geral.TGrupoItemOficina){
            Geral.TGrupoItemOficina currentItem = (Geral.TGrupoItemOficina) itens.get(position);
            ((ViewHolderHeader)holder).lblHeader.setText(currentItem.Descricao);
        }
        else {
            Geral.TSolicitacao currentItem = (Geral.TSolicitacao) itens.get(position);
            final Geral.TSolicitacao solicitacao = currentItem;
            final ViewHolderItem holder2 = (ViewHolderItem)holder;

            // Both branches set the text, colour and border, so a recycled holder never keeps the
            // selected look of another row.
            if(solicitacoes2.contains(currentItem)){
                holder2.lblAdicionar.setText("Remover");
                holder2.lblAdicionar.setTextColor(0xFFFF0000);
                holder2.slContent.setBorderWidth(2.0f);
                holder2.slContent.ForceLayout();
            }
            else{
                holder2.lblAdicionar.setText("+ Adicionar");
                holder2.lblAdicionar.setTextColor(app.ctx.getResources().getColor(R.color.botao_acao_background_color));
                holder2.slContent.setBorderWidth(0.0f);
                holder2.slContent.ForceLayout();
            }

            if (!app.ut.StringEmpty(solicitacao.UrlArquivo)){
                holder2.imgServico.setVisibility(View.VISIBLE);
                // The full image is center-cropped to 600x384, and a 160x120 loading drawable
                // shows as a thumbnail until it arrives.
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .override(600, 384);

                glide.load(solicitacao.UrlArquivo)
                    .thumbnail(glide.load(R.drawable.loading).override(160, 120).centerCrop())
                    .apply(options)
                    .into(holder2.imgServico);
            }
            else{
                holder2.imgServico.setVisibility(View.GONE);
            }

            if(!app.ut.StringEmpty(solicitacao.Subtitulo)){
                holder2.lblSubTitulo.setVisibility(View.VISIBLE);
                holder2.lblSubTitulo.setText(solicitacao.Subtitulo);
            }
            else{
                holder2.lblSubTitulo.setVisibility(View.GONE);
            }

            // Only the first workshop item is used for pricing, so every entry needs at least one
            // element in `ItensOficina`.
            Geral.TItemOficina itemOficina = solicitacao.ItensOficina[0];

            holder2.lblDescricao.setText(solicitacao.Descricao);

            if(solicitacao.Periodico){
                holder2.slPeriodico.setVisibility(View.VISIBLE);
                // For example, 10000 km and 12 months show as the formatted thousands plus " Km"
                // and "12 Meses".
                holder2.lblKm.setText(app.ut.FormatThousandSeparator(solicitacao.Quilometragem) + " Km");
                holder2.lblTempo.setText(solicitacao.QtdMeses + " Meses");
            }
            else{
                holder2.slPeriodico.setVisibility(View.GONE);
            }

            // The price block shows only for a positive price and at most one kit, so a price of 0
            // or a list of two or more kits hides it.
            if(app.ut.ToDouble(itemOficina.Preco) > 0 && (itemOficina.ListaKits == null || itemOficina.ListaKits.length <= 1)){
                holder2.slPreco.setVisibility(View.VISIBLE);

                // The instalment count and value come from the configured maximum number of
                // workshop instalments and the minimum instalment value for this price.
                Geral.TParcela parcela = app.ut.BuscaDadosParcela(app.Configuracoes.QtdParcelasOficina, app.ut.ToDouble(itemOficina.Preco), app.Configuracoes.ValorParcelaMinima, 0.0d);

                holder2.lblPreco.setText("R$ " + app.ut.FormatCurrency(itemOficina.Preco));
                holder2.lblPrecoParcelas.setText(parcela.Quantidade + "x de R$ " + app.ut.FormatCurrency(parcela.ValorParcela));

                // The crossed-out former price shows only when `PrecoOriginal` is positive.
                if(app.ut.ToDouble(itemOficina.PrecoOriginal) > 0) {
                    holder2.lblPrecoAnterior.setVisibility(View.VISIBLE);
                    holder2.lblPrecoAnterior.setText("R$ " + app.ut.FormatCurrency(itemOficina.PrecoOriginal));
                }
                else{
                    holder2.lblPrecoAnterior.setVisibility(View.GONE);
                }
            }
            else{
                holder2.slPreco.setVisibility(View.GONE);
            }

            holder2.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is checked at click time and not at bind time, so the click
                    // follows the current contents of `solicitacoes2`.
                    if(solicitacoes2.contains(solicitacao)){
                        // Separate "+" and "-" keys with the item's `Idx` keep removing and
                        // opening from sharing one click guard.
                        if (!app.ValidClick("btnselecionar+" + solicitacao.Idx)) return;
                        // Removal works on the application-level list and writes it back.
                        // `solicitacoes2` changes only through whatever `deleteListener` does.
                        inicializacao app1 = (inicializacao) app.ctx.getApplicationContext();
                        ArrayList<Geral.TSolicitacao> solicitacoes1 = app1.getCardapioAgendamento();
                        solicitacoes1.remove(solicitacao);
                        app1.setCardapioAgendamento(solicitacoes1);

                        deleteListener.onSelected("","");
                    }
                    else {
                        if (!app.ValidClick("btnselecionar-" + solicitacao.Idx)) return;
                        final CardapioAgendamentoItem popupWindow = new CardapioAgendamentoItem(app, solicitacao, chassi, idEmpresaSel);
                        popupWindow.OnSelecionado = OnSelecionado;
                        popupWindow.Show();
                        // On dismiss the parent scale is restored; it was shrunk just below, after
                        // `Show`.
                        popupWindow.popupWindow.OnDismissListener = new Constantes.OnBtnOk() {
                            @Override
                            public void onSelected(Object object, String erro) {
                                parentView.animate().scaleX(1.0f);
                                parentView.animate().scaleY(1.0f);
                            }
                        };
                        parentView.animate().scaleX(0.9f);
                        parentView.animate().scaleY(0.9f);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts headers and services together, because both are positions in `itens`.
        return itens.size();
    }

    /**
     * Assigned in the constructor and read by the sticky-header decoration.
     */
    public HeaderItemDecoration.StickyHeaderInterface HeaderListener;
}
