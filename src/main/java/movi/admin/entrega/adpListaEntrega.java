/*
 * Binds a list of delivery-schedule results (Geral.TBuscaAgendaEntregaResultadoItem) into
 * RecyclerView rows inflated from lay_lista_entrega_item. For each row, onBindViewHolder first
 * resets every status icon to its not-ok drawable. It then upgrades icons from the item's flags
 * and codes, derives one summary icon and a status line with its colour, formats client, vehicle
 * and observation texts, and loads the client photo through the supplied Glide RequestManager. The
 * ViewHolder caches all view lookups once per inflated row. Tapping a row records the item's Id on
 * the application object and opens actAgendaEntregaDetalhe for a result, so the hosting context
 * must be an Activity.
 */
package movi.admin.entrega;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Date;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.inicializacao;

public class adpListaEntrega extends RecyclerView.Adapter<adpListaEntrega.ViewHolder> {

    /**
     * Backing list, stored by reference rather than copied. getItemCount, onBindViewHolder and the
     * click handler all read it, so callers that change it must notify the adapter.
     */
    public ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> itens;
    /**
     * Supplies the context, the helper utilities in app.ut and the display rules used while
     * binding. Its ctx must be an Activity for the row click to start the detail screen.
     */
    private Aplicacao app;
    /**
     * Glide manager used to load client photos and to clear a row's pending request when the item
     * has no photo.
     */
    private RequestManager glide;

    public adpListaEntrega(RequestManager glide, ArrayList<Geral.TBuscaAgendaEntregaResultadoItem> listaItens, Aplicacao app) {
        this.itens = listaItens;
        this.app = app;
        this.glide = glide;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params resolve against it.
        View v1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lay_lista_entrega_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v1);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        Geral.TBuscaAgendaEntregaResultadoItem e = itens.get(position);

        // Whether the software icon shows at all depends on dealership type and brand, through
        // app.MostrarSoftwareAgendaEntrega; its drawable is still chosen further down either way.
        if (app.MostrarSoftwareAgendaEntrega(e.TipoConcessionaria, e.Marca)) {
            viewHolder.imgStatusSoftware.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgStatusSoftware.setVisibility(View.GONE);
        }

        //nao ok
        int imgStatus = R.drawable.ic_fatura_nok;
        // Every icon is reset to its not-ok drawable first because rows are recycled. Without this
        // reset, a row would keep the ok icons of whichever item last used the view.
        viewHolder.imgStatusAplicativo.setImageResource(R.drawable.ic_mobile2_nok);
        viewHolder.imgStatusFinanceiro.setImageResource(R.drawable.ic_money_nok);
        viewHolder.imgStatusEmplacamento.setImageResource(R.drawable.ic_placa_nok);
        viewHolder.imgStatusAgendamento.setImageResource(R.drawable.ic_agenda_nok);
        viewHolder.imgStatusEntrega.setImageResource(R.drawable.ic_carkey_nok);
        viewHolder.imgStatusFatura.setImageResource(R.drawable.ic_fatura_nok);
        viewHolder.imgStatusRevisao.setImageResource(R.drawable.ic_revisao_nok);
        viewHolder.imgStatusSoftware.setImageResource(R.drawable.ic_onstar_nok);
        viewHolder.imgStatusAcessorios.setImageResource(R.drawable.ic_acessorios_nok);
        viewHolder.imgStatusLavagem.setImageResource(R.drawable.ic_car_wash_nok);
        viewHolder.imgStatusSeguro.setImageResource(R.drawable.ic_seguro_nok);
        viewHolder.imgStatusPronto.setImageResource(R.drawable.ic_clock_nok);

        // Codes 1, 2 and 3 pick the ok, na and age drawables; any other value keeps the not-ok
        // icon set above.
        if (e.StatusRevisaoEntrega == 1) {
            viewHolder.imgStatusRevisao.setImageResource(R.drawable.ic_revisao_ok);
        } else if (e.StatusRevisaoEntrega == 2) {
            viewHolder.imgStatusRevisao.setImageResource(R.drawable.ic_revisao_na);
        } else if (e.StatusRevisaoEntrega == 3) {
            viewHolder.imgStatusRevisao.setImageResource(R.drawable.ic_revisao_age);
        }

        // Same scheme as the revision icon, except that code 3 selects the en drawable.
        if (e.StatusSeguro == 1) {
            viewHolder.imgStatusSeguro.setImageResource(R.drawable.ic_seguro_ok);
        } else if (e.StatusSeguro == 2) {
            viewHolder.imgStatusSeguro.setImageResource(R.drawable.ic_seguro_na);
        } else if (e.StatusSeguro == 3){
            viewHolder.imgStatusSeguro.setImageResource(R.drawable.ic_seguro_en);
        }

        // imgStatus follows the stages in order, and each later matching rule overwrites the
        // earlier ones. Not approved gives ic_agenda_nok, a sale date gives ic_placa_nok,
        // documentation code 1 gives ic_agenda_nok, a planned delivery gives ic_carkey_nok and an
        // actual delivery gives ic_carkey_ok. Example: approved, sale date set, documentation code
        // 2 and no planned date ends as ic_placa_nok; approved with nothing else stays
        // ic_fatura_nok.
        if (e.FinanceiroAprovado) {
            viewHolder.imgStatusFinanceiro.setImageResource(R.drawable.ic_money_ok);
        } else {
            imgStatus = R.drawable.ic_agenda_nok;
        }

        if (e.StatusAcessorios == 1) {
            viewHolder.imgStatusAcessorios.setImageResource(R.drawable.ic_acessorios_ok);
        } else if (e.StatusAcessorios == 2) {
            viewHolder.imgStatusAcessorios.setImageResource(R.drawable.ic_acessorios_na);
        } else if (e.StatusAcessorios == 3) {
            viewHolder.imgStatusAcessorios.setImageResource(R.drawable.ic_acessorios_en);
        }

        // Lavado and ProntoEntrega can only switch to the ok icon; these two have no na state.
        if (e.Lavado) {
            viewHolder.imgStatusLavagem.setImageResource(R.drawable.ic_car_wash_ok);
        }

        if (e.ProntoEntrega) {
            viewHolder.imgStatusPronto.setImageResource(R.drawable.ic_clock_ok);
        }

        // The software drawable is picked by status code and brand: NISS uses the tag, check and
        // folder icons, GM the onstar set, and any other brand the mobile set. Code 0 is not-ok, 1
        // is ok, and every other value falls to the last branch. Marca must be non-null, since
        // equals is called on it.
        if (e.StatusSoftwareAutomovel == 0) {
            if (e.Marca.equals("NISS")) {
                viewHolder.imgStatusSoftware.setImageResource(R.drawable.ic_tag_nok);
            } else {
                if (e.Marca.equals("GM")) {
                    viewHolder.imgStatusSoftware.setImageResource(R.drawable.ic_onstar_nok);
                } else {
                    viewHolder.imgStatusSoftware.setImageResource(R.drawable.ic_mobile2_nok);
                }
            }
        } else if (e.StatusSoftwareAutomovel == 1) {
            if (e.Marca.equals("NISS")) {
                viewHolder.imgStatusSoftware.setImageResource(R.drawable.ic_check_4);
            } else {
                if (e.Marca.equals("GM")) {
                    viewHolder.imgStatusSoftware.setImageResource(R.drawable.ic_onstar_ok);
                } else {
                    viewHolder.imgStatusSoftware.setImageResource(R.drawable.ic_mobile2_ok);
                }
            }
        } else {
            if (e.Marca.equals("NISS")) {
                viewHolder.imgStatusSoftware.setImageResource(R.drawable.ic_folder_white);
            } else {
                if (e.Marca.equals("GM")) {
                    viewHolder.imgStatusSoftware.setImageResource(R.drawable.ic_onstar_na);
                } else {
                    viewHolder.imgStatusSoftware.setImageResource(R.drawable.ic_mobile2_na);
                }
            }
        }

        // A non-empty sale date marks the invoice icon as done and moves the summary icon to the
        // plate stage.
        if (!Utils.StringEmpty(e.DataVendaVeiculo)) {
            viewHolder.imgStatusFatura.setImageResource(R.drawable.ic_fatura_ok);
            imgStatus = R.drawable.ic_placa_nok;
        }

        // Code 4 selects the emp drawable; only code 1 also moves the summary icon forward.
        if (e.StatusDocumentacao == 1) {
            viewHolder.imgStatusEmplacamento.setImageResource(R.drawable.ic_placa_ok);
            imgStatus = R.drawable.ic_agenda_nok;
        } else if (e.StatusDocumentacao == 2) {
            viewHolder.imgStatusEmplacamento.setImageResource(R.drawable.ic_placa_na);
        } else if (e.StatusDocumentacao == 3) {
            viewHolder.imgStatusEmplacamento.setImageResource(R.drawable.ic_placa_age);
        } else if (e.StatusDocumentacao == 4) {
            viewHolder.imgStatusEmplacamento.setImageResource(R.drawable.ic_placa_emp);
        }

        // A missing plate is shown as the word Pendente.
        String Placa = (!Utils.StringEmpty(e.Placa) ? e.Placa : "Pendente");

        String NovoUsado = "Novo";
        // Only the exact code U maps to Seminovo; anything else, including an empty string, shows
        // Novo, and a null NovoUsado would throw.
        if (e.NovoUsado.equals("U"))
            NovoUsado = "Seminovo";

        String Status = "";
        if (!Utils.StringEmpty(e.DataEntregaPrevista)) {
            // Keeps the first 16 characters, which for the dd/MM/yyyy HH:mm:ss format parsed next
            // is the date with hours and minutes, without seconds. A shorter string would throw.
            // The weekday name from the parsed date is then appended in upper case.
            String DataEntrega = e.DataEntregaPrevista.substring(0, 16);
            Date dt = app.ut.StringToDate(e.DataEntregaPrevista, "dd/MM/yyyy HH:mm:ss");
            Status = DataEntrega + " - " + app.ut.DataParaDiaSemanaString(dt).toUpperCase();
            viewHolder.imgStatusAgendamento.setImageResource(R.drawable.ic_agenda_ok);
            imgStatus = R.drawable.ic_carkey_nok;
        } else
            Status = "AGENDAMENTO PENDENTE";

        // The status text uses this default colour until an actual delivery date exists. It then
        // switches to #a5e1bd and gains a second line with the delivery time, cut to 16 characters
        // the same way.
        String cor = "#fdf058";
        if (!Utils.StringEmpty(e.DataEntregaReal)) {
            String entrega = "Entrega Realizada - " + e.DataEntregaReal.substring(0, 16);
            viewHolder.imgStatusEntrega.setImageResource(R.drawable.ic_carkey_ok);
            imgStatus = R.drawable.ic_carkey_ok;
            Status += "\n" + entrega;
            cor = "#a5e1bd";
        }

        // A positive IdCliente turns the app icon to ok; zero or negative leaves it not-ok.
        if (e.IdCliente > 0) viewHolder.imgStatusAplicativo.setImageResource(R.drawable.ic_mobile2_ok);

        viewHolder.NomeCLiente.setText(app.ut.PrimeiraLetraPalavraMaiuscula(e.NomeCliente));
        viewHolder.NomeVendedor.setText(app.ut.PrimeiraLetraPalavraMaiuscula(e.NomeVendedor));
        viewHolder.SituacaoProposta.setText(e.SituacaoPropostaString);
        viewHolder.DescricaoModelo.setText(e.DescricaoModelo);
        viewHolder.Chassi.setText(e.Chassi);
        viewHolder.NovoUsado.setText(NovoUsado);
        // Years are joined as fabrication/model, so 2020 and 2021 display as 2020/2021.
        viewHolder.AnoFabModelo.setText(e.AnoFabricacao + "/" + e.AnoModelo);
        viewHolder.DescCor.setText(e.DesCor);
        viewHolder.Placa.setText(Placa);

        viewHolder.Veiculo.setText(e.Veiculo);
        viewHolder.imgStatus.setImageResource(imgStatus);
        viewHolder.lblStatus.setText(Status);
        // Color.parseColor accepts the #RRGGBB form used for both values of cor.
        viewHolder.lblStatus.setTextColor(Color.parseColor(cor));

        viewHolder.DesLocalizacao.setText(e.DesLocalizacao);

        viewHolder.NomeUsuarioEntrega.setText(e.NomeUsuarioEntrega);

        // Visibility is set in both branches so a recycled row never keeps the previous item's
        // state.
        if (Utils.StringEmpty(e.NomeUsuarioEntrega)) {
            viewHolder.NomeUsuarioEntrega.setVisibility(View.GONE);
        } else {
            viewHolder.NomeUsuarioEntrega.setVisibility(View.VISIBLE);
        }

        // Builds up to three labelled lines, Entrega, Veículo and Lavagem, in that order. cont
        // records whether text already exists, so a newline goes only between entries. Example:
        // with only Observacao and ObservacaoLavagem set, the result is two lines.
        String sObservacao = "";
        int cont = 0;

        if (!Utils.StringEmpty(e.Observacao)) {
            sObservacao = "Entrega: " + e.Observacao;
            cont = 1;
        }

        if (!Utils.StringEmpty(e.ObservacaoAtencao)) {
            if (cont > 0)sObservacao += "\n";
            cont++;
            sObservacao += "Veículo: " + e.ObservacaoAtencao;
        }

        if (!Utils.StringEmpty(e.ObservacaoLavagem)) {
            if (cont > 0)sObservacao += "\n";
            sObservacao += "Lavagem: " + e.ObservacaoLavagem;
        }

        viewHolder.Observacao.setText(sObservacao);

        // An empty result hides the TextView with GONE, so it takes no space in the row.
        if (Utils.StringEmpty(sObservacao)) {
            viewHolder.Observacao.setVisibility(View.GONE);
        } else {
            viewHolder.Observacao.setVisibility(View.VISIBLE);
        }

        if (e.VeiculoAtencao) {
            viewHolder.imgWarning.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgWarning.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, replacing the one left on this recycled view. When
        // tapped, it reads itens at the position captured at bind time.
        viewHolder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // app.ValidClick gates the tap; when it returns false, nothing happens.
                if (!app.ValidClick("parent")) return;
                Geral.TBuscaAgendaEntregaResultadoItem item = itens.get(position);
                ((inicializacao) app.ctx.getApplicationContext()).setIdAgendamentoSelecionado(item.Id);
                // Before this, the Id is stored on the inicializacao application object. The
                // detail screen receives the item's Id and IdEmpresa as the ID and ID_EMPRESA
                // extras. It is started for a result with request code 1004, which arrives in the
                // hosting Activity's onActivityResult.
                Intent it = new Intent(app.ctx, actAgendaEntregaDetalhe.class);
                it.putExtra("ID", item.Id);
                it.putExtra("ID_EMPRESA", item.IdEmpresa);
                ((Activity) app.ctx).startActivityForResult(it, 1004);
            }
        });

        // With a URL, Glide loads the photo centre-cropped to 300x300 and shows the loading
        // drawable at the same size as a thumbnail until the photo arrives.
        if (!Utils.StringEmpty(e.ArquivoUrlCliente)) {
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .override(300, 300);

            glide.load(e.ArquivoUrlCliente)
                    .thumbnail(glide.load(R.drawable.loading).override(300,300).centerCrop())
                    .apply(requestOptions).into(viewHolder.imgPerfil);
        } else {
            // Without a URL, the view's pending Glide request is cleared first, so a load started
            // for an earlier item on this recycled view cannot later overwrite the default user
            // icon.
            glide.clear(viewHolder.imgPerfil);
            viewHolder.imgPerfil.setImageResource(R.drawable.ic_user_2);
        }

    }

    @Override
    public int getItemCount() {
        // Reads the shared list directly, so its size must match what the adapter has been
        // notified of.
        return itens.size();
    }

    /**
     * Finds every row view once, when the row is created, so binding does not search the layout
     * each time. The fields are public so onBindViewHolder can use them directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgPerfil;
        public View parent;
        public TextView NomeCLiente;
        public TextView NomeVendedor;
        public TextView SituacaoProposta;
        public TextView DescricaoModelo;
        public TextView Chassi;
        public TextView AnoFabModelo;
        public TextView NovoUsado;
        public TextView DescCor;
        public TextView Placa;
        public TextView Veiculo;
        public TextView lblStatus;
        public TextView Observacao;
        public TextView NomeUsuarioEntrega;
        public TextView DesLocalizacao;

        public ImageView imgStatusAgendamento;
        public ImageView imgStatus;
        public ImageView imgStatusAplicativo;
        public ImageView imgStatusEmplacamento;
        public ImageView imgStatusEntrega;
        public ImageView imgStatusFatura;
        public ImageView imgStatusFinanceiro;
        public ImageView imgStatusRevisao;
        public ImageView imgStatusSoftware;
        public ImageView imgStatusAcessorios;
        public ImageView imgWarning;
        public ImageView imgStatusSeguro;
        public ImageView imgStatusLavagem;
        public ImageView imgStatusPronto;

        /**
         * Each id must exist in lay_lista_entrega_item; otherwise findViewById returns null and
         * binding fails on that view.
         */
        public ViewHolder(View view) {
            super(view);

            imgPerfil = view.findViewById(R.id.layListaEntregaItemimgPerfil);
            parent = view.findViewById(R.id.layListaEntregaItemParent);
            NomeCLiente = view.findViewById(R.id.layListaEntregaItemNomeCliente);
            NomeVendedor = view.findViewById(R.id.layListaEntregaItemNomeVendedor);
            SituacaoProposta = view.findViewById(R.id.layListaEntregaItemSituacaoProposta);
            DescricaoModelo = view.findViewById(R.id.layListaEntregaItemDescricaoModelo);
            Chassi = view.findViewById(R.id.layListaEntregaItemChassi);
            AnoFabModelo = view.findViewById(R.id.layListaEntregaItemAnoFabModelo);
            NovoUsado = view.findViewById(R.id.layListaEntregaItemNovoUsado);
            DescCor = view.findViewById(R.id.layListaEntregaItemDescCor);
            Placa = view.findViewById(R.id.layListaEntregaItemPlaca);
            Veiculo = view.findViewById(R.id.layListaEntregaItemVeiculo);
            lblStatus = view.findViewById(R.id.layListaEntregaItemlblStatus);
            Observacao = view.findViewById(R.id.layListaEntregaItemObservacao);
            NomeUsuarioEntrega = view.findViewById(R.id.layListaEntregaItemNomeUsuarioEntrega);
            DesLocalizacao = view.findViewById(R.id.layListaEntregaItemDesLocalizacao);

            imgStatusAgendamento = view.findViewById(R.id.layListaEntregaItemimgStatusAgendamento);
            imgStatus = view.findViewById(R.id.layListaEntregaItemimgStatus);
            imgStatusAplicativo = view.findViewById(R.id.layListaEntregaItemimgStatusAplicativo);
            imgStatusEmplacamento = view.findViewById(R.id.layListaEntregaItemimgStatusEmplacamento);
            imgStatusEntrega = view.findViewById(R.id.layListaEntregaItemimgStatusEntrega);
            imgStatusFatura = view.findViewById(R.id.layListaEntregaItemimgStatusFatura);
            imgStatusFinanceiro = view.findViewById(R.id.layListaEntregaItemimgStatusFinanceiro);
            imgStatusRevisao = view.findViewById(R.id.layListaEntregaItemimgStatusRevisao);
            imgStatusSoftware = view.findViewById(R.id.layListaEntregaItemimgStatusSoftware);
            imgStatusAcessorios = view.findViewById(R.id.layListaEntregaItemimgStatusAcessorios);
            imgWarning = view.findViewById(R.id.layListaEntregaItemimgWarning);
            imgStatusSeguro = view.findViewById(R.id.layListaEntregaItemimgStatusSeguro);
            imgStatusLavagem = view.findViewById(R.id.layListaEntregaItemimgStatusLavagem);
            imgStatusPronto = view.findViewById(R.id.layListaEntregaItemimgStatusPronto);

        }
    }
}
