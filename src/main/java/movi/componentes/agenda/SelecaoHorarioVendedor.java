/*
 * Shows a popup listing each consultant's free appointment times for one company and date, and
 * reports the slot the user confirms through OnHorarioSelecionado. The constructor inflates the
 * layout, wires the back key and the close button to RemoverTela, and starts BuscarHorarios.
 * BuscarHorarios fetches the schedule on a worker thread and hands the result to the main thread.
 * DesenhaHorarios then builds one block per consultant, split into a container for consultants
 * with slots and one for those without. It may also start a second worker that loads consultant
 * photos into the ImagemPerfil views kept in listaImagens. Show must run before RemoverTela, since
 * it creates the popup that RemoverTela dismisses.
 */
package movi.componentes.agenda;

import android.app.Activity;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import componentes.R;

import java.util.ArrayList;
import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.Progress2;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.cliente.ImagemPerfil;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.telas.TelaPergunta;

public class SelecaoHorarioVendedor
{
    /**
     * Callback that receives the chosen TMobBlocoHorario, with an empty string, once the user
     * confirms a slot in the confirmation prompt.
     */
    public Constantes.DataSelectedObject OnHorarioSelecionado;
    private View content;
    private Aplicacao app;
    private PanelTopo pnlTopo;
    private Progress2 progress2;
    private RelativeLayout gridProgress;
    private LinearLayout slContent;
    private LinearLayout slContentDisp;
    private LinearLayout slContentNaoDisp;
    /**
     * Schedule result written by the worker thread in BuscarHorarios and read afterwards on the
     * main thread, both in the progress animation callback and in DesenhaHorarios.
     */
    private Geral.TBuscaAgendamentosDMSResultado retornoAgendamentos;
    private int idEmpresa;
    private Date dataSelecionada;
    private long idFicha;
    private long contatoReagendar;
    private boolean clienteAguardaConcessionaria;
    /**
     * Profile image views kept in the same order as retornoAgendamentos.Consultores and filled
     * only when names and photos are shown; the photo loader indexes it by consultant position.
     */
    private ArrayList<ImagemPerfil> listaImagens = new ArrayList<>();

    private ExtendedPopupWindow popupWindow;

    public SelecaoHorarioVendedor(Aplicacao app, int idEmpresa, Date dataSelecionada, long idFicha, long contatoReagendar, boolean clienteAguardaConcessionaria)
    {
        this.app = app;
        this.idEmpresa = idEmpresa;
        this.dataSelecionada = dataSelecionada;
        this.idFicha = idFicha;
        this.contatoReagendar = contatoReagendar;
        this.clienteAguardaConcessionaria = clienteAguardaConcessionaria;

        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_selecao_horario_vendedor, null, false);
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Acts only on key release so one back press closes the popup once; returning true
                // consumes the event, and other keys pass through.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP)
                {

                    RemoverTela();

                    return true;
                }
                return false;
            }
        });

        // The title starts empty and is set only after the schedule loads without error.
        pnlTopo = new PanelTopo(content, "", this.app);
        pnlTopo.closeListener = new Constantes.OnBtnCancel()
        {
            @Override
            public void onSelected(Object parent, String fieldName)
            {
                RemoverTela();
            }
        };

        if (Utils.IsDarkMode(this.app.ctx)) pnlTopo.AlterarCores(Color.WHITE, Color.TRANSPARENT);
        else pnlTopo.AlterarCores(Color.BLACK, Color.TRANSPARENT);

        progress2 = new Progress2(this.app);
        // Runs when the progress animation ends; on an error result it closes the popup, so a
        // failed load shows its message and then leaves the screen.
        progress2.OnAnimationFinished = new Constantes.OnBtnOk()
        {
            @Override
            public void onSelected(Object param, String value)
            {

                if (retornoAgendamentos.Erro)
                {
                    RemoverTela();
                }
            }
        };

        gridProgress = (RelativeLayout) content.findViewById(R.id.gridProgress);
        gridProgress.addView(progress2.content, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gridProgress.setVisibility(View.GONE);

        // Both colours come from hex strings in resources and are parsed with Color.parseColor,
        // which throws on a malformed string.
        String strCorTexto = this.app.ctx.getResources().getString(R.string.TextPrimaryColorS);
        int corfundo = Color.parseColor(this.app.ctx.getResources().getString(R.string.backgroundColor2S));
        int corTexto = Color.parseColor(strCorTexto);
        progress2.AlteraCores(corfundo, corTexto);

        ((TextView) content.findViewById(R.id.lblData)).setText(this.app.ut.dateToString(this.dataSelecionada, "dd/MM") + " - " + this.app.ut.DataParaDiaSemanaString(this.dataSelecionada).toUpperCase());

        // bindings
        slContent = (LinearLayout) content.findViewById(R.id.slContent);
        slContentDisp = (LinearLayout) content.findViewById(R.id.slContentDisp);
        slContentNaoDisp = (LinearLayout) content.findViewById(R.id.slContentNaoDisp);

        // carrega horários...
        BuscarHorarios();
    }

    /**
     * Only creates the popup that hosts content; the schedule load was already started by the
     * constructor, so results may arrive before or after the popup appears.
     */
    public void Show()
    {
        this.app.ut.HideSoftKeyBoard();
        inicializacao init = ((inicializacao) this.app.ctx.getApplicationContext());

        popupWindow = new ExtendedPopupWindow(this.app.ctx, this.app.ut, this.content, StatusBarColorStack.DefaultTheme, init.getStatusColor(), false, PopupFadeSpeed.RightBottom, "SelecaoHorarioVendedor", null, false);
    }

    /**
     * Dismisses the popup created by Show; it is reached from the back key, the close button and
     * the error path of the progress animation.
     */
    public void RemoverTela()
    {
        popupWindow.Dismiss();
    }

    private void BuscarHorarios()
    {
        // Stage 0 shows the waiting message while the progress grid covers the content.
        progress2.AtualizaEstagio(0, "Buscando horários...");
        gridProgress.setVisibility(View.VISIBLE);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs the blocking fetch off the main thread, passing the company, date, idFicha,
                // contatoReagendar and clienteAguardaConcessionaria values given to the
                // constructor.
                retornoAgendamentos = app.BuscaAgendamentosDMS(idEmpresa, dataSelecionada, true, idFicha, false, contatoReagendar, clienteAguardaConcessionaria);

                // Views may only be touched on the main thread, so the result is handled in a
                // Runnable posted to the main looper.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Skips all UI work if the hosting screen is finishing by the time the
                        // fetch returns.
                        if (app.ut.IsFinishing())
                        {
                            return;
                        }

                        if (retornoAgendamentos.Erro)
                        {
                            // Stage 2 shows the error text; the OnAnimationFinished callback then
                            // closes the popup.
                            progress2.AtualizaEstagio(2, retornoAgendamentos.MensagemErro);
                        }
                        else
                        {
                            pnlTopo.lblTitulo.setText("Seleção de Horário");

                            DesenhaHorarios();

                            // The progress grid stays visible on error and is hidden only after
                            // the slots are drawn.
                            gridProgress.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds one vertical block per consultant: a photo or the app icon, the name, then either a
     * horizontal row of time slots or a warning line. Blocks with at least one slot go to
     * slContentDisp and the rest to slContentNaoDisp, each group keeping result order. Nothing is
     * drawn when Consultores is null.
     */
    private void DesenhaHorarios()
    {
        // Spacing values are given in dp and converted to pixels for the current screen density.
        int ms = app.ut.UnitDPtoInt(5);
        int mtop = app.ut.UnitDPtoInt(7);
        int mLateral = app.ut.UnitDPtoInt(10);
        int mbottom = app.ut.UnitDPtoInt(20);
        int altImvisivel = app.ut.UnitDPtoInt(24);
        int largImgVendedor = app.ut.UnitDPtoInt(30);
        LinearLayout.LayoutParams LayoutItem, params1;

        if (retornoAgendamentos.Consultores != null)
        {
            for (Geral.TMobItemConsultor item : retornoAgendamentos.Consultores)
            {

                LinearLayout llConsultor = new LinearLayout(app.ctx);
                llConsultor.setOrientation(LinearLayout.VERTICAL);

                LayoutItem = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LayoutItem.setMargins(0, 0, 0, mtop);

                // Every consultant's Vendedor code is collected as text for the comma-separated
                // list sent with the photo query.
                listaVendedores.add(item.Vendedor + "");

                // CONSULTOR / NOME
                if (retornoAgendamentos.MostrarNomeFotoConsultor)
                {
                    // One ImagemPerfil is added per consultant, so listaImagens index i matches
                    // Consultores index i, which the photo loader relies on.
                    ImagemPerfil imagemPerfil = new ImagemPerfil(app, "", 0, 80, true);

                    LinearLayout.LayoutParams lImgPerfil = (LinearLayout.LayoutParams) imagemPerfil.content.getLayoutParams();
                    lImgPerfil.gravity = Gravity.CENTER_HORIZONTAL;
                    lImgPerfil.setMargins(0, mLateral, 0, 0);
                    llConsultor.addView(imagemPerfil.content);
                    listaImagens.add(imagemPerfil);
                }
                else
                {
                    ImageView imgVendedor = new ImageView(app.ctx);
                    imgVendedor.setAdjustViewBounds(false);

                    try
                    {
                        // Looks the icon up by name in the package named by R.string.PACKAGE_NAME,
                        // switching to icon_dark in dark mode; any lookup failure is swallowed and
                        // leaves the image empty.
                        Resources res = app.ctx.getPackageManager().getResourcesForApplication(app.ctx.getString(R.string.PACKAGE_NAME));
                        int id = res.getIdentifier("icon2", "drawable", app.ctx.getString(R.string.PACKAGE_NAME));
                        if (Utils.IsDarkMode(app.ctx)) id = res.getIdentifier("icon_dark", "drawable", app.ctx.getString(R.string.PACKAGE_NAME));

                        imgVendedor.setImageDrawable(ContextCompat.getDrawable(app.ctx, id));
                    }
                    catch (Exception exp)
                    {
                    }

                    params1 = new LinearLayout.LayoutParams(app.ut.UnitDPtoInt(80), app.ut.UnitDPtoInt(80));
                    params1.gravity = Gravity.CENTER_HORIZONTAL;
                    params1.setMargins(0, mLateral, 0, 0);
                    llConsultor.addView(imgVendedor, params1);
                }

                String consultor = item.Nome;

                TextView lblConsultor = new TextView(app.ctx);
                lblConsultor.setText(consultor);
                if (Utils.IsDarkMode(app.ctx)) lblConsultor.setTextColor(android.graphics.Color.WHITE);
                else lblConsultor.setTextColor(android.graphics.Color.BLACK);
                app.FonteBold(lblConsultor, 16);
                lblConsultor.setGravity(Gravity.CENTER);
                // Long names are cut to two lines with a trailing ellipsis.
                lblConsultor.setMaxLines(2);
                lblConsultor.setEllipsize(TextUtils.TruncateAt.END);

                params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.gravity = Gravity.CENTER_HORIZONTAL;
                params1.setMargins(mLateral, ms, mLateral, 0);
                llConsultor.addView(lblConsultor, params1);

                // ## HORARIOS DISPONIVEL
                boolean horariosDisp = false;
                // A null or empty slot array counts as no availability and takes the warning
                // branch.
                if (item.HorariosDisponivel != null && item.HorariosDisponivel.length > 0)
                {
                    horariosDisp = true;

                    LinearLayout.LayoutParams paramsHorarios = null;
                    LinearLayout lyItens = new LinearLayout(app.ctx);
                    lyItens.setOrientation(LinearLayout.HORIZONTAL);

                    lyItens.setPadding(mLateral, 0, mLateral, mLateral);

                    HorizontalScrollView scroll = new HorizontalScrollView(app.ctx);
                    scroll.setHorizontalScrollBarEnabled(false);
                    scroll.addView(lyItens);

                    for (final Geral.TMobBlocoHorario hr : item.HorariosDisponivel)
                    {
                        // Copies the consultant's Vendedor, Departamento and CodigoExterno into
                        // each slot, so the block later passed to OnHorarioSelecionado carries the
                        // consultant it belongs to.
                        hr.CodigoCliente = item.Vendedor;
                        hr.Contato = item.Departamento;
                        hr.Index = item.CodigoExterno;

                        SelecaoHorarioVendedorItem it = new SelecaoHorarioVendedorItem(app, hr.HoraIni, hr.HoraCaronaCaption, hr.DataHoraPrevistaCaption);
                        // The slot is stored as the view's tag and read back in the click handler.
                        it.content.setTag(hr);
                        it.content.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Returns without prompting when app.ValidClick rejects the click
                                // for the horarioclick key.
                                if (!app.ValidClick("horarioclick"))
                                {
                                    return;
                                }

                                final Geral.TMobBlocoHorario horaSel = (Geral.TMobBlocoHorario) v.getTag();

                                // A positive contatoReagendar makes the prompt ask about
                                // rescheduling rather than scheduling.
                                String acao = contatoReagendar > 0 ? "reagendamento" : "agendamento";

                                // Shows the first five characters of HoraIni, so a value such as
                                // 14:30:00 appears as 14:30h.
                                TelaPergunta tela = new TelaPergunta(app, "Confirma o " + acao + " para as " + horaSel.HoraIni.substring(0, 5) + "h?");
                                tela.btnOklistener = new Constantes.OnBtnOk()
                                {
                                    @Override
                                    public void onSelected(Object param, String value)
                                    {
                                        // Only the OK button reaches the callback; closing the
                                        // prompt any other way selects nothing.
                                        OnHorarioSelecionado.onSelected(horaSel, "");
                                    }
                                };

                                tela.Show();
                            }
                        });

                        lyItens.addView(it.content);
                    }

                    paramsHorarios = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramsHorarios.gravity = Gravity.CENTER_HORIZONTAL;
                    llConsultor.addView(scroll, paramsHorarios);

                }
                else
                {
                    LinearLayout.LayoutParams paramsLybase = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramsLybase.gravity = Gravity.CENTER_HORIZONTAL;
                    paramsLybase.setMargins(0, 0, 0, mLateral);

                    LinearLayout lyBase = new LinearLayout(app.ctx);
                    lyBase.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout.LayoutParams paramBattAlerta = new LinearLayout.LayoutParams(altImvisivel, altImvisivel);
                    // The gap between warning icon and text is mtop minus ms, 7 dp minus 5 dp, so
                    // 2 dp.
                    paramBattAlerta.setMargins(0, 0, mtop - ms, 0);
                    paramBattAlerta.gravity = Gravity.CENTER_VERTICAL;

                    ImageView lImgInvisivel = new ImageView(app.ctx);

                    lImgInvisivel.setImageResource(R.drawable.ic_warning);
                    lyBase.addView(lImgInvisivel, paramBattAlerta);

                    TextView textinvisivel = new TextView(app.ctx);
                    textinvisivel.setText("Sem disponibilidade de horário");
                    app.FonteNormal(textinvisivel, 18);

                    if (Utils.IsDarkMode(app.ctx)) textinvisivel.setTextColor(android.graphics.Color.WHITE);
                    else textinvisivel.setTextColor(android.graphics.Color.BLACK);
                    textinvisivel.setGravity(Gravity.CENTER_VERTICAL);
                    lyBase.addView(textinvisivel);
                    llConsultor.addView(lyBase, paramsLybase);
                }

                // horariosDisp is true only when the slot branch ran, which decides the container
                // for this block.
                if (horariosDisp)
                {
                    slContentDisp.addView(llConsultor, LayoutItem);
                }
                else
                {
                    slContentNaoDisp.addView(llConsultor, LayoutItem);
                }
            }

            // Photos are fetched only when the result asks for names and photos and has at least
            // one consultant, which is also the case in which listaImagens was filled.
            if (retornoAgendamentos.MostrarNomeFotoConsultor && retornoAgendamentos.Consultores.length > 0)
            {
                // Table filled by the worker thread and read in the main-thread Runnable once the
                // fetch has returned.
                final ERPDataTable dtFotosVendedores = new ERPDataTable(app.ctx, app.Modulo);
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        SQLiteDatabase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo).getWritableDatabase();
                        DBLocalOperacoes bdlocal = new DBLocalOperacoes(db);

                        // Maps the local company id to its DMS company and dealer codes, which are
                        // read from the first row of the result.
                        String sql = "select EMPRESA_DMS, REVENDA_DMS from GER_EMPRESA where ID_ARQUIVO = " + idEmpresa;
                        ERPDataTable dtEmpresa = bdlocal.BuscaDados(app.ctx, sql);

                        // Requests photo data for every vendor in listaVendedores using those
                        // codes; the results are written into dtFotosVendedores.
                        app.BuscaDadosAuxiliares(dtFotosVendedores, 6, new Geral.TParametro[]{new Geral.TParametro("EMPRESA", dtEmpresa.get(0).AsString("EMPRESA_DMS")),
                                new Geral.TParametro("REVENDA", dtEmpresa.get(0).AsString("REVENDA_DMS")), new Geral.TParametro("LISTA_VENDEDORES", TextUtils.join(",", listaVendedores))});

                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                // Abandons the update if the screen is closing.
                                if (app.ut.IsFinishing())
                                {
                                    return;
                                }

                                // With no rows returned, the profile images are left as first
                                // created.
                                if (dtFotosVendedores.Count() > 0)
                                {
                                    int rowIndex;
                                    rowIndex = -1;

                                    for (Geral.TMobItemConsultor consultor : retornoAgendamentos.Consultores)
                                    {
                                        boolean imagem = false;
                                        // rowIndex follows the consultant's position and selects
                                        // its ImagemPerfil in listaImagens.
                                        rowIndex++;
                                        for (ERPDataTable.ERPDataRow fotoVendedor : dtFotosVendedores.Rows)
                                        {
                                            // A row matches on company, dealer and vendor codes
                                            // and must carry a non-empty photo; the first matching
                                            // row wins.
                                            if (fotoVendedor.AsInteger("EMPRESA") == consultor.Empresa && fotoVendedor.AsInteger("REVENDA") == consultor.Revenda && fotoVendedor.AsInteger("VENDEDOR") == consultor.Vendedor && !Utils.StringEmpty(fotoVendedor.AsString("FOTO_VENDEDOR")))
                                            {
                                                // The photo arrives as Base64 text, decoded to bytes
                                                // and then to a Bitmap.
                                                byte[] decodedString = Base64.decode(fotoVendedor.AsString("FOTO_VENDEDOR"), Base64.DEFAULT);
                                                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                                BitmapDrawable ob = new BitmapDrawable(app.ctx.getResources(), bitmap);

                                                listaImagens.get(rowIndex).image.setImageDrawable(ob);

                                                imagem = true;
                                                break;
                                            }
                                        }

                                        if (!imagem)
                                        {
                                            // Consultants without a matching photo get the generic
                                            // user icon.
                                            listaImagens.get(rowIndex).image.setImageResource(R.drawable.ic_user_2);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });

                thread.start();
            }
        }
    }

    /**
     * Vendor codes gathered in DesenhaHorarios in consultant order and joined for the photo query.
     */
    private ArrayList<String> listaVendedores = new ArrayList<>();

}
