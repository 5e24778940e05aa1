/*
 * Shows a customer's vehicles full screen through VeiculosCliente, built from the client, company
 * group and optional chassis in the intent plus the app's preferred company and resale. In
 * scheduling flow it only sets telaAgendamento. Otherwise it sets telaManutencao and a listener
 * that opens actFichaSeguimento for the chassis it reports. Each return to this screen after the
 * first reloads the vehicle list.
 */
package movi.componentes.veiculo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.classes.ExtendedActivity;
import movi.componentes.oficina.VeiculosCliente;
import movi.componentes.oficina.actFichaSeguimento;

public class actVeiculo extends ExtendedActivity {	
	
	private Aplicacao app;
	
	private VeiculosCliente veiculosCliente;
	
	private boolean criandoTela = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_veiculo);				
		
		Bundle extras = getIntent().getExtras();
		int iModulo = extras.getInt("TIPO_MODULO");
		app = new Aplicacao(this, Geral.TModuloApp.values()[iModulo]);			
		
		long idClienteDMS = extras.getLong("ID_CLIENTE_DMS");
		int idEmpresaGrupo = extras.getInt("ID_EMPRESA_GRUPO");
		// When no "chassi" extra is present, an empty string is passed on instead of null.
		String chassi = extras.getString("chassi", "");
		
		// Verifica se é fluxo de agendamento.		
		boolean fluxoAgendamento = false;

		// A missing TIPO_AGENDAMENTO key leaves the normal maintenance flow.
		if (extras.containsKey("TIPO_AGENDAMENTO"))
			fluxoAgendamento = extras.getBoolean("TIPO_AGENDAMENTO", false);
		
		RelativeLayout gridParent = (RelativeLayout) findViewById(R.id.gridParent);
		
		// Must run before the VeiculosCliente constructor, which reads EmpresaDMSPreferencia and
		// RevendaDMSPreferencia.
		app.CarregaEmpresaRevendaPreferencia();
		
		veiculosCliente = new VeiculosCliente(app, idClienteDMS, gridParent, app.EmpresaDMSPreferencia, app.RevendaDMSPreferencia, idEmpresaGrupo, chassi);
		veiculosCliente.telaCheia = true;
		
		veiculosCliente.removerTelaSelecao = false;
		
		if (fluxoAgendamento) {
			veiculosCliente.telaAgendamento = true;
		} else {
			veiculosCliente.telaManutencao = true;
			
			veiculosCliente.listener = new Constantes.DataRefreshedListener() {
				@Override
				public void onDataRefreshed(int idCliente, String chassi) {
					Intent intent = new Intent(app.ctx, actFichaSeguimento.class);
					intent.putExtra("TIPO_MODULO", app.Modulo.ordinal());
					intent.putExtra("CHASSI", chassi);				    
					// Launched with request code 1021. When it returns, onResume below refreshes
					// the list.
					startActivityForResult(intent, 1021);
				}
			};				
		}
		
		veiculosCliente.Show();
	}		
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);			
		
		// Only request code 1019 with RESULT_OK closes this screen and passes OK on to its caller.
		// Any other result leaves it open.
		if (requestCode == 1019) {
			if (resultCode == Activity.RESULT_OK) {
				// Recebeu OK, entao fecha essa tela.
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		} 
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Ignora a 1a vez pois ja carrega automaticamente.
		if (criandoTela) {
			criandoTela = false;
			return;
		}						
		
		// Ao retornar, atualiza a lista de veiculos.
		veiculosCliente.BuscaVeiculosCliente(false);
	}
}
