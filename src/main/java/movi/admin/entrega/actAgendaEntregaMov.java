/*
 * Shows a full-screen popup where the user records a delivery movement: a title and status image
 * chosen from the movement type, condition and brand, a note, an alert-team checkbox and a strip
 * of uploaded images. Uploads come from ImportaImagem and are tracked in listaImagens by their
 * server code. Deleting one image, or cancelling while images exist, runs app.OperacaoImagem with
 * "E" on a worker thread and posts the result to the main looper. Confirm closes the popup and
 * hands listener a TMovimentoEntrega built from the screen. The constructor only builds the view;
 * Show creates popupWindow, which every close path dismisses, so Show must run first.
 */
package movi.admin.entrega;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.HashMap;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.ImageEdit;
import movi.componentes.objetos.ImportaImagem;

public class actAgendaEntregaMov {
    private Aplicacao app;
    private View tela;
    private View progress;
    private ImageView imgStatus;
    private LinearLayout slImagens;
    private TextView lblInformacoes,lblTitulo,edtObservacao;
    private MaterialCheckBox chkAlertar;
    private ExtendedPopupWindow popupWindow;
    private Geral.TTipoMovimentoEntrega tipoMovimento;
    private String marca,novoUsado;
    /**
     * Keys are upload codes turned into decimal strings (codigo+""), so a repeated code replaces
     * the earlier entry; the cancel handler parses them back with Long.valueOf.
     */
    private HashMap<String, ImageEdit> listaImagens = new HashMap<String, ImageEdit>();
    /**
     * Set on the worker thread and read in the runnable it then posts, so the post orders the
     * write before the read.
     */
    private boolean operacaook;
    public  TelaEntregaMovListner listener;
    private Handler handler;

    public actAgendaEntregaMov(Aplicacao app, Geral.TTipoMovimentoEntrega tipoMovimento,String novoUsado, String informacoes,String observacao,String marca){
        this.app = app;
        this.marca = marca;
        // Inflated without a parent; the view is handed to ExtendedPopupWindow in Show, and
        // requestFocus below lets the key listener receive Back.
        tela = (((Activity)app.ctx).getLayoutInflater().inflate(R.layout.lay_agenda_entrega_mov, null));
        tela.setFocusableInTouchMode(true);
        tela.requestFocus();
        tela.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Back closes the screen; the key-down and all other keys
                // return false and keep their default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        RemoverTela();
                        return true;
                    }
                }
                return false;
            }
        } );

        // Pushes the top panel below the status bar, e.g. a 24-pixel bar gives pnlTopo a 24-pixel
        // top margin; the cast needs pnlTopo to sit in a RelativeLayout.
        int statusheight =  app.ut.getStatusBarHeight();
        if (statusheight > 0){
            LinearLayout linha = tela.findViewById(R.id.pnlTopo);
            RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams)linha.getLayoutParams();
            mlp.setMargins(0,statusheight, 0, 0);
        }

        imgStatus = tela.findViewById(R.id.imgStatus);
        lblInformacoes = tela.findViewById(R.id.lblInformacoes);
        lblTitulo = tela.findViewById(R.id.lblTitulo);
        chkAlertar = tela.findViewById(R.id.chkAlertar);
        slImagens = tela.findViewById(R.id.slImagens);
        edtObservacao = tela.findViewById(R.id.edtObservacao);
        edtObservacao.setRawInputType(InputType.TYPE_CLASS_TEXT);
        progress = tela.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        this.tipoMovimento = tipoMovimento;
        this.novoUsado = novoUsado;

        lblInformacoes.setText(informacoes);
        edtObservacao.setText(observacao);

        tela.findViewById(R.id.btnCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( ! app.ValidClick("btncancelar")){
                    return;
                }
                // With nothing uploaded there is nothing to remove on the server, so the popup
                // closes at once.
                if(listaImagens.size() == 0){
                    RemoverTela();
                    return;
                }
                // --- Apaga as imagens já enviadas antes de fechar ----------------
                progress.setVisibility(View.VISIBLE);
                handler = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    public void run() {
                        // i starts at -1 and rises before each write, so keys "15" and "22" fill
                        // indexes 0 and 1 as {15, 22} in map iteration order.
                        long[] chaves = new long[listaImagens.keySet().size()];
                        int i = -1;
                        for (String chave : listaImagens.keySet()){
                            i++;
                            chaves[i] = Long.valueOf(chave);
                        }
                        // --- Operação Imagem       ------------------------------
                        operacaook = app.OperacaoImagem(chaves,"E");
                        handler.post(new Runnable() {
                            public void run() {
                                progress.setVisibility(View.GONE);
                                // On failure the popup stays open with the error shown and
                                // listaImagens unchanged, so the user can cancel again.
                                if(operacaook == false){
                                    app.ut.MensagemAviso(app.getMensagemErro());
                                }else {
                                    RemoverTela();
                                }
                            }
                        });
                    }
                }).start();

            }
        });

        tela.findViewById(R.id.btnConfirmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( ! app.ValidClick("btnconfirmar")){
                    return;
                }
                // The popup is dismissed first, but the fields read below still hold the user's
                // input.
                RemoverTela();

                String observacao = "";
                // A blank note becomes "", otherwise it is trimmed, e.g. "  ok " gives "ok".
                if(! Utils.StringEmpty(edtObservacao.getText().toString())) {
                    observacao = edtObservacao.getText().toString().trim();
                }
                Geral.TMovimentoEntrega informacao = new Geral.TMovimentoEntrega();
                informacao.Tipo = tipoMovimento;
                informacao.ObservacaoUsuario = observacao;
                informacao.AlertarEquipe = chkAlertar.isChecked();
                ArrayList<String> lista =  new ArrayList<String>();
                // Codes come out in HashMap iteration order, not upload order; with no images
                // ListaArquivos is an empty array.
                if(listaImagens.size() > 0){
                    for (String chave : listaImagens.keySet()){
                        lista.add(chave);
                    }
                }
                informacao.ListaArquivos = lista.toArray(new String[0]);
                // listener is a public field the caller must set before the user confirms.
                listener.onConfirmar(informacao);
            }
        });
        tela.findViewById(R.id.slImageAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( ! app.ValidClick("imageadd")){
                    return;
                }
                ImportaImagem imp = new ImportaImagem(app,false,"D",true,0,
                        Geral.TEnviaArquivoTabela.NENHUMA, Geral.TEnviaArquivoColuna.NENHUM,
                        0,false,false,false);
                // Each finished upload adds an ImageEdit view into slImagens and stores it under
                // its code; its delete callback leads to HandleImagemApagada.
                imp.OnUploaded = new Constantes.OnFileUploaded() {
                    @Override
                    public void Data(long codigo, long codigoReferenciaBinded, String filename, Uri uri) {
                        // --- Adiciona na Janela Local -----------------------------------------------
                        ImageEdit imgEdit = new ImageEdit(app, filename,codigo, slImagens, false,true,1);
                        imgEdit.listener = new ImageEdit.ImageDeleteListner() {
                            @Override
                            public void onDeletaImagem(long codigo) {
                                HandleImagemApagada(codigo);
                            }
                        };
                        listaImagens.put(codigo+"",imgEdit);
                    }
                };
                imp.Show();
            }
        });
        AtualizaTela();
    }
    /**
     * Deletes one uploaded image on the server; only on success are its view and map entry
     * removed, otherwise both stay and a warning shows.
     */
    private void HandleImagemApagada(long codigo) {
        progress.setVisibility(View.VISIBLE);
        operacaook = false;
        handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                // --- Operação Imagem       ------------------------------
                operacaook = app.OperacaoImagem(new long[]{codigo},"E");
                handler.post(new Runnable() {
                    public void run() {
                        // If the activity is finishing, the posted step skips all UI changes and
                        // leaves the progress overlay as it is.
                        if(app.ut.IsFinishing()){
                            return;
                        }
                        progress.setVisibility(View.GONE);
                        if(operacaook == false){
                            app.ut.MensagemAviso(app.getMensagemErro());
                        }else {
                            // Looks the entry up with the same string key used by put in the
                            // upload callback.
                            ImageEdit edit = listaImagens.get(codigo+"");
                            View view = edit.view;
                            slImagens.removeView(view);
                            listaImagens.remove(codigo+"");
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * Runs once from the constructor, before any upload, so clearing slImagens only drops views
     * that came with the layout.
     */
    private void AtualizaTela() {
        Geral.TMovimentoEntregaDet det = app.ut.getMovimentoEntregaDet(tipoMovimento, novoUsado, marca);
        lblTitulo.setText(det.Titulo);
        imgStatus.setImageResource(det.ImagemIdx);
        slImagens.removeAllViews();
    }
    private void RemoverTela() {
        app.ut.HideKeyboardFromView(edtObservacao);
        popupWindow.Dismiss();
    }
    public void Show(){
        // --- Xiaomi com Android 10: oculta o cursor do campo de observação ---------------------------
        if(Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
            // The manufacturer check ignores case, and only API level 29 is affected.
            if(Build.VERSION.SDK_INT == 29) {
                edtObservacao.setCursorVisible(false);
            }
        }
        // --- Mostra tela ------------------------------------------------------------------------
        inicializacao inicializacao = (inicializacao) app.ctx.getApplicationContext();
        // Creating the ExtendedPopupWindow is what puts tela on screen; RemoverTela dismisses this
        // same instance.
        popupWindow = new ExtendedPopupWindow(app.ctx,app.ut,tela, StatusBarColorStack.WhiteTitle,inicializacao.getStatusColor(), false, PopupFadeSpeed.Fade200,"actAgendaEntregaMov",null,false);
    }
    /**
     * Called once per confirm, on the main thread, after the popup has been dismissed.
     */
    public  interface  TelaEntregaMovListner {
        public void onConfirmar(Geral.TMovimentoEntrega informacoes);
    }
}
