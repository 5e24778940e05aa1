/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of the vehicle check-in, requests, parts and services, and the new-appointment menu.
 */
package movi.stubs.ws;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import movi.componentes.Geral;

/**
 * The workshop's catalogue (parts, services priced per hour, kits of both), the requests of each
 * service (empresa, revenda, contato) with their priced items and discounts, the periodic-review
 * plans and what each vehicle has done, the check-ins with their answers, and the appointments
 * booked through the new-appointment menu; seeded by dados_checkin.json and changed by the app.
 * The workshop services themselves are ModuloOficina's: its BuscaDadosAtendimento is answered
 * with the requests and check-ins kept here (a service's requests are taken from it the first
 * time the service is met), and its BuscaPdfCheckin answers the check-ins not kept here.
 * ModuloOficina can also read them through {@link #de(ServidorWS)}.
 */
class ModuloCheckin {
    private static final Map<ServidorWS, ModuloCheckin> INSTANCIAS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String DIA = "dd/MM/yyyy", DIA_HORA = "dd/MM/yyyy HH:mm";

    private final ServidorWS ws;
    private final Seed seed;
    /** Requests by "empresa.revenda.contato". */
    private final Map<String, List<Solicitacao>> solicitacoes = new HashMap<>();
    /** Periodic reviews marked done ("R"), by chassis and km. */
    private final Map<String, Map<Integer, String>> periodicos = new HashMap<>();
    /** The appointments booked through the new-appointment menu. */
    final List<Agendado> agendados = new ArrayList<>();
    /** ModuloOficina's answers (registered before this module), or null. */
    private final Function<String, Object> atendimentoOficina, pdfOficina;

    static class Seed {
        List<Desconto> Descontos = new ArrayList<>();
        int ParcelasMaximas;
        double ParcelaMinima;
        long ProximaOs;
        List<Peca> Pecas = new ArrayList<>();
        List<Servico> Servicos = new ArrayList<>();
        List<Kit> Kits = new ArrayList<>();
        List<Plano> Planos = new ArrayList<>();
        List<Realizada> Realizadas = new ArrayList<>();
        List<Grupo> Cardapio = new ArrayList<>();
        Geral.TObservacao[] ObservacoesRevisao;
        boolean PerguntarAvaliacaoVeiculo, PerguntarClienteAguarda;
        String TituloAvaliacaoVeiculo, TituloClienteAguarda;
        List<Modelo> Modelos = new ArrayList<>();
        List<Checkin> Checkins = new ArrayList<>();
        List<Solicitacao> Solicitacoes = new ArrayList<>();
    }

    /** The largest discount (%) a user may give on parts and on services. */
    static class Desconto {
        long IdUsuario;
        double PctPeca, PctServico;
    }

    static class Peca {
        int Id;
        /** The part that replaces this one (0: none). */
        int Substituto;
        String Numero, Descricao;
        double Preco, Estoque;
    }

    static class Servico {
        String Codigo, Numero, Descricao;
        double PrecoHora, Horas;
    }

    static class Kit {
        int Kit, Estrelas;
        String Descricao, Tipo, Titulo, Subtitulo, DesMobile;
        double PctDesconto;
        List<ItemPedido> Itens = new ArrayList<>();
    }

    /** A catalogue entry asked for: a part (its Id or number), a service (its number) or a kit. */
    static class ItemPedido {
        String Tipo, Codigo;
        double Quantidade;
    }

    static class Plano {
        String Modelo;
        List<Revisao> Revisoes = new ArrayList<>();
    }

    static class Revisao {
        int Km, Meses;
        List<Integer> Kits = new ArrayList<>();
    }

    static class Realizada {
        String Chassi;
        List<Integer> Km = new ArrayList<>();
    }

    static class Grupo {
        String Descricao;
        int Ordem;
        List<ServicoCardapio> Servicos = new ArrayList<>();
    }

    static class ServicoCardapio {
        String CodAuxiliar, Descricao, Subtitulo, Tipo, Codigo;
        double PrecoDe;
        boolean Gratuito;
        Geral.TObservacao[] Observacoes;
    }

    static class Modelo {
        int IdModelo;
        String Descricao;
        boolean TipoOrcamento;
        Geral.TModeloCheckinVisao[] Visoes;
        Geral.TModeloCheckinCategoria[] CategoriasCheck, CategoriasReposicao;
    }

    static class Checkin {
        long IdCheckin, Contato, Cliente, NroOs, IdArquivoAssinatura;
        int IdModelo, IdEmpresa, KmAtual;
        /** "A" cliente / "I" interno; Status "A" open, "E" sent. */
        String Chassi, Tipo, Status, DataAbertura, DataConclusao, Responsavel, NroPrisma, CorPrisma, NivelCombustivel, DataPrevistaExecucao;
        List<Geral.TModeloCheckinValor> ItensCheck = new ArrayList<>();
        List<Geral.TModeloCheckinSketch> Sketchs = new ArrayList<>();
    }

    static class Solicitacao {
        int Empresa, Revenda, NroSolicitacao, Situacao;
        long Contato;
        String Descricao, TipoServico, TipoServicoOs;
        /** In the seed: what the request holds (priced when loaded). */
        List<ItemPedido> Itens = new ArrayList<>();
        transient List<Item> itens = new ArrayList<>();
    }

    static class Item {
        int NroLancamento, Kit;
        String Tipo, Codigo, CodigoPublico, Descricao;
        double Quantidade, ValorUnitario, PerDesconto, ValorDesconto;

        double bruto() {
            return dinheiro(Quantidade * ValorUnitario);
        }

        double total() {
            return dinheiro(bruto() - ValorDesconto);
        }

        void desconto(double pct) {
            PerDesconto = pct;
            ValorDesconto = dinheiro(bruto() * pct / 100.0);
        }
    }

    /** An appointment booked through the menu, with the service (contato) it opened. */
    static class Agendado {
        long Contato, Cliente;
        int IdEmpresa, Empresa, Revenda, Vendedor, Departamento;
        String Chassi, Placa, NomeCliente, NomeConsultor, DataHoraIni, DataHoraFim, DataInclusao;
        boolean ClienteAguarda, ClienteSolicitaAvaliacao;
    }

    ModuloCheckin(ServidorWS ws) {
        this.ws = ws;
        seed = ws.carrega("dados_checkin.json", Seed.class);
        for (Realizada r : seed.Realizadas) for (int km : r.Km) feitos(r.Chassi).put(km, "R");
        for (Checkin c : seed.Checkins) {
            c.DataAbertura = momento(c.DataAbertura);
            c.DataConclusao = momento(c.DataConclusao);
            c.DataPrevistaExecucao = ServidorWS.data(c.DataPrevistaExecucao);
        }
        for (Solicitacao s : seed.Solicitacoes) {
            s.itens = new ArrayList<>();
            lista(s.Empresa, s.Revenda, s.Contato).add(s);
            for (ItemPedido p : s.Itens) inclui(lista(s.Empresa, s.Revenda, s.Contato), s, p.Tipo, p.Codigo, p.Quantidade);
        }
        atendimentoOficina = outroModulo("BuscaDadosAtendimento");
        pdfOficina = outroModulo("BuscaPdfCheckin");
        if (atendimentoOficina != null) ws.registra("BuscaDadosAtendimento", this::buscaDadosAtendimento);
        ws.registra("BuscaPecaServico", this::buscaPecaServico);
        ws.registra("OperacaoPecaServico", this::operacaoPecaServico);
        ws.registra("BuscaDadosKit", this::buscaDadosKit);
        ws.registra("CalculaPeriodicosDMS", this::calculaPeriodicosDMS);
        ws.registra("BuscaDadosChassi", this::buscaDadosChassi);
        ws.registra("BuscaServicosDisponiveis", this::buscaServicosDisponiveis);
        ws.registra("IncluiAgendamentoDMS", this::incluiAgendamentoDMS);
        ws.registra("BuscaDadosCheckin", this::buscaDadosCheckin);
        ws.registra("AtualizaCheckin", this::atualizaCheckin);
        ws.registra("BuscaPdfCheckin", this::buscaPdfCheckin);
        INSTANCIAS.put(ws, this);
    }

    /** The module of a running stand-in (for ModuloOficina). */
    static ModuloCheckin de(ServidorWS ws) {
        return INSTANCIAS.get(ws);
    }

    // ---------------------------------------------------------------- what ModuloOficina reads

    /** A service's requests with their items, as the app keeps them (OFI_SOLICITACAO). */
    Geral.TSolicitacao[] solicitacoes(int empresa, int revenda, long contato) {
        List<Solicitacao> lista = solicitacoes.getOrDefault(empresa + "." + revenda + "." + contato, new ArrayList<>());
        Geral.TSolicitacao[] r = new Geral.TSolicitacao[lista.size()];
        for (int i = 0; i < r.length; i++) {
            Solicitacao s = lista.get(i);
            Geral.TSolicitacao t = new Geral.TSolicitacao();
            t.Idx = i;
            t.NroSolicitacao = s.NroSolicitacao;
            t.Descricao = s.Descricao;
            t.Situacao = s.Situacao;
            t.TipoServico = s.TipoServico;
            t.TipoServicoOs = s.TipoServicoOs;
            t.Itens = new Geral.TSolicitacaoItem[s.itens.size()];
            for (int j = 0; j < t.Itens.length; j++) {
                Item it = s.itens.get(j);
                Geral.TSolicitacaoItem x = new Geral.TSolicitacaoItem();
                x.Tipo = it.Tipo;
                x.Codigo = it.Codigo;
                x.CodigoPublico = it.CodigoPublico;
                x.Descricao = it.Descricao;
                x.Kit = it.Kit;
                x.NroLancamento = it.NroLancamento;
                x.Quantidade = it.Quantidade;
                x.ValorUnitario = it.ValorUnitario;
                x.PerDesconto = it.PerDesconto;
                x.ValorDesconto = it.ValorDesconto;
                x.ValorTotal = it.total();
                t.Itens[j] = x;
            }
            r[i] = t;
        }
        return r;
    }

    /** A service's check-ins, newest first. */
    Geral.TDadosAtendimentoCheckin[] checkins(long contato) {
        List<Geral.TDadosAtendimentoCheckin> r = new ArrayList<>();
        for (Checkin c : seed.Checkins) {
            if (c.Contato != contato) continue;
            Geral.TDadosAtendimentoCheckin d = new Geral.TDadosAtendimentoCheckin();
            d.Id = c.IdCheckin;
            d.DataAbertura = c.DataAbertura;
            d.DataConclusao = c.DataConclusao;
            d.Responsavel = c.Responsavel;
            d.Status = c.Status;
            d.StatusStr = "E".equals(c.Status) ? "Enviado" : "Em preenchimento";
            d.TipoDocumento = c.Tipo;
            d.TipoDocumentoDescricao = "I".equals(c.Tipo) ? "Interno" : "Cliente";
            d.TipoOrcamento = modelo(c.IdModelo).TipoOrcamento;
            r.add(0, d);
        }
        return r.toArray(new Geral.TDadosAtendimentoCheckin[0]);
    }

    /** The service order a sent check-in of the service opened (0: none). */
    long ordemServico(long contato) {
        long nro = 0;
        for (Checkin c : seed.Checkins) if (c.Contato == contato && c.NroOs > 0) nro = c.NroOs;
        return nro;
    }

    // ---------------------------------------------------------------- helpers

    /** The answer another module registered for the command before this one, or null. */
    @SuppressWarnings("unchecked")
    private Function<String, Object> outroModulo(String comando) {
        try {
            Field f = ServidorWS.class.getDeclaredField("comandos");
            f.setAccessible(true);
            return ((Map<String, Function<String, Object>>) f.get(ws)).get(comando);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "HOJE-2 14:05" as that day and time (dd/MM/yyyy HH:mm); "HOJE-2" as the day. */
    private static String momento(String texto) {
        if (texto == null || texto.isEmpty()) return texto;
        String[] p = texto.trim().split(" ");
        return ServidorWS.data(p[0]) + (p.length > 1 ? " " + p[1] : "");
    }

    /**
     * The requests of a service, taken from ModuloOficina's record of it the first time the
     * service is met here.
     */
    private List<Solicitacao> garante(String sessionId, int empresa, int revenda, long contato) {
        if (!solicitacoes.containsKey(empresa + "." + revenda + "." + contato) && atendimentoOficina != null && contato > 0) {
            Geral.TBuscaDadosAtendimento req = new Geral.TBuscaDadosAtendimento();
            req.SessionId = sessionId;
            req.Empresa = empresa;
            req.Revenda = revenda;
            req.Contato = contato;
            Object r = atendimentoOficina.apply(ws.gson.toJson(req));
            if (r instanceof Geral.TBuscaDadosAtendimentoResultado && !((Geral.TBuscaDadosAtendimentoResultado) r).Erro)
                adota(empresa, revenda, contato, ((Geral.TBuscaDadosAtendimentoResultado) r).DadosAtendimento.OficinaDMS.Solicitacoes);
        }
        return lista(empresa, revenda, contato);
    }

    private void adota(int empresa, int revenda, long contato, Geral.TSolicitacao[] deles) {
        if (solicitacoes.containsKey(empresa + "." + revenda + "." + contato)) return;
        List<Solicitacao> lista = lista(empresa, revenda, contato);
        if (deles == null) return;
        for (Geral.TSolicitacao t : deles) {
            Solicitacao s = new Solicitacao();
            s.Empresa = empresa;
            s.Revenda = revenda;
            s.Contato = contato;
            s.NroSolicitacao = t.NroSolicitacao;
            s.Descricao = t.Descricao;
            s.Situacao = t.Situacao;
            s.TipoServico = t.TipoServico;
            s.TipoServicoOs = t.TipoServicoOs;
            if (t.Itens != null)
                for (Geral.TSolicitacaoItem x : t.Itens) {
                    Item it = new Item();
                    it.NroLancamento = x.NroLancamento;
                    it.Kit = x.Kit;
                    it.Tipo = x.Tipo;
                    it.Codigo = x.Codigo;
                    it.CodigoPublico = x.CodigoPublico;
                    it.Descricao = x.Descricao;
                    it.Quantidade = x.Quantidade;
                    it.ValorUnitario = x.ValorUnitario;
                    it.PerDesconto = x.PerDesconto;
                    it.ValorDesconto = x.ValorDesconto;
                    s.itens.add(it);
                }
            lista.add(s);
        }
    }

    /**
     * ModuloOficina's detail of a service, with the requests and check-ins kept here (the
     * requests it had are taken over the first time).
     */
    private Object buscaDadosAtendimento(String corpo) {
        Object r = atendimentoOficina.apply(corpo);
        if (!(r instanceof Geral.TBuscaDadosAtendimentoResultado) || ((Geral.TBuscaDadosAtendimentoResultado) r).Erro) return r;
        Geral.TDadosAtendimento d = ((Geral.TBuscaDadosAtendimentoResultado) r).DadosAtendimento;
        adota(d.Empresa, d.Revenda, d.Contato, d.OficinaDMS.Solicitacoes);
        d.OficinaDMS.Solicitacoes = solicitacoes(d.Empresa, d.Revenda, d.Contato);
        List<Geral.TDadosAtendimentoCheckin> checkins = new ArrayList<>(Arrays.asList(d.Checkins == null ? new Geral.TDadosAtendimentoCheckin[0] : d.Checkins));
        for (Geral.TDadosAtendimentoCheckin c : checkins(d.Contato)) {
            boolean tem = false;
            for (Geral.TDadosAtendimentoCheckin x : checkins) tem |= x.Id == c.Id;
            if (!tem) checkins.add(0, c);
        }
        d.Checkins = checkins.toArray(new Geral.TDadosAtendimentoCheckin[0]);
        return r;
    }

    private static double dinheiro(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String semAcento(String s) {
        return Normalizer.normalize(nz(s), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
    }

    private static String agora(String formato) {
        return new SimpleDateFormat(formato).format(new Date());
    }

    private Map<Integer, String> feitos(String chassi) {
        return periodicos.computeIfAbsent(nz(chassi), k -> new HashMap<>());
    }

    private List<Solicitacao> lista(int empresa, int revenda, long contato) {
        return solicitacoes.computeIfAbsent(empresa + "." + revenda + "." + contato, k -> new ArrayList<>());
    }

    private Peca peca(String codigo) {
        for (Peca p : seed.Pecas) if (String.valueOf(p.Id).equals(codigo) || p.Numero.equals(codigo)) return p;
        return null;
    }

    private Servico servico(String codigo) {
        for (Servico s : seed.Servicos) if (s.Numero.equals(codigo) || s.Codigo.equals(codigo)) return s;
        return null;
    }

    private Kit kit(String codigo) {
        for (Kit k : seed.Kits) if (String.valueOf(k.Kit).equals(nz(codigo).trim())) return k;
        return null;
    }

    private Modelo modelo(int id) {
        for (Modelo m : seed.Modelos) if (m.IdModelo == id) return m;
        return seed.Modelos.get(0);
    }

    private double limite(long idUsuario, String tipo) {
        for (Desconto d : seed.Descontos) if (d.IdUsuario == idUsuario) return "S".equals(tipo) ? d.PctServico : d.PctPeca;
        return 0;
    }

    /** A part or a service of the catalogue as a request's item (quantidade 0: the service's standard time). */
    private Item item(String tipo, String codigo, double quantidade) {
        Item it = new Item();
        it.Tipo = tipo;
        if ("P".equals(tipo)) {
            Peca p = peca(codigo);
            if (p == null) return null;
            it.Codigo = String.valueOf(p.Id);
            it.CodigoPublico = p.Numero;
            it.Descricao = p.Descricao;
            it.ValorUnitario = p.Preco;
            it.Quantidade = quantidade > 0 ? quantidade : 1;
        } else {
            Servico s = servico(codigo);
            if (s == null) return null;
            it.Codigo = s.Codigo;
            it.CodigoPublico = s.Numero;
            it.Descricao = s.Descricao;
            it.ValorUnitario = s.PrecoHora;
            it.Quantidade = quantidade > 0 ? quantidade : s.Horas;
        }
        return it;
    }

    /** A kit's items, priced, with the kit's discount. */
    private List<Item> itens(Kit k) {
        List<Item> r = new ArrayList<>();
        for (ItemPedido p : k.Itens) {
            Item it = item(p.Tipo, p.Codigo, p.Quantidade);
            it.Kit = k.Kit;
            it.desconto(k.PctDesconto);
            r.add(it);
        }
        return r;
    }

    private double preco(Kit k) {
        double t = 0;
        for (Item it : itens(k)) t += it.total();
        return dinheiro(t);
    }

    private double preco(ServicoCardapio s) {
        if (s.Gratuito) return 0;
        if ("K".equals(s.Tipo)) return preco(kit(s.Codigo));
        Item it = item(s.Tipo, s.Codigo, 0);
        return it == null ? 0 : it.total();
    }

    /** Installments of a price: as many as allowed while each is at least the minimum. */
    private int parcelas(double preco) {
        return (int) Math.max(1, Math.min(seed.ParcelasMaximas, Math.floor(preco / seed.ParcelaMinima)));
    }

    private int proximoLancamento(List<Solicitacao> lista) {
        int n = 0;
        for (Solicitacao s : lista) for (Item it : s.itens) n = Math.max(n, it.NroLancamento);
        return n + 1;
    }

    /** Adds a part, service or kit to a request; the error text, or null. */
    private String inclui(List<Solicitacao> lista, Solicitacao s, String tipo, String codigo, double quantidade) {
        List<Item> novos = new ArrayList<>();
        if ("K".equals(tipo)) {
            Kit k = kit(codigo);
            if (k == null) return "Kit não encontrado.";
            for (Item it : s.itens) if (it.Kit == k.Kit) return "Este kit já está na solicitação.";
            novos.addAll(itens(k));
        } else {
            Item it = item(tipo, codigo, quantidade);
            if (it == null) return ("S".equals(tipo) ? "Serviço " : "Peça ") + codigo + " não encontrada no catálogo.";
            novos.add(it);
        }
        int nro = proximoLancamento(lista);
        for (Item it : novos) it.NroLancamento = nro++;
        s.itens.addAll(novos);
        return null;
    }

    private ServidorWS.Veiculo veiculo(String chassi, String placa) {
        for (ServidorWS.Veiculo v : ws.dados.Veiculos)
            if ((!nz(chassi).isEmpty() && v.Chassi.equalsIgnoreCase(chassi.trim())) || (!nz(placa).isEmpty() && v.Placa.equalsIgnoreCase(placa.replace("-", "").trim())))
                return v;
        return null;
    }

    /** The id of a vehicle's record (ficha): its place among the seeded vehicles. */
    private long idFicha(ServidorWS.Veiculo v) {
        return 7001 + ws.dados.Veiculos.indexOf(v);
    }

    private ServidorWS.Cliente cliente(long id) {
        for (ServidorWS.Cliente c : ws.dados.Clientes) if (c.IdCliente == id || c.IdClienteDMS == id) return c;
        return null;
    }

    private Plano plano(ServidorWS.Veiculo v) {
        Plano geral = null;
        for (Plano p : seed.Planos) {
            if ("*".equals(p.Modelo)) geral = p;
            else if (semAcento(v.Modelo).contains(semAcento(p.Modelo))) return p;
        }
        return geral;
    }

    // ---------------------------------------------------------------- parts, services and kits

    /**
     * Parts ("P"), services ("S") or kits ("K") whose description or code has the text; the part
     * ItemEstoque (a replacement's); or the kits listed (ListaItens, the new-appointment menu).
     */
    private Object buscaPecaServico(String corpo) {
        Geral.TBuscaPecaServico req = ws.gson.fromJson(corpo, Geral.TBuscaPecaServico.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TRetornoDados.class);
        Tabela t = new Tabela("TIPO:String", "ITEM_ESTOQUE:String", "ITEM_ESTOQUE_PUB:String", "ITEM_EDICAO:String", "DES_ITEM_ESTOQUE:String",
                "PRECO:Double", "DISPONIVEL:Double", "ITEM_ESTOQUE_SUBSTITUTO:Int32", "EMPRESA:Int32", "KIT_ESTRELAS:Int32", "QTD_PARCELAS:Int32",
                "VALOR_PARCELAS:Double", "DES_MOBILE:String", "KIT_TITULO:String", "KIT_SUBTITULO:String");
        String texto = semAcento(req.Descricao).trim();
        List<String> lista = nz(req.ListaItens).isEmpty() ? null : Arrays.asList(req.ListaItens.split(","));
        if (texto.length() < 3 && req.ItemEstoque <= 0 && lista == null) {
            Geral.TRetornoDados erro = new Geral.TRetornoDados();
            erro.SessaoValida = true;
            erro.Erro = true;
            erro.MensagemErro = "Preencha uma descrição com, ao menos, 3 dígitos para continuar.";
            return erro;
        }
        if ("S".equals(req.Tipo)) {
            for (Servico s : seed.Servicos)
                if (semAcento(s.Descricao).contains(texto) || s.Numero.contains(texto))
                    t.linha("S", s.Codigo, s.Numero, s.Numero, s.Descricao, s.PrecoHora, s.Horas, null, req.Empresa, 0, 0, 0.0, "", "", "");
        } else if ("K".equals(req.Tipo)) {
            for (Kit k : seed.Kits) {
                boolean pedido = lista != null ? lista.contains(String.valueOf(k.Kit)) : semAcento(k.Descricao).contains(texto) || String.valueOf(k.Kit).equals(texto);
                if (!pedido) continue;
                double preco = preco(k);
                int n = parcelas(preco);
                t.linha("K", String.valueOf(k.Kit), String.valueOf(k.Kit), "KIT " + k.Kit, k.Descricao, preco, (double) k.Itens.size(), null,
                        req.Empresa, k.Estrelas, n, dinheiro(preco / n), k.DesMobile, k.Titulo, k.Subtitulo);
            }
        } else {
            for (Peca p : seed.Pecas)
                if (req.ItemEstoque > 0 ? p.Id == req.ItemEstoque : semAcento(p.Descricao).contains(texto) || p.Numero.contains(texto))
                    t.linha("P", String.valueOf(p.Id), p.Numero, p.Numero, p.Descricao, p.Preco, p.Estoque, p.Substituto > 0 ? p.Substituto : null,
                            req.Empresa, 0, 0, 0.0, "", "", "");
        }
        return Tabela.retorno(ws.gson, t);
    }

    /** A kit's header and its items with their prices. */
    private Object buscaDadosKit(String corpo) {
        Geral.TBuscaDadosKit req = ws.gson.fromJson(corpo, Geral.TBuscaDadosKit.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TRetornoDados.class);
        Kit k = kit(req.Codigo);
        if (k == null) {
            Geral.TRetornoDados erro = new Geral.TRetornoDados();
            erro.SessaoValida = true;
            erro.Erro = true;
            erro.MensagemErro = "Kit " + nz(req.Codigo) + " não encontrado.";
            return erro;
        }
        Tabela capa = new Tabela("KIT:Int32", "DES_KIT:String", "TIPO:String", "PRECO:Double", "PCT_DESCONTO:Double")
                .linha(k.Kit, k.Descricao, k.Tipo, preco(k), k.PctDesconto);
        Tabela itens = new Tabela("TIPO:String", "ITEM_ESTOQUE:String", "ITEM_ESTOQUE_PUB:String", "DES_ITEM_ESTOQUE:String", "VAL_UNITARIO:Double",
                "QUANTIDADE:Double", "PRECO:Double");
        for (Item it : itens(k)) itens.linha(it.Tipo, it.Codigo, it.CodigoPublico, it.Descricao, it.ValorUnitario, it.Quantidade, it.total());
        return Tabela.retorno(ws.gson, capa, itens);
    }

    /**
     * Changes a service's requests: "SOL" the request itself (I/A/E), "P"/"S" a part or service
     * (I/A/E; "A" with Desconto sets its discount, else its quantity), "K" a kit (I/E), "D" the
     * discount of the parts and of the services of a request (or of all when NroSolicitacao is
     * 0; a type given neither percentage nor value keeps its own). A discount above the user's
     * limit for the item's type is refused.
     */
    private Object operacaoPecaServico(String corpo) {
        Geral.TOperacaoPecaServico req = ws.gson.fromJson(corpo, Geral.TOperacaoPecaServico.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TOperacaoPecaServicoResultado.class);
        Geral.TOperacaoPecaServicoResultado res = new Geral.TOperacaoPecaServicoResultado();
        res.SessaoValida = true;
        List<Solicitacao> lista = garante(req.SessionId, req.Empresa, req.Revenda, req.Contato);
        String op = nz(req.Operacao), tipo = nz(req.Tipo), erro;
        if ("SOL".equals(tipo)) erro = operacaoSolicitacao(lista, req, op);
        else if ("D".equals(tipo)) erro = descontoGeral(u, lista, req);
        else {
            Solicitacao s = null;
            for (Solicitacao x : lista) if (x.NroSolicitacao == req.NroSolicitacao) s = x;
            if (s == null) erro = "Solicitação " + req.NroSolicitacao + " não encontrada.";
            else if ("K".equals(tipo)) erro = operacaoKit(lista, s, req, op);
            else erro = operacaoItem(u, lista, s, req, op, tipo);
        }
        if (erro != null) {
            res.Erro = true;
            res.MensagemErro = erro;
            return res;
        }
        res.Atendimento.SessaoValida = true;
        res.Atendimento.DadosAtendimento.Empresa = req.Empresa;
        res.Atendimento.DadosAtendimento.Revenda = req.Revenda;
        res.Atendimento.DadosAtendimento.Contato = req.Contato;
        res.Atendimento.DadosAtendimento.OficinaDMS.Solicitacoes = solicitacoes(req.Empresa, req.Revenda, req.Contato);
        return res;
    }

    private String operacaoSolicitacao(List<Solicitacao> lista, Geral.TOperacaoPecaServico req, String op) {
        Solicitacao s = null;
        for (Solicitacao x : lista) if (x.NroSolicitacao == req.NroSolicitacao) s = x;
        String descricao = nz(req.DesSolicitacao).trim().toUpperCase(new Locale("pt", "BR"));
        if (op.equals("I") || op.equals("A")) {
            if (descricao.length() < 3) return "Preencha uma descrição com, ao menos, 3 dígitos para continuar.";
            if (op.equals("A")) {
                if (s == null) return "Solicitação não encontrada.";
                s.Descricao = descricao;
                return null;
            }
            s = new Solicitacao();
            s.Empresa = req.Empresa;
            s.Revenda = req.Revenda;
            s.Contato = req.Contato;
            for (Solicitacao x : lista) s.NroSolicitacao = Math.max(s.NroSolicitacao, x.NroSolicitacao);
            s.NroSolicitacao++;
            s.Descricao = descricao;
            s.TipoServicoOs = nz(req.TipoServico).isEmpty() ? "E" : req.TipoServico;
            s.TipoServico = "GERAL";
            lista.add(s);
            return null;
        }
        if (op.equals("E")) {
            if (s == null) return "Solicitação não encontrada.";
            lista.remove(s);
            return null;
        }
        return "Operação desconhecida: " + op;
    }

    private String operacaoKit(List<Solicitacao> lista, Solicitacao s, Geral.TOperacaoPecaServico req, String op) {
        if (op.equals("I")) return inclui(lista, s, "K", req.Codigo, 0);
        if (op.equals("E")) {
            int kit;
            try {
                kit = Integer.parseInt(nz(req.Codigo).trim());
            } catch (NumberFormatException e) {
                return "Kit não informado.";
            }
            if (!s.itens.removeIf(it -> it.Kit == kit)) return "Kit " + kit + " não está na solicitação.";
            return null;
        }
        return "Operação desconhecida: " + op;
    }

    private String operacaoItem(ServidorWS.Usuario u, List<Solicitacao> lista, Solicitacao s, Geral.TOperacaoPecaServico req, String op, String tipo) {
        double quantidade = req.Quantidade == null ? 0 : req.Quantidade;
        if (op.equals("I")) {
            if (quantidade <= 0) return "Informe a quantidade para continuar.";
            String erro = inclui(lista, s, tipo, req.Codigo, quantidade);
            if (erro != null) return erro;
            Item novo = s.itens.get(s.itens.size() - 1);
            erro = aplicaDesconto(u, novo, req.PctDesconto, req.ValDesconto);
            if (erro != null) s.itens.remove(novo);
            return erro;
        }
        Item it = null;
        for (Item x : s.itens) if (x.NroLancamento == req.NroLancamento) it = x;
        if (it == null) return "Item não encontrado na solicitação.";
        if (op.equals("E")) {
            s.itens.remove(it);
            return null;
        }
        if (!op.equals("A")) return "Operação desconhecida: " + op;
        if (req.Desconto) return aplicaDesconto(u, it, req.PctDesconto, req.ValDesconto);
        if (quantidade <= 0) return "Informe a quantidade para continuar.";
        it.Quantidade = quantidade;
        it.desconto(it.PerDesconto);
        return null;
    }

    /** A discount by percentage or, when that is 0, by value; 0 and 0 removes it. */
    private String aplicaDesconto(ServidorWS.Usuario u, Item it, double pct, double valor) {
        boolean porValor = pct <= 0 && valor > 0;
        if (porValor) pct = it.bruto() > 0 ? valor / it.bruto() * 100.0 : 100;
        if (pct < 0 || pct >= 100 || pct > limite(u.IdUsuario, it.Tipo) + 0.005) return "Desconto não autorizado.";
        it.desconto(pct);
        if (porValor) it.ValorDesconto = dinheiro(valor);
        return null;
    }

    private String descontoGeral(ServidorWS.Usuario u, List<Solicitacao> lista, Geral.TOperacaoPecaServico req) {
        for (boolean aplicar : new boolean[]{false, true}) {
            String erro = descontoTipo(u, lista, req.NroSolicitacao, "P", req.PctDescontoPecas, req.ValDescontoPecas, aplicar);
            if (erro == null) erro = descontoTipo(u, lista, req.NroSolicitacao, "S", req.PctDescontoServicos, req.ValDescontoServicos, aplicar);
            if (erro != null) return erro;
        }
        return null;
    }

    /** Checks (aplicar false) or applies the discount of one type over the requests' items. */
    private String descontoTipo(ServidorWS.Usuario u, List<Solicitacao> lista, int nroSolicitacao, String tipo, double pct, double valor, boolean aplicar) {
        List<Item> itens = new ArrayList<>();
        double bruto = 0;
        for (Solicitacao s : lista)
            if (nroSolicitacao <= 0 || s.NroSolicitacao == nroSolicitacao)
                for (Item it : s.itens)
                    if (tipo.equals(it.Tipo)) {
                        itens.add(it);
                        bruto += it.bruto();
                    }
        if (pct <= 0 && valor <= 0) return null;
        if (pct <= 0) pct = bruto > 0 ? valor / bruto * 100.0 : 100;
        if (pct >= 100 || pct > limite(u.IdUsuario, tipo) + 0.005) return "Desconto não autorizado.";
        if (aplicar) for (Item it : itens) it.desconto(pct);
        return null;
    }

    // ---------------------------------------------------------------- periodic reviews

    /** A vehicle's periodic reviews: R done, P due and not done, F ahead. */
    private Tabela tabelaPeriodicos(ServidorWS.Veiculo v, String kmDesconsiderar) {
        Tabela t = new Tabela("KILOMETRAGEM:Int32", "MESES:Int32", "DESCRICAO:String", "STATUS:String", "DES_STATUS:String", "PRECO:Double",
                "KITS:String", "LOADING:String");
        Plano plano = plano(v);
        List<String> fora = Arrays.asList(nz(kmDesconsiderar).replace(" ", "").split(","));
        if (plano == null) return t;
        for (Revisao r : plano.Revisoes) {
            if (fora.contains(String.valueOf(r.Km))) continue;
            String status = "R".equals(feitos(v.Chassi).get(r.Km)) ? "R" : r.Km <= v.Km ? "P" : "F";
            double preco = Double.MAX_VALUE;
            StringBuilder kits = new StringBuilder();
            for (int k : r.Kits) {
                preco = Math.min(preco, preco(kit(String.valueOf(k))));
                kits.append(kits.length() > 0 ? "," : "").append(k);
            }
            t.linha(r.Km, r.Meses, "Revisão de " + String.format(new Locale("pt", "BR"), "%,d", r.Km) + " km", status,
                    status.equals("R") ? "Realizada" : status.equals("P") ? "Pendente" : "Prevista", r.Kits.isEmpty() ? 0.0 : preco, kits.toString(), "N");
        }
        return t;
    }

    /**
     * The periodic reviews of a vehicle; KmAtual (when above the present one) updates its km,
     * KmAtualizacao with Status marks that review done ("R") or not ("P").
     */
    private Object calculaPeriodicosDMS(String corpo) {
        Geral.TCalculaPeriodicosDMS req = ws.gson.fromJson(corpo, Geral.TCalculaPeriodicosDMS.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TCalculaPeriodicosDMSResultado.class);
        Geral.TCalculaPeriodicosDMSResultado res = new Geral.TCalculaPeriodicosDMSResultado();
        res.SessaoValida = true;
        ServidorWS.Veiculo v = veiculo(req.Chassi, null);
        if (v == null && req.IdFicha > 7000 && req.IdFicha - 7001 < ws.dados.Veiculos.size()) v = ws.dados.Veiculos.get((int) (req.IdFicha - 7001));
        if (v == null) {
            res.Erro = true;
            res.MensagemErro = "Veículo não encontrado.";
            return res;
        }
        if (!req.ApenasConsulta) {
            if (req.KmAtual > 0) v.Km = Math.max(v.Km, req.KmAtual);
            if (req.KmAtualizacao > 0) {
                if ("R".equals(req.Status)) feitos(v.Chassi).put(req.KmAtualizacao, "R");
                else feitos(v.Chassi).remove(req.KmAtualizacao);
            }
        }
        ServidorWS.Cliente dono = cliente(v.IdCliente);
        res.CpfCnpjProprietario = dono == null ? "" : dono.CPF;
        res.DataTable = Tabela.conjunto(ws.gson, tabelaPeriodicos(v, req.KmDesconsiderar));
        return res;
    }

    private Geral.TBuscaDadosChassiResultado dadosChassi(ServidorWS.Veiculo v, boolean listarPeriodicos, String kmDesconsiderar) {
        Geral.TBuscaDadosChassiResultado res = new Geral.TBuscaDadosChassiResultado();
        res.SessaoValida = true;
        res.MostrarRevisoes = true;
        Geral.TBuscaDadosChassiResultadoItem d = res.Dados;
        ServidorWS.Cliente dono = cliente(v.IdCliente);
        d.IdFicha = idFicha(v);
        d.Cliente = dono == null ? 0 : dono.IdClienteDMS;
        d.Chassi = v.Chassi;
        d.Placa = v.Placa;
        d.Marca = v.Marca;
        d.NomeMarca = v.Marca;
        d.Modelo = v.Modelo;
        d.DesModelo = v.Modelo;
        d.Cor = v.Cor;
        d.DesCor = v.Cor;
        d.Renavam = v.Renavam;
        d.AnoFabricacao = v.AnoFabricacao;
        d.AnoModelo = v.AnoModelo;
        d.KmAtual = v.Km;
        d.MostrarChassi = true;
        d.DataVenda = "";
        d.NomeProprietario = dono == null ? "" : dono.Nome;
        d.CpfCnpjProprietario = dono == null ? "" : dono.CPF;
        d.Fotos = new Geral.TBuscaDadosChassiResultadoItemFoto[0];
        if (dono != null) {
            Geral.TCliente c = new Geral.TCliente();
            c.IdCliente = dono.IdCliente;
            c.CodigoCliente = dono.IdClienteDMS;
            c.Nome = dono.Nome;
            c.EnderecoEmail = dono.Email;
            c.Celular = dono.Celular;
            c.Chassi = v.Chassi;
            c.Principal = true;
            d.Clientes = new Geral.TCliente[]{c};
            Geral.TBuscaDadosChassiResultadoProprietario p = new Geral.TBuscaDadosChassiResultadoProprietario();
            p.Cliente = dono.IdClienteDMS;
            p.Nome = dono.Nome;
            p.ProprietarioAtual = true;
            d.Proprietarios = new Geral.TBuscaDadosChassiResultadoProprietario[]{p};
        }
        if (listarPeriodicos) res.Periodicos = Tabela.retorno(ws.gson, tabelaPeriodicos(v, kmDesconsiderar));
        return res;
    }

    /** A vehicle by chassis or plate, with its periodic reviews when asked. */
    private Object buscaDadosChassi(String corpo) {
        Geral.TBuscaDadosChassi req = ws.gson.fromJson(corpo, Geral.TBuscaDadosChassi.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaDadosChassiResultado.class);
        ServidorWS.Veiculo v = veiculo(req.Chassi, req.Placa);
        if (v == null) {
            Geral.TBuscaDadosChassiResultado res = new Geral.TBuscaDadosChassiResultado();
            res.SessaoValida = true;
            res.NaoLocalizado = true;
            res.Erro = !req.PermiteNaoLocalizado;
            res.MensagemErro = "Veículo não encontrado.";
            return res;
        }
        return dadosChassi(v, req.PeriodicosListar, req.PeriodicosKmDesconsiderar);
    }

    // ---------------------------------------------------------------- new-appointment menu

    private Geral.TSolicitacao solicitacaoCardapio(int idx, String codAuxiliar, String descricao, String subtitulo, Geral.TItemOficina item, Geral.TObservacao[] observacoes) {
        Geral.TSolicitacao s = new Geral.TSolicitacao();
        s.Idx = idx;
        s.CodAuxiliar = codAuxiliar;
        s.Descricao = descricao;
        s.Subtitulo = subtitulo;
        s.ItensOficina = new Geral.TItemOficina[]{item};
        s.Observacoes = new Geral.TObservacao[observacoes == null ? 0 : observacoes.length];
        for (int i = 0; i < s.Observacoes.length; i++) {
            Geral.TObservacao o = new Geral.TObservacao();
            o.Titulo = observacoes[i].Titulo;
            o.Caption = observacoes[i].Caption;
            o.Hint = observacoes[i].Hint;
            o.Obrigatorio = observacoes[i].Obrigatorio;
            s.Observacoes[i] = o;
        }
        return s;
    }

    /**
     * What a vehicle can be booked for at a store: the periodic review due at the km given (and
     * one overdue), then the store's menu; a km above the vehicle's is recorded.
     */
    private Object buscaServicosDisponiveis(String corpo) {
        Geral.TBuscaServicosDisponiveis req = ws.gson.fromJson(corpo, Geral.TBuscaServicosDisponiveis.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaServicosDisponiveisResultado.class);
        Geral.TBuscaServicosDisponiveisResultado res = new Geral.TBuscaServicosDisponiveisResultado();
        res.SessaoValida = true;
        ServidorWS.Veiculo v = veiculo(req.Chassi, null);
        ServidorWS.Empresa loja = ws.empresa(req.IdEmpresa);
        if (v == null || loja == null || !loja.DisponivelAgendamentos) {
            res.Erro = true;
            res.MensagemErro = v == null ? "Veículo não encontrado." : "A loja escolhida não recebe agendamentos da oficina.";
            return res;
        }
        if (req.KmAtualizacao > v.Km) v.Km = (int) req.KmAtualizacao;
        long km = req.KmAtualizacao > 0 ? req.KmAtualizacao : v.Km;
        res.DadosChassi = dadosChassi(v, false, null);
        List<Geral.TGrupoItemOficina> grupos = new ArrayList<>();
        int idx = 0;

        Plano plano = plano(v);
        List<Geral.TSolicitacao> revisoes = new ArrayList<>();
        Revisao atrasada = null, proxima = null;
        if (plano != null)
            for (Revisao r : plano.Revisoes) {
                if ("R".equals(feitos(v.Chassi).get(r.Km))) continue;
                if (r.Km < km) atrasada = r;
                else if (proxima == null) proxima = r;
            }
        for (Revisao r : new Revisao[]{atrasada, proxima}) {
            if (r == null || r.Kits.isEmpty()) continue;
            Geral.TItemOficina it = new Geral.TItemOficina();
            it.Tipo = "K";
            it.Kit = String.valueOf(r.Kits.get(0));
            it.ListaKits = new String[r.Kits.size()];
            for (int i = 0; i < r.Kits.size(); i++) it.ListaKits[i] = String.valueOf(r.Kits.get(i));
            it.TipoPacote = "APOLLO";
            it.Preco = r.Kits.size() == 1 ? preco(kit(it.Kit)) : null;
            String titulo = "Revisão de " + String.format(new Locale("pt", "BR"), "%,d", r.Km) + " km";
            Geral.TSolicitacao s = solicitacaoCardapio(idx++, "REV-" + r.Km, titulo, r == atrasada ? "Em atraso" : "Próxima revisão do plano", it, seed.ObservacoesRevisao);
            s.Periodico = true;
            s.Quilometragem = r.Km;
            s.QtdMeses = r.Meses;
            s.TipoServico = "REVIS";
            s.TipoServicoOs = "R";
            revisoes.add(s);
        }
        if (!revisoes.isEmpty()) {
            Geral.TGrupoItemOficina g = new Geral.TGrupoItemOficina();
            g.Descricao = "Revisão";
            g.Ordem = 1;
            g.Solicitacoes = revisoes.toArray(new Geral.TSolicitacao[0]);
            grupos.add(g);
        }
        for (Grupo gr : seed.Cardapio) {
            Geral.TGrupoItemOficina g = new Geral.TGrupoItemOficina();
            g.Descricao = gr.Descricao;
            g.Ordem = gr.Ordem;
            g.Solicitacoes = new Geral.TSolicitacao[gr.Servicos.size()];
            for (int i = 0; i < g.Solicitacoes.length; i++) {
                ServicoCardapio sc = gr.Servicos.get(i);
                Geral.TItemOficina it = new Geral.TItemOficina();
                it.Tipo = sc.Tipo;
                if ("K".equals(sc.Tipo)) {
                    it.Kit = sc.Codigo;
                    it.ListaKits = new String[]{sc.Codigo};
                    it.TipoPacote = "APOLLO";
                } else it.Servico = sc.Codigo;
                it.Codigo = sc.Codigo;
                it.Preco = preco(sc);
                if (sc.PrecoDe > 0) it.PrecoOriginal = sc.PrecoDe;
                Geral.TSolicitacao s = solicitacaoCardapio(idx++, sc.CodAuxiliar, sc.Descricao, sc.Subtitulo, it, sc.Observacoes);
                s.TipoServico = "GERAL";
                s.TipoServicoOs = "E";
                g.Solicitacoes[i] = s;
            }
            grupos.add(g);
        }
        res.GruposItens = grupos.toArray(new Geral.TGrupoItemOficina[0]);
        res.PerguntarAvaliacaoVeiculo = seed.PerguntarAvaliacaoVeiculo;
        res.TituloAvaliacaoVeiculo = seed.TituloAvaliacaoVeiculo;
        res.PerguntarClienteAguarda = seed.PerguntarClienteAguarda;
        res.TituloClienteAguarda = seed.TituloClienteAguarda;
        return res;
    }

    /**
     * Books the time with the consultant: the time must be ahead and free; it becomes one of the
     * consultant's appointments (so BuscaAgendamentosDMS no longer offers it) and a new service
     * (contato) whose requests are the services chosen, priced.
     */
    private Object incluiAgendamentoDMS(String corpo) {
        Geral.TIncluiAgendamentoDMS req = ws.gson.fromJson(corpo, Geral.TIncluiAgendamentoDMS.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TIncluiAgendamentoDMSResultado.class);
        Geral.TIncluiAgendamentoDMSResultado res = new Geral.TIncluiAgendamentoDMSResultado();
        res.SessaoValida = true;
        Geral.TMobIncluiAgendamento op = req.Operacao;
        ServidorWS.Consultor consultor = null;
        for (ServidorWS.Consultor c : ws.dados.Consultores) if (c.Vendedor == op.Vendedor && c.IdEmpresa == req.IdEmpresa) consultor = c;
        ServidorWS.Empresa loja = ws.empresa(req.IdEmpresa);
        String erro = null;
        if (op.Solicitacoes2 == null || op.Solicitacoes2.length == 0) erro = "Selecione um serviço para continuar.";
        else if (consultor == null || loja == null) erro = "Consultor não encontrado nesta loja.";
        else if (op.DataHoraIni == null || op.DataHoraFim == null || !op.DataHoraFim.after(op.DataHoraIni)) erro = "Horário inválido.";
        else if (op.DataHoraIni.before(new Date())) erro = "Este horário já passou. Escolha outro.";
        String data = op.DataHoraIni == null ? "" : new SimpleDateFormat(DIA).format(op.DataHoraIni);
        String ini = op.DataHoraIni == null ? "" : new SimpleDateFormat("HH:mm").format(op.DataHoraIni);
        String fim = op.DataHoraFim == null ? "" : new SimpleDateFormat("HH:mm").format(op.DataHoraFim);
        if (erro == null)
            for (ServidorWS.Agendamento a : ws.dados.Agendamentos)
                if (a.Vendedor == op.Vendedor && a.Data.equals(data) && ServidorWS.minutos(ini) < ServidorWS.minutos(a.HoraFim) && ServidorWS.minutos(fim) > ServidorWS.minutos(a.HoraIni))
                    erro = "Este horário acabou de ser ocupado. Escolha outro.";
        if (erro != null) {
            res.Erro = true;
            res.MensagemErro = erro;
            return res;
        }
        ServidorWS.Veiculo v = veiculo(op.Chassi, null);
        ServidorWS.Cliente cli = cliente(op.Cliente);
        if (cli == null && v != null) cli = cliente(v.IdCliente);

        ServidorWS.Agendamento a = new ServidorWS.Agendamento();
        a.Vendedor = op.Vendedor;
        a.Data = data;
        a.HoraIni = ini;
        a.HoraFim = fim;
        a.NomeCliente = cli == null ? "Cliente" : cli.Nome;
        a.Placa = v == null ? "" : v.Placa;
        ws.dados.Agendamentos.add(a);

        Agendado ag = new Agendado();
        ag.Contato = ws.novoId();
        ag.IdEmpresa = req.IdEmpresa;
        ag.Empresa = loja.EmpresaDMS;
        ag.Revenda = loja.RevendaDMS;
        ag.Vendedor = op.Vendedor;
        ag.Departamento = consultor.Departamento;
        ag.NomeConsultor = consultor.Nome;
        ag.Cliente = cli == null ? op.Cliente : cli.IdClienteDMS;
        ag.NomeCliente = a.NomeCliente;
        ag.Chassi = op.Chassi;
        ag.Placa = a.Placa;
        ag.DataHoraIni = data + " " + ini;
        ag.DataHoraFim = data + " " + fim;
        ag.DataInclusao = agora(DIA_HORA);
        ag.ClienteAguarda = op.ClienteAguardaConcessionaria;
        ag.ClienteSolicitaAvaliacao = op.ClienteSolicitaAvaliacao;
        agendados.add(ag);

        List<Solicitacao> lista = lista(ag.Empresa, ag.Revenda, ag.Contato);
        for (Geral.TSolicitacao t : op.Solicitacoes2) {
            Solicitacao s = new Solicitacao();
            s.Empresa = ag.Empresa;
            s.Revenda = ag.Revenda;
            s.Contato = ag.Contato;
            s.NroSolicitacao = lista.size() + 1;
            StringBuilder d = new StringBuilder(nz(t.Descricao).toUpperCase(new Locale("pt", "BR")));
            if (t.Observacoes != null) for (Geral.TObservacao o : t.Observacoes) if (!nz(o.Resposta).trim().isEmpty()) d.append(" - ").append(o.Resposta.trim());
            s.Descricao = d.toString();
            s.TipoServico = nz(t.TipoServico).isEmpty() ? "GERAL" : t.TipoServico;
            s.TipoServicoOs = nz(t.TipoServicoOs).isEmpty() ? "E" : t.TipoServicoOs;
            lista.add(s);
            if (t.ItensOficina != null)
                for (Geral.TItemOficina it : t.ItensOficina) {
                    boolean kit = "K".equals(it.Tipo);
                    inclui(lista, s, kit ? "K" : nz(it.Tipo).isEmpty() ? "S" : it.Tipo, kit ? it.Kit : nz(it.Servico).isEmpty() ? it.Codigo : it.Servico, 0);
                }
        }
        res.IdResposta = ag.Contato;
        res.MensagemConfirmacao = "Agendamento confirmado para " + data + " às " + ini + " com " + consultor.Nome + " na " + loja.Nome + ".";
        return res;
    }

    // ---------------------------------------------------------------- check-in

    private Checkin checkin(long id) {
        for (Checkin c : seed.Checkins) if (c.IdCheckin == id) return c;
        return null;
    }

    /** Whether a check-in left a replacement for a later visit. */
    private boolean pendente(Checkin c) {
        Modelo m = modelo(c.IdModelo);
        if (m.CategoriasReposicao == null) return false;
        for (Geral.TModeloCheckinCategoria cat : m.CategoriasReposicao)
            for (Geral.TModeloCheckinItem it : cat.Itens)
                for (Geral.TModeloCheckinValor v : c.ItensCheck) if (v.IdCheckinOpcao == it.IdOpcao && "P".equals(v.Valor)) return true;
        return false;
    }

    private Geral.TModeloCheckin modeloCheckin(Modelo m) {
        Geral.TModeloCheckin r = new Geral.TModeloCheckin();
        r.IdModelo = m.IdModelo;
        r.Descricao = m.Descricao;
        r.Visoes = m.Visoes;
        r.CategoriasCheck = m.CategoriasCheck;
        r.CategoriasReposicao = m.CategoriasReposicao;
        for (Geral.TModeloCheckinCategoria[] cats : new Geral.TModeloCheckinCategoria[][]{m.CategoriasCheck, m.CategoriasReposicao})
            if (cats != null) for (Geral.TModeloCheckinCategoria c : cats) for (Geral.TModeloCheckinItem it : c.Itens) it.IdCategoria = c.Id;
        return r;
    }

    /**
     * A check-in by IdCheckin; without it, the service's (Contato) open check-in of the model
     * IdCheckinCapa, created when there is none. A new one points at the vehicle's last sent
     * check-in that left replacements pending.
     */
    private Object buscaDadosCheckin(String corpo) {
        Geral.TBuscaDadosCheckin req = ws.gson.fromJson(corpo, Geral.TBuscaDadosCheckin.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaDadosCheckinResultado.class);
        Geral.TBuscaDadosCheckinResultado res = new Geral.TBuscaDadosCheckinResultado();
        res.SessaoValida = true;
        Checkin c = null;
        if (req.IdCheckin > 0) c = checkin(req.IdCheckin);
        else if (req.Contato > 0) {
            int idModelo = req.IdCheckinCapa > 0 ? req.IdCheckinCapa : 1;
            for (Checkin x : seed.Checkins) if (x.Contato == req.Contato && x.IdModelo == idModelo && "A".equals(x.Status)) c = x;
            if (c == null && ws.empresa(req.IdEmpresa) != null) {
                c = new Checkin();
                c.IdCheckin = ws.novoId();
                c.IdModelo = modelo(idModelo).IdModelo;
                c.Contato = req.Contato;
                c.IdEmpresa = req.IdEmpresa;
                c.Chassi = nz(req.Chassi);
                c.Cliente = req.Cliente;
                c.Tipo = nz(req.Tipo).isEmpty() ? "A" : req.Tipo;
                c.Status = "A";
                c.DataAbertura = agora(DIA_HORA);
                c.Responsavel = u.NomeUsuario;
                ServidorWS.Veiculo v = veiculo(c.Chassi, null);
                c.KmAtual = v == null ? 0 : v.Km;
                seed.Checkins.add(c);
            }
        }
        if (c == null) {
            res.Erro = true;
            res.MensagemErro = req.IdCheckin > 0 ? "Checklist não encontrado." : "Informe o atendimento do checklist.";
            return res;
        }
        ServidorWS.Empresa loja = ws.empresa(c.IdEmpresa);
        ServidorWS.Veiculo v = veiculo(c.Chassi, null);
        ServidorWS.Cliente cli = cliente(c.Cliente);
        if (cli == null && v != null) cli = cliente(v.IdCliente);
        Modelo m = modelo(c.IdModelo);
        res.IdCheckin = c.IdCheckin;
        res.Contato = c.Contato;
        res.IdEmpresa = c.IdEmpresa;
        res.IdEmpresaGrupo = loja == null ? 0 : loja.IdEmpresaGrupo;
        res.IdFicha = v == null ? 0 : idFicha(v);
        res.Status = c.Status;
        res.Tipo = c.Tipo;
        res.TipoOrcamento = m.TipoOrcamento;
        res.DataConclusao = c.DataConclusao;
        res.KmAtual = c.KmAtual;
        res.Modelo = modeloCheckin(m);
        res.ItensCheck = c.ItensCheck.toArray(new Geral.TModeloCheckinValor[0]);
        res.Sketchs = c.Sketchs.toArray(new Geral.TModeloCheckinSketch[0]);
        for (Checkin x : seed.Checkins)
            if (x != c && "E".equals(x.Status) && x.Chassi.equalsIgnoreCase(c.Chassi) && pendente(x)) res.IdCheckinPendenciasAnterior = x.IdCheckin;
        Geral.TBuscaDadosAgendaOficinaDMSResultado ag = res.DadosAgenda;
        ag.SessaoValida = true;
        ag.IdCheckin = c.IdCheckin;
        ag.IdEmpresa = c.IdEmpresa;
        ag.IdEmpresaGrupo = res.IdEmpresaGrupo;
        ag.CheckinStatus = c.Status;
        ag.CheckinDataAbertura = c.DataAbertura;
        ag.CheckinDataConclusao = c.DataConclusao;
        ag.CheckinResponsavel = c.Responsavel;
        ag.CheckinTipoDocumento = c.Tipo;
        ag.CheckinTipoOrcamento = m.TipoOrcamento;
        ag.Dados.Empresa = loja == null ? 0 : loja.EmpresaDMS;
        ag.Dados.Revenda = loja == null ? 0 : loja.RevendaDMS;
        ag.Dados.Contato = c.Contato;
        ag.Dados.Chassi = c.Chassi;
        ag.Dados.Cliente = cli == null ? c.Cliente : cli.IdClienteDMS;
        ag.Dados.NomeCliente = cli == null ? "" : cli.Nome;
        if (v != null) {
            ag.Dados.Placa = v.Placa;
            ag.Dados.DesModelo = v.Modelo;
            ag.Dados.AnoFabricacao = v.AnoFabricacao;
            ag.Dados.AnoModelo = v.AnoModelo;
        }
        garante(req.SessionId, ag.Dados.Empresa, ag.Dados.Revenda, c.Contato);
        ag.Solicitacoes = solicitacoes(ag.Dados.Empresa, ag.Dados.Revenda, c.Contato);
        return res;
    }

    /**
     * Sends a check-in (its answers, sketches, prism, fuel, km, signature, return date; opening
     * the service order when asked) or deletes it. A sent one no longer changes.
     */
    private Object atualizaCheckin(String corpo) {
        Geral.TAtualizaCheckin req = ws.gson.fromJson(corpo, Geral.TAtualizaCheckin.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TAtualizaCheckinResultado.class);
        Geral.TAtualizaCheckinResultado res = new Geral.TAtualizaCheckinResultado();
        res.SessaoValida = true;
        Checkin c = checkin(req.IdCheckin);
        ServidorWS.Empresa loja = c == null ? null : ws.empresa(c.IdEmpresa);
        String erro = null;
        if (c == null) erro = "Checklist não encontrado.";
        else if ("E".equals(c.Status)) erro = "Este checklist já foi enviado.";
        else if (!req.Excluir) {
            Checkin novo = new Checkin();
            novo.IdModelo = c.IdModelo;
            if (req.ItensCheck != null) novo.ItensCheck.addAll(Arrays.asList(req.ItensCheck));
            if (loja == null || garante(req.SessionId, loja.EmpresaDMS, loja.RevendaDMS, c.Contato).isEmpty()) erro = "Cadastre uma solicitação para continuar.";
            else if (req.KmAtual <= 0) erro = "Informe a km atual para continuar.";
            else if (pendente(novo) && nz(req.DataPrevistaExecucao).trim().isEmpty()) erro = "Informe a data prevista de retorno para continuar.";
        }
        if (erro != null) {
            res.Erro = true;
            res.MensagemErro = erro;
            return res;
        }
        if (req.Excluir) {
            seed.Checkins.remove(c);
            return res;
        }
        c.ItensCheck = new ArrayList<>(Arrays.asList(req.ItensCheck == null ? new Geral.TModeloCheckinValor[0] : req.ItensCheck));
        c.Sketchs = new ArrayList<>();
        if (req.ItensSketch != null)
            for (Geral.TSketch s : req.ItensSketch) {
                Geral.TModeloCheckinSketch k = new Geral.TModeloCheckinSketch();
                k.IdArquivoPacote = s.IdPacote;
                k.IdParte = Integer.parseInt(nz(s.Codigo).trim().isEmpty() ? "0" : s.Codigo.trim());
                c.Sketchs.add(k);
            }
        c.KmAtual = req.KmAtual;
        c.NroPrisma = req.NroPrisma;
        c.CorPrisma = req.CorPrisma;
        c.NivelCombustivel = req.NivelCombustivel;
        c.DataPrevistaExecucao = req.DataPrevistaExecucao;
        c.IdArquivoAssinatura = req.IdArquivoAssinatura;
        c.Status = "E";
        c.DataConclusao = agora(DIA_HORA);
        if (req.AbrirOrdemServico && c.NroOs == 0) c.NroOs = seed.ProximaOs++;
        ServidorWS.Veiculo v = veiculo(c.Chassi, null);
        if (v != null) v.Km = Math.max(v.Km, req.KmAtual);
        return res;
    }

    /** The check-in's summary as a PDF kept with the uploaded files (ModuloOficina's check-ins: its PDF). */
    private Object buscaPdfCheckin(String corpo) {
        Geral.TBuscaPdfCheckin req = ws.gson.fromJson(corpo, Geral.TBuscaPdfCheckin.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaPdfCheckinResultado.class);
        Geral.TBuscaPdfCheckinResultado res = new Geral.TBuscaPdfCheckinResultado();
        res.SessaoValida = true;
        Checkin c = checkin(req.IdCheckin);
        if (c == null && pdfOficina != null) return pdfOficina.apply(corpo);
        if (c == null) {
            res.Erro = true;
            res.MensagemErro = "Checklist não encontrado.";
            return res;
        }
        Modelo m = modelo(c.IdModelo);
        ServidorWS.Empresa loja = ws.empresa(c.IdEmpresa);
        if (loja != null) garante(req.SessionId, loja.EmpresaDMS, loja.RevendaDMS, c.Contato);
        List<String> linhas = new ArrayList<>();
        linhas.add((m.TipoOrcamento ? "ORCAMENTO " : "CHECKLIST ") + c.IdCheckin + " - " + nz(m.Descricao));
        linhas.add("Chassi: " + c.Chassi + "   Km: " + c.KmAtual + "   Aberto em " + nz(c.DataAbertura) + " por " + nz(c.Responsavel));
        linhas.add("Situacao: " + ("E".equals(c.Status) ? "enviado em " + c.DataConclusao : "em preenchimento") + (c.NroOs > 0 ? "   O.S. " + c.NroOs : ""));
        for (Geral.TModeloCheckinCategoria[] cats : new Geral.TModeloCheckinCategoria[][]{m.CategoriasCheck, m.CategoriasReposicao})
            if (cats != null)
                for (Geral.TModeloCheckinCategoria cat : cats)
                    for (Geral.TModeloCheckinItem it : cat.Itens)
                        for (Geral.TModeloCheckinValor v : c.ItensCheck)
                            if (v.IdCheckinOpcao == it.IdOpcao) linhas.add(it.Caption + ": " + nz(v.Valor) + (nz(v.Descricao).isEmpty() ? "" : " (" + v.Descricao + ")"));
        double total = 0;
        if (loja != null)
            for (Geral.TSolicitacao s : solicitacoes(loja.EmpresaDMS, loja.RevendaDMS, c.Contato)) {
                linhas.add("Solicitacao " + s.NroSolicitacao + ": " + s.Descricao);
                for (Geral.TSolicitacaoItem it : s.Itens) {
                    linhas.add("   " + it.CodigoPublico + " " + it.Descricao + "  " + it.Quantidade + " x " + it.ValorUnitario + " = " + it.ValorTotal);
                    total += it.ValorTotal;
                }
            }
        linhas.add(String.format(Locale.ROOT, "Total: R$ %.2f", total));
        ServidorWS.Arquivo a = new ServidorWS.Arquivo();
        a.Id = ws.novoId();
        a.Nome = "checklist_" + c.IdCheckin + ".pdf";
        a.MimeType = "application/pdf";
        a.Tipo = "F";
        a.Bytes = pdf(linhas);
        ws.arquivos.put(a.Id, a);
        res.Url = ws.urlArquivo(a);
        return res;
    }

    /** A one-page PDF with the lines in Helvetica (Latin-1 text). */
    private static byte[] pdf(List<String> linhas) {
        StringBuilder texto = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL\n");
        for (String l : linhas) {
            String s = Normalizer.normalize(l, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            texto.append("(").append(s).append(") Tj T*\n");
        }
        texto.append("ET");
        String[] objetos = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + texto.length() + " >>\nstream\n" + texto + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] posicoes = new int[objetos.length];
        for (int i = 0; i < objetos.length; i++) {
            posicoes[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objetos.length + 1).append("\n0000000000 65535 f \n");
        for (int p : posicoes) pdf.append(String.format("%010d 00000 n \n", p));
        pdf.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
