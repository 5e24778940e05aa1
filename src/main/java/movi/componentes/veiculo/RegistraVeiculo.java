/*
 * Runs a full-screen popup where a customer adds a vehicle by its plate. The constructor inflates
 * the layout and wires the controls, and Show opens the popup and registers a receiver for picked
 * PDF files. A plate search calls app.RegistraVeiculo on a background thread and fills the brand,
 * model, colour and owner tables. It also sets estagioTela, which decides what the single action
 * button does next: a full registration, completing a record that already exists, or an update
 * request with attached documents. Each background result is posted to the main looper and dropped
 * if the activity is finishing or the popup was dismissed. The progress2 overlay slides in for
 * each call, and fecharAoEncerrar decides whether it hides or closes the screen when done.
 */
package movi.componentes.veiculo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import componentes.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.bdutils.DataTableFilterParameter;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.Progress2;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.mascaras.Mascara;
import movi.componentes.mascaras.MascaraSepMilhar;
import movi.componentes.objetos.ExtendedButton;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.objetos.ExtendedPick;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.ImageEdit;
import movi.componentes.objetos.ImportaImagem;
import movi.componentes.objetos.PanelTopo;
import movi.componentes.telas.ActionSheet;
import movi.componentes.telas.TelaPergunta;

@SuppressWarnings({"FieldCanBeLocal", "unchecked"})
public class RegistraVeiculo {

	//region Variaveis
	private Aplicacao app;

	// Root of the inflated layout; Show passes it to the popup window as its content.
	public View content;
	private PanelTopo pnlTopo;

	private LinearLayout slBusca;
	private TextView lblTitulo;
	private TextView lblSubTitulo;
	private RelativeLayout gridParent;
	private ImageView imgRegistro;
	private ExtendedInput edtPlaca;
	private ExtendedButton btnSim;
	private ExtendedButton btnNao;
	private TextView lblPrompt;
	private View slBotoes;
	private ScrollView scrollBusca;
	private View btnCamera;
	private LinearLayout slImagens;
	private View slPrompt;
	private LinearLayout slDadosVeiculo;
	private ExtendedPick edtProprietario;
	private ExtendedPick edtMarca;
	private ExtendedPick edtModelo;
	private ExtendedPick edtCor;
	private ExtendedInput edtAnoFabricacao;
	private ExtendedInput edtAnoModelo;
	private ExtendedInput edtDataPrimeiraVenda;
	private ExtendedInput edtKm;
	private View progress;

	private RelativeLayout gridProgress;
	private Progress2 progress2;

	private ExtendedButton btnAcao;

	// Set to false when the popup is dismissed; posted background results check it so they do not
	// touch a screen that is gone.
	public boolean telaVisivel = true;
	// Cleared by the popup's ready callback in Show; nothing else in this class reads it.
	private boolean criandoTela = true;

	private ExtendedPopupWindow popupWindow;
	public Constantes.OnBtnOk OnDismissListener;
	// Plates already registered for this customer; buscarPlaca rejects a plate found anywhere in
	// this string, since it uses a substring check.
	private String listaPlacas;
	private long cliente;
	// Only the posted result of a successful buscarPlaca changes this, so it stays 0 until a
	// search succeeds.
	private int estagioTela = 0; // 0 - Buscar Placa ; 1 - Cadastrar ; 2 - Continuar Cadastro ; 3 - Solicitar Atualizacao
	// Owner id sent to the server; proprietarioSelecionado recomputes it before every register or
	// request call.
	private long idClienteDMSCadastro;
	// Read when the progress2 animation ends: true closes the whole screen, false only hides the
	// overlay.
	private boolean fecharAoEncerrar = false;
	public Constantes.OnBtnOk OnCadastrado;

	// Attached files, keyed by file id written as a decimal string; EncaminhaSolicitacao parses
	// the keys back to longs to send them.
	private HashMap<String, ImageEdit> listaImagens = new HashMap<>();
	
	// These four tables stay null until a search succeeds, because only buscarPlaca's background
	// thread builds them.
	private ERPDataTable dtMarcas;
	private ERPDataTable dtModelos;
	private ERPDataTable dtClientes;
	private ERPDataTable dtCores;


	//endregion

	public RegistraVeiculo(Aplicacao Aplicacao, long IdCliente, String ListaPlacas) {
		this.app = Aplicacao;
		this.cliente = IdCliente;
		this.listaPlacas = ListaPlacas;

		// One back-key handler shared by the root view and several inputs; it acts only on
		// ACTION_UP, so one press closes the screen once, and returning true consumes the key.
		android.view.View.OnKeyListener onKeyListener = (arg0, keyCode, event) -> {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
				RemoverTela();
				return true;
			}
			return false;
		};

		//region Inicializa Controles
		content = ((Activity) this.app.ctx).getLayoutInflater().inflate(R.layout.lay_registra_veiculo, null);
		// The root must be focusable and focused, or the back key never reaches its listener.
		content.setFocusableInTouchMode(true);
		content.requestFocus();
		content.setOnKeyListener(onKeyListener);

		pnlTopo = new PanelTopo(content, "", this.app);
		pnlTopo.closeListener = (data, value) -> RemoverTela();

		// The top panel gets white text and the app icon in dark mode, black text and no icon
		// otherwise.
		if (this.app.ut.IsDarkMode(this.app.ctx)) {
			pnlTopo.AlterarCores(Color.parseColor("#ffffff"), 0);
			pnlTopo.MostraIconeApp(true);
		} else {
			pnlTopo.AlterarCores(Color.parseColor("#000000"), 0);
			pnlTopo.MostraIconeApp(false);
		}

		// Pushes the search block below the status bar; a height of zero leaves the padding
		// unchanged.
		int alturaPx = this.app.ut.getStatusBarHeight();
		slBusca = content.findViewById(R.id.slBusca);
		if (alturaPx > 0) {
			slBusca.setPadding(0, alturaPx, 0, 0);
		}

		lblTitulo = content.findViewById(R.id.lblTitulo);
		lblSubTitulo = content.findViewById(R.id.lblSubTitulo);
		gridParent = content.findViewById(R.id.gridParent);
		imgRegistro = content.findViewById(R.id.imgRegistro);
		btnSim = content.findViewById(R.id.btnSim);
		btnNao = content.findViewById(R.id.btnNao);
		lblPrompt = content.findViewById(R.id.lblPrompt);
		slBotoes = content.findViewById(R.id.slBotoes);
		scrollBusca = content.findViewById(R.id.scrollBusca);
		btnCamera = content.findViewById(R.id.btnCamera);
		btnCamera.setVisibility(View.GONE);
		// Opens a sheet with two options whose positions match the list order: 0 starts the system
		// PDF picker and 1 starts image capture through AdicionaImagem.
		btnCamera.setOnClickListener(view -> {
			if(!app.ValidClick("btnImagem")) return;

			ArrayList<Geral.TBotao> lista = new ArrayList<>();
			lista.add(new Geral.TBotao(){{Texto = "Arquivo PDF";CorTexto = "#FF0000";CorFundo="#ffffff";CorBorda="";IconeInt=R.drawable.ic_pdf;CornerRadious = 5;}});
			lista.add(new Geral.TBotao(){{Texto = "Imagem";CorTexto = "#000000";CorFundo="#ffffff";CorBorda="";IconeInt=R.drawable.ic_camera_add;CornerRadious = 5;}});
			ActionSheet sheet = new ActionSheet(app, "Anexar Arquivo", lista, "Cancelar", false);
			sheet.listener = (int pos, String data1) -> {
				if(pos == 0){
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("application/pdf");
					intent.addCategory(Intent.CATEGORY_OPENABLE);

					((Activity) this.app.ctx).startActivityForResult(Intent.createChooser(intent, "Selecione o arquivo PDF"), 1031);
				}
				if(pos == 1){
					AdicionaImagem();
				}
			};
			sheet.Show();
		});

		// These sections start hidden; the search result and the Yes button decide which of them
		// appear.
		edtProprietario = content.findViewById(R.id.edtProprietario);
		edtProprietario.setVisibility(View.GONE);
		slImagens = content.findViewById(R.id.slImagens);
		slImagens.setVisibility(View.GONE);
		slPrompt = content.findViewById(R.id.slPrompt);
		slPrompt.setVisibility(View.GONE);
		edtAnoFabricacao = content.findViewById(R.id.edtAnoFabricacao);
		edtAnoFabricacao.setOnKeyListener(onKeyListener);
		edtAnoModelo = content.findViewById(R.id.edtAnoModelo);
		edtAnoModelo.setOnKeyListener(onKeyListener);
		slDadosVeiculo = content.findViewById(R.id.slDadosVeiculo);
		slDadosVeiculo.setVisibility(View.GONE);
		progress = content.findViewById(R.id.layProgressOverlay);
		progress.setVisibility(View.GONE);

		lblTitulo.setText("Inclusão de Veículo");
		lblSubTitulo.setText("Faça o cadastro e comece agora a movimentar seu veículo");
		// A TipoConcessionaria of "M" switches the texts from vehicle to motorcycle wording.
		if (this.app.ut.IsEqual(this.app.Configuracoes.TipoConcessionaria, "M")){
			lblTitulo.setText("Inclusão de Moto");
			lblSubTitulo.setText("Faça o cadastro e comece agora a movimentar sua moto");
		}

		edtPlaca = content.findViewById(R.id.edtPlaca);
		// Forces upper case and allows at most 8 characters; buscarPlaca removes the mask with
		// RemoveMascara and then requires exactly 7.
		InputFilter[] filterArray = new InputFilter[2];
		filterArray[0] = new InputFilter.AllCaps();
		filterArray[1] = new InputFilter.LengthFilter(8);
		edtPlaca.entry.setFilters(filterArray);
		// The keyboard's search action always runs the search, whatever estagioTela holds.
		edtPlaca.entry.setOnEditorActionListener((v, actionId, event) -> {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				buscarPlaca();
				handled = true;
			}
			return handled;
		});

		progress2 = new Progress2(this.app);
		// Called when the progress animation finishes; the branch depends on whether the last
		// operation asked the screen to close.
		progress2.OnAnimationFinished = (data, value) -> {
			if(fecharAoEncerrar){
				RemoverTela();
			}else{
				EscondeProgresso();
			}
		};
		gridProgress = content.findViewById(R.id.gridProgress);
		// The overlay fills its whole container and stays hidden until an operation slides it in.
		gridProgress.addView(progress2.content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		gridProgress.setVisibility(View.GONE);

		btnAcao = content.findViewById(R.id.btnAcao);
		btnAcao.setOnClickListener(view -> {
			if(!app.ValidClick("btnAcao")) return;

			handle_Acao();
		});

		edtMarca = content.findViewById(R.id.edtMarca);
		// Choosing a brand filters dtModelos to rows with the same MARCA and rebinds the model
		// picker, so it only lists that brand's models.
		edtMarca.OnSelectedItemChanged = (row, text) -> {
			String marca = row.AsString("MARCA");
			dtModelos.UtilizarProcessoFilter = true;
			dtModelos.ClearFilter(false);
			dtModelos.AddFilterParameter(new DataTableFilterParameter(DataTableFilterParameter.condicao.STRING_IGUAL, "MARCA", marca));
			dtModelos.ApplyFilter();
			edtModelo.SetDataSource(this.app, dtModelos, "DES_MODELO", "MODELO", "");
		};

		edtModelo = content.findViewById(R.id.edtModelo);
		// The model picker starts with no data; tapping it before a brand is chosen opens the
		// brand picker instead.
		edtModelo.SetDataSource(this.app, null, "", "", "");
		edtModelo.OnNotInitialized = (data, el) -> edtMarca.PerformClick();

		edtCor = content.findViewById(R.id.edtCor);
		// After a colour is picked, focus moves to the manufacture year if it is still empty; post
		// waits until the input can take the keyboard.
		edtCor.OnSelectedItemChanged = (row, text) -> {
			if(this.app.ut.StringEmpty(edtAnoFabricacao.getText())){
				edtAnoFabricacao.entry.post(() -> {
					this.app.ut.ShowKeyboardFromView(edtAnoFabricacao.entry);
				});
			}
		};

		edtDataPrimeiraVenda = content.findViewById(R.id.edtDataPrimeiraVenda);
		edtDataPrimeiraVenda.setOnKeyListener(onKeyListener);
		// Masks the first-sale date as day/month/year while typing, matching the dd/MM/yyyy format
		// cadastrarVeiculo parses.
		TextWatcher tw = Mascara.create("##/##/####", edtDataPrimeiraVenda.entry, false);
		edtDataPrimeiraVenda.entry.addTextChangedListener(tw);

		edtKm = content.findViewById(R.id.edtKm);
		edtKm.setVisibility(View.GONE);
		edtKm.setOnKeyListener(onKeyListener);
		// Adds thousands separators to the mileage, limited to 9 digits.
		TextWatcher tw2 = MascaraSepMilhar.create(9, edtKm.entry);
		edtKm.entry.addTextChangedListener(tw2);
		// The Done key on the mileage field runs the same dispatch as the action button.
		edtKm.entry.setOnEditorActionListener((v, actionId, event) -> {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				handle_Acao();
				handled = true;
			}
			return handled;
		});

		// The user says they own a vehicle registered to someone else: the Yes/No buttons hide and
		// document capture shows. estagioTela is still 3, so the action button now runs
		// solicitaAtualizacao.
		btnSim.setOnClickListener(view -> {
			if(!app.ValidClick("btnsim")) return;

			this.app.ut.ToqueFeedback();
			slBotoes.setVisibility(View.GONE);
			if(this.app.ut.IsEqual(this.app.Configuracoes.TipoConcessionaria, "M")){
				lblPrompt.setText("Capture o documento da moto para continuar.");
			}else{
				lblPrompt.setText("Capture o documento do veículo para continuar.");
			}
			slImagens.setVisibility(View.VISIBLE);
			btnCamera.setVisibility(View.VISIBLE);
			btnAcao.setVisibility(View.VISIBLE);
			btnAcao.setText("Solicitar Atualização");
			if(dtClientes.Count() > 1){
				edtProprietario.setVisibility(View.VISIBLE);
			}else{
				edtProprietario.setVisibility(View.GONE);
			}
		});
		// Shows the overlay with a cancel message and sets fecharAoEncerrar, so the screen closes
		// when the progress animation ends.
		btnNao.setOnClickListener(view -> {
			if(!app.ValidClick("btnnao")) return;

			progress2.AtualizaEstagio(0, "");
			progress2.AtualizaEstagio(2, "Operação cancelada");
			// Starts the overlay one container width to the right and animates it to 0, so it
			// slides in from the right.
			gridProgress.setTranslationX(gridParent.getWidth());
			gridProgress.setAlpha(1f);
			gridProgress.setVisibility(View.VISIBLE);
			gridProgress.animate().translationX(0F);
			fecharAoEncerrar = true;
		});
		
		//endregion
	}

	//region Imagens
	private void AddImagem(long imagem, String url, int tipo){
		// Adds a thumbnail to slImagens and records it by file id; an id that is already present
		// replaces the map entry. Callers pass tipo 1 for captured images and 3 for PDFs.
		ImageEdit imgedit = new ImageEdit(app, url, imagem, slImagens, false, true, tipo);
		imgedit.listener = (idArquivo) -> HandleImagemApagada(idArquivo);
		listaImagens.put(imagem + "", imgedit);

		// Posted so the scroll runs after the new view is laid out and the taller content can be
		// scrolled to the bottom.
		scrollBusca.post(() -> scrollBusca.scrollTo(0, slBusca.getHeight()));
	}
	// Deletes the file on the server with mode "E" on a worker thread; only on success are the
	// thumbnail and its map entry removed, so a failure leaves the attachment listed.
	private void HandleImagemApagada(long idArquivo) {
		progress.setVisibility(View.VISIBLE);
		new Thread(() -> {
			boolean retorno = app.OperacaoImagem(new long[]{idArquivo}, "E");
			new Handler(Looper.getMainLooper()).post(() -> {
				if(app.ut.IsFinishing()) return;
				if(!telaVisivel) return;

				progress.setVisibility(View.GONE);

				if (!retorno) {
					app.ut.MensagemAviso(app.getMensagemErro());
				} else {
					// Looks up the entry with the same decimal-string key that AddImagem stored.
					View v = listaImagens.get(idArquivo + "").view;
					slImagens.removeView(v);
					listaImagens.remove(idArquivo + "");
				}
			});
		}).start();
	}

	private void AdicionaImagem() {
		// Configures the capture and upload component; every uploaded file is added as a type 1
		// attachment.
		ImportaImagem ticapture = new ImportaImagem(app, false, "D", true, 0, Geral.TEnviaArquivoTabela.NENHUMA, Geral.TEnviaArquivoColuna.NENHUM, 0, false, false, true);
		ticapture.OnUploaded = (idArquivo, idVersaoArquivo, ArquivoUrl, uri) -> {
			AddImagem(idArquivo, ArquivoUrl, 1);
		};
		ticapture.Show();
	}

	//region Imagens PDFS
	private BroadcastReceiver mMessageFilePick = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				InputStream inputStream = app.ctx.getContentResolver().openInputStream((Uri) intent.getExtras().get("DATA"));
				byte[] inputData = app.ut.GetBytes(inputStream);
				PickAndSend((Uri) intent.getExtras().get("DATA"), inputData);
			} catch (Exception ex) {
				String err = "Erro ao importar arquivo." + ex.getMessage();
				app.GravaLogCrash(err);
				app.ut.MensagemAviso(err);
			}
		}
	};
	// Always uses the pdf extension for the file name, uploads the Base64 content on a worker
	// thread, and adds the result as a type 3 attachment on success.
	public void PickAndSend(Uri selectedFileUri, byte[] inputData){
		String nomeArquivo = app.ut.GetFileNameFromUri(selectedFileUri);
		String ext = "pdf";

		final String nomeArq = app.ut.AjustaNomeArquivoExtensao(nomeArquivo, ext);
		progress.setVisibility(View.VISIBLE);
		new Thread(() -> {
			String tipoArquivo = "application/pdf";
			final Geral.TEnviaArquivoResultado ret = app.EnviaArquivo(Base64.encodeToString(inputData, Base64.DEFAULT), 0, app.Configuracoes.IdEmpresaGrupo, tipoArquivo, nomeArq, "F", false, Geral.TEnviaArquivoTabela.NENHUMA, Geral.TEnviaArquivoColuna.NENHUM, 0, false);

			new Handler(Looper.getMainLooper()).post(() -> {
				if(app.ut.IsFinishing()) return;

				progress.setVisibility(View.GONE);
				if(ret.Erro){
					app.ut.MensagemAviso(ret.MensagemErro);
				}else{
					AddImagem(ret.NovoId, ret.ArquivoUrl, 3);
				}
			});
		}).start();

	}
	//endregion
	//endregion

	private void handle_Acao() {
		// The checks are independent, but only one runs per call, because estagioTela changes only
		// later in a posted callback.
		if(estagioTela == 0) buscarPlaca(); 	// 0 - Buscar Placa
		if(estagioTela == 1) cadastrarVeiculo();// 1 - Cadastrar
		if(estagioTela == 2) atualizarVinculo(); // 2 - Continuar Cadastro
		if(estagioTela == 3) solicitaAtualizacao(); // 3 - Solicitar Atualizacao
	}

	// Validates in order: not empty, mask removed, exactly 7 characters, no spaces, not already in
	// listaPlacas. The first failure warns, focuses the plate field and stops.
	private void buscarPlaca() {
		app.ut.HideKeyboardFromView(gridParent);

		this.edtPlaca.entry.clearFocus();
		if (this.app.ut.StringEmpty(this.edtPlaca.getText())) {
			this.app.ut.MensagemAviso("Preencha a placa.");
			this.edtPlaca.entry.requestFocus();
			return;
		}
		// Writes the unmasked plate back into the field and moves the cursor to its end, so later
		// getText calls see the clean value.
		this.edtPlaca.setText(this.app.ut.RemoveMascara(this.edtPlaca.getText()));

		if (!this.app.ut.StringEmpty(this.edtPlaca.getText())) {
			this.edtPlaca.entry.setSelection(this.edtPlaca.getText().length());
		}

		// For example, "ABC1D23" passes, while "ABC1D2" or an 8-character value is rejected.
		if (this.edtPlaca.getText().length() != 7) {
			this.app.ut.MensagemAviso("Placa inválida.");
			this.edtPlaca.entry.requestFocus();
			return;
		}
		if (this.edtPlaca.getText().contains(" ")) {
			this.app.ut.MensagemAviso("Placa inválida.");
			this.edtPlaca.entry.requestFocus();
			return;
		}
		if (this.listaPlacas.contains(this.app.ut.RemoveMascara(this.edtPlaca.getText()))) {
			this.app.ut.MensagemAviso("Placa informada já cadastrada.");
			this.edtPlaca.entry.requestFocus();
			return;
		}

		this.app.ut.ToqueFeedback();

		// Sets the search message and slides the overlay in from the right.
		progress2.AtualizaEstagio(0,"Buscando veículo...");
		gridProgress.setTranslationX(gridParent.getWidth());
		gridProgress.setAlpha(1f);
		gridProgress.setVisibility(View.VISIBLE);
		gridProgress.animate().translationX(0F);
		new Thread(() -> {
			// Mode "C" with only the customer and plate filled; the other arguments are empty or
			// zero.
			final Geral.TRegistraVeiculoResultado ret = this.app.RegistraVeiculo("C", cliente, "", this.edtPlaca.getText(), "", 0, 0, 0, "", "", null);
			// The tables are built on the worker thread, so the main-thread callback only binds
			// them to the pickers.
			if(!ret.Erro){
				this.dtModelos = new ERPDataTable(this.app.ctx, this.app.Modulo);
				this.app.ut.AlimentaDataTable(dtModelos, ret.DtModelos.GrupoCampos[0], ret.DtModelos.ListaDados[0]);

				this.dtCores = new ERPDataTable(this.app.ctx, this.app.Modulo);
				this.app.ut.AlimentaDataTable(dtCores, ret.DtCores.GrupoCampos[0], ret.DtCores.ListaDados[0]);

				this.dtClientes = new ERPDataTable(this.app.ctx, this.app.Modulo);
				this.app.ut.AlimentaDataTable(dtClientes, ret.DtClientes.GrupoCampos[0], ret.DtClientes.ListaDados[0]);

				// Brands are derived from the models: the model table's structure is cloned,
				// emptied, and given one row per distinct MARCA. For example, model rows A/x, A/y,
				// B/z give two brand rows, A and B, then sorted by NOME_MARCA ascending.
				this.dtMarcas = this.dtModelos.Clone();
				this.dtMarcas.Clear();
				for (ERPDataTable.ERPDataRow row:this.dtModelos.Rows) {
					if(!this.dtMarcas.Contains(new String[]{"MARCA"}, new String[] {row.AsString("MARCA")})){
						ERPDataTable.ERPDataRow novaLinha = this.dtMarcas.NewRow();
						novaLinha.SetValue("MARCA", row.AsString("MARCA"));
						novaLinha.SetValue("NOME_MARCA", row.AsString("NOME_MARCA"));
						this.dtMarcas.Rows.add(novaLinha);
					}
				}
				Geral.TColuna col = new Geral.TColuna();
				col.Nome = "NOME_MARCA";
				col.OrdenacaoAscendente = true;
				this.dtMarcas.SortColumnName(new Geral.TColuna[]{col});
			}

			new Handler(Looper.getMainLooper()).post(() -> {
				if(this.app.ut.IsFinishing()) return;
				if(!telaVisivel) return;

				if(ret.Erro){
					progress2.AtualizaEstagio(2, ret.MensagemErro);
				}else{
					// The brand picker preselects the configured brand; colour and owner start
					// with nothing selected.
					this.edtMarca.SetDataSource(this.app, this.dtMarcas, "NOME_MARCA", "MARCA", this.app.Configuracoes.Marca);
					this.edtCor.SetDataSource(this.app, this.dtCores, "DES_COR", "COR", "");
					this.edtProprietario.SetDataSource(this.app, this.dtClientes, "NOME", "CLIENTE", "");

					imgRegistro.setVisibility(View.GONE);
					edtPlaca.setVisibility(View.GONE);
					// With the image and plate field hidden, the content is padded only by the top
					// panel's height.
					slBusca.setPadding(0, pnlTopo.content.getHeight(), 0, 0);

					// Three outcomes: found and allowed to continue sets stage 2, which asks only
					// for mileage and owner. Found but not allowed sets stage 3 with a yes/no
					// ownership prompt. Not found sets stage 1 with the full vehicle form.
					if(ret.VeiculoLocalizado){
						if(ret.PermiteContinuar){
							estagioTela = 2;
							btnAcao.setText("Cadastrar");
							lblSubTitulo.setText("Placa: " + this.app.ut.FormataPlaca(this.edtPlaca.getText()) + "\nModelo: " + ret.DesModelo  + "\n\nComplete o cadastro para continuar.");
							edtKm.setVisibility(View.VISIBLE);
							if(dtClientes.Count() > 1){
								edtProprietario.setVisibility(View.VISIBLE);
							}else{
								edtProprietario.setVisibility(View.GONE);
							}
							// This branch does not hide the overlay here; it disappears through
							// progress2's OnAnimationFinished, which calls EscondeProgresso while
							// fecharAoEncerrar is false.
							progress2.AtualizaEstagio(1,"Carregando dados do veículo...");
						}else{
							estagioTela = 3;
							btnAcao.setText("Solicitar Atualização");
							// The action button stays hidden until the user answers Yes.
							btnAcao.setVisibility(View.GONE);
							slPrompt.setVisibility(View.VISIBLE);
							lblSubTitulo.setVisibility(View.GONE);
							lblPrompt.setText("Placa: " +  this.app.ut.FormataPlaca(this.edtPlaca.getText()) + "\n\nO veículo informado encontra-se registrado em nome de outro proprietário.\n\nVocê é o atual proprietário?");
							if(this.app.ut.IsEqual(this.app.Configuracoes.TipoConcessionaria, "M")){
								lblPrompt.setText("Placa: " +  this.app.ut.FormataPlaca(this.edtPlaca.getText()) + "\n\nA moto informada encontra-se registrada em nome de outro proprietário.\n\nVocê é o atual proprietário?");
							}
							EscondeProgresso();
						}
					}else{
						estagioTela = 1;
						btnAcao.setText("Cadastrar");
						lblSubTitulo.setText("Placa: " +  this.app.ut.FormataPlaca(this.edtPlaca.getText()));
						slDadosVeiculo.setVisibility(View.VISIBLE);
						edtKm.setVisibility(View.VISIBLE);
						if(dtClientes.Count() > 1){
							edtProprietario.setVisibility(View.VISIBLE);
						}else{
							edtProprietario.setVisibility(View.GONE);
						}
						EscondeProgresso();
					}
				}
			});
		}).start();
	}

	// Defaults the owner to the logged customer; only when more than one client row came back must
	// one be picked, and its id is used instead.
	private boolean proprietarioSelecionado(){
		this.idClienteDMSCadastro = this.cliente;
		if(dtClientes.Count() > 1){
			if(edtProprietario.IsNull()){
				this.app.ut.MensagemAviso("Selecione o proprietário para continuar.");
				return false;
			}
			idClienteDMSCadastro = edtProprietario.AsLong();
		}
		return true;
	}

	private void cadastrarVeiculo() {
		app.ut.HideKeyboardFromView(gridParent);

		if(!proprietarioSelecionado()) return;
		if(edtMarca.IsNull()){
			this.app.ut.MensagemAviso("Selecione a marca para continuar.");
			return;
		}
		if(edtModelo.IsNull()){
			this.app.ut.MensagemAviso("Selecione um modelo para continuar.");
			return;
		}
		if(edtCor.IsNull()){
			this.app.ut.MensagemAviso("Selecione uma cor para continuar.");
			return;
		}

		// AsInteger of an empty field gives a value at or below zero, which is reported as
		// missing.
		int anofabricacao = edtAnoFabricacao.AsInteger();
		int anomodelo = edtAnoModelo.AsInteger();

		if(anofabricacao <= 0 ) {
			this.app.ut.MensagemAviso("Preencha o ano de fabricação para continuar.");
			this.edtAnoFabricacao.entry.requestFocus();
			return;
		}
		// Accepted years run from 1960 to the current year plus one; the model year below uses the
		// same range.
		if(anofabricacao < 1960 || anofabricacao > this.app.ut.YearOf(this.app.ut.DataAtual()) + 1) {
			this.app.ut.MensagemAviso("Ano fabricação inválido.");
			this.edtAnoFabricacao.entry.requestFocus();
			return;
		}
		if(anomodelo <= 0 ) {
			this.app.ut.MensagemAviso("Preencha o ano modelo para continuar.");
			this.edtAnoModelo.entry.requestFocus();
			return;
		}
		if(anomodelo < 1960 || anomodelo > this.app.ut.YearOf(this.app.ut.DataAtual()) + 1) {
			this.app.ut.MensagemAviso("Ano fabricação inválido.");
			this.edtAnoModelo.entry.requestFocus();
			return;
		}

		if(this.app.ut.StringEmpty(edtDataPrimeiraVenda.getText()) ) {
			this.app.ut.MensagemAviso("Informe uma data de primeira compra.");
			this.edtDataPrimeiraVenda.entry.requestFocus();
			return;
		}
		// StringToDate returns null for text that does not parse as dd/MM/yyyy, such as an
		// incomplete mask.
		Date dataPrimeiraVenda = this.app.ut.StringToDate(edtDataPrimeiraVenda.getText(), "dd/MM/yyyy");
		if(dataPrimeiraVenda == null) {
			this.app.ut.MensagemAviso("Informe uma data válida");
			this.edtDataPrimeiraVenda.entry.requestFocus();
			return;
		}
		// The first sale must be no more than 50 whole years ago, and the next check also rejects
		// a date later than today.
		int anos = this.app.ut.AnosEntreDatas(dataPrimeiraVenda, this.app.ut.DataAtual());
		if(anos > 50 || anos < 0 )  {
			this.app.ut.MensagemAviso("Informe uma data válida");
			this.edtDataPrimeiraVenda.entry.requestFocus();
			return;
		}
		if(this.app.ut.CompareDateTime(dataPrimeiraVenda, this.app.ut.DataAtual()) > 0){
			this.app.ut.MensagemAviso("Informe uma data válida");
			this.edtDataPrimeiraVenda.entry.requestFocus();
			return;
		}

		// Mileage must be positive; the separators added by the mask are read through AsInteger.
		if(this.edtKm.AsInteger() <= 0){
			this.app.ut.MensagemAviso("KM inválida.");
			this.edtKm.entry.requestFocus();
			return;
		}

		this.app.ut.ToqueFeedback();

		progress2.AtualizaEstagio(0,"Completando cadastro...");
		gridProgress.setTranslationX(gridParent.getWidth());
		gridProgress.setTranslationY(0);
		gridProgress.setAlpha(1f);
		gridProgress.setVisibility(View.VISIBLE);
		gridProgress.animate().translationX(0F);
		new Thread(() -> {
			// Mode "I" with the full form: model and colour codes, mileage, both years and the
			// date text as typed.
			final Geral.TRegistraVeiculoResultado ret = this.app.RegistraVeiculo("I",idClienteDMSCadastro, "", this.edtPlaca.getText(), this.edtModelo.AsString(), this.edtKm.AsInteger(), this.edtAnoFabricacao.AsInteger(), this.edtAnoModelo.AsInteger(), this.edtDataPrimeiraVenda.getText(), this.edtCor.AsString(), null);

			new Handler(Looper.getMainLooper()).post(() -> {
				if(this.app.ut.IsFinishing()) return;
				if(!telaVisivel) return;

				if(ret.Erro){
					progress2.AtualizaEstagio(2, ret.MensagemErro);
				}else{
					// Success sets the screen to close when the animation ends and passes the
					// returned Chassi to OnCadastrado.
					fecharAoEncerrar = true;
					progress2.AtualizaEstagio(1,"Cadastrado com sucesso!");
					OnCadastrado.onSelected("", ret.Chassi);
				}
			});

		}).start();
	}

	// Completes a record that already exists: the same "I" mode as cadastrarVeiculo, but only the
	// owner, plate and mileage are sent, with zero or empty values for the rest.
	private void atualizarVinculo() {
		app.ut.HideKeyboardFromView(gridParent);

		if(!proprietarioSelecionado()) return;

		if(this.edtKm.AsInteger() <= 0){
			this.app.ut.MensagemAviso("KM inválida.");
			this.edtKm.entry.requestFocus();
			return;
		}

		this.app.ut.ToqueFeedback();

		progress2.AtualizaEstagio(0,"Completando cadastro...");
		gridProgress.setTranslationX(gridParent.getWidth());
		gridProgress.setTranslationY(0);
		gridProgress.setAlpha(1f);
		gridProgress.setVisibility(View.VISIBLE);
		gridProgress.animate().translationX(0F);
		new Thread(() -> {
			final Geral.TRegistraVeiculoResultado ret = this.app.RegistraVeiculo("I",idClienteDMSCadastro, "", this.edtPlaca.getText(), "", this.edtKm.AsInteger(), 0, 0, "", "", null);

			new Handler(Looper.getMainLooper()).post(() -> {
				if(this.app.ut.IsFinishing()) return;
				if(!telaVisivel) return;

				if(ret.Erro){
					progress2.AtualizaEstagio(2, ret.MensagemErro);
				}else{
					fecharAoEncerrar = true;
					progress2.AtualizaEstagio(1,"Cadastrado com sucesso!");
					OnCadastrado.onSelected("", ret.Chassi);
				}
			});

		}).start();

	}

	// Requires at least one attached document and a confirmation before anything is sent.
	private void solicitaAtualizacao() {
		if(!proprietarioSelecionado()) return;

		if(this.listaImagens.size() <= 0){
			this.app.ut.MensagemAviso("Anexe ao menos um documento para continuar.");
			return;
		}

		TelaPergunta pergunta = new TelaPergunta(app, "Sua solicitação será analisada pela equipe de atendimento e o prazo para retorno é de até 2 dias úteis.\n\nDeseja continuar?");
		pergunta.btnOklistener = (data1, data2) -> EncaminhaSolicitacao();
		pergunta.Show();
	}

	private void EncaminhaSolicitacao() {
		progress2.AtualizaEstagio(0,"Enviando solicitação...");
		gridProgress.setTranslationX(gridParent.getWidth());
		gridProgress.setTranslationY(0);
		gridProgress.setAlpha(1f);
		gridProgress.setVisibility(View.VISIBLE);
		gridProgress.animate().translationX(0F);
		new Thread(() -> {

			// Turns the attachment keys back into file ids; the order follows the HashMap key set.
			ArrayList<Long> listaDocs = new ArrayList<>();
			for (String it: listaImagens.keySet()) {
				listaDocs.add(Utils.AsLong(it));
			}

			// Mode "S" sends the plate, the owner and the document ids.
			final Geral.TRegistraVeiculoResultado ret = this.app.RegistraVeiculo("S",idClienteDMSCadastro, "", this.edtPlaca.getText(), "", 0, 0, 0, "", "", this.app.ut.ToLongArray(listaDocs));

			new Handler(Looper.getMainLooper()).post(() -> {
				if(this.app.ut.IsFinishing()) return;
				if(!telaVisivel) return;

				if(ret.Erro){
					progress2.AtualizaEstagio(2, ret.MensagemErro);
				}else{
					// Unlike the register paths, this path does not call OnCadastrado; the screen
					// only closes after the animation.
					fecharAoEncerrar = true;
					progress2.AtualizaEstagio(1,"Enviado com sucesso!");
				}
			});

		}).start();

	}

	// Fades the overlay over 250 ms and then sets it to GONE. The listener is cleared at the end,
	// so the next slide-in animation on the same view does not hide it again.
	private void EscondeProgresso(){

		gridProgress.animate().alpha(0f).setDuration(250L).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				gridProgress.animate().setListener(null);
				gridProgress.setVisibility(View.GONE);
			}
		});
	}

	public void Show(){
		// Called when the popup is ready: the overlay's top padding is set after layout, once the
		// top panel has a measured height.
		Constantes.OnBtnOk o = (data1, data2) -> {
			criandoTela = false;
			gridProgress.post(() -> {
				gridProgress.setPadding(0, pnlTopo.content.getHeight(), 0, 0);
			});
		};

		inicializacao g = (inicializacao) app.ctx.getApplicationContext();

		popupWindow = new ExtendedPopupWindow(this.app.ctx, this.app.ut, this.content, StatusBarColorStack.DefaultTheme, g.getStatusColor(), false, PopupFadeSpeed.RightBottom, "RegistraVeiculo",o, false);
		// On dismissal the file receiver is unregistered, telaVisivel is cleared so pending
		// results are ignored, and the caller's listener is notified if set.
		popupWindow.OnDismissListener = (data1, data2) -> {

			app.ctx.unregisterReceiver(mMessageFilePick);


			telaVisivel = false;
			app.ut.HideKeyboardFromView(gridParent);
			if(OnDismissListener != null) OnDismissListener.onSelected(data1, data2);
		};

		// The action is prefixed with the app signature, and on Android 13 and later the receiver
		// is registered as not exported, as that API level requires an export flag.
		IntentFilter filtroPdf = new IntentFilter(Aplicacao.getAppSignature(app.ctx) + "onPromptPDFOk");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			app.ctx.registerReceiver(mMessageFilePick, filtroPdf, Context.RECEIVER_NOT_EXPORTED);
		} else {
			app.ctx.registerReceiver(mMessageFilePick, filtroPdf);
		}
	}

	// Relies on Show having created popupWindow first.
	public void RemoverTela(){ popupWindow.Dismiss(); }
}
