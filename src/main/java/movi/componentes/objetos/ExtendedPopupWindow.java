/*
 * Shows a given content view full screen, either as a PopupWindow with a chosen animation style or
 * as a fully expanded bottom sheet dialog, and keeps the application object's popup list, its
 * active-popup count and the status bar style in step with it. The constructor either calls Show
 * at once or starts a background thread that polls the owning ExtendedActivity until it reports
 * itself active, then posts Show to the main thread. Show registers the popup, displays it,
 * schedules the optional on-show callback, fits the content inside the system bars and applies the
 * new status bar style. Closing by Dismiss or by the user runs OnDismiss, which fires the
 * listener, restores the previous style and unregisters the popup; the removido flag marks it
 * closed.
 */
package movi.componentes.objetos;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import componentes.R;

import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;

public class ExtendedPopupWindow  {

    //region Variáveis
    private Utils ut;
    private Context ctx;
    /**
     * Written by the waiting thread once the activity reports itself active, and read in the
     * runnable posted to the main thread; it stays false if the wait times out.
     */
    private boolean telaCriada = false;
    /**
     * Only created when estiloPageSheet is false; it stays null in page-sheet mode and until Show
     * runs.
     */
    public  PopupWindow popup;
    /**
     * Set true by either dismiss listener and by Dismiss. It stops a delayed Show that has not run
     * yet and makes a second Dismiss call return at once.
     */
    public boolean removido = false;
    public StatusBarColorStack statusBarColor;
    /**
     * Restored by OnDismiss, but only when statusBarColor is not Unchanged, because otherwise this
     * popup never changed the style.
     */
    public StatusBarColorStack lastStatusBarColor;
    /**
     * Called on close with two empty strings, before the status bar is restored and the popup is
     * unregistered.
     */
    public Constantes.OnBtnOk OnDismissListener;
    private Constantes.OnBtnOk OnShow;
    /**
     * Only created in page-sheet mode.
     */
    private BottomSheetDialog bottomSheetDialog;
    private boolean estiloPageSheet;
    private String nomeTela;
    //endregion

    public ExtendedPopupWindow(Context ContextApp, Utils UtilsApp, View conteudo, StatusBarColorStack StatusBarColorNovo, StatusBarColorStack StatusBarColorAnterior, boolean AbrirImediatamente, PopupFadeSpeed velAnimacao, String nomeTela, Constantes.OnBtnOk isOk, boolean estiloPageSheet) {

        //region - Grava a tela atual no Crashlytics
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("Tela Popup: " +  nomeTela);
        //endregion - Grava a tela atual no Crashlytics

        ctx = ContextApp;
        ut = UtilsApp;
        statusBarColor = StatusBarColorNovo;
        lastStatusBarColor = StatusBarColorAnterior;
        this.nomeTela = nomeTela;
        OnShow = isOk;
        this.estiloPageSheet = estiloPageSheet;

        if(AbrirImediatamente) {
            Show(conteudo, StatusBarColorNovo, velAnimacao);
        } else {

            //region Aguarda criação da tela para chamar o popup
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                public void run() {

                    // Requires ctx to be an ExtendedActivity; any other context makes this cast
                    // throw on the worker thread.
                    ExtendedActivity activityAtual = (ExtendedActivity) ctx;
                    // Polls up to 500 times with a 10 ms sleep between checks, so it gives up
                    // after about 5 seconds if the activity never becomes active.
                    for (int i = 0; i < 500; i++) {
                        if (activityAtual.getActivityActive()) {
                            telaCriada = true;
                            break;
                        }
                        SystemClock.sleep(10);
                    }

                    // The UI work is posted back to the main thread; the polling thread only
                    // waits.
                    handler.post(new Runnable() {
                        public void run() {

                            // The popup is not shown if the screen is finishing, if Dismiss ran
                            // during the wait, or if the wait timed out.
                            if(ut.IsFinishing()) return;
                            if(removido) return;
                            if(telaCriada == false) return;
                            Show(conteudo, statusBarColor, velAnimacao);

                        }
                    });
                }
            }).start();
            //endregion
        }
    }

    /**
     * Runs from either dismiss listener, after removido is already true. The -1 passed to
     * setQtdPopupActive undoes the +1 that Show added.
     */
    private void OnDismiss() {

        //region - Grava o fechamento do popup no Crashlytics
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("Fechando Popup: " +  nomeTela);
        //endregion - Grava o fechamento do popup no Crashlytics

        if(OnDismissListener != null) {
            OnDismissListener.onSelected("", "");
        }

        if(statusBarColor != StatusBarColorStack.Unchanged) {
            AjustaCor(lastStatusBarColor,null);
        }

        // The application object must be an inicializacao, or this cast throws.
        inicializacao gc = ((inicializacao) ctx.getApplicationContext());
        gc.RemovePopup(this);
        gc.setQtdPopupActive(-1, false);
    }

    public void Show(View conteudo, StatusBarColorStack StatusBarColor, PopupFadeSpeed velAnimacao) {

        // Returns before registering, so a finishing screen leaves the popup list and count
        // untouched and nothing is shown.
        if(ut.IsFinishing()) return;

        inicializacao gc = ((inicializacao) ctx.getApplicationContext());
        gc.addPopup(this);
        gc.setQtdPopupActive(1, false);

        if(estiloPageSheet) {

            bottomSheetDialog = new BottomSheetDialog(ctx);
            bottomSheetDialog.setContentView(conteudo);
            bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    removido = true;
                    OnDismiss();
                }
            });

            // Styling is done in the show listener because the design_bottom_sheet container is
            // looked up only once the dialog is showing.
            bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    // A transparent container means that only the content view's own background is
                    // visible.
                    bottomSheet.setBackgroundColor(Color.TRANSPARENT);
                    BottomSheetBehavior bottomSheetBehaviour = BottomSheetBehavior.from(bottomSheet);
                    // Skipping the collapsed state and forcing STATE_EXPANDED opens the sheet at
                    // full height with no peek step.
                    bottomSheetBehaviour.setSkipCollapsed(true);
                    bottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });

            bottomSheetDialog.show();

        } else {

            // Fills the whole window, and the true argument makes the popup focusable, so it takes
            // input focus.
            popup = new PopupWindow(conteudo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Available only from API 29 up; older versions keep the default clipping.
                popup.setIsClippedToScreen(true);
            }

            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    removido = true;
                    OnDismiss();
                }
            });

            // A speed with no case here leaves the PopupWindow's default animation.
            switch(velAnimacao) {
                case Fade0:
                    popup.setAnimationStyle(R.style.popupfade0);
                    break;
                case Fade200:
                    popup.setAnimationStyle(R.style.popupfade200);
                    break;
                case Fade100:
                    popup.setAnimationStyle(R.style.popupfade100);
                    break;
                case MoveTop:
                    popup.setAnimationStyle(R.style.popupMoveTop);
                    break;
                case RightBottom:
                    popup.setAnimationStyle(R.style.popupRightBottom);
                    break;
            }

            // Centered with no offset; the content view is passed as the parent for
            // showAtLocation.
            popup.showAtLocation(conteudo, Gravity.CENTER, 0, 0);
        }

        // The callback runs on the main thread about 201 ms after Show, and not at all if the
        // screen is finishing by then.
        if(OnShow != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                public void run() {
                    SystemClock.sleep(201);
                    handler.post(new Runnable() {
                        public void run() {
                            if(ut.IsFinishing()) return;
                            OnShow.onSelected("", "");
                        }
                    });
                }
            }).start();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Only the left, bottom and right margins follow the system bar insets; the top margin
            // is left alone, so the content can sit under the status bar, which the color methods
            // make transparent from API 23. Returning CONSUMED stops child views from receiving
            // the insets. The cast requires the content's layout params to be MarginLayoutParams.
            ViewCompat.setOnApplyWindowInsetsListener(
                conteudo,
                (view, insetsCompat) -> {
                    Insets innerPadding =
                        insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                    ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    marginLayoutParams.leftMargin = innerPadding.left;
                    marginLayoutParams.bottomMargin = innerPadding.bottom;
                    marginLayoutParams.rightMargin = innerPadding.right;
                    view.setLayoutParams(marginLayoutParams);
                    return WindowInsetsCompat.CONSUMED;
                });
        }

        AjustaCor(StatusBarColor,conteudo);
    }

    /**
     * BlackTitle and WhiteTitle are applied directly. Any other value except Unchanged follows the
     * theme: dark mode takes the white style and light mode the black one, and an exception from
     * the dark-mode check is ignored.
     */
    public void AjustaCor(StatusBarColorStack StatusBarColor, View conteudo) {
        if(StatusBarColor == StatusBarColorStack.Unchanged) return;

        if(StatusBarColor == StatusBarColorStack.BlackTitle) {
            AlteraCorStatusBlack(ctx,conteudo);
        } else if(StatusBarColor == StatusBarColorStack.WhiteTitle){
            AlteraCorStatusWhite(ctx,conteudo);
        } else {
            try {
                if(Utils.IsDarkMode(ctx) == true) {
                    AlteraCorStatusWhite(ctx,conteudo);
                } else {
                    AlteraCorStatusBlack(ctx,conteudo);
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * removido is set before dismissing, so the listener's OnDismiss still runs once. If the
     * dialog or window was never created, the method returns without calling OnDismiss, but the
     * flag still stops a pending delayed Show.
     */
    public void Dismiss() {
        if(removido) return;
        removido = true;

        //region - Grava o fechamento do popup no Crashlytics
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("Fechando Popup-Dismiss: " +  nomeTela);
        //endregion - Grava o fechamento do popup no Crashlytics

        if(estiloPageSheet) {
            if(bottomSheetDialog == null) return;
            bottomSheetDialog.dismiss();
        } else {
            if(popup == null) return;
            popup.dismiss();
        }
    }

    //region Altera Cores
    private void AlteraCorStatusBlack(Context ctx, View conteudo) {
        try {
            ((inicializacao)ctx.getApplicationContext()).setStatusColor(StatusBarColorStack.BlackTitle);
            Activity TelaAtiva = (Activity) ctx;
            Window window = TelaAtiva.getWindow();
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flag);
            conteudo.setSystemUiVisibility(flag);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.setStatusBarColor(Color.parseColor("#000000"));
            }
        } catch (Exception ex) {}
    }

    /**
     * Same as the black variant, but without the light-status-bar flag, so the status bar icons
     * stay light.
     */
    private void AlteraCorStatusWhite(Context ctx, View conteudo) {
        try {
            ((inicializacao)ctx.getApplicationContext()).setStatusColor(StatusBarColorStack.WhiteTitle);
            Activity TelaAtiva = (Activity) ctx;
            Window window = TelaAtiva.getWindow();
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flag);
            conteudo.setSystemUiVisibility(flag);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.setStatusBarColor(Color.parseColor("#000000"));
            }
        } catch (Exception ex) {}
    }
    //endregion

}
