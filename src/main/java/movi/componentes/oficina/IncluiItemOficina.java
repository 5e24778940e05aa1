/*
 * Builds a popup screen that searches stock items of type P, S or K, lists the results and adds a
 * chosen item to a request with a quantity and an optional discount. Show wraps the inflated view
 * in an ExtendedPopupWindow, and the search runs BuscaDados on a worker thread that posts its
 * results back to the main thread. Picking a row goes through HandleSelectedItem: it follows a
 * substitute item with a new search, opens DadosKit for kits, or shows the inclusion panel. In
 * that panel AtualizaTotalItem recomputes the totals on each edit and fills the quantity and
 * discount fields that OperacaoPecaServico then sends. selectedItem, tipoItem and operacaook are
 * shared between these steps and between the worker threads and the UI thread.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.radiobutton.MaterialRadioButton;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Utils;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.inicializacao;
import movi.componentes.objetos.ExtendedInput;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.objetos.PanelTopo;

public class IncluiItemOficina {
	public View content;
	/**
	 * Called with empty strings by RemoverTela before the popup closes, whether the close comes
	 * from the back key, the top panel's close button or a finished kit.
	 */
	public Constantes.OnBtnOk OnAtualizaDados;
	private Aplicacao app;
	private ExtendedPopupWindow popupWindow;
	private RecyclerView listView;
	private RecyclerView.LayoutManager mLayoutManager;
	private View progress;
	private LinearLayout llCancel;
	private View panelInclusao;
	private View semRegistros;
	private EditText edtSearch;
	private RadioGroup edtTipo;
	private ExtendedInput edtValDesc, edtPerDesc, edtQuantidade;
	private TextView lblLegendaPreco, lblValorUnitario, lblTotalBruto, lblValorTotal;
	/**
	 * Set from the checked radio index at the start of each search and cleared to "" when a search
	 * fails; row selection is refused while it is empty.
	 */
	private String tipoItem;
	private int empresa, revenda, nroSolicitacao, parcelas;
	private String chassi;
	private long contato;
	private ERPDataTable dtItens;
	private adpIncluiItemOficina adapter;
	/**
	 * Re-entry guard: while true, the two discount watchers return at once, so clearing one field
	 * from the other's watcher does not clear the field being typed in.
	 */
	private boolean operacaook, atualizando = false;
	/**
	 * Written by AtualizaTotalItem and read by OperacaoPecaServico, so the values sent are those
	 * of the last recalculation.
	 */
	private double quantidadeSelecionada, perDesconto, valDesconto;
	private ERPDataTable.ERPDataRow selectedItem;

	public IncluiItemOficina(Aplicacao aplicacao, String tipo, int empresa, int revenda, long contato, int nroSolicitacao, int parcelas, String chassi) {
		app = aplicacao;
		this.empresa = empresa;
		this.revenda = revenda;
		this.contato = contato;
		this.nroSolicitacao = nroSolicitacao;
		this.parcelas = parcelas;
		this.chassi = chassi;

		// The cast requires app.ctx to be an Activity; the view is inflated with no parent and is
		// later hosted by the popup created in Show.
		content = ((Activity) app.ctx).getLayoutInflater().inflate(R.layout.lay_inclui_item_oficina, null);
		content.setFocusableInTouchMode(true);
		content.requestFocus();
		content.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Acts only on key release; the key-down event returns false.
					if(event.getAction() == KeyEvent.ACTION_UP){
						RemoverTela();
						return true;
					}
				}
				return false;
			}
		});

		PanelTopo topo = new PanelTopo(content, "Inclusão de Item", app);
		topo.closeListener = new Constantes.OnBtnCancel() {
			@Override
			public void onSelected(Object control, String message) {
				RemoverTela();
			}
		};


		edtQuantidade = (ExtendedInput) content.findViewById(R.id.edtQuantidade);
		edtQuantidade.entry.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// setText calls in HandleSelectedItem fire this watcher too, so nothing is
				// computed before a row has been chosen.
				if (selectedItem == null) return;

				AtualizaTotalItem();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		edtQuantidade.entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The keyboard Done action confirms the same way as btnConfirmarItem:
					// operation "I", launch number 0 and the row's PRECO as the unit price.
					OperacaoPecaServico("I", 0, selectedItem.AsFloat("PRECO"));
					ret = true;
				}
				return ret;
			}
		});

		lblValorTotal = (TextView) content.findViewById(R.id.lblValorTotal);
		lblValorUnitario = (TextView) content.findViewById(R.id.lblValorUnitario);
		lblTotalBruto = (TextView) content.findViewById(R.id.lblTotalBruto);

		edtSearch = (EditText) content.findViewById(R.id.edtSearch);
		edtSearch.addTextChangedListener(searchWatcher);
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					app.ut.HideKeyboardFromView(v);
					// An empty search is ignored silently; "ab" shows the warning below, while
					// "abc" starts a search.
					if (Utils.StringEmpty(edtSearch.getText().toString())) return true;

					if (edtSearch.getText().toString().length() <= 2) {
						app.ut.MensagemAviso("Preencha uma descrição com, ao menos, 3 dígitos para continuar.");
						return true;
					}

					// Passes 0 as the item argument; HandleSelectedItem passes a substitute item
					// number instead.
					BuscaDados(0);
					ret = true;
				}
				return ret;
			}
		});

		llCancel = (LinearLayout) content.findViewById(R.id.llCancel);
		llCancel.setVisibility(View.GONE);
		llCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!app.ValidClick("llcancel")) return;
				// Clearing the text triggers searchWatcher, which hides this cancel button again.
				edtSearch.setText("");
				app.ut.HideKeyboardFromView(edtSearch);
			}
		});

		edtTipo = (RadioGroup) content.findViewById(R.id.edtTipo);
		((MaterialRadioButton) edtTipo.getChildAt(0)).setChecked(true);
		// The first button is checked by default and S or K then move the check to the second or
		// third button; BuscaDados maps the index back the same way, and any other value leaves P.
		if (tipo.equals("S")) ((MaterialRadioButton) edtTipo.getChildAt(1)).setChecked(true);
		if (tipo.equals("K")) ((MaterialRadioButton) edtTipo.getChildAt(2)).setChecked(true);

		edtValDesc = (ExtendedInput) content.findViewById(R.id.edtValDesc);
		edtValDesc.entry.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (atualizando) return;

				// Typing a value discount clears the percentage field; the flag makes the
				// percentage watcher skip its own clearing and recalculation.
				atualizando = true;
				edtPerDesc.entry.setText("");
				atualizando = false;

				AtualizaTotalItem();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		edtPerDesc = (ExtendedInput) content.findViewById(R.id.edtPerDesc);
		edtPerDesc.entry.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (atualizando) return;

				// Mirror of the value watcher: a typed percentage clears the value field.
				atualizando = true;
				edtValDesc.entry.setText("");
				atualizando = false;

				AtualizaTotalItem();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		lblLegendaPreco = (TextView) content.findViewById(R.id.lblLegendaPreco);

		/* PAINEL INCLUSAO */
		panelInclusao = content.findViewById(R.id.panelInclusao);
		panelInclusao.setVisibility(View.GONE);

		// Tapping the background or the panel title closes the inclusion panel, as the cancel
		// button does.
		content.findViewById(R.id.pnlBackground).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!app.ValidClick("background")) return;
				EscondeInclusao();
			}
		});

		content.findViewById(R.id.panelInclusaoTitulo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!app.ValidClick("background")) return;
				EscondeInclusao();
			}
		});

		content.findViewById(R.id.btnCancelarItem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!app.ValidClick("esconde")) return;
				EscondeInclusao();
			}
		});

		content.findViewById(R.id.btnConfirmarItem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!app.ValidClick("confirmaritem")) return;
				OperacaoPecaServico("I", 0, selectedItem.AsFloat("PRECO"));
			}
		});
		/* PAINEL INCLUSAO */

		progress = content.findViewById(R.id.layProgressOverlay);
		progress.setVisibility(View.GONE);

		semRegistros = content.findViewById(R.id.semRegistros);
		semRegistros.setVisibility(View.GONE);

		listView = (RecyclerView) content.findViewById(R.id.listView);
		// Fixed size lets the RecyclerView skip relayout of itself when the adapter content
		// changes.
		listView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(app.ctx);
		listView.setLayoutManager(mLayoutManager);
	}

	/**
	 * Field initializers run before the constructor body, so this watcher already exists when the
	 * constructor registers it; it shows the cancel button only while the search text is
	 * non-empty.
	 */
	private final TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0)
				llCancel.setVisibility(View.VISIBLE);
			else
				llCancel.setVisibility(View.GONE);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Used after a successful inclusion so the user can search for the next item.
	 */
	private void FocusSearch() {
		edtSearch.setText("");
		app.ut.ShowKeyboardFromView(edtSearch);
	}

	/**
	 * Runs app.OperacaoPecaServico on a new thread behind the progress overlay; the result goes
	 * through the shared operacaook field and is read in the runnable posted to the main thread.
	 */
	private void OperacaoPecaServico(final String operacao, final int nroLancamento, final double valorUnitario) {
		progress.setVisibility(View.VISIBLE);

		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			@Override public void run() {

				String itemEstoque = selectedItem.AsString("ITEM_ESTOQUE");
				// Service rows (TIPO "S") send ITEM_ESTOQUE_PUB; other rows send ITEM_ESTOQUE.
				String modeloVenda = (selectedItem.AsString("TIPO").equals("S")) ? selectedItem.AsString("ITEM_ESTOQUE_PUB") : itemEstoque;

				operacaook = app.OperacaoPecaServico(operacao, tipoItem, empresa, revenda, contato, nroSolicitacao, nroLancamento, modeloVenda, valorUnitario, quantidadeSelecionada, "", "", perDesconto, valDesconto, false, 0, 0, 0, 0);

				handler.post(new Runnable() {
					@Override
					public void run() {
						// When the screen is finishing, the posted UI updates are skipped.
						if (app.ut.IsFinishing()) return;

						progress.setVisibility(View.GONE);

						if (!operacaook) {
							app.ut.MensagemAviso(app.getMensagemErro());
						} else {

							// On success the panel hides and the search clears, but the popup
							// stays open for more items.
							EscondeInclusao();
							FocusSearch();

							tipoItem.equals("K");
						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Gross total is quantity × PRECO; the discount limit comes from PctDescontoPeca, or
	 * PctDescontoServico for service rows. Example: quantity 2, PRECO 50, limit 10: gross 100, and
	 * a 5% discount gives valDesconto 5 and total 95, while 15% exceeds the limit, so the field is
	 * cleared and the total stays 100.
	 */
	private void AtualizaTotalItem() {
		quantidadeSelecionada = app.ut.StrToFloat(edtQuantidade.getText());
		perDesconto = 0;
		valDesconto = 0;
		lblLegendaPreco.setText("");
		double linhaTotal = quantidadeSelecionada * selectedItem.AsFloat("PRECO");
		lblTotalBruto.setText(app.ut.FormatCurrency(linhaTotal));

		double pctDesconto = app.Configuracoes.PctDescontoPeca;
		if (selectedItem.AsString("TIPO").equals("S")) pctDesconto = app.Configuracoes.PctDescontoServico;

		if (!Utils.StringEmpty(edtPerDesc.getText())) {
			try {
				perDesconto = app.ut.StrToFloat(edtPerDesc.getText());
				if (perDesconto > 0) {
					// Percentages of 100 or more are cleared, as are those above the configured
					// limit.
					if (perDesconto < 100) {
						if (perDesconto > pctDesconto) {
							perDesconto = 0;
							edtPerDesc.setText("");
						} else {
							valDesconto = (perDesconto * linhaTotal) / 100.0d;
							lblLegendaPreco.setText("Valor Desconto: " + app.ut.FormatCurrency(valDesconto));
							linhaTotal -= valDesconto;
						}
					} else {
						perDesconto = 0;
						edtPerDesc.setText("");
					}
				}
			} catch (Exception e) { }
		}

		if (!Utils.StringEmpty(edtValDesc.getText())) {
			try {
				valDesconto = app.ut.StrToFloat(edtValDesc.getText());
				if (valDesconto > 0) {
					// The value is checked against the total after any percentage discount.
					// Example: gross 100 and limit 10: a value of 8 is 8%, giving total 92; a
					// value of 20 is 20% and is cleared; a value of 100 or more is cleared as
					// well.
					if (valDesconto < linhaTotal) {
						perDesconto = (valDesconto / linhaTotal) * 100.0d;
						if (perDesconto > pctDesconto) {
							valDesconto = 0;
							perDesconto = 0;
							edtValDesc.setText("");
						} else {
							// The derived percentage is shown with the same currency formatting as
							// the amounts.
							lblLegendaPreco.setText("% Desconto: " + app.ut.FormatCurrency(perDesconto));
							linhaTotal -= valDesconto;
						}
					} else {
						valDesconto = 0;
						edtValDesc.setText("");
					}
				}
			} catch (Exception e) { }
		}

		// The legend is shown only when one of the discounts was accepted.
		if (!Utils.StringEmpty(lblLegendaPreco.getText()))
			lblLegendaPreco.setVisibility(View.VISIBLE);
		else
			lblLegendaPreco.setVisibility(View.GONE);

		lblValorTotal.setText(app.ut.FormatCurrency(linhaTotal));
	}

	/**
	 * Returns at once if the panel is already gone. Otherwise it fades the panel over 250 ms and
	 * then sets it to GONE from a posted runnable after a 250 ms sleep, so the panel leaves the
	 * layout only once the fade has run.
	 */
	private void EscondeInclusao() {
		if (panelInclusao.getVisibility() == View.GONE) return;

		app.ut.HideKeyboardFromView(edtQuantidade.entry);

		final Handler handler = new Handler(Looper.getMainLooper());
		panelInclusao.animate().alpha(0).setDuration(250);

		Thread thread = new Thread(new Runnable() {
			@Override public void run() {
				SystemClock.sleep(250);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (app.ut.IsFinishing()) return;
						panelInclusao.setVisibility(View.GONE);
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Builds a new ERPDataTable on each call. The adapter is created on the first success and
	 * afterwards gets the new table plus notifyDataSetChanged.
	 */
	private void BuscaDados(int itemEstoqueSubstituto) {
		progress.setVisibility(View.VISIBLE);

		final int itemEstoque = itemEstoqueSubstituto;

		final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			@Override public void run() {
				tipoItem = "P";
				// indexOfChild returns -1 when no button is checked, which falls through to "P".
				int idx = edtTipo.indexOfChild(content.findViewById(edtTipo.getCheckedRadioButtonId()));
				if (idx == 1) tipoItem = "S";
				if (idx == 2) tipoItem = "K";

				dtItens = new ERPDataTable(app.ctx, app.Modulo);
				operacaook = app.BuscaPecaServico(dtItens, tipoItem, app.ut.Trim(edtSearch.getText().toString()), empresa, revenda, contato, nroSolicitacao, "", "",itemEstoque, "", "APOLLO");

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (app.ut.IsFinishing()) return;

						progress.setVisibility(View.GONE);

						if (!operacaook) {
							app.ut.MensagemAviso(app.getMensagemErro());
							tipoItem = "";
						} else {
							if (adapter == null) {
								adapter = new adpIncluiItemOficina(app, dtItens);
								adapter.listener = new Constantes.RowSelectedListener() {
									@Override
									public void onRowSelected(ERPDataTable.ERPDataRow row, String message) {
										// tipoItem is empty after a failed search, so rows left
										// from an earlier list cannot be added.
										if (Utils.StringEmpty(tipoItem)) {
											app.ut.MensagemAviso("Realize uma nova consulta para continuar.");
											return;
										}
										HandleSelectedItem(row);
									}
								};
								listView.setAdapter(adapter);
							} else {
								adapter.dt = dtItens;
								adapter.notifyDataSetChanged();
							}

							if (dtItens.Count() > 0) {
								semRegistros.setVisibility(View.GONE);
								mLayoutManager.scrollToPosition(0);

								// A single result is selected automatically; through
								// HandleSelectedItem this can follow a chain of substitute items
								// without user input.
								if (dtItens.Count() == 1) HandleSelectedItem(dtItens.get(0));
							} else
								semRegistros.setVisibility(View.VISIBLE);

						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Stores the row first because every branch below and the later confirmation read
	 * selectedItem.
	 */
	private void HandleSelectedItem(ERPDataTable.ERPDataRow row) {
		selectedItem = row;

		// A row with a substitute triggers a new search by that item number with the search text
		// cleared, so the list is replaced by the substitute's results.
		if (!row.IsNull("ITEM_ESTOQUE_SUBSTITUTO")) {
			edtSearch.setText("");
			BuscaDados(selectedItem.AsInteger("ITEM_ESTOQUE_SUBSTITUTO"));
		} else {

			// Kits are completed in DadosKit; its confirmation also closes this screen through
			// RemoverTela.
			if(tipoItem.equals("K")) {

				DadosKit dadosKit = new DadosKit(app, empresa, revenda, contato, nroSolicitacao, selectedItem.AsString("ITEM_ESTOQUE"), "", 0, parcelas, false, "", chassi);
				dadosKit.listener = new Constantes.OnBtnOk() {
					@Override
					public void onSelected(Object control, String message) {
						RemoverTela();
					}
				};
				dadosKit.Show();

			} else {

				/* MOSTRA PANEL LINHA */
				panelInclusao.setAlpha(0);
				// Starts at alpha 0 and fades in over 250 ms, the same length EscondeInclusao uses
				// to fade out.
				panelInclusao.setVisibility(View.VISIBLE);
				panelInclusao.animate().alpha(1.0f).setDuration(250);

				// Both fields are cleared with the guard set, so their watchers return early
				// instead of clearing each other.
				atualizando = true;
				edtPerDesc.setText("");
				edtValDesc.setText("");
				atualizando = false;

				// The default quantity is "1.00" for P. For S it is DISPONIVEL after
				// FormatCurrency, with "." removed and "," turned to ".", so a formatted
				// "1.234,50" becomes "1234.50". Other types keep the previous text.
				if (tipoItem.equals("P")) edtQuantidade.setText("1.00");
				if (tipoItem.equals("S"))
					edtQuantidade.setText(app.ut.FormatCurrency(selectedItem.AsFloat("DISPONIVEL")).replace(".", "").replace(",", "."));
				// Selecting all lets typing replace the default quantity.
				edtQuantidade.entry.selectAll();

				app.ut.ShowKeyboardFromView(edtQuantidade.entry);

				lblValorUnitario.setText(app.ut.FormatCurrency(selectedItem.AsFloat("PRECO")));
				AtualizaTotalItem();

			}

		}
	}

	/**
	 * Dismisses the popup built in Show, so Show must have run before this.
	 */
	private void RemoverTela() {
		if(OnAtualizaDados != null) OnAtualizaDados.onSelected("", "");
		popupWindow.Dismiss();
	}

	/**
	 * Creates the popup around content and passes a callback that shows the keyboard on the search
	 * field; dismissing the popup hides the soft keyboard.
	 */
	public void Show() {
		Constantes.OnBtnOk onBtnOk = new Constantes.OnBtnOk() {
			public void onSelected(Object control, String message) {
				app.ut.ShowKeyboardFromView(edtSearch);
			}
		};

		// Requires the application object to be an inicializacao, which supplies the status bar
		// color.
		inicializacao is = (inicializacao) app.ctx.getApplicationContext();

		popupWindow = new ExtendedPopupWindow(app.ctx, app.ut, content, StatusBarColorStack.DefaultTheme, is.getStatusColor(), false, PopupFadeSpeed.Fade100, "IncluiItemOficina", onBtnOk, false);
		popupWindow.OnDismissListener = new Constantes.OnBtnOk() {
			@Override
			public void onSelected(Object o, String s) {
				app.ut.HideSoftKeyBoard();
			}
		};
	}
}
