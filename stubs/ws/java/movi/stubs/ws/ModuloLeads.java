/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of leads, the home screen's counters, push messages and the consultant picker.
 */
package movi.stubs.ws;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import movi.componentes.Geral;

/**
 * Leads (chats between a store's consultant and a customer) kept in memory, seeded by
 * dados_leads.json and changed by the app: messages sent, a lead taken, forwarded or closed. A
 * user sees the leads of the stores given to the user in dados.json. Times go out in the
 * stand-in's time zone, as the app's JSON dates (yyyy-MM-dd'T'HH:mm:ss).
 */
class ModuloLeads {
    private static final String FORMATO = "yyyy-MM-dd'T'HH:mm:ss";
    private final ServidorWS ws;
    private final Seed seed;
    /** Temporary tokens of the web admin (TokenTemp) and the users with an open web session. */
    private final Map<String, Long> tokens = new HashMap<>();
    private final Set<Long> sessoesWeb = new HashSet<>();

    static class Seed {
        List<Lead> Leads = new ArrayList<>();
        List<Venda> Vendas = new ArrayList<>();
        List<Oferta> Ofertas = new ArrayList<>();
        List<Campanha> Campanhas = new ArrayList<>();
    }

    static class Lead {
        long Id, IdCliente, IdUsuarioTomador, IdAtendimento;
        /** Who forwarded the lead to its present consultant (0: nobody). */
        long EncaminhadoPor;
        int IdEmpresa, Departamento;
        String Assunto, Categoria, AtivoReceptivo, Inicio, Termino, Avaliacao, ObservacaoAvaliacao;
        boolean EncerramentoSolicitado;
        List<Mensagem> Mensagens = new ArrayList<>();
        transient Date inicio, termino;

        boolean ativo() {
            return termino == null;
        }

        Mensagem ultima() {
            return Mensagens.isEmpty() ? null : Mensagens.get(Mensagens.size() - 1);
        }
    }

    static class Mensagem {
        long Id, IdUsuario, IdArquivo, IdVeiculo, IdLink;
        boolean Cliente;
        int Tipo;
        String Texto, Titulo, Data, Recebimento, Leitura, ArquivoUrl;
        transient Date data, recebimento, leitura;
    }

    static class Venda {
        String Chassi, DataVenda, Vendedor;
    }

    static class Oferta {
        int IdEmpresa;
        String Titulo, Preco, Validade;
    }

    static class Campanha {
        String Nome, Publico, Inicio, Fim;
        int Enviados;
    }

    ModuloLeads(ServidorWS ws) {
        this.ws = ws;
        seed = ws.carrega("dados_leads.json", Seed.class);
        for (Lead l : seed.Leads) {
            l.inicio = quando(l.Inicio);
            l.termino = quando(l.Termino);
            for (Mensagem m : l.Mensagens) {
                m.data = quando(m.Data);
                m.recebimento = quando(m.Recebimento);
                m.leitura = quando(m.Leitura);
            }
        }
        for (Venda v : seed.Vendas) v.DataVenda = ServidorWS.data(v.DataVenda);
        ws.relatorios.put(12, this::consultores);
        ws.registra("BuscaLeads", this::buscaLeads);
        ws.registra("BuscaDadosLead", this::buscaDadosLead);
        ws.registra("OperacaoChat", this::operacaoChat);
        ws.registra("EncaminhaAtendimento", this::encaminhaAtendimento);
        ws.registra("BuscaListaVeiculos", this::buscaListaVeiculos);
        ws.registra("BuscaContatos", this::buscaContatos);
        ws.registra("TokenTemp", this::tokenTemp);
    }

    // ---------------------------------------------------------------- helpers

    /** "HOJE-2 09:15" as that day and time, "AGORA-45" as 45 minutes ago; null or "" as null. */
    private static Date quando(String texto) {
        if (texto == null || texto.isEmpty()) return null;
        if (texto.startsWith("AGORA")) return new Date(System.currentTimeMillis() + Long.parseLong(texto.substring(5).replace("+", "")) * 60000);
        String[] p = texto.trim().split(" ");
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(ServidorWS.data(p[0]) + " " + (p.length > 1 ? p[1] : "00:00"));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Data inválida em dados_leads.json: " + texto, e);
        }
    }

    private static String json(Date d) {
        return d == null ? null : new SimpleDateFormat(FORMATO).format(d);
    }

    private ServidorWS.Cliente cliente(long idCliente) {
        for (ServidorWS.Cliente c : ws.dados.Clientes) if (c.IdCliente == idCliente) return c;
        return null;
    }

    private ServidorWS.Usuario usuarioPorId(long id) {
        for (ServidorWS.Usuario u : ws.dados.Usuarios) if (u.IdUsuario == id) return u;
        return null;
    }

    private String nomeUsuario(long id) {
        ServidorWS.Usuario u = usuarioPorId(id);
        return u == null ? null : u.NomeUsuario;
    }

    /** The address of the user's photo, when one was sent (EnviaArquivo to GER_USUARIO). */
    private String fotoUsuario(long id) {
        Long idFoto = ws.colunasArquivo.get(Geral.TEnviaArquivoTabela.GER_USUARIO + "." + Geral.TEnviaArquivoColuna.ID_ARQUIVO_FOTO + "." + id);
        ServidorWS.Arquivo a = idFoto == null ? null : ws.arquivos.get(idFoto);
        return a == null ? null : ws.urlArquivo(a);
    }

    private String nomeDepartamento(ServidorWS.Empresa e, int departamento) {
        for (ServidorWS.Departamento d : ws.dados.Departamentos)
            if (d.Empresa == e.EmpresaDMS && d.Revenda == e.RevendaDMS && d.Departamento == departamento) return d.Nome;
        return "";
    }

    /** The stores asked for ("1,2"; empty: all) among those given to the user. */
    private static Set<Integer> lojas(ServidorWS.Usuario u, String listaEmpresas) {
        Set<Integer> lojas = new HashSet<>(u.Empresas);
        if (listaEmpresas != null && !listaEmpresas.trim().isEmpty()) {
            Set<Integer> pedidas = new HashSet<>();
            for (String id : listaEmpresas.split(",")) if (id.trim().matches("\\d+")) pedidas.add(Integer.parseInt(id.trim()));
            lojas.retainAll(pedidas);
        }
        return lojas;
    }

    /** A lead of the user's stores, or null. */
    private Lead lead(ServidorWS.Usuario u, long id) {
        for (Lead l : seed.Leads) if (l.Id == id && u.Empresas.contains(l.IdEmpresa)) return l;
        return null;
    }

    private long idUsuarioCliente(Lead l) {
        ServidorWS.Cliente c = cliente(l.IdCliente);
        return c == null ? 0 : c.IdClienteUsuario;
    }

    /** The customer's last message waits for an answer. */
    private static boolean pendente(Lead l) {
        Mensagem m = l.ultima();
        return l.ativo() && m != null && m.Cliente;
    }

    private static Date ultimaData(Lead l) {
        Mensagem m = l.ultima();
        return m == null ? l.inicio : m.data;
    }

    /** Leads in progress the user holds (the consultant picker's "em andamento"). */
    int qtdAbertos(long idUsuario) {
        int n = 0;
        for (Lead l : seed.Leads) if (l.ativo() && l.IdUsuarioTomador == idUsuario) n++;
        return n;
    }

    /** Leads in progress that were forwarded to the user. */
    int qtdEncaminhados(long idUsuario) {
        int n = 0;
        for (Lead l : seed.Leads) if (l.ativo() && l.IdUsuarioTomador == idUsuario && l.EncaminhadoPor != 0) n++;
        return n;
    }

    /**
     * ChatNovo's lead for a customer at a store: the one in progress there (unless
     * ignorarRepetido), else a new one. A taker (idTomador > 0) opens it actively and its first
     * message, if any, is the taker's; otherwise the customer opens it and waits for a consultant.
     */
    Lead abreLead(long idCliente, int idEmpresa, long idTomador, int departamento, String assunto, String mensagem, boolean ignorarRepetido) {
        if (!ignorarRepetido)
            for (Lead l : seed.Leads) if (l.ativo() && l.IdCliente == idCliente && l.IdEmpresa == idEmpresa) return l;
        Lead l = new Lead();
        l.Id = ws.novoId();
        l.IdCliente = idCliente;
        l.IdEmpresa = idEmpresa;
        l.IdUsuarioTomador = Math.max(idTomador, 0);
        l.Departamento = departamento;
        l.Assunto = assunto;
        l.Categoria = "Aplicativo";
        l.AtivoReceptivo = idTomador > 0 ? "A" : "R";
        l.inicio = new Date();
        seed.Leads.add(l);
        if (mensagem != null && !mensagem.isEmpty()) novaMensagem(l, l.IdUsuarioTomador, 0, mensagem).Cliente = idTomador <= 0;
        return l;
    }

    /** The customer's leads in progress, in any store. */
    List<Lead> ativos(long idCliente) {
        List<Lead> r = new ArrayList<>();
        for (Lead l : seed.Leads) if (l.ativo() && l.IdCliente == idCliente) r.add(l);
        return r;
    }

    private Mensagem novaMensagem(Lead l, long idUsuario, int tipo, String texto) {
        Mensagem m = new Mensagem();
        m.Id = ws.novoId();
        m.IdUsuario = idUsuario;
        m.Tipo = tipo;
        m.Texto = texto;
        m.data = new Date();
        l.Mensagens.add(m);
        return m;
    }

    // ---------------------------------------------------------------- commands

    /**
     * The leads of the user's stores (ListaEmpresas narrows them), newest message first (ORDEM):
     * a customer's whole history (IdCliente), those in progress (ApenasAtivos), or those started
     * in DataIni..DataFim ("dd/MM/yyyy HH:mm:ss"); ApenasAvaliados keeps the rated ones. Also the
     * average rating of the leads closed in the last 60 days.
     */
    private Object buscaLeads(String corpo) {
        Geral.TBuscaLeads req = ws.gson.fromJson(corpo, Geral.TBuscaLeads.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaLeadsResultado.class);
        Geral.TBuscaLeadsResultado res = new Geral.TBuscaLeadsResultado();
        res.SessaoValida = true;

        Date ini = null, fim = null;
        if (req.IdCliente <= 0 && !req.ApenasAtivos) {
            try {
                ini = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(req.DataIni);
                fim = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(req.DataFim);
            } catch (ParseException | NullPointerException e) {
                res.Erro = true;
                res.MensagemErro = "Período inválido.";
                return res;
            }
        }
        Set<Integer> lojas = lojas(u, req.ListaEmpresas);
        List<Lead> leads = new ArrayList<>();
        for (Lead l : seed.Leads) {
            if (!lojas.contains(l.IdEmpresa)) continue;
            if (req.IdCliente > 0) {
                if (l.IdCliente != req.IdCliente) continue;
            } else if (req.ApenasAtivos) {
                if (!l.ativo()) continue;
            } else if (l.inicio.before(ini) || l.inicio.after(fim)) continue;
            if (req.ApenasAvaliados && (l.Avaliacao == null || l.Avaliacao.isEmpty())) continue;
            leads.add(l);
        }
        leads.sort(Comparator.comparing(ModuloLeads::ultimaData).reversed());

        Tabela t = new Tabela("ID:Int64", "NOME_CLIENTE:String", "DTA_INICIO:DateTime", "DTA_ULT_MENSAGEM:DateTime", "MENSAGEM_PENDENTE:Int32",
                "ID_CLIENTE:Int64", "ID_EMPRESA:Int32", "ORDEM:Int32", "ID_USUARIO_TOMADOR:Int64", "NOME_TOMADOR:String", "ASSUNTO:String",
                "ULTIMA_MENSAGEM:String", "EMPRESA_DMS:Int32", "REVENDA_DMS:Int32", "NOME_EMPRESA:String", "ID_ARQUIVO_FOTO:Int64", "ARQUIVO_URL:String",
                "DES_CATEGORIA:String", "ID_ATENDIMENTO:Int64", "ATIVO_RECEPTIVO:String", "ANDAMENTO:Int32", "AVALIACAO_CLIENTE:String",
                "ENCERRAMENTO_SOLICITADO:Int32", "NOME_DEPTO:String");
        int ordem = 0;
        for (Lead l : leads) {
            ServidorWS.Empresa e = ws.empresa(l.IdEmpresa);
            ServidorWS.Cliente c = cliente(l.IdCliente);
            Mensagem m = l.ultima();
            t.linha(l.Id, c == null ? "" : c.Nome, json(l.inicio), json(ultimaData(l)), pendente(l) ? 1 : 0,
                    l.IdCliente, l.IdEmpresa, ++ordem, l.IdUsuarioTomador == 0 ? null : l.IdUsuarioTomador, nomeUsuario(l.IdUsuarioTomador), l.Assunto,
                    m == null ? null : m.Texto, e.EmpresaDMS, e.RevendaDMS, e.Nome, null, null,
                    l.Categoria, l.IdAtendimento == 0 ? null : l.IdAtendimento, l.AtivoReceptivo, l.ativo() ? 1 : 0,
                    l.Avaliacao == null || l.Avaliacao.isEmpty() ? null : l.Avaliacao, l.EncerramentoSolicitado ? 1 : 0, nomeDepartamento(e, l.Departamento));
        }
        res.RetornoDados = Tabela.retorno(ws.gson, t);
        res.QtdAlertaPendente = ws.correio.naoLidas(u.IdUsuario);

        Date limite = new Date(System.currentTimeMillis() - 60L * 24 * 3600 * 1000);
        double soma = 0;
        int qtd = 0;
        for (Lead l : seed.Leads)
            if (u.Empresas.contains(l.IdEmpresa) && l.termino != null && l.termino.after(limite) && l.Avaliacao != null && !l.Avaliacao.isEmpty()) {
                soma += Double.parseDouble(l.Avaliacao);
                qtd++;
            }
        res.MediaAvaliacao = qtd == 0 ? 0 : soma / qtd;
        return res;
    }

    /** The header of one lead: customer, subject, store, dates, consultant and rating. */
    private Object buscaDadosLead(String corpo) {
        Geral.TBuscaDadosLead req = ws.gson.fromJson(corpo, Geral.TBuscaDadosLead.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TRetornoDados.class);
        Lead l = lead(u, req.IdLead);
        if (l == null) {
            Geral.TRetornoDados res = new Geral.TRetornoDados();
            res.Erro = true;
            res.SessaoValida = true;
            res.MensagemErro = "Lead " + req.IdLead + " não encontrado.";
            return res;
        }
        ServidorWS.Empresa e = ws.empresa(l.IdEmpresa);
        ServidorWS.Cliente c = cliente(l.IdCliente);
        int outros = 0;
        for (Lead x : seed.Leads) if (x != l && x.IdCliente == l.IdCliente && x.ativo()) outros++;
        Tabela t = new Tabela("ID:Int64", "ID_CLIENTE:Int64", "ID_CLIENTE_DMS:Int64", "ID_USUARIO_CLIENTE:Int64", "NOME_CLIENTE:String",
                "ARQUIVO_URL_CLIENTE:String", "ASSUNTO:String", "DES_CATEGORIA:String", "DTA_INICIO:DateTime", "DTA_TERMINO:DateTime", "ANDAMENTO:Int32",
                "ID_USUARIO_TOMADOR:Int64", "NOME_USUARIO:String", "ARQUIVO_URL_TOMADOR:String", "ID_EMPRESA:Int32", "EMPRESA_DMS:Int32",
                "REVENDA_DMS:Int32", "NOME_EMPRESA:String", "NOME_DEPTO:String", "AVALIACAO_CLIENTE:String", "OBSERVACAO_CLIENTE:String", "QTD_OUTROS:Int32")
                .linha(l.Id, l.IdCliente, c == null ? null : c.IdClienteDMS, c == null ? 0 : c.IdClienteUsuario, c == null ? "" : c.Nome,
                        null, l.Assunto, l.Categoria, json(l.inicio), json(l.termino), l.ativo() ? 1 : 0,
                        l.IdUsuarioTomador == 0 ? null : l.IdUsuarioTomador, nomeUsuario(l.IdUsuarioTomador), fotoUsuario(l.IdUsuarioTomador),
                        l.IdEmpresa, e.EmpresaDMS, e.RevendaDMS, e.Nome, nomeDepartamento(e, l.Departamento),
                        l.Avaliacao == null || l.Avaliacao.isEmpty() ? null : l.Avaliacao, l.ObservacaoAvaliacao, outros);
        return Tabela.retorno(ws.gson, t);
    }

    /**
     * One exchange with a chat: a message with Status 1 is added (text, or a file with IdArquivo;
     * the first one sent by a consultant to a lead no one took makes him its consultant;
     * ComandoTermino closes the lead); the consultant's messages in ListaMensagensPendentes come
     * back with their receipt and reading times; with BuscarMensagens, the messages after
     * IdMaiorMensagem come back, and the customer's become read.
     */
    private Object operacaoChat(String corpo) {
        Geral.TOperacaoChat req = ws.gson.fromJson(corpo, Geral.TOperacaoChat.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TOperacaoChatResultado.class);
        Geral.TOperacaoChatResultado res = new Geral.TOperacaoChatResultado();
        res.SessaoValida = true;
        Lead l = lead(u, req.IdChat);
        if (l == null) {
            res.Erro = true;
            res.MensagemErro = "Lead " + req.IdChat + " não encontrado.";
            return res;
        }
        Geral.TOperacaoChatMensagem msg = req.Mensagem;
        if (msg != null && msg.Status == 1) {
            if (!l.ativo()) {
                res.Erro = true;
                res.MensagemErro = "Este lead já foi encerrado.";
                return res;
            }
            boolean temConteudo = (msg.Mensagem != null && !msg.Mensagem.trim().isEmpty()) || msg.IdArquivo > 0;
            if (temConteudo) {
                Mensagem m = novaMensagem(l, u.IdUsuario, msg.Tipo, msg.Mensagem == null ? "" : msg.Mensagem);
                ServidorWS.Arquivo a = msg.IdArquivo > 0 ? ws.arquivos.get(msg.IdArquivo) : null;
                if (msg.IdArquivo > 0 && a == null) {
                    l.Mensagens.remove(m);
                    res.Erro = true;
                    res.MensagemErro = "Arquivo " + msg.IdArquivo + " não encontrado.";
                    return res;
                }
                if (a != null) {
                    m.IdArquivo = a.Id;
                    m.ArquivoUrl = ws.urlArquivo(a);
                }
                // The customer's app gets the message by push at once.
                ServidorWS.Cliente c = cliente(l.IdCliente);
                if (c != null && c.PossuiApp) m.recebimento = m.data;
                if (l.IdUsuarioTomador == 0) l.IdUsuarioTomador = u.IdUsuario;
            }
            if (msg.ComandoTermino) {
                novaMensagem(l, u.IdUsuario, 2, "Atendimento encerrado por " + u.NomeUsuario + ".");
                l.termino = new Date();
                l.EncerramentoSolicitado = false;
            }
        }

        Tabela lidas = new Tabela("ID:Int64", "DTA_RECEBIMENTO:DateTime", "DTA_LEITURA:DateTime");
        if (req.ListaMensagensPendentes != null) {
            List<Long> ids = new ArrayList<>();
            for (long id : req.ListaMensagensPendentes) ids.add(id);
            for (Mensagem m : l.Mensagens) if (ids.contains(m.Id)) lidas.linha(m.Id, json(m.recebimento), json(m.leitura));
        }
        Tabela novas = new Tabela("ID:Int64", "ID_CHAT:Int64", "MENSAGEM:String", "DTA_MENSAGEM:DateTime", "ID_USUARIO:Int64", "DTA_RECEBIMENTO:DateTime",
                "DTA_LEITURA:DateTime", "TIPO:Int32", "ID_ARQUIVO:Int64", "TITULO:String", "ARQUIVO_URL:String", "PENDENTE:Int32",
                "ID_VEICULO:Int64", "ID_LINK:Int64");
        if (req.BuscarMensagens) {
            long idCliente = idUsuarioCliente(l);
            Date agora = new Date();
            for (Mensagem m : l.Mensagens) {
                if (m.Cliente && m.leitura == null && u.IdUsuario == l.IdUsuarioTomador) {
                    if (m.recebimento == null) m.recebimento = agora;
                    m.leitura = agora;
                }
                if (m.Id <= req.IdMaiorMensagem) continue;
                novas.linha(m.Id, l.Id, m.Texto, json(m.data), m.Cliente ? idCliente : m.IdUsuario, json(m.recebimento), json(m.leitura), m.Tipo,
                        m.IdArquivo == 0 ? null : m.IdArquivo, m.Titulo, m.ArquivoUrl, 0, m.IdVeiculo == 0 ? null : m.IdVeiculo, m.IdLink == 0 ? null : m.IdLink);
            }
        }
        Geral.TDataTable dtLidas = Tabela.conjunto(ws.gson, lidas), dtNovas = Tabela.conjunto(ws.gson, novas);
        res.DtMensagensLidas = dtLidas;
        res.DtNovasMensagens = dtNovas;
        res.Andamento = l.ativo();
        res.IdUsuarioTomador = l.IdUsuarioTomador;
        return res;
    }

    /** Hands a lead in progress over to a user who sees its store and attends leads. */
    private Object encaminhaAtendimento(String corpo) {
        Geral.TEncaminhaAtendimento req = ws.gson.fromJson(corpo, Geral.TEncaminhaAtendimento.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TResposta.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        Lead l = lead(u, req.IdChat);
        ServidorWS.Usuario destino = usuarioPorId(req.IdUsuarioDestino);
        if (l == null || !l.ativo()) {
            res.Erro = true;
            res.MensagemErro = l == null ? "Lead " + req.IdChat + " não encontrado." : "Este lead já foi encerrado.";
        } else if (destino == null || !destino.Empresas.contains(l.IdEmpresa) || !destino.Funcoes.contains(Geral.TDicFuncao.MenuLead.name())) {
            res.Erro = true;
            res.MensagemErro = "O usuário escolhido não atende leads desta loja.";
        } else {
            l.IdUsuarioTomador = destino.IdUsuario;
            l.EncaminhadoPor = u.IdUsuario;
            novaMensagem(l, u.IdUsuario, 2, "Lead encaminhado para " + destino.NomeUsuario + ".");
        }
        return res;
    }

    /**
     * The vehicles of the customers (dealer-system ids), the latest purchase first, with who sold
     * them and when (Vendas of dados_leads.json).
     */
    private Object buscaListaVeiculos(String corpo) {
        Geral.TBuscaListaVeiculos req = ws.gson.fromJson(corpo, Geral.TBuscaListaVeiculos.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaListaVeiculosResultado.class);
        Geral.TBuscaListaVeiculosResultado res = new Geral.TBuscaListaVeiculosResultado();
        res.SessaoValida = true;
        List<Geral.TMobDadosVeiculoCliente> itens = new ArrayList<>();
        List<Date> datas = new ArrayList<>();
        long[] ids = req.ListaIdCliente == null ? new long[0] : req.ListaIdCliente;
        for (ServidorWS.Cliente c : ws.dados.Clientes) {
            if (Arrays.stream(ids).noneMatch(id -> id == c.IdClienteDMS)) continue;
            for (ServidorWS.Veiculo v : ws.dados.Veiculos) {
                if (v.IdCliente != c.IdCliente) continue;
                Venda venda = null;
                for (Venda x : seed.Vendas) if (x.Chassi.equals(v.Chassi)) venda = x;
                Geral.TMobDadosVeiculoCliente item = new Geral.TMobDadosVeiculoCliente();
                item.IdDouble = itens.size() + 1;
                item.IdUsuario = c.IdClienteUsuario;
                item.Descricao = v.Marca + " " + v.Modelo + " " + v.AnoFabricacao + "/" + v.AnoModelo + " - " + v.Placa;
                item.NomeVendedor = venda == null ? "Indisponível" : venda.Vendedor;
                item.DataVenda = venda == null ? "Indisponível" : venda.DataVenda;
                itens.add(item);
                datas.add(venda == null ? new Date(0) : quando(venda.DataVenda));
            }
        }
        if (itens.isEmpty()) {
            res.Erro = true;
            res.MensagemErro = "Nenhum veículo encontrado para o cliente.";
            return res;
        }
        Integer[] ordem = new Integer[itens.size()];
        for (int i = 0; i < ordem.length; i++) ordem[i] = i;
        Arrays.sort(ordem, (a, b) -> datas.get(b).compareTo(datas.get(a)));
        res.Itens = new Geral.TMobDadosVeiculoCliente[ordem.length];
        for (int i = 0; i < ordem.length; i++) res.Itens[i] = itens.get(ordem[i]);
        return res;
    }

    /**
     * The contacts: customers with a lead in the stores asked for (among the user's), and only
     * with the consultants of ListaUsuarios when it names any; by name.
     */
    private Object buscaContatos(String corpo) {
        Geral.TBuscaContatos req = ws.gson.fromJson(corpo, Geral.TBuscaContatos.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaContatosResultado.class);
        Geral.TBuscaContatosResultado res = new Geral.TBuscaContatosResultado();
        res.SessaoValida = true;
        Set<Integer> lojas = lojas(u, req.ListaEmpresas);
        Set<Long> consultores = new HashSet<>();
        if (req.ListaUsuarios != null)
            for (String id : req.ListaUsuarios.split(",")) if (id.trim().matches("\\d+")) consultores.add(Long.parseLong(id.trim()));
        Set<Long> ids = new HashSet<>();
        for (Lead l : seed.Leads)
            if (lojas.contains(l.IdEmpresa) && (consultores.isEmpty() || consultores.contains(l.IdUsuarioTomador))) ids.add(l.IdCliente);
        List<ServidorWS.Cliente> clientes = new ArrayList<>();
        for (ServidorWS.Cliente c : ws.dados.Clientes) if (ids.contains(c.IdCliente)) clientes.add(c);
        clientes.sort(Comparator.comparing(c -> c.Nome));
        Tabela t = new Tabela("ID_CLIENTE:Int64", "ID_CLIENTE_DMS:Int64", "NOME:String", "CELULAR:String", "EMAIL:String", "CIDADE:String");
        for (ServidorWS.Cliente c : clientes) t.linha(c.IdCliente, c.IdClienteDMS, c.Nome, c.Celular, c.Email, c.Cidade);
        res.Contatos = Tabela.conjunto(ws.gson, t);
        return res;
    }

    /** A token that opens the web admin (paginaWeb) signed in as the user. */
    private Object tokenTemp(String corpo) {
        Geral.TTokenTemp req = ws.gson.fromJson(corpo, Geral.TTokenTemp.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TTokenTempResultado.class);
        Geral.TTokenTempResultado res = new Geral.TTokenTempResultado();
        res.SessaoValida = true;
        res.TempToken = UUID.randomUUID().toString();
        tokens.put(res.TempToken, u.IdUsuario);
        return res;
    }

    // ---------------------------------------------------------------- web admin

    /** A page of the web admin: its HTTP status and HTML. */
    static class Pagina {
        final int status;
        final String html;

        Pagina(int status, String html) {
            this.status = status;
            this.html = html;
        }
    }

    /**
     * GET under the web admin's address (UrlServicosWeb, /web/): "auth/?to=X&auth=TOKEN" signs
     * in with a TokenTemp token (used once) and shows module X; "X?userId=N" shows it to a user
     * who signed in before. Modules: ofertas, clientes, campanhas, agendamentos, estoque.
     */
    Pagina paginaWeb(String caminho, String consulta) {
        Map<String, String> q = new HashMap<>();
        if (consulta != null)
            for (String par : consulta.split("&")) {
                String[] kv = par.split("=", 2);
                q.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8) : "");
            }
        String modulo = caminho.replaceFirst("^/web/", "").replaceAll("/+$", "");
        Long idUsuario;
        if (modulo.equals("auth")) {
            idUsuario = tokens.remove(q.getOrDefault("auth", ""));
            modulo = q.getOrDefault("to", "");
            if (idUsuario != null) sessoesWeb.add(idUsuario);
        } else {
            String id = q.getOrDefault("userId", "");
            idUsuario = id.matches("\\d+") && sessoesWeb.contains(Long.parseLong(id)) ? Long.parseLong(id) : null;
        }
        if (idUsuario == null) return new Pagina(401, html("Acesso negado", "<p>Acesso expirado. Abra o módulo novamente pelo aplicativo.</p>"));
        ServidorWS.Usuario u = usuarioPorId(idUsuario);
        StringBuilder sb = new StringBuilder("<table>");
        switch (modulo) {
            case "ofertas":
                sb.append("<tr><th>Oferta</th><th>Preço</th><th>Loja</th><th>Válida até</th></tr>");
                for (Oferta o : seed.Ofertas)
                    if (u.Empresas.contains(o.IdEmpresa))
                        sb.append(linha(o.Titulo, o.Preco, ws.empresa(o.IdEmpresa).Nome, ServidorWS.data(o.Validade)));
                return new Pagina(200, html("Ofertas", sb.append("</table>").toString()));
            case "clientes":
                sb.append("<tr><th>Cliente</th><th>Celular</th><th>E-mail</th><th>Cidade</th><th>Categoria</th></tr>");
                for (ServidorWS.Cliente c : ws.dados.Clientes) sb.append(linha(c.Nome, c.Celular, c.Email, c.Cidade, c.Categoria));
                return new Pagina(200, html("Clientes", sb.append("</table>").toString()));
            case "campanhas":
                sb.append("<tr><th>Campanha</th><th>Público</th><th>Período</th><th>Enviados</th></tr>");
                for (Campanha c : seed.Campanhas)
                    sb.append(linha(c.Nome, c.Publico, ServidorWS.data(c.Inicio) + " a " + ServidorWS.data(c.Fim), String.valueOf(c.Enviados)));
                return new Pagina(200, html("Campanhas", sb.append("</table>").toString()));
            case "agendamentos":
                sb.append("<tr><th>Data</th><th>Horário</th><th>Cliente</th><th>Placa</th><th>Consultor</th></tr>");
                for (ServidorWS.Agendamento a : ws.dados.Agendamentos) {
                    String consultor = "";
                    for (ServidorWS.Consultor c : ws.dados.Consultores) if (c.Vendedor == a.Vendedor) consultor = c.Nome;
                    sb.append(linha(a.Data, a.HoraIni + " - " + a.HoraFim, a.NomeCliente, a.Placa, consultor));
                }
                return new Pagina(200, html("Agendamentos", sb.append("</table>").toString()));
            case "estoque":
                sb.append("<tr><th>Loja</th><th>Consulta estoque</th><th>Estoque atualizado em</th></tr>");
                for (int id : u.Empresas) {
                    ServidorWS.Empresa e = ws.empresa(id);
                    sb.append(linha(e.Nome, e.ConsultaEstoque ? "Sim" : "Não", e.EstoqueAtualizadoEm == null ? "-" : e.EstoqueAtualizadoEm));
                }
                return new Pagina(200, html("Estoque", sb.append("</table>").toString()));
            default:
                return new Pagina(404, html("Módulo não encontrado", "<p>Módulo desconhecido: " + esc(modulo) + "</p>"));
        }
    }

    private static String linha(String... celulas) {
        StringBuilder sb = new StringBuilder("<tr>");
        for (String c : celulas) sb.append("<td>").append(esc(c)).append("</td>");
        return sb.append("</tr>").toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String html(String titulo, String corpo) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(titulo) + "</title></head><body><h1>" + esc(titulo) + "</h1>"
                + corpo + "</body></html>";
    }

    /**
     * Report 12, the consultant picker: the users of the stores asked (ListaEmpresas; all stores
     * when absent) who have every function in LISTA_FUNCOES (TDicFuncao ordinals), with their open
     * and forwarded leads; PRIMEIRO_O_PROPRIO puts the asking user first.
     */
    private Tabela consultores(ServidorWS.Usuario quem, Geral.TRelatoriosItem item) {
        List<String> funcoes = new ArrayList<>();
        for (String f : ServidorWS.parametro(item.Parametros, "LISTA_FUNCOES").split(","))
            if (f.trim().matches("\\d+")) funcoes.add(Geral.TDicFuncao.values()[Integer.parseInt(f.trim())].name());
        Tabela t = new Tabela("ID:Int64", "NOME:String", "LOGIN:String", "NOME_EMPRESA:String", "NOME_DEPTO:String",
                "QTD_ABERTOS:Int32", "QTD_ENCAMINHADO:Int32", "ARQUIVO_URL:String", "CODIGO_DMS:Int32", "EMPRESA_DMS:Int32", "REVENDA_DMS:Int32");
        List<ServidorWS.Usuario> lista = new ArrayList<>(ws.dados.Usuarios);
        if ("1".equals(ServidorWS.parametro(item.Parametros, "PRIMEIRO_O_PROPRIO")) && quem != null && lista.remove(quem)) lista.add(0, quem);
        for (ServidorWS.Usuario u : lista) {
            boolean daLoja = item.ListaEmpresas == null || item.ListaEmpresas.length == 0;
            if (item.ListaEmpresas != null) for (int id : item.ListaEmpresas) daLoja |= u.Empresas.contains(id);
            if (!daLoja || !u.Funcoes.containsAll(funcoes)) continue;
            ServidorWS.Empresa e = ws.empresa(u.IdEmpresaPadrao);
            t.linha(u.IdUsuario, u.NomeUsuario, u.Login, e == null ? "" : e.Nome, "Vendas", qtdAbertos(u.IdUsuario), qtdEncaminhados(u.IdUsuario), null,
                    u.CodigoDMS, e == null ? 0 : e.EmpresaDMS, e == null ? 0 : e.RevendaDMS);
        }
        return t;
    }

    /**
     * The stock module's hook (ModuloEstoque.chatAnuncio): a vehicle ad sent into a lead's chat by
     * its consultant, as a message of TIPO 5 (by link) or 4 (by vehicle). Null when posted, else
     * the reason.
     */
    String postaAnuncio(long idChat, ServidorWS.Usuario autor, long idLink, long idVeiculo, String texto) {
        Lead l = lead(autor, idChat);
        if (l == null) return "Atendimento não encontrado.";
        if (!l.ativo()) return "O atendimento já foi encerrado.";
        Mensagem m = novaMensagem(l, autor.IdUsuario, idLink > 0 ? 5 : 4, texto);
        m.IdLink = idLink;
        m.IdVeiculo = idVeiculo;
        return null;
    }
}
