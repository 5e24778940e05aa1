/*
 * Builds the check-in summary panel, which collects current km, fuel level, prism number and
 * colour, an optional expected return date and a customer signature, and shows the service total.
 * The caller sets PossuiPendencias and then calls BuscaDados, which loads attendance data on a
 * worker thread into resultado and then sums item totals from the local database. Sending first
 * validates resultado and the inputs. OnEnviaClick then fires directly for type "I", or otherwise
 * only after the customer record screen reports an update. The public getters read the prism and
 * fuel controls, and dataPrevistaExecucao and KmAtual hold values saved during a send that passed
 * validation.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;

import componentes.R;

import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.cliente.AtualizaCadastroCliente;
import movi.componentes.mascaras.MascaraSepMilhar;
import movi.componentes.objetos.Assinatura;
import movi.componentes.objetos.Calendario;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.telas.TelaPergunta;

public class ResumoCheckin {
    /**
     * Invoked with empty strings only after the user accepts the delete confirmation.
     */
    public Constantes.OnBtnOk OnExcluiClick;
    /**
     * Receives the open-OS checkbox state as a Boolean in the object argument and an empty action
     * string.
     */
    public Constantes.OnBtnOk OnEnviaClick;
    public View content;

    /**
     * Holds the id reported by the signature screen and stays 0 until one is returned.
     */
    public long idArquivoAssinatura;
    /**
     * Copied from the date field only when sending passes every check.
     */
    public String dataPrevistaExecucao = "";

    // dados do atendimento buscados
    public Geral.TBuscaDadosAtendimentoResultado resultado;
    /**
     * Set by the caller. It decides whether BuscaDados shows the return date row and whether
     * sending requires a date.
     */
    public boolean PossuiPendencias;
    /**
     * Parsed from the km field only during a send that passes validation.
     */
    public int KmAtual;

    private RelativeLayout gridParent;
    private Aplicacao app;
    private View progress;

    private int empresa;
    private int revenda;
    private long contato;
    private int idEmpresaGrupo;
    private TextView lblTotalAtendimento, lblAssinatura;
    private EditText edtKmAtual, edtCorPrisma, edtNroPrisma;
    private LinearLayout slAbrirOs;
    private SeekBar sliderCombustivel;
    private MaterialCheckBox chkAbrirOs;
    private ExtendedInput edtDataPrevista;
    private View slDataPrevista;
    private Geral.TBuscaDadosCheckinResultado resultadoCheckin;

    /**
     * Stops fetches from overlapping. It is set before the worker thread starts and cleared on the
     * main thread when the result arrives.
     */
    private boolean buscando = false;

    public ResumoCheckin(Aplicacao app, RelativeLayout gridParent, Geral.TBuscaDadosCheckinResultado resultadoCheckin, int empresa, int revenda, long contato, int idEmpresaGrupo) {
        this.app = app;
        this.gridParent = gridParent;
        this.resultadoCheckin = resultadoCheckin;
        this.empresa = empresa;
        this.revenda = revenda;
        this.contato = contato;
        this.idEmpresaGrupo = idEmpresaGrupo;

        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_resumo_checkin, null);
        progress = content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        lblTotalAtendimento = content.findViewById(R.id.lblTotalAtendimento);
        edtKmAtual = content.findViewById(R.id.edtKmAtual);
        sliderCombustivel = content.findViewById(R.id.sliderCombustivel);
        edtCorPrisma = content.findViewById(R.id.edtCorPrisma);
        edtNroPrisma = content.findViewById(R.id.edtNroPrisma);
        lblAssinatura = content.findViewById(R.id.lblAssinatura);
        slAbrirOs = content.findViewById(R.id.slAbrirOs);
        slDataPrevista = content.findViewById(R.id.slDataPrevista);
        edtDataPrevista = content.findViewById(R.id.edtDataPrevista);

        content.findViewById(R.id.btnEnviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnenviar"))
                    return;
                BtnEnviar_Clicked();
            }
        });

        //checkbox de abrir OS
        chkAbrirOs = content.findViewById(R.id.chkAbrirOs);
        chkAbrirOs.setChecked(false);

        //se tiver permissão para abrir os, libera
        if (this.app.PermissaoFuncao(Geral.TDicFuncao.FuncaoAbrirOrdemServico, false))
            slAbrirOs.setVisibility(View.VISIBLE);
        else
            slAbrirOs.setVisibility(View.GONE);

        edtKmAtual.addTextChangedListener(MascaraSepMilhar.create(9, edtKmAtual));
        edtKmAtual.setInputType(InputType.TYPE_CLASS_NUMBER);
        content.findViewById(R.id.slKm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("slkm"))
                    return;
                app.ut.ShowKeyboardFromView(edtKmAtual);
            }
        });
        content.findViewById(R.id.slCancelKm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("slCancelKm"))
                    return;
                edtKmAtual.setText("");
                app.ut.ShowKeyboardFromView(edtKmAtual);
            }
        });

        edtNroPrisma.addTextChangedListener(MascaraSepMilhar.create(3, edtNroPrisma));
        edtNroPrisma.setInputType(InputType.TYPE_CLASS_NUMBER);
        content.findViewById(R.id.slNroPrisma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("slNroPrisma"))
                    return;
                app.ut.ShowKeyboardFromView(edtNroPrisma);
            }
        });
        content.findViewById(R.id.slCancelNroPrisma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("slCancelNroPrisma"))
                    return;
                edtNroPrisma.setText("");
                app.ut.ShowKeyboardFromView(edtNroPrisma);
            }
        });

        content.findViewById(R.id.slCorPrisma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("slCorPrisma"))
                    return;
                app.ut.ShowKeyboardFromView(edtCorPrisma);
            }
        });

        content.findViewById(R.id.slDataPrevista2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick(""))
                    return;

                // The calendar spans today through 360 days ahead. The chosen start date is
                // written as dd/MM/yyyy, and that text is what sending later copies into
                // dataPrevistaExecucao.
                Calendario calendario = new Calendario(app, app.ut.DataAtual(), app.ut.AddDays(app.ut.DataAtual(), 360), false);
                calendario.listener = new Calendario.OnDataSelecionadaListener() {
                    @Override
                    public void onTouched(Date dataInicial, Date dataFinal) {
                        edtDataPrevista.setText(app.ut.dateToString(dataInicial, "dd/MM/yyyy"));
                    }
                };
            }
        });

        content.findViewById(R.id.slCancelCorPrisma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("slCancelCorPrisma"))
                    return;
                edtCorPrisma.setText("");
                app.ut.ShowKeyboardFromView(edtCorPrisma);
            }
        });

        content.findViewById(R.id.slAssinatura).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnAssinatura"))
                    return;

                app.ut.HideSoftKeyBoard();

                Assinatura assinatura = new Assinatura(app, gridParent);
                assinatura.listener = new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object object, String acao) {
                        // The returned id is stored whatever its value. The label only changes to
                        // Coletada, in a light green colour, when the id is positive, and
                        // otherwise keeps its previous text and colour.
                        idArquivoAssinatura = (Long) object;
                        //se a assinatura foi capturada, marca como coletada
                        if (idArquivoAssinatura > 0) {
                            lblAssinatura.setText("Coletada");
                            lblAssinatura.setTextColor(Color.parseColor("#E1FFC7"));
                        }
                    }
                };
                assinatura.Show();
            }
        });

        content.findViewById(R.id.btnExcluir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.ValidClick("btnExcluir"))
                    return;
                BtnExcluir_Clicked();
            }
        });

        //configura o estado inicial da assinatura
        lblAssinatura.setText("Pendente");
        lblAssinatura.setTextColor(Color.YELLOW);
    }

    private void BtnExcluir_Clicked() {
        TelaPergunta pergunta = new TelaPergunta(app, "Confirma a exclusão?");
        pergunta.btnOklistener = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object object, String acao) {
                OnExcluiClick.onSelected("", "");
            }
        };
        pergunta.Show();
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a warning: data not loaded,
     * no requests, empty km, and then a missing return date when PossuiPendencias is set.
     */
    private void BtnEnviar_Clicked() {
        if (resultado == null) {
            app.ut.MensagemAviso("Erro ao buscar informações.");
            return;
        }

        // resultado is non-null only after BuscaDados has completed, and it must also contain at
        // least one request here.
        if (resultado.DadosAtendimento.OficinaDMS.Solicitacoes == null || resultado.DadosAtendimento.OficinaDMS.Solicitacoes.length == 0) {
            app.ut.MensagemAviso("Cadastre uma solicitação para continuar.");
            return;
        }

        if (app.ut.StringEmpty(edtKmAtual.getText().toString())) {
            app.ut.MensagemAviso("Informe a km atual para continuar.");
            return;
        }

        if (PossuiPendencias && app.ut.StringEmpty(edtDataPrevista.getText())) {
            app.ut.MensagemAviso("Informe a data prevista de retorno para continuar.");
            return;
        }

        dataPrevistaExecucao = edtDataPrevista.getText();
        // The field carries the MascaraSepMilhar text watcher set in the constructor, so its text
        // goes through RemoveMascara before Integer.valueOf parses it.
        KmAtual = Integer.valueOf(app.ut.RemoveMascara(edtKmAtual.getText().toString()));

        app.ut.HideSoftKeyBoard();

        // Type "I" sends immediately. Any other type first opens AtualizaCadastroCliente for the
        // first customer in resultado, and sending happens only when that screen reports an
        // update.
        if (resultadoCheckin.Tipo.equals("I"))
            OnEnviaClick.onSelected(chkAbrirOs.isChecked(), "");
        else {
            //valida os dados do cliente antes de enviar
            AtualizaCadastroCliente atualizaCadastroCliente = new AtualizaCadastroCliente(app, idEmpresaGrupo, resultado.Clientes[0].CodigoCliente, true);
            atualizaCadastroCliente.listener = new Constantes.DataUpdatedListener() {
                @Override
                public void onUpdated() {
                    OnEnviaClick.onSelected(chkAbrirOs.isChecked(), "");
                }
            };
            atualizaCadastroCliente.Show(gridParent);
        }
    }

    public String BuscaNroPrisma() {
        return edtNroPrisma.getText().toString();
    }

    /**
     * Returns "" for empty input and otherwise the upper-cased text, so "ab" gives "AB".
     */
    public String BuscaCorPrisma() {
        if (app.ut.StringEmpty(edtCorPrisma.getText().toString()))
            return "";
        return edtCorPrisma.getText().toString().toUpperCase();
    }

    /**
     * Slider positions 0 to 4 map to the same digit as text, so progress 3 gives "3". Any other
     * position yields an empty string.
     */
    public String BuscaNivelCombustivel() {
        switch (sliderCombustivel.getProgress()) {
            case 0:
                return "0";
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "3";
            case 4:
                return "4";
            default:
                return "";
        }
    }

    /**
     * Does nothing when the status is "E" or while a fetch is running. PossuiPendencias must be
     * set before this call, because the date row visibility is decided here.
     */
    public void BuscaDados() {
        //se o status for "E", não faz nada
        if (resultadoCheckin.Status.equals("E")) return;

        if (buscando) return;

        if (PossuiPendencias)
            slDataPrevista.setVisibility(View.VISIBLE);
        else
            slDataPrevista.setVisibility(View.GONE);

        progress.setVisibility(View.VISIBLE);
        buscando = true;
        // The handler is bound to the main looper, so the posted result updates the views on the
        // UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread and writes the shared resultado field that
                // BtnEnviar_Clicked later reads on the main thread.
                resultado = app.BuscaDadosAtendimento(0L, empresa, revenda, contato, 0, 0L, true, false, false, null, false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing, every view update is skipped.
                        if (app.ut.IsFinishing())
                            return;

                        progress.setVisibility(View.GONE);
                        buscando = false;
                        if (resultado.Erro) {
                            app.ut.MensagemAviso(resultado.MensagemErro);
                        } else {
                            AtualizaTotalAtendimento();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sums VAL_TOTAL over every local request item whose request matches this empresa, revenda and
     * contato. The sum is shown as "R$ " followed by the formatted amount.
     */
    private void AtualizaTotalAtendimento() {
        DataBase db = DataBase.getInstance(app.ctx, app.configApp.DominioLogin, app.Modulo);
        SQLiteDatabase writableDb = db.getWritableDatabase();
        DBLocalOperacoes operacoes = new DBLocalOperacoes(writableDb);

        // The three ids are concatenated straight into the SQL text as numeric literals.
        String SQL = "select sum(VAL_TOTAL) from OFI_SOLICITACAO_ITEM" +
                "  where ID_SOLICITACAO in (select ID from OFI_SOLICITACAO" +
                "               where EMPRESA = " + empresa +
                "                and REVENDA = " + revenda +
                "                and CONTATO = " + contato + ")";

        double tot = operacoes.ExecutaSQLDouble(SQL);
        lblTotalAtendimento.setText("R$ " + app.ut.FormatCurrency(Double.valueOf(tot)));
    }
}
