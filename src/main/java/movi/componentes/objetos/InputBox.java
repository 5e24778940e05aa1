/*
 * Activity that shows a titled prompt, reads one value and returns it to the caller as a string.
 * Its settings come from a Geral.TMobInputBox passed in the "INPUT" extra; flags on it choose a
 * numeric mask, a date mask or a password field. OK or Enter validates the text. On success it
 * sets RESULT_OK with the text in the "RESULT" extra and finishes. Cancel finishes without setting
 * a result.
 */
package movi.componentes.objetos;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import componentes.R;

import java.util.Date;

import movi.componentes.Aplicacao;
import movi.componentes.Geral;
import movi.componentes.mascaras.Mascara;
import movi.componentes.mascaras.MascaraSepMilhar;

public class InputBox extends AppCompatActivity {
    private Aplicacao app;
    private Geral.TMobInputBox input;

    private TextView inputBoxMensagem;
    private EditText inputBoxInput;
    private TextWatcher inputBoxInputMask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_input_box);

        app = new Aplicacao(this, Geral.TModuloApp.Geral);

        // Callers must start this activity with an "INPUT" extra; the title, message, field type
        // and date checks are all read from it.
        input = (Geral.TMobInputBox) this.getIntent().getExtras().get("INPUT");

        TextView inputBoxTitulo = (TextView) findViewById(R.id.layInputBoxTxtTitulo);
        inputBoxTitulo.setText(input.Titulo);

        inputBoxMensagem = (TextView) findViewById(R.id.inputBoxMensagem);
        inputBoxMensagem.setText(input.Mensagem);

        LinearLayout inputBoxBtnOk = (LinearLayout) findViewById(R.id.layInputBoxLnOk);
        inputBoxBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons ask app.ValidClick first, and a click it rejects does nothing.
                if(!app.ValidClick())
                    return;

                btnOkClick();
            }
        });

        LinearLayout tbtnPesqBtnCancelar = (LinearLayout) findViewById(R.id.layInputBoxLnCancelar);
        tbtnPesqBtnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!app.ValidClick())
                    return;

                btnCancelarClick();
            }
        });

        inputBoxInput = (EditText) findViewById(R.id.inputBoxInput);
        if(input.TipoNumerico){
            // Numeric mode attaches the MascaraSepMilhar watcher and switches to a number
            // keyboard.
            inputBoxInputMask = MascaraSepMilhar.create(9, inputBoxInput);

            inputBoxInput.addTextChangedListener(inputBoxInputMask);
            inputBoxInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // The flags are checked one after another, so if more than one is set, a later block's
        // input type and hint override an earlier one's.
        if(input.TipoData){
            // The "##/##/####" mask lines up with the "dd/MM/yyyy" pattern that btnOkClick parses.
            inputBoxInputMask = Mascara.create("##/##/####", inputBoxInput, true);

            inputBoxInput.addTextChangedListener(inputBoxInputMask);
            inputBoxInput.setInputType(InputType.TYPE_CLASS_DATETIME);
            inputBoxInput.setHint("dd/mm/aaaa");
        }
        if(input.TipoSenha){
            inputBoxInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputBoxInput.setHint("Informe a nova senha");

        }
        // Enter on key-down submits like OK but does not go through app.ValidClick. Returning true
        // consumes the event so the field does not handle it further.
        inputBoxInput.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    btnOkClick();

                    return true;
                }

                return false;

            }
        });
    }

    public void btnCancelarClick(){
        finish();
    }

    public void btnOkClick(){
        // Empty text is refused with a warning before any type-specific check runs.
        if(inputBoxInput.getText().toString() == null || inputBoxInput.getText().toString().isEmpty()) {
            app.ut.MensagemAviso("Preencha os dados solicitados para continuar.");

            return;
        }

        if(input.TipoData){
            Date dataDigitada = app.ut.StringToDate(inputBoxInput.getText().toString(), "dd/MM/yyyy");
            if(dataDigitada == null) {
                inputBoxInput.setError("Informe uma data válida");
                inputBoxInput.requestFocus();
                return;
            }

            // A parsed date passes only if AnosEntreDatas from it to today is between -20 and 120
            // inclusive; a count of 130 or -25 is rejected with the same field error.
            int anos = app.ut.AnosEntreDatas(dataDigitada, app.ut.DataAtual());
            if(anos > 120 || anos < -20) {
                inputBoxInput.setError("Informe uma data válida");
                inputBoxInput.requestFocus();
                return;
            }

            if(input.BloquearDataFutura){
                // With BloquearDataFutura set, a negative day count from the entered date to today
                // is rejected.
                if(app.ut.DiasEntreDatas(dataDigitada, app.ut.DataAtual()) < 0){
                    inputBoxInput.setError("Informe uma data válida");
                    inputBoxInput.requestFocus();
                    return;
                }
            }
        }

        // The returned value is the field's text as typed, so a date comes back in the same
        // dd/MM/yyyy form it was validated in.
        Intent dado = new Intent();
        dado.putExtra("RESULT", inputBoxInput.getText().toString());

        setResult(RESULT_OK, dado);

        finish();
    }
}
