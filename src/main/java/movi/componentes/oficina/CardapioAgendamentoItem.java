/*
 * Builds and runs a popup that shows one scheduling request: an optional top image, the
 * description, the period and mileage, the price with an installment estimate, answer fields and,
 * when an item offers several kits, a kit chooser. The constructor inflates the layout and fills
 * it from the request. It reads the company and branch codes from the local database and, if
 * needed, starts the background kit lookup. Show must then be called to create the popup that
 * RemoverTela dismisses. On confirm, answers are checked, the request is written into the
 * application-wide scheduling list in place of any entry with the same auxiliary code, and
 * OnSelecionado runs.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import componentes.R;

import java.util.ArrayList;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.ImageSlider;
import movi.componentes.telas.TelaInfo;

/**
 * Holds the views and selection state for one request; the request object passed in is edited in
 * place (chosen kit, price, answers) and that same object is stored in the shared list.
 */
public class CardapioAgendamentoItem {

    private Aplicacao app;
    private View content;

    /**
     * Set only by Show; RemoverTela calls Dismiss on it, so Show must run before the back key, a
     * top panel tap or a confirm can close the screen.
     */
    public ExtendedPopupWindow popupWindow;
    /**
     * Called with two nulls once the request has been saved, just before the popup closes.
     */
    public Constantes.OnBtnOk OnSelecionado;
    private Geral.TSolicitacao solicitacao;
    private String chassi;
    /**
     * Company and branch codes read from the GER_EMPRESA row in the constructor; the kit lookup
     * and the kit detail popup both use them.
     */
    private int empresa;
    private int revenda;

    private View progress;
    private HorizontalScrollView scrollKit;
    private LinearLayout slKit;
    private ERPDataTable dtRevenda, dtItens;
    private ArrayList<CardapioKit> kits = new ArrayList<>();
    /**
     * Empty means no kit chosen; it is filled automatically when the lookup returns a single row,
     * or by tapping a kit card.
     */
    private String kitSelecionado = "";
    /**
     * operacaook is written on the lookup thread and read in the main-thread callback; telaCriada
     * turns true when the activity reports itself active within the wait.
     */
    private boolean operacaook, telaCriada = false;
    /**
     * First item whose kit list has more than one entry; stays null when there is none, and then
     * the kit lookup never runs.
     */
    private Geral.TItemOficina itemOficinaSel;
    /**
     * Filled in the same order as solicitacao.Observacoes, so index i of this list belongs to
     * Observacoes[i].
     */
    private ArrayList<ExtendedInput> listaEdits = new ArrayList<>();
    private RelativeLayout gridParent;

    /**
     * idArquivo selects the GER_EMPRESA row; nothing is shown until Show is called.
     */
    public CardapioAgendamentoItem (Aplicacao app, Geral.TSolicitacao solicitacao, String chassi, int idArquivo) {
        this.app = app;
        this.solicitacao = solicitacao;
        this.chassi = chassi;

        content = ((Activity)app.ctx).getLayoutInflater().inflate(R.layout.lay_cardapio_agendamento_item, null);
        content.setFocusableInTouchMode(true);
        // Focus is taken so that the key listener below receives the back key.
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP closes the screen once per press, and returning true
                // keeps the back key from reaching other handlers.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    RemoverTela();
                    return true;
                }
                return false;
            }
        });

        LinearLayout slEdits = content.findViewById(R.id.slEdits);
        gridParent = content.findViewById(R.id.gridParent);

        content.findViewById(R.id.painelTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each control passes its own key to ValidClick, which can turn the tap away.
                if (!app.ValidClick("paineltop")) return;
                RemoverTela();
            }
        });

        progress = content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        scrollKit = content.findViewById(R.id.scrollKit);
        slKit = content.findViewById(R.id.slKit);

        ImageView imgTopo = content.findViewById(R.id.imgTopo);
        RelativeLayout gridDadosItem = content.findViewById(R.id.gridDadosItem);
        // The image block appears only when the request has a URL; tapping it opens the same URL
        // in an image slider.
        if (!Utils.StringEmpty(this.solicitacao.UrlArquivo)) {
            imgTopo.setVisibility(View.VISIBLE);
            imgTopo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!app.ValidClick("img")) return;
                    ArrayList<String> files = new ArrayList<>();
                    files.add(solicitacao.UrlArquivo);
                    new ImageSlider(app, files, 0, true).Show();
                }
            });

            // The image is requested at 800 by 450 with center crop, and the loading drawable at
            // the same size stands in as a thumbnail until it arrives.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(800, 450);
            Glide.with(app.ctx)
                    .load(this.solicitacao.UrlArquivo)
                    .thumbnail(Glide.with(app.ctx).load(R.drawable.loading).override(800, 450).centerCrop())
                    .apply(options)
                    .into(imgTopo);

            // With the image visible, the details block gets a 10 dp top margin.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridDadosItem.getLayoutParams();
            params.topMargin = app.ut.UnitDPtoInt(10);
            gridDadosItem.setLayoutParams(params);
        }
        else {
            imgTopo.setVisibility(View.GONE);
        }

        // The kit strip stays hidden until the lookup returns at least one row.
        scrollKit.setVisibility(View.GONE);

        TextView lblDescricao = content.findViewById(R.id.lblDescricao);
        lblDescricao.setText(this.solicitacao.Descricao);

        View slPeriodico = content.findViewById(R.id.slPeriodico);
        // Periodic requests show the months and the mileage; for example QtdMeses 12 gives "12
        // Meses", and the mileage goes through FormatThousandSeparator before " Km" is appended.
        if (this.solicitacao.Periodico) {
            slPeriodico.setVisibility(View.VISIBLE);
            ((TextView) content.findViewById(R.id.lblTempo)).setText(this.solicitacao.QtdMeses + " Meses");
            ((TextView) content.findViewById(R.id.lblKm)).setText(app.ut.FormatThousandSeparator(this.solicitacao.Quilometragem) + " Km");
        }
        else {
            slPeriodico.setVisibility(View.GONE);
        }

        TextView lblPreco = content.findViewById(R.id.lblPreco);
        TextView lblSubTitulo = content.findViewById(R.id.lblSubTitulo);
        if (!Utils.StringEmpty(this.solicitacao.Subtitulo)) {
            lblSubTitulo.setVisibility(View.VISIBLE);
            lblSubTitulo.setText(this.solicitacao.Subtitulo);
        }
        else {
            lblSubTitulo.setVisibility(View.GONE);
        }

        View slPreco = content.findViewById(R.id.slPreco);
        TextView lblPrecoAnterior = content.findViewById(R.id.lblPrecoAnterior);
        TextView lblPrecoParcelas = content.findViewById(R.id.lblPrecoParcelas);
        // Price and kit detail come only from the first item, so the request needs at least one
        // item.
        final Geral.TItemOficina itemOficina = this.solicitacao.ItensOficina[0];
        // The price block shows only when the price parses above zero; BuscaDadosParcela receives
        // the maximum installment count, the price and the minimum installment value, and its
        // result is shown as "Nx de R$ value".
        if (app.ut.ToDouble(itemOficina.Preco) > 0) {
            slPreco.setVisibility(View.VISIBLE);
            Geral.TParcela parcela = app.ut.BuscaDadosParcela(
                    app.Configuracoes.QtdParcelasOficina,
                    app.ut.ToDouble(itemOficina.Preco),
                    app.Configuracoes.ValorParcelaMinima,
                    0);
            lblPreco.setText("R$ " + app.ut.FormatCurrency(itemOficina.Preco));
            lblPrecoParcelas.setText( parcela.Quantidade + "x de R$ " + app.ut.FormatCurrency(parcela.ValorParcela));

            if (app.ut.ToDouble(itemOficina.PrecoOriginal) > 0) {
                lblPrecoAnterior.setVisibility(View.VISIBLE);
                // The strike-through flag is OR-ed into the current flags so the others stay set.
                lblPrecoAnterior.setPaintFlags(lblPrecoAnterior.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                lblPrecoAnterior.setText("R$ " + app.ut.FormatCurrency( itemOficina.PrecoOriginal));
            }
            else {
                lblPrecoAnterior.setVisibility(View.GONE);
            }
        }
        else {
            slPreco.setVisibility(View.GONE);
        }

        ImageView img3dots = content.findViewById(R.id.img3dots);
        // The detail tap is wired only when the first item has exactly one kit.
        if (itemOficina.ListaKits != null && itemOficina.ListaKits.length == 1) {
            img3dots.setVisibility(View.VISIBLE);

            gridDadosItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!app.ValidClick("kit")) return;
                    // With no package description, the kit detail popup opens and this screen
                    // shrinks to 0.9 while it is open; otherwise a text screen titled with the
                    // capitalized description shows the package contents.
                    if (Utils.StringEmpty(itemOficina.DescricaoPacote)) {
                        DadosKit kit = new DadosKit(app, empresa, revenda, 0, 0, itemOficina.Kit, "", 0, app.Configuracoes.QtdParcelasOficina, true, itemOficina.TipoPacote, chassi);
                        kit.listener = new Constantes.OnBtnOk() {
                            @Override
                            public void onSelected(Object Value, String Type) {

                            }
                        };
                        kit.Show();
                        // Full scale is restored when the kit popup closes.
                        kit.popupWindow.OnDismissListener = new Constantes.OnBtnOk() {
                            @Override
                            public void onSelected(Object Value, String Type) {
                                content.animate().scaleX(1);
                                content.animate().scaleY(1);
                            }
                        };

                        content.animate().scaleX(0.9f);
                        content.animate().scaleY(0.9f);
                    }
                    else {
                        new TelaInfo(app, "Conteúdo do Pacote \nRevisão " + app.ut.PrimeiraLetraPalavraMaiuscula(lblDescricao.getText().toString()), itemOficina.DescricaoPacote).Show();
                    }
                }
            });
        }
        else {
            img3dots.setVisibility(View.GONE);
        }

        // One input is built per observation, with a title label above it when Titulo is not
        // empty.
        if (this.solicitacao.Observacoes != null) {
            int i = 0;
            for (Geral.TObservacao item : this.solicitacao.Observacoes) {
                // i counts from 1, so only the last input (i equal to the array length) gets the
                // Done key and every earlier one gets Next.
                i++;
                if (!Utils.StringEmpty(item.Titulo)) {
                    TextView label = new TextView(app.ctx);
                    label.setPadding(app.ut.UnitDPtoInt(20), app.ut.UnitDPtoInt(10), app.ut.UnitDPtoInt(20), 0);
                    app.FonteNormal(label, 18);
                    label.setTextColor(Color.BLACK);
                    label.setText(item.Titulo);
                    slEdits.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                ExtendedInput edit = new ExtendedInput(app.ctx, null);
                edit.setCaption(item.Caption);
                edit.setHint(item.Hint);
                edit.setIconSource(R.drawable.ic_edit_2);
                edit.setIconSize(app.ut.UnitDPtoInt(36));
                edit.setLayoutCornerRadius(5);
                edit.setKeyboard(ExtendedInput.TKeyboard.Maiusculo);
                edit.setTextColor(Color.BLACK);
                edit.setTextSize(app.ctx, 18);
                edit.setLayoutColorsList("#efefef");
                if (i == this.solicitacao.Observacoes.length) {
                    edit.setReturnType(ExtendedInput.TReturnType.Done);
                }
                else {
                    edit.setReturnType(ExtendedInput.TReturnType.Next);
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(
                        app.ut.UnitDPtoInt(20),
                        app.ut.UnitDPtoInt(10),
                        app.ut.UnitDPtoInt(20),
                        0);
                // Adding in loop order keeps listaEdits aligned with Observacoes, which the
                // confirm checks and the saved answers depend on.
                listaEdits.add(edit);
                slEdits.addView(edit, params);
            }
        }

        content.findViewById(R.id.btnConfirmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnConfirmar")) return;
                BtnConfirmar_Clicked();
            }
        });

        // The database is opened for the login domain and module, and idArquivo is concatenated
        // into the GER_EMPRESA query.
        DataBase oBD = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo);
        SQLiteDatabase db = oBD.getWritableDatabase();

        DBLocalOperacoes ops = new DBLocalOperacoes(db);
        dtRevenda = ops.BuscaDados(app.ctx, "select * from GER_EMPRESA where ID_ARQUIVO = " + idArquivo);

        // The first row is read directly, so the query must return at least one row.
        ERPDataTable.ERPDataRow row = dtRevenda.get(0);
        empresa = row.AsInteger("EMPRESA_DMS");
        revenda = row.AsInteger("REVENDA_DMS");

        // Only the first item with more than one kit starts a lookup; the break means at most one
        // kit chooser is built.
        for (final Geral.TItemOficina item : this.solicitacao.ItensOficina) {
            if (item.ListaKits != null && item.ListaKits.length > 1) {
                itemOficinaSel = item;
                BuscaKits();
                break;
            }
        }
    }

    /**
     * Runs the kit query on a worker thread with the progress overlay showing, then builds the kit
     * cards on the main looper.
     */
    private void BuscaKits() {
        progress.setVisibility(View.VISIBLE);

        final Handler handler = new Handler(Looper.getMainLooper());
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                dtItens = new ERPDataTable(app.ctx, app.Modulo);
                // Kit codes are joined with commas, so a list of "A" and "B" becomes "A,B", and
                // the call uses type "K".
                String listaKits = TextUtils.join(",", itemOficinaSel.ListaKits);
                operacaook = app.BuscaPecaServico(dtItens, "K", "", empresa, revenda, 0, 0, listaKits, "", 0, chassi, itemOficinaSel.TipoPacote);

                //Aguarda a tela estar completamente criada e inicializada
                int ct = 0;
                while (ct < 500) { // 500*10 = 5000 milissegundos = 5 segundos
                    ct++;
                    // The loop stops as soon as the activity is active; after 500 tries it goes on
                    // regardless.
                    if (((ExtendedActivity) app.ctx).getActivityActive()) {
                        telaCriada = true;
                        break;
                    }
                    SystemClock.sleep(10);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is touched once the activity is finishing.
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);

                        // A failed lookup shows the application's error message and closes the
                        // popup.
                        if (!operacaook) {
                            app.ut.MensagemAviso(app.getMensagemErro(), null, true);
                            RemoverTela();
                        }
                        else {
                            // The card list is cleared before it is rebuilt from the rows.
                            kits.clear();

                            if (dtItens.Count() > 0) {
                                scrollKit.setVisibility(View.VISIBLE);

                                for (ERPDataTable.ERPDataRow row : dtItens.Rows) {

                                    // With a single row, that kit is preselected and its price is
                                    // copied into the item, so confirming needs no tap.
                                    boolean kitunico = dtItens.Count() == 1;
                                    if (kitunico) {
                                        kitSelecionado = row.AsString("ITEM_ESTOQUE");
                                        itemOficinaSel.Preco = row.AsFloat("PRECO");
                                    }

                                    CardapioKit kit = new CardapioKit (
                                            app,
                                            row.AsInteger("EMPRESA"),
                                            revenda,
                                            row.AsString("ITEM_ESTOQUE"),
                                            row.AsInteger("KIT_ESTRELAS"),
                                            row.AsFloat("PRECO"),
                                            kitunico,
                                            row.AsInteger("QTD_PARCELAS"),
                                            row.AsString("DES_MOBILE"),
                                            row.AsString("KIT_TITULO"),
                                            row.AsString("KIT_SUBTITULO"),
                                            row.AsFloat("VALOR_PARCELAS"),
                                            itemOficinaSel.TipoPacote,
                                            chassi);
                                    kits.add(kit);

                                    // The tapped kit's code arrives as Value; the matching card is
                                    // marked, every other card is unmarked, and the marked kit's
                                    // price goes into the item.
                                    kit.OnSelected = new Constantes.OnBtnOk() {
                                        @Override
                                        public void onSelected(Object Value, String Type) {
                                            kitSelecionado = (String) Value;
                                            for (CardapioKit kit : kits) {
                                                boolean marcado = kit.Kit.equals(kitSelecionado);
                                                kit.AtualizaMarcado(marcado);

                                                if (marcado) {
                                                    itemOficinaSel.Preco = kit.Preco;
                                                }
                                            }
                                        }
                                    };

                                    slKit.addView(kit.content);
                                }

                                // A lone kit card is centered by changing the strip's gravity.
                                if (dtItens.Count() == 1) {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slKit.getLayoutParams();
                                    params.gravity = Gravity.CENTER_HORIZONTAL;
                                }

                                //Aguarda um delay para dar scroll no ekit
                                final Handler handler1 = new Handler(Looper.getMainLooper());
                                // After a 250 ms wait on a separate thread, the strip scrolls
                                // horizontally by its own width, toward its end.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SystemClock.sleep(250);
                                        handler1.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (app.ut.IsFinishing()) return;
                                                scrollKit.smoothScrollTo(slKit.getWidth(), 0);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Validates the screen and passes control to GravarServico.
     */
    private void BtnConfirmar_Clicked() {

        // A choice is demanded only when there is more than one kit card, because a single card is
        // already selected.
        if (this.kits.size() > 1 && Utils.StringEmpty(kitSelecionado)) {
            app.ut.MensagemAviso("Selecione um pacote para continuar.", null, true);
            return;
        }

        app.ut.HideKeyboardFromView(gridParent);

        // Required answers are checked before anything in the shared list changes.
        for (int i = 0; i < listaEdits.size(); i++) {
            // Edit i is checked against the required flag of Observacoes[i].
            if (solicitacao.Observacoes[i].Obrigatorio && Utils.StringEmpty(listaEdits.get(i).getText())) {
                app.ut.MensagemAviso("O preenchimento da coluna <" + solicitacao.Observacoes[i].Caption + "> é obrigatório para continuar.", null, true);
                return;
            }
        }

        // For a periodic request, the first periodic entry already in the shared list is dropped
        // and the list is stored back before saving; both branches then call GravarServico.
        if (solicitacao.Periodico) {
            inicializacao application = (inicializacao) app.ctx.getApplicationContext();
            ArrayList<Geral.TSolicitacao> items = application.getCardapioAgendamento();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).Periodico) {
                    items.remove(items.get(i));
                    break;
                }
            }
            application.setCardapioAgendamento(items);

            GravarServico();
        }
        else {
            GravarServico();
        }
    }

    /**
     * Saves the request into the shared scheduling list and closes the screen.
     */
    private void GravarServico() {
        // The chosen kit is written to the item that loaded the kit selector.
        if (!Utils.StringEmpty(kitSelecionado)) {
            itemOficinaSel.Kit = kitSelecionado;
        }

        inicializacao application = (inicializacao) app.ctx.getApplicationContext();
        ArrayList<Geral.TSolicitacao> items = application.getCardapioAgendamento();
        // Removing the first entry with the same CodAuxiliar means that confirming again replaces
        // the request instead of adding a duplicate.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).CodAuxiliar.equals(solicitacao.CodAuxiliar)) {
                items.remove(items.get(i));
                break;
            }
        }

        // Only the first answer gets the total price prefixed; with item prices 100 and 50 it
        // becomes "R$ " plus FormatCurrency(150), a space, then the typed text, while the other
        // answers keep just their text.
        for (int i = 0; i < listaEdits.size(); i++) {
            double valor = 0;
            for (Geral.TItemOficina item : this.solicitacao.ItensOficina) {
                valor += app.ut.ToDouble(item.Preco);
            }
            String valor2 = valor > 0 && i == 0 ? "R$ " + app.ut.FormatCurrency(valor) + " " : "";
            solicitacao.Observacoes[i].Resposta = valor2 + listaEdits.get(i).getText();
        }

        // The request goes to the end of the list, and the list is written back to the
        // application.
        items.add(solicitacao);
        application.setCardapioAgendamento(items);

        OnSelecionado.onSelected(null, null);

        RemoverTela();
    }

    /**
     * The keyboard is hidden before the popup is dismissed.
     */
    private void RemoverTela() {
        app.ut.HideSoftKeyBoard();
        popupWindow.Dismiss();
    }

    /**
     * Creates the popup around the prepared content with a white-title status bar and a
     * right-bottom fade, passing an empty listener.
     */
    public void Show() {
        Constantes.OnBtnOk listener = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object Value, String Type) {
            }
        };

        inicializacao application = (inicializacao) app.ctx.getApplicationContext();
        this.popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.WhiteTitle, application.getStatusColor(), false, PopupFadeSpeed.RightBottom, "CardapioAgendamentoItem", listener, true);
    }
}
