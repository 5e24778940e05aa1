/*
 * STAND-IN for the dealer's web service (not the real service, which cannot be reached here).
 * A small HTTP server on 127.0.0.1 that answers the commands movi.componentes.Aplicacao sends
 * (POST Comandos/<Command>.ashx with the Geral request type as JSON, answered with the Geral
 * result type as JSON), from an in-memory store seeded by stubs/ws/dados.json and changed by the
 * writes. Tests and the start command (movi.host.Iniciar) run it; the app is pointed at it through
 * the URL_BASE setting.
 */
package movi.stubs.ws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import movi.componentes.Geral;

public class ServidorWS {
    /** The seed file, relative to the project's folder unless the property movi.ws.dados names another. */
    public static final String ARQUIVO_DADOS = "stubs/ws/dados.json";
    public static final String MENSAGEM_LOGIN_INVALIDO = "Usuário ou senha inválidos.";
    public static final String MENSAGEM_SESSAO_INVALIDA = "Sessão expirada. Conecte-se novamente.";

    /** Same date form as the app's JSON (Utils.FORMATO_DATA_JSON). */
    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").serializeSpecialFloatingPointValues().create();
    final Dados dados;
    /** Open sessions: SessionId to user. */
    final Map<String, Usuario> sessoes = new HashMap<>();
    private final Map<String, Function<String, Object>> comandos = new HashMap<>();
    private HttpServer servidor;

    /** What dados.json holds. */
    static class Dados {
        List<Usuario> Usuarios = new ArrayList<>();
    }

    static class Usuario {
        long IdUsuario;
        String Login, SenhaHash, NomeUsuario, Email, Marca, TipoConcessionaria;
        int IdEmpresaGrupo, IdEmpresaPadrao, IdDepartamento;
        List<String> Funcoes = new ArrayList<>();
        List<Geral.TFilial> Filiais = new ArrayList<>();
    }

    public ServidorWS() throws IOException {
        String arquivo = System.getProperty("movi.ws.dados", ARQUIVO_DADOS);
        try (Reader r = Files.newBufferedReader(Paths.get(arquivo), StandardCharsets.UTF_8)) {
            dados = gson.fromJson(r, Dados.class);
        }
        comandos.put("Login", this::login);
        comandos.put("FechaSessao", this::fechaSessao);
    }

    /** Starts listening on 127.0.0.1 at the given port (0: any free one). */
    public static ServidorWS inicia(int porta) throws IOException {
        ServidorWS ws = new ServidorWS();
        ws.servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        ws.servidor.createContext("/", ws::atende);
        ws.servidor.start();
        return ws;
    }

    /** The base address to give the app (its URL_BASE setting). */
    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    public void para() {
        servidor.stop(0);
    }

    private void atende(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        String nome = caminho.substring(caminho.lastIndexOf('/') + 1).replace(".ashx", "");
        Function<String, Object> comando = comandos.get(nome);
        byte[] resposta;
        int status = 200;
        if (comando == null || !"POST".equals(troca.getRequestMethod())) {
            status = 404;
            resposta = ("Comando desconhecido: " + caminho).getBytes(StandardCharsets.UTF_8);
        } else {
            String corpo = leCorpo(troca.getRequestBody());
            synchronized (this) {
                resposta = gson.toJson(comando.apply(corpo)).getBytes(StandardCharsets.UTF_8);
            }
            troca.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        troca.sendResponseHeaders(status, resposta.length);
        try (OutputStream os = troca.getResponseBody()) {
            os.write(resposta);
        }
    }

    private static String leCorpo(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        is.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- commands

    private Object login(String corpo) {
        Geral.TLogin req = gson.fromJson(corpo, Geral.TLogin.class);
        Geral.TResultadoLogin res = new Geral.TResultadoLogin();
        Usuario u = null;
        for (Usuario x : dados.Usuarios)
            if (req.Login != null && x.Login.equalsIgnoreCase(req.Login.trim())) u = x;
        if (u == null || !u.SenhaHash.equals(req.Senha)) {
            res.Erro = true;
            res.MensagemErro = MENSAGEM_LOGIN_INVALIDO;
            return res;
        }
        String sessao = UUID.randomUUID().toString();
        sessoes.put(sessao, u);
        res.LoginAutorizado = true;
        res.VersaoOk = true;
        res.SessionId = sessao;
        res.AccessToken = UUID.randomUUID().toString();
        res.RefreshToken = UUID.randomUUID().toString();
        res.UrlServicos = url();
        res.UrlServicosWeb = url() + "web/";
        res.IdUsuario = u.IdUsuario;
        res.NomeUsuario = u.NomeUsuario;
        res.IdEmpresaGrupo = u.IdEmpresaGrupo;
        res.IdEmpresaPadrao = u.IdEmpresaPadrao;
        res.IdDepartamento = u.IdDepartamento;
        res.Marca = u.Marca;
        res.TipoConcessionaria = u.TipoConcessionaria;
        res.Filiais = u.Filiais.toArray(new Geral.TFilial[0]);
        res.FuncoesUsuario = new Geral.TFuncao[u.Funcoes.size()];
        for (int i = 0; i < u.Funcoes.size(); i++) {
            Geral.TFuncao f = new Geral.TFuncao();
            f.Funcao = Geral.TDicFuncao.valueOf(u.Funcoes.get(i)).ordinal();
            f.Menu = u.Funcoes.get(i).startsWith("Menu");
            res.FuncoesUsuario[i] = f;
        }
        return res;
    }

    private Object fechaSessao(String corpo) {
        Geral.TFechaSessao req = gson.fromJson(corpo, Geral.TFechaSessao.class);
        Geral.TFechaSessaoResultado res = new Geral.TFechaSessaoResultado();
        res.SessaoValida = sessoes.remove(req.SessionId) != null;
        if (!res.SessaoValida) {
            res.Erro = true;
            res.MensagemErro = MENSAGEM_SESSAO_INVALIDA;
        }
        return res;
    }
}
