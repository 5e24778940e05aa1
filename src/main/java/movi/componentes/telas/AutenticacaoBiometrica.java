/*
 * Verifies the user with the system biometric prompt and falls back to an app-level password when
 * the device has no biometric hardware. Construction starts the prompt at once. Results arrive
 * later on the main thread through OnAuthResult, with a null first argument and "S" for success or
 * "E" for a failed attempt. With no hardware, the user registers a password in two input boxes
 * when Configuracoes.SenhaDevice is empty, and otherwise types the stored one. The password is
 * kept only as the output of app.ut.CriptografaSenha, and entries are compared in that form.
 */
package movi.componentes.telas;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import componentes.R;

import java.util.concurrent.Executor;

import movi.componentes.Aplicacao;
import movi.componentes.Constantes;
import movi.componentes.Geral;
import movi.componentes.Utils;
import movi.componentes.objetos.InputBox2;

public class AutenticacaoBiometrica {
    private Aplicacao app;
    /**
     * Set by the caller after the constructor. The prompt's callbacks come later and call it
     * without a null check; a failure inside the constructor reports nothing.
     */
    public Constantes.OnBtnOk OnAuthResult;
    private Executor executor;

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    public AutenticacaoBiometrica(Aplicacao a,String titulo,String subTitulo) {
        app=a;
        try {
            app.ut.ToqueFeedback();
            executor = ContextCompat.getMainExecutor(app.ctx);
            // app.ctx must be a FragmentActivity; if the cast fails, the exception lands in the
            // catch below.
            biometricPrompt = new BiometricPrompt((FragmentActivity) app.ctx, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // Only missing hardware triggers the fallback. Other errors, such as the user
                    // cancelling the prompt, report nothing to OnAuthResult.
                    if (errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT) {
                        if (Utils.StringEmpty(app.Configuracoes.SenhaDevice))
                            CadastrarSenha();
                        else
                            SolicitaSenha();
                    }
                }
                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    OnAuthResult.onSelected(null,"S");
                }
                @Override
                public void onAuthenticationFailed() {
                    // The library calls this for each unrecognised attempt while the prompt stays
                    // open, so one session can report "E" several times before a success.
                    super.onAuthenticationFailed();
                    OnAuthResult.onSelected(null,"E");
                }
            });
            // Because device credentials are allowed, the builder needs no negative button text;
            // the system offers its own PIN, pattern or password entry.
            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(titulo)
                .setSubtitle(subTitulo)
                .setAllowedAuthenticators(BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL)
                .build();
            // Callbacks are posted to the main executor and run only after the constructor has
            // returned, which is why OnAuthResult can be assigned after construction.
            biometricPrompt.authenticate(promptInfo);
        } catch (Exception e) {
            // Any exception while building or starting the prompt is caught instead of being
            // thrown. It is reported as a failure only when a listener is already set.
            if (OnAuthResult != null)
                OnAuthResult.onSelected(null,"E");
        }
    }

    private void SolicitaSenha() {
        Geral.TMobInputBox buey=new Geral.TMobInputBox();
        buey.Titulo="Autenticação Necessária";
        buey.Mensagem="Informe sua senha atual";
        buey.TipoSenha=true;
        buey.Length=6;
        buey.EditCaption="Senha Atual";
        buey.IconSourceInt=R.drawable.ic_edit;
        InputBox2 inputBox = new InputBox2(app, buey);
        inputBox.listener=new InputBox2.InputBoxOkListener() {
            @Override
            public void onBtnOk(String texto, double numero) {
                // The typed text goes through CriptografaSenha before the comparison. A wrong
                // password shows a warning and reports nothing, and the box is not opened again.
                if (app.Configuracoes.SenhaDevice.equals(app.ut.CriptografaSenha(texto)))
                    OnAuthResult.onSelected(null,"S");
                else
                    app.ut.MensagemAviso("Senha inválida.");
            }
        };
        inputBox.Show();
    }

    private void CadastrarSenha() {
        Geral.TMobInputBox buey=new Geral.TMobInputBox();
        buey.Titulo="Cadastro de Senha";
        buey.Mensagem="Informe uma nova senha para proteger seus dados pessoais.";
        buey.TipoSenha=true;
        buey.Length=6;
        buey.EditCaption="Nova Senha";
        buey.IconSourceInt=R.drawable.ic_edit;
        InputBox2 inputBox = new InputBox2(app, buey);
        // The confirmation box opens from the OK of the first box and compares its entry against
        // the captured first value.
        inputBox.listener=new InputBox2.InputBoxOkListener() {
            @Override
            public void onBtnOk(String value, double numero) {
                Geral.TMobInputBox buey=new Geral.TMobInputBox();
                buey.Titulo="Confirmar Senha";
                buey.Mensagem="Repita a senha informada.";
                buey.TipoSenha=true;
                buey.Length=6;
                buey.Hint="";
                buey.EditCaption="Confirmar Senha";
                buey.IconSourceInt=R.drawable.ic_edit;
                InputBox2 inputBox = new InputBox2(app, buey);
                inputBox.listener=new InputBox2.InputBoxOkListener() {
                    @Override
                    public void onBtnOk(String confirmacao, double numero) {
                        if (value.equals(confirmacao)) {
                            // Configuration is loaded with CARREGAR before SenhaDevice is set and
                            // then written with GRAVAR. Success is reported before the
                            // confirmation message appears.
                            app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);
                            app.Configuracoes.SenhaDevice=app.ut.CriptografaSenha(confirmacao);
                            app.CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
                            OnAuthResult.onSelected(null,"S");
                            app.ut.MensagemConfirmacao("Senha cadastrada com sucesso.\n\nCaso a senha seja perdida, será necessário reinstalar o aplicativo.");
                        } else
                            app.ut.MensagemAviso("As senhas informadas não coincidem.");
                    }
                };
                inputBox.Show();
            }
        };
        inputBox.Show();
    }
}
