/*
 * Builds one page of check-in answers: the vehicle views first, then each category's title and
 * item rows, with an empty-state label when nothing was added. Each item gets one answer object,
 * either the matching one from respostas or a new blank one; it is kept in valores and edited in
 * place by the item's radio buttons, note field and photo button, so BuscaValores returns the
 * current answers. The photo packages of vehicle parts live in pacotesParte, which is seeded from
 * sketchs and updated when a PacoteArquivo closes. somenteLeitura disables editing and hides the
 * hint and any empty photo buttons.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import componentes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.objetos.PacoteArquivo;

/**
 * A page of the check-in (actCheckin): the items of the model's categories, each answered with a
 * choice (item Tipo 1) or a text (Tipo 2), with a note and a package of photos; on the checklist
 * page also the vehicle's views (sketches), whose parts open the package of photos of a damage.
 * The checklist page's choices are OK / Avaria / N/A; the replacement page's (reposicao) are
 * OK / Trocar / Pendente, and a "Pendente" item asks for a return date in the summary.
 */
public class Checklist {
    /**
     * Item Tipo values: 1 is answered with the radio choices plus a remark, 2 with the text field
     * only.
     */
    public static final int TIPO_OPCAO = 1, TIPO_TEXTO = 2;

    public View content;

    private final Aplicacao app;
    private final RelativeLayout gridParent;
    private final boolean reposicao, somenteLeitura;
    /**
     * One answer per item, in page order; the same objects are held by the item views' listeners,
     * which write into them.
     */
    private final ArrayList<Geral.TModeloCheckinValor> valores = new ArrayList<>();
    /**
     * Photo package id per part id; a missing entry, or a value of 0 or less, means no damage is
     * recorded.
     */
    private final Map<Integer, Long> pacotesParte = new HashMap<>();
    /**
     * Every part of every view, in the order drawn; BuscaSketchs walks this list.
     */
    private final ArrayList<Geral.TModeloCheckinVisaoItem> partes = new ArrayList<>();

    public Checklist(Aplicacao app, RelativeLayout gridParent, Geral.TModeloCheckinCategoria[] categorias, Geral.TModeloCheckinVisao[] visoes,
                     Geral.TModeloCheckinValor[] respostas, Geral.TModeloCheckinSketch[] sketchs, boolean reposicao, boolean somenteLeitura) {
        this.app = app;
        this.gridParent = gridParent;
        this.reposicao = reposicao;
        this.somenteLeitura = somenteLeitura;
        content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_checklist, null);
        LinearLayout slItens = content.findViewById(R.id.slItens);
        // A later sketch with the same IdParte overwrites an earlier one.
        if (sketchs != null) for (Geral.TModeloCheckinSketch s : sketchs) pacotesParte.put(s.IdParte, s.IdArquivoPacote);

        if (visoes != null) for (Geral.TModeloCheckinVisao visao : visoes) slItens.addView(MontaVisao(visao));
        if (categorias != null) {
            for (Geral.TModeloCheckinCategoria categoria : categorias) {
                slItens.addView(Titulo(categoria.Descricao));
                if (categoria.Itens != null) for (Geral.TModeloCheckinItem item : categoria.Itens) slItens.addView(MontaItem(item, Resposta(respostas, item)));
            }
        }
        // Views and category titles count as children too, so the empty label shows only when
        // there are no views and no categories.
        content.findViewById(R.id.semRegistros).setVisibility(slItens.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** The answers of this page's items, as the check-in sends them. */
    public ArrayList<Geral.TModeloCheckinValor> BuscaValores() {
        return valores;
    }

    /** The parts of the vehicle's views that have photos of a damage. */
    public ArrayList<Geral.TSketch> BuscaSketchs() {
        ArrayList<Geral.TSketch> lista = new ArrayList<>();
        for (Geral.TModeloCheckinVisaoItem parte : partes) {
            // Parts with the same IdParte share one package entry, so each of them yields a sketch
            // with that same package.
            Long pacote = pacotesParte.get(parte.IdParte);
            if (pacote == null || pacote <= 0) continue;
            Geral.TSketch s = new Geral.TSketch();
            s.IdPacote = pacote;
            // The part id is sent as text in Codigo, along with the part's color and box corners
            // as given.
            s.Codigo = String.valueOf(parte.IdParte);
            s.Color = parte.Color;
            s.XInicial = parte.XInicial;
            s.YInicial = parte.YInicial;
            s.XFinal = parte.XFinal;
            s.YFinal = parte.YFinal;
            lista.add(s);
        }
        return lista;
    }

    /** Whether a replacement was left for a later visit. */
    public boolean PossuiPendencias() {
        if (!reposicao) return false;
        // "P" is the code of the Pendente choice on a replacement page.
        for (Geral.TModeloCheckinValor v : valores) if (v.Tipo == TIPO_OPCAO && "P".equals(v.Valor)) return true;
        return false;
    }

    private Geral.TModeloCheckinValor Resposta(Geral.TModeloCheckinValor[] respostas, Geral.TModeloCheckinItem item) {
        Geral.TModeloCheckinValor valor = null;
        // There is no break, so when several answers have this item's option id, the last one
        // wins. A found answer is the caller's own object, so later edits change it.
        if (respostas != null) for (Geral.TModeloCheckinValor r : respostas) if (r.IdCheckinOpcao == item.IdOpcao) valor = r;
        if (valor == null) {
            valor = new Geral.TModeloCheckinValor();
            valor.IdCheckinOpcao = item.IdOpcao;
            // A blank answer takes the item's Tipo, which PossuiPendencias checks to tell choice
            // answers from text answers.
            valor.Tipo = item.Tipo;
            valor.Valor = "";
            valor.Descricao = "";
        }
        valores.add(valor);
        return valor;
    }

    private TextView Titulo(String texto) {
        TextView lbl = new TextView(app.ctx);
        lbl.setText(texto);
        lbl.setTextColor(Color.parseColor("#212121"));
        // Padding is given in dp and converted to pixels: 16 on the sides and top, 4 at the
        // bottom.
        lbl.setPadding(app.ut.UnitDPtoInt(16), app.ut.UnitDPtoInt(16), app.ut.UnitDPtoInt(16), app.ut.UnitDPtoInt(4));
        app.FonteBold(lbl, 17);
        return lbl;
    }

    private View MontaItem(final Geral.TModeloCheckinItem item, final Geral.TModeloCheckinValor valor) {
        View v = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_checklist_item, null);
        ((TextView) v.findViewById(R.id.lblCaption)).setText(item.Caption);
        TextView lblDescricao = v.findViewById(R.id.lblDescricao);
        lblDescricao.setText(item.Descricao);
        lblDescricao.setVisibility(Utils.StringEmpty(item.Descricao) ? View.GONE : View.VISIBLE);

        RadioGroup rgOpcoes = v.findViewById(R.id.rgOpcoes);
        // codigos and nomes are parallel arrays, and the index of the checked button picks the
        // stored code; for example, the second button stores "AV" on the checklist page and "T" on
        // a replacement page.
        final String[] codigos = reposicao ? new String[]{"OK", "T", "P"} : new String[]{"OK", "AV", "NA"};
        String[] nomes = reposicao ? new String[]{"OK", "Trocar", "Pendente"} : new String[]{"OK", "Avaria", "N/A"};
        if (item.Tipo == TIPO_OPCAO) {
            for (int i = 0; i < codigos.length; i++) {
                // The item layout must hold at least three RadioButtons at child indices 0 to 2 of
                // rgOpcoes.
                RadioButton rb = (RadioButton) rgOpcoes.getChildAt(i);
                rb.setText(nomes[i]);
                // A stored value that is not among the codes leaves no button checked.
                rb.setChecked(codigos[i].equals(valor.Valor));
                rb.setEnabled(!somenteLeitura);
            }
            // The listener is attached after the initial checks, so filling in the stored answer
            // does not write it back.
            rgOpcoes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // When the group is cleared, checkedId is -1, findViewById finds nothing and
                    // indexOfChild gives -1, so the stored value is kept.
                    int i = group.indexOfChild(group.findViewById(checkedId));
                    if (i >= 0) valor.Valor = codigos[i];
                }
            });
        } else {
            rgOpcoes.setVisibility(View.GONE);
        }

        // The note is the answer of a text item and a remark on a choice item.
        final EditText edtObservacao = v.findViewById(R.id.edtObservacao);
        edtObservacao.setHint(item.Tipo == TIPO_OPCAO ? "Observação" : item.Caption);
        edtObservacao.setText(item.Tipo == TIPO_OPCAO ? valor.Descricao : valor.Valor);
        edtObservacao.setEnabled(!somenteLeitura);
        // Attached after setText, so loading the stored text does not fire it; each keystroke then
        // writes the whole text into Descricao or Valor, according to the item type.
        edtObservacao.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
                if (item.Tipo == TIPO_OPCAO) valor.Descricao = s.toString();
                else valor.Valor = s.toString();
            }

            public void afterTextChanged(android.text.Editable s) {
            }
        });

        final TextView btnFotos = v.findViewById(R.id.btnFotos);
        btnFotos.setText(valor.IdPacote > 0 ? "Fotos ✓" : "Fotos");
        // In read-only mode the button stays only when a package exists, so its photos can still
        // be opened.
        btnFotos.setVisibility(somenteLeitura && valor.IdPacote <= 0 ? View.GONE : View.VISIBLE);
        btnFotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("fotos" + item.IdOpcao)) return;
                AbrePacote(valor.IdPacote, new Constantes.DataSelectedObject() {
                    @Override
                    public void onSelected(Object id, String s) {
                        // Whatever id the closed package reports is stored; the label shows the
                        // check mark only for ids above 0.
                        valor.IdPacote = (Long) id;
                        btnFotos.setText(valor.IdPacote > 0 ? "Fotos ✓" : "Fotos");
                    }
                });
            }
        });
        return v;
    }

    /** A view of the vehicle drawn to the page's width, each part a box over it. */
    private View MontaVisao(final Geral.TModeloCheckinVisao visao) {
        LinearLayout bloco = new LinearLayout(app.ctx);
        bloco.setOrientation(LinearLayout.VERTICAL);
        bloco.addView(Titulo(visao.Descricao));
        if (!somenteLeitura) {
            TextView dica = new TextView(app.ctx);
            dica.setText("Toque numa parte para registrar uma avaria com fotos.");
            dica.setTextColor(Color.parseColor("#616161"));
            dica.setPadding(app.ut.UnitDPtoInt(16), 0, app.ut.UnitDPtoInt(16), app.ut.UnitDPtoInt(6));
            bloco.addView(dica);
        }
        // The parts' boxes are placed in the view's own units, scaled to the width the page gives.
        FrameLayout desenho = new FrameLayout(app.ctx) {
            @Override
            protected void onMeasure(int largura, int altura) {
                // The scale is the measured width over the view's own width. For example, a
                // Largura of 400 measured at 800 px gives 2, so a part from X 50 to 150 becomes
                // 200 px wide with a left margin of 100. A Largura of 0 or less keeps the scale at
                // 1.
                float escala = visao.Largura > 0 ? (float) MeasureSpec.getSize(largura) / visao.Largura : 1f;
                for (int i = 0; i < getChildCount(); i++) {
                    // Every child is a part box that carries its TModeloCheckinVisaoItem as its
                    // tag, which this cast relies on.
                    Geral.TModeloCheckinVisaoItem parte = (Geral.TModeloCheckinVisaoItem) getChildAt(i).getTag();
                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) getChildAt(i).getLayoutParams();
                    p.width = Math.round((parte.XFinal - parte.XInicial) * escala);
                    p.height = Math.round((parte.YFinal - parte.YInicial) * escala);
                    p.leftMargin = Math.round(parte.XInicial * escala);
                    p.topMargin = Math.round(parte.YInicial * escala);
                }
                // The height is forced to Altura times the same scale, so the drawing keeps the
                // view's proportions; the box params are set before super.onMeasure so the
                // children are measured at their new size.
                super.onMeasure(largura, MeasureSpec.makeMeasureSpec(Math.round(visao.Altura * escala), MeasureSpec.EXACTLY));
            }
        };
        desenho.setBackgroundColor(Color.parseColor(Utils.StringEmpty(visao.BackgroundColor) ? "#ECEFF1" : visao.BackgroundColor));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(app.ut.UnitDPtoInt(16), 0, app.ut.UnitDPtoInt(16), 0);
        bloco.addView(desenho, lp);
        if (visao.Itens != null) {
            for (final Geral.TModeloCheckinVisaoItem parte : visao.Itens) {
                // Parts are collected even in read-only mode, so BuscaSketchs still reports them.
                partes.add(parte);
                final TextView caixa = new TextView(app.ctx);
                caixa.setTag(parte);
                caixa.setGravity(Gravity.CENTER);
                caixa.setTextColor(Color.WHITE);
                MarcaParte(caixa, parte);
                // The box starts at size 0; onMeasure sets its real size and position from the
                // tag.
                desenho.addView(caixa, new FrameLayout.LayoutParams(0, 0));
                caixa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!app.ValidClick("parte" + parte.IdParte)) return;
                        Long atual = pacotesParte.get(parte.IdParte);
                        // In read-only mode, tapping a part without photos does nothing.
                        if (somenteLeitura && (atual == null || atual <= 0)) return;
                        AbrePacote(atual == null ? 0 : atual, new Constantes.DataSelectedObject() {
                            @Override
                            public void onSelected(Object id, String s) {
                                // The part's entry takes the returned id, and the box is redrawn
                                // at once to show the new state.
                                pacotesParte.put(parte.IdParte, (Long) id);
                                MarcaParte(caixa, parte);
                            }
                        });
                    }
                });
            }
        }
        return bloco;
    }

    /** A part with photos of a damage is shown solid with a mark; the others half transparent. */
    private void MarcaParte(TextView caixa, Geral.TModeloCheckinVisaoItem parte) {
        Long pacote = pacotesParte.get(parte.IdParte);
        boolean avariada = pacote != null && pacote > 0;
        // Without a color of its own, the part falls back to a fixed blue.
        caixa.setBackgroundColor(Color.parseColor(Utils.StringEmpty(parte.Color) ? "#1565C0" : parte.Color));
        caixa.setAlpha(avariada ? 1f : 0.35f);
        caixa.setText(avariada ? "!" : "");
    }

    private void AbrePacote(long idPacote, final Constantes.DataSelectedObject depois) {
        // The package screen opens inside gridParent; depois runs when it closes, and the callers
        // here cast its first argument to Long.
        PacoteArquivo pacote = new PacoteArquivo(app, gridParent, idPacote, true);
        pacote.OnFecharTela = depois;
        pacote.Show();
    }
}
