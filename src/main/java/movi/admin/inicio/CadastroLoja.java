/*
 * Builds one company row view from lay_cadastro_loja with a transparent background and the given
 * name, and shows or hides the atendimento and estoque labels by their flags. When permiteAtualiza
 * is true it also shows the update icon and makes the whole row clickable, reporting the company
 * id through OnSincroniza.
 */
package movi.admin.inicio;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.objetos.ExtendedImageView;

public class CadastroLoja {

	public View content;
	private int idEmpresa;
	private Aplicacao app;
	/**
	 * Must be assigned before the user taps a row built with permiteAtualiza true, because the
	 * click handler calls it without a null check.
	 */
	public Constantes.DataSelectedInteger OnSincroniza;

	public CadastroLoja(Aplicacao app, String nome, boolean bAtendimento, boolean bEstoque, boolean permiteAtualiza, int idEmpresa) {
    	super();

		this.app = app;
		this.idEmpresa = idEmpresa;
		Activity act = (Activity) app.ctx;
		content = act.getLayoutInflater().inflate(R.layout.lay_cadastro_loja, null);
		RelativeLayout parent = content.findViewById( R.id.parent);
		parent.setBackgroundColor( Color.TRANSPARENT);

		TextView lblNome = content.findViewById(R.id.lblNome);
		lblNome.setText( nome);

		TextView tvAtendimento = content.findViewById( R.id.lblAtendimento);
		if ( bAtendimento) { tvAtendimento.setVisibility( View.VISIBLE);	}
        else { tvAtendimento.setVisibility( View.GONE); }

		TextView tvEstoque  = content.findViewById( R.id.lblEstoque);
		if ( bEstoque) { tvEstoque.setVisibility( View.VISIBLE); }
        else { tvEstoque.setVisibility( View.GONE); }

		ExtendedImageView imgUpdate  = content.findViewById( R.id.imgUpdate);
		if ( permiteAtualiza) {
			imgUpdate.setVisibility( View.VISIBLE);
			parent.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					if ( ! app.ValidClick(  "sincroniza")) return;
                    // Passes the idEmpresa given to the constructor and an empty extra value.
                    OnSincroniza.onSelected( idEmpresa, "");
				}
			});
		}
        else {
			imgUpdate.setVisibility( View.GONE);
		}

	}

}
