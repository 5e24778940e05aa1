/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): builds a table as the
 * service sends it, a Geral.TGrupoCampos with its columns and the rows as a JSON array of rows.
 */
package movi.stubs.ws;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import movi.componentes.Geral;

class Tabela {
    private final List<Geral.TColuna> colunas = new ArrayList<>();
    private final List<Object[]> linhas = new ArrayList<>();

    /** Columns as name:Type pairs, the type a .NET name without "System." ("ID:Int32", "NOME:String"). */
    Tabela(String... definicoes) {
        for (String def : definicoes) {
            String[] p = def.split(":");
            Geral.TColuna c = new Geral.TColuna();
            c.Nome = p[0];
            c.Tipo = "System." + p[1];
            c.Tamanho = p[1].equals("String") ? 1000 : 0;
            c.AceitaNull = true;
            c.ValorPadrao = "";
            colunas.add(c);
        }
    }

    Tabela linha(Object... valores) {
        linhas.add(valores);
        return this;
    }

    Geral.TGrupoCampos grupo() {
        Geral.TGrupoCampos g = new Geral.TGrupoCampos();
        g.Colunas = colunas.toArray(new Geral.TColuna[0]);
        return g;
    }

    String dados(Gson gson) {
        return gson.toJson(linhas);
    }

    /** Several tables in one TDataTable, in the order given. */
    static Geral.TDataTable conjunto(Gson gson, Tabela... tabelas) {
        Geral.TDataTable t = new Geral.TDataTable();
        t.GrupoCampos = new Geral.TGrupoCampos[tabelas.length];
        t.ListaDados = new String[tabelas.length];
        for (int i = 0; i < tabelas.length; i++) {
            t.GrupoCampos[i] = tabelas[i].grupo();
            t.ListaDados[i] = tabelas[i].dados(gson);
        }
        return t;
    }

    /** The tables as a command's TRetornoDados. */
    static Geral.TRetornoDados retorno(Gson gson, Tabela... tabelas) {
        Geral.TDataTable t = conjunto(gson, tabelas);
        Geral.TRetornoDados r = new Geral.TRetornoDados();
        r.SessaoValida = true;
        r.GrupoCampos = t.GrupoCampos;
        r.ListaDados = t.ListaDados;
        r.RecordCount = tabelas.length > 0 ? tabelas[0].linhas.size() : 0;
        return r;
    }
}
