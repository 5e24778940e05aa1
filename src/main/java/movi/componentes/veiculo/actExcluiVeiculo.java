/*
 * Shows a confirmation screen for removing one vehicle, identified by chassis, plate and DMS
 * client id from the launching intent, and can also take an owner name and mobile number. Pressing
 * delete runs app.ExcluiVeiculo on a background thread, and the field operacaoOK carries its
 * result back to a main-thread handler. On success the screen returns RESULT_OK and closes. On
 * failure it hides the progress overlay and shows the application's error message. On the first
 * resume only, and only when client details are allowed, it focuses the name field after a short
 * delay.
 */
package movi.componentes.veiculo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.mascaras.Mascara;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.objetos.PanelTopo;

public class actExcluiVeiculo extends ExtendedActivity {	
	
	private ExtendedInput edtNome;
	private ExtendedInput edtCelular;
	
	private String chassi;
	private String placa;		
	private long idClienteDMS;
	
	private RelativeLayout gridParent;
		
	private Handler handler;
	private boolean operacaoOK;
	private View progress;
	
	private Aplicacao app;
	private boolean criandoTela = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_exclui_veiculo);		
		
		operacaoOK = false;
		
		Bundle extras = getIntent().getExtras();
		// The module travels as an enum ordinal and is mapped back through
		// Geral.TModuloApp.values(), so an index outside that array throws here.
		int iModulo = extras.getInt("TIPO_MODULO");
		app = new Aplicacao(this, Geral.TModuloApp.values()[iModulo]);
		
		PanelTopo topo = new PanelTopo(this, "Exclusão de Veículo", app);
		// Only the title text changes when TipoConcessionaria equals "M"; the screen behaves the
		// same either way.
		if (app.ut.IsEqual(app.Configuracoes.TipoConcessionaria, "M")) 
			topo.lblTitulo.setText("Exclusão de Moto");
		
		topo.closeListener = new Constantes.OnBtnCancel() {
			@Override
			public void onSelected(Object sender, String msg) {
				actExcluiVeiculo.this.finish();
			}
		};
		
		progress = findViewById(R.id.layProgressOverlay);
		progress.setVisibility(View.GONE);				
		
		chassi = extras.getString("CHASSI");
		placa = extras.getString("PLACA");
		String modelo = extras.getString("DES_MODELO");
		idClienteDMS = extras.getLong("ID_CLIENTE_DMS");
		
		edtNome = (ExtendedInput)findViewById(R.id.edtNome);
		gridParent = (RelativeLayout) findViewById(R.id.gridParent);
		
		// Celular No padrao (XX) XXXXX-XXXX
		edtCelular = (ExtendedInput)findViewById(R.id.edtCelular);
		TextWatcher mask = Mascara.create("(##) #####-####", edtCelular.entry, false);
		edtCelular.entry.addTextChangedListener(mask);
		
		((TextView) findViewById(R.id.layExcluiVeiculolblModelo)).setText(modelo);
		((TextView) findViewById(R.id.layExcluiVeiculolblPlaca)).setText(app.ut.FormataPlaca(placa));
		
		Button btnExcluir = (Button) findViewById(R.id.layExcluiVeiculobtnExcluir);				
		btnExcluir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!app.ValidClick("btnexcluir")) return;				
				
				ExcluiVeiculo();
			}
		});
		
		Button btnCancelar = (Button) findViewById(R.id.layExcluiVeiculobtnCancelar);				
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!app.ValidClick("btncancelar")) return;
				finish();
			}
		});

		View slDadosCliente = (View)findViewById(R.id.slDadosCliente);
		
		// Se nao permitir entao oculta os dados do cliente.
		if (app.Configuracoes.PermiteIndicarCliente) slDadosCliente.setVisibility(View.VISIBLE);
		else slDadosCliente.setVisibility(View.GONE);
	}
	
	/**
	 * A phone number on its own is rejected, but either both fields empty or a name without a
	 * phone goes ahead. For example, empty name with "(11) 91234-5678" shows the warning and
	 * stops, while both fields empty calls the deletion.
	 */
	private void ExcluiVeiculo() {				
		
		app.ut.HideKeyboardFromView(gridParent);
		
		if (!Utils.StringEmpty(edtCelular.getText()) && Utils.StringEmpty(edtNome.getText())) {
			app.ut.MensagemAviso("Preencha o nome do proprietário para continuar.");
			return;
		}
		
		// The overlay stays visible until the activity finishes; on failure it is hidden again so
		// the user can correct and retry.
		progress.setVisibility(View.VISIBLE);	
		
		// Reset before each attempt so a result left over from an earlier try cannot be read as
		// success.
		operacaoOK = false;
		
		// The handler is bound to the main looper, so the result code below runs on the UI thread,
		// where views and finish() may be touched.
		handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {					
				// This blocking call runs on the worker thread. Its boolean result is kept in
				// operacaoOK for the posted runnable to read.
				operacaoOK = app.ExcluiVeiculo(idClienteDMS, chassi, placa, edtNome.getText(), edtCelular.getText());
				
				handler.post(new Runnable() {
				    @Override
				    public void run() {
				    	// If the activity closed while the call was running, for example through
				    	// the top panel's close button, the result is dropped.
				    	if (isFinishing()) return;

						if (!operacaoOK) {
							// Apresenta mensagem de erro.
							progress.setVisibility(View.GONE);
							app.ut.MensagemAviso(app.getMensagemErro());
						} else {
							Intent intent = new Intent();
							// The empty intent only carries RESULT_OK so the caller can tell that
							// the vehicle was removed.
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
				    }
				});
			}
		}).start();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Posiciona o foco automaticamente no campo nome
		if (criandoTela) {
			// Cleared on the first resume, so later resumes, such as returning from another app,
			// do not move the focus again.
			criandoTela = false;
			
			if (app.Configuracoes.PermiteIndicarCliente) {
				new Thread(new Runnable() {
					@Override																		
					public void run() {
						// Waits 300 ms off the main thread before focusing, then posts the focus
						// and keyboard work back to the main looper.
						SystemClock.sleep(300);					
						Handler handler = new Handler(Looper.getMainLooper());
						
						handler.post(new Runnable() {					 
						    @Override
						    public void run() {
						    	if (app.ut.IsFinishing()) return;
						    	
						    	edtNome.requestFocus();
								app.ut.ShowKeyboardFromView(edtNome.entry);
						    }
						});
					}
				}).start();
				
			}	
		}		
	}
	
}
