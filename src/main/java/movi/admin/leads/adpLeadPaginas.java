/*
 * Runs a two-page pager for one lead chat: page 0 holds the message list and compose bar, page 1
 * the lead details, the customer's last purchase and the forward and close actions. Building page
 * 0 starts AtualizaCapaChat, which loads the header row into dtChatCapa on a worker thread, fills
 * views on both pages from it on the main thread and then calls TransmiteMensagem.
 * TransmiteMensagem sends any outgoing item, fetches read and delivery dates and new messages,
 * writes them into the local LEAD_ITEM table and has AbreMensagensConversa reload the list from
 * that table. Outgoing text, images and PDFs are first stored locally so they show at once, then
 * transmitted, and a changed lead state leads back to a new header load. View references, result
 * objects and flags live in fields shared by the main thread and the worker threads, and a static
 * lock lets only one sync body run at a time.
 */
package movi.admin.leads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;

import movi.admin.R;
import movi.admin.gerencial.actPerfilCliente;
import movi.admin.gerencial.actSelecaoUsuario;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.estoque.actEstoque;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ImportaImagem;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.telas.ActionSheet;
import movi.componentes.telas.TelaPergunta;

/**
 * Page count and order come from PosicaoPagina, and views of both pages are kept in fields so that
 * the header callback and the sync callback can update either page.
 */
public class adpLeadPaginas extends PagerAdapter {
    /**
     * Static, so it is shared by every instance: the body of TransmiteMensagem for any open chat
     * runs under it, and two syncs never write the local message table at the same time.
     */
    private static final Object lockLeads = new Object();

    private TextView titulo, titulo2, titulo3;
    private ImageView imgStatus, imgCliente, imgPerfil, imgSend, imgConsultor;
    private TextView txtNomeCliente, txtAssunto, txtDepartamento, txtAbertura, txtFechamento, txtNomeConsultor, txtNomeLoja;
    private RecyclerView listaMensagens;
    private LinearLayout pnlBotton, llAcao;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Created on the first AbreMensagensConversa and reused afterwards; later reloads only swap
     * its table and notify it.
     */
    private adpLeadConversa adapter;
    /**
     * Set by the owner; the detail page's close button calls it with 0 to ask for the conversation
     * page, so it must be set before that button is used.
     */
    public Constantes.DataSelectedInteger onPageSelected;
    private ProgressDialog pd2;

    /**
     * Highest local LEAD_ITEM ID for this chat, refreshed under the lock before each sync and sent
     * with the request; it stays 0 while the chat has no local rows.
     */
    private long idMaiorMensagem = 0;
    /**
     * Set to true when each sync starts and cleared on the main thread as its last step, so the
     * owner can tell whether a sync is in flight.
     */
    public boolean atualizandoMensagens = true;
    /**
     * Set by the worker when a new message from a user other than app.Configuracoes.IdUsuario
     * arrives, and read on the main thread to play the received sound.
     */
    private boolean tocaSomMensagemNova = false;
    /**
     * Asks the next AbreMensagensConversa to scroll to the last row; that method clears it after
     * every reload.
     */
    public boolean possuiMensagensNovas = false;
    /**
     * Set when the server reports a different ANDAMENTO or ID_USUARIO_TOMADOR than the header row,
     * or when a close or a send to a lead without consultant needs the header reloaded.
     */
    private boolean atualizaCapa = false;
    private long idChat = 0;
    public long IdUsuarioEncaminhar = 0;
    /**
     * True until the first AbreMensagensConversa, so the first sync refreshes the list even when
     * it brought no change.
     */
    private boolean carregandoDadosIniciais = true;
    /**
     * Written by the header worker thread and read by the runnable it posts; reset before each
     * load so a result from an earlier call is not reused.
     */
    private boolean OperacaoOk;
    /**
     * Customer ID of the last history request; a repeat of the same ID is skipped. Because it
     * starts at 0, a header whose ID_CLIENTE_DMS is 0 never resets the history labels.
     */
    private long UltimoCliente = 0;
    /**
     * When true, AtualizaCapaChat returns at once, so neither the header reload nor the sync it
     * would start runs.
     */
    public boolean ignorarUpdate = false;

    private Aplicacao app;
    /**
     * Header table; code reads only row 0, and most actions return early while it is empty.
     */
    public ERPDataTable dtChatCapa;
    /**
     * Local messages of this chat; AbreMensagensConversa replaces the whole table and the sync
     * worker scans it for IDs awaiting read confirmation.
     */
    private ERPDataTable dtChatItens;
    private Handler handlerCapa;
    private View progress, progressCancel, progressHistorico;
    public TabLayout tabLayout;
    /**
     * Reset at each sync and set when a delivery date, a read date or a new row was written
     * locally; it decides whether the list reloads after the first load.
     */
    private boolean houveMudanca;
    private RatingBar rating;
    private TextView lblUltimoVeiculo;
    private TextView lblUltimoVendedor;
    private TextView lblUltimaData;
    private RelativeLayout gridContent;
    private TextView lblAvaliacaoCliente;
    private LinearLayout slOutrosAtendimentos;
    private TextView lblOutrosAtendimentos;
    private LinearLayout slAvaliacao;
    /**
     * Filled by the history worker thread and read by the runnable it posts to the main thread.
     */
    private Geral.TBuscaListaVeiculosResultado detalheVeiculos;
    /**
     * Filled by the sync worker thread and read by the main-thread runnable it posts afterwards.
     */
    private Geral.TOperacaoChatResultado resultado;
    public EditText edtMensagem;

    /**
     * Only stores its inputs and creates empty tables; pages are inflated later in
     * instantiateItem, and progressCancel is a caller-owned view hidden once the header has
     * loaded.
     */
    public adpLeadPaginas(Aplicacao app, long idChat, View progressCancel) {
        this.app = app;
        this.idChat = idChat;
        this.progressCancel = progressCancel;
        dtChatCapa = new ERPDataTable(this.app.ctx, this.app.Modulo);
        dtChatItens = new ERPDataTable(this.app.ctx, this.app.Modulo);
    }

    /**
     * Declaration order is the page index: 0 is CONVERSA and 1 is DADOS_LEAD, which the right
     * panel and the close button rely on.
     */
    public enum PosicaoPagina {
        CONVERSA, DADOS_LEAD
    }

    /**
     * The count follows the enum, so adding a value adds a page that the default branch will
     * build.
     */
    @Override
    public int getCount() {
        return PosicaoPagina.values().length;
    }

    /**
     * instantiateItem returns the inflated view itself as the page key, so identity comparison is
     * enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    //Create the page for the given position.
    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View itemView;
        // The position from the pager is mapped to the enum by index, e.g. 1 gives DADOS_LEAD.
        PosicaoPagina posicaoPagina = PosicaoPagina.values()[position];

        LayoutInflater inflater = LayoutInflater.from(this.app.ctx);
        {
            // Only CONVERSA has its own case; DADOS_LEAD, and any value added later, falls through
            // to the default branch.
            switch (posicaoPagina) {
                case CONVERSA: {
                    itemView = inflater.inflate(R.layout.lay_lead_conversa_tela_1, container, false);
                    slOutrosAtendimentos = itemView.findViewById(R.id.slOutrosAtendimentos);
                    lblOutrosAtendimentos = itemView.findViewById(R.id.lblOutrosAtendimentos);
                    edtMensagem = itemView.findViewById(R.id.layLeadConversaedtMensagem);
                    imgPerfil = itemView.findViewById(R.id.layLeadConversaimgPerfil);
                    listaMensagens = itemView.findViewById(R.id.layLeadConversalista);
                    pnlBotton = itemView.findViewById(R.id.layLeadConversapnlBotton);
                    titulo = itemView.findViewById(R.id.layLeadConversaTitulo);
                    titulo2 = itemView.findViewById(R.id.layLeadConversatitulo2);
                    titulo3 = itemView.findViewById(R.id.layLeadConversatitulo3);
                    imgSend = itemView.findViewById(R.id.layLeadConversaSend);
                    progress = itemView.findViewById(R.id.layProgressOverlay);

                    // The overlay stays up until the first sync finishes and hides it on the main
                    // thread.
                    progress.setVisibility(View.VISIBLE);
                    // The input starts empty, so the button starts as the camera icon; the watcher
                    // below swaps it as text is typed.
                    imgSend.setImageResource(R.drawable.ic_camera_circle);
                    // Hidden until a loaded header reports QTD_OUTROS above 0.
                    slOutrosAtendimentos.setVisibility(View.GONE);
                    slOutrosAtendimentos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AbrePerfilCliente();
                        }
                    });

                    edtMensagem.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            // The icon follows the same choice EnviarMensagem makes: empty input
                            // opens the image import, while text is sent as a message.
                            if (Utils.StringEmpty(charSequence)) {
                                imgSend.setImageResource(R.drawable.ic_camera_circle);
                            } else {
                                imgSend.setImageResource(R.drawable.ic_send_2);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });

                    LinearLayout llbuttonsend = itemView.findViewById(R.id.layLeadConversaLLbuttonSend);
                    llbuttonsend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ValidClick gates each button by its own key; a false result drops
                            // the click.
                            if (!app.ValidClick("llbuttonsend")) return;
                            EnviarMensagem();
                        }
                    });

                    itemView.findViewById(R.id.slAdd).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!app.ValidClick("sladd")) return;
                            // Attachments need the header row, so the sheet is not shown before it
                            // has loaded.
                            if (dtChatCapa.Count() == 0) return;

                            ArrayList<Geral.TBotao> lista = new ArrayList<>();
                            // The order of this list sets the index the sheet returns: 0 for the
                            // vehicle entry, 1 for the PDF entry.
                            lista.add(new Geral.TBotao() {{
                                Texto = "Veículo";
                                CorTexto = "#000000";
                                CorFundo = "#ffffff";
                                CorBorda = "";
                                IconeInt = R.drawable.ic_car_3;
                                CornerRadious = 5;
                            }});
                            lista.add(new Geral.TBotao() {{
                                Texto = "Arquivo PDF";
                                CorTexto = "#FF0000";
                                CorFundo = "#ffffff";
                                CorBorda = "";
                                IconeInt = R.drawable.ic_pdf;
                                CornerRadious = 5;
                            }});

                            ActionSheet actionSheet = new ActionSheet(app, "Anexar", lista, "Cancelar", false);
                            actionSheet.listener = new Constantes.DataSelectedInteger() {
                                @Override
                                public void onSelected(int auxint, String auxtext) {
                                    // Index 1 opens the system picker limited to PDF files; the
                                    // chosen file comes back to the hosting activity with request
                                    // code 1031.
                                    if (auxint == 1) {
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("application/pdf");
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        ((Activity) app.ctx).startActivityForResult(Intent.createChooser(intent, "Selecione o arquivo PDF"), 1031);
                                    }
                                    // Index 0 opens the stock screen with the module ordinal and
                                    // this chat's ID; the result reaches the hosting activity with
                                    // request code 1004.
                                    if (auxint == 0) {
                                        Intent intent = new Intent(app.ctx, actEstoque.class);
                                        intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
                                        intent.putExtra("ID_CHAT", idChat);
                                        ((Activity) app.ctx).startActivityForResult(intent, 1004);
                                    }
                                }
                            };
                            actionSheet.Show();
                        }
                    });

                    itemView.findViewById(R.id.layLeadConversapnlTop).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The top panel closes the whole activity, not just this page.
                            if (!app.ValidClick("pnltop")) return;
                            ((Activity) app.ctx).finish();
                        }
                    });

                    itemView.findViewById(R.id.layLeadConversapnlRight).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //abrir tab 2
                            if (!app.ValidClick("pnlright")) return;
                            // tabLayout must be assigned by the owner before this is clicked; tab
                            // 1 is the DADOS_LEAD page.
                            tabLayout.getTabAt(1).select();
                        }
                    });

                    itemView.findViewById(R.id.layLeadConversaTela1pnlCliente).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AbrePerfilCliente();
                        }
                    });

                    // Stacking from the end keeps the list anchored at its bottom, so the newest
                    // message stays in view.
                    mLayoutManager = new LinearLayoutManager(app.ctx);
                    ((LinearLayoutManager)mLayoutManager).setStackFromEnd(true);
                    listaMensagens.setLayoutManager(mLayoutManager);

                    // The header load starts only when the conversation page is built; its
                    // callback fills views on both pages and then starts the first sync.
                    AtualizaCapaChat();

                    break;
                }
                default: {
                    itemView = inflater.inflate(R.layout.lay_lead_conversa_tela_2, container, false);
                    // The panel's close action returns to page 0 through onPageSelected instead of
                    // closing the activity.
                    PanelTopo panelTopo = new PanelTopo(itemView, "Dados do Lead", app);
                    panelTopo.closeListener = new Constantes.OnBtnCancel() {
                        @Override
                        public void onSelected(Object auxobj, String auxerro) {
                            onPageSelected.onSelected(0, "");
                        }
                    };
                    panelTopo.RemoveEspacoSuperior();

                    txtNomeCliente = itemView.findViewById(R.id.layLeadConversaTela2txtNomeCliente);
                    imgStatus = itemView.findViewById(R.id.layLeadConversaTela2imgStatus);
                    txtAssunto = itemView.findViewById(R.id.layLeadConversaTela2txtAssunto);
                    txtDepartamento = itemView.findViewById(R.id.layLeadConversaTela2txtDepartamento);
                    imgCliente = itemView.findViewById(R.id.layLeadConversaTela2imgCliente);
                    txtAbertura = itemView.findViewById(R.id.layLeadConversaTela2txtAbertura);
                    txtFechamento = itemView.findViewById(R.id.layLeadConversaTela2txtFechamento);
                    txtNomeConsultor = itemView.findViewById(R.id.layLeadConversaTela2txtNomeConsultor);
                    txtNomeLoja = itemView.findViewById(R.id.layLeadConversaTela2txtNomeLoja);
                    imgConsultor = itemView.findViewById(R.id.layLeadConversaTela2imgConsultor);
                    llAcao = itemView.findViewById(R.id.layLeadConversaTela2pnlAcao);
                    progressHistorico = itemView.findViewById(R.id.progressHistorico);
                    lblUltimaData = itemView.findViewById(R.id.lblUltimaData);
                    lblUltimoVeiculo = itemView.findViewById(R.id.lblUltimoVeiculo);
                    lblUltimoVendedor = itemView.findViewById(R.id.lblUltimoVendedor);
                    gridContent = itemView.findViewById(R.id.gridContent);
                    lblAvaliacaoCliente = itemView.findViewById(R.id.lblAvaliacaoCliente);
                    slAvaliacao = itemView.findViewById(R.id.slAvaliacao);
                    rating = itemView.findViewById(R.id.rating);
                    // The progress drawable of the rating bar is a layer list; the tint goes on
                    // layer 2, and SRC_ATOP keeps the star shapes while changing their colour.
                    LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
                    stars.getDrawable(2).setColorFilter(Color.parseColor("#fed029"), PorterDuff.Mode.SRC_ATOP); // for filled stars

                    // Forward, close and profile actions; forward and close are gated by
                    // ValidClick here, while the profile action checks inside AbrePerfilCliente.
                    LinearLayout layLeadConversaTela2btnEncaminhar = itemView.findViewById(R.id.layLeadConversaTela2btnEncaminhar);
                    LinearLayout layLeadConversaTela2btnEncerrar = itemView.findViewById(R.id.layLeadConversaTela2btnEncerrar);
                    LinearLayout layLeadConversaTela2btnPerfil = itemView.findViewById(R.id.layLeadConversaTela2btnPerfil);

                    layLeadConversaTela2btnEncaminhar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!app.ValidClick("btnencaminhar")) return;
                            EncaminharLead();
                        }
                    });

                    layLeadConversaTela2btnEncerrar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!app.ValidClick("btnencerrar")) return;
                            EncerrarLead();
                        }
                    });

                    imgCliente.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AbrePerfilCliente();
                        }
                    });

                    layLeadConversaTela2btnPerfil.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AbrePerfilCliente();
                        }
                    });

                    break;
                }
            }
        }

        // The view is added to the pager's container and returned as the page key that
        // isViewFromObject compares against.
        container.addView(itemView);
        return itemView;
    }

    /**
     * Shared by four click handlers, so the click gate is inside the method rather than in each
     * listener.
     */
    private void AbrePerfilCliente() {
        if (!app.ValidClick("abreperfil")) return;
        if (dtChatCapa.Count() == 0) return;
        // Without the profile permission a warning is shown and nothing opens; the false argument
        // is passed through to PermissaoFuncao as given.
        if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoVisualizaPerfilCliente, false)) {
            app.ut.MensagemAviso("Função para visualizar perfil do cliente não liberada.\n- Código Admin: 82");
            return;
        }

        Intent intent = new Intent(app.ctx, actPerfilCliente.class);
        // The customer ID comes from header row 0, which the check above ensures is present.
        intent.putExtra("ID_CLIENTE", dtChatCapa.Rows.get(0).AsLong("ID_CLIENTE"));
        ((Activity) app.ctx).startActivityForResult(intent, 1004);
    }

    private void EncaminharLead() {
        // Expects the header row to be loaded, since ID_EMPRESA is read from row 0; FUNCOES
        // carries the ordinal of MenuLead as decimal text, built by string concatenation.
        int IdFuncao = Geral.TDicFuncao.MenuLead.ordinal();
        Intent intent = new Intent(this.app.ctx, actSelecaoUsuario.class);
        intent.putExtra("ID_EMPRESA", dtChatCapa.Rows.get(0).AsInteger("ID_EMPRESA"));
        intent.putExtra("TITULO", "Selecione o Consultor");
        intent.putExtra("FUNCOES", "" + IdFuncao);
        // After setAppAtivo(true) on the application object, the selection screen is opened and
        // its result comes back with request code 1015.
        intent.putExtra("APENAS_ATUAL", false);

        ((inicializacao) app.ctx.getApplicationContext()).setAppAtivo(true);
        ((Activity) app.ctx).startActivityForResult(intent, 1015);
    }

    /**
     * Asks for confirmation; on OK it sends an empty message with FechaLead set, which
     * TransmiteMensagem still transmits because a close command does not need text.
     */
    private void EncerrarLead() {
        TelaPergunta tp = new TelaPergunta(app, "Confirma o encerramento do lead?");
        tp.btnOklistener = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object auxobj, String auxerro) {
                TransmiteMensagem("", true, 0, 0);
            }
        };
        tp.Show();
    }

    //region capa

    private void AtualizaCapaChat() {
        // When ignorarUpdate is set the method returns before creating a thread, so the sync that
        // would follow is not started either.
        if (ignorarUpdate) return;

        // Posting through a main-looper handler puts the view updates on the UI thread, since the
        // data is fetched on a worker thread.
        handlerCapa = new Handler(Looper.getMainLooper());

        OperacaoOk = false;

        (new Thread(new Runnable() {
            @Override
            public void run() { //segundo plano
                // BuscaDadosLead fills dtChatCapa on the worker thread; the posted runnable reads
                // the same table only after this call returns.
                OperacaoOk = app.BuscaDadosLead(dtChatCapa, idChat);

                handlerCapa.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing or destroyed, the runnable returns without
                        // touching any view.
                        if (((Activity) app.ctx).isFinishing()) return;
                        if (((Activity) app.ctx).isDestroyed()) return;

                        // A failed fetch shows the error as a toast and closes the activity.
                        if (!OperacaoOk) {
                            app.ut.MensagemToast(app.getMensagemErro(), false);
                            ((Activity) app.ctx).finish();
                            return;
                        }

                        // An empty header, such as a lead that no longer exists for this ID, also
                        // closes the activity without a message.
                        if (dtChatCapa.Count() == 0) {
                            ((Activity) app.ctx).finish();
                            return;
                        }

                        progressCancel.setVisibility(View.GONE);

                        ERPDataTable.ERPDataRow row = dtChatCapa.Rows.get(0);
                        // A lead that is no longer in progress loses the compose bar, and the
                        // keyboard is hidden so it does not stay over the list.
                        if (!row.AsBoolean("ANDAMENTO")) {
                            pnlBotton.setVisibility(View.GONE);
                            app.ut.HideKeyboardFromView(edtMensagem);
                        }

                        // With an empty NOME_USUARIO the text becomes "Aguardando Consultor (X)",
                        // where X is DES_CATEGORIA; otherwise the name is capitalised per word
                        // before the category is appended.
                        String NomeConsultor = Utils.StringEmpty(row.AsString("NOME_USUARIO")) ? "Aguardando Consultor" : app.ut.PrimeiraLetraPalavraMaiuscula(row.AsString("NOME_USUARIO"));
                        NomeConsultor += " (" + row.AsString("DES_CATEGORIA") + ")";

                        // One other open conversation uses the singular text; e.g. QTD_OUTROS 3
                        // gives "+ 3 atendimentos em andamento".
                        if (row.AsInteger("QTD_OUTROS") > 0) {
                            slOutrosAtendimentos.setVisibility(View.VISIBLE);
                            if (row.AsInteger("QTD_OUTROS") == 1) {
                                lblOutrosAtendimentos.setText("+ 1 atendimento em andamento");
                            } else {
                                lblOutrosAtendimentos.setText("+ " + row.AsInteger("QTD_OUTROS") + " atendimentos em andamento");
                            }
                        } else {
                            slOutrosAtendimentos.setVisibility(View.GONE);
                        }

                        // The same consultant text goes to the conversation title and to the
                        // detail page below.
                        titulo3.setText(NomeConsultor);

                        //tela 2
                        txtNomeConsultor.setText(NomeConsultor);
                        titulo.setText(app.ut.PrimeiraLetraPalavraMaiuscula(row.AsString("NOME_CLIENTE")));
                        txtNomeCliente.setText(app.ut.PrimeiraLetraPalavraMaiuscula(row.AsString("NOME_CLIENTE")));
                        titulo2.setText(row.AsString("ASSUNTO"));
                        txtAssunto.setText(row.AsString("ASSUNTO"));

                        String Abertura = app.ut.dateToString(row.AsDateTime("DTA_INICIO"), "dd/MM/yyyy HH:mm");
                        txtAbertura.setText(Abertura);

                        // E.g. idChat 123, EMPRESA_DMS 1, REVENDA_DMS 2 and NOME_DEPTO Vendas give
                        // "Código:  123 - 1.2 Vendas".
                        String Departamento = "Código:  " + ("" + idChat).replace(".0", "") + " - " + row.AsString("EMPRESA_DMS") + "." + row.AsString("REVENDA_DMS") + " " + row.AsString("NOME_DEPTO");
                        txtDepartamento.setText(Departamento);
                        txtNomeLoja.setText(row.AsString("NOME_EMPRESA"));

                        // Open leads show the online icon and a blank close date; closed leads
                        // show the offline icon, their DTA_TERMINO and no action panel.
                        if (row.AsBoolean("ANDAMENTO")) {
                            imgStatus.setImageResource(R.drawable.ic_chat_online);
                            txtFechamento.setText("");
                        } else {
                            imgStatus.setImageResource(R.drawable.ic_chat_offline);
                            String Fechamento = app.ut.dateToString(row.AsDateTime("DTA_TERMINO"), "dd/MM/yyyy HH:mm");
                            txtFechamento.setText(Fechamento);
                            llAcao.setVisibility(View.GONE);
                        }

                        // The customer photo goes to both pages, cropped to 300 by 300, with the
                        // loading drawable as a thumbnail on the conversation page; without a URL
                        // both show the camera icon.
                        if (!row.IsNull("ARQUIVO_URL_CLIENTE")) {
                            RequestOptions requestOptions = new RequestOptions().centerCrop().override(300, 300);
                            Glide.with(app.ctx).load(row.AsString("ARQUIVO_URL_CLIENTE"))
                                    .thumbnail(Glide.with(app.ctx).load(R.drawable.loading).override(300, 300).centerCrop())
                                    .apply(requestOptions).into(imgPerfil);

                            //tela 2
                            Glide.with(app.ctx).load(row.AsString("ARQUIVO_URL_CLIENTE"))
                                    .apply(requestOptions).into(imgCliente);
                        } else {
                            imgPerfil.setImageResource(R.drawable.ic_camera_2);

                            //tela 2
                            imgCliente.setImageResource(R.drawable.ic_camera_2);
                        }

                        // The consultant photo is loaded the same way, only on the detail page.
                        if (!row.IsNull("ARQUIVO_URL_TOMADOR")) {
                            RequestOptions requestOptions = new RequestOptions().centerCrop().override(300, 300);
                            Glide.with(app.ctx).load(row.AsString("ARQUIVO_URL_TOMADOR"))
                                    .thumbnail(Glide.with(app.ctx).load(R.drawable.loading).override(300, 300).centerCrop())
                                    .apply(requestOptions).into(imgConsultor);
                        } else {
                            imgConsultor.setImageResource(R.drawable.ic_camera_2);
                        }

                        // The rating block shows only when AVALIACAO_CLIENTE has text; that text
                        // is parsed as a float, e.g. "4" fills four stars.
                        if (!Utils.StringEmpty(row.AsString("AVALIACAO_CLIENTE"))) {
                            slAvaliacao.setVisibility(View.VISIBLE);
                            rating.setRating(Float.valueOf(row.AsString("AVALIACAO_CLIENTE")));
                            if (Utils.StringEmpty(row.AsString("OBSERVACAO_CLIENTE"))) {
                                lblAvaliacaoCliente.setText("Cliente não deixou observação.");
                            } else {
                                lblAvaliacaoCliente.setText("\"" + row.AsString("OBSERVACAO_CLIENTE") + "\"");
                            }
                        } else {
                            slAvaliacao.setVisibility(View.GONE);
                        }

                        // The history request runs in parallel with the sync, and the sync started
                        // afterwards with an empty message only fetches updates.
                        BuscaHistoricoCliente(row.AsInteger("ID_CLIENTE_DMS"));

                        //busca mensagens
                        TransmiteMensagem("", false, 0, 0);
                    }
                });
            }
        })).start();
    }
    //endregion

    //region histórico

    private void BuscaHistoricoCliente(long cliente) {
        // Repeated header reloads for the same customer do not repeat the request; the labels are
        // reset to their defaults before a new one.
        if (cliente == this.UltimoCliente) return;
        this.UltimoCliente = cliente;

        this.progressHistorico.setVisibility(View.VISIBLE);
        this.lblUltimoVeiculo.setText("Sem histórico de compra");
        this.lblUltimoVendedor.setText("Indisponível");
        this.lblUltimaData.setText("Indisponível");

        // A customer ID of 0 or less means no purchase history, so the default labels stay and the
        // spinner is hidden.
        if (cliente <= 0) {
            this.progressHistorico.setVisibility(View.GONE);

            return;
        }

        // The handler is created on the calling thread but bound to the main looper, so the posted
        // labels update on the UI thread.
        final Handler handlerHistorico = new Handler(Looper.getMainLooper());

        (new Thread(new Runnable() {
            @Override
            public void run() { //segundo plano
                // The customer ID is wrapped in a one-element array; the result is stored in a
                // field for the posted runnable.
                detalheVeiculos = app.BuscaListaVeiculos(new long[]{cliente}, false);
                handlerHistorico.post(new Runnable() {
                    @Override
                    public void run() {
                        if (((Activity) app.ctx).isFinishing()) return;
                        if (((Activity) app.ctx).isDestroyed()) return;

                        progressHistorico.setVisibility(View.GONE);

                        if (detalheVeiculos.Erro) {
                            app.ut.MensagemAviso(detalheVeiculos.MensagemErro);
                        } else {
                            // Only the first vehicle in the result is shown, as the last purchase.
                            lblUltimoVeiculo.setText(detalheVeiculos.Itens[0].Descricao);
                            lblUltimoVendedor.setText(detalheVeiculos.Itens[0].NomeVendedor);
                            lblUltimaData.setText(detalheVeiculos.Itens[0].DataVenda);
                        }
                    }
                });
            }
        })).start();

    }
    //endregion

    //region mensagens
    public void PickAndSend(Uri uri, byte[] bytes) {
        // The caller supplies the file bytes already read; the name from the URI is adjusted to a
        // pdf extension and used both locally and for the upload.
        final String NomeArquivo = app.ut.GetFileNameFromUri(uri);
        final String NomeArquivoFormatado = app.ut.AjustaNomeArquivoExtensao(NomeArquivo, "pdf");
        final byte[] inputData = bytes;

        // A local row of type 3 is written before the upload so the file shows in the list at
        // once; if the upload fails only a warning appears and the local row remains.
        this.app.GravaLeadMensagemLocal(this.idChat, NomeArquivoFormatado, 3, 0);
        this.possuiMensagensNovas = true;
        this.AbreMensagensConversa();

        (new Thread(new Runnable() {
            @Override
            public void run() { //segundo plano
                // The upload sends the bytes as Base64 text; its NovoId then becomes the IdArquivo
                // of the chat message sent below.
                Geral.TEnviaArquivoResultado resultados = app.EnviaArquivo(Base64.encodeToString(inputData, Base64.DEFAULT),
                        0, app.Configuracoes.IdEmpresaGrupo, "application/pdf", NomeArquivoFormatado, "F", false, Geral.TEnviaArquivoTabela.NENHUMA, Geral.TEnviaArquivoColuna.NENHUM, 0, false);

                new Handler(Looper.getMainLooper()).post(new Runnable() { //primeiro plano
                    @Override
                    public void run() {
                        // Skips all UI work when the activity is finishing.
                        if (app.ut.IsFinishing()) return;

                        if (resultados.Erro) {
                            app.ut.MensagemAviso(resultados.MensagemErro);
                        } else {
                            TransmiteMensagem(NomeArquivoFormatado, false, 3, resultados.NovoId); //Tipo = Arquivo
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * The notification key is the chat ID as text, e.g. idChat 42 gives "42".
     */
    public void RemoveNotificacao() {
        String auxmsg = ("" + idChat).replace(".0", "");
        app.RemoveNotificacao(new String[]{auxmsg});
    }

    /**
     * The send button doubles as the image button: when the trimmed input is empty it opens the
     * image import instead of sending text.
     */
    private void EnviarMensagem() {
        if (Utils.StringEmpty(edtMensagem.getText().toString().trim())) {
            app.ut.HideKeyboardFromView(gridContent);
            ImportaImagem importaImagem = new ImportaImagem(app, false, "D", true, 0, Geral.TEnviaArquivoTabela.NENHUMA, Geral.TEnviaArquivoColuna.NENHUM, 0, false, false, true);
            importaImagem.OnUploaded = new Constantes.OnFileUploaded() {
                @Override
                public void Data(long auxId, long auxinfo, String auxtext, Uri auxuri) {
                    // After an image upload the same pattern runs as for text: a local row of type
                    // 1 with the file ID, a scroll to the end, then transmission with that ID.
                    app.GravaLeadMensagemLocal(idChat, "Imagem Recebida", 1, auxId);
                    possuiMensagensNovas = true;
                    AbreMensagensConversa();
                    TransmiteMensagem("Imagem Recebida", false, 1, auxId);
                }
            };

            importaImagem.Show();

            return;
        }

        // The send sound plays before the local save, as soon as there is text to send.
        app.ut.AudioPlay(R.raw.send_message);

        String Mensagem = edtMensagem.getText().toString().trim();

        // Text longer than 1000 characters is cut, e.g. 1500 characters keep the first 999; a text
        // of exactly 1000 is kept whole.
        Mensagem = Mensagem.length() > 1000 ? Mensagem.substring(0, 999) : Mensagem;

        // Saving locally before transmitting makes the message appear at once; the input is
        // cleared right after so a second click finds it empty.
        this.app.GravaLeadMensagemLocal(this.idChat, Mensagem, 0, 0);
        edtMensagem.setText("");
        this.possuiMensagensNovas = true;
        this.AbreMensagensConversa();

        TransmiteMensagem(Mensagem, false, 0, 0);
    }

    /**
     * Rows without a file URL are ignored; otherwise the file is downloaded under the MENSAGEM
     * text as name and then opened from the local path returned.
     */
    private void Msg_OnPDFOpen(final ERPDataTable.ERPDataRow row) {
        if (row.IsNull("ARQUIVO_URL")) return;

        // The overlay covers the list during the download and is hidden again on the main thread
        // whatever the result.
        progress.setVisibility(View.VISIBLE);

        (new Thread(new Runnable() {
            @Override
            public void run() { //segundo plano
                Geral.TEnviaArquivoResultado resultados = app.DownloadFile(row.AsString("ARQUIVO_URL"), row.AsString("MENSAGEM"));

                new Handler(Looper.getMainLooper()).post(new Runnable() { //primeiro plano
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);

                        if (resultados.Erro) {
                            app.ut.MensagemAviso(resultados.MensagemErro);
                        } else {
                            app.VisualizarDocumento(row.AsString("MENSAGEM"), new File(resultados.ArquivoUrl));
                        }
                    }
                });
            }
        })).start();
    }

    /**
     * Runs one sync round: with text or a close command it sends that item, and in every case it
     * pulls new messages and read confirmations; callers pass Tipo 0 for text, 1 for images and 3
     * for files.
     */
    public void TransmiteMensagem(final String Mensagem, final boolean FechaLead, final int Tipo, final long IdArquivo) {
        // Needs the header row, which supplies the customer user and the current state compared
        // below.
        if (dtChatCapa.Count() == 0) return;

        // Flags are reset on the calling thread before the worker starts, so the owner sees
        // atualizandoMensagens true right away.
        this.atualizandoMensagens = true;
        this.tocaSomMensagemNova = false;
        this.atualizaCapa = false;

        // Closing shows a non-cancelable dialog that the main-thread runnable dismisses after the
        // server answers.
        if (FechaLead) {//encerra o lead
            pd2 = ProgressDialog.show(app.ctx, "Por favor, aguarde...", "Encerrando lead...");
            pd2.setCancelable(false);
        }

        (new Thread(new Runnable() {
            @Override
            public void run() { //segundo plano
                // The whole round, including the local writes and the post to the main thread,
                // runs under the shared lock.
                synchronized (lockLeads) {
                    // -- envia mensagem
                    Geral.TOperacaoChatMensagem itemMensagem = new Geral.TOperacaoChatMensagem();
                    // With no text and no close command the item keeps its default values, which
                    // turns the round into a pure poll.
                    if (!Utils.StringEmpty(Mensagem) || FechaLead) {
                        itemMensagem.Status = 1; //enviada
                        itemMensagem.Mensagem = Mensagem;
                        itemMensagem.Tipo = Tipo;
                        itemMensagem.IdArquivo = IdArquivo;
                        itemMensagem.ComandoTermino = FechaLead;
                    }

                    //-- verifica mensagem mais atual visualizada
                    AtualizaMaiorMensagem();

                    //-- verifica mensagens pendentes de visualização
                    ArrayList<Long> Ids = new ArrayList<Long>();
                    // Collects messages not written by the customer's user that have an ID and no
                    // local read date; the server answers with their delivery and read dates.
                    if (dtChatItens.Count() > 0) {
                        for (ERPDataTable.ERPDataRow row : dtChatItens.Rows) {
                            if (row.GetValue("DTA_LEITURA") == null
                                    && row.AsLong("ID_USUARIO") != dtChatCapa.get(0).AsLong("ID_USUARIO_CLIENTE")
                                    && !row.IsNull("ID")) {
                                Ids.add(row.AsLong("ID"));
                            }
                        }
                    }

                    // Reset here and set only by the local writes below, so the list reloads after
                    // the first load only when something changed.
                    houveMudanca = false;

                    //-- efetua transmissão
                    resultado = app.OperacaoChat(idChat, itemMensagem, 0, idMaiorMensagem, app.ut.ToLongArray(Ids), true, false); //segundo plano

                    // OperacaoChat sends the item, the highest local ID and the pending IDs; on an
                    // error no local writes happen and the main thread only reports the failure.
                    if (!resultado.Erro) {
                        //-- verifica se mudou o andamento ou o consultor do lead
                        if (dtChatCapa.get(0).AsBoolean("ANDAMENTO") != resultado.Andamento) {
                            atualizaCapa = true;
                        }

                        if (dtChatCapa.get(0).AsLong("ID_USUARIO_TOMADOR") != resultado.IdUsuarioTomador) {
                            atualizaCapa = true;
                        }

                        SQLiteDatabase database = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
                        DBLocalOperacoes dbLow = new DBLocalOperacoes(database);

                        //confirmado leitura no servidor
                        if (Ids.size() > 0) {
                            // For each confirmed ID, only dates that the server has and the local
                            // row still lacks are written; the inner loop stops at the first row
                            // with that ID.
                            ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
                            app.ut.AlimentaDataTable(dt, resultado.DtMensagensLidas.GrupoCampos[0], resultado.DtMensagensLidas.ListaDados[0]);

                            for (ERPDataTable.ERPDataRow row : dt.Rows) {
                                for (ERPDataTable.ERPDataRow row2 : dtChatItens.Rows) {
                                    if (row.AsLong("ID") == row2.AsLong("ID")) {
                                        if (!row.IsNull("DTA_RECEBIMENTO") && row2.IsNull("DTA_RECEBIMENTO")) {
                                            houveMudanca = true;
                                            dbLow.ExecutaComando("update LEAD_ITEM set DTA_RECEBIMENTO = " + app.ut.DataHoraPSQL(row.AsDateTime("DTA_RECEBIMENTO"), Geral.TTipoBanco.SQLITE) + " where ID = " + row.AsLong("ID"));
                                        }
                                        if (!row.IsNull("DTA_LEITURA") && row2.IsNull("DTA_LEITURA")) {
                                            houveMudanca = true;
                                            dbLow.ExecutaComando("update LEAD_ITEM set DTA_LEITURA = " + app.ut.DataHoraPSQL(row.AsDateTime("DTA_LEITURA"), Geral.TTipoBanco.SQLITE) + " where ID = " + row.AsLong("ID"));
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        //-- salva dados de mensagens novas
                        ERPDataTable dt = new ERPDataTable(app.ctx, app.Modulo);
                        // Every returned row is inserted into LEAD_ITEM; e.g. two new rows, one
                        // from the current user and one from the customer, insert both and play
                        // the received sound once.
                        app.ut.AlimentaDataTable(dt, resultado.DtNovasMensagens.GrupoCampos[0], resultado.DtNovasMensagens.ListaDados[0]);

                        if (dt.Count() > 0) {
                            for (int i = 0; i < dt.Count(); i++) {
                                possuiMensagensNovas = true;
                                houveMudanca = true;

                                if (dt.Rows.get(i).AsLong("ID_USUARIO") != app.Configuracoes.IdUsuario) {
                                    tocaSomMensagemNova = true;
                                }

                                dbLow.Insert(dt.Rows.get(i), dt.Columns, "LEAD_ITEM", app.ctx);
                            }
                        }
                    }

                    //primeiro plano
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        // Posted from inside the lock, so the UI step runs after this worker has
                        // released it; if the activity is finishing, atualizandoMensagens stays
                        // true.
                        @Override
                        public void run() {
                            if (app.ut.IsFinishing()) return;

                            if (FechaLead) {
                                pd2.dismiss();
                            }

                            progress.setVisibility(View.GONE);

                            if (!resultado.Erro) {
                                // The list reloads from the local table on the first load, and
                                // afterwards only when the round changed something.
                                if (carregandoDadosIniciais) {
                                    AbreMensagensConversa();
                                } else if (houveMudanca) {
                                    AbreMensagensConversa();
                                }

                                // A close always goes the header path, which for a successful
                                // close finishes the activity instead of reloading.
                                if (!atualizaCapa && FechaLead) {
                                    atualizaCapa = true;
                                }

                                //atualiza nome do consultor (quando estava sem)
                                if (!atualizaCapa && !Utils.StringEmpty(Mensagem)) {
                                    // After sending text to a lead that had no consultant name,
                                    // the header is reloaded to pick up whoever took the lead.
                                    atualizaCapa = Utils.StringEmpty(dtChatCapa.Rows.get(0).AsString("NOME_USUARIO"));
                                }

                                if (atualizaCapa) {
                                    // AtualizaCapaChat ends by calling this method again, so a
                                    // header reload is followed by one more poll round.
                                    if (FechaLead && !resultado.Erro) {
                                        ((Activity) app.ctx).finish();
                                    } else {
                                        AtualizaCapaChat();
                                    }
                                }

                                if (tocaSomMensagemNova) {
                                    app.ut.AudioPlay(R.raw.message_received);
                                }
                            } else {
                                // On a failed send the error is toasted and the list is reloaded,
                                // so the message saved locally stays visible.
                                if (!Utils.StringEmpty(Mensagem)) {
                                    app.ut.MensagemToast(resultado.MensagemErro, false);
                                    AbreMensagensConversa();
                                }
                            }

                            // Cleared last, after every other UI effect of the round.
                            atualizandoMensagens = false;
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * COALESCE turns an empty result into 0, e.g. a chat with local IDs 10, 11 and 15 gives 15 and
     * a chat with none gives 0.
     */
    private void AtualizaMaiorMensagem() {
        SQLiteDatabase database = DataBase.getInstance(this.app.ctx, this.app.configApp.DominioLogin, this.app.Modulo).getWritableDatabase();
        DBLocalOperacoes dbLow = new DBLocalOperacoes(database);
        idMaiorMensagem = dbLow.ExecutaSQLLong("select coalesce(max(ID),0) from LEAD_ITEM  where ID_CHAT = " + this.idChat);
    }

    //Efetua abertura das mensagens existentes
    public void AbreMensagensConversa() {
        // Returns without the header or before the conversation page has created the list view.
        if (dtChatCapa.Count() == 0) return;

        if (listaMensagens == null) return;

        SQLiteDatabase database = DataBase.getInstance(this.app.ctx, this.app.configApp.DominioLogin, this.app.Modulo).getWritableDatabase();
        DBLocalOperacoes dbLow = new DBLocalOperacoes(database);

        // Rows are ordered first by PENDENTE and then by ID within each PENDENTE value.
        String select = "select * from LEAD_ITEM  where ID_CHAT = " + idChat + " order by PENDENTE, ID ";

        dtChatItens = dbLow.BuscaDados(this.app.ctx, select);

        if (adapter == null) {
            // The adapter is built once with the header's ID_USUARIO_CLIENTE, and its PDF callback
            // opens files through Msg_OnPDFOpen.
            adapter = new adpLeadConversa(Glide.with(this.app.ctx), dtChatItens, app, dtChatCapa.Rows.get(0).AsLong("ID_USUARIO_CLIENTE"));
            adapter.OnPDFOpen = new Constantes.RowSelectedListener() {
                @Override
                public void onRowSelected(ERPDataTable.ERPDataRow row, String Msg) {
                    Msg_OnPDFOpen(row); //abre o PDF
                }
            };

            listaMensagens.setAdapter(adapter);

            // The first load always scrolls to the last row; later reloads scroll only when
            // possuiMensagensNovas is set.
            PosicionaUltimoRegistro();
        } else {
            adapter.dt = dtChatItens;
            adapter.notifyDataSetChanged();

            if (possuiMensagensNovas) {
                PosicionaUltimoRegistro();
            }
        }

        // Both flags are cleared on every reload, so a scroll request is used at most once.
        carregandoDadosIniciais = false;
        possuiMensagensNovas = false;
    }

    /**
     * Scrolls to the last index, e.g. 10 rows give position 9; an empty table leaves the list
     * where it is.
     */
    private void PosicionaUltimoRegistro() {
        if (dtChatItens.Count() > 0) {
            mLayoutManager.scrollToPosition(dtChatItens.Count() - 1);
        }
    }
    //endregion

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes only the view; the fields still point at the views of that page.
        container.removeView((View) object);
    }

    /**
     * Every page reports the same title.
     */
    @Override
    public CharSequence getPageTitle(int page) {
        return "App";
    }
}
