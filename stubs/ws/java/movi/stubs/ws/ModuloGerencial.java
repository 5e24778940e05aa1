/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of statistics
 * (Relatorios), the customer profile and what it opens: the last-service counters, the connected
 * company accounts (ConectaPJ, and the accounts list of BuscaDadosAuxiliares 5 through
 * contasConectadas) and the customer's appointments. Every answer is computed from the shared
 * customers, vehicles, stores and appointments of dados.json and this area's data in
 * stubs/ws/dados_gerencial.json (profiles, accesses, leads, events, accounts, service orders);
 * ConectaPJ changes the accounts.
 */
package movi.stubs.ws;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import movi.componentes.Geral;

class ModuloGerencial {
    private static final String FORMATO_PARAMETRO = "dd/MM/yyyy HH:mm:ss";
    private static final String FORMATO_TABELA = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String SEM_CATEGORIA = "Sem Categoria";
    private final ServidorWS ws;
    private final Seed seed;
    /** The shared customers followed by this area's own. */
    private final List<ServidorWS.Cliente> clientes = new ArrayList<>();
    /** Profile photos the stand-in drew, by customer. */
    private final Map<Long, ServidorWS.Arquivo> fotos = new HashMap<>();

    /** What dados_gerencial.json holds. */
    static class Seed {
        List<ServidorWS.Cliente> Clientes = new ArrayList<>();
        List<Perfil> Perfis = new ArrayList<>();
        List<Acesso> Acessos = new ArrayList<>();
        List<Lead> Leads = new ArrayList<>();
        List<Evento> Eventos = new ArrayList<>();
        List<Conta> Contas = new ArrayList<>();
        List<Conexao> Conexoes = new ArrayList<>();
        List<OrdemServico> OrdensServico = new ArrayList<>();
        List<Loja> Lojas = new ArrayList<>();
    }

    static class Perfil {
        long IdCliente;
        int IdEmpresa;
        String DataNascimento, VersaoApp, Cor;
        boolean Desinstalou;
    }

    static class Acesso {
        long IdCliente;
        String Data, Dispositivo, Versao;
    }

    static class Lead {
        long IdCliente;
        int IdEmpresa, Avaliacao;
        String Origem, Data, Observacao;
        boolean EmAndamento;
    }

    static class Evento {
        long IdCliente;
        String Data, Evento, Descricao;
    }

    /** A company (PJ) in the DMS. */
    static class Conta {
        long Cliente;
        String Nome, CGC;
    }

    /** A customer (by DMS code) connected to a company account. */
    static class Conexao {
        long IdClienteDMS, Cliente;
    }

    static class OrdemServico {
        long IdClienteDMS;
        int NroOS;
        String Placa, Data, Descricao;
        boolean EmAndamento;
    }

    static class Loja {
        int IdEmpresa;
        String Bairro;
    }

    /** A timeline row before it becomes a table row. */
    private static class Linha {
        final Date data;
        final Object[] valores;

        Linha(Date data, Object... valores) {
            this.data = data;
            this.valores = valores;
        }
    }

    ModuloGerencial(ServidorWS ws) {
        this.ws = ws;
        seed = ws.carrega("dados_gerencial.json", Seed.class);
        for (ServidorWS.Cliente c : seed.Clientes) {
            c.DataCadastro = ServidorWS.data(c.DataCadastro);
            c.UltimoAcesso = ServidorWS.data(c.UltimoAcesso);
        }
        clientes.addAll(ws.dados.Clientes);
        for (ServidorWS.Cliente c : seed.Clientes) if (cliente(c.IdCliente) == null) clientes.add(c);
        for (Perfil p : seed.Perfis) {
            if (p.Cor == null || p.Cor.isEmpty()) continue;
            ServidorWS.Arquivo a = new ServidorWS.Arquivo();
            a.Id = ws.novoId();
            a.Nome = "perfil_" + p.IdCliente + ".png";
            a.MimeType = "image/png";
            a.Tipo = "F";
            a.Bytes = Base64.getDecoder().decode(ServidorWS.foto(p.Cor));
            ws.arquivos.put(a.Id, a);
            fotos.put(p.IdCliente, a);
        }
        ws.registra("Relatorios", this::relatorios);
        ws.registra("BuscaUltimoServico", this::buscaUltimoServico);
        ws.registra("ConectaPJ", this::conectaPJ);
        ws.registra("BuscaMeusAgendamentosDMS", this::buscaMeusAgendamentosDMS);
    }

    // ---------------------------------------------------------------- reports

    /** One table per report asked, in the order asked; an unknown report refuses the whole call. */
    private Object relatorios(String corpo) {
        Geral.TRelatorios req = ws.gson.fromJson(corpo, Geral.TRelatorios.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TRelatoriosResultado.class);
        Geral.TRelatoriosResultado res = new Geral.TRelatoriosResultado();
        res.SessaoValida = true;
        Geral.TRelatoriosItem[] itens = req.Itens == null ? new Geral.TRelatoriosItem[0] : req.Itens;
        Tabela[] tabelas = new Tabela[itens.length];
        try {
            for (int i = 0; i < itens.length; i++) tabelas[i] = relatorio(ws.usuario(req.SessionId), itens[i]);
        } catch (IllegalArgumentException e) {
            res.Erro = true;
            res.MensagemErro = e.getMessage();
            return res;
        }
        res.Dados = Tabela.conjunto(ws.gson, tabelas);
        return res;
    }

    private Tabela relatorio(ServidorWS.Usuario usuario, Geral.TRelatoriosItem item) {
        switch (item.Codigo) {
            case 1: return novidades(item);
            case 2: return categorias(item);
            case 3: return acessosUnicos(item);
            case 4: return totalClientes(item);
            case 5: return clientesDetalhe(item);
            case 6: return semCadastro(item);
            case 8: return acessosUsuario(item);
            case 9: return linhaDoTempo(item);
            case 11: return perfilCliente(item);
            default:
                // Reports of other areas, registered by their modules in ws.relatorios.
                if (ws.relatorios.containsKey(item.Codigo)) return ws.relatorios.get(item.Codigo).apply(usuario, item);
                throw new IllegalArgumentException("Relatório " + item.Codigo + " desconhecido.");
        }
    }

    /**
     * 1: what happened in the stores between DTA_INICIO and DTA_FIM: customers registered ("Novos
     * Clientes Cadastrados"), customers' first access to the app ("Novos Acessos") and the leads
     * by origin, with their rating ("N Estrela(s)", "0" when not rated).
     */
    private Tabela novidades(Geral.TRelatoriosItem item) {
        Date ini = parametroData(item, "DTA_INICIO"), fim = parametroData(item, "DTA_FIM");
        Tabela t = new Tabela("ID_CLIENTE:Int64", "ID_CLIENTE_DMS:Int64", "NOME:String", "ORIGEM_STR:String", "DTA_NOTIFICACAO:DateTime",
                "AVALIACAO_CLIENTE:String", "OBSERVACAO_CLIENTE:String", "ARQUIVO_URL:String", "ID_ARQUIVO_FOTO:Int64", "ID_EMP_PREF:Int32");
        for (ServidorWS.Cliente c : clientesDasLojas(item.ListaEmpresas)) {
            Date cadastro = dataHora(c.DataCadastro);
            if (entre(cadastro, ini, fim)) t.linha(linhaNovidade(c, "Novos Clientes Cadastrados", cadastro, "0", ""));
            Date primeiro = null;
            for (Acesso a : seed.Acessos)
                if (a.IdCliente == c.IdCliente && (primeiro == null || dataHora(a.Data).before(primeiro))) primeiro = dataHora(a.Data);
            if (primeiro != null && entre(primeiro, ini, fim)) t.linha(linhaNovidade(c, "Novos Acessos", primeiro, "0", ""));
        }
        for (Lead l : seed.Leads) {
            if (!contem(item.ListaEmpresas, l.IdEmpresa) || !entre(dataHora(l.Data), ini, fim)) continue;
            String avaliacao = l.Avaliacao == 0 ? "0" : l.Avaliacao + (l.Avaliacao == 1 ? " Estrela" : " Estrelas");
            t.linha(linhaNovidade(cliente(l.IdCliente), l.Origem, dataHora(l.Data), avaliacao, l.Observacao));
        }
        return t;
    }

    private Object[] linhaNovidade(ServidorWS.Cliente c, String origem, Date data, String avaliacao, String observacao) {
        ServidorWS.Arquivo foto = fotos.get(c.IdCliente);
        return new Object[]{c.IdCliente, dms(c), c.Nome, origem, texto(data), avaliacao, observacao,
                foto == null ? null : ws.urlArquivo(foto), foto == null ? null : foto.Id, perfil(c.IdCliente).IdEmpresa};
    }

    /** 2: the stores' customers by profile category; JSON is the category the drill-down sends back. */
    private Tabela categorias(Geral.TRelatoriosItem item) {
        Map<String, Integer> qtd = new TreeMap<>();
        for (ServidorWS.Cliente c : clientesDasLojas(item.ListaEmpresas)) qtd.merge(categoria(c), 1, Integer::sum);
        Tabela t = new Tabela("DES_CATEGORIA:String", "QTD:Int32", "JSON:String");
        for (Map.Entry<String, Integer> e : qtd.entrySet()) t.linha(e.getKey(), e.getValue(), e.getKey());
        return t;
    }

    /**
     * 3: customers of the stores with at least one access in each range DTA_INICIO_n..DTA_FIM_n,
     * titled TITULO_n; JSON is n. A range with nobody has no row.
     */
    private Tabela acessosUnicos(Geral.TRelatoriosItem item) {
        Tabela t = new Tabela("DESCRICAO:String", "QTD:Int32", "JSON:String");
        for (int n = 1; !ServidorWS.parametro(item.Parametros, "DTA_INICIO_" + n).isEmpty(); n++) {
            Date ini = parametroData(item, "DTA_INICIO_" + n), fim = parametroData(item, "DTA_FIM_" + n);
            int qtd = 0;
            for (ServidorWS.Cliente c : clientesDasLojas(item.ListaEmpresas)) if (acessou(c, ini, fim)) qtd++;
            if (qtd > 0) t.linha(ServidorWS.parametro(item.Parametros, "TITULO_" + n), qtd, "" + n);
        }
        return t;
    }

    /** 4: one row, how many customers the stores have (none when no store is given). */
    private Tabela totalClientes(Geral.TRelatoriosItem item) {
        return new Tabela("QTD:Int32").linha(clientesDasLojas(item.ListaEmpresas).size());
    }

    /**
     * 5: the stores' customers behind a bar: those of the category DES_CATEGORIA, or those who
     * accessed the app since DTA_INICIO; with neither, all of them.
     */
    private Tabela clientesDetalhe(Geral.TRelatoriosItem item) {
        String categoria = ServidorWS.parametro(item.Parametros, "DES_CATEGORIA");
        Date ini = ServidorWS.parametro(item.Parametros, "DTA_INICIO").isEmpty() ? null : parametroData(item, "DTA_INICIO");
        Tabela t = new Tabela("ID_CLIENTE:Int64", "ID_CLIENTE_DMS:Int64", "NOME:String", "DTA_CADASTRO:DateTime", "ARQUIVO_URL:String");
        for (ServidorWS.Cliente c : clientesDasLojas(item.ListaEmpresas)) {
            if (!categoria.isEmpty() && !categoria.equals(categoria(c))) continue;
            if (ini != null && !acessou(c, ini, null)) continue;
            ServidorWS.Arquivo foto = fotos.get(c.IdCliente);
            t.linha(c.IdCliente, dms(c), c.Nome, texto(dataHora(c.DataCadastro)), foto == null ? null : ws.urlArquivo(foto));
        }
        return t;
    }

    /**
     * 6: customers of the stores with no DMS registration who registered in each range
     * DTA_INICIO_n..DTA_FIM_n, titled TITULO_n; JSON is n. A range with nobody has no row.
     */
    private Tabela semCadastro(Geral.TRelatoriosItem item) {
        Tabela t = new Tabela("DESCRICAO:String", "QTD:Int32", "JSON:String");
        for (int n = 1; !ServidorWS.parametro(item.Parametros, "DTA_INICIO_" + n).isEmpty(); n++) {
            Date ini = parametroData(item, "DTA_INICIO_" + n), fim = parametroData(item, "DTA_FIM_" + n);
            int qtd = 0;
            for (ServidorWS.Cliente c : clientesDasLojas(item.ListaEmpresas))
                if (c.IdClienteDMS == 0 && entre(dataHora(c.DataCadastro), ini, fim)) qtd++;
            if (qtd > 0) t.linha(ServidorWS.parametro(item.Parametros, "TITULO_" + n), qtd, "" + n);
        }
        return t;
    }

    /** 8: the accesses of the customer whose app user is ID_USUARIO, the latest first. */
    private Tabela acessosUsuario(Geral.TRelatoriosItem item) {
        ServidorWS.Cliente c = null;
        for (ServidorWS.Cliente x : clientes)
            if (x.IdClienteUsuario != 0 && String.valueOf(x.IdClienteUsuario).equals(ServidorWS.parametro(item.Parametros, "ID_USUARIO"))) c = x;
        List<Linha> linhas = new ArrayList<>();
        if (c != null)
            for (Acesso a : seed.Acessos)
                if (a.IdCliente == c.IdCliente) linhas.add(new Linha(dataHora(a.Data), texto(dataHora(a.Data)), a.Dispositivo, a.Versao));
        return ordenada(new Tabela("DATA_ACESSO:DateTime", "DISPOSITIVO:String", "VERSAO_APP:String"), linhas);
    }

    /**
     * 9: the timeline of customer ID_CLIENTE, the latest first: registration, leads, workshop
     * appointments and service orders, connected accounts, and the seeded events.
     */
    private Tabela linhaDoTempo(Geral.TRelatoriosItem item) {
        return ordenada(new Tabela("DATA:DateTime", "EVENTO:String", "DESCRICAO:String"), eventos(clienteDoParametro(item)));
    }

    private List<Linha> eventos(ServidorWS.Cliente c) {
        List<Linha> linhas = new ArrayList<>();
        if (c == null) return linhas;
        linhas.add(evento(dataHora(c.DataCadastro), "Cadastro", c.PossuiApp ? "Cadastro pelo aplicativo." : "Cadastro na loja."));
        for (Lead l : seed.Leads)
            if (l.IdCliente == c.IdCliente)
                linhas.add(evento(dataHora(l.Data), "Atendimento", l.Origem + " - " + ws.empresa(l.IdEmpresa).Nome + (l.EmAndamento ? " (em andamento)" : "")));
        for (ServidorWS.Agendamento a : agendamentos(c))
            linhas.add(evento(dataHora(a.Data + " " + a.HoraIni), "Agendamento oficina", "Placa " + a.Placa + " - " + consultor(a.Vendedor).Nome));
        for (OrdemServico os : seed.OrdensServico)
            if (c.IdClienteDMS != 0 && os.IdClienteDMS == c.IdClienteDMS)
                linhas.add(evento(dataHora(os.Data), "Ordem de serviço", "OS " + os.NroOS + " - " + os.Descricao + " - placa " + os.Placa));
        for (Evento e : seed.Eventos)
            if (e.IdCliente == c.IdCliente) linhas.add(evento(dataHora(e.Data), e.Evento, e.Descricao));
        return linhas;
    }

    private static Linha evento(Date data, String evento, String descricao) {
        return new Linha(data, texto(data), evento, descricao);
    }

    /** 11: the profile of customer ID_CLIENTE with its counters; no row when there is no such customer. */
    private Tabela perfilCliente(Geral.TRelatoriosItem item) {
        Tabela t = new Tabela("ID:Int64", "NOME:String", "NOME_EMPRESA:String", "DES_CATEGORIA:String", "CPF_CNPJ:String", "E_MAIL:String",
                "TEL_CELULAR:String", "DTA_CADASTRO:DateTime", "DTA_ULTIMO_LOGIN:DateTime", "DTA_NASCIMENTO:Date", "ID_CLIENTE_DMS:Int64",
                "CODIGO_VERSAO_APP:String", "QTD_EVENTOS:Int32", "QTD_ACESSOS:Int32", "QTD_LEADS:Int32", "QTD_LEADS_ANDAMENTO:Int32",
                "DESINSTALOU:Boolean", "ARQUIVO_URL:String", "ID_EMPRESA_GRUPO:Int32", "ID_EMPRESA_PREFERENCIA:Int32", "ID_USUARIO:Int64");
        ServidorWS.Cliente c = clienteDoParametro(item);
        if (c == null) return t;
        Perfil p = perfil(c.IdCliente);
        ServidorWS.Empresa loja = ws.empresa(p.IdEmpresa);
        Date ultimo = null;
        int acessos = 0, leads = 0, andamento = 0;
        for (Acesso a : seed.Acessos)
            if (a.IdCliente == c.IdCliente) {
                acessos++;
                if (ultimo == null || dataHora(a.Data).after(ultimo)) ultimo = dataHora(a.Data);
            }
        for (Lead l : seed.Leads)
            if (l.IdCliente == c.IdCliente) {
                leads++;
                if (l.EmAndamento) andamento++;
            }
        ServidorWS.Arquivo foto = fotos.get(c.IdCliente);
        t.linha(c.IdCliente, c.Nome, loja == null ? "" : loja.Nome, categoria(c), c.CPF, c.Email, c.Celular, texto(dataHora(c.DataCadastro)),
                ultimo == null ? null : texto(ultimo), vazio(p.DataNascimento) ? null : texto(dataHora(p.DataNascimento)), dms(c),
                vazio(p.VersaoApp) ? null : p.VersaoApp, eventos(c).size(), acessos, leads, andamento, p.Desinstalou,
                foto == null ? null : ws.urlArquivo(foto), loja == null ? 0 : loja.IdEmpresaGrupo, p.IdEmpresa,
                c.IdClienteUsuario == 0 ? null : c.IdClienteUsuario);
        return t;
    }

    // ---------------------------------------------------------------- profile commands

    /**
     * The DMS counters of a customer (IdCliente is the DMS code): vehicles, appointments, service
     * orders finished and open, connected accounts, the last finished service and the next appointment.
     */
    private Object buscaUltimoServico(String corpo) {
        Geral.TBuscaUltimoServico req = ws.gson.fromJson(corpo, Geral.TBuscaUltimoServico.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaUltimoServicoResultado.class);
        Geral.TBuscaUltimoServicoResultado res = new Geral.TBuscaUltimoServicoResultado();
        res.SessaoValida = true;
        ServidorWS.Cliente c = clienteDMS(req.IdCliente);
        if (c == null) {
            res.Erro = true;
            res.MensagemErro = "Cliente " + req.IdCliente + " não localizado no DMS.";
            return res;
        }
        for (ServidorWS.Veiculo v : ws.dados.Veiculos) if (v.IdCliente == c.IdCliente) res.QuantidadeVeiculos++;
        for (Conexao x : seed.Conexoes) if (x.IdClienteDMS == c.IdClienteDMS) res.QuantidadeContas++;
        OrdemServico ultima = null;
        for (OrdemServico os : seed.OrdensServico) {
            if (os.IdClienteDMS != c.IdClienteDMS) continue;
            if (os.EmAndamento) res.QuantidadeOsAndamento++;
            else {
                res.QuantidadeOs++;
                if (ultima == null || dataHora(os.Data).after(dataHora(ultima.Data))) ultima = os;
            }
        }
        if (ultima != null) res.UltimoServico = ServidorWS.data(ultima.Data.split(" ")[0]) + " - " + ultima.Descricao;
        Date agora = new Date();
        ServidorWS.Agendamento proximo = null;
        for (ServidorWS.Agendamento a : agendamentos(c)) {
            res.QuantidadeAgendamentos++;
            Date d = dataHora(a.Data + " " + a.HoraIni);
            if (d.after(agora) && (proximo == null || d.before(dataHora(proximo.Data + " " + proximo.HoraIni)))) proximo = a;
        }
        if (proximo != null) res.ServicoAgendado = proximo.Data + " " + proximo.HoraIni + " - placa " + proximo.Placa;
        return res;
    }

    /**
     * The company accounts connected to a customer (parameter CLIENTE, the DMS code): the rows of
     * BuscaDadosAuxiliares 5, for ServidorWS to answer that list with.
     */
    Object contasConectadas(Geral.TBuscaDadosAuxiliares req) {
        long cliente = Long.parseLong("0" + ServidorWS.parametro(req.Parametros, "CLIENTE").replaceAll("\\D", ""));
        Tabela t = new Tabela("CLIENTE:Int64", "NOME:String", "CGC:String");
        for (Conexao x : seed.Conexoes)
            if (x.IdClienteDMS == cliente) {
                Conta conta = conta(x.Cliente);
                t.linha(conta.Cliente, conta.Nome, conta.CGC);
            }
        return Tabela.retorno(ws.gson, t);
    }

    /** Connects (Excluir false) or disconnects (Excluir true) the company IdClientePJ and the customer IdCliente (DMS codes). */
    private Object conectaPJ(String corpo) {
        Geral.TConectaPJ req = ws.gson.fromJson(corpo, Geral.TConectaPJ.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TResposta.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        Conexao atual = null;
        for (Conexao x : seed.Conexoes) if (x.IdClienteDMS == req.IdCliente && x.Cliente == req.IdClientePJ) atual = x;
        if (clienteDMS(req.IdCliente) == null || conta(req.IdClientePJ) == null) {
            res.Erro = true;
            res.MensagemErro = "Cliente ou conta não localizados no DMS.";
        } else if (req.Excluir && atual == null) {
            res.Erro = true;
            res.MensagemErro = "A conta não está conectada a este cliente.";
        } else if (req.Excluir) {
            seed.Conexoes.remove(atual);
        } else if (atual == null) {
            Conexao nova = new Conexao();
            nova.IdClienteDMS = req.IdCliente;
            nova.Cliente = req.IdClientePJ;
            seed.Conexoes.add(nova);
        }
        return res;
    }

    /**
     * The workshop appointments of a customer (IdClienteDMS) at the stores of the group, the
     * latest first; InclusaoLiberada when one of them takes appointments.
     */
    private Object buscaMeusAgendamentosDMS(String corpo) {
        Geral.TBuscaMeusAgendamentosDMS req = ws.gson.fromJson(corpo, Geral.TBuscaMeusAgendamentosDMS.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaMeusAgendamentosDMSResultado.class);
        Geral.TBuscaMeusAgendamentosDMSResultado res = new Geral.TBuscaMeusAgendamentosDMSResultado();
        res.SessaoValida = true;
        ServidorWS.Cliente c = clienteDMS(req.IdClienteDMS);
        if (c == null) {
            res.Erro = true;
            res.MensagemErro = "Cliente sem cadastro no DMS.";
            return res;
        }
        List<Linha> linhas = new ArrayList<>();
        for (ServidorWS.Agendamento a : agendamentos(c)) {
            ServidorWS.Consultor cons = consultor(a.Vendedor);
            ServidorWS.Empresa e = ws.empresa(cons.IdEmpresa);
            if (req.IdEmpresaGrupo != 0 && e.IdEmpresaGrupo != req.IdEmpresaGrupo) continue;
            String modelo = "";
            for (ServidorWS.Veiculo v : ws.dados.Veiculos) if (a.Placa.equals(v.Placa)) modelo = v.Modelo;
            Date ini = dataHora(a.Data + " " + a.HoraIni);
            linhas.add(new Linha(ini, a.Placa, modelo, e.Nome, bairro(e.IdEmpresa), e.Cidade, texto(ini), texto(dataHora(a.Data + " " + a.HoraFim)),
                    ServidorWS.foto(cons.Cor), cons.Nome, e.EmpresaDMS, e.RevendaDMS, ws.oficina.contato(a)));
        }
        Tabela t = ordenada(new Tabela("PLACA:String", "DES_MODELO:String", "NOME_FANTASIA:String", "BAIRRO:String", "CIDADE:String",
                "DTA_AGENDAMENTO:DateTime", "DTA_PREVISTA:DateTime", "FOTO_VENDEDOR:String", "NOME_VENDEDOR:String", "EMPRESA:Int32",
                "REVENDA:Int32", "CONTATO:Int64"), linhas);
        res.DataTable = Tabela.conjunto(ws.gson, t);
        for (ServidorWS.Empresa e : ws.dados.Empresas)
            if (e.DisponivelAgendamentos && (req.IdEmpresaGrupo == 0 || e.IdEmpresaGrupo == req.IdEmpresaGrupo)) res.InclusaoLiberada = true;
        return res;
    }

    // ---------------------------------------------------------------- helpers

    /** The shared appointments of the customer's vehicles (by plate). */
    private List<ServidorWS.Agendamento> agendamentos(ServidorWS.Cliente c) {
        Set<String> placas = new LinkedHashSet<>();
        for (ServidorWS.Veiculo v : ws.dados.Veiculos) if (v.IdCliente == c.IdCliente) placas.add(v.Placa);
        List<ServidorWS.Agendamento> lista = new ArrayList<>();
        for (ServidorWS.Agendamento a : ws.dados.Agendamentos) if (placas.contains(a.Placa)) lista.add(a);
        return lista;
    }

    private List<ServidorWS.Cliente> clientesDasLojas(int[] lojas) {
        List<ServidorWS.Cliente> lista = new ArrayList<>();
        for (ServidorWS.Cliente c : clientes) if (contem(lojas, perfil(c.IdCliente).IdEmpresa)) lista.add(c);
        return lista;
    }

    private boolean acessou(ServidorWS.Cliente c, Date ini, Date fim) {
        for (Acesso a : seed.Acessos) if (a.IdCliente == c.IdCliente && entre(dataHora(a.Data), ini, fim)) return true;
        return false;
    }

    private ServidorWS.Cliente clienteDoParametro(Geral.TRelatoriosItem item) {
        return cliente(Long.parseLong("0" + ServidorWS.parametro(item.Parametros, "ID_CLIENTE").replaceAll("\\D", "")));
    }

    private ServidorWS.Cliente cliente(long idCliente) {
        for (ServidorWS.Cliente c : clientes) if (c.IdCliente == idCliente) return c;
        return null;
    }

    private ServidorWS.Cliente clienteDMS(long idClienteDMS) {
        for (ServidorWS.Cliente c : clientes) if (idClienteDMS != 0 && c.IdClienteDMS == idClienteDMS) return c;
        return null;
    }

    /** The customer's profile; a customer without one belongs to no store. */
    private Perfil perfil(long idCliente) {
        for (Perfil p : seed.Perfis) if (p.IdCliente == idCliente) return p;
        return new Perfil();
    }

    private Conta conta(long cliente) {
        for (Conta c : seed.Contas) if (c.Cliente == cliente) return c;
        return null;
    }

    private ServidorWS.Consultor consultor(int vendedor) {
        for (ServidorWS.Consultor c : ws.dados.Consultores) if (c.Vendedor == vendedor) return c;
        throw new IllegalStateException("Consultor " + vendedor + " não está em dados.json.");
    }

    private String bairro(int idEmpresa) {
        for (Loja l : seed.Lojas) if (l.IdEmpresa == idEmpresa) return l.Bairro;
        return "";
    }

    private static String categoria(ServidorWS.Cliente c) {
        return vazio(c.Categoria) ? SEM_CATEGORIA : c.Categoria;
    }

    private static Long dms(ServidorWS.Cliente c) {
        return c.IdClienteDMS == 0 ? null : c.IdClienteDMS;
    }

    private static boolean contem(int[] lista, int valor) {
        if (lista != null) for (int v : lista) if (v == valor) return true;
        return false;
    }

    private static boolean vazio(String s) {
        return s == null || s.isEmpty();
    }

    /** Whether the date is within ini..fim, both included (fim null: no end). */
    private static boolean entre(Date d, Date ini, Date fim) {
        return d != null && !d.before(ini) && (fim == null || !d.after(fim));
    }

    /** The rows, the latest first. */
    private static Tabela ordenada(Tabela t, List<Linha> linhas) {
        linhas.sort(Comparator.comparing((Linha l) -> l.data).reversed());
        for (Linha l : linhas) t.linha(l.valores);
        return t;
    }

    /** A seed date "HOJE-n HH:mm", "dd/MM/yyyy HH:mm" or a date alone (midnight); null when empty. */
    private static Date dataHora(String texto) {
        if (vazio(texto)) return null;
        String[] partes = texto.trim().split(" ");
        String dia = ServidorWS.data(partes[0]);
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(dia + " " + (partes.length > 1 ? partes[1] : "00:00"));
        } catch (ParseException e) {
            throw new IllegalStateException("Data inválida em dados_gerencial.json: " + texto, e);
        }
    }

    private Date parametroData(Geral.TRelatoriosItem item, String nome) {
        String valor = ServidorWS.parametro(item.Parametros, nome);
        try {
            return new SimpleDateFormat(FORMATO_PARAMETRO).parse(valor);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Parâmetro " + nome + " com data inválida: " + valor);
        }
    }

    /** A date as the tables carry it. */
    private static String texto(Date d) {
        return d == null ? null : new SimpleDateFormat(FORMATO_TABELA).format(d);
    }
}
