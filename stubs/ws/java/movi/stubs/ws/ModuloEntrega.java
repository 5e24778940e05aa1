/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of the delivery agenda.
 * The negotiations (one per sold vehicle) with their steps, movements, photos and schedule are
 * seeded by stubs/ws/dados_entrega.json and changed by AtualizaAgendaEntrega and
 * AtualizaFichaVeiculo; every read builds the items from that store.
 */
package movi.stubs.ws;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import movi.componentes.Geral;
import movi.componentes.Geral.TTipoMovimentoEntrega;

class ModuloEntrega {
    private static final String FORMATO = "dd/MM/yyyy HH:mm:ss";
    private static final Pattern HOJE = Pattern.compile("HOJE[+-]?\\d*");
    private final ServidorWS ws;
    private final Seed seed;
    private final Map<String, Veiculo> veiculos = new HashMap<>();

    /** What dados_entrega.json holds. */
    static class Seed {
        List<Loja> Lojas = new ArrayList<>();
        List<Consultor> Consultores = new ArrayList<>();
        List<Motivo> Motivos = new ArrayList<>();
        List<Localizacao> Localizacoes = new ArrayList<>();
        List<Veiculo> Veiculos = new ArrayList<>();
        List<Entrega> Entregas = new ArrayList<>();
    }

    /** A store's delivery hours: one delivery every DuracaoEntrega minutes outside the break. */
    static class Loja {
        int IdEmpresa, DuracaoEntrega;
        String HoraIni, HoraFim, IntervaloIni, IntervaloFim;
    }

    /** A user's code in the DMS (the seller's and the delivering consultant's code). */
    static class Consultor {
        int CodigoDMS;
        long IdUsuario;
    }

    static class Motivo {
        int Id, Tipo;
        String Descricao;
    }

    static class Localizacao {
        String Codigo, Descricao;
    }

    /** A sold vehicle; IdEmpresa is the store whose stock it came from. */
    static class Veiculo {
        String Chassi, Veiculo, Modelo, CodigoModelo, Cor, Combustivel, NovoUsado, Placa, Renavam, Localizacao;
        int IdEmpresa, AnoFabricacao, AnoModelo;
    }

    static class Movimento {
        String Tipo, Data, Descricao, ObservacaoUsuario, TituloAlternativo;
        long IdUsuario;
        int IdMotivo;
        boolean AlertarEquipe;
        List<Long> Arquivos = new ArrayList<>();
    }

    /** A negotiation: the sale of one vehicle and the steps up to its delivery. */
    static class Entrega {
        long Id, IdCliente, IdUsuarioVendedor;
        int IdEmpresa, IdEmpresaEntrega, Proposta, Departamento, CodigoUsuarioEntrega;
        String Chassi, Veiculo, NovoUsado, Localizacao, TipoVenda, SituacaoProposta, DataEmissaoProposta, DataVenda, DataInclusao,
                DataEntregaPrevistaOriginal, DataEntregaPrevista, DataEntregaReal, DataAprovacaoFinanceira, DataConfirmacao,
                DataLavagem, DataDocumento, DataDocumentoEncaminhado, DataEmplacamento, DataAtivacaoSoftware, DataNegociacaoSeguro,
                DataRevisaoEntrega, DataAcessoriosAgendado, DataAcessoriosConcluido, Observacao, ObservacaoAtencao, ObservacaoLavagem,
                AvaliacaoCliente, ObservacaoCliente;
        boolean FinanceiroAprovado, ProntoEntrega, Lavado, VeiculoAtencao;
        int Documentacao, Software, Seguro, Acessorios, AcessoriosPagto, Revisao;
        long IdUsuarioConfirmacao;
        List<Movimento> Movimentacoes = new ArrayList<>();
    }

    ModuloEntrega(ServidorWS ws) {
        this.ws = ws;
        seed = ws.carrega("dados_entrega.json", Seed.class);
        ws.relatorios.put(10, (u, item) -> relatorioDia(item.ListaEmpresas, ServidorWS.parametro(item.Parametros, "DTA_FILTRO")));
        for (Veiculo v : seed.Veiculos) veiculos.put(v.Chassi, v);
        for (Entrega e : seed.Entregas) {
            e.DataEmissaoProposta = dataHora(e.DataEmissaoProposta);
            e.DataVenda = dataHora(e.DataVenda);
            e.DataInclusao = e.DataEmissaoProposta;
            e.DataEntregaPrevistaOriginal = dataHora(e.DataEntregaPrevistaOriginal);
            e.DataEntregaPrevista = dataHora(e.DataEntregaPrevista);
            e.DataEntregaReal = dataHora(e.DataEntregaReal);
            if (e.IdEmpresaEntrega == 0) e.IdEmpresaEntrega = e.IdEmpresa;
            if (e.SituacaoProposta == null) e.SituacaoProposta = e.DataVenda == null ? "2" : "4";
            for (Movimento m : e.Movimentacoes) {
                m.Data = dataHora(m.Data);
                if (m.Descricao != null) m.Descricao = hojeNoTexto(m.Descricao);
            }
            datasDosPassos(e);
            // A vehicle of the shared seed is copied here, so the writes change only this store.
            if (!veiculos.containsKey(e.Chassi))
                for (ServidorWS.Veiculo s : ws.dados.Veiculos)
                    if (s.Chassi.equals(e.Chassi)) {
                        Veiculo v = new Veiculo();
                        v.Chassi = s.Chassi;
                        v.Veiculo = e.Veiculo;
                        v.Modelo = s.Modelo;
                        v.Cor = s.Cor;
                        v.Placa = s.Placa;
                        v.Renavam = s.Renavam;
                        v.AnoFabricacao = s.AnoFabricacao;
                        v.AnoModelo = s.AnoModelo;
                        v.NovoUsado = e.NovoUsado;
                        v.Localizacao = e.Localizacao;
                        v.IdEmpresa = e.IdEmpresa;
                        veiculos.put(v.Chassi, v);
                    }
            if (!veiculos.containsKey(e.Chassi)) throw new IllegalStateException("Entrega " + e.Id + ": veículo " + e.Chassi + " não cadastrado.");
        }
        ws.registra("BuscaAgendaEntrega", this::buscaAgendaEntrega);
        ws.registra("AtualizaAgendaEntrega", this::atualizaAgendaEntrega);
        ws.registra("BuscaHorarioEntrega", this::buscaHorarioEntrega);
        ws.registra("AtualizaFichaVeiculo", this::atualizaFichaVeiculo);
    }

    // ---------------------------------------------------------------- dates

    /** "HOJE+n HH:mm" as dd/MM/yyyy HH:mm:ss; null or "" as null. */
    static String dataHora(String texto) {
        if (texto == null || texto.isEmpty()) return null;
        String[] p = texto.split(" ");
        return ServidorWS.data(p[0]) + " " + (p.length > 1 ? p[1] : "00:00") + ":00";
    }

    private static String hojeNoTexto(String texto) {
        Matcher m = HOJE.matcher(texto);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, ServidorWS.data(m.group()));
        m.appendTail(sb);
        return sb.toString();
    }

    private static String agora() {
        return new SimpleDateFormat(FORMATO).format(new Date());
    }

    private static Date le(String data) {
        try {
            return data == null ? null : new SimpleDateFormat(FORMATO).parse(data);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The date of a day as yyyyMMdd, so days compare as text. */
    private static String chave(Date d) {
        return new SimpleDateFormat("yyyyMMdd").format(d);
    }

    /** Seeded steps that are done carry the date of the movement that did them, or the sale's. */
    private static void datasDosPassos(Entrega e) {
        String base = e.DataVenda != null ? e.DataVenda : e.DataEmissaoProposta;
        if (e.FinanceiroAprovado) e.DataAprovacaoFinanceira = base;
        if (e.Lavado) e.DataLavagem = base;
        if (e.Documentacao == 1) e.DataDocumento = base;
        if (e.Documentacao == 3) e.DataDocumentoEncaminhado = base;
        if (e.Documentacao == 4) e.DataEmplacamento = base;
        if (e.Software == 1) e.DataAtivacaoSoftware = base;
        if (e.Seguro == 1 || e.Seguro == 3) e.DataNegociacaoSeguro = base;
        if (e.Revisao == 1) e.DataRevisaoEntrega = base;
        if (e.Acessorios == 3) e.DataAcessoriosAgendado = base;
        if (e.Acessorios == 1) e.DataAcessoriosConcluido = base;
        if (e.ProntoEntrega) e.DataConfirmacao = base;
        for (Movimento m : e.Movimentacoes) {
            TTipoMovimentoEntrega t = TTipoMovimentoEntrega.valueOf(m.Tipo);
            if (t == TTipoMovimentoEntrega.MOVENT_FINANCEIRO_OK) e.DataAprovacaoFinanceira = m.Data;
            if (t == TTipoMovimentoEntrega.MOVENT_LAVAGEM_OK) e.DataLavagem = m.Data;
            if (t == TTipoMovimentoEntrega.MOVENT_DESPACHANTE_AGE) e.DataDocumentoEncaminhado = m.Data;
            if (t == TTipoMovimentoEntrega.MOVENT_PRONTO_OK) e.DataConfirmacao = m.Data;
        }
    }

    // ---------------------------------------------------------------- look-ups

    private Loja loja(int idEmpresa) {
        for (Loja l : seed.Lojas) if (l.IdEmpresa == idEmpresa) return l;
        return null;
    }

    private ServidorWS.Empresa empresaDMS(int empresa, int revenda) {
        for (ServidorWS.Empresa e : ws.dados.Empresas) if (e.EmpresaDMS == empresa && e.RevendaDMS == revenda) return e;
        return null;
    }

    private ServidorWS.Usuario usuarioPorId(long id) {
        for (ServidorWS.Usuario u : ws.dados.Usuarios) if (u.IdUsuario == id) return u;
        return null;
    }

    private String nomeUsuario(long id) {
        ServidorWS.Usuario u = usuarioPorId(id);
        return u == null ? "" : u.NomeUsuario;
    }

    private int codigoDMS(long idUsuario) {
        for (Consultor c : seed.Consultores) if (c.IdUsuario == idUsuario) return c.CodigoDMS;
        return 0;
    }

    private long usuarioDoCodigo(int codigo) {
        for (Consultor c : seed.Consultores) if (c.CodigoDMS == codigo) return c.IdUsuario;
        return 0;
    }

    /** The consultant's name: the user with that DMS code, else the workshop's consultant with it. */
    private String nomeConsultor(int codigo) {
        long id = usuarioDoCodigo(codigo);
        if (id > 0) return nomeUsuario(id);
        for (ServidorWS.Consultor c : ws.dados.Consultores) if (c.Vendedor == codigo) return c.Nome;
        return codigo > 0 ? "Consultor " + codigo : null;
    }

    private ServidorWS.Cliente cliente(long id) {
        for (ServidorWS.Cliente c : ws.dados.Clientes) if (c.IdCliente == id) return c;
        return null;
    }

    private String localizacao(String codigo) {
        for (Localizacao l : seed.Localizacoes) if (l.Codigo.equals(codigo)) return l.Descricao;
        return null;
    }

    private String motivo(int id) {
        for (Motivo m : seed.Motivos) if (m.Id == id) return m.Descricao;
        return null;
    }

    private Entrega entrega(long id) {
        for (Entrega e : seed.Entregas) if (e.Id == id) return e;
        return null;
    }

    private String nomeDepartamento(ServidorWS.Empresa emp, int departamento) {
        for (ServidorWS.Departamento d : ws.dados.Departamentos)
            if (d.Empresa == emp.EmpresaDMS && d.Revenda == emp.RevendaDMS && d.Departamento == departamento) return d.Nome;
        return "";
    }

    /** The address of the file last sent for the negotiation's column (ImportaImagem), or null. */
    private String arquivoColuna(Geral.TEnviaArquivoColuna coluna, long id) {
        Long arquivo = ws.colunasArquivo.get(Geral.TEnviaArquivoTabela.VEI_AGENDA_ENTREGA + "." + coluna + "." + id);
        ServidorWS.Arquivo a = arquivo == null ? null : ws.arquivos.get(arquivo);
        return a == null ? null : ws.urlArquivo(a);
    }

    /** Pending until the vehicle is delivered with its plate, unless the proposal was cancelled. */
    private boolean pendente(Entrega e) {
        Veiculo v = veiculos.get(e.Chassi);
        return !"8".equals(e.SituacaoProposta) && (e.DataEntregaReal == null || vazio(v.Placa));
    }

    private static boolean vazio(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static List<String> lista(String texto) {
        List<String> l = new ArrayList<>();
        if (texto != null) for (String s : texto.replace("'", "").split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
        return l;
    }

    /** An id sent as text ("7002" or "7002.0"). */
    private static long id(String s) {
        try {
            return (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- the item the app reads

    /** The negotiation as the app reads it; brand and dealer type are the dealership's (the user's). */
    private Geral.TBuscaAgendaEntregaResultadoItem item(Entrega e, ServidorWS.Usuario u) {
        Geral.TBuscaAgendaEntregaResultadoItem i = new Geral.TBuscaAgendaEntregaResultadoItem();
        ServidorWS.Empresa emp = ws.empresa(e.IdEmpresa), entrega = ws.empresa(e.IdEmpresaEntrega);
        Veiculo v = veiculos.get(e.Chassi);
        ServidorWS.Empresa origem = ws.empresa(v.IdEmpresa);
        ServidorWS.Cliente c = cliente(e.IdCliente);
        i.Id = e.Id;
        i.IdEmpresa = e.IdEmpresa;
        i.EmpresaDMS = emp.EmpresaDMS;
        i.RevendaDMS = emp.RevendaDMS;
        i.NomeFantasia = emp.Nome;
        i.IdEmpresaEntrega = e.IdEmpresaEntrega;
        i.NomeEmpresaEntrega = entrega.Nome;
        i.EmpresaOrigemVeiculo = origem.EmpresaDMS;
        i.RevendaOrigemVeiculo = origem.RevendaDMS;
        i.Marca = u.Marca;
        i.TipoConcessionaria = u.TipoConcessionaria;
        i.Proposta = e.Proposta;
        i.SituacaoProposta = e.SituacaoProposta;
        i.SituacaoPropostaString = e.SituacaoProposta.equals("8") ? "Cancelada" : e.DataVenda == null ? "Aberta" : "Faturada";
        i.TipoVenda = e.TipoVenda;
        i.TipoVendaString = e.TipoVenda.equals("D") ? "Venda Direta" : e.TipoVenda.equals("F") ? "Faturamento Direto" : "Venda Normal";
        i.Departamento = e.Departamento;
        i.NomeDepartamento = nomeDepartamento(emp, e.Departamento);
        i.DataEmissaoProposta = e.DataEmissaoProposta;
        i.DataInclusao = e.DataInclusao;
        i.DataVendaVeiculo = e.DataVenda;
        // The customer counts as "with app" (IdCliente) only when he uses the app.
        if (c != null) {
            i.IdCliente = c.PossuiApp ? c.IdCliente : 0;
            i.NomeCliente = c.Nome;
            i.Celular = c.Celular;
            i.CodigoClienteDMS = c.IdClienteDMS;
            i.Contato = c.IdClienteDMS;
        }
        i.IdUsuarioVendedor = e.IdUsuarioVendedor;
        i.NomeVendedor = nomeUsuario(e.IdUsuarioVendedor);
        i.CodigoVendedor = codigoDMS(e.IdUsuarioVendedor);
        i.Chassi = v.Chassi;
        i.Veiculo = v.Veiculo;
        i.DescricaoModelo = v.Modelo;
        i.CodigoModelo = v.CodigoModelo;
        i.DesCor = v.Cor;
        i.DesCombustivel = v.Combustivel;
        i.AnoFabricacao = v.AnoFabricacao;
        i.AnoModelo = v.AnoModelo;
        i.NovoUsado = v.NovoUsado;
        i.Placa = v.Placa;
        i.Renavam = v.Renavam;
        i.DesLocalizacao = localizacao(v.Localizacao);
        i.SituacaoVeiculo = e.DataEntregaReal != null ? "E" : "V";
        i.SituacaoVeiculoString = e.DataEntregaReal != null ? "Entregue" : "Vendido";
        i.DataEntregaPrevistaOriginal = e.DataEntregaPrevistaOriginal;
        i.DataEntregaPrevista = e.DataEntregaPrevista;
        i.DataEntregaReal = e.DataEntregaReal;
        i.VeiculoEntregue = e.DataEntregaReal != null;
        i.Pendente = pendente(e);
        i.SituacaoEntrega = !i.Pendente ? "F" : e.DataEntregaReal != null ? "P" : e.DataEntregaPrevista != null ? "A" : "N";
        if (e.CodigoUsuarioEntrega > 0) {
            i.IdUsuarioEntrega = usuarioDoCodigo(e.CodigoUsuarioEntrega);
            i.NomeUsuarioEntrega = nomeConsultor(e.CodigoUsuarioEntrega);
        }
        i.ProntoEntrega = e.ProntoEntrega;
        i.DataConfirmacaoEntrega = e.DataConfirmacao;
        i.IdUsuarioConfirmacaoEntrega = e.IdUsuarioConfirmacao;
        i.NomeUsuarioConfirmacaoEntrega = e.IdUsuarioConfirmacao > 0 ? nomeUsuario(e.IdUsuarioConfirmacao) : null;
        i.FinanceiroAprovado = e.FinanceiroAprovado;
        i.DataAprovacaoFinanceira = e.DataAprovacaoFinanceira;
        i.StatusDocumentacao = e.Documentacao;
        i.DataDocumento = e.DataDocumento;
        i.DataDocumentoEncaminhado = e.DataDocumentoEncaminhado;
        i.DataEmplacamento = e.DataEmplacamento;
        i.StatusSoftwareAutomovel = e.Software;
        i.DataAtivacaoSoftware = e.DataAtivacaoSoftware;
        i.StatusSeguro = e.Seguro;
        i.DataNegociacaoSeguro = e.DataNegociacaoSeguro;
        i.StatusAcessorios = e.Acessorios;
        i.StatusAcessoriosPagto = e.AcessoriosPagto;
        i.DataAcessoriosAgendado = e.DataAcessoriosAgendado;
        i.DataAcessoriosConcluido = e.DataAcessoriosConcluido;
        i.StatusRevisaoEntrega = e.Revisao;
        i.DataRevisaoEntrega = e.DataRevisaoEntrega;
        i.Lavado = e.Lavado;
        i.DataLavagem = e.DataLavagem;
        i.ObservacaoLavagem = e.ObservacaoLavagem;
        i.VeiculoAtencao = e.VeiculoAtencao;
        i.ObservacaoAtencao = e.ObservacaoAtencao;
        i.Observacao = e.Observacao;
        i.AvaliacaoCliente = e.AvaliacaoCliente;
        i.ObservacaoCliente = e.ObservacaoCliente;
        i.ArquivoUrlEntrega = arquivoColuna(Geral.TEnviaArquivoColuna.ID_ARQUIVO_ENTREGA, e.Id);
        i.ArquivoUrlDocumento = arquivoColuna(Geral.TEnviaArquivoColuna.ID_ARQUIVO_DOCUMENTO, e.Id);
        i.ArquivoUrlAcessorios = arquivoColuna(Geral.TEnviaArquivoColuna.ID_ARQUIVO_ACESSORIOS, e.Id);
        i.Movimentacoes = new Geral.TBuscaAgendaEntregaResultadoItemMov[e.Movimentacoes.size()];
        // Newest movement first.
        for (int k = 0; k < e.Movimentacoes.size(); k++) {
            Movimento m = e.Movimentacoes.get(e.Movimentacoes.size() - 1 - k);
            Geral.TBuscaAgendaEntregaResultadoItemMov mov = new Geral.TBuscaAgendaEntregaResultadoItemMov();
            mov.Id = k + 1;
            mov.Tipo = TTipoMovimentoEntrega.valueOf(m.Tipo).ordinal();
            mov.DataAcao = m.Data;
            mov.Descricao = m.Descricao;
            mov.NomeUsuario = nomeUsuario(m.IdUsuario);
            mov.ObservacaoUsuario = m.ObservacaoUsuario;
            mov.TituloAlternativo = m.TituloAlternativo;
            mov.AlertarEquipe = m.AlertarEquipe;
            List<String> ids = new ArrayList<>(), urls = new ArrayList<>();
            for (long a : m.Arquivos) {
                ServidorWS.Arquivo arq = ws.arquivos.get(a);
                if (arq == null) continue;
                ids.add(String.valueOf(a));
                urls.add(ws.urlArquivo(arq));
            }
            mov.ListaArquivos = String.join(",", ids);
            mov.ListaArquivosUrl = urls.toArray(new String[0]);
            i.Movimentacoes[k] = mov;
        }
        return i;
    }

    // ---------------------------------------------------------------- BuscaAgendaEntrega

    /**
     * One negotiation (IdAgendamento), the listed ones (ListaAgendamentos), or the filtered ones of
     * the stores (ListaEmpresas, the user's stores when empty): ColunaData empty keeps the pending
     * ones, else the ones whose date of that column is in DataInicial..DataFinal; NovoUsado,
     * TipoVenda ('N' / 'F','D'), ListaDepartamentos, StatusFaturados (1 invoiced, 2 not yet) and
     * OrigemVenda (V: the store the vehicle came from, else the store of the proposal) narrow it.
     * Sorted by expected delivery. RetornoDados holds the reasons of their reschedules and
     * unschedules (ID_AGENDAMENTO, ID_MOTIVO, DESCRICAO, DATA).
     */
    private Object buscaAgendaEntrega(String corpo) {
        Geral.TBuscaAgendaEntrega req = ws.gson.fromJson(corpo, Geral.TBuscaAgendaEntrega.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaAgendaEntregaResultado.class);
        Geral.TBuscaAgendaEntregaResultado res = new Geral.TBuscaAgendaEntregaResultado();
        res.SessaoValida = true;
        List<Entrega> sel = new ArrayList<>();
        if (req.IdAgendamento > 0) {
            Entrega e = entrega(req.IdAgendamento);
            if (e == null || !u.Empresas.contains(e.IdEmpresa)) {
                res.Erro = true;
                res.MensagemErro = "Agendamento de entrega " + req.IdAgendamento + " não encontrado.";
                return res;
            }
            sel.add(e);
        } else if (!vazio(req.ListaAgendamentos)) {
            Set<Long> ids = new HashSet<>();
            for (String s : lista(req.ListaAgendamentos)) ids.add(id(s));
            for (Entrega e : seed.Entregas) if (ids.contains(e.Id) && u.Empresas.contains(e.IdEmpresa)) sel.add(e);
        } else {
            List<Integer> lojas = new ArrayList<>();
            for (String s : lista(req.ListaEmpresas)) lojas.add((int) id(s));
            if (lojas.isEmpty()) lojas.addAll(u.Empresas);
            lojas.retainAll(u.Empresas);
            List<String> tiposVenda = lista(req.TipoVenda), departamentos = lista(req.ListaDepartamentos);
            String coluna = req.ColunaData == null ? "" : req.ColunaData;
            for (Entrega e : seed.Entregas) {
                Veiculo v = veiculos.get(e.Chassi);
                int loja = "V".equals(req.OrigemVenda) ? v.IdEmpresa : e.IdEmpresa;
                if (!lojas.contains(loja)) continue;
                if (!vazio(req.NovoUsado) && !req.NovoUsado.equals(v.NovoUsado)) continue;
                if (!tiposVenda.isEmpty() && !tiposVenda.contains(e.TipoVenda)) continue;
                if (!departamentos.isEmpty() && !departamentos.contains(String.valueOf(e.Departamento))) continue;
                if ("1".equals(req.StatusFaturados) && e.DataVenda == null) continue;
                if ("2".equals(req.StatusFaturados) && e.DataVenda != null) continue;
                if (coluna.isEmpty()) {
                    if (!pendente(e)) continue;
                } else {
                    String data = coluna.equals("DTA_ENTREGA_PREVISTA") ? e.DataEntregaPrevista
                            : coluna.equals("DTA_ENTREGA_REAL") ? e.DataEntregaReal : coluna.equals("DTA_VENDA") ? e.DataVenda : null;
                    if (data == null || req.DataInicial == null || req.DataFinal == null) continue;
                    String d = chave(le(data));
                    if (d.compareTo(chave(req.DataInicial)) < 0 || d.compareTo(chave(req.DataFinal)) > 0) continue;
                }
                sel.add(e);
            }
        }
        sel.sort(Comparator.comparing((Entrega e) -> e.DataEntregaPrevista == null ? "99999999" : chave(le(e.DataEntregaPrevista)) + e.DataEntregaPrevista.substring(11))
                .thenComparingLong(e -> e.Id));
        res.Itens = new Geral.TBuscaAgendaEntregaResultadoItem[sel.size()];
        Tabela motivos = new Tabela("ID_AGENDAMENTO:String", "ID_MOTIVO:Int32", "DESCRICAO:String", "DATA:DateTime");
        SimpleDateFormat json = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        for (int k = 0; k < sel.size(); k++) {
            Entrega e = sel.get(k);
            res.Itens[k] = item(e, u);
            for (Movimento m : e.Movimentacoes)
                if (m.IdMotivo > 0) motivos.linha(String.valueOf(e.Id), m.IdMotivo, motivo(m.IdMotivo), json.format(le(m.Data)));
        }
        res.RetornoDados = Tabela.retorno(ws.gson, motivos);
        return res;
    }

    // ---------------------------------------------------------------- AtualizaAgendaEntrega

    private static Integer status(String valor) {
        return valor == null || valor.trim().isEmpty() ? null : Integer.valueOf(valor.trim());
    }

    /**
     * Applies one change to a negotiation and returns it as it is now: the step statuses sent
     * (empty: unchanged), the one the movement type sets (financial approval, confirmed time,
     * delivery), the observations, a schedule (AtualizacaoRemota.OperacaoInclusao: date, consultant,
     * store; a reschedule needs a reason), an unschedule (OperacaoExcluir, with a reason), the
     * location command (ListaComandosRemotos) and the movement itself with its images.
     */
    private Object atualizaAgendaEntrega(String corpo) {
        Geral.TAtualizaAgendaEntrega req = ws.gson.fromJson(corpo, Geral.TAtualizaAgendaEntrega.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TAtualizaAgendaEntregaResultado.class);
        Geral.TAtualizaAgendaEntregaResultado res = new Geral.TAtualizaAgendaEntregaResultado();
        res.SessaoValida = true;
        Entrega e = entrega(req.IdAgendamento);
        String erro = e == null || !u.Empresas.contains(e.IdEmpresa) ? "Agendamento de entrega " + req.IdAgendamento + " não encontrado." : valida(e, req);
        if (erro != null) {
            res.Erro = true;
            res.MensagemErro = erro;
            return res;
        }
        String agora = agora();
        Geral.TMobIncluiAgendaEntrega r = req.AtualizacaoRemota;
        Geral.TMovimentoEntrega mov = req.DadosMovimentacao;
        TTipoMovimentoEntrega tipo = mov == null || mov.Tipo == null ? TTipoMovimentoEntrega.MOVENT_NENHUM : mov.Tipo;
        String descricao = null;

        Integer s;
        if ((s = status(req.StatusEmplacamento)) != null) {
            e.Documentacao = s;
            if (s == 1) e.DataDocumento = agora;
            if (s == 3) e.DataDocumentoEncaminhado = agora;
            if (s == 4) e.DataEmplacamento = agora;
        }
        if ((s = status(req.StatusAcessorios)) != null) {
            e.Acessorios = s;
            if (s == 3) e.DataAcessoriosAgendado = agora;
            if (s == 1) e.DataAcessoriosConcluido = agora;
        }
        if ((s = status(req.StatusSoftware)) != null) {
            e.Software = s;
            e.DataAtivacaoSoftware = s == 1 ? agora : null;
        }
        if ((s = status(req.StatusRevisaoEntrega)) != null) {
            e.Revisao = s;
            e.DataRevisaoEntrega = s == 1 ? agora : null;
        }
        if ((s = status(req.StatusSeguro)) != null) {
            e.Seguro = s;
            if (s == 1 || s == 3) e.DataNegociacaoSeguro = agora;
        }
        if ((s = status(req.StatusAtencao)) != null) e.VeiculoAtencao = s == 1;
        if (req.OperacaoObservacaoAtencao) e.ObservacaoAtencao = e.VeiculoAtencao ? req.ObservacaoAtencao : null;
        if ((s = status(req.StatusLavagem)) != null) {
            e.Lavado = s == 1;
            e.DataLavagem = e.Lavado ? agora : null;
            if (!e.Lavado) e.ObservacaoLavagem = null;
        }
        if (req.OperacaoObservacaoLavagem) e.ObservacaoLavagem = req.ObservacaoLavagem;
        if (tipo == TTipoMovimentoEntrega.MOVENT_FINANCEIRO_OK || tipo == TTipoMovimentoEntrega.MOVENT_FINANCEIRO_NOK) {
            e.FinanceiroAprovado = tipo == TTipoMovimentoEntrega.MOVENT_FINANCEIRO_OK;
            e.DataAprovacaoFinanceira = e.FinanceiroAprovado ? agora : null;
        }
        if (r != null && !vazio(r.OperacaoConfirmacao)) {
            e.ProntoEntrega = r.OperacaoConfirmacao.equals("1");
            e.DataConfirmacao = e.ProntoEntrega ? agora : null;
            e.IdUsuarioConfirmacao = e.ProntoEntrega ? u.IdUsuario : 0;
        }
        if (r != null && r.OperacaoObservacao) e.Observacao = r.Observacao;
        if (r != null && r.OperacaoEntrega) e.DataEntregaReal = agora;
        if (r != null && r.OperacaoExcluir) {
            descricao = "Agendamento de " + e.DataEntregaPrevista.substring(0, 16) + " excluído. Motivo: " + motivo(req.IdMotivo) + ".";
            e.DataEntregaPrevista = null;
            e.CodigoUsuarioEntrega = 0;
            e.ProntoEntrega = false;
            e.DataConfirmacao = null;
        }
        if (r != null && r.OperacaoInclusao) {
            String nova = new SimpleDateFormat(FORMATO).format(r.DataHora);
            descricao = (e.DataEntregaPrevista == null ? "Agendado para " : "Reagendado para ") + nova.substring(0, 16)
                    + (vazio(nomeConsultor(consultor(r))) ? "" : " com " + nomeConsultor(consultor(r)))
                    + (req.IdMotivo > 0 ? ". Motivo: " + motivo(req.IdMotivo) : "") + ".";
            if (e.DataEntregaPrevistaOriginal == null) e.DataEntregaPrevistaOriginal = nova;
            e.DataEntregaPrevista = nova;
            e.CodigoUsuarioEntrega = consultor(r);
            e.ProntoEntrega = false;
            e.DataConfirmacao = null;
            ServidorWS.Empresa loja = empresaDMS(r.EmpresaEntrega, r.RevendaEntrega);
            if (loja != null) e.IdEmpresaEntrega = loja.IdEmpresa;
        }
        for (String comando : req.ListaComandosRemotos == null ? new String[0] : req.ListaComandosRemotos) executaComando(comando);

        if (tipo != TTipoMovimentoEntrega.MOVENT_NENHUM) {
            Movimento m = new Movimento();
            m.Tipo = tipo.name();
            m.Data = agora;
            m.IdUsuario = u.IdUsuario;
            m.IdMotivo = (r != null && (r.OperacaoInclusao || r.OperacaoExcluir)) ? req.IdMotivo : 0;
            m.Descricao = descricao;
            m.ObservacaoUsuario = vazio(mov.ObservacaoUsuario) ? null : mov.ObservacaoUsuario;
            m.TituloAlternativo = mov.TituloAlternativo;
            m.AlertarEquipe = mov.AlertarEquipe;
            for (String a : mov.ListaArquivos == null ? new String[0] : mov.ListaArquivos) m.Arquivos.add(id(a));
            e.Movimentacoes.add(m);
        }
        res.ItemAtualizado = item(e, u);
        return res;
    }

    /** The consultant's DMS code a schedule names. */
    private static int consultor(Geral.TMobIncluiAgendaEntrega r) {
        return r.UsuarioAgenda != 0 ? r.UsuarioAgenda : r.UsuarioAcao;
    }

    /** What the service refuses, or null. */
    private String valida(Entrega e, Geral.TAtualizaAgendaEntrega req) {
        Geral.TMobIncluiAgendaEntrega r = req.AtualizacaoRemota;
        if (r == null) return null;
        if (r.OperacaoInclusao) {
            if (r.DataHora == null) return "Informe a data e o horário da entrega.";
            if (e.DataEntregaPrevista != null && motivo(req.IdMotivo) == null) return "Informe o motivo do reagendamento.";
            String nova = new SimpleDateFormat(FORMATO).format(r.DataHora);
            for (Entrega o : seed.Entregas)
                if (o != e && o.CodigoUsuarioEntrega == consultor(r) && consultor(r) > 0 && nova.equals(o.DataEntregaPrevista))
                    return "O consultor já tem uma entrega às " + nova.substring(11, 16) + " deste dia.";
        }
        if (r.OperacaoExcluir) {
            if (e.DataEntregaPrevista == null) return "A entrega não está agendada.";
            if (motivo(req.IdMotivo) == null) return "Informe o motivo da exclusão do agendamento.";
        }
        if (r.OperacaoEntrega) {
            if (e.DataEntregaReal != null) return "Veículo já entregue.";
            if (e.DataEntregaPrevista == null) return "Agende a entrega antes de confirmar.";
        }
        for (String comando : req.ListaComandosRemotos == null ? new String[0] : req.ListaComandosRemotos)
            if (comandoLocalizacao(comando) == null) return "Comando não reconhecido: " + comando;
        return null;
    }

    private static final Pattern UPDATE_LOCALIZACAO = Pattern.compile(
            "update\\s+VEI_VEICULO\\s+set\\s+LOCALIZACAO\\s*=\\s*'((?:[^']|'')*)'\\s+where\\s+EMPRESA\\s*=\\s*(\\d+)\\s+and\\s+VEICULO\\s*=\\s*'((?:[^']|'')*)'\\s*",
            Pattern.CASE_INSENSITIVE);

    /** The location change the detail sends: {location, company, vehicle}, or null when it is not one. */
    private String[] comandoLocalizacao(String comando) {
        Matcher m = UPDATE_LOCALIZACAO.matcher(comando == null ? "" : comando);
        if (!m.matches() || localizacao(m.group(1).replace("''", "'")) == null) return null;
        return new String[]{m.group(1).replace("''", "'"), m.group(2), m.group(3).replace("''", "'")};
    }

    private void executaComando(String comando) {
        String[] c = comandoLocalizacao(comando);
        for (Veiculo v : veiculos.values())
            if (c[2].equals(v.Veiculo) && String.valueOf(ws.empresa(v.IdEmpresa).EmpresaDMS).equals(c[1])) v.Localizacao = c[0];
    }

    // ---------------------------------------------------------------- BuscaHorarioEntrega

    /**
     * A consultant's free delivery times (HH:mm) on a day at a store: the store's delivery slots
     * outside its break, less the ones where the consultant already has a delivery and, today,
     * the ones already past.
     */
    private Object buscaHorarioEntrega(String corpo) {
        Geral.TBuscaHorarioEntrega req = ws.gson.fromJson(corpo, Geral.TBuscaHorarioEntrega.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaHorarioEntregaResultado.class);
        Geral.TBuscaHorarioEntregaResultado res = new Geral.TBuscaHorarioEntregaResultado();
        res.SessaoValida = true;
        ServidorWS.Empresa emp = empresaDMS(req.Empresa, req.Revenda);
        Loja loja = emp == null ? null : loja(emp.IdEmpresa);
        Date dia = diaPedido(req.DataStr);
        String erro = loja == null ? "Loja " + req.Empresa + "." + req.Revenda + " sem horário de entrega."
                : dia == null ? "Data inválida: " + req.DataStr
                : chave(dia).compareTo(chave(new Date())) < 0 ? "Não é possível agendar entregas em datas passadas." : null;
        if (erro != null) {
            res.Erro = true;
            res.MensagemErro = erro;
            return res;
        }
        String diaStr = new SimpleDateFormat("dd/MM/yyyy").format(dia);
        Calendar agora = Calendar.getInstance();
        int agoraMin = chave(dia).equals(chave(new Date())) ? agora.get(Calendar.HOUR_OF_DAY) * 60 + agora.get(Calendar.MINUTE) : -1;
        Set<String> ocupados = new HashSet<>();
        for (Entrega o : seed.Entregas)
            if (o.CodigoUsuarioEntrega == req.Usuario && o.DataEntregaPrevista != null && o.DataEntregaPrevista.startsWith(diaStr))
                ocupados.add(o.DataEntregaPrevista.substring(11, 16));
        List<String> livres = new ArrayList<>();
        for (int m = ServidorWS.minutos(loja.HoraIni); m + loja.DuracaoEntrega <= ServidorWS.minutos(loja.HoraFim); m += loja.DuracaoEntrega) {
            int f = m + loja.DuracaoEntrega;
            boolean intervalo = loja.IntervaloIni != null && m < ServidorWS.minutos(loja.IntervaloFim) && f > ServidorWS.minutos(loja.IntervaloIni);
            boolean ocupado = false;
            for (String h : ocupados) ocupado |= ServidorWS.minutos(h) >= m && ServidorWS.minutos(h) < f;
            if (!intervalo && !ocupado && m > agoraMin) livres.add(ServidorWS.hora(m));
        }
        if (livres.isEmpty()) {
            res.Erro = true;
            res.MensagemErro = "Não há horário livre para o consultor em " + diaStr + ".";
            return res;
        }
        res.Horarios = livres.toArray(new String[0]);
        return res;
    }

    /** The day asked for, sent as dd/MM/yyyy (with or without a time) or yyyy-MM-dd. */
    private static Date diaPedido(String texto) {
        if (texto == null) return null;
        for (String f : Arrays.asList("dd/MM/yyyy", "yyyy-MM-dd"))
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(texto.trim().length() >= 10 ? texto.trim().substring(0, 10) : texto.trim());
            } catch (ParseException ignored) {
            }
        return null;
    }

    // ---------------------------------------------------------------- AtualizaFichaVeiculo

    /** "P" changes a sold vehicle's plate, "R" its Renavam. */
    private Object atualizaFichaVeiculo(String corpo) {
        Geral.TAtualizaFichaVeiculo req = ws.gson.fromJson(corpo, Geral.TAtualizaFichaVeiculo.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TResposta.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        Veiculo v = req.Chassi == null ? null : veiculos.get(req.Chassi);
        String erro = v == null ? "Veículo " + req.Chassi + " não encontrado."
                : "P".equals(req.Operacao) ? (req.Placa == null || !req.Placa.replace("-", "").toUpperCase().matches("[A-Z]{3}[0-9][A-Z0-9][0-9]{2}") ? "Placa inválida: " + req.Placa : null)
                : "R".equals(req.Operacao) ? (req.Renavam == null || !req.Renavam.trim().matches("\\d{9,11}") ? "Renavam inválido: " + req.Renavam : null)
                : "Operação desconhecida: " + req.Operacao;
        if (erro != null) {
            res.Erro = true;
            res.MensagemErro = erro;
            return res;
        }
        if ("P".equals(req.Operacao)) v.Placa = req.Placa.replace("-", "").toUpperCase();
        else v.Renavam = req.Renavam.trim();
        return res;
    }

    // ---------------------------------------------------------------- for the shared commands

    /** Auxiliary list 7 (BuscaDadosAuxiliares): the locations a vehicle can be moved to. */
    Tabela localizacoes() {
        Tabela t = new Tabela("LOCALIZACAO:String", "DES_LOCALIZACAO:String");
        for (Localizacao l : seed.Localizacoes) t.linha(l.Codigo, l.Descricao);
        return t;
    }

    /**
     * Report 10 (Relatorios): the deliveries scheduled on a day (DTA_FILTRO) at the listed stores
     * (their IdEmpresa; all when none), by time.
     */
    Tabela relatorioDia(int[] listaEmpresas, String dtaFiltro) {
        Tabela t = new Tabela("DTA_ENTREGA_PREVISTA:DateTime", "NOME_RESPONSAVEL:String", "CHASSI:String", "VEICULO:String", "DES_MODELO:String",
                "DTA_ENTREGA_REAL:DateTime", "DES_LOCALIZACAO:String", "PROPOSTA:Int32", "NOME_CLIENTE:String", "PLACA:String", "NOVO_USADO:String");
        Date dia = diaPedido(dtaFiltro);
        if (dia == null) return t;
        String diaStr = new SimpleDateFormat("dd/MM/yyyy").format(dia);
        SimpleDateFormat json = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        List<Entrega> doDia = new ArrayList<>();
        for (Entrega e : seed.Entregas)
            if (e.DataEntregaPrevista != null && e.DataEntregaPrevista.startsWith(diaStr)
                    && (listaEmpresas == null || listaEmpresas.length == 0 || Arrays.stream(listaEmpresas).anyMatch(x -> x == e.IdEmpresaEntrega)))
                doDia.add(e);
        doDia.sort(Comparator.comparing(e -> e.DataEntregaPrevista));
        for (Entrega e : doDia) {
            Veiculo v = veiculos.get(e.Chassi);
            ServidorWS.Cliente c = cliente(e.IdCliente);
            t.linha(json.format(le(e.DataEntregaPrevista)), nomeConsultor(e.CodigoUsuarioEntrega), v.Chassi, v.Veiculo, v.Modelo,
                    e.DataEntregaReal == null ? null : json.format(le(e.DataEntregaReal)), localizacao(v.Localizacao), e.Proposta,
                    c == null ? null : c.Nome, v.Placa, v.NovoUsado);
        }
        return t;
    }

    /** The reasons a delivery is rescheduled or unscheduled, as the local table GER_MOTIVO. */
    Tabela motivos() {
        Tabela t = new Tabela("ID:Int32", "TIPO:Int32", "DESCRICAO:String");
        for (Motivo m : seed.Motivos) t.linha(m.Id, m.Tipo, m.Descricao);
        return t;
    }
}
