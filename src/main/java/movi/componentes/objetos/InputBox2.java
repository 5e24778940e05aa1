/*
 * Builds a modal single-field input dialog in a popup window from a Geral.TMobInputBox descriptor,
 * and hands the checked value to a caller-supplied listener. The constructor inflates the layout
 * and wires the back key, background tap, Cancel, Confirm and keyboard Done actions. It also picks
 * the keyboard type, masks and filters from the descriptor's flags. Show builds the popup; once
 * the popup calls back, the dimmed background fades in and the keyboard opens. btnOkClick
 * validates by type, calls listener.onBtnOk with either the text or a parsed number, and
 * RemoverTela fades out and dismisses; listener must be set before confirming, and Show must have
 * run before any close path.
 */
package movi.componentes.objetos;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.mascaras.Mascara;
import movi.componentes.mascaras.MascaraSepMilhar;

public class InputBox2 {

    /**
     * Float inputs deliver an empty string plus the parsed number; every other input type delivers
     * the text plus 0.
     */
    public interface InputBoxOkListener {
        void onBtnOk(String text, double number);
    }

    public InputBoxOkListener listener;
    /**
     * Created only in Show; RemoverTela dereferences it when closing.
     */
    private ExtendedPopupWindow popupWindow;
    public View content;
    private Aplicacao app;
    private LinearLayout slFundo;
    /**
     * The constructor writes back into this descriptor (MaxLength, and for phones Mascara and
     * Length), so the caller's object is changed.
     */
    private Geral.TMobInputBox input;
    /**
     * Holds only the most recent mask watcher; each mask branch below attaches its own watcher to
     * the entry.
     */
    private TextWatcher inputBoxInputMask;
    private ExtendedInput edit;
    private RelativeLayout gridParent;

    public InputBox2(Aplicacao app, Geral.TMobInputBox input) {
        this.app = app;
        this.input = input;
        this.app.ut.ToqueFeedback();
        content = ((Activity) this.app.ctx).getLayoutInflater().inflate(R.layout.lay_input_box2, null);
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        // Reacts on key release so the dialog closes once per back press; the same handler is set
        // on edit below because focus may sit in the field.
        content.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    RemoverTela();
                    return true;
                } else {
                    return false;
                }
            }
        });
        gridParent = content.findViewById(R.id.gridParent);
        Button btnConfirmar = content.findViewById(R.id.btnConfirmar);
        // With a white themed action background the button switches to the black drawable, and
        // black themed text is switched to white so it contrasts with it.
        if (app.ctx.getResources().getString(R.string.botao_acao_background_colorS).equals("#FFFFFF")) {
            btnConfirmar.setBackgroundResource(R.drawable.botao_acao_black);
            if (app.ctx.getResources().getString(R.string.botao_acao_text_colorS).equals("#000000")) {
                btnConfirmar.setTextColor(Color.parseColor("#FFFFFF"));
            }
        }
        TextView lblTitulo1 = content.findViewById(R.id.lblTitulo1);
        lblTitulo1.setText(input.Titulo);
        TextView lblTitulo2 = content.findViewById(R.id.lblTitulo2);
        if (!Utils.StringEmpty(input.Mensagem)) {
            lblTitulo2.setVisibility(View.VISIBLE);
            lblTitulo2.setText(input.Mensagem);
        } else {
            lblTitulo2.setVisibility(View.GONE);
        }
        edit = content.findViewById(R.id.edit);
        edit.setIconSource(input.IconSourceInt);
        edit.setCaption(input.EditCaption);
        if (!Utils.StringEmpty(input.IconTint)) edit.setIconTintColor(Color.parseColor(input.IconTint));
        if (!Utils.StringEmpty(input.TextoOriginal)) {
            edit.setText(input.TextoOriginal);
            // Puts the caret after the preset text so typing continues at the end.
            edit.entry.setSelection(input.TextoOriginal.length());
        }
        edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    RemoverTela();
                    return true;
                } else {
                    return false;
                }
            }
        });
        slFundo = content.findViewById(R.id.slFundo);
        // Starts fully transparent; Show fades it to 0.7 and RemoverTela back to 0.
        slFundo.setAlpha(0);
        // findViewById also matches the view it is called on, so this returns slFundo itself.
        slFundo.findViewById(R.id.slFundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that app.ValidClick rejects for this tag are ignored.
                if (!InputBox2.this.app.ValidClick("fundo")) return;
                RemoverTela();
            }
        });
        content.findViewById(R.id.btnCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!InputBox2.this.app.ValidClick("btncancelar")) return;
                RemoverTela();
            }
        });
        content.findViewById(R.id.btnConfirmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!InputBox2.this.app.ValidClick("btnconfirmar")) return;
                btnOkClick();
            }
        });
        // A zero MaxLength falls back to Length, e.g. Length 8 gives MaxLength 8; both zero leave
        // it 0, which the code below treats as no limit.
        if (this.input.MaxLength == 0) this.input.MaxLength = this.input.Length;
        if (this.input.TipoNumerico) {
            if (this.input.ComSeparadorMilhar) {
                // The thousand-separator mask is always built with 9, whatever MaxLength is.
                inputBoxInputMask = MascaraSepMilhar.create(9, edit.entry);
            } else {
                // Defaults to nine digit slots; a positive MaxLength replaces it with that many,
                // e.g. MaxLength 4 yields "####".
                String mascara = "#########";
                if (this.input.MaxLength > 0) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < this.input.MaxLength; i++) {
                        builder.append("#");
                    }
                    mascara = builder.toString();
                }
                inputBoxInputMask = Mascara.create(mascara, edit.entry, false);
            }
            edit.entry.addTextChangedListener(inputBoxInputMask);
            edit.entry.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // Only changes the keyboard; it adds no mask, and if TipoNumerico is also set its watcher
        // stays attached while this input type replaces TYPE_CLASS_NUMBER.
        if (this.input.TipoFloat) {
            edit.entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        // This mask produces the same layout that btnOkClick parses with "dd/MM/yyyy".
        if (this.input.TipoData) {
            inputBoxInputMask = Mascara.create("##/##/####", edit.entry, false);
            edit.entry.addTextChangedListener(inputBoxInputMask);
            edit.entry.setInputType(InputType.TYPE_CLASS_DATETIME);
        }
        // Each setInputType replaces the previous one, so with several flags set the last checked
        // wins, e.g. TipoSenha plus TipoEmail ends with the e-mail keyboard.
        if (this.input.TipoSenha) {
            edit.entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if (this.input.TipoEmail) {
            edit.entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        if (this.input.TipoCelular) {
            // Forces Length to 15, the full length of this mask, so btnOkClick rejects partly
            // typed numbers.
            this.input.Mascara = "(##) #####-####";
            this.input.Length = 15;
            edit.entry.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputBoxInputMask = Mascara.create(this.input.Mascara, edit.entry, false);
            edit.entry.addTextChangedListener(inputBoxInputMask);
        }
        if (this.input.TipoString) {
            // These values carry only flags and no TYPE_CLASS; the filters below apply regardless.
            if ((this.input.IgnorarSugestaoTexto) && (this.input.ApenasMaiusculas)) {
                edit.entry.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            } else if (this.input.IgnorarSugestaoTexto) {
                edit.entry.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            } else if (this.input.ApenasMaiusculas) {
                edit.entry.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            }
            if (this.input.MaxLength > 0) {
                // AllCaps is applied to every string input, not only when ApenasMaiusculas is set,
                // so typed letters are uppercased; the length cap is added only for a positive
                // MaxLength.
                edit.entry.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(this.input.MaxLength)});
            } else {
                edit.entry.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            }
        }
        edit.setHint(this.input.Hint);
        // Done on the keyboard runs the same confirm path as the button; other actions return
        // false so default handling continues.
        edit.entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean OK = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnOkClick();
                    OK = true;
                }
                return OK;
            }
        });
    }

    /**
     * Rejects empty text unless PermiteNulo allows it. Float input is parsed and returned early.
     * Dates are checked for parse and range, other types for minimum Length, and e-mails for
     * format. The text is then normalised, passed to the listener, and the dialog closes; any
     * failure shows a warning and keeps the dialog open.
     */
    private void btnOkClick() {
        app.ut.HideKeyboardFromView(edit);
        if (!input.PermiteNulo && Utils.StringEmpty(edit.getText().toString())) {
            app.ut.MensagemAviso("Preencha os dados solicitados para continuar.");
            return;
        }
        if (this.input.TipoFloat) {
            //VALIDA SE A STRING É UM NUMERO VALIDO
            double Value = 0;
            try {
                String texto = edit.getText().toString();
                if (this.input.PermiteNulo && Utils.StringEmpty(texto)) {
                    // An allowed empty value is parsed as 0.
                    texto = "0";
                }
                // Commas are stripped before parsing, e.g. "1,234.5" becomes 1234.5; any parse
                // failure clears the field and warns.
                Value = Double.parseDouble(texto.replace(",", ""));
            } catch (Exception e) {
                edit.setText("");
                app.ut.MensagemAviso("Número inválido.");
                return;
            }
            app.ut.HideKeyboardFromView(edit);
            listener.onBtnOk("", Value);
            RemoverTela();
            return;
        }
        if (this.input.TipoData) {
            java.util.Date data = app.ut.StringToDate(edit.getText().toString(), "dd/MM/yyyy");
            if (data == null) {
                app.ut.MensagemAviso("Informe uma data válida");
                edit.entry.requestFocus();
                return;
            }
            // The date must lie between 20 years ahead and 120 years back from today, e.g. a date
            // 130 years old is rejected.
            int anos = app.ut.AnosEntreDatas(data, app.ut.DataAtual());
            if (anos > 120 || anos < -20) {
                app.ut.MensagemAviso("Informe uma data válida");
                edit.entry.requestFocus();
                return;
            }
            // With BloquearDataFutura set, a negative DiasEntreDatas(data, today) result is
            // rejected.
            if (input.BloquearDataFutura && app.ut.DiasEntreDatas(data, app.ut.DataAtual()) < 0) {
                app.ut.MensagemAviso("Informe uma data válida");
                edit.entry.requestFocus();
                return;
            }
        } else {
            // Length acts as a minimum, e.g. Length 6 rejects "1234"; an empty value accepted by
            // PermiteNulo is still rejected here when Length is positive.
            if (this.input.Length > 0) {
                if (edit.getText().toString().length() < this.input.Length) {
                    String mensagem = "Complete o campo para continuar";
                    if (this.input.TipoSenha) {
                        mensagem += " (mínimo de " + this.input.Length + " dígitos).";
                    } else {
                        mensagem += ".";
                    }
                    app.ut.MensagemAviso(mensagem);
                    edit.entry.requestFocus();
                    return;
                }
            }
        }
        if (this.input.TipoEmail) {
            if (!app.ut.EmailValido(edit.getText().toString().trim())) {
                app.ut.MensagemAviso("Endereço de e-mail não é válido");
                edit.entry.requestFocus();
                return;
            }
        }
        //RETORNA O TEXTO
        String texto = edit.getText().toString();
        // Uppercasing runs before the e-mail step, so an e-mail is lowercased and trimmed in the
        // end even if both flags are set.
        if (input.ApenasMaiusculas && !Utils.StringEmpty(texto)) {
            texto = texto.toUpperCase();
        }
        if (this.input.TipoEmail) {
            texto = texto.toLowerCase().trim();
        }
        app.ut.HideKeyboardFromView(edit);
        listener.onBtnOk(texto, 0);
        RemoverTela();
    }

    /**
     * Only constructs the ExtendedPopupWindow around content; the OnBtnOk callback passed to it
     * fades the background in and then opens the keyboard.
     */
    public void Show() {
        Constantes.OnBtnOk onBtnOk = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object dataObject, String buttonLabel) {
                slFundo.animate().alpha(0.7f);
                // Posted to slFundo's queue so the keyboard request runs after the current
                // callback returns.
                slFundo.post(new Runnable() {
                    @Override
                    public void run() {
                        app.ut.ShowKeyboardFromView(edit.entry);
                    }
                });
            }
        };
        inicializacao applicationContext = (inicializacao) app.ctx.getApplicationContext();
        popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.WhiteTitle, applicationContext.getStatusColor(), false, PopupFadeSpeed.MoveTop, "InputBox2", onBtnOk, false);
    }

    /**
     * Hides the keyboard, starts the fade-out and posts Dismiss to run after this handler;
     * dismissal does not wait for the fade to finish.
     */
    private void RemoverTela() {
        app.ut.HideKeyboardFromView(gridParent);
        slFundo.animate().alpha(0f);
        slFundo.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.Dismiss();
            }
        });
    }

}
