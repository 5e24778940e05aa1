/*
 * Builds a popup screen for adding a providence record. The constructor inflates the layout, loads
 * the matching types from ATE_PROVIDENCIA_TIPO in the local SQLite database and adds one tappable
 * row per type. The screen works in two steps, which share posTipoSelecionado and the visibility
 * of slDados. The first press of btnGravar, once a type is chosen, reveals the details panel. The
 * second press saves on a background thread, sending the type, description, audience flag and the
 * image package built up by handle_addimagem. Show creates the popupWindow that RemoverTela
 * dismisses, so it has to run before the screen can be closed.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import componentes.R;

import java.util.ArrayList;
import java.util.HashMap;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedImageButton;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.ImageEdit;
import movi.componentes.objetos.ImportaImagem;
import movi.componentes.objetos.PanelTopo;

public class IncluiProvidencia
{
    private Aplicacao app;

    /**
     * Receives the BuscaDadosAtendimento result after a successful save, right after the screen
     * closes, so it must be assigned before the user can save.
     */
    public Constantes.DataSelectedObject OnProvidenciaCriada;
    /**
     * Optional callback, run each time RemoverTela actually dismisses the popup; null is allowed
     * here.
     */
    public Constantes.OnBtnOk OnTelaFechada;
    private View content,progress,slDados;
    private LinearLayout slTipos,slImagens;
    /**
     * listaLayouts and listaLabels are parallel lists: entry i is the row built for row i of
     * dtProvidenciaTipo, and AtualizaCores and handle_gravarClicked index them with
     * posTipoSelecionado.
     */
    private ArrayList<LinearLayout> listaLayouts = new ArrayList<>();
    private ArrayList<TextView>listaLabels = new ArrayList<>();
    /**
     * Index of the chosen type row, -1 when none; it drives the button colour, the row
     * highlighting and whether saving may proceed.
     */
    private int posTipoSelecionado = -1;
    private ERPDataTable dtProvidenciaTipo;
    private HorizontalScrollView scrollImagens;
    private ExtendedImageButton btnGravar;
    private RadioGroup rgPublico;
    private EditText edtDescricao;
    private Geral.TBuscaDadosAtendimentoResultado resultado;
    private ScrollView scrollTipos;
    /**
     * Package id returned by the first image upload; it is passed to later uploads and stored in
     * the saved providence, and stays 0 while no image was added.
     */
    private long idPacote = 0;
    /**
     * Keyed by the file id as a string, e.g. file 42 under "42", so HandleImagemApagada can find
     * the thumbnail to remove.
     */
    private HashMap<String, ImageEdit> listaImagens = new HashMap<>();
    /**
     * Set by an upload so that the next layout pass of slImagens scrolls to the new image; any
     * layout change clears it.
     */
    private boolean atualizarScroll = false;
    private boolean operacaook = false;
    private PanelTopo pnlTopo;
    private ExtendedPopupWindow popupWindow;
    private int empresa,revenda;
    private long contato;

    public IncluiProvidencia(Aplicacao app, String origem,int empresa,int revenda,long contato)
    {
        this.app = app;
        this.empresa = empresa;
        this.revenda = revenda;
        this.contato =  contato;
        // One back-key handler is shared by the root view and edtDescricao, so back still steps
        // back or closes while the text field has focus.
        View.OnKeyListener listener = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    RemoverTela(false);

                    return  true;
                }

                return false;
            }
        };

        content = ((Activity)app.ctx).getLayoutInflater().inflate(R.layout.lay_inclui_providencia,null,false);
        // The root view must be focusable and focused to receive the back key events.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(listener);
        slTipos = (LinearLayout) content.findViewById(R.id.slTipos);
        scrollTipos = (ScrollView) content.findViewById(R.id.scrollTipos);
        progress = content.findViewById(R.id.layProgressOverlay);
        scrollImagens = (HorizontalScrollView) content.findViewById(R.id.scrollImagens);
        rgPublico = (RadioGroup) content.findViewById(R.id.rgPublico);
        slImagens = (LinearLayout) content.findViewById(R.id.slImagens);
        slImagens.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7)
            {
                if(atualizarScroll)
                {
                    // Scrolling to the full width of slImagens reaches its right end, where the
                    // newest thumbnail was appended.
                    scrollImagens.smoothScrollTo(slImagens.getWidth(),0);
                }

                atualizarScroll = false;
            }
        });

        edtDescricao = content.findViewById(R.id.edtDescricao);
        edtDescricao.setOnKeyListener(listener);

        pnlTopo = new PanelTopo(content,"Incluir Providência",app);

        pnlTopo.closeListener = new Constantes.OnBtnCancel()
        {
            @Override
            public void onSelected(Object obj,String retorno)
            {
                RemoverTela(false);
            }
        };

        SQLiteDatabase db = DataBase.getInstance(app.ctx,app.configApp.DominioLogin,app.Modulo).getWritableDatabase();
        DBLocalOperacoes operacoes = new DBLocalOperacoes(db);

        // aspas simples duplicadas para não quebrar o literal SQL
        String sql = "select * from ATE_PROVIDENCIA_TIPO " +
                     " where TIPOS_ORIGEM like '%" + String.valueOf(origem).replace("'", "''") + "%'" +
                     " order by ORDEM ";

        dtProvidenciaTipo = operacoes.BuscaDados(app.ctx,sql);
        slTipos.removeAllViews();

        // When no type matches the origin, only a warning is shown, and the buttons and the
        // details panel get no listeners.
        if(dtProvidenciaTipo.Count() == 0)
        {
            app.ut.MensagemAviso("Não foi possível carregar os tipos de providência.");
        }
        else
        {
            // Starts at -1 so that the first row gets tag 0; each tag equals the row's index in
            // dtProvidenciaTipo, listaLayouts and listaLabels.
            int count = -1;

            for (final ERPDataTable.ERPDataRow row : dtProvidenciaTipo.Rows)
            {
                count++;

                LinearLayout layTipo = new LinearLayout(app.ctx);
                layTipo.setPadding(app.ut.UnitDPtoInt(15),app.ut.UnitDPtoInt(15),app.ut.UnitDPtoInt(15),app.ut.UnitDPtoInt(15));
                layTipo.setTag(count);
                layTipo.setBackgroundColor(Color.BLACK);

                listaLayouts.add(layTipo);

                layTipo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        LinearLayout layAtual = (LinearLayout)v;

                        // The tag stored at creation gives the index back, e.g. tapping the third
                        // row sets 2.
                        posTipoSelecionado = (int) layAtual.getTag();
                        AtualizaCores();
                    }
                });

                TextView texto = new TextView(app.ctx);
                texto.setText(row.AsString("DESCRICAO"));
                texto.setTextColor(Color.WHITE);
                app.FonteBold(texto,18);

                listaLabels.add(texto);
                layTipo.addView(texto);

                LinearLayout.LayoutParams paramsTipo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                slTipos.addView(layTipo, paramsTipo);
            }

            btnGravar = content.findViewById(R.id.btnGravar);
            btnGravar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // ValidClick is keyed per button, so rapid repeated taps on save are filtered
                    // separately from the image button.
                    if(!app.ValidClick("btngravar")) return;

                    handle_gravarClicked();
                }
            });

            View btnLimpar = content.findViewById(R.id.slCancelDescricao);
            btnLimpar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    edtDescricao.setText("");
                }
            });

            slDados = content.findViewById(R.id.slDados);
            // The details panel starts hidden; handle_gravarClicked shows it on the first valid
            // press.
            slDados.setVisibility(View.GONE);

            View btnAddImage = content.findViewById(R.id.slImageAdd);
            btnAddImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(!app.ValidClick("slImageAdd")) return;

                    handle_addimagem();
                }
            });

            // Paints the initial state: grey button, and every row black with white text, since
            // nothing is selected yet.
            AtualizaCores();
        }
    }

    /**
     * Opens the image import popup with the current idPacote. Each upload callback keeps the
     * returned package id, appends an ImageEdit thumbnail to slImagens and registers it under its
     * file id, so deleting it later can find the view.
     */
    private void handle_addimagem()
    {
        ImportaImagem popup = new ImportaImagem(this.app,
                false,
                "D",
                true,
                idPacote,
                Geral.TEnviaArquivoTabela.NENHUMA,
                Geral.TEnviaArquivoColuna.NENHUM,
                0,true,false,false);

        popup.OnUploaded = new Constantes.OnFileUploaded()
        {
            @Override
            public void Data(long idArquivo, long idPacoteEnviado,String descricao, Uri uri)
            {
                atualizarScroll = true;

                idPacote = idPacoteEnviado;

                ImageEdit imgEdit = new ImageEdit(app,
                        descricao,
                        idArquivo,
                        slImagens,
                        false,
                        true,
                        1);

                imgEdit.listener = new ImageEdit.ImageDeleteListner()
                {
                    @Override
                    public void onDeletaImagem(long idArquivo)
                    {
                        HandleImagemApagada(idArquivo);
                    }
                };

                listaImagens.put(idArquivo + "",imgEdit);
            }
        };

        popup.Show();
    }

    /**
     * Asks the server on a worker thread to run operation "E" on the file. Then, on the main
     * thread, it removes the thumbnail and the map entry only when the call succeeded; on failure
     * the image stays and the application's error message is shown.
     */
    private void HandleImagemApagada(final long idArquivo)
    {
        progress.setVisibility(View.VISIBLE);
        operacaook = false;

        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                operacaook = app.OperacaoImagem(new long[]{idArquivo},"E");

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Skips the UI work when the activity is finishing, because the views may
                        // be gone.
                        if(app.ut.IsFinishing()) return;

                        progress.setVisibility(View.GONE);

                        if(!operacaook)
                        {
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }
                        else
                        {
                            ImageEdit item = listaImagens.get(idArquivo + "");

                            View viewGroup = item.view;
                            slImagens.removeView(viewGroup);

                            listaImagens.remove(idArquivo + "");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Works as a two-step button. With no type chosen it warns. With the details hidden it fades
     * them in, shows the type's label as the title and relabels the button. With the details
     * visible it checks the audience choice and saves.
     */
    private void handle_gravarClicked()
    {
        if(posTipoSelecionado < 0)
        {
            app.ut.MensagemAviso("Selecione um tipo para continuar.");
        }
        else if(slDados.getVisibility() == View.GONE)
        {
            slDados.setAlpha(0);

            slDados.setVisibility(View.VISIBLE);
            slDados.animate().alpha(1).setDuration(250);

            pnlTopo.lblTitulo.setText(listaLabels.get(posTipoSelecionado).getText());

            btnGravar.setText("Gravar");
        }
        else
        {
            // With nothing checked, getCheckedRadioButtonId returns -1, findViewById then yields
            // null and indexOfChild gives -1; otherwise this is the checked button's position.
            int tipoPublico = rgPublico.indexOfChild(content.findViewById(rgPublico.getCheckedRadioButtonId()));

            if(tipoPublico < 0)
            {
                app.ut.MensagemAviso("Selecione o tipo de providência para continuar.");
            }
            else
            {
                progress.setVisibility(View.VISIBLE);

                final Handler handlerBusca = new Handler(Looper.getMainLooper());

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Geral.TOperacaoProvidencia providencia = new Geral.TOperacaoProvidencia();

                        providencia.TipoOperacao = "I";
                        providencia.FormaContato = 3;
                        providencia.Descricao = edtDescricao.getText().toString();
                        // Publico is true only when the radio button at position 1 is checked,
                        // e.g. position 0 gives false.
                        providencia.Publico = rgPublico.indexOfChild(content.findViewById(rgPublico.getCheckedRadioButtonId())) == 1;
                        providencia.IdArquivoPacote = idPacote;
                        providencia.IdTipoProvidencia = dtProvidenciaTipo.get(posTipoSelecionado).AsInteger("ID");

                        // The result goes into a field so that the runnable posted to the main
                        // thread can read it.
                        resultado = app.BuscaDadosAtendimento(0,
                                empresa,
                                revenda,
                                contato,
                                0,
                                0,
                                true,
                                true,
                                false,
                                providencia,false);

                        handlerBusca.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(app.ut.IsFinishing()) return;

                                progress.setVisibility(View.GONE);

                                if(resultado.Erro)
                                {
                                    app.ut.MensagemAviso(resultado.MensagemErro);
                                }
                                else
                                {
                                    // Passing true makes RemoverTela dismiss the popup even though
                                    // the details panel is visible, and only then is the result
                                    // handed to the caller.
                                    RemoverTela(true);
                                    OnProvidenciaCriada.onSelected(resultado,"");
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Turns the button green when a type is chosen and grey otherwise. The selected row is
     * inverted to a white background with black text; all other rows go back to black with white
     * text.
     */
    private void AtualizaCores()
    {
        if(posTipoSelecionado >= 0)
        {
            btnGravar.setColorsList("#2d8d41");
        }
        else
        {
            btnGravar.setColorsList("#b2b2b2");
        }

        for (int i = 0; i < listaLayouts.size(); i++)
        {
            if(i == posTipoSelecionado)
            {
                listaLayouts.get(i).setBackgroundColor(Color.WHITE);
                listaLabels.get(i).setTextColor(Color.BLACK);
            }
            else
            {
                listaLayouts.get(i).setBackgroundColor(Color.BLACK);
                listaLabels.get(i).setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Back, the close button and a successful save all end here. After a save, or while the
     * details panel is not showing, it dismisses the popup and notifies OnTelaFechada. Otherwise
     * it steps back to type selection: it clears the choice, scrolls the list to the top, restores
     * the title and button text and hides the keyboard.
     */
    public void RemoverTela(boolean operacaoOk)
    {
        // slDados stays null when no types were loaded, and then back simply closes the screen.
        if(operacaoOk || slDados == null || slDados.getVisibility() != View.VISIBLE)
        {
            popupWindow.Dismiss();

            if(OnTelaFechada != null)
            {
                OnTelaFechada.onSelected(null,"");
            }
        }
        else
        {
            posTipoSelecionado = -1;
            AtualizaCores();

            scrollTipos.scrollTo(0,0);

            pnlTopo.lblTitulo.setText("Incluir Providência");
            slDados.setVisibility(View.GONE);
            btnGravar.setText("Continuar");

            app.ut.HideKeyboardFromView(edtDescricao);
        }
    }

    /**
     * Creates the popup that displays content; popupWindow exists only after this call.
     */
    public void Show()
    {
        inicializacao ini = (inicializacao)app.ctx.getApplicationContext();

        popupWindow = new ExtendedPopupWindow(app.ctx,
                                              app.ut,
                                              content,
                                              StatusBarColorStack.DefaultTheme,
                                              ini.getStatusColor(),
                                              false,
                                              PopupFadeSpeed.RightBottom,"IncluiProvidencia",null,false);
    }
}
