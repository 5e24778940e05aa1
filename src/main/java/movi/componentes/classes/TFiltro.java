package movi.componentes.classes;

/**
 * One entry of SelRegistro's single-choice list: the text shown and the entry's index in the
 * caller's original array, which a search keeps, so the index reported is always the original.
 */
public class TFiltro {
    public String Texto;
    public int Indice;

    public TFiltro(String texto, int indiceOriginal) {
        this.Texto = texto;
        this.Indice = indiceOriginal;
    }

    @Override
    public String toString() {
        // Lists that show items through toString, such as ArrayAdapter, display Texto.
        return Texto;
    }
}
