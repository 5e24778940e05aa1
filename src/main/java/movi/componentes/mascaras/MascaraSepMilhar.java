package movi.componentes.mascaras;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Número inteiro com separador de milhar pt-BR ("12.345"). Somente dígitos, no máximo
 * maxDigitos; quem lê o valor remove os pontos antes de converter. O chamador registra o
 * TextWatcher.
 */
public class MascaraSepMilhar {

    public static TextWatcher create(final int maxDigitos, final EditText edit) {
        return new TextWatcher() {
            private boolean atualizando = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The nested call from setText below returns here.
                if (atualizando) return;
                String novo = Formata(s.toString(), maxDigitos);
                if (novo.equals(s.toString())) return;
                atualizando = true;
                try {
                    // setText, not s.replace: a numeric field's key listener filters the Editable
                    // and would drop the separators.
                    edit.setText(novo);
                    edit.setSelection(novo.length());
                } finally {
                    atualizando = false;
                }
            }
        };
    }

    /**
     * Zeros à esquerda são descartados (fica um "0" quando só há zeros); o excesso de dígitos é
     * cortado no fim.
     */
    static String Formata(String entrada, int maxDigitos) {
        StringBuilder dig = new StringBuilder();
        for (int i = 0; i < entrada.length(); i++) {
            char c = entrada.charAt(i);
            if (c < '0' || c > '9') continue;
            // A lone leading 0 is kept until another digit arrives and is then replaced: "007"
            // gives "7", and "000" gives "0".
            if (c == '0' && dig.length() == 1 && dig.charAt(0) == '0') continue;
            if (dig.length() == 1 && dig.charAt(0) == '0') dig.setLength(0);
            dig.append(c);
        }
        // A maxDigitos of 0 or less means no limit. With maxDigitos 5, "1234567" keeps "12345" and
        // shows "12.345".
        if (maxDigitos > 0 && dig.length() > maxDigitos) dig.setLength(maxDigitos);
        StringBuilder saida = new StringBuilder();
        for (int i = 0; i < dig.length(); i++) {
            // A dot goes before each digit whose remaining count is a multiple of 3: "1234567"
            // gives "1.234.567".
            if (i > 0 && (dig.length() - i) % 3 == 0) saida.append('.');
            saida.append(dig.charAt(i));
        }
        return saida.toString();
    }
}
