/*
 * Builds one selectable card for a kit from the values passed in: it fills in the stars, labels,
 * price and installment text, and hides the subtitle and description when they are empty. A tap on
 * the card reports the kit code through OnSelected, and the details link opens a DadosKit for the
 * same kit. AtualizaMarcado switches the card's selected look and can be called again at any time
 * after construction.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.objetos.ExtendedLayout;

/**
 * Card of one kit (package) offered for a service of the new-appointment menu: stars, title,
 * subtitle, price and installments. A tap selects it (OnSelected gets the kit's code); "Ver itens"
 * opens the kit's parts and services (DadosKit, read only).
 */
public class CardapioKit {
    public View content;
    /**
     * Kit and Preco keep the code and price given to the constructor; taps on the card report Kit.
     */
    public String Kit;
    public Double Preco;
    public Constantes.OnBtnOk OnSelected;

    private final ExtendedLayout slCard;
    private final TextView lblMarcado;

    public CardapioKit(final Aplicacao app, final int empresa, final int revenda, String kit, int estrelas, double preco, boolean marcado,
                       final int qtdParcelas, String descricao, String titulo, String subtitulo, double valorParcela, final String tipoPacote, final String chassi) {
        Kit = kit;
        Preco = preco;
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_cardapio_kit, null);
        slCard = content.findViewById(R.id.slCard);
        lblMarcado = content.findViewById(R.id.lblMarcado);

        StringBuilder s = new StringBuilder();
        // Five symbols, the first estrelas of them filled: 3 gives ★★★☆☆, 0 or less gives all
        // empty, 5 or more all filled. Without a title, the title label below shows the kit code.
        for (int i = 1; i <= 5; i++) s.append(i <= estrelas ? '★' : '☆');
        ((TextView) content.findViewById(R.id.lblEstrelas)).setText(s);
        ((TextView) content.findViewById(R.id.lblTitulo)).setText(Utils.StringEmpty(titulo) ? kit : titulo);
        TextView lblSubTitulo = content.findViewById(R.id.lblSubTitulo);
        lblSubTitulo.setText(subtitulo);
        lblSubTitulo.setVisibility(Utils.StringEmpty(subtitulo) ? View.GONE : View.VISIBLE);
        TextView lblDescricao = content.findViewById(R.id.lblDescricao);
        lblDescricao.setText(descricao);
        lblDescricao.setVisibility(Utils.StringEmpty(descricao) ? View.GONE : View.VISIBLE);
        ((TextView) content.findViewById(R.id.lblPreco)).setText("R$ " + app.ut.FormatCurrency(preco));
        TextView lblParcelas = content.findViewById(R.id.lblParcelas);
        // valorParcela is shown as passed and is not worked out from the price; 1 or fewer
        // installments shows "à vista", while 3 and 150.0 give "3x de R$ " plus 150.0 as
        // FormatCurrency writes it.
        lblParcelas.setText(qtdParcelas > 1 ? qtdParcelas + "x de R$ " + app.ut.FormatCurrency(valorParcela) : "à vista");

        slCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click key includes the kit code, so ValidClick checks each card separately.
                if (!app.ValidClick("kit" + Kit)) return;
                if (OnSelected != null) OnSelected.onSelected(Kit, "");
            }
        });
        content.findViewById(R.id.lblDetalhes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("kitdetalhes" + Kit)) return;
                // Only the kit code, company, dealer, installment count, package type and chassis
                // come from this card; the other arguments are fixed.
                new DadosKit(app, empresa, revenda, 0, 0, Kit, "", 0, qtdParcelas, true, tipoPacote, chassi).Show();
            }
        });
        AtualizaMarcado(marcado);
    }

    /** The selected card gets a green border and the "Selecionado" tag. */
    public void AtualizaMarcado(boolean marcado) {
        slCard.setBorderColor(marcado ? Color.parseColor("#229649") : Color.parseColor("#DDDDDD"));
        slCard.setBorderWidth(marcado ? 3.0f : 1.0f);
        slCard.ForceLayout();
        // INVISIBLE rather than GONE keeps the tag's space, so the card keeps its size when it is
        // selected or cleared.
        lblMarcado.setVisibility(marcado ? View.VISIBLE : View.INVISIBLE);
    }
}
