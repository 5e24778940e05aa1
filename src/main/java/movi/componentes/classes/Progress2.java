package movi.componentes.classes;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;

/**
 * Painel de andamento mostrado sobre um formulário: estágio 0 = ocupado (spinner), 1 = sucesso,
 * 2 = erro, sempre com a mensagem. O chamador adiciona content ao seu layout e o mostra/esconde.
 */
public class Progress2 {
    /** Tempo em que o sucesso/erro fica à vista antes de OnAnimationFinished. */
    private static final long TEMPO_EXIBICAO = 1500;

    private final Aplicacao app;
    /**
     * It is bound to the main looper, so posts from any thread run on the UI thread and the
     * delayed notice can be cancelled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ProgressBar spinner;
    private final ImageView imgOk, imgErro;
    private final TextView lblMensagem;
    private Runnable fimAnimacao;

    public View content;
    /**
     * Chamado com (Integer estagio, mensagem) depois que o estágio 1 ou 2 ficou à vista; pode ficar
     * nulo.
     */
    public Constantes.OnBtnOk OnAnimationFinished;

    public Progress2(Aplicacao app) {
        this.app = app;
        // It is inflated without a parent, so the layout params come from wherever the caller adds
        // content.
        content = LayoutInflater.from(app.ctx).inflate(R.layout.lay_progress2, null, false);
        spinner = content.findViewById(R.id.progress2Spinner);
        imgOk = content.findViewById(R.id.progress2ImgOk);
        imgErro = content.findViewById(R.id.progress2ImgErro);
        lblMensagem = content.findViewById(R.id.progress2LblMensagem);

        // The dark or light colours are picked once, here; a later AlteraCores call overrides
        // them.
        boolean escuro = Utils.IsDarkMode(app.ctx);
        AlteraCores(ContextCompat.getColor(app.ctx, escuro ? R.color.progress2_fundo_escuro : R.color.progress2_fundo),
                ContextCompat.getColor(app.ctx, escuro ? R.color.progress2_texto_escuro : R.color.progress2_texto));
    }

    /**
     * Troca o estágio (0 ocupado, 1 sucesso, 2 erro; outro valor conta como 0). Um novo estágio
     * cancela o aviso pendente do anterior. Pode ser chamado fora da thread principal.
     */
    public void AtualizaEstagio(final int estagio, final String mensagem) {
        // Views may only be touched on the main thread, so a call from another thread is posted
        // again with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> AtualizaEstagio(estagio, mensagem));
            return;
        }
        // Dropping the pending notice keeps a late OnAnimationFinished from reporting a stage that
        // has already been replaced.
        if (fimAnimacao != null) handler.removeCallbacks(fimAnimacao);
        fimAnimacao = null;

        boolean concluido = estagio == 1 || estagio == 2;
        lblMensagem.setText(mensagem == null ? "" : mensagem);
        spinner.setVisibility(concluido ? View.GONE : View.VISIBLE);
        imgOk.setVisibility(estagio == 1 ? View.VISIBLE : View.GONE);
        imgErro.setVisibility(estagio == 2 ? View.VISIBLE : View.GONE);
        if (!concluido) return;

        ImageView img = estagio == 1 ? imgOk : imgErro;
        // Cancelling first restarts the pop-in from 30% scale and full transparency, even when the
        // same stage repeats.
        img.animate().cancel();
        img.setScaleX(0.3f);
        img.setScaleY(0.3f);
        img.setAlpha(0f);
        img.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(300).start();

        // It is cleared when it runs, so fimAnimacao is non-null only while a notice is still
        // pending.
        fimAnimacao = () -> {
            fimAnimacao = null;
            // Once the screen is finishing, the notice is not sent.
            if (app.ut.IsFinishing()) return;
            if (OnAnimationFinished != null) OnAnimationFinished.onSelected(estagio, mensagem);
        };
        // The 1500 ms start with the 300 ms pop-in, so the icon stays at full size for about 1200
        // ms before the notice.
        handler.postDelayed(fimAnimacao, TEMPO_EXIBICAO);
    }

    /**
     * Cor de fundo do painel e cor do texto e do spinner.
     */
    public void AlteraCores(int corFundo, int corTexto) {
        content.setBackgroundColor(corFundo);
        lblMensagem.setTextColor(corTexto);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(corTexto));
    }
}
