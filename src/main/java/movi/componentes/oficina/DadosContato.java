/*
 * Builds one contact card showing name, phone, contact type and registration status, and wires its
 * action areas: edit, profile, chat, call, WhatsApp, and for drivers (type "U") primary/secondary
 * toggling and removal. The chat, driver-toggle and driver-removal actions follow one pattern.
 * Each shows the shared progress view, runs the app call on a new thread and posts the result to
 * the main looper. It then stops if the screen is finishing, and otherwise reports an error or
 * moves on (opening the chat, or notifying the listener for the driver actions). The read-only
 * flag hides the edit label and the profile, chat, WhatsApp and call areas, and makes edit taps do
 * nothing.
 */
package movi.componentes.oficina;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import componentes.R;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.cliente.AtualizaCadastroCliente;
import movi.componentes.telas.TelaPergunta;

public class DadosContato {
    /**
     * Notified after a change. Finalizar is false after an edit and carries the server's
     * FecharTela flag after a driver operation.
     */
    public interface OnAtualizaListener {
        void onUpdated(boolean Finalizar);
    }

    public View content;
    private RelativeLayout gridContent;
    private Aplicacao app;
    /**
     * cliente is shown next to the phone and sent to the edit screen and both driver calls.
     * idCliente keys the profile screen and the new chat.
     */
    private long cliente, idCliente;
    /**
     * principal is the driver's current primary flag and is flipped locally after a successful
     * toggle.
     */
    private boolean principal, somenteLeitura;
    private String telCelular, nome, email, chassi;
    private LinearLayout slWhats, slLigar, slChat, slPerfil, slCondutor, slExcluirCondutor;
    private TextView lblTelefone, lblNome, lblContatoTipo, lblCondutor;
    private ImageView imgStatusCadastro, imgCondutor;

    private int idEmpresa, idEmpresaGrupo;
    /**
     * Progress view passed in by the caller and shown during each background call.
     */
    private View progress;
    /**
     * Written on the worker thread and read in the runnable posted to the main thread.
     */
    private Geral.TChatNovoResultado resultadoChat;
    /**
     * Sent together with chassi and cliente in both driver calls.
     */
    private long clienteProprietario;

    /**
     * Must be set before a driver operation succeeds, since those paths call it without a null
     * check; the edit path does check for null.
     */
    public OnAtualizaListener listener;

    /**
     * idCadastro only decides chat/profile visibility and the name's colour; it is not stored.
     * contatoTipo must be non-null, because equals is called on it.
     */
    public DadosContato(final Aplicacao app, String nome, String telCelular, String email, String contatoTipo, final long cliente, long idCadastro, final long idCliente, boolean principal, RelativeLayout parentLayout,
                        View progress, int idEmpresa, int idEmpresaGrupo, String chassi, long clienteProprietario, boolean somenteLeitura) {
        this.app = app;
        this.cliente = cliente;
        this.idCliente = idCliente;
        this.telCelular = telCelular;
        this.gridContent = parentLayout;
        this.progress = progress;
        this.idEmpresa = idEmpresa;
        this.idEmpresaGrupo = idEmpresaGrupo;

        this.nome = nome;
        this.email = email;
        this.chassi = chassi;
        this.clienteProprietario = clienteProprietario;
        this.principal = principal;
        this.somenteLeitura = somenteLeitura;

        LayoutInflater inflater = ((Activity) app.ctx).getLayoutInflater();
        content = inflater.inflate(R.layout.lay_dados_contato, null);

        imgStatusCadastro = (ImageView) content.findViewById(R.id.imgStatusCadastro);

        lblContatoTipo = (TextView) content.findViewById(R.id.lblContatoTipo);
        lblNome = (TextView) content.findViewById(R.id.lblNome);
        lblTelefone = (TextView) content.findViewById(R.id.lblTelefone);

        slChat = (LinearLayout) content.findViewById(R.id.slChat);
        slWhats = (LinearLayout) content.findViewById(R.id.slWhats);
        slLigar = (LinearLayout) content.findViewById(R.id.slLigar);
        slPerfil = (LinearLayout) content.findViewById(R.id.slPerfil);

        ImageView imgWarning = (ImageView) content.findViewById(R.id.imgWarning);

        slCondutor = (LinearLayout) content.findViewById(R.id.slCondutor);
        imgCondutor = (ImageView) content.findViewById(R.id.imgCondutor);
        lblCondutor = (TextView) content.findViewById(R.id.lblCondutor);

        slExcluirCondutor = (LinearLayout) content.findViewById(R.id.slExcluirCondutor);

        // Removal asks for confirmation first; ExcluiCondutor runs only when the user taps OK.
        slExcluirCondutor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("excluicondutor"))
                    return;

                TelaPergunta pergunta = new TelaPergunta(app, "Excluir o condutor do veículo?");

                pergunta.btnOklistener = new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object obj, String Value) {
                        ExcluiCondutor();
                    }
                };

                pergunta.Show();
            }
        });

        slPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("perfilcliente"))
                    return;

                // With idCliente of 0 or below the tap does nothing. Without the profile
                // permission, a warning appears instead.
                if (idCliente > 0) {
                    if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoVisualizaPerfilCliente, false)) {
                        app.ut.MensagemAviso("Função para visualizar perfil do cliente não liberada.\n- Código Admin: 82");
                        return;
                    }

                    // Starts an activity in another package through an explicit component, passing
                    // ID_CLIENTE, with request code 1004.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName("br.com.movisis.moviadmin", "movi.admin.gerencial.actPerfilCliente"));
                    intent.putExtra("ID_CLIENTE", idCliente);

                    ((Activity) app.ctx).startActivityForResult(intent, 1004);
                }
            }
        });

        slCondutor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("slcondutor"))
                    return;

                String titulo;

                // The question offers the opposite of the driver's current state.
                if (DadosContato.this.principal)
                    titulo = "Marcar como condutor secundário?";
                else
                    titulo = "Marcar como condutor principal?";

                TelaPergunta pergunta = new TelaPergunta(app, titulo);

                pergunta.btnOklistener = new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object obj, String Value) {
                        HandleProcessarCondutor();
                    }
                };

                pergunta.Show();
            }
        });

        View slEditar = (View) content.findViewById(R.id.slEditar);

        slEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("sleditar"))
                    return;

                // Read-only cards ignore edit taps. Otherwise the user also needs the permission
                // to change the customer's registration.
                if (DadosContato.this.somenteLeitura)
                    return;

                if (!app.PermissaoFuncao(Geral.TDicFuncao.FuncaoAlterarCadastroCliente, false)) {
                    app.ut.MensagemAviso("Usuário não possui permissão para esta operação.");
                    return;
                }

                AtualizaCadastroCliente atualizaCliente = new AtualizaCadastroCliente(app, idEmpresaGrupo, cliente, false);

                // The edit screen's update is forwarded as onUpdated(false), so the listener is
                // never asked to close from this path.
                atualizaCliente.listener = new Constantes.DataUpdatedListener() {
                    @Override
                    public void onUpdated() {
                        if (listener != null)
                            listener.onUpdated(false);
                    }
                };

                atualizaCliente.Show(gridContent);
            }
        });

        slChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("slchat"))
                    return;

                TelaPergunta pergunta = new TelaPergunta(app, "Confirma abertura de chat?");

                pergunta.btnOklistener = new Constantes.OnBtnOk() {
                    @Override
                    public void onSelected(Object obj, String Value) {
                        HandleBtnChatOk();
                    }
                };

                pergunta.Show();
            }
        });

        slLigar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("slligar"))
                    return;

                // Both dialing and WhatsApp strip the mask from the stored number first.
                app.ut.Discar(Utils.RemoveMascara(telCelular));
            }
        });

        slWhats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.ValidClick("slwhats"))
                    return;

                app.ut.ChamarWhats(Utils.RemoveMascara(telCelular), "");
            }
        });

        // A positive idCadastro shows chat and profile, with a black name and the OK icon. Zero or
        // less hides them and paints the name dark red with the not-OK icon.
        if (idCadastro > 0) {
            slChat.setVisibility(View.VISIBLE);
            slPerfil.setVisibility(View.VISIBLE);

            lblNome.setTextColor(Color.parseColor("#000000"));
            imgStatusCadastro.setImageResource(R.drawable.ic_mobile2_ok);
        } else {
            slChat.setVisibility(View.GONE);
            slPerfil.setVisibility(View.GONE);

            lblNome.setTextColor(Color.parseColor("#b20000"));
            imgStatusCadastro.setImageResource(R.drawable.ic_mobile2_nok);
        }

        // Codes P, S, E and U set the label text; any other code leaves the layout's default text.
        if (contatoTipo.equals("P"))
            lblContatoTipo.setText("Proprietário");

        if (contatoTipo.equals("S"))
            lblContatoTipo.setText("Sócio");

        if (contatoTipo.equals("E"))
            lblContatoTipo.setText("Empresa");

        // Only drivers get the toggle and removal areas, and their primary/secondary label is set
        // from principal right away.
        if (contatoTipo.equals("U")) {
            slCondutor.setVisibility(View.VISIBLE);
            slExcluirCondutor.setVisibility(View.VISIBLE);
            lblContatoTipo.setText("Condutor");

            AtualizaStatusPrincipal();
        } else {
            slCondutor.setVisibility(View.GONE);
            slExcluirCondutor.setVisibility(View.GONE);
        }

        lblNome.setText(nome);
        // The phone and cliente are joined with " / ", for example a number followed by " / 123".
        lblTelefone.setText(telCelular + " / " + cliente);

        // The warning icon appears for an empty number or any length other than 15 characters,
        // checked on the raw string, since RemoveMascara is applied only when calling.
        if (Utils.StringEmpty(telCelular) || telCelular.length() != 15)
            imgWarning.setVisibility(View.VISIBLE);
        else
            imgWarning.setVisibility(View.GONE);

        // Applied last, so it overrides the chat and profile visibility set from idCadastro above.
        if (somenteLeitura) {
            TextView lblEditar = (TextView) content.findViewById(R.id.lblEditar);
            lblEditar.setVisibility(View.GONE);

            slPerfil.setVisibility(View.GONE);

            slChat.setVisibility(View.GONE);
            slWhats.setVisibility(View.GONE);
            slLigar.setVisibility(View.GONE);
        }
    }

    /**
     * Maps principal to a label and icon: true gives "Principal" with the OK icon, false gives
     * "Secundário" with the not-OK icon.
     */
    private void AtualizaStatusPrincipal() {
        if (principal) {
            lblCondutor.setText("Principal");
            imgCondutor.setImageResource(R.drawable.ic_condutor_ok);
        } else {
            lblCondutor.setText("Secundário");
            imgCondutor.setImageResource(R.drawable.ic_condutor_nok);
        }
    }

    /**
     * Creates a chat through ChatNovo for idEmpresa, the current user and idCliente, then opens
     * the conversation screen with ID_CHAT on success.
     */
    private void HandleBtnChatOk() {
        progress.setVisibility(View.VISIBLE);

        final Handler handlerChat = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {

                resultadoChat = app.ChatNovo(0, idEmpresa, "Passagem Oficina", app.Configuracoes.IdUsuario, 1, 0, idCliente, null, false, 0, "", 0, 0, 0, 0);

                handlerChat.post(new Runnable() {
                    @Override
                    public void run() {

                        // Both checks skip all UI work on an activity that is closing or gone; in
                        // that case the progress view stays visible.
                        if (((Activity) app.ctx).isFinishing())
                            return;

                        if (((Activity) app.ctx).isDestroyed())
                            return;

                        progress.setVisibility(View.GONE);

                        if (resultadoChat.Erro) {
                            app.ut.MensagemAviso(resultadoChat.MensagemErro);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setComponent(new ComponentName("br.com.movisis.moviadmin", "movi.admin.leads.actLeadConversa"));
                            intent.putExtra("ID_CHAT", resultadoChat.IdChat);

                            ((Activity) app.ctx).startActivityForResult(intent, 1004);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Calls IncluiSocioCondutor with "C", "E" and false. The progress view is hidden only on the
     * error path; on success a toast is shown and the listener receives FecharTela.
     */
    private void ExcluiCondutor() {
        progress.setVisibility(View.VISIBLE);

        final Handler handlerCondutor = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {

                final Geral.TIncluiSocioCondutorResultado resultadoCondutor = app.IncluiSocioCondutor("C", "E", clienteProprietario, cliente, chassi, false);

                handlerCondutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing())
                            return;

                        if (resultadoCondutor.Erro) {
                            progress.setVisibility(View.GONE);
                            app.ut.MensagemAviso(resultadoCondutor.MensagemErro);
                        } else {
                            app.ut.MensagemToast("Operação realizada com sucesso.", true);
                            DadosContato.this.listener.onUpdated(resultadoCondutor.FecharTela);
                        }
                    }
                });
            }
        }).start();
    }

    private void HandleProcessarCondutor() {
        progress.setVisibility(View.VISIBLE);

        final Handler handlerCondutor = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Sends the negated flag: for a primary driver (true) it sends false, and on
                // success principal becomes false and the label reads "Secundário".
                final Geral.TIncluiSocioCondutorResultado resultadoCondutor = app.IncluiSocioCondutor("C", "I", clienteProprietario, cliente, chassi, !principal);

                handlerCondutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.ut.IsFinishing())
                            return;

                        progress.setVisibility(View.GONE);

                        if (resultadoCondutor.Erro) {
                            app.ut.MensagemAviso(resultadoCondutor.MensagemErro);
                        } else {
                            // Local state flips only after the server reports no error, so a
                            // failed call leaves the card unchanged.
                            principal = !principal;
                            AtualizaStatusPrincipal();

                            DadosContato.this.listener.onUpdated(resultadoCondutor.FecharTela);
                            app.ut.MensagemToast("Operação realizada com sucesso.", true);
                        }
                    }
                });
            }
        }).start();
    }
}
