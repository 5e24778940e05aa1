package movi.componentes.mascaras;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Máscara de digitação: '#' = um dígito, qualquer outro caractere é literal e entra sozinho.
 * Ex: "(##) #####-####", "##/##/####". O chamador registra o TextWatcher no EditText.
 */
public class Mascara {

    /**
     * @param mascara padrão; o texto nunca passa do tamanho da máscara
     * @param edit    campo ao qual o chamador adiciona o TextWatcher
     * @param flag    sem efeito; aceito pela compatibilidade com os chamadores
     */
    public static TextWatcher create(final String mascara, final EditText edit, boolean flag) {
        // flag is ignored, and only digits are accepted.
        return new Watcher(mascara, false, edit);
    }

    /**
     * Formata os caracteres aceitos de entrada segundo a máscara. Um literal só é escrito quando
     * ainda há caractere para a posição seguinte, assim o backspace sobre ele funciona.
     */
    static String Formata(String mascara, String entrada, boolean alfanumerico) {
        // Old literals and any other characters are dropped first, so formatting text that is
        // already masked gives the same result.
        StringBuilder aceitos = new StringBuilder();
        for (int i = 0; i < entrada.length(); i++) {
            char c = alfanumerico ? Character.toUpperCase(entrada.charAt(i)) : entrada.charAt(i);
            if ((c >= '0' && c <= '9') || (alfanumerico && c >= 'A' && c <= 'Z')) aceitos.append(c);
        }
        StringBuilder saida = new StringBuilder();
        int pos = 0;
        // Stops when the characters run out, so a trailing literal waits for the next digit. With
        // "(##) #####-####", "11" gives "(11" and "1198" gives "(11) 98". Characters beyond the
        // mask's '#' count are dropped.
        for (int i = 0; i < mascara.length() && pos < aceitos.length(); i++) {
            char m = mascara.charAt(i);
            if (m == '#') saida.append(aceitos.charAt(pos++));
            else saida.append(m);
        }
        return saida.toString();
    }

    /**
     * TextWatcher comum a Mascara e MascaraPlaca.
     */
    static class Watcher implements TextWatcher {
        private final String mascara;
        private final boolean alfanumerico;
        private boolean atualizando = false;

        private final EditText edit;

        Watcher(String mascara, boolean alfanumerico, EditText edit) {
            this.edit = edit;
            // A null mask becomes "", and every entry then formats to an empty string.
            this.mascara = mascara == null ? "" : mascara;
            this.alfanumerico = alfanumerico;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // setText fires afterTextChanged again; this flag stops that nested call.
            if (atualizando) return;
            String novo = Formata(mascara, s.toString(), alfanumerico);
            // Text that is already formatted is left alone, which ends the cycle and keeps the
            // cursor where it is.
            if (novo.equals(s.toString())) return;
            atualizando = true;
            try {
                // setText, not s.replace: a numeric field's key listener filters the Editable and
                // would drop the mask's literals.
                edit.setText(novo);
                // The cursor always goes to the end, even after an edit in the middle.
                edit.setSelection(novo.length());
            } finally {
                atualizando = false;
            }
        }
    }
}
