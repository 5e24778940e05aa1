package movi.componentes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.app.NotificationManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import componentes.R;
import movi.componentes.bdconcessionaria.DataBase;
import movi.componentes.bdutils.DBLocalOperacoes;
import movi.componentes.bdutils.ERPDataTable;
import movi.componentes.classes.PopupFadeSpeed;
import movi.componentes.classes.StatusBarColorStack;
import movi.componentes.objetos.ExtendedPopupWindow;
import movi.componentes.telas.PoliticaPrivacidade;

/**
 * The session and the web service, as each screen sees them: created by every screen with its
 * own context, it loads the saved session (Configuracoes), talks to the dealer's web service and
 * keeps the error text of the last failed call for getMensagemErro.
 *
 * The web service: each command is an HTTP POST of the command's Geral request type as JSON
 * (UTF-8, dates as Utils.FORMATO_DATA_JSON) to Comandos/&lt;Command&gt;.ashx, answered with the
 * command's Geral result type as JSON. The login goes to Constantes.URL_LOGIN under the base
 * address; the other commands go under the UrlServicos that the login returns. The base address
 * is Constantes.URL_BASE unless the setting URL_BASE (preferences PREFERENCIAS) names another.
 */
public class Aplicacao {
    public static final String PREFERENCIAS = "movi_config";
    public static final String CHAVE_URL_BASE = "URL_BASE";
    /** The app store's address (Utils.GetStoreAppVersion), when not Google Play's. */
    public static final String CHAVE_URL_LOJA = "URL_LOJA";
    private static final String CHAVE_CONFIGURACOES = "CONFIGURACOES";
    /**
     * The login domain of this app: it names the local database.
     */
    private static final String DOMINIO_LOGIN = "moviadmin";
    /**
     * The local tables the login's DtConfig carries, in this order.
     */
    private static final String[] TABELAS_LOGIN = {"GER_EMPRESA", "GER_USUARIO", "GER_MOTIVO", "ATE_PROVIDENCIA_TIPO"};
    /**
     * The local tables that AtualizaDadosGeraisConcessionaria replaces, in the order of the
     * service's tables: what the customer's profile shows.
     */
    private static final String[] TABELAS_DADOS_GERAIS = {"FAT_CLIENTE", "FAT_CATEGORIA_CLIENTE", "GER_EMPRESA"};
    private static final int TEMPO_CLIQUE_PADRAO = 1000;
    private static final int TEMPO_CONEXAO = 30000;

    public Context ctx;
    public Utils ut;
    public Geral.TModuloApp Modulo;
    public Geral.TConfigMobile Configuracoes;
    public Geral.TConfigApp configApp;
    public int EmpresaDMSPreferencia, RevendaDMSPreferencia;

    private String mensagemErro = "";
    private final HashMap<String, Long> ultimosCliques = new HashMap<>();

    public Aplicacao(Context context, Geral.TModuloApp modulo) {
        ctx = context;
        Modulo = modulo;
        ut = new Utils(context);
        configApp = new Geral.TConfigApp();
        configApp.DominioLogin = DOMINIO_LOGIN;
        configApp.NomeAplicativo = context.getString(R.string.app_name);
        CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);
        configApp.DominioIdEmpresaGrupo = Configuracoes.IdEmpresaGrupo;
    }

    /**
     * The prefix of this app's broadcast actions, so that they reach only its own receivers.
     */
    public static String getAppSignature(Context ctx) {
        return ctx.getPackageName() + ".";
    }

    public String getMensagemErro() {
        return mensagemErro;
    }

    public void setMensagemErro(String mensagemErro) {
        this.mensagemErro = mensagemErro;
    }

    // ---------------------------------------------------------------- clicks

    public boolean ValidClick() {
        return ValidClick("", TEMPO_CLIQUE_PADRAO);
    }

    public boolean ValidClick(String chave) {
        return ValidClick(chave, TEMPO_CLIQUE_PADRAO);
    }

    /**
     * False when the same control (key) was accepted less than intervalo ms ago on this screen,
     * so a double tap acts once.
     */
    public boolean ValidClick(String chave, int intervalo) {
        long agora = SystemClock.elapsedRealtime();
        Long ultimo = ultimosCliques.get(chave);
        if (ultimo != null && agora >= ultimo && agora - ultimo < intervalo) return false;
        ultimosCliques.put(chave, agora);
        return true;
    }

    // ---------------------------------------------------------------- session

    /**
     * Whether a session is saved now: reloads Configuracoes, since another screen's Aplicacao may
     * have logged in or out since this one loaded it.
     */
    public boolean Conectado() {
        CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);
        return !Utils.StringEmpty(Configuracoes.SessionId);
    }

    /**
     * Loads the saved session into Configuracoes (a new, empty one when none was saved) or saves
     * Configuracoes as it is now.
     */
    public void CarregaGravaConfiguracoes(Geral.TTipoConfiguracao tipo) {
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        if (tipo == Geral.TTipoConfiguracao.GRAVAR) {
            pref.edit().putString(CHAVE_CONFIGURACOES, ut.ToJson(Configuracoes)).commit();
            return;
        }
        String json = pref.getString(CHAVE_CONFIGURACOES, null);
        Configuracoes = json == null ? null : ut.FromJson(json, Geral.TConfigMobile.class);
        if (Configuracoes == null) Configuracoes = new Geral.TConfigMobile();
    }

    /**
     * Before a new login: forgets the previous session's error and the screens' saved choices,
     * which belong to the user who was connected.
     */
    public void LimpaDefault() {
        mensagemErro = "";
        BancoLocal().delete("GER_DEFAULT", null, null);
    }

    /**
     * Forgets the session (its ids and tokens) and keeps the user, password and push token, so
     * that EfetuaLogin("", "", "") connects again.
     */
    public void LimpaLogin() {
        Configuracoes.SessionId = "";
        Configuracoes.AccessToken = "";
        Configuracoes.TempTokenGerado4 = false;
        CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
    }

    public boolean EfetuaLogin(String usuario, String senha, String tempToken) {
        return EfetuaLogin(usuario, senha, tempToken, false);
    }

    /**
     * Logs in with the user and the password hash (Utils.CriptografaSenha); empty ones mean the
     * saved user and password. On success the session and the user's configuration are saved in
     * Configuracoes. fecharAoConectar closes the session that is open before the new one starts.
     */
    public boolean EfetuaLogin(String usuario, String senha, String tempToken, boolean fecharAoConectar) {
        if (Utils.StringEmpty(usuario)) {
            usuario = Configuracoes.Login;
            senha = Configuracoes.Senha;
        }
        if (fecharAoConectar && Conectado()) FecharSessao(true, true);

        Geral.TLogin login = new Geral.TLogin();
        login.Login = usuario;
        login.Senha = senha;
        login.TempToken = tempToken;
        login.RefreshToken = Configuracoes.RefreshToken;
        login.TokenID = Configuracoes.TokenId;
        login.LoginApp = true;
        login.VersaoPrograma = Constantes.VERSAO_APP;
        login.VersaoApp = VersaoApp();
        login.Programa = configApp.NomeAplicativo;
        login.SistemaOperacional = "Android " + Build.VERSION.RELEASE;
        login.DeviceName = Build.MANUFACTURER + " " + Build.MODEL;
        login.FusoHorarioLocal = TimeZone.getDefault().getID();
        login.IdEmpresaGrupo = Configuracoes.IdEmpresaGrupo;

        Geral.TResultadoLogin resultado = Executa(Constantes.URL_LOGIN, login, Geral.TResultadoLogin.class);
        if (resultado == null) return false;
        if (resultado.Erro || !resultado.LoginAutorizado) {
            mensagemErro = Utils.StringEmpty(resultado.MensagemErro) ? "Usuário ou senha inválidos." : resultado.MensagemErro;
            return false;
        }

        Geral.TConfigMobile config = new Geral.TConfigMobile();
        CopiaCampos(resultado, config);
        config.Login = usuario;
        config.Senha = senha;
        config.TokenId = Configuracoes.TokenId;
        config.VersaoApp = login.VersaoApp;
        Configuracoes = config;
        configApp.DominioIdEmpresaGrupo = config.IdEmpresaGrupo;
        CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
        GravaTabelasLocais(resultado.DtConfig);
        return true;
    }

    /**
     * Replaces the local tables (TABELAS_LOGIN) with the ones the login returned.
     */
    private void GravaTabelasLocais(Geral.TDataTable dados) {
        if (dados == null || dados.GrupoCampos == null) return;
        SQLiteDatabase db = BancoLocal();
        DBLocalOperacoes op = new DBLocalOperacoes(db);
        for (int i = 0; i < TABELAS_LOGIN.length && i < dados.GrupoCampos.length; i++) {
            ERPDataTable dt = new ERPDataTable(ctx, Modulo);
            ut.AlimentaDataTable(dt, dados.GrupoCampos[i], dados.ListaDados[i]);
            db.delete(TABELAS_LOGIN[i], null, null);
            for (int r = 0; r < dt.Count(); r++)
                op.Insert(dt.get(r), dados.GrupoCampos[i].Colunas, TABELAS_LOGIN[i], ctx);
        }
    }

    /**
     * Closes the session on the web service. manterToken keeps this device's push token
     * registered for the user; limparSessao also forgets the session here.
     */
    public void FecharSessao(boolean manterToken, boolean limparSessao) {
        Geral.TFechaSessao fecha = new Geral.TFechaSessao();
        fecha.SessionId = Configuracoes.SessionId;
        fecha.IdUsuario = Configuracoes.IdUsuario;
        fecha.TokenId = Configuracoes.TokenId;
        fecha.ManterToken = manterToken;
        if (!Utils.StringEmpty(fecha.SessionId)) {
            Geral.TFechaSessaoResultado resultado = Executa("FechaSessao", fecha, Geral.TFechaSessaoResultado.class);
            if (resultado != null && !Utils.StringEmpty(resultado.RefreshToken))
                Configuracoes.RefreshToken = resultado.RefreshToken;
        }
        if (limparSessao) LimpaLogin();
    }

    /**
     * Whether the connected user may use this function. menu: only when the function is also
     * given to the user as a menu.
     */
    public boolean PermissaoFuncao(Geral.TDicFuncao funcao, boolean menu) {
        if (Configuracoes.FuncoesUsuario == null) return false;
        for (Geral.TFuncao f : Configuracoes.FuncoesUsuario) {
            if (f.Funcao == funcao.ordinal() && (!menu || f.Menu)) return true;
        }
        return false;
    }

    /**
     * The store of the user's preference (else the default one, else the first) as its DMS
     * company and dealer codes.
     */
    public void CarregaEmpresaRevendaPreferencia() {
        Geral.TFilial escolhida = null;
        if (Configuracoes.Filiais != null) {
            for (Geral.TFilial f : Configuracoes.Filiais) {
                if (f.IdEmpresa == Configuracoes.IdEmpresaPreferencia) escolhida = f;
                else if (escolhida == null && f.EmpresaPadrao) escolhida = f;
            }
            if (escolhida == null && Configuracoes.Filiais.length > 0) escolhida = Configuracoes.Filiais[0];
        }
        EmpresaDMSPreferencia = escolhida == null ? 0 : escolhida.EmpresaDMS;
        RevendaDMSPreferencia = escolhida == null ? 0 : escolhida.RevendaDMS;
    }

    /**
     * Sends the user's changed settings (parametros, null for none) and fills dt with the user's
     * record as the service keeps it (the local GER_USUARIO's columns).
     */
    public boolean SincronizaUsuario(ERPDataTable dt, Geral.TParametro[] parametros) {
        Geral.TSincronizaUsuario req = new Geral.TSincronizaUsuario();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Versao = Constantes.VERSAO_APP;
        req.Atualizacao = parametros;
        Geral.TSincronizaUsuarioResultado res = ExecutaResultado("SincronizaUsuario", req, Geral.TSincronizaUsuarioResultado.class);
        return !res.Erro && BuscaDadosFinaliza(res.Cadastro.GrupoCampos, new ERPDataTable[]{dt}, res.Cadastro.ListaDados);
    }

    /**
     * Changes the password (both as Utils.CriptografaSenha makes them); the new one is kept for
     * the next automatic login.
     */
    public boolean AlteraSenha(String senhaAtual, String novaSenha, String login, String novoLogin, long idUsuario) {
        Geral.TAlteraSenha req = new Geral.TAlteraSenha();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdUsuarioAlterar = idUsuario;
        req.SenhaAtual = senhaAtual;
        req.NovaSenha = novaSenha;
        req.NovoLogin = Utils.StringEmpty(novoLogin) ? login : novoLogin;
        if (ExecutaResultado("AlteraSenha", req, Geral.TResposta.class).Erro) return false;
        if (idUsuario == Configuracoes.IdUsuario) {
            Configuracoes.Senha = novaSenha;
            Configuracoes.Login = req.NovoLogin;
            CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
        }
        return true;
    }

    /**
     * Has the service bring the app's vehicle stock of these stores (ids, comma separated) up to
     * date with the dealer system.
     */
    public boolean AtualizaEstoqueVeiculo(String listaEmpresas) {
        Geral.TAtualizaEstoqueVeiculo req = new Geral.TAtualizaEstoqueVeiculo();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.ListaEmpresas = listaEmpresas;
        return !ExecutaResultado("AtualizaEstoqueVeiculo", req, Geral.TResposta.class).Erro;
    }

    // ---------------------------------------------------------------- fonts

    public void FonteNormal(TextView lbl, int tamanho) {
        AplicaFonte(lbl, tamanho, R.string.NOME_FONTE_NORMAL, R.string.AJUSTE_FONTE_NORMAL);
    }

    public void FonteBold(TextView lbl, int tamanho) {
        AplicaFonte(lbl, tamanho, R.string.NOME_FONTE_BOLD, R.string.AJUSTE_FONTE_BOLD);
    }

    private void AplicaFonte(TextView lbl, int tamanho, int idNome, int idAjuste) {
        int idFonte = ctx.getResources().getIdentifier(ctx.getString(idNome), "font", ctx.getPackageName());
        lbl.setTypeface(ResourcesCompat.getFont(ctx, idFonte));
        lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamanho + Integer.parseInt(ctx.getString(idAjuste)));
    }

    // ---------------------------------------------------------------- screen settings

    /**
     * Saves the state of a screen's controls (radio choice, check, label text), in the order
     * given, under the screen's name.
     */
    public void GravaConfiguracoes(String nomeTela, ArrayList<Object> controles) {
        ArrayList<String> valores = new ArrayList<>();
        for (Object c : controles) {
            if (c instanceof RadioGroup) {
                RadioGroup rg = (RadioGroup) c;
                valores.add(String.valueOf(rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()))));
            } else if (c instanceof CompoundButton) {
                valores.add(String.valueOf(((CompoundButton) c).isChecked()));
            } else if (c instanceof TextView) {
                valores.add(((TextView) c).getText().toString());
            } else {
                valores.add("");
            }
        }
        SQLiteDatabase db = BancoLocal();
        db.delete("GER_DEFAULT", "NOME_TELA = ?", new String[]{nomeTela});
        ContentValues cv = new ContentValues();
        cv.put("NOME_TELA", nomeTela);
        cv.put("DTA_CONFIGURACAO", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        cv.put("CONFIGURACAO", ut.ToJson(valores));
        db.insert("GER_DEFAULT", null, cv);
    }

    /**
     * Puts back what GravaConfiguracoes saved for the screen. False when nothing was saved for it
     * or it was saved for another set of controls, and then the controls are left as they are.
     */
    public boolean CarregaConfiguracoes(String nomeTela, ArrayList<Object> controles) {
        String json = null;
        android.database.Cursor cursor = BancoLocal().rawQuery("select CONFIGURACAO from GER_DEFAULT where NOME_TELA = ?", new String[]{nomeTela});
        if (cursor.moveToFirst()) json = cursor.getString(0);
        cursor.close();
        if (json == null) return false;
        ArrayList<String> valores = new com.google.gson.Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
        if (valores == null || valores.size() != controles.size()) return false;
        for (int i = 0; i < controles.size(); i++) {
            Object c = controles.get(i);
            String v = valores.get(i);
            if (c instanceof RadioGroup) {
                int indice = Integer.parseInt(v);
                RadioGroup rg = (RadioGroup) c;
                if (indice >= 0 && indice < rg.getChildCount() && rg.getChildAt(indice) instanceof RadioButton)
                    ((RadioButton) rg.getChildAt(indice)).setChecked(true);
            } else if (c instanceof CompoundButton) {
                ((CompoundButton) c).setChecked(Boolean.parseBoolean(v));
            } else if (c instanceof TextView) {
                ((TextView) c).setText(v);
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- web service

    /**
     * The address the web service is reached at: the setting URL_BASE, else Constantes.URL_BASE.
     */
    public String UrlBase() {
        String url = ctx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE).getString(CHAVE_URL_BASE, Constantes.URL_BASE);
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The one place that calls the web service: posts the request as JSON and reads the result
     * type. The login goes to its own path under the base address; a command goes to
     * Comandos/&lt;comando&gt;.ashx under the session's UrlServicos (the base address before a
     * login). Null when the service could not be reached or answered no result, with the reason
     * in getMensagemErro.
     */
    protected <T> T Executa(String comando, Object requisicao, Class<T> tipoResultado) {
        String url;
        if (comando.equals(Constantes.URL_LOGIN)) {
            url = UrlBase() + comando;
        } else {
            String base = Utils.StringEmpty(Configuracoes.UrlServicos) ? UrlBase() : Configuracoes.UrlServicos;
            url = (base.endsWith("/") ? base : base + "/") + "Comandos/" + comando + ".ashx";
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TEMPO_CONEXAO);
            con.setReadTimeout(TEMPO_CONEXAO);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!Utils.StringEmpty(Configuracoes.AccessToken))
                con.setRequestProperty("Authorization", "Bearer " + Configuracoes.AccessToken);
            try (OutputStream os = con.getOutputStream()) {
                os.write(ut.ToJson(requisicao).getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            InputStream is = status < 400 ? con.getInputStream() : con.getErrorStream();
            String resposta = is == null ? "" : LeTexto(is);
            T resultado = Utils.StringEmpty(resposta) ? null : ut.FromJson(resposta, tipoResultado);
            if (resultado == null) mensagemErro = "O serviço não respondeu à solicitação (" + status + ").";
            return resultado;
        } catch (Exception e) {
            mensagemErro = Constantes.MENSAGEM_INTERNET_INDISPONIVEL;
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Executa for the calls that hand their result to the screen: never null; when the service
     * gave none, a result with Erro and MensagemErro set.
     */
    protected <T> T ExecutaResultado(String comando, Object requisicao, Class<T> tipoResultado) {
        T resultado = Executa(comando, requisicao, tipoResultado);
        if (resultado != null) {
            try {
                if (tipoResultado.getField("Erro").getBoolean(resultado))
                    mensagemErro = (String) tipoResultado.getField("MensagemErro").get(resultado);
            } catch (ReflectiveOperationException ignored) {
            }
            return resultado;
        }
        try {
            resultado = tipoResultado.getConstructor().newInstance();
            tipoResultado.getField("Erro").setBoolean(resultado, true);
            tipoResultado.getField("MensagemErro").set(resultado, mensagemErro);
            return resultado;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A call that fills tables: false with the reason in getMensagemErro when the service failed
     * or refused, else the tables filled from its TRetornoDados.
     */
    private boolean ExecutaTabelas(String comando, Object requisicao, ERPDataTable... tabelas) {
        Geral.TRetornoDados resultado = ExecutaResultado(comando, requisicao, Geral.TRetornoDados.class);
        if (resultado.Erro) return false;
        // A screen may hand the same table again on each refresh: it gets the new rows only.
        for (ERPDataTable t : tabelas) t.Clear();
        return BuscaDadosFinaliza(resultado.GrupoCampos, tabelas, resultado.ListaDados);
    }

    /**
     * The check-ins of a vehicle record (idFicha) or of a customer's vehicles (cliente), with the
     * status and types given ("" for any), into dt.
     */
    public boolean BuscaCheckin(ERPDataTable dt, long cliente, long idFicha, String status, String tipos) {
        Geral.TBuscaCheckin req = new Geral.TBuscaCheckin();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresaGrupo = Configuracoes.IdEmpresaGrupo;
        req.Cliente = cliente;
        req.IdFicha = idFicha;
        req.Status = status;
        req.Tipos = tipos;
        return ExecutaTabelas("BuscaCheckin", req, dt);
    }

    /**
     * Makes the store the customer's store of preference; kept in Configuracoes too.
     */
    public boolean AtualizaLojaPreferencia(int idEmpresa) {
        Geral.TAtualizaLojaPreferencia req = new Geral.TAtualizaLojaPreferencia();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresa = idEmpresa;
        if (ExecutaResultado("AtualizaLojaPreferencia", req, Geral.TResposta.class).Erro) return false;
        Configuracoes.IdEmpresaPreferencia = idEmpresa;
        CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
        return true;
    }

    /**
     * The customer's card of a loyalty programme.
     */
    public Geral.TBuscaCartaoFidelidadeResultado BuscaCartaoFidelidade(int idFidelidade) {
        Geral.TBuscaCartaoFidelidade req = new Geral.TBuscaCartaoFidelidade();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdFidelidade = idFidelidade;
        return ExecutaResultado("BuscaCartaoFidelidade", req, Geral.TBuscaCartaoFidelidadeResultado.class);
    }

    /**
     * Fills each table with the web service's table of the same position.
     */
    public boolean BuscaDadosFinaliza(Geral.TGrupoCampos[] grupos, ERPDataTable[] tabelas, String[] dados) {
        if (grupos == null || dados == null || grupos.length < tabelas.length || dados.length < tabelas.length) {
            mensagemErro = "O serviço não devolveu os dados esperados.";
            return false;
        }
        for (int i = 0; i < tabelas.length; i++) ut.AlimentaDataTable(tabelas[i], grupos[i], dados[i]);
        return true;
    }

    /**
     * One of the service's auxiliary lists (its number: codigo) with its parameters.
     */
    public boolean BuscaDadosAuxiliares(ERPDataTable dt, int codigo, Geral.TParametro[] parametros) {
        Geral.TBuscaDadosAuxiliares req = new Geral.TBuscaDadosAuxiliares();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Codigo = codigo;
        req.Parametros = parametros;
        return ExecutaTabelas("BuscaDadosAuxiliares", req, dt);
    }

    /**
     * The consultants of a store and their free times on a day, for the services chosen in the
     * new appointment (inicializacao.getCardapioAgendamento).
     */
    public Geral.TBuscaAgendamentosDMSResultado BuscaAgendamentosDMS(int idEmpresa, Date data, boolean mostraPlaca, long idFicha,
                                                                     boolean mostrarTodosConsultores, long contatoReagendar, boolean clienteAguardaConcessionaria) {
        Geral.TBuscaAgendamentosDMS req = new Geral.TBuscaAgendamentosDMS();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresa = idEmpresa;
        req.DataStr = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(data);
        req.MostraPlaca = mostraPlaca;
        req.IdFicha = idFicha;
        req.MostrarTodosConsultores = mostrarTodosConsultores;
        req.ContatoReagendar = contatoReagendar;
        req.ClienteAguardaConcessionaria = clienteAguardaConcessionaria;
        ArrayList<Geral.TSolicitacao> cardapio = ((inicializacao) ctx.getApplicationContext()).getCardapioAgendamento();
        if (cardapio != null) req.Solicitacoes2 = cardapio.toArray(new Geral.TSolicitacao[0]);
        return ExecutaResultado("BuscaAgendamentosDMS", req, Geral.TBuscaAgendamentosDMSResultado.class);
    }

    // ---------------------------------------------------------------- files

    /**
     * Uploads a file (its bytes in Base64) to the service's storage. gerarPacote puts it in a new
     * package when idPacote is 0 (else in that package); tabela, coluna and idRegistro name the
     * record whose column takes the new file's id.
     */
    public Geral.TEnviaArquivoResultado EnviaArquivo(String base64, long idPacote, int idEmpresaGrupo, String mimeType, String nomeArquivo, String tipo,
                                                     boolean gerarPacote, Geral.TEnviaArquivoTabela tabela, Geral.TEnviaArquivoColuna coluna, long idRegistro, boolean excluir) {
        Geral.TEnviaArquivo req = new Geral.TEnviaArquivo();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Binary = base64;
        req.IdArquivoPacote = idPacote;
        req.IdEmpresaGrupo = idEmpresaGrupo;
        req.MimeType = mimeType;
        req.NomeArquivo = nomeArquivo;
        req.Tipo = tipo;
        req.GerarPacote = gerarPacote;
        req.Operacao.Tabela = tabela;
        req.Operacao.Coluna = coluna;
        req.Operacao.IdRegistro = idRegistro;
        req.Operacao.Excluir = excluir;
        return ExecutaResultado("EnviaArquivo", req, Geral.TEnviaArquivoResultado.class);
    }

    /**
     * Downloads the address into the app's cache under the given name; ArquivoUrl is then the
     * local file's path.
     */
    public Geral.TEnviaArquivoResultado DownloadFile(String url, String nomeArquivo) {
        Geral.TEnviaArquivoResultado res = new Geral.TEnviaArquivoResultado();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TEMPO_CONEXAO);
            con.setReadTimeout(TEMPO_CONEXAO);
            if (con.getResponseCode() >= 400) throw new java.io.IOException("HTTP " + con.getResponseCode());
            File destino = new File(ctx.getCacheDir(), new File(nomeArquivo).getName());
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(destino)) {
                byte[] buffer = new byte[8192];
                int lidos;
                while ((lidos = in.read(buffer)) > 0) out.write(buffer, 0, lidos);
            }
            res.OperacaoOk = true;
            res.SessaoValida = true;
            res.ArquivoUrl = destino.getAbsolutePath();
        } catch (Exception e) {
            res.Erro = true;
            res.MensagemErro = "Não foi possível baixar o arquivo.";
            mensagemErro = res.MensagemErro;
        } finally {
            if (con != null) con.disconnect();
        }
        return res;
    }

    /**
     * Opens a local file in the app that the device has for its type.
     */
    public void VisualizarDocumento(String nomeArquivo, File arquivo) {
        String extensao = MimeTypeMap.getFileExtensionFromUrl(nomeArquivo);
        String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensao == null ? "" : extensao.toLowerCase(Locale.ROOT));
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getString(R.string.PACKAGE_NAME), arquivo);
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, tipo == null ? "*/*" : tipo).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            ut.MensagemAviso("Nenhum aplicativo disponível para abrir o documento.");
        }
    }

    /**
     * An operation on stored files: "E" deletes them.
     */
    public boolean OperacaoImagem(long[] arquivos, String operacao) {
        Geral.TOperacaoImagem req = new Geral.TOperacaoImagem();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.ListaArquivos = arquivos;
        req.Operacao = operacao;
        return !ExecutaResultado("OperacaoImagem", req, Geral.TResposta.class).Erro;
    }

    /**
     * A package of files: "C" reads it, "O" changes its observation.
     */
    public Geral.TBuscaPacoteResultado BuscaPacote(String operacao, long idPacote, String observacao) {
        Geral.TBuscaPacote req = new Geral.TBuscaPacote();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Operacao = operacao;
        req.IdPacote = idPacote;
        req.Observacao = observacao;
        return ExecutaResultado("BuscaPacote", req, Geral.TBuscaPacoteResultado.class);
    }

    /**
     * Shares the text and link, with the attachments downloaded first (off the main thread), in
     * the apps the user picks.
     */
    public void ShareData(Geral.TShareData dados) {
        final Handler principal = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ArrayList<Uri> anexos = new ArrayList<>();
            if (dados.Anexos != null) {
                for (Geral.TShareDataAnexo a : dados.Anexos) {
                    String nome = ut.GerenateUID() + "." + (Utils.StringEmpty(a.Tipo) ? "jpg" : a.Tipo);
                    Geral.TEnviaArquivoResultado baixado = DownloadFile(a.Url, nome);
                    if (!baixado.Erro) anexos.add(FileProvider.getUriForFile(ctx, ctx.getString(R.string.PACKAGE_NAME), new File(baixado.ArquivoUrl)));
                }
            }
            principal.post(() -> {
                String texto = (Utils.StringEmpty(dados.Text) ? "" : dados.Text) + (Utils.StringEmpty(dados.Link) ? "" : "\n" + dados.Link);
                Intent envio = new Intent(anexos.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                        .setType(anexos.isEmpty() ? "text/plain" : "image/*")
                        .putExtra(Intent.EXTRA_TEXT, texto.trim())
                        .putExtra(Intent.EXTRA_SUBJECT, dados.Subject)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (anexos.size() == 1) envio.putExtra(Intent.EXTRA_STREAM, anexos.get(0));
                else if (anexos.size() > 1) envio.putParcelableArrayListExtra(Intent.EXTRA_STREAM, anexos);
                Intent escolha = Intent.createChooser(envio, dados.Title);
                if (!(ctx instanceof Activity)) escolha.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(escolha);
            });
        }).start();
    }

    // ---- account

    /** Request of VerificarEmail, which Geral does not name: the session only. */
    private static class TVerificarEmail {
        public String SessionId;
        public long IdUsuario;
    }

    /** Request of CadastroConcluido, which Geral does not name: the session only. */
    private static class TCadastroConcluido {
        public String SessionId;
        public long IdUsuario;
    }

    /**
     * A temporary token that opens the web admin (UrlServicosWeb) already signed in; once one was
     * made, the web admin keeps its own session (TempTokenGerado4) until the next login.
     */
    public Geral.TTokenTempResultado TokenTemp() {
        Geral.TTokenTemp req = new Geral.TTokenTemp();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        Geral.TTokenTempResultado res = ExecutaResultado("TokenTemp", req, Geral.TTokenTempResultado.class);
        if (!res.Erro) {
            Configuracoes.TempTokenGerado4 = true;
            CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
        }
        return res;
    }

    /** Has the service e-mail a link to reset the password of this login of the app's domain. */
    public boolean ResetarSenha(String login) {
        Geral.TResetarSenha req = new Geral.TResetarSenha();
        req.Login = login;
        req.Dominio = configApp.DominioLogin;
        return !ExecutaResultado("ResetarSenha", req, Geral.TResposta.class).Erro;
    }

    /**
     * Erases the connected user's account; on success the session and the saved user are
     * forgotten (the push token is kept), as a new sign-up is needed to come back.
     */
    public boolean AnonimizarCadastro() {
        Geral.TAnonimizarCadastro req = new Geral.TAnonimizarCadastro();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdUsuarioExcluir = Configuracoes.IdUsuario;
        if (ExecutaResultado("AnonimizarCadastro", req, Geral.TResposta.class).Erro) return false;
        String token = Configuracoes.TokenId;
        Configuracoes = new Geral.TConfigMobile();
        Configuracoes.TokenId = token;
        CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
        return true;
    }

    /** Approves ("A") the group's current privacy policy for the connected user. */
    public boolean AprovarPoliticaPrivacidade() {
        Geral.TOperacaoPoliticaPrivacidade req = new Geral.TOperacaoPoliticaPrivacidade();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresaGrupo = Configuracoes.IdEmpresaGrupo;
        req.Operacao = "A";
        return !ExecutaResultado("OperacaoPoliticaPrivacidade", req, Geral.TOperacaoPoliticaPrivacidadeResultado.class).Erro;
    }

    /**
     * Signs a customer up (e-mail and password, or a Facebook/Google token by idAuthProvider 1/2,
     * or anonymously). The password is sent and kept as Utils.CriptografaSenha makes it; on
     * success the login, password and refresh token are saved, so EfetuaLogin("", "", "")
     * connects the new user. An open session's user is sent as the one to link the account to.
     */
    public boolean IncluiUsuarioConcessionaria(int idEmpresaGrupo, String nome, String email, String senha, int idCategoriaCliente, String cpf,
                                               Date dataNascimento, String telefone, boolean acessoAnonimo, int idAuthProvider, String authProviderToken) {
        Geral.TIncluiUsuario req = new Geral.TIncluiUsuario();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuarioAtivo = Configuracoes.IdUsuario;
        req.IdEmpresaGrupo = idEmpresaGrupo;
        req.Nome = nome;
        req.Email = email;
        req.Login = email;
        req.Senha = Utils.StringEmpty(senha) ? "" : ut.CriptografaSenha(senha);
        req.IdCategoriaCliente = idCategoriaCliente;
        req.CPF = cpf;
        req.DataNascimento = dataNascimento;
        req.Telefone = telefone;
        req.AcessoAnonimo = acessoAnonimo;
        req.IdAuthProvider = idAuthProvider;
        req.AuthProviderToken = authProviderToken;
        req.PushToken = Configuracoes.TokenId;
        req.SistemaOperacional = "Android " + Build.VERSION.RELEASE;
        Geral.TIncluiUsuarioResultado res = ExecutaResultado("IncluiUsuario", req, Geral.TIncluiUsuarioResultado.class);
        if (res.Erro) return false;
        Configuracoes.Login = email;
        Configuracoes.Senha = req.Senha;
        Configuracoes.RefreshToken = res.RefreshToken;
        CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
        return true;
    }

    /** Has the service e-mail the connected user a link that confirms the address. */
    public boolean VerificarEmail() {
        TVerificarEmail req = new TVerificarEmail();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        return !ExecutaResultado("VerificarEmail", req, Geral.TResposta.class).Erro;
    }

    /** Tells the service the customer finished the sign-up (CPF form); nobody waits for the answer. */
    public void CadastroConcluido() {
        TCadastroConcluido req = new TCadastroConcluido();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        ExecutaResultado("CadastroConcluido", req, Geral.TResposta.class);
    }

    /** Whether this version of the app may be used, and the group's sign-up options. */
    public Geral.TBuscaStatusAppResultado BuscaStatusApp() {
        Geral.TBuscaStatusApp req = new Geral.TBuscaStatusApp();
        req.VersaoSistema = Constantes.VERSAO_APP;
        req.IdEmpresaGrupo = configApp.DominioIdEmpresaGrupo;
        return ExecutaResultado("BuscaStatusApp", req, Geral.TBuscaStatusAppResultado.class);
    }

    /**
     * At start-up: when the installed version differs from the one the session was opened with
     * (an update), logs in again so the service and Configuracoes get the new version.
     */
    public void AnalisaMudancaVersaoApp() {
        if (!Conectado() || Utils.StringEmpty(VersaoApp()) || VersaoApp().equals(Configuracoes.VersaoApp)) return;
        EfetuaLogin("", "", "");
    }

    /** Opens this app's page in the store (the Play Store app, else its web page). */
    public void AbreAppNaLoja() {
        String pacote = ctx.getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pacote));
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            ut.OpenUrl("https://play.google.com/store/apps/details?id=" + pacote);
        }
    }

    /**
     * Whether the connected customer has a CPF on record: the login links a customer with a CPF
     * to the dealer system's customer (IdClienteDMS).
     */
    public boolean PossuiCPFCadastrado() {
        // Staff (not a consumer or anonymous access) act for customers and need no CPF of their own.
        return (!Configuracoes.AcessoConsumidor && !Configuracoes.AcessoAnonimo) || Configuracoes.IdClienteDMS > 0;
    }

    /**
     * True when the connected user must approve a new privacy policy (AtualizarPolitica): the
     * policy screen is then shown over the caller's, which skips its action; approving or going
     * back closes it.
     */
    public boolean SolicitaPolitica() {
        if (!Conectado() || !Configuracoes.AtualizarPolitica) return false;
        PoliticaPrivacidade politica = new PoliticaPrivacidade(this);
        final ExtendedPopupWindow janela = new ExtendedPopupWindow(ctx, ut, politica.content, StatusBarColorStack.WhiteTitle,
                ((inicializacao) ctx.getApplicationContext()).getStatusColor(), false, PopupFadeSpeed.MoveTop, "PoliticaPrivacidade", null, false);
        Constantes.OnBtnOk fecha = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String texto) {
                janela.Dismiss();
            }
        };
        politica.OnVoltar = fecha;
        politica.OnConfirmar = fecha;
        politica.OnAjustaCor = new Constantes.OnBtnOk() {
            @Override
            public void onSelected(Object sender, String texto) {
            }
        };
        return true;
    }

    /**
     * Whether the customer's record (local FAT_CLIENTE) has what a lead needs, as FirebaseCPF asks
     * it: the name always, the mobile when LeadCamposObrigatorios is 2 or more, the CPF when it
     * is 3.
     */
    public boolean ValidaCamposObrigatoriosLead() {
        try {
            DBLocalOperacoes op = new DBLocalOperacoes(BancoLocal());
            if (Utils.StringEmpty(op.ExecutaSQLString("select NOME from FAT_CLIENTE"))) return false;
            if (Configuracoes.LeadCamposObrigatorios >= 2 && Utils.StringEmpty(op.ExecutaSQLString("select TEL_CELULAR from FAT_CLIENTE"))) return false;
            return Configuracoes.LeadCamposObrigatorios != 3 || !Utils.StringEmpty(op.ExecutaSQLString("select CPF_CNPJ from FAT_CLIENTE"));
        } catch (SQLiteException e) {
            return false;
        }
    }

    // ---- customers

    /**
     * Sends the customer's changed fields (parametros, null for none) to the dealer system;
     * validarCampos has the service check the required ones. dt gets the customer's record when
     * the service returns it.
     */
    public boolean SincronizaClienteDMS(ERPDataTable dt, int idEmpresaGrupo, long idClienteDMS, Geral.TParametro[] parametros, boolean validarCampos) {
        Geral.TSincronizaClienteDMS req = new Geral.TSincronizaClienteDMS();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresaGrupo = idEmpresaGrupo;
        req.Cliente = idClienteDMS;
        req.Atualizacao = parametros;
        req.ValidarCamposObrigatorios = validarCampos;
        req.UsuarioMobile = true;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        Geral.TSincronizaClienteDMSResultado res = ExecutaResultado("SincronizaClienteDMS", req, Geral.TSincronizaClienteDMSResultado.class);
        if (res.Erro) return false;
        Geral.TRetornoDados r = res.RetornoDados;
        return r == null || r.GrupoCampos == null || r.GrupoCampos.length == 0 || BuscaDadosFinaliza(r.GrupoCampos, new ERPDataTable[]{dt}, r.ListaDados);
    }

    /**
     * Refreshes the customer's local tables (TABELAS_DADOS_GERAIS, in the order the service
     * returns them) from the service.
     */
    public boolean AtualizaDadosGeraisConcessionaria() {
        Geral.TBuscaDadosGeraisConcessionaria req = new Geral.TBuscaDadosGeraisConcessionaria();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        Geral.TRetornoDados res = ExecutaResultado("BuscaDadosGeraisConcessionaria", req, Geral.TRetornoDados.class);
        if (res.Erro) return false;
        for (int i = 0; res.GrupoCampos != null && res.ListaDados != null && i < TABELAS_DADOS_GERAIS.length && i < res.GrupoCampos.length; i++)
            SubstituiTabelaLocal(TABELAS_DADOS_GERAIS[i], res.GrupoCampos[i], res.ListaDados[i]);
        return true;
    }

    /** Connects (or, with excluir, disconnects) a company account (idClientePJ) to a customer. */
    public boolean ConectarClientePJ(long idCliente, long idClientePJ, boolean excluir) {
        Geral.TConectaPJ req = new Geral.TConectaPJ();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdCliente = idCliente;
        req.IdClientePJ = idClientePJ;
        req.Excluir = excluir;
        return !ExecutaResultado("ConectaPJ", req, Geral.TResposta.class).Erro;
    }

    /** The customer's last and scheduled services; apenasQuantidade: only the counts. */
    public Geral.TBuscaUltimoServicoResultado BuscaUltimoServico(long idCliente, boolean apenasQuantidade) {
        Geral.TBuscaUltimoServico req = new Geral.TBuscaUltimoServico();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdCliente = idCliente;
        req.ApenasQuantidade = apenasQuantidade;
        req.ListaEmpRevVeiculo = Configuracoes.ListaEmpRevVeiculo;
        req.ListaEmpRevHistorico = Configuracoes.ListaEmpRevHistorico;
        return ExecutaResultado("BuscaUltimoServico", req, Geral.TBuscaUltimoServicoResultado.class);
    }

    /** The dealer's contacts (customers) of the stores (ids, comma separated) and users (ids, "" for any), into dt. */
    public boolean BuscaContatos(ERPDataTable dt, String listaEmpresas, String listaUsuarios) {
        Geral.TBuscaContatos req = new Geral.TBuscaContatos();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.ListaEmpresas = listaEmpresas;
        req.ListaUsuarios = listaUsuarios;
        Geral.TBuscaContatosResultado res = ExecutaResultado("BuscaContatos", req, Geral.TBuscaContatosResultado.class);
        return !res.Erro && PreencheTabelas(res.Contatos, dt);
    }

    /** The vehicles the customers bought; ignorarSocios leaves out those of their partners. */
    public Geral.TBuscaListaVeiculosResultado BuscaListaVeiculos(long[] idsCliente, boolean ignorarSocios) {
        Geral.TBuscaListaVeiculos req = new Geral.TBuscaListaVeiculos();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.ListaIdCliente = idsCliente;
        req.IgnorarSocios = ignorarSocios;
        return ExecutaResultado("BuscaListaVeiculos", req, Geral.TBuscaListaVeiculosResultado.class);
    }

    // ---- reports

    /** Runs the reports and fills each table with the report of the same position. */
    public boolean Relatorios(Geral.TRelatoriosItem[] itens, ERPDataTable[] tabelas) {
        Geral.TRelatorios req = new Geral.TRelatorios();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdClienteDMS = Configuracoes.IdClienteDMS;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        req.FusoHorarioLocal = FusoHorarioLocalHoras();
        req.Itens = itens;
        Geral.TRelatoriosResultado res = ExecutaResultado("Relatorios", req, Geral.TRelatoriosResultado.class);
        return !res.Erro && PreencheTabelas(res.Dados, tabelas);
    }

    // ---- deliveries

    /**
     * The vehicle deliveries: of the stores (ids, comma separated) in a period of colunaData (""
     * for the pending ones), or one (idEmpresa + idAgendamento), or a list of them
     * (listaAgendamentos, ids comma separated).
     */
    public Geral.TBuscaAgendaEntregaResultado BuscaAgendaEntrega(String listaEmpresas, Date dataInicial, Date dataFinal, String colunaData, String tipoVenda,
                                                                 String novoUsado, int idEmpresa, long idAgendamento, int idGrupo, String listaAgendamentos,
                                                                 String listaDepartamentos, String origemVenda, String chassi, String statusFaturados) {
        Geral.TBuscaAgendaEntrega req = new Geral.TBuscaAgendaEntrega();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresaGrupo = Configuracoes.IdEmpresaGrupo;
        req.ListaEmpresas = listaEmpresas;
        req.DataInicial = dataInicial;
        req.DataFinal = dataFinal;
        req.ColunaData = colunaData;
        req.TipoVenda = tipoVenda;
        req.NovoUsado = novoUsado;
        req.IdEmpresa = idEmpresa;
        req.IdAgendamento = idAgendamento;
        req.IdGrupo = idGrupo;
        req.ListaAgendamentos = listaAgendamentos;
        req.ListaDepartamentos = listaDepartamentos;
        req.OrigemVenda = origemVenda;
        req.Chassi = chassi;
        req.StatusFaturados = statusFaturados;
        return ExecutaResultado("BuscaAgendaEntrega", req, Geral.TBuscaAgendaEntregaResultado.class);
    }

    /**
     * Changes a delivery: the statuses given (documentation, accessories, software, review,
     * attention, washing, insurance; "" leaves one as it is), the observations whose flag is set,
     * the dealer system's schedule (date, user, observation, delivery, exclusion, confirmation),
     * the movement to record and the dealer-system commands to run.
     */
    public Geral.TAtualizaAgendaEntregaResultado AtualizaAgendaEntrega(int idEmpresa, long idAgendamento, String documentacao, String acessorios, String software,
                                                                       String revisao, String veiculoAtencao, String lavado, String seguro,
                                                                       boolean atualizaObservacaoAtencao, String observacaoAtencao, int idMotivo,
                                                                       boolean atualizaObservacaoLavagem, String observacaoLavagem, Geral.TMovimentoEntrega movimentacao,
                                                                       int empresaDMS, int revendaDMS, int proposta, int usuarioAgenda, Date dataEntregaPrevista,
                                                                       boolean atualizaDataEntregaPrevista, boolean atualizaObservacao, boolean atualizaStatusEntrega,
                                                                       boolean atualizaExclusao, String operacaoConfirmacao, String observacaoEntrega,
                                                                       String[] comandosRemotos, int empresaEntrega, int revendaEntrega, boolean atualizaDMS) {
        Geral.TAtualizaAgendaEntrega req = new Geral.TAtualizaAgendaEntrega();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresa = idEmpresa;
        req.IdAgendamento = idAgendamento;
        req.StatusEmplacamento = documentacao;
        req.StatusAcessorios = acessorios;
        req.StatusSoftware = software;
        req.StatusRevisaoEntrega = revisao;
        req.StatusAtencao = veiculoAtencao;
        req.StatusLavagem = lavado;
        req.StatusSeguro = seguro;
        req.OperacaoObservacaoAtencao = atualizaObservacaoAtencao;
        req.ObservacaoAtencao = observacaoAtencao;
        req.IdMotivo = idMotivo;
        req.OperacaoObservacaoLavagem = atualizaObservacaoLavagem;
        req.ObservacaoLavagem = observacaoLavagem;
        if (movimentacao != null) req.DadosMovimentacao = movimentacao;
        Geral.TMobIncluiAgendaEntrega remota = req.AtualizacaoRemota;
        remota.IdUsuario = Configuracoes.IdUsuario;
        remota.UsuarioAcao = Configuracoes.CodigoDMS;
        remota.Empresa = empresaDMS;
        remota.Revenda = revendaDMS;
        remota.Proposta = proposta;
        remota.UsuarioAgenda = usuarioAgenda;
        remota.DataHora = dataEntregaPrevista;
        remota.OperacaoInclusao = atualizaDataEntregaPrevista;
        remota.OperacaoObservacao = atualizaObservacao;
        remota.OperacaoEntrega = atualizaStatusEntrega;
        remota.OperacaoExcluir = atualizaExclusao;
        remota.OperacaoConfirmacao = operacaoConfirmacao;
        remota.Observacao = observacaoEntrega;
        remota.EmpresaEntrega = empresaEntrega;
        remota.RevendaEntrega = revendaEntrega;
        req.ListaComandosRemotos = comandosRemotos;
        req.AtualizaDMS = atualizaDMS;
        return ExecutaResultado("AtualizaAgendaEntrega", req, Geral.TAtualizaAgendaEntregaResultado.class);
    }

    /** The free delivery times of a user (usuario, 0 for any) of a store on a day. */
    public Geral.TBuscaHorarioEntregaResultado BuscaHorarioEntrega(int empresa, int revenda, int usuario, Date data) {
        Geral.TBuscaHorarioEntrega req = new Geral.TBuscaHorarioEntrega();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Empresa = empresa;
        req.Revenda = revenda;
        req.Usuario = usuario;
        req.DataStr = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(data);
        return ExecutaResultado("BuscaHorarioEntrega", req, Geral.TBuscaHorarioEntregaResultado.class);
    }

    /**
     * Whether a delivery has the connected-services step (OnStar, cartão garantia...): not for
     * motorcycles (TipoConcessionaria "M"), and only for a vehicle of a known brand.
     */
    public boolean MostrarSoftwareAgendaEntrega(String tipoConcessionaria, String marca) {
        return !"M".equalsIgnoreCase(tipoConcessionaria) && !Utils.StringEmpty(marca);
    }

    // ---- stock

    /**
     * A vehicle of the stock (empresa + veiculo) or, with campoPesquisa, the one the text finds;
     * the user's vehicles of interest come with it and replace the local VEI_INTERESSE.
     */
    public Geral.TBuscaCadastroVeiculoResultado BuscaCadastroVeiculo(int empresa, String veiculo, String campoPesquisa) {
        Geral.TBuscaCadastroVeiculo req = new Geral.TBuscaCadastroVeiculo();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Empresa = empresa;
        req.Veiculo = veiculo;
        req.CampoPesquisa = campoPesquisa;
        Geral.TBuscaCadastroVeiculoResultado res = ExecutaResultado("BuscaCadastroVeiculo", req, Geral.TBuscaCadastroVeiculoResultado.class);
        if (!res.Erro) GravaInteressesLocais(res.DtInteresse);
        return res;
    }

    /** Changes a stock vehicle's fields (parametros) and/or its registration agent's status and comment. */
    public boolean AtualizaCadastroVeiculo(int empresa, String veiculo, String operacaoDespachante, String comentarioDespachante, Geral.TParametro[] parametros) {
        Geral.TAtualizaCadastroVeiculo req = new Geral.TAtualizaCadastroVeiculo();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        req.Empresa = empresa;
        req.Veiculo = veiculo;
        req.OperacaoDespachante = operacaoDespachante;
        req.ComentarioDespachante = comentarioDespachante;
        req.Atualizacao = parametros;
        return !ExecutaResultado("AtualizaCadastroVeiculo", req, Geral.TAtualizaCadastroVeiculoResultado.class).Erro;
    }

    /** The cost lines of a stock vehicle. */
    public boolean BuscaCusteioVeiculo(ERPDataTable dt, int empresa, String veiculo) {
        Geral.TBuscaCusteioVeiculo req = new Geral.TBuscaCusteioVeiculo();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Empresa = empresa;
        req.Veiculo = veiculo;
        return ExecutaTabelas("BuscaCusteioVeiculo", req, dt);
    }

    /**
     * Reserves ("I") a stock vehicle for the store idEmpresaReserva, or cancels the reservation,
     * as far as the user's functions allow.
     */
    public Geral.TOperacaoReservaResultado OperacaoReserva(int idEmpresaReserva, int empresaVeiculo, String veiculo, String operacao, String observacao) {
        Geral.TOperacaoReserva req = new Geral.TOperacaoReserva();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        req.IdEmpresaReserva = idEmpresaReserva;
        int[] dms = EmpresaRevendaDMS(idEmpresaReserva);
        req.EmpresaReserva = dms[0];
        req.RevendaReserva = dms[1];
        req.EmpresaVeiculo = empresaVeiculo;
        req.Veiculo = veiculo;
        req.Operacao = operacao;
        req.Observacao = observacao;
        req.FuncaoReserva = PermissaoFuncao(Geral.TDicFuncao.FuncaoReservaVeiculo, false);
        req.FuncaoCancelarReserva = PermissaoFuncao(Geral.TDicFuncao.FuncaoCancelaReservaVeiculo, false);
        return ExecutaResultado("OperacaoReserva", req, Geral.TOperacaoReservaResultado.class);
    }

    /** The text and link to share a vehicle's ad (of the store idEmpresaAnuncio, at preco; in a chat when idChat is given). */
    public Geral.TCompartilharVeiculoResultado CompartilharVeiculo(int idEmpresaAnuncio, int idEmpresaVeiculo, long idVeiculo, String veiculo, double preco, long idChat) {
        Geral.TCompartilharVeiculo req = new Geral.TCompartilharVeiculo();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresaAnuncio = idEmpresaAnuncio;
        req.IdEmpresaVeiculo = idEmpresaVeiculo;
        req.IdVeiculo = idVeiculo;
        req.Veiculo = veiculo;
        req.Preco = preco;
        req.IdChat = idChat;
        return ExecutaResultado("CompartilharVeiculo", req, Geral.TCompartilharVeiculoResultado.class);
    }

    /** The stock the app shows customers, into dt; the customer's interests replace the local VEI_INTERESSE. */
    public boolean BuscaEstoqueApp(ERPDataTable dt) {
        Geral.TBuscaEstoqueApp req = new Geral.TBuscaEstoqueApp();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        Geral.TBuscaEstoqueAppResultado res = ExecutaResultado("BuscaEstoqueApp", req, Geral.TBuscaEstoqueAppResultado.class);
        if (res.Erro || !PreencheTabelas(res.DtEstoque, dt)) return false;
        GravaInteressesLocais(res.DtInteresse);
        return true;
    }

    /**
     * The dealer system's stock of the stores (ids, comma separated) with the filters given. The
     * caller fills dt from the result (GrupoCampos/ListaDados); the user's interests replace the
     * local VEI_INTERESSE.
     */
    public Geral.TBuscaEstoqueDMSResultado BuscaEstoqueDMS(ERPDataTable dt, String listaEmpresas, String novoUsado, String listaDepartamentos, String listaSituacoes) {
        Geral.TBuscaEstoqueDMS req = new Geral.TBuscaEstoqueDMS();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.ListaEmpresas = listaEmpresas;
        req.NovoUsado = novoUsado;
        req.ListaDepartamentos = listaDepartamentos;
        req.ListaSituacoes = listaSituacoes;
        Geral.TBuscaEstoqueDMSResultado res = ExecutaResultado("BuscaEstoqueDMS", req, Geral.TBuscaEstoqueDMSResultado.class);
        if (!res.Erro) GravaInteressesLocais(res.DtInteresse);
        return res;
    }

    /** The ids (local GER_EMPRESA) of the stores given as "EMPRESA_DMS.REVENDA_DMS" codes, comma separated. */
    public String BuscaListaIdEmpresa(String codigos) {
        ArrayList<String> ids = new ArrayList<>();
        SQLiteDatabase db = BancoLocal();
        for (String codigo : (codigos == null ? "" : codigos).split(",")) {
            String[] partes = codigo.trim().split("\\.");
            if (partes.length != 2) continue;
            android.database.Cursor c = db.rawQuery("select ID from GER_EMPRESA where EMPRESA_DMS = ? and REVENDA_DMS = ?", new String[]{partes[0], partes[1]});
            if (c.moveToFirst() && !c.isNull(0)) ids.add(String.valueOf(c.getLong(0)));
            c.close();
        }
        return android.text.TextUtils.join(",", ids);
    }

    /** A vehicle's ad (idLink: the shared link it was opened from); the customer's interests replace the local VEI_INTERESSE. */
    public Geral.TBuscaDadosAnuncioResultado BuscaDadosAnuncio(long idVeiculo, long idLink) {
        Geral.TBuscaDadosAnuncio req = new Geral.TBuscaDadosAnuncio();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdVeiculo = idVeiculo;
        req.IdLink = idLink;
        Geral.TBuscaDadosAnuncioResultado res = ExecutaResultado("BuscaDadosAnuncio", req, Geral.TBuscaDadosAnuncioResultado.class);
        if (!res.Erro) GravaInteressesLocais(res.DtInteresse);
        return res;
    }

    /** Marks ("I") or unmarks ("E") a vehicle of interest on the service; its list then replaces the local VEI_INTERESSE. */
    public boolean OperacaoInteresse(String operacao, long id, String chaveVeiculo) {
        Geral.TOperacaoInteresse req = new Geral.TOperacaoInteresse();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Operacao = operacao;
        req.Id = id;
        req.ChaveVeiculo = chaveVeiculo;
        Geral.TOperacaoInteresseResultado res = ExecutaResultado("OperacaoInteresse", req, Geral.TOperacaoInteresseResultado.class);
        if (!res.Erro) GravaInteressesLocais(res.Interesse);
        return !res.Erro;
    }

    /**
     * The same mark ("I") or unmark ("E") in the local VEI_INTERESSE at once, before the service
     * answers: by the stock id (id) and the vehicle key.
     */
    public void OperacaoInteresseTemp(long id, String operacao, String chaveVeiculo) {
        SQLiteDatabase db = BancoLocal();
        String chave = chaveVeiculo == null ? "" : chaveVeiculo;
        if (id > 0) db.delete("VEI_INTERESSE", "CHAVE = ? or ID_ESTOQUE = ?", new String[]{chave, String.valueOf(id)});
        else db.delete("VEI_INTERESSE", "CHAVE = ?", new String[]{chave});
        if (!"I".equals(operacao)) return;
        ContentValues cv = new ContentValues();
        cv.put("ID", id);
        cv.put("CHAVE", chave);
        cv.put("ID_ESTOQUE", id);
        db.insert("VEI_INTERESSE", null, cv);
    }

    // ---- leads and chat

    /**
     * The leads of the stores (ids, comma separated) started in the period, into dt; apenasAtivos:
     * only those in progress, apenasAvaliados: only those the customer rated, idCliente: only the
     * customer's (0 for any).
     */
    public boolean BuscaLeads(ERPDataTable dt, boolean apenasAtivos, boolean apenasAvaliados, String dataIni, String dataFim, long idCliente, String listaEmpresas) {
        Geral.TBuscaLeads req = new Geral.TBuscaLeads();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.ApenasAtivos = apenasAtivos;
        req.ApenasAvaliados = apenasAvaliados;
        req.DataIni = dataIni;
        req.DataFim = dataFim;
        req.IdCliente = idCliente;
        req.ListaEmpresas = listaEmpresas;
        Geral.TBuscaLeadsResultado res = ExecutaResultado("BuscaLeads", req, Geral.TBuscaLeadsResultado.class);
        Geral.TRetornoDados r = res.RetornoDados;
        return !res.Erro && BuscaDadosFinaliza(r == null ? null : r.GrupoCampos, new ERPDataTable[]{dt}, r == null ? null : r.ListaDados);
    }

    /**
     * Replaces the local LEAD_CAPA with the leads in progress the service gives the user, and
     * keeps the user's pending alerts and rating (QtdAlertaPendente, MediaAvaliacao) in the saved
     * session.
     */
    public boolean AtualizaLeadsCapa() {
        if (!Conectado()) return false;
        Geral.TBuscaLeads req = new Geral.TBuscaLeads();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.ApenasAtivos = true;
        Geral.TBuscaLeadsResultado res = ExecutaResultado("BuscaLeads", req, Geral.TBuscaLeadsResultado.class);
        Geral.TRetornoDados r = res.RetornoDados;
        if (res.Erro) return false;
        if (r == null || r.GrupoCampos == null || r.ListaDados == null || r.GrupoCampos.length == 0 || r.ListaDados.length == 0) {
            mensagemErro = "O serviço não devolveu os dados esperados.";
            return false;
        }
        SubstituiTabelaLocal("LEAD_CAPA", r.GrupoCampos[0], r.ListaDados[0]);
        CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.CARREGAR);
        Configuracoes.QtdAlertaPendente = res.QtdAlertaPendente;
        Configuracoes.MediaAvaliacao = res.MediaAvaliacao;
        CarregaGravaConfiguracoes(Geral.TTipoConfiguracao.GRAVAR);
        return true;
    }

    /**
     * The SQL over the local LEAD_CAPA: with contar, the number of leads waiting for the user
     * (no one took them yet, or the user took them and the customer's messages wait an answer);
     * else every lead, in the service's order. dbOperacoes tells whether the table has NOME_DEPTO
     * (no upgrade step adds it), else an empty one is selected.
     */
    public String MontaComandoLeads(boolean contar, DBLocalOperacoes dbOperacoes) {
        if (contar)
            return "select count(*) from LEAD_CAPA where ID_USUARIO_TOMADOR is null or (ID_USUARIO_TOMADOR = "
                    + Configuracoes.IdUsuario + " and MENSAGEM_PENDENTE > 0)";
        String depto = dbOperacoes.colunaExiste(ctx, "LEAD_CAPA", "NOME_DEPTO") ? "" : ", '' as NOME_DEPTO";
        return "select *" + depto + " from LEAD_CAPA order by ORDEM";
    }

    /** The header of a lead (chat), into dt. */
    public boolean BuscaDadosLead(ERPDataTable dt, long idLead) {
        Geral.TBuscaDadosLead req = new Geral.TBuscaDadosLead();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdLead = idLead;
        return ExecutaTabelas("BuscaDadosLead", req, dt);
    }

    /** Hands a lead (chat) over to another user. */
    public boolean EncaminhaAtendimento(long idChat, long idUsuarioDestino) {
        Geral.TEncaminhaAtendimento req = new Geral.TEncaminhaAtendimento();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdChat = idChat;
        req.IdUsuarioDestino = idUsuarioDestino;
        return !ExecutaResultado("EncaminhaAtendimento", req, Geral.TResposta.class).Erro;
    }

    /**
     * One exchange with a chat: sends the message (when its Status is set), reports the messages
     * read (idMensagemLida, pendentes) and, with buscarMensagens, brings those after
     * idMaiorMensagem. A message the service accepted leaves the local LEAD_ITEM's pending copy
     * (GravaLeadMensagemLocal), as the service's own copy comes with the new messages.
     */
    public Geral.TOperacaoChatResultado OperacaoChat(long idChat, Geral.TOperacaoChatMensagem mensagem, long idMensagemLida, long idMaiorMensagem,
                                                     long[] pendentes, boolean buscarMensagens, boolean marcarLeitura) {
        Geral.TOperacaoChat req = new Geral.TOperacaoChat();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdChat = idChat;
        if (mensagem != null) req.Mensagem = mensagem;
        req.IdMensagemLida = idMensagemLida;
        req.IdMaiorMensagem = idMaiorMensagem;
        req.ListaMensagensPendentes = pendentes;
        req.BuscarMensagens = buscarMensagens;
        req.MarcarLeitura = marcarLeitura;
        Geral.TOperacaoChatResultado res = ExecutaResultado("OperacaoChat", req, Geral.TOperacaoChatResultado.class);
        if (!res.Erro && req.Mensagem.Status == 1 && !Utils.StringEmpty(req.Mensagem.Mensagem))
            BancoLocal().delete("LEAD_ITEM", "rowid = (select min(rowid) from LEAD_ITEM where ID_CHAT = ? and PENDENTE = 1 and TIPO = ? and MENSAGEM = ?)",
                    new String[]{String.valueOf(idChat), String.valueOf(req.Mensagem.Tipo), req.Mensagem.Mensagem});
        return res;
    }

    /**
     * Shows a message the user is sending in the local LEAD_ITEM at once, as pending (no ID yet):
     * tipo 0 text, 1 image, 3 file; idArquivo the uploaded file (0 for none).
     */
    public void GravaLeadMensagemLocal(long idChat, String mensagem, int tipo, long idArquivo) {
        ContentValues cv = new ContentValues();
        cv.put("ID_CHAT", idChat);
        cv.put("MENSAGEM", mensagem);
        cv.put("DTA_MENSAGEM", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        cv.put("ID_USUARIO", Configuracoes.IdUsuario);
        cv.put("TIPO", tipo);
        if (idArquivo > 0) cv.put("ID_ARQUIVO", idArquivo);
        cv.put("PENDENTE", 1);
        BancoLocal().insert("LEAD_ITEM", null, cv);
    }

    /**
     * Opens a chat (lead) with a store's department about a subject, for a customer, and sends
     * mensagemAdicional as its first message; what it is about (an offer, a file, a vehicle, a
     * link, a content, a service) goes by its id, and atendimentoDMS opens the dealer system's
     * service with it. idUsuarioTomador -1: no one takes it yet.
     */
    public Geral.TChatNovoResultado ChatNovo(long idOferta, int idEmpresa, String assunto, long idUsuarioTomador, int tipoDepartamento, int idDepartamento,
                                             long idCliente, Geral.TIncluiAtendimentoDMS atendimentoDMS, boolean ignorarRepetido, long idArquivo,
                                             String mensagemAdicional, long idVeiculo, long idLink, long idConteudo, long idAtendimento) {
        Geral.TChatNovo req = new Geral.TChatNovo();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdOferta = idOferta;
        req.IdEmpresa = idEmpresa;
        req.Assunto = assunto;
        req.IdUsuarioTomador = idUsuarioTomador;
        req.TipoDepartamento = tipoDepartamento;
        req.IdDepartamento = idDepartamento;
        req.IdCliente = idCliente;
        if (atendimentoDMS != null) req.AtendimentoDMS = atendimentoDMS;
        req.IgnorarRepetido = ignorarRepetido;
        req.IdArquivo = idArquivo;
        req.MensagemAdicional = mensagemAdicional;
        req.IdVeiculo = idVeiculo;
        req.IdLink = idLink;
        req.IdConteudo = idConteudo;
        req.IdAtendimento = idAtendimento;
        return ExecutaResultado("ChatNovo", req, Geral.TChatNovoResultado.class);
    }

    /**
     * The customer's chat in progress (local CHAT_CAPA) with a department type (of the store
     * idEmpresa, 0 for any), 0 when there is none.
     */
    public long BuscaChatAndamento(int tipoDepartamento, int idEmpresa) {
        String sql = "select C.ID from CHAT_CAPA C join GER_DEPARTAMENTO D on D.ID_DEPARTAMENTO = C.ID_DEPARTAMENTO "
                + "where C.ANDAMENTO = 1 and D.TIPO = " + tipoDepartamento + (idEmpresa > 0 ? " and D.ID_EMPRESA = " + idEmpresa : "")
                + " order by C.ID desc limit 1";
        try {
            return new DBLocalOperacoes(BancoLocal()).ExecutaSQLLong(sql);
        } catch (SQLiteException e) {
            return 0;
        }
    }

    // ---- workshop

    /**
     * The workshop appointments of the stores ("EMPRESA.REVENDA" codes) and departments in the
     * period, or the one of a service (empresa, revenda, contato); apenasConsultorOnline: only
     * those of consultants on the app.
     */
    public Geral.TBuscaListaAgendamentosResultado BuscaListaAgendamentos(String listaEmpresas, String listaDepartamentos, String dataInicio, String dataFim,
                                                                         int empresa, int revenda, long contato, boolean apenasConsultorOnline) {
        Geral.TBuscaListaAgendamentos req = new Geral.TBuscaListaAgendamentos();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.ListaEmpresas = listaEmpresas;
        req.ListaDepartamentos = listaDepartamentos;
        req.DataInicio = dataInicio;
        req.DataFim = dataFim;
        req.Empresa = empresa;
        req.Revenda = revenda;
        req.Contato = contato;
        req.ApenasConsultorOnline = apenasConsultorOnline;
        req.MarcaRevenda = Configuracoes.Marca;
        return ExecutaResultado("BuscaListaAgendamentos", req, Geral.TBuscaListaAgendamentosResultado.class);
    }

    /** The service orders of the stores and departments in the period of tipoData, into dt. */
    public boolean BuscaListaOrdemServico(ERPDataTable dt, String listaEmpresas, String listaDepartamentos, String dataInicio, String dataFim,
                                          String listaTipoOs, int tipoData) {
        Geral.TBuscaListaOrdemServico req = new Geral.TBuscaListaOrdemServico();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.ListaEmpresas = listaEmpresas;
        req.ListaDepartamentos = listaDepartamentos;
        req.DataInicio = dataInicio;
        req.DataFim = dataFim;
        req.ListaTipoOs = listaTipoOs;
        req.TipoData = tipoData;
        return ExecutaTabelas("BuscaListaOrdemServico", req, dt);
    }

    /** The vehicle records (fichas) whose plate or chassis has the text, into dt. */
    public boolean BuscaFichaDMS(String placaChassi, ERPDataTable dt) {
        Geral.TBuscaFichaDMS req = new Geral.TBuscaFichaDMS();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.PlacaChassi = placaChassi;
        return ExecutaTabelas("BuscaFichaDMS", req, dt);
    }

    /**
     * Changes a vehicle's record in the dealer system (by chassis); operacao names the change
     * ("P" plate, "R" renavam, "V"...) and the other values are its new data.
     */
    public boolean AtualizaFichaVeiculo(String operacao, String chassi, int empresa, int revenda, String modelo, String combustivel, String cor,
                                        String data1Venda, String placa, String tipoPintura, String engenharia, String tipoVeiculo, String renavam,
                                        long clienteProprietario, int anoFabricacao, int anoModelo) {
        Geral.TAtualizaFichaVeiculo req = new Geral.TAtualizaFichaVeiculo();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        req.Operacao = operacao;
        req.Chassi = chassi;
        req.Empresa = empresa;
        req.Revenda = revenda;
        req.Modelo = modelo;
        req.Combustivel = combustivel;
        req.Cor = cor;
        req.Data1Venda = data1Venda;
        req.Placa = placa;
        req.TipoPintura = tipoPintura;
        req.Engenharia = engenharia;
        req.TipoVeiculo = tipoVeiculo;
        req.Renavam = renavam;
        req.ClienteProprietario = clienteProprietario;
        req.AnoFabricacao = anoFabricacao;
        req.AnoModelo = anoModelo;
        return !ExecutaResultado("AtualizaFichaVeiculo", req, Geral.TResposta.class).Erro;
    }

    /**
     * A vehicle's record (ficha) by chassis or plate; permiteNaoLocalizado accepts one the
     * dealer system does not know, periodicosListar brings its periodic services (leaving out
     * the km in kmDesconsiderar, else the group's).
     */
    public Geral.TBuscaDadosChassiResultado BuscaDadosChassiDMS(String chassi, String placa, boolean permiteNaoLocalizado, String kmDesconsiderar, boolean periodicosListar) {
        Geral.TBuscaDadosChassi req = new Geral.TBuscaDadosChassi();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        req.IdEmpresaGrupo = Configuracoes.IdEmpresaGrupo;
        req.Empresa = Configuracoes.EmpresaPadraoDMS;
        req.Revenda = Configuracoes.RevendaPadraoDMS;
        req.MarcaRevenda = Configuracoes.Marca;
        req.Chassi = chassi;
        req.Placa = placa;
        req.PermiteNaoLocalizado = permiteNaoLocalizado;
        req.PeriodicosKmDesconsiderar = Utils.StringEmpty(kmDesconsiderar) ? Configuracoes.KmDesconsiderar : kmDesconsiderar;
        req.PeriodicosListar = periodicosListar;
        return ExecutaResultado("BuscaDadosChassi", req, Geral.TBuscaDadosChassiResultado.class);
    }

    /**
     * A customer's vehicles in the dealer system (buscaHistorico: with their services). The
     * caller fills dt from the result's DataTable.
     */
    public Geral.TBuscaVeiculosDMSResultado BuscaVeiculosDMS(long idClienteDMS, ERPDataTable dt, boolean buscaHistorico, String chassi,
                                                             String filtroTiposServicoOs, boolean mostrarSolicitacoes) {
        Geral.TBuscaVeiculosDMS req = new Geral.TBuscaVeiculosDMS();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresaGrupo = Configuracoes.IdEmpresaGrupo;
        req.IdClienteDMS = idClienteDMS;
        req.BuscaHistorico = buscaHistorico;
        req.Chassi = chassi;
        req.FiltroTiposServicoOs = filtroTiposServicoOs;
        req.MostrarSolicitacoes = mostrarSolicitacoes;
        req.ListaEmpRevVeiculo = Configuracoes.ListaEmpRevVeiculo;
        req.ListaEmpRevHistorico = Configuracoes.ListaEmpRevHistorico;
        return ExecutaResultado("BuscaVeiculosDMS", req, Geral.TBuscaVeiculosDMSResultado.class);
    }

    /**
     * The periodic services of a vehicle record at its km (or at kmAtualizacao, the km it is
     * brought to), into dt; apenasConsulta does not record them.
     */
    public boolean CalculaPeriodicosDMS(ERPDataTable dt, long idFicha, String chassi, int kmAtual, int kmAtualizacao, String status, boolean apenasConsulta) {
        Geral.TCalculaPeriodicosDMS req = new Geral.TCalculaPeriodicosDMS();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresaGrupo = Configuracoes.IdEmpresaGrupo;
        req.KmDesconsiderar = Configuracoes.KmDesconsiderar;
        req.IdFicha = idFicha;
        req.Chassi = chassi;
        req.KmAtual = kmAtual;
        req.KmAtualizacao = kmAtualizacao;
        req.Status = status;
        req.ApenasConsulta = apenasConsulta;
        Geral.TCalculaPeriodicosDMSResultado res = ExecutaResultado("CalculaPeriodicosDMS", req, Geral.TCalculaPeriodicosDMSResultado.class);
        return !res.Erro && PreencheTabelas(res.DataTable, dt);
    }

    /**
     * A workshop service (by idAtendimento, or empresa + revenda + contato) with what the screen
     * asks for: buscaDadosAdicionais, buscaHistorico (its actions), buscaCadastroCliente and
     * buscaCondicoesPagamento; providencia, when given, is recorded first.
     */
    public Geral.TBuscaDadosAtendimentoResultado BuscaDadosAtendimento(long idAtendimento, int empresa, int revenda, long contato, int idEmpresa, long idClienteDMS,
                                                                       boolean buscaDadosAdicionais, boolean buscaHistorico, boolean buscaCadastroCliente,
                                                                       Geral.TOperacaoProvidencia providencia, boolean buscaCondicoesPagamento) {
        Geral.TBuscaDadosAtendimento req = new Geral.TBuscaDadosAtendimento();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        req.Versao = Constantes.VERSAO_APP;
        req.UsuarioMobile = true;
        req.ClienteAcesso = Configuracoes.IdClienteDMS;
        req.IdAtendimento = idAtendimento;
        req.Empresa = empresa;
        req.Revenda = revenda;
        req.Contato = contato;
        req.IdEmpresa = idEmpresa;
        req.IdClienteDMS = idClienteDMS;
        req.BuscaDadosAdicionais = buscaDadosAdicionais;
        req.BuscaHistoricoAtendimento = buscaHistorico;
        req.BuscaCadastroCliente = buscaCadastroCliente;
        if (providencia != null) req.OperacaoProvidencia = providencia;
        req.BuscaCondicoesPagamento = buscaCondicoesPagamento;
        Geral.TBuscaDadosAtendimentoResultado r = ExecutaResultado("BuscaDadosAtendimento", req, Geral.TBuscaDadosAtendimentoResultado.class);
        if (!r.Erro) GravaSolicitacoes(empresa, revenda, contato, r.DadosAtendimento.OficinaDMS.Solicitacoes);
        return r;
    }

    /** Changes a workshop service's fields (parametros); the result carries the service as it is now. */
    public Geral.TAtualizaAtendimentoResultado AtualizaAtendimento(long idAtendimento, int empresa, int revenda, long contato, long nroOs,
                                                                   Geral.TParametro[] parametros, boolean buscaCadastroCliente) {
        Geral.TAtualizaAtendimento req = new Geral.TAtualizaAtendimento();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        req.Versao = Constantes.VERSAO_APP;
        req.UsuarioMobile = true;
        req.ClienteAcesso = Configuracoes.IdClienteDMS;
        req.IdAtendimento = idAtendimento;
        req.Empresa = empresa;
        req.Revenda = revenda;
        req.Contato = contato;
        req.NroOs = nroOs;
        req.Atualizacao = parametros;
        req.BuscaCadastroCliente = buscaCadastroCliente;
        return ExecutaResultado("AtualizaAtendimento", req, Geral.TAtualizaAtendimentoResultado.class);
    }

    /** Has the service notify the customer of the workshop service's status. */
    public boolean NotificarStatusAtendimento(int idEmpresa, long contato) {
        Geral.TNotificarStatusAtendimento req = new Geral.TNotificarStatusAtendimento();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresa = idEmpresa;
        req.Contato = contato;
        return !ExecutaResultado("NotificarStatusAtendimento", req, Geral.TNotificarStatusAtendimentoResultado.class).Erro;
    }

    /** A check-in of a service (idCheckin, or the one of contato and tipo) for the operation given ("C" consult). */
    public Geral.TBuscaDadosCheckinResultado BuscaDadosCheckin(int idEmpresa, long idCheckin, long contato, String operacao, String chassi, long cliente,
                                                               String nomeCliente, String tipo, int idCheckinCapa) {
        Geral.TBuscaDadosCheckin req = new Geral.TBuscaDadosCheckin();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresaGrupo = Configuracoes.IdEmpresaGrupo;
        req.IdEmpresa = idEmpresa;
        req.IdCheckin = idCheckin;
        req.Contato = contato;
        req.Operacao = operacao;
        req.Chassi = chassi;
        req.Cliente = cliente;
        req.NomeCliente = nomeCliente;
        req.Tipo = tipo;
        req.IdCheckinCapa = idCheckinCapa;
        Geral.TBuscaDadosCheckinResultado r = ExecutaResultado("BuscaDadosCheckin", req, Geral.TBuscaDadosCheckinResultado.class);
        if (!r.Erro) GravaSolicitacoes(r.DadosAgenda.Dados.Empresa, r.DadosAgenda.Dados.Revenda, r.Contato, r.DadosAgenda.Solicitacoes);
        return r;
    }

    /** A check-in by its id (operation "C", consult). */
    public Geral.TBuscaDadosCheckinResultado BuscaDadosCheckin(long idCheckin) {
        return BuscaDadosCheckin(0, idCheckin, 0, "C", "", 0, "", "", 0);
    }

    /** Records a check-in as the screen filled it (dados), or excludes it. */
    public Geral.TAtualizaCheckinResultado AtualizaCheckin(Geral.TAtualizaCheckin dados) {
        dados.SessionId = Configuracoes.SessionId;
        dados.IdUsuario = Configuracoes.IdUsuario;
        return ExecutaResultado("AtualizaCheckin", dados, Geral.TAtualizaCheckinResultado.class);
    }

    /** The address of a check-in's PDF. */
    public Geral.TBuscaPdfCheckinResultado BuscaPdfCheckin(long idCheckin) {
        Geral.TBuscaPdfCheckin req = new Geral.TBuscaPdfCheckin();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdCheckin = idCheckin;
        return ExecutaResultado("BuscaPdfCheckin", req, Geral.TBuscaPdfCheckinResultado.class);
    }

    /**
     * Books a workshop appointment with a consultant (vendedor, codigoExterno, departamento) of the
     * store idEmpresa, for the services chosen (inicializacao.getCardapioAgendamento).
     */
    public Geral.TIncluiAgendamentoDMSResultado IncluiAgendamentoDMS(int vendedor, int codigoExterno, int departamento, Date dataHoraIni, Date dataHoraFim,
                                                                     String solicitacao, long cliente, String chassi, int idEmpresa, long idFicha,
                                                                     boolean clienteAguarda, boolean clienteSolicitaAvaliacao) {
        Geral.TIncluiAgendamentoDMS req = new Geral.TIncluiAgendamentoDMS();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresa = idEmpresa;
        req.IdFicha = idFicha;
        Geral.TMobIncluiAgendamento op = req.Operacao;
        int[] dms = EmpresaRevendaDMS(idEmpresa);
        op.Empresa = dms[0];
        op.Revenda = dms[1];
        op.Vendedor = vendedor;
        op.CodigoExterno = codigoExterno;
        op.Departamento = departamento;
        op.DataHoraIni = dataHoraIni;
        op.DataHoraFim = dataHoraFim;
        op.Solicitacao = solicitacao;
        op.Cliente = cliente;
        op.Chassi = chassi;
        op.ClienteAguardaConcessionaria = clienteAguarda;
        op.ClienteSolicitaAvaliacao = clienteSolicitaAvaliacao;
        op.IdUsuario = Configuracoes.IdUsuario;
        op.UsuarioAcao = Configuracoes.CodigoDMS;
        op.MarcaRevenda = Configuracoes.Marca;
        op.AcessoAdministrativo = !Configuracoes.AcessoConsumidor;
        ArrayList<Geral.TSolicitacao> cardapio = ((inicializacao) ctx.getApplicationContext()).getCardapioAgendamento();
        if (cardapio != null) op.Solicitacoes2 = cardapio.toArray(new Geral.TSolicitacao[0]);
        return ExecutaResultado("IncluiAgendamentoDMS", req, Geral.TIncluiAgendamentoDMSResultado.class);
    }

    /** A customer's workshop appointments (the caller fills its table from the result's DataTable). */
    public Geral.TBuscaMeusAgendamentosDMSResultado BuscaMeusAgendamentosDMS(long idClienteDMS, int idEmpresaGrupo) {
        Geral.TBuscaMeusAgendamentosDMS req = new Geral.TBuscaMeusAgendamentosDMS();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdClienteDMS = idClienteDMS;
        req.IdEmpresaGrupo = idEmpresaGrupo;
        return ExecutaResultado("BuscaMeusAgendamentosDMS", req, Geral.TBuscaMeusAgendamentosDMSResultado.class);
    }

    /** Cancels the workshop appointment of a service (empresa, revenda, contato). */
    public boolean CancelaAgendamentoDMS(int idEmpresa, int empresa, int revenda, long contato, String chassi, String placa) {
        Geral.TMobCancelaAgendamento req = new Geral.TMobCancelaAgendamento();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        req.IdEmpresa = idEmpresa;
        req.Empresa = empresa;
        req.Revenda = revenda;
        req.Contato = contato;
        req.Chassi = chassi;
        req.Placa = placa;
        return !ExecutaResultado("MobCancelaAgendamento", req, Geral.TResposta.class).Erro;
    }

    /** Moves a service's appointment to another time ("dd/MM/yyyy HH:mm" texts) and consultant. */
    public boolean ReagendarServico(int empresa, int revenda, long contato, String dataHoraIni, String dataHoraFim, int vendedor) {
        Geral.TReagendarServico req = new Geral.TReagendarServico();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        req.MarcaRevenda = Configuracoes.Marca;
        req.Empresa = empresa;
        req.Revenda = revenda;
        req.Contato = contato;
        req.DataHoraIniStr = dataHoraIni;
        req.DataHoraFimStr = dataHoraFim;
        req.Vendedor = vendedor;
        return !ExecutaResultado("ReagendarServico", req, Geral.TReagendarServicoResultado.class).Erro;
    }

    /** The services a vehicle can be booked for at a store (its periodic ones at kmAtualizacao). */
    public Geral.TBuscaServicosDisponiveisResultado BuscaServicosDisponiveis(String chassi, int idEmpresa, long kmAtualizacao) {
        Geral.TBuscaServicosDisponiveis req = new Geral.TBuscaServicosDisponiveis();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        req.MarcaRevenda = Configuracoes.Marca;
        req.PeriodicosKmDesconsiderar = Configuracoes.KmDesconsiderar;
        req.ClienteConsulta = Configuracoes.IdClienteDMS;
        req.Chassi = chassi;
        req.IdEmpresa = idEmpresa;
        int[] dms = EmpresaRevendaDMS(idEmpresa);
        req.Empresa = dms[0];
        req.Revenda = dms[1];
        req.KmAtualizacao = kmAtualizacao;
        return ExecutaResultado("BuscaServicosDisponiveis", req, Geral.TBuscaServicosDisponiveisResultado.class);
    }

    /** A kit of parts and services for a service's solicitation: its header into dtCapa, its items into dtItens. */
    public boolean BuscaDadosKit(ERPDataTable dtCapa, ERPDataTable dtItens, int empresa, int revenda, long contato, int nroSolicitacao, String codigo,
                                 String tipoServico, long cliente, String tipoPacote, String chassi) {
        Geral.TBuscaDadosKit req = new Geral.TBuscaDadosKit();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Usuario = Configuracoes.CodigoDMS;
        req.Empresa = empresa;
        req.Revenda = revenda;
        req.Contato = contato;
        req.NroSolicitacao = nroSolicitacao;
        req.Codigo = codigo;
        req.TipoServico = tipoServico;
        req.Cliente = cliente;
        req.TipoPacote = tipoPacote;
        req.Chassi = chassi;
        return ExecutaTabelas("BuscaDadosKit", req, dtCapa, dtItens);
    }

    /**
     * Parts ("P"), services ("S") or kits ("K") whose description has the text, or the kits
     * listed (listaItens), for a service's solicitation, into dt.
     */
    public boolean BuscaPecaServico(ERPDataTable dt, String tipo, String descricao, int empresa, int revenda, long contato, int nroSolicitacao,
                                    String listaItens, String tipoServico, int itemEstoque, String chassi, String tipoPacote) {
        Geral.TBuscaPecaServico req = new Geral.TBuscaPecaServico();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Usuario = Configuracoes.CodigoDMS;
        req.Tipo = tipo;
        req.Descricao = descricao;
        req.Empresa = empresa;
        req.Revenda = revenda;
        req.Contato = contato;
        req.NroSolicitacao = nroSolicitacao;
        req.ListaItens = listaItens;
        req.TipoServico = tipoServico;
        req.ItemEstoque = itemEstoque;
        req.Chassi = chassi;
        req.TipoPacote = tipoPacote;
        return ExecutaTabelas("BuscaPecaServico", req, dt);
    }

    /**
     * An operation on a part, service or kit of a service's solicitation ("I" include, "A"
     * change, "E" exclude; tipo "SOL" the solicitation itself, "D" the discounts), with its
     * values and discounts.
     */
    public boolean OperacaoPecaServico(String operacao, String tipo, int empresa, int revenda, long contato, int nroSolicitacao, int nroLancamento,
                                       String codigo, double valorUnitario, double quantidade, String tipoServico, String desSolicitacao,
                                       double pctDesconto, double valDesconto, boolean desconto, double valDescontoPecas, double valDescontoServicos,
                                       double pctDescontoPecas, double pctDescontoServicos) {
        Geral.TOperacaoPecaServico req = new Geral.TOperacaoPecaServico();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.UsuarioAcao = Configuracoes.CodigoDMS;
        req.UsuarioMobile = true;
        req.Operacao = operacao;
        req.Tipo = tipo;
        req.Empresa = empresa;
        req.Revenda = revenda;
        req.Contato = contato;
        req.NroSolicitacao = nroSolicitacao;
        req.NroLancamento = nroLancamento;
        req.Codigo = codigo;
        req.ValorUnitario = valorUnitario;
        req.Quantidade = quantidade;
        req.TipoServico = tipoServico;
        req.DesSolicitacao = desSolicitacao;
        req.PctDesconto = pctDesconto;
        req.ValDesconto = valDesconto;
        req.Desconto = desconto;
        req.ValDescontoPecas = valDescontoPecas;
        req.ValDescontoServicos = valDescontoServicos;
        req.PctDescontoPecas = pctDescontoPecas;
        req.PctDescontoServicos = pctDescontoServicos;
        Geral.TOperacaoPecaServicoResultado r = ExecutaResultado("OperacaoPecaServico", req, Geral.TOperacaoPecaServicoResultado.class);
        if (!r.Erro) GravaSolicitacoes(empresa, revenda, contato, r.Atendimento.DadosAtendimento.OficinaDMS.Solicitacoes);
        return !r.Erro;
    }

    /**
     * Links ("I") or unlinks ("E") a partner or driver (tipo) to a vehicle's owner; principal makes
     * the linked customer the main one.
     */
    public Geral.TIncluiSocioCondutorResultado IncluiSocioCondutor(String tipo, String operacao, long clientePrincipal, long clienteVinculado, String chassi, boolean principal) {
        Geral.TIncluiSocioCondutor req = new Geral.TIncluiSocioCondutor();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Cliente = Configuracoes.IdClienteDMS;
        req.Tipo = tipo;
        req.Operacao = operacao;
        req.ClientePrincipal = clientePrincipal;
        req.ClienteVinculado = clienteVinculado;
        req.Chassi = chassi;
        req.Principal = principal;
        return ExecutaResultado("IncluiSocioCondutor", req, Geral.TIncluiSocioCondutorResultado.class);
    }

    /** An operation on a vehicle record's photos ("I" include, "E" exclude, "O" order...); imagemPrivada hides them from the customer. */
    public boolean OperacaoFichaFoto(long idFicha, long[] idsArquivo, String operacao, boolean imagemPrivada) {
        Geral.TOperacaoFichaFoto req = new Geral.TOperacaoFichaFoto();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdCliente = Configuracoes.IdClienteUsuario;
        req.IdFicha = idFicha;
        req.ListaIdArquivo = idsArquivo;
        req.Operacao = operacao;
        req.ImagemPrivada = imagemPrivada;
        return !ExecutaResultado("OperacaoFichaFoto", req, Geral.TResposta.class).Erro;
    }

    /**
     * The customer's vehicle registration: "C" looks the plate up, "I" records the vehicle with
     * its data, "S" sends its documents (listaImagens, file ids).
     */
    public Geral.TRegistraVeiculoResultado RegistraVeiculo(String operacao, long idClienteDMSCadastro, String chassi, String placa, String modelo, int km,
                                                           int anoFabricacao, int anoModelo, String dataPrimeiraVenda, String cor, long[] listaImagens) {
        Geral.TRegistraVeiculo req = new Geral.TRegistraVeiculo();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdClienteDMS = Configuracoes.IdClienteDMS;
        req.Empresa = Configuracoes.EmpresaPadraoDMS;
        req.Revenda = Configuracoes.RevendaPadraoDMS;
        req.Operacao = operacao;
        req.IdClienteDMSCadastro = idClienteDMSCadastro;
        req.Chassi = chassi;
        req.Placa = placa;
        req.Modelo = modelo;
        req.Km = km;
        req.AnoFabricacao = anoFabricacao;
        req.AnoModelo = anoModelo;
        req.DataPrimeiraVenda = dataPrimeiraVenda;
        req.Cor = cor;
        req.ListaImagens = listaImagens;
        return ExecutaResultado("RegistraVeiculo", req, Geral.TRegistraVeiculoResultado.class);
    }

    /** Takes a vehicle off the customer's list, saying who owns it now. */
    public boolean ExcluiVeiculo(long idClienteDMS, String chassi, String placa, String nomeProprietario, String telefoneProprietario) {
        Geral.TExcluiVeiculo req = new Geral.TExcluiVeiculo();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Empresa = Configuracoes.EmpresaPadraoDMS;
        req.Revenda = Configuracoes.RevendaPadraoDMS;
        req.IdClienteDMS = idClienteDMS;
        req.Chassi = chassi;
        req.Placa = placa;
        req.NomeProprietario = nomeProprietario;
        req.TelefoneProprietario = telefoneProprietario;
        return !ExecutaResultado("ExcluiVeiculo", req, Geral.TResposta.class).Erro;
    }

    // ---- contents and mail

    /** A content (page) of the dealer, with its items. */
    public Geral.TBuscaConteudoResultado BuscaConteudo(long idConteudo) {
        Geral.TBuscaConteudo req = new Geral.TBuscaConteudo();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdCliente = Configuracoes.IdClienteUsuario;
        req.IdConteudo = idConteudo;
        return ExecutaResultado("BuscaConteudo", req, Geral.TBuscaConteudoResultado.class);
    }

    /**
     * The user's mailbox, deleting first the message idMensagemExcluir (or all of them); the
     * messages listed are kept in the local GER_MENSAGEM, so their pushes notify no more.
     */
    public Geral.TBuscaCorreioResultado BuscaCorreio(long idMensagemExcluir, boolean apagarTodas) {
        Geral.TBuscaCorreio req = new Geral.TBuscaCorreio();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.Versao = Constantes.VERSAO_APP;
        req.IdMensagemExcluir = idMensagemExcluir;
        req.ApagarTodas = apagarTodas;
        Geral.TBuscaCorreioResultado res = ExecutaResultado("BuscaCorreio", req, Geral.TBuscaCorreioResultado.class);
        if (!res.Erro && res.Itens != null)
            for (Geral.TBuscaMensagemResultado m : res.Itens) RegistraMensagemLocal(m.Id);
        return res;
    }

    /** A message of the mailbox, kept in the local GER_MENSAGEM as delivered. */
    public Geral.TBuscaMensagemResultado BuscaMensagem(long idMensagem) {
        Geral.TBuscaMensagem req = new Geral.TBuscaMensagem();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdCliente = Configuracoes.IdClienteUsuario;
        req.IdMensagem = idMensagem;
        Geral.TBuscaMensagemResultado res = ExecutaResultado("BuscaMensagem", req, Geral.TBuscaMensagemResultado.class);
        if (!res.Erro) RegistraMensagemLocal(idMensagem);
        return res;
    }

    public boolean ExcluiMensagem(long idMensagem) {
        Geral.TExcluiMensagem req = new Geral.TExcluiMensagem();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdMensagem = idMensagem;
        return !ExecutaResultado("ExcluiMensagem", req, Geral.TResposta.class).Erro;
    }

    /** An operation on a coupon ("B" looks the code up, ...). */
    public Geral.TOperacaoCupomResultado OperacaoCupom(String operacao, String codigoCupom, int idCupom) {
        Geral.TOperacaoCupom req = new Geral.TOperacaoCupom();
        req.SessionId = Configuracoes.SessionId;
        req.IdUsuario = Configuracoes.IdUsuario;
        req.IdEmpresaGrupo = Configuracoes.IdEmpresaGrupo;
        req.FusoHorarioLocal = FusoHorarioLocalHoras();
        req.Operacao = operacao;
        req.CodigoCupom = codigoCupom;
        req.IdCupom = idCupom;
        return ExecutaResultado("OperacaoCupom", req, Geral.TOperacaoCupomResultado.class);
    }

    // ---- notifications, time and logs

    /** Removes the app's notifications of the given ids (numbers, as they were posted) or tags. */
    public void RemoveNotificacao(String[] ids) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || ids == null) return;
        for (String id : ids) {
            if (Utils.StringEmpty(id)) continue;
            try {
                nm.cancel((int) Double.parseDouble(id.trim()));
            } catch (NumberFormatException e) {
                nm.cancel(id, 0);
            }
        }
    }

    /**
     * A time of the service (its time zone: Configuracoes.FusoHorario, else the device's) as the
     * same instant on the device's clock; null stays null.
     */
    public Date ConverteHoraLocal(Date data) {
        if (data == null) return null;
        TimeZone servidor = Utils.StringEmpty(Configuracoes.FusoHorario) ? TimeZone.getDefault() : TimeZone.getTimeZone(Configuracoes.FusoHorario);
        long t = data.getTime();
        return new Date(t + TimeZone.getDefault().getOffset(t) - servidor.getOffset(t));
    }

    /** ConverteHoraLocal for a "dd/MM/yyyy HH:mm:ss" text; a text in another form is returned as it is. */
    public String ConverteStringDataHoraLocal(String data) {
        Date d = ut.StringToDate(data, "dd/MM/yyyy HH:mm:ss");
        return d == null ? (data == null ? "" : data) : ut.dateToString(ConverteHoraLocal(d), "dd/MM/yyyy HH:mm:ss");
    }

    /** Adds the text to the crash reports' log (Crashlytics; the device log when Firebase is not set up). */
    public void GravaLogCrash(String texto) {
        try {
            FirebaseCrashlytics.getInstance().log(texto);
        } catch (IllegalStateException e) {
            android.util.Log.e(configApp.NomeAplicativo, texto);
        }
    }

    // ---- local helpers

    /** Replaces a local table's rows with a table of the service, in one transaction. */
    private void SubstituiTabelaLocal(String tabela, Geral.TGrupoCampos grupo, String dados) {
        SQLiteDatabase db = BancoLocal();
        DBLocalOperacoes op = new DBLocalOperacoes(db);
        ERPDataTable dt = new ERPDataTable(ctx, Modulo);
        ut.AlimentaDataTable(dt, grupo, dados);
        db.beginTransaction();
        try {
            db.delete(tabela, null, null);
            for (int r = 0; r < dt.Count(); r++) op.Insert(dt.get(r), grupo.Colunas, tabela, ctx);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** BuscaDadosFinaliza for a result's TDataTable (false when the service sent none). */
    private boolean PreencheTabelas(Geral.TDataTable dados, ERPDataTable... tabelas) {
        return BuscaDadosFinaliza(dados == null ? null : dados.GrupoCampos, tabelas, dados == null ? null : dados.ListaDados);
    }

    /** The user's vehicles of interest as the service returned them (when it did) replace the local VEI_INTERESSE. */
    private void GravaInteressesLocais(Geral.TDataTable interesses) {
        if (interesses == null || interesses.GrupoCampos == null || interesses.GrupoCampos.length == 0
                || interesses.ListaDados == null || interesses.ListaDados.length == 0) return;
        SubstituiTabelaLocal("VEI_INTERESSE", interesses.GrupoCampos[0], interesses.ListaDados[0]);
    }

    /** Keeps a mailbox message's id in the local GER_MENSAGEM (once). */
    private void RegistraMensagemLocal(long idMensagem) {
        SQLiteDatabase db = BancoLocal();
        if (new DBLocalOperacoes(db).ExecutaSQLLong("select count(*) from GER_MENSAGEM where ID = " + idMensagem) > 0) return;
        ContentValues cv = new ContentValues();
        cv.put("ID", idMensagem);
        db.insert("GER_MENSAGEM", null, cv);
    }

    /** The DMS company and dealer codes of a store (local GER_EMPRESA), {0, 0} when unknown. */
    private int[] EmpresaRevendaDMS(int idEmpresa) {
        int[] dms = {0, 0};
        android.database.Cursor c = BancoLocal().rawQuery("select EMPRESA_DMS, REVENDA_DMS from GER_EMPRESA where ID = ?", new String[]{String.valueOf(idEmpresa)});
        if (c.moveToFirst()) {
            dms[0] = c.getInt(0);
            dms[1] = c.getInt(1);
        }
        c.close();
        return dms;
    }

    /** The device's offset from UTC now, in whole hours (-3 in Brasília). */
    private static int FusoHorarioLocalHoras() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }

    private static String LeTexto(InputStream is) throws java.io.IOException {
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int lidos;
            while ((lidos = in.read(buffer)) > 0) out.write(buffer, 0, lidos);
            return out.toString("UTF-8");
        }
    }

    /**
     * Copies every public field of origem into the field of the same name and type of destino.
     */
    private static void CopiaCampos(Object origem, Object destino) {
        for (Field fd : destino.getClass().getFields()) {
            if (Modifier.isStatic(fd.getModifiers())) continue;
            try {
                Field fo = origem.getClass().getField(fd.getName());
                if (fo.getType() == fd.getType()) fd.set(destino, fo.get(origem));
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
            }
        }
    }

    private String VersaoApp() {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replaces the local requests (OFI_SOLICITACAO and its items) of a service with the ones the
     * web service returned: the request screens and totals read them from there.
     */
    private void GravaSolicitacoes(int empresa, int revenda, long contato, Geral.TSolicitacao[] sols) {
        if (sols == null) return;
        SQLiteDatabase db = BancoLocal();
        String onde = "EMPRESA = " + empresa + " and REVENDA = " + revenda + " and CONTATO = " + contato;
        db.execSQL("delete from OFI_SOLICITACAO_ITEM where ID_SOLICITACAO in (select ID from OFI_SOLICITACAO where " + onde + ")");
        db.delete("OFI_SOLICITACAO", onde, null);
        for (Geral.TSolicitacao s : sols) {
            ContentValues cv = new ContentValues();
            cv.put("EMPRESA", empresa);
            cv.put("REVENDA", revenda);
            cv.put("CONTATO", contato);
            cv.put("NRO_SOLICITACAO", s.NroSolicitacao);
            cv.put("DES_SOLICITACAO", s.Descricao);
            cv.put("SITUACAO", s.Situacao);
            cv.put("TIPO_SERVICO_OS", s.TipoServicoOs);
            cv.put("TIPO_SERVICO", s.TipoServico);
            long id = db.insert("OFI_SOLICITACAO", null, cv);
            if (s.Itens != null) for (Geral.TSolicitacaoItem i : s.Itens) {
                ContentValues c = new ContentValues();
                c.put("ID_SOLICITACAO", id);
                c.put("TIPO", i.Tipo);
                c.put("CODIGO", i.Codigo);
                c.put("CODIGO_PUBLICO", i.CodigoPublico);
                c.put("DESCRICAO", i.Descricao);
                c.put("KIT", i.Kit);
                c.put("NRO_LANCAMENTO", i.NroLancamento);
                c.put("QUANTIDADE", i.Quantidade);
                c.put("VAL_TOTAL", i.ValorTotal);
                c.put("VAL_UNITARIO", i.ValorUnitario);
                c.put("PER_DESCONTO", i.PerDesconto);
                c.put("VAL_DESCONTO", i.ValorDesconto);
                db.insert("OFI_SOLICITACAO_ITEM", null, c);
            }
        }
    }

    private SQLiteDatabase BancoLocal() {
        return DataBase.getInstance(ctx, configApp.DominioLogin, Modulo).getWritableDatabase();
    }
}
