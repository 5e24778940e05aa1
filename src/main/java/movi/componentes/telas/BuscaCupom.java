/*
 * Shows a full-screen popup where the user types a coupon code and looks it up with
 * app.OperacaoCupom("B", …) on a worker thread. A successful lookup slides in a Conteudo view.
 * Confirming that view opens a TelaPergunta prompt, and accepting the prompt calls
 * OperacaoCupom("I", …) with the found IdCupom. Success then shows a confirmation whose acceptance
 * closes the screen. The constructor only builds views and listeners; Show must run before
 * RemoverTela because it alone assigns popupWindow. Worker results are posted to the main looper
 * and are dropped once the activity is finishing or telaVisivel has been cleared.
 */
package movi.componentes.telas;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.objetos.ExtendedPopupWindow;

public class BuscaCupom {

    public View content;

    private Aplicacao app;
    private ExtendedPopupWindow popupWindow;
    private RelativeLayout gridParent, gridContent;
    private LinearLayout slSair;
    private View progress;
    private ExtendedInput edtCodigo;
    /**
     * resultadoBusca is shared by later steps: MostraConteudo, PromptCupom and the inclusion
     * callback read its IdConteudo, IdCupom and captions, so a new search replaces what those
     * steps use.
     */
    private Geral.TOperacaoCupomResultado resultadoBusca, resultadoInclusao;
    /**
     * Called from RemoverTela with empty strings and also forwarded from the popup's dismiss
     * callback set in Show.
     */
    public Constantes.OnBtnOk OnDismissListener;

    /**
     * Cleared only by the popup's dismiss callback; background callbacks check it so they stop
     * touching views after the screen has closed.
     */
    public boolean telaVisivel = true;

    public BuscaCupom(Aplicacao app) {
        int statusBar;
        int icone;
        PackageManager pMan;

        this.app = app;

        // The back key is consumed only on ACTION_UP, which closes the screen; every other key or
        // action returns false and passes through.
        View.OnKeyListener onKey = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        RemoverTela();
                        return true;
                    }
                }
                return false;
            }
        };

        LayoutInflater inflater = ((Activity) this.app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_busca_cupom, null);
        // The view must be focusable in touch mode and hold focus, or the OnKeyListener never
        // receives the back key.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(onKey);

        // Looks up a drawable named "icon2" in the package given by PACKAGE_NAME; any failure is
        // swallowed and the layout's own image stays.
        try {
            pMan = this.app.ctx.getPackageManager();
            Resources res;
            res = pMan.getResourcesForApplication(this.app.ctx.getString(R.string.PACKAGE_NAME));

            icone = res.getIdentifier("icon2", "drawable", this.app.ctx.getString(R.string.PACKAGE_NAME));

            // getIdentifier returns 0 when the name is absent, which makes getDrawable throw,
            // landing in the empty catch.
            Drawable d = ContextCompat.getDrawable(this.app.ctx, icone);
            ImageView img = content.findViewById(R.id.imgIcon);
            img.setImageDrawable(d);
        } catch (Exception e) {
        }

        statusBar = this.app.ut.getStatusBarHeight();

        gridParent = content.findViewById(R.id.gridParent);
        progress = content.findViewById(R.id.layProgressOverlay);
        progress.setVisibility(View.GONE);

        slSair = content.findViewById(R.id.slSair);
        // Top padding is the status bar height plus 5 converted units, so the exit area sits below
        // the status bar.
        slSair.setPadding(this.app.ut.UnitDPtoInt(15), statusBar + this.app.ut.UnitDPtoInt(5), this.app.ut.UnitDPtoInt(15), this.app.ut.UnitDPtoInt(30));

        slSair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoverTela();
            }
        });

        gridContent = content.findViewById(R.id.gridContent);
        // Stays hidden until a search succeeds and MostraConteudo fills and reveals it.
        gridContent.setVisibility(View.GONE);

        edtCodigo = content.findViewById(R.id.edtCodigo);

        edtCodigo.entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action runs the lookup; other actions return false so
                // their default handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    BtnAcao_Clicked();
                    handled = true;
                }
                return handled;
            }
        });

        content.findViewById(R.id.btnAcao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BtnAcao_Clicked();
            }
        });
    }

    private void BtnAcao_Clicked() {
        // The button and the keyboard search share the "btnAcao" key, so both paths go through the
        // same ValidClick check.
        if (!app.ValidClick("btnAcao"))
            return;

        BuscaCodigo();
    }

    public void BuscaCodigo() {
        // An empty code shows a warning and starts no request.
        if (Utils.StringEmpty(edtCodigo.getText())) {
            app.ut.MensagemAviso("Informe um código para continuar.");
            return;
        }

        app.ut.HideKeyboardFromView(gridParent);
        progress.setVisibility(View.VISIBLE);

        // OperacaoCupom runs off the main thread and reads the code there; its result is handed
        // back through a main-looper Handler, which is where views may be touched.
        new Thread(new Runnable() {
            public void run() {
                resultadoBusca = app.OperacaoCupom("B", edtCodigo.getText(), 0);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // On an early return the progress overlay is left as it is, since the
                        // screen or activity is going away.
                        if (app.ut.IsFinishing() || !telaVisivel)
                            return;

                        progress.setVisibility(View.GONE);

                        if (resultadoBusca.Erro)
                            app.ut.MensagemAviso(resultadoBusca.MensagemErro);
                        else
                            MostraConteudo();
                    }
                });
            }
        }).start();
    }

    private void MostraConteudo() {
        Constantes.OnBtnOk OkConteudo = new Constantes.OnBtnOk() {
            public void onSelected(Object Sender, String AdditionalData) {
                PromptCupom();
            }
        };
        // OkConteudo links the content's button to the confirmation prompt; the caption and
        // content data come from the search result.
        Conteudo conteudoCupom = new Conteudo(app, "", resultadoBusca.IdConteudo, resultadoBusca.DadosConteudo, OkConteudo, resultadoBusca.CaptionBotao, true);
        gridContent.addView(conteudoCupom.content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The panel starts one full screen width to the right, then moves to 0 over 400 ms, a
        // slide in from the right.
        gridContent.setTranslationX(content.getWidth());
        gridContent.setAlpha(1f);
        gridContent.setVisibility(View.VISIBLE);
        gridContent.animate().translationX(0f).setDuration(400);

        // ToqueFeedback runs 200 ms into the slide on the main thread; this path checks only
        // IsFinishing, not telaVisivel.
        new Thread(new Runnable() {
            public void run() {
                SystemClock.sleep(200);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (app.ut.IsFinishing())
                            return;

                        app.ut.ToqueFeedback();
                    }
                });
            }
        }).start();
    }

    private void PromptCupom() {
        TelaPergunta tela = new TelaPergunta(app, resultadoBusca.CaptionPrompt);
        tela.btnOklistener = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object Sender, String AdditionalData) {
                progress.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    public void run() {
                        // The inclusion passes an empty code and the IdCupom found by the earlier
                        // search.
                        resultadoInclusao = app.OperacaoCupom("I", "", resultadoBusca.IdCupom);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                if (app.ut.IsFinishing() || !telaVisivel)
                                    return;

                                progress.setVisibility(View.GONE);

                                if (resultadoInclusao.Erro)
                                    app.ut.MensagemAviso(resultadoInclusao.MensagemErro);
                                else {
                                    Constantes.OnBtnOk onConfirm = new Constantes.OnBtnOk() {
                                        public void onSelected(Object Sender, String AdditionalData) {
                                            RemoverTela();
                                        }
                                    };
                                    // The confirmation text comes from the search result, not from
                                    // the inclusion result; accepting it closes the screen.
                                    app.ut.MensagemConfirmacao(resultadoBusca.CaptionConfirmacao, onConfirm);
                                }
                            }
                        });
                    }
                }).start();
            }
        };
        tela.Show();
    }

    public void Show() {
        // Cancelling the popup triggers no action of its own here.
        Constantes.OnBtnOk onCancel = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object Sender, String AdditionalData) {
            }
        };

        inicializacao init = (inicializacao) app.ctx.getApplicationContext();
        popupWindow = new ExtendedPopupWindow(
                app.ctx,
                app.ut,
                content,
                StatusBarColorStack.BlackTitle,
                init.getStatusColor(),
                false,
                PopupFadeSpeed.MoveTop,
                "BuscaCupom",
                onCancel,
                false);

        // Clears telaVisivel before forwarding, so pending worker callbacks see the screen as
        // closed.
        popupWindow.OnDismissListener = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object Sender, String AdditionalData) {
                telaVisivel = false;
                if (OnDismissListener != null)
                    OnDismissListener.onSelected(Sender, AdditionalData);
            }
        };
    }

    /**
     * Notifies the listener, hides the keyboard, then dismisses; popupWindow is null until Show
     * has run.
     */
    public void RemoverTela() {
        if (OnDismissListener != null)
            OnDismissListener.onSelected("", "");

        app.ut.HideKeyboardFromView(gridParent);
        popupWindow.Dismiss();
    }
}
