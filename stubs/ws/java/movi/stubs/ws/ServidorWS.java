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

import java.awt.Color;
import java.awt.image.BufferedImage;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.imageio.ImageIO;

import movi.componentes.Geral;

public class ServidorWS {
    /** The seed file, relative to the project's folder unless the property movi.ws.dados names another. */
    public static final String ARQUIVO_DADOS = "stubs/ws/dados.json";
    public static final String MENSAGEM_LOGIN_INVALIDO = "Usuário ou senha inválidos.";
    public static final String MENSAGEM_SESSAO_INVALIDA = "Sessão expirada. Conecte-se novamente.";
    public static final String MENSAGEM_SENHA_ATUAL = "A senha atual não confere.";

    /** Same date form as the app's JSON (Utils.FORMATO_DATA_JSON). */
    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").serializeSpecialFloatingPointValues().create();
    final Dados dados;
    /** Open sessions: SessionId to user. */
    final Map<String, Usuario> sessoes = new HashMap<>();
    private final Map<String, Function<String, Object>> comandos = new HashMap<>();
    /** Report numbers of the Relatorios command that other modules than ModuloGerencial compute. */
    final Map<Integer, java.util.function.BiFunction<Usuario, Geral.TRelatoriosItem, Tabela>> relatorios = new HashMap<>();
    /** The statistics module also answers auxiliary list 5 (a customer's company accounts). */
    ModuloGerencial gerencial;
    /** The delivery module also answers auxiliary list 7 (locations) and the login's reasons. */
    ModuloEntrega entrega;
    /** The workshop module also answers auxiliary list 12 (dealer-system customers) and the login's follow-up types. */
    ModuloOficina oficina;
    /** The mail module also counts each user's unread messages (BuscaLeads' pending alerts). */
    ModuloFichaCorreio correio;
    /** Uploaded files by id, packages of files by id, and the file id each record's column holds. */
    final Map<Long, Arquivo> arquivos = new HashMap<>();
    final Map<Long, Pacote> pacotes = new HashMap<>();
    final Map<String, Long> colunasArquivo = new HashMap<>();
    private long proximoId = 1000;

    /** A new id for anything the stand-in creates (files, packages, records). */
    synchronized long novoId() {
        return ++proximoId;
    }

    static class Arquivo {
        long Id, IdPacote;
        String Nome, MimeType, Tipo;
        byte[] Bytes;
    }

    static class Pacote {
        long Id;
        String Observacao = "";
        List<Long> Arquivos = new ArrayList<>();
    }
    private HttpServer servidor;
    /** The leads module also serves the web admin's pages (GET /web/...). */
    ModuloLeads leads;
    /** The version the app store stand-in reports for the app (GET /store/apps/details). */
    public volatile String versaoNaLoja = "2.0";

    /** What dados.json holds. */
    static class Dados {
        List<Empresa> Empresas = new ArrayList<>();
        List<Usuario> Usuarios = new ArrayList<>();
        List<Departamento> Departamentos = new ArrayList<>();
        List<Consultor> Consultores = new ArrayList<>();
        List<Agendamento> Agendamentos = new ArrayList<>();
        List<Cliente> Clientes = new ArrayList<>();
        List<Veiculo> Veiculos = new ArrayList<>();
        int TempoAtendimento;
        boolean MostrarNomeFotoConsultor;
    }

    /** A dealer's customer, shared by every area (leads, profile, workshop, deliveries). */
    static class Cliente {
        long IdCliente, IdClienteDMS, IdClienteUsuario;
        String Nome, CPF, Email, Celular, Cidade, DataCadastro, UltimoAcesso, Categoria;
        boolean PossuiApp;
    }

    /** A customer's vehicle (IdCliente is the owner). */
    static class Veiculo {
        long IdCliente;
        String Chassi, Placa, Modelo, Marca, Cor, Renavam;
        int AnoFabricacao, AnoModelo, Km;
    }

    static class Empresa {
        int IdEmpresa, EmpresaDMS, RevendaDMS, IdEmpresaGrupo, Ordem;
        /** When the app's stock of this store was last brought up to date (AtualizaEstoqueVeiculo). */
        String EstoqueAtualizadoEm;
        String Nome, Endereco, Cidade, Cep, Telefone;
        boolean DisponivelAgendamentos, VisualizaAtendimentos, ConsultaEstoque, VisivelCliente;
    }

    static class Usuario {
        long IdUsuario;
        int CodigoDMS, QtdParcelasOficina;
        double PctDescontoPeca, PctDescontoServico, ValorParcelaMinima;
        boolean SilenciarForaExpediente;
        String Login, SenhaHash, NomeUsuario, Marca, TipoConcessionaria;
        int IdEmpresaGrupo, IdEmpresaPadrao, IdDepartamento;
        List<String> Funcoes = new ArrayList<>();
        List<Integer> Empresas = new ArrayList<>();
    }

    static class Departamento {
        int Empresa, Revenda, Departamento;
        String Nome, Identificacao;
    }

    static class Consultor {
        int Vendedor, IdEmpresa, Departamento;
        String Nome, HoraIni, HoraFim, IntervaloIni, IntervaloFim, Cor;
    }

    static class Agendamento {
        int Vendedor;
        String Data, HoraIni, HoraFim, NomeCliente, Placa;
    }

    public ServidorWS() throws IOException {
        String arquivo = System.getProperty("movi.ws.dados", ARQUIVO_DADOS);
        try (Reader r = Files.newBufferedReader(Paths.get(arquivo), StandardCharsets.UTF_8)) {
            dados = gson.fromJson(r, Dados.class);
        }
        for (Agendamento a : dados.Agendamentos) a.Data = data(a.Data);
        for (Cliente c : dados.Clientes) {
            c.DataCadastro = data(c.DataCadastro);
            c.UltimoAcesso = data(c.UltimoAcesso);
        }
        comandos.put("Login", this::login);
        comandos.put("FechaSessao", this::fechaSessao);
        comandos.put("BuscaDadosAuxiliares", this::buscaDadosAuxiliares);
        comandos.put("BuscaAgendamentosDMS", this::buscaAgendamentosDMS);
        comandos.put("EnviaArquivo", this::enviaArquivo);
        comandos.put("SincronizaUsuario", this::sincronizaUsuario);
        comandos.put("AlteraSenha", this::alteraSenha);
        comandos.put("AtualizaEstoqueVeiculo", this::atualizaEstoqueVeiculo);
        comandos.put("OperacaoImagem", this::operacaoImagem);
        comandos.put("BuscaPacote", this::buscaPacote);
        // Each area's commands and seed data (stubs/ws/dados_<area>.json) live in its own module.
        leads = new ModuloLeads(this);
        gerencial = new ModuloGerencial(this);
        entrega = new ModuloEntrega(this);
        new ModuloEstoque(this).chatAnuncio = leads::postaAnuncio;
        oficina = new ModuloOficina(this);
        new ModuloCheckin(this);
        correio = new ModuloFichaCorreio(this);
    }

    /** A module's command: its name is the Geral request type's name without the leading T. */
    void registra(String comando, Function<String, Object> tratamento) {
        comandos.put(comando, tratamento);
    }

    /** The command registered so far under that name (a module may wrap another's), or null. */
    Function<String, Object> comando(String nome) {
        return comandos.get(nome);
    }

    /** The user of an open session, or null. */
    Usuario usuario(String sessionId) {
        return sessionId == null ? null : sessoes.get(sessionId);
    }

    /** A module's seed file (stubs/ws/&lt;nome&gt;), read as the given type. */
    <T> T carrega(String nome, Class<T> tipo) {
        String arquivo = Paths.get(System.getProperty("movi.ws.dados", ARQUIVO_DADOS)).resolveSibling(nome).toString();
        try (Reader r = Files.newBufferedReader(Paths.get(arquivo), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, tipo);
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível ler " + arquivo, e);
        }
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
        if (caminho.startsWith("/arquivos/") && "GET".equals(troca.getRequestMethod())) {
            serveArquivo(troca, caminho);
            return;
        }
        if ((caminho.startsWith("/web/") || caminho.startsWith("/store/")) && "GET".equals(troca.getRequestMethod())) {
            ModuloLeads.Pagina pagina;
            // The web pages read what the commands change, so they take the commands' lock.
            synchronized (this) {
                pagina = caminho.startsWith("/web/") ? leads.paginaWeb(caminho, troca.getRequestURI().getRawQuery())
                        // The app store's page of the app, as Utils.GetStoreAppVersion reads it.
                        : new ModuloLeads.Pagina(200, "<html><body><div itemprop=\"softwareVersion\">" + versaoNaLoja + "</div></body></html>");
            }
            byte[] html = pagina.html.getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            troca.sendResponseHeaders(pagina.status, html.length);
            try (OutputStream os = troca.getResponseBody()) {
                os.write(html);
            }
            return;
        }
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

    /** GET /arquivos/<id>/<name>: the stored file's bytes, 404 when there is none. */
    private void serveArquivo(HttpExchange troca, String caminho) throws IOException {
        Arquivo a;
        synchronized (this) {
            String[] partes = caminho.split("/");
            a = partes.length > 2 && partes[2].matches("\\d+") ? arquivos.get(Long.parseLong(partes[2])) : null;
        }
        byte[] resposta = a == null ? "Arquivo não encontrado".getBytes(StandardCharsets.UTF_8) : a.Bytes;
        if (a != null) troca.getResponseHeaders().add("Content-Type", a.MimeType);
        troca.sendResponseHeaders(a == null ? 404 : 200, resposta.length);
        try (OutputStream os = troca.getResponseBody()) {
            os.write(resposta);
        }
    }

    /** The address a stored file is served at. */
    String urlArquivo(Arquivo a) {
        return url() + "arquivos/" + a.Id + "/" + a.Nome;
    }

    private static String leCorpo(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        is.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** "HOJE+n" / "HOJE-n" as the date n days from today (dd/MM/yyyy); other text as it is. */
    static String data(String texto) {
        if (texto == null || !texto.startsWith("HOJE")) return texto;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, texto.length() > 4 ? Integer.parseInt(texto.substring(4).replace("+", "")) : 0);
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }

    Empresa empresa(int idEmpresa) {
        for (Empresa e : dados.Empresas) if (e.IdEmpresa == idEmpresa) return e;
        return null;
    }

    /** The value of a request parameter, or "" when it is absent. */
    static String parametro(Geral.TParametro[] parametros, String nome) {
        if (parametros != null) for (Geral.TParametro p : parametros) if (nome.equals(p.Nome)) return p.Valor == null ? "" : p.Valor;
        return "";
    }

    /** A result of the given type refused for a session that is not open. */
    <T> T sessaoInvalida(Class<T> tipo) {
        try {
            T res = tipo.getConstructor().newInstance();
            tipo.getField("Erro").setBoolean(res, true);
            tipo.getField("SessaoValida").setBoolean(res, false);
            tipo.getField("MensagemErro").set(res, MENSAGEM_SESSAO_INVALIDA);
            return res;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
        res.IntegracaoExterna = true;
        res.VersaoOk = true;
        res.SessionId = sessao;
        res.AccessToken = UUID.randomUUID().toString();
        res.RefreshToken = UUID.randomUUID().toString();
        res.UrlServicos = url();
        res.UrlServicosWeb = url() + "web/";
        res.IdUsuario = u.IdUsuario;
        res.CodigoDMS = u.CodigoDMS;
        res.PctDescontoPeca = u.PctDescontoPeca;
        res.PctDescontoServico = u.PctDescontoServico;
        res.QtdParcelasOficina = u.QtdParcelasOficina;
        res.ValorParcelaMinima = u.ValorParcelaMinima;
        res.NomeUsuario = u.NomeUsuario;
        res.IdEmpresaGrupo = u.IdEmpresaGrupo;
        res.IdEmpresaPadrao = u.IdEmpresaPadrao;
        res.IdDepartamento = u.IdDepartamento;
        res.Marca = u.Marca;
        res.TipoConcessionaria = u.TipoConcessionaria;
        List<Geral.TFilial> filiais = new ArrayList<>();
        Tabela gerEmpresa = new Tabela("ID:Int32", "ID_ARQUIVO:Int32", "EMPRESA_DMS:Int32", "REVENDA_DMS:Int32", "NOME:String", "ENDERECO:String",
                "NOME_CIDADE:String", "CEP:String", "TEL_RESIDENCIAL:String", "DISPONIVEL_AGENDAMENTOS:Int32", "ID_EMPRESA_GRUPO:Int32", "ORDEM:Int32",
                "CONSULTA_ESTOQUE:Int32", "VISUALIZA_ATENDIMENTOS:Int32", "VISIVEL_CLIENTE:Int32");
        for (int id : u.Empresas) {
            Empresa e = empresa(id);
            Geral.TFilial f = new Geral.TFilial();
            f.IdEmpresa = e.IdEmpresa;
            f.EmpresaDMS = e.EmpresaDMS;
            f.RevendaDMS = e.RevendaDMS;
            f.IdEmpresaGrupo = e.IdEmpresaGrupo;
            f.Nome = e.Nome;
            f.EmpresaPadrao = e.IdEmpresa == u.IdEmpresaPadrao;
            f.VisualizaAtendimentos = e.VisualizaAtendimentos;
            f.ConsultaEstoque = e.ConsultaEstoque;
            filiais.add(f);
            gerEmpresa.linha(e.IdEmpresa, e.IdEmpresa, e.EmpresaDMS, e.RevendaDMS, e.Nome, e.Endereco, e.Cidade, e.Cep, e.Telefone,
                    e.DisponivelAgendamentos ? 1 : 0, e.IdEmpresaGrupo, e.Ordem, e.ConsultaEstoque ? 1 : 0, e.VisualizaAtendimentos ? 1 : 0, e.VisivelCliente ? 1 : 0);
        }
        res.Filiais = filiais.toArray(new Geral.TFilial[0]);
        res.DtConfig = Tabela.conjunto(gson, gerEmpresa, gerUsuario(u), entrega.motivos(), oficina.tiposProvidencia());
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

    /** The user's record as the app keeps it in GER_USUARIO, with the photo last sent for it. */
    private Tabela gerUsuario(Usuario u) {
        Arquivo foto = arquivos.get(colunasArquivo.get(Geral.TEnviaArquivoTabela.GER_USUARIO + "." + Geral.TEnviaArquivoColuna.ID_ARQUIVO_FOTO + "." + u.IdUsuario));
        return new Tabela("ID:Int64", "NOME:String", "SILENCIAR_FORA_EXPEDIENTE:Int32", "ARQUIVO_URL:String", "ID_ARQUIVO_FOTO:Int64")
                .linha(u.IdUsuario, u.NomeUsuario, u.SilenciarForaExpediente ? 1 : 0, foto == null ? null : urlArquivo(foto), foto == null ? null : foto.Id);
    }

    /** Applies the user's changed settings and returns the user's record. */
    private Object sincronizaUsuario(String corpo) {
        Geral.TSincronizaUsuario req = gson.fromJson(corpo, Geral.TSincronizaUsuario.class);
        Usuario u = sessoes.get(req.SessionId);
        if (u == null) return sessaoInvalida(Geral.TSincronizaUsuarioResultado.class);
        Geral.TSincronizaUsuarioResultado res = new Geral.TSincronizaUsuarioResultado();
        res.SessaoValida = true;
        String silenciar = parametro(req.Atualizacao, "SILENCIAR_FORA_EXPEDIENTE");
        if (!silenciar.isEmpty()) u.SilenciarForaExpediente = silenciar.equals("1");
        res.Cadastro = Tabela.conjunto(gson, gerUsuario(u));
        return res;
    }

    /** Changes a password when the current one matches. */
    private Object alteraSenha(String corpo) {
        Geral.TAlteraSenha req = gson.fromJson(corpo, Geral.TAlteraSenha.class);
        Usuario u = sessoes.get(req.SessionId);
        if (u == null) return sessaoInvalida(Geral.TResposta.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        Usuario alvo = null;
        for (Usuario x : dados.Usuarios) if (x.IdUsuario == req.IdUsuarioAlterar) alvo = x;
        if (alvo == null || !alvo.SenhaHash.equals(req.SenhaAtual)) {
            res.Erro = true;
            res.MensagemErro = MENSAGEM_SENHA_ATUAL;
            return res;
        }
        alvo.SenhaHash = req.NovaSenha;
        if (req.NovoLogin != null && !req.NovoLogin.isEmpty()) alvo.Login = req.NovoLogin;
        return res;
    }

    /** Brings the app's stock of the listed stores up to date (records when). */
    private Object atualizaEstoqueVeiculo(String corpo) {
        Geral.TAtualizaEstoqueVeiculo req = gson.fromJson(corpo, Geral.TAtualizaEstoqueVeiculo.class);
        if (!sessoes.containsKey(req.SessionId)) return sessaoInvalida(Geral.TResposta.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        for (String id : (req.ListaEmpresas == null ? "" : req.ListaEmpresas).split(",")) {
            Empresa e = id.trim().matches("\\d+") ? empresa(Integer.parseInt(id.trim())) : null;
            if (e == null) {
                res.Erro = true;
                res.MensagemErro = "Loja " + id + " não encontrada.";
                return res;
            }
            e.EstoqueAtualizadoEm = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date());
        }
        return res;
    }

    /** The service's auxiliary lists: 5 company accounts, 6 consultants' photos, 7 locations, 10 and 11 departments, 12 dealer-system customers. */
    private Object buscaDadosAuxiliares(String corpo) {
        Geral.TBuscaDadosAuxiliares req = gson.fromJson(corpo, Geral.TBuscaDadosAuxiliares.class);
        if (!sessoes.containsKey(req.SessionId)) return sessaoInvalida(Geral.TRetornoDados.class);
        switch (req.Codigo) {
            case 6: {
                List<String> vendedores = Arrays.asList(parametro(req.Parametros, "LISTA_VENDEDORES").split(","));
                Tabela t = new Tabela("EMPRESA:Int32", "REVENDA:Int32", "VENDEDOR:Int32", "FOTO_VENDEDOR:String");
                for (Consultor c : dados.Consultores) {
                    Empresa e = empresa(c.IdEmpresa);
                    if (vendedores.contains(String.valueOf(c.Vendedor)) && parametro(req.Parametros, "EMPRESA").equals(String.valueOf(e.EmpresaDMS))
                            && parametro(req.Parametros, "REVENDA").equals(String.valueOf(e.RevendaDMS)))
                        t.linha(e.EmpresaDMS, e.RevendaDMS, c.Vendedor, foto(c.Cor));
                }
                return Tabela.retorno(gson, t);
            }
            case 5:
                return gerencial.contasConectadas(req);
            case 7:
                return Tabela.retorno(gson, entrega.localizacoes());
            case 12:
                return Tabela.retorno(gson, oficina.clientesDMS(parametro(req.Parametros, "BUSCA"), Integer.parseInt("0" + parametro(req.Parametros, "ID_EMPRESA_GRUPO"))));
            case 10:
            case 11: {
                List<String> lojas = Arrays.asList(parametro(req.Parametros, "LISTA_EMPRESA_REVENDA").split(","));
                String identificacao = parametro(req.Parametros, "IDENTIFICACAO");
                Tabela t = new Tabela("EMPRESA:Int32", "REVENDA:Int32", "DEPARTAMENTO:Int32", "NOME:String");
                for (Departamento d : dados.Departamentos)
                    if (lojas.contains(d.Empresa + "." + d.Revenda) && (identificacao.isEmpty() || identificacao.equals(d.Identificacao)))
                        t.linha(d.Empresa, d.Revenda, d.Departamento, d.Nome);
                return Tabela.retorno(gson, t);
            }
            default: {
                Geral.TRetornoDados res = new Geral.TRetornoDados();
                res.Erro = true;
                res.SessaoValida = true;
                res.MensagemErro = "Consulta auxiliar " + req.Codigo + " desconhecida.";
                return res;
            }
        }
    }

    /** A consultant's placeholder photo: a 48x48 PNG of one colour, in Base64. */
    static String foto(String cor) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(cor));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static int minutos(String hora) {
        return Integer.parseInt(hora.substring(0, 2)) * 60 + Integer.parseInt(hora.substring(3, 5));
    }

    static String hora(int minutos) {
        return String.format("%02d:%02d", minutos / 60, minutos % 60);
    }

    /**
     * The store's consultants on a day, their time in blocks of TempoAtendimento: a block is free
     * unless it meets the break, an appointment of that consultant on that day, or a time already
     * past.
     */
    private Object buscaAgendamentosDMS(String corpo) {
        Geral.TBuscaAgendamentosDMS req = gson.fromJson(corpo, Geral.TBuscaAgendamentosDMS.class);
        if (!sessoes.containsKey(req.SessionId)) return sessaoInvalida(Geral.TBuscaAgendamentosDMSResultado.class);
        Geral.TBuscaAgendamentosDMSResultado res = new Geral.TBuscaAgendamentosDMSResultado();
        res.SessaoValida = true;
        res.TempoAtendimento = dados.TempoAtendimento;
        res.MostrarNomeFotoConsultor = dados.MostrarNomeFotoConsultor;
        Calendar agora = Calendar.getInstance();
        String hoje = new SimpleDateFormat("dd/MM/yyyy").format(agora.getTime());
        int agoraMin = agora.get(Calendar.HOUR_OF_DAY) * 60 + agora.get(Calendar.MINUTE);
        boolean passado;
        try {
            passado = new SimpleDateFormat("dd/MM/yyyy").parse(req.DataStr).before(new SimpleDateFormat("dd/MM/yyyy").parse(hoje));
        } catch (java.text.ParseException e) {
            res.Erro = true;
            res.MensagemErro = "Data inválida: " + req.DataStr;
            return res;
        }
        List<Geral.TMobItemConsultor> consultores = new ArrayList<>();
        int inicio = Integer.MAX_VALUE, fim = 0;
        for (Consultor c : dados.Consultores) {
            if (c.IdEmpresa != req.IdEmpresa) continue;
            Empresa e = empresa(c.IdEmpresa);
            Geral.TMobItemConsultor item = new Geral.TMobItemConsultor();
            item.Nome = c.Nome;
            item.Vendedor = c.Vendedor;
            item.CodigoExterno = c.Vendedor;
            item.Empresa = e.EmpresaDMS;
            item.Revenda = e.RevendaDMS;
            item.Departamento = c.Departamento;
            item.DadosHorario.HoraIni = c.HoraIni;
            item.DadosHorario.HoraFim = c.HoraFim;
            item.DadosHorario.IntervaloIni1 = c.IntervaloIni;
            item.DadosHorario.IntervaloFim1 = c.IntervaloFim;
            item.DadosHorario.TempoAtendimento = dados.TempoAtendimento;
            item.DadosHorario.Empresa = e.EmpresaDMS;
            item.DadosHorario.Revenda = e.RevendaDMS;
            List<Geral.TMobBlocoHorario> todos = new ArrayList<>(), livres = new ArrayList<>();
            for (int m = minutos(c.HoraIni); m + dados.TempoAtendimento <= minutos(c.HoraFim); m += dados.TempoAtendimento) {
                int f = m + dados.TempoAtendimento;
                Geral.TMobBlocoHorario b = new Geral.TMobBlocoHorario();
                b.HoraIni = hora(m) + ":00";
                b.HoraFim = hora(f) + ":00";
                b.Intervalo = c.IntervaloIni != null && m < minutos(c.IntervaloFim) && f > minutos(c.IntervaloIni);
                for (Agendamento a : dados.Agendamentos)
                    if (a.Vendedor == c.Vendedor && a.Data.equals(req.DataStr) && m < minutos(a.HoraFim) && f > minutos(a.HoraIni)) {
                        b.NomeCliente = a.NomeCliente;
                        b.Placa = req.MostraPlaca ? a.Placa : null;
                    }
                b.DataHoraPrevista = req.DataStr + " " + hora(f);
                b.DataHoraPrevistaCaption = "Previsão " + hora(f);
                todos.add(b);
                if (!b.Intervalo && b.NomeCliente == null && !passado && !(req.DataStr.equals(hoje) && m <= agoraMin)) livres.add(b);
                inicio = Math.min(inicio, m);
                fim = Math.max(fim, f);
            }
            item.Horarios = todos.toArray(new Geral.TMobBlocoHorario[0]);
            item.HorariosDisponivel = livres.toArray(new Geral.TMobBlocoHorario[0]);
            consultores.add(item);
        }
        res.Consultores = consultores.toArray(new Geral.TMobItemConsultor[0]);
        if (!consultores.isEmpty()) {
            res.HoraInicio = hora(inicio);
            res.HoraFim = hora(fim);
            res.QuantidadeBlocos = (fim - inicio) / dados.TempoAtendimento;
        }
        return res;
    }

    /** Stores an uploaded file, in a package when asked, and in the named record's column. */
    private Object enviaArquivo(String corpo) {
        Geral.TEnviaArquivo req = gson.fromJson(corpo, Geral.TEnviaArquivo.class);
        Usuario u = sessoes.get(req.SessionId);
        if (u == null) return sessaoInvalida(Geral.TEnviaArquivoResultado.class);
        Geral.TEnviaArquivoResultado res = new Geral.TEnviaArquivoResultado();
        res.SessaoValida = true;
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(req.Binary == null ? "" : req.Binary);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            res.Erro = true;
            res.MensagemErro = "Arquivo vazio.";
            return res;
        }
        Arquivo a = new Arquivo();
        a.Id = novoId();
        a.Nome = req.NomeArquivo == null || req.NomeArquivo.isEmpty() ? "arquivo" : req.NomeArquivo.replaceAll("[^A-Za-z0-9._-]", "_");
        a.MimeType = req.MimeType == null ? "application/octet-stream" : req.MimeType;
        a.Tipo = req.Tipo;
        a.Bytes = bytes;
        Pacote p = pacotes.get(req.IdArquivoPacote);
        if (p == null && req.GerarPacote) {
            p = new Pacote();
            p.Id = novoId();
            pacotes.put(p.Id, p);
        }
        if (p != null) {
            p.Arquivos.add(a.Id);
            a.IdPacote = p.Id;
        }
        arquivos.put(a.Id, a);
        if (req.Operacao != null && req.Operacao.Tabela != null && req.Operacao.Tabela != Geral.TEnviaArquivoTabela.NENHUMA) {
            String chave = req.Operacao.Tabela + "." + req.Operacao.Coluna + "." + req.Operacao.IdRegistro;
            if (req.Operacao.Excluir) colunasArquivo.remove(chave);
            else colunasArquivo.put(chave, a.Id);
        }
        res.OperacaoOk = true;
        res.NovoId = a.Id;
        res.IdArquivoPacote = a.IdPacote;
        res.ArquivoUrl = urlArquivo(a);
        res.CaminhoRelativo = "arquivos/" + a.Id + "/" + a.Nome;
        return res;
    }

    /** "E" deletes the files (and takes them out of their packages). */
    private Object operacaoImagem(String corpo) {
        Geral.TOperacaoImagem req = gson.fromJson(corpo, Geral.TOperacaoImagem.class);
        if (!sessoes.containsKey(req.SessionId)) return sessaoInvalida(Geral.TResposta.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        if (!"E".equals(req.Operacao)) {
            res.Erro = true;
            res.MensagemErro = "Operação desconhecida: " + req.Operacao;
            return res;
        }
        for (long id : req.ListaArquivos == null ? new long[0] : req.ListaArquivos) {
            Arquivo a = arquivos.remove(id);
            if (a == null) {
                res.Erro = true;
                res.MensagemErro = "Arquivo " + id + " não encontrado.";
                continue;
            }
            Pacote p = pacotes.get(a.IdPacote);
            if (p != null) p.Arquivos.remove(a.Id);
        }
        return res;
    }

    /** "C" reads a package with its files, "O" changes its observation. */
    private Object buscaPacote(String corpo) {
        Geral.TBuscaPacote req = gson.fromJson(corpo, Geral.TBuscaPacote.class);
        if (!sessoes.containsKey(req.SessionId)) return sessaoInvalida(Geral.TBuscaPacoteResultado.class);
        Geral.TBuscaPacoteResultado res = new Geral.TBuscaPacoteResultado();
        res.SessaoValida = true;
        Pacote p = pacotes.get(req.IdPacote);
        if (p == null) {
            res.Erro = true;
            res.MensagemErro = "Pacote " + req.IdPacote + " não encontrado.";
            return res;
        }
        if ("O".equals(req.Operacao)) p.Observacao = req.Observacao == null ? "" : req.Observacao;
        res.IdPacote = p.Id;
        res.Observacao = p.Observacao;
        res.Editando = true;
        res.Arquivos = new Geral.TBuscaPacoteResultadoItem[p.Arquivos.size()];
        for (int i = 0; i < p.Arquivos.size(); i++) {
            Arquivo a = arquivos.get(p.Arquivos.get(i));
            Geral.TBuscaPacoteResultadoItem item = new Geral.TBuscaPacoteResultadoItem();
            item.Id = a.Id;
            item.Tipo = a.Tipo;
            item.ArquivoUrl = urlArquivo(a);
            res.Arquivos[i] = item;
        }
        return res;
    }
}
