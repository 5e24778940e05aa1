package movi.componentes.mascaras;

import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Máscara de placa: '#' aceita letra ou dígito (placa Mercosul ABC-1D23), sempre em maiúsculas;
 * os demais caracteres da máscara são literais. O chamador registra o TextWatcher.
 */
public class MascaraPlaca {

    /**
     * @param mascara ex: "###-####"
     * @param flag    sem efeito; aceito pela compatibilidade com o chamador
     */
    public static TextWatcher create(final String mascara, final EditText edit, boolean flag) {
        // Alphanumeric mode upper-cases letters before checking them, so "abc1d23" with "###-####"
        // gives "ABC-1D23".
        return new Mascara.Watcher(mascara, true, edit);
    }
}
