/*
 * Shows a full-screen popup where the user draws a signature with one finger, then uploads it as a
 * PNG image. The constructor builds the views and wires the buttons, the Back key and taps on the
 * background, and Show must be called afterwards to put the popup on screen. Confirmar draws the
 * Quadro's Path onto a white bitmap and encodes it as Base64. It sends that on a worker thread and
 * comes back to the main thread to report the new file id. While the upload runs, the visible
 * progress overlay stops the popup from being closed.
 */
package movi.componentes.objetos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import componentes.R;

import java.io.ByteArrayOutputStream;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;

/**
 * Signature pad popup. "Confirmar" uploads the drawing as a PNG and calls
 * listener.onSelected(Long idArquivo, "") — the id boxed as a Long, which the caller casts.
 */
public class Assinatura {

    /**
     * Called only after a successful upload, on the main thread, right after the popup is
     * dismissed; left null, the upload still happens but no one is told.
     */
    public Constantes.OnBtnOk listener;

    private Aplicacao app;
    private View content, progress;
    private Quadro quadro;
    private ExtendedPopupWindow popupWindow;

    /** gridParent is the caller's screen area; the popup covers the whole screen, so it is not needed. */
    public Assinatura(Aplicacao app, RelativeLayout gridParent) {
        this.app = app;
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_assinatura, null, false);
        // Focus is required for the key listener below to receive the Back key.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                // Back is always consumed, but it closes the popup only on key release and only
                // while no upload is running.
                if (event.getAction() == KeyEvent.ACTION_UP && progress.getVisibility() != View.VISIBLE) popupWindow.Dismiss();
                return true;
            }
        });
        progress = content.findViewById(R.id.layProgressOverlay);
        // The overlay's visibility doubles as the "upload running" flag that the Back and
        // background handlers check.
        progress.setVisibility(View.GONE);

        quadro = new Quadro(app.ctx);
        ((FrameLayout) content.findViewById(R.id.slQuadroAssinatura)).addView(quadro, new FrameLayout.LayoutParams(-1, -1));

        content.findViewById(R.id.slFundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progress.getVisibility() != View.VISIBLE) popupWindow.Dismiss();
            }
        });
        content.findViewById(R.id.btnLimpar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quadro.Limpar();
            }
        });
        content.findViewById(R.id.btnConfirmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click rejected by ValidClick under this key is dropped, so no second upload
                // starts from it.
                if (!Assinatura.this.app.ValidClick("btnConfirmarAssinatura")) return;
                Confirmar();
            }
        });
    }

    public void Show() {
        app.ut.HideSoftKeyBoard();
        // The dismiss paths call Dismiss on this field, so Show must run before the user can tap
        // or press Back.
        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.WhiteTitle,
                ((inicializacao) app.ctx.getApplicationContext()).getStatusColor(), false, PopupFadeSpeed.Fade200, "Assinatura", null, false);
    }

    private void Confirmar() {
        // A zero size means the pad has not been laid out yet, and Bitmap.createBitmap would throw
        // for it; vazio stays true until the first touch-down or after Limpar.
        if (quadro.vazio || quadro.getWidth() == 0 || quadro.getHeight() == 0) {
            app.ut.MensagemAviso("Assine no quadro para confirmar.");
            return;
        }
        // The drawing on a white background, as PNG (lossless, so the strokes stay sharp).
        Bitmap bmp = Bitmap.createBitmap(quadro.getWidth(), quadro.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // An ARGB_8888 bitmap starts fully transparent, so it is filled white first.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(quadro.caminho, quadro.pincel);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // The PNG bytes are already in the stream, so the bitmap's memory can be released.
        bmp.recycle();
        final String base64 = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);

        // Shown before the thread starts, so Back and background taps are blocked for the whole
        // upload.
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // EnviaArquivo returns its result directly, so it runs here, off the main thread.
                final Geral.TEnviaArquivoResultado resultado = app.EnviaArquivo(base64, 0, app.Configuracoes.IdEmpresaGrupo, "image/png",
                        "assinatura.png", "D", false, Geral.TEnviaArquivoTabela.NENHUMA, Geral.TEnviaArquivoColuna.NENHUM, 0, false);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is closing, the views are left alone and the result is
                        // dropped.
                        if (app.ut.IsFinishing()) return;
                        progress.setVisibility(View.GONE);
                        // On error the popup stays open with the drawing intact, so the user can
                        // confirm again.
                        if (resultado.Erro) {
                            app.ut.MensagemAviso(resultado.MensagemErro);
                            return;
                        }
                        popupWindow.Dismiss();
                        if (listener != null) listener.onSelected(Long.valueOf(resultado.NovoId), "");
                    }
                });
            }
        }).start();
    }

    /** The drawing area: one Path that follows the finger. */
    private static class Quadro extends View {
        /**
         * Every stroke is added to this single path. Confirmar reuses the same path and paint, so
         * the export looks like the screen.
         */
        final Path caminho = new Path();
        final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean vazio = true;

        Quadro(Context ctx) {
            super(ctx);
            setBackgroundColor(Color.WHITE);
            pincel.setColor(ContextCompat.getColor(ctx, R.color.importa_traco));
            pincel.setStyle(Paint.Style.STROKE);
            pincel.setStrokeJoin(Paint.Join.ROUND);
            pincel.setStrokeCap(Paint.Cap.ROUND);
            // A 3 dp stroke; at a density of 2.0 that is 6 px.
            pincel.setStrokeWidth(3 * ctx.getResources().getDisplayMetrics().density);
        }

        void Limpar() {
            caminho.reset();
            vazio = true;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(caminho, pincel);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Any other action, such as UP or CANCEL, is consumed without a redraw. Returning true
            // on DOWN is what makes the view receive the later MOVE events.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The pad inside a scrolling parent keeps the gesture for itself.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    caminho.moveTo(ev.getX(), ev.getY());
                    // A tap alone leaves a dot.
                    caminho.lineTo(ev.getX() + 0.1f, ev.getY());
                    vazio = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Samples batched between two MOVE events are replayed, so fast strokes keep
                    // their curve instead of becoming straight chords.
                    for (int i = 0; i < ev.getHistorySize(); i++) caminho.lineTo(ev.getHistoricalX(i), ev.getHistoricalY(i));
                    caminho.lineTo(ev.getX(), ev.getY());
                    break;
                default:
                    return true;
            }
            invalidate();
            return true;
        }
    }
}
