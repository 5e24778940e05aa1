/*
 * Binds each row of an ERPDataTable to a user-selection list item showing login, name, company,
 * department, two counts and a profile picture loaded with Glide. Tapping an item hands that row's
 * values back in one of two ways. If broadcastName is set, they go out as a broadcast whose action
 * is the app signature followed by broadcastName. If it is empty, they become the RESULT_OK data
 * of the Activity held in app.ctx, which is then finished. The table is read directly for both the
 * item count and each bind, so it must stay in step with the change notifications sent to the
 * adapter.
 */
package movi.admin.gerencial;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import movi.admin.R;
import movi.componentes.Aplicacao;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;

public class adpSelecaoUsuario extends RecyclerView.Adapter<adpSelecaoUsuario.ViewHolder> {

	private Aplicacao app;
	/**
	 * Public so the owner can swap or inspect the rows; getItemCount and every bind read it
	 * directly.
	 */
	public ERPDataTable dtItens;
	private RequestManager glide;
	/**
	 * Empty selects the setResult-and-finish path; any other value selects the broadcast path.
	 */
	private String broadcastName;

    public adpSelecaoUsuario( RequestManager glide, ERPDataTable itens, Aplicacao app, String broadcastName) {
		dtItens = itens;
		this.app = app;
		this.glide = glide;
		this.broadcastName = broadcastName;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_selecao_usuario_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        ERPDataTable.ERPDataRow row = dtItens.get(position);

		holder.parent.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps that app.ValidClick rejects under the "parent" key do nothing.
				if ( ! app.ValidClick( "parent")) return;

				ERPDataTable.ERPDataRow row = dtItens.get(position);
				// With broadcastName "X", the action is the app signature plus "X" and the row
				// travels under the "VALUES" extra; the screen stays open.
				if ( ! Utils.StringEmpty( broadcastName)) {
					Intent intent = new Intent(Aplicacao.getAppSignature( app.ctx) + broadcastName );
					intent.putExtra("VALUES", row.toRowValues());
					app.ctx.sendBroadcast(intent);
				} else {
					// Without an action the intent only carries data; app.ctx must be an Activity
					// for the cast, and finishing it returns the row to whoever started that
					// Activity.
					Intent intent = new Intent();
					intent.putExtra("VALUES", row.toRowValues());
					((Activity)app.ctx).setResult(Activity.RESULT_OK, intent);
					((Activity)app.ctx).finish();
				}

			}
		});

		holder.lblLogin.setText( row.AsString( "LOGIN"));
        holder.lblNomeUsuario.setText(row.AsString("NOME") );
        // The company name passes through app.ut.PrimeiraLetraPalavraMaiuscula before display; the
        // other fields are shown as read.
        holder.lblNomeEmpresa.setText( app.ut.PrimeiraLetraPalavraMaiuscula( row.AsString( "NOME_EMPRESA")  ) );
        holder.lblNomeDepartamento.setText( row.AsString("NOME_DEPTO" ) );
        holder.lblQtdEncaminhado.setText( row.AsString("QTD_ENCAMINHADO" ) );
        holder.lblQtdAndamento.setText( row.AsString("QTD_ABERTOS"  ) );

        // A non-null ARQUIVO_URL is loaded center-cropped at 300 by 300, with the loading drawable
        // at the same size shown as the thumbnail until it arrives.
        if ( ! row.IsNull( "ARQUIVO_URL"))   {
            RequestOptions options = new RequestOptions().centerCrop().override(300, 300);
            glide.load(row.AsString("ARQUIVO_URL") )
                    .thumbnail (glide.load(R.drawable.loading).override( 300, 300).centerCrop())
                    .apply(options)
                    .into(holder.imgPerfil);
        } else {
            // Clearing first cancels any request left from an earlier row bound to this recycled
            // holder, so it cannot overwrite the default icon set next.
            glide.clear(holder.imgPerfil);
            holder.imgPerfil.setImageResource( R.drawable.ic_user_2);
        }

    }

    @Override
    public int getItemCount() {
        return dtItens.Count();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

		public TextView lblQtdAndamento;
		public TextView lblQtdEncaminhado;
        public TextView lblNomeDepartamento;
        public TextView lblNomeEmpresa;
		public TextView lblNomeUsuario;
		public ImageView imgPerfil;
		public TextView lblLogin;
		public View parent;

		/**
		 * Looks up each view once per inflated item so binds do not search the view tree again.
		 */
		public ViewHolder(View v) {
            super(v);
			imgPerfil = (ImageView) v.findViewById( R.id.laySelecaoUsuarioItemimgPerfil);
			parent =  v.findViewById( R.id.laySelecaoUsuarioItemParent);
            lblNomeUsuario = (TextView) v.findViewById( R.id.laySelecaoUsuarioItemlblNomeUsuario);
            lblNomeDepartamento = (TextView) v.findViewById( R.id.laySelecaoUsuarioItemlblNomeDepartamento);
            lblNomeEmpresa = (TextView) v.findViewById( R.id.laySelecaoUsuarioItemlblNomeEmpresa);
            lblLogin = v.findViewById( R.id.laySelecaoUsuarioItemlblLogin);
			lblQtdAndamento = v.findViewById( R.id.laySelecaoUsuarioItemlblQtdAndamento);
			lblQtdEncaminhado = v.findViewById( R.id.laySelecaoUsuarioItemlblQtdEncaminhado);
        }
    }
}
