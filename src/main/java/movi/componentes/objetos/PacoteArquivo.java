/*
 * Shows a file package's image gallery as a full-screen overlay inside a given RelativeLayout,
 * loading images and the observation text from the app on background threads. A positive idPacote
 * loads the package at once; otherwise the image import dialog opens, and the package id returned
 * by the first upload triggers the load. Each image is tracked in listaImagens by its file id so a
 * deletion can find and remove its view, and the observation is edited through InputBox2. Worker
 * results are posted to the main looper and dropped if the activity is finishing, while
 * resultado.Editando gates adding, deleting and editing. Show adds the overlay, and RemoverTela
 * reports the package id to OnFecharTela before removing it.
 */
package movi.componentes.objetos;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import componentes.R;

import java.util.HashMap;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;

public class PacoteArquivo {

	public View content;
	private View progress;
	private Aplicacao app;
	private View slAnexos;
	private LinearLayout slImagens;
	private ScrollView scroll;
	private TextView lblObservacao;
	private View llObservacao;
	private RelativeLayout gridParent;
	private long idPacote;
	/**
	 * Stays null until the first BuscaPacote finishes; AtualizaObservacao, HandleObservacao,
	 * AddImagem and HandleImagemApagada dereference it.
	 */
	private Geral.TBuscaPacoteResultado resultado;
	/**
	 * Receives the observation-update reply so that resultado is not replaced by it.
	 */
	private Geral.TBuscaPacoteResultado resultadoTemp;
	private boolean operacaook;
	/**
	 * Keyed by the file id as text, e.g. id 42 is stored under "42".
	 */
	private HashMap<String, ImageEdit> listaImagens = new HashMap<>();
	/**
	 * Set when an upload arrives; the next layout change of slImagens scrolls to the bottom once
	 * and clears it.
	 */
	private boolean atualizarScroll = false;
	private boolean animando = true;
	/**
	 * Receives the package id as a boxed long, or 0 when nothing was kept.
	 */
	public Constantes.DataSelectedObject OnFecharTela;

	public PacoteArquivo(Aplicacao app, RelativeLayout grid, long idPacote, boolean animar) {
		this.app = app;
		gridParent = grid;
		this.idPacote = idPacote;
		this.app.ut.HideSoftKeyBoard();
		content = ((Activity)this.app.ctx).getLayoutInflater().inflate(R.layout.lay_pacote_arquivo, null);
		// Without animation the overlay stays opaque, gets no back-key handler, and the header is
		// hidden below.
		if (animar) {
			content.setAlpha(0);
			content.setFocusableInTouchMode(true);
			content.requestFocus();
			content.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
						RemoverTela();
						return true;
					} else {
						return false;
					}
				}
			});
		}
		slAnexos = content.findViewById(R.id.slAnexos);
		slImagens = content.findViewById(R.id.slImagens);
		scroll = content.findViewById(R.id.scroll);
		lblObservacao = content.findViewById(R.id.lblObservacao);
		llObservacao = content.findViewById(R.id.llobservacao);
		slImagens.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Scrolling to the list's full height reaches its bottom.
				if (PacoteArquivo.this.atualizarScroll) scroll.smoothScrollTo(0, slImagens.getHeight());
				PacoteArquivo.this.atualizarScroll = false;
			}
		});
		final PanelTopo topo = new PanelTopo(content, "Galeria de Imagens", this.app);
		topo.closeListener = new Constantes.OnBtnCancel() {
			@Override
			public void onSelected(Object dataObject, String buttonLabel) {
				RemoverTela();
			}
		};
		progress = content.findViewById(R.id.layProgressOverlay);
		progress.setVisibility(View.GONE);

		content.findViewById(R.id.slImageAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!PacoteArquivo.this.app.ValidClick("imageadd")) return;
				Handle_addImageTapped();
			}
		});
		llObservacao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!PacoteArquivo.this.app.ValidClick("observacao")) return;
				HandleObservacao();
			}
		});
		if (animar) {
			topo.content.setVisibility(View.VISIBLE);
		} else {
			topo.content.setVisibility(View.GONE);
		}
		// With no package yet, the observation row is hidden and the import dialog opens straight
		// away.
		if (this.idPacote > 0) {
			BuscaPacote();
		} else {
			llObservacao.setVisibility(View.GONE);
			Handle_addImageTapped();
		}
	}

	private void Handle_addImageTapped() {
		// No loaded package still allows adding; a loaded package that is not being edited
		// refuses.
		if (resultado!=null && !resultado.Editando) {
			app.ut.MensagemAviso("Não é possível editar as informações.");
			return;
		}
		ImportaImagem dlg = new ImportaImagem(app, false, "D", true, resultado != null ? resultado.IdPacote : 0, Geral.TEnviaArquivoTabela.NENHUMA, Geral.TEnviaArquivoColuna.NENHUM, 0, true, false, false);
		dlg.OnUploaded = new Constantes.OnFileUploaded() {
			@Override
			public void Data(long idArquivo, long idPacote, String localArquivo, Uri urlLocal) {
				atualizarScroll = true;
				// On the first upload no package is loaded, so the returned id is stored and the
				// whole package is fetched, which adds the image; later uploads add just the new
				// image.
				if (PacoteArquivo.this.resultado == null) {
					PacoteArquivo.this.idPacote = idPacote;
					BuscaPacote();
				} else {
					AddImagem(idArquivo, localArquivo);
				}
			}
		};
		dlg.Show();
	}

	private void BuscaPacote() {
		progress.setVisibility(View.VISIBLE);
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Assigned on the worker thread and then read in the runnable posted to the main
				// thread.
				resultado = app.BuscaPacote("C", PacoteArquivo.this.idPacote, "");
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Skips touching views once the activity is finishing.
						if (app.ut.IsFinishing()) return;
						progress.setVisibility(View.GONE);
						if (resultado.Erro) {
							app.ut.MensagemAviso(resultado.MensagemErro);
							return;
						}
						AtualizaObservacao();
						// Arquivos may be null, which means no images to add.
						if (resultado.Arquivos!=null) {
							for (Geral.TBuscaPacoteResultadoItem item : resultado.Arquivos) {
								AddImagem(item.Id, item.ArquivoUrl);
							}
						}
					}
				});
			}
		});
		t.start();
	}

	private void AtualizaObservacao() {
		llObservacao.setVisibility(View.VISIBLE);
		// A present observation shows in white; otherwise a grey prompt appears while editing, or
		// blank text when read-only.
		if (!Utils.StringEmpty(resultado.Observacao)) {
			lblObservacao.setText(resultado.Observacao);
			lblObservacao.setTextColor(Color.WHITE);
		} else {
			if (resultado.Editando) {
				lblObservacao.setText("Toque para incluir uma observação");
			} else {
				lblObservacao.setText("");
			}
			lblObservacao.setTextColor(Color.LTGRAY);
		}
		// The add-image area is shown only while the package is editable.
		if (resultado.Editando) {
			slAnexos.setVisibility(View.VISIBLE);
		} else {
			slAnexos.setVisibility(View.GONE);
		}
	}

	private void HandleObservacao() {
		if (!resultado.Editando) return;
		Geral.TMobInputBox input = new Geral.TMobInputBox();
		input.Titulo = "Atualizar Descrição";
		input.Mensagem = "Insira a observação desejada";
		input.TipoString = true;
		// PermiteNulo lets the user clear the observation; TipoString makes InputBox2 uppercase
		// the text through its AllCaps filter.
		input.PermiteNulo = true;
		input.TextoOriginal = resultado.Observacao;
		input.EditCaption = "Observação";
		input.IconSourceInt = R.drawable.ic_edit;
		InputBox2 box = new InputBox2(app, input);
		box.listener = new InputBox2.InputBoxOkListener() {
			@Override
			public void onBtnOk(String text, double number) {
				HandleAtualizaOk(text);
			}
		};
		box.Show();
	}

	private void HandleAtualizaOk(final String observacao) {
		progress.setVisibility(View.VISIBLE);
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends the new text with the "O" request; on success only the local copy and the
				// label are updated, with no reload.
				resultadoTemp = app.BuscaPacote("O", PacoteArquivo.this.resultado.IdPacote, observacao);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (app.ut.IsFinishing()) return;
						progress.setVisibility(View.GONE);
						if (resultadoTemp.Erro) {
							app.ut.MensagemAviso(resultadoTemp.MensagemErro);
						} else {
							resultado.Observacao = observacao;
							AtualizaObservacao();
						}
					}
				});
			}
		});
		t.start();
	}

	private void AddImagem(long idArquivo, String url) {
		// Reads resultado.Editando, so this runs only after a package has loaded.
		final ImageEdit image = new ImageEdit(app, url, idArquivo, slImagens, true, resultado.Editando, 1);
		image.listener = new ImageEdit.ImageDeleteListner() {
			@Override
			public void onDeletaImagem(long idArquivo) {
				HandleImagemApagada(idArquivo);
			}
		};
		listaImagens.put("" + idArquivo, image);
	}

	private void HandleImagemApagada(final long idArquivo) {
		if (!resultado.Editando) return;
		progress.setVisibility(View.VISIBLE);
		// Reset before the worker stores the result of the "E" operation for the posted runnable
		// to read.
		operacaook = false;
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				operacaook = app.OperacaoImagem(new long[]{idArquivo}, "E");
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (app.ut.IsFinishing()) return;
						progress.setVisibility(View.GONE);
						if (!operacaook) {
							app.ut.MensagemAviso(app.getMensagemErro());
							return;
						}
						// Finds the image by the same string key used in AddImagem, then removes
						// its view from slImagens and its entry from the map.
						ImageEdit edit = listaImagens.get("" + idArquivo);
						View view = edit.view;
						slImagens.removeView(view);
						listaImagens.remove("" + idArquivo);
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Reports the loaded package id only when at least one image is still tracked, else 0, then
	 * fades out for 100 ms and detaches content when the fade ends.
	 */
	private void RemoverTela() {
		if (OnFecharTela != null) {
			long idPacote = 0;
			if (listaImagens.size() > 0) {
				if (resultado != null) idPacote = resultado.IdPacote;
			}
			OnFecharTela.onSelected(idPacote, "");
		}
		content.animate().alpha(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				gridParent.removeView(content);
			}
		});
	}

	/**
	 * Adds content to fill the grid and fades it to full opacity; when built without animation it
	 * is already opaque, so the fade has no visible effect.
	 */
	public void Show() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		gridParent.addView(content, params);
		content.animate().alpha(1).setDuration(100).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				animando = false;
			}
		});
	}

}
