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
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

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
    private static final String CHAVE_CONFIGURACOES = "CONFIGURACOES";
    /**
     * The login domain of this app: it names the local database.
     */
    private static final String DOMINIO_LOGIN = "moviadmin";
    /**
     * The local tables the login's DtConfig carries, in this order.
     */
    private static final String[] TABELAS_LOGIN = {"GER_EMPRESA", "GER_USUARIO"};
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

    public boolean Conectado() {
        return Configuracoes != null && !Utils.StringEmpty(Configuracoes.SessionId);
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
        return BuscaDadosFinaliza(resultado.GrupoCampos, tabelas, resultado.ListaDados);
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

    private SQLiteDatabase BancoLocal() {
        return DataBase.getInstance(ctx, configApp.DominioLogin, Modulo).getWritableDatabase();
    }
}
