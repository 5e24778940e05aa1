/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of the workshop agenda, appointments board, service orders and appointment detail.
 * The workshop services (appointment, service order, requests, scheduled services, follow-up
 * actions, payments), conductors, customers' registrations and chats are seeded by
 * stubs/ws/dados_oficina.json and changed by the writes; every read builds its result from that
 * store. The appointments of dados.json (Agendamentos) and the bookings of ModuloCheckin are
 * services of this store too (a reschedule or cancellation moves or removes the shared one); the
 * requests and check-ins ModuloCheckin keeps for a service are the ones shown and totalled here.
 */
package movi.stubs.ws;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import movi.componentes.Geral;

class ModuloOficina {
    private static final String FORMATO = "dd/MM/yyyy HH:mm:ss";
    private static final String FORMATO_TABELA = "yyyy-MM-dd'T'HH:mm:ss";
    private static final Locale BR = new Locale("pt", "BR");
    private final ServidorWS ws;
    private final Seed seed;
    /** Status marks of the timeline (files served by the stand-in): done, pending, alert, information. */
    private final ServidorWS.Arquivo iconeOk, iconePendente, iconeAlerta, iconeInfo;
    /** The shared appointments met (dados.json's Agendamentos) and the service each one is. */
    private final Map<ServidorWS.Agendamento, ServidorWS.Agendamento> vistos = new java.util.IdentityHashMap<>();
    private final Map<Atendimento, ServidorWS.Agendamento> compartilhados = new java.util.IdentityHashMap<>();
    /** The PDF of each check-in, made on the first request. */
    private final Map<Long, ServidorWS.Arquivo> pdfs = new HashMap<>();

    /** What dados_oficina.json holds. */
    static class Seed {
        List<Atendimento> Atendimentos = new ArrayList<>();
        List<Condutor> Condutores = new ArrayList<>();
        List<Bloqueio> Bloqueios = new ArrayList<>();
        List<TipoProvidencia> TiposProvidencia = new ArrayList<>();
        List<Condicao> CondicoesPagamento = new ArrayList<>();
        List<Cadastro> Cadastros = new ArrayList<>();
        List<Revisao> ProximasRevisoes = new ArrayList<>();
        App App = new App();
    }

    /** A workshop service: the appointment and, once opened, its service order. */
    static class Atendimento {
        long Contato, IdAtendimento, IdCliente, NroOS;
        int IdEmpresa, Departamento, Vendedor;
        String Chassi, Data, HoraIni, HoraFim, Descricao, OrigemTrafego, SituacaoOs = "";
        String DataContato, DataConfirmacao, DataRecebimento, DataConclusao, DataAberturaOS, DataEncerramentoOS;
        boolean OrigemMobile, NaoCompareceu, Cancelado;
        List<Checkin> Checkins = new ArrayList<>();
        List<Solicitacao> Solicitacoes = new ArrayList<>();
        List<Servico> Servicos = new ArrayList<>();
        List<Providencia> Providencias = new ArrayList<>();
        List<Pagamento> Pagamentos = new ArrayList<>();
        List<Notificacao> Notificacoes = new ArrayList<>();
    }

    static class Checkin {
        long Id;
        String TipoDocumento, Abertura, Conclusao, Responsavel;
    }

    static class Solicitacao {
        String Descricao, TipoServicoOs;
        List<Item> Itens = new ArrayList<>();
    }

    static class Item {
        String Tipo, Codigo, Descricao;
        double Quantidade, ValorUnitario;
    }

    static class Servico {
        String Descricao, MaoDeObra, Mecanico, Ini, Fim, Situacao;
        double Tempo;
    }

    static class Providencia {
        long Id, IdArquivoPacote;
        int IdTipo, FormaContato;
        String Descricao, DataHora, Usuario;
        boolean Publico;
    }

    static class Pagamento {
        String Situacao, Data, Condicao, Url;
        double Valor;
    }

    static class Notificacao {
        String DataHora, Usuario, Status;
    }

    static class Condutor {
        String Chassi;
        long Cliente;
        boolean Principal;
    }

    static class Bloqueio {
        int Vendedor;
        String Data, HoraIni, HoraFim, Motivo;
    }

    static class TipoProvidencia {
        int Id, Ordem;
        String Descricao, TiposOrigem;
        boolean VisivelCliente;
    }

    static class Condicao {
        String Codigo, Descricao;
    }

    /** A customer's registration in the dealer system: what the app changed over dados.json, and the address. */
    static class Cadastro {
        long IdClienteDMS;
        String Nome, CpfCnpj, Celular, Email, Cep, Endereco, Bairro, Cidade, Uf;
    }

    static class Revisao {
        String Chassi, Data;
    }

    static class App {
        String NomeApp, AppLink;
    }

    ModuloOficina(ServidorWS ws) {
        this.ws = ws;
        seed = ws.carrega("dados_oficina.json", Seed.class);
        for (Atendimento a : seed.Atendimentos) {
            a.Data = ServidorWS.data(a.Data);
            a.DataContato = momento(a.DataContato);
            a.DataConfirmacao = momento(a.DataConfirmacao);
            a.DataRecebimento = momento(a.DataRecebimento);
            a.DataConclusao = momento(a.DataConclusao);
            a.DataAberturaOS = momento(a.DataAberturaOS);
            a.DataEncerramentoOS = momento(a.DataEncerramentoOS);
            for (Checkin c : a.Checkins) {
                c.Abertura = momento(c.Abertura);
                c.Conclusao = momento(c.Conclusao);
            }
            for (Servico s : a.Servicos) {
                s.Ini = momento(s.Ini);
                s.Fim = momento(s.Fim);
            }
            for (Providencia p : a.Providencias) p.DataHora = momento(p.DataHora);
            for (Pagamento p : a.Pagamentos) p.Data = momento(p.Data);
        }
        for (Bloqueio b : seed.Bloqueios) b.Data = ServidorWS.data(b.Data);
        for (Revisao r : seed.ProximasRevisoes) r.Data = ServidorWS.data(r.Data);
        sincroniza();
        iconeOk = imagem("status_ok.png", "#2E7D32");
        iconePendente = imagem("status_pendente.png", "#9E9E9E");
        iconeAlerta = imagem("status_alerta.png", "#C62828");
        iconeInfo = imagem("status_info.png", "#1565C0");

        ws.registra("BuscaListaAgendamentos", this::buscaListaAgendamentos);
        ws.registra("BuscaListaOrdemServico", this::buscaListaOrdemServico);
        ws.registra("BuscaDadosAtendimento", this::buscaDadosAtendimento);
        ws.registra("AtualizaAtendimento", this::atualizaAtendimento);
        ws.registra("NotificarStatusAtendimento", this::notificarStatusAtendimento);
        ws.registra("MobCancelaAgendamento", this::cancelaAgendamento);
        ws.registra("ReagendarServico", this::reagendarServico);
        ws.registra("IncluiSocioCondutor", this::incluiSocioCondutor);
        ws.registra("BuscaVeiculosDMS", this::buscaVeiculosDMS);
        ws.registra("SincronizaClienteDMS", this::sincronizaClienteDMS);
        ws.registra("ChatNovo", this::chatNovo);
        ws.registra("BuscaPdfCheckin", this::buscaPdfCheckin);
    }

    /**
     * Keeps this store and the shared appointments (dados.json's Agendamentos, which the booking
     * of ModuloCheckin also adds to) in step: a booking made there becomes a service here with its
     * contact; any other shared appointment not met yet becomes a service (same consultant, day and
     * start; customer by name, vehicle by plate); and a check-in sent there opens the O.S.
     */
    private void sincroniza() {
        ModuloCheckin ck = ModuloCheckin.de(ws);
        if (ck != null)
            for (ModuloCheckin.Agendado ag : ck.agendados) {
                if (atendimentoPorContato(ag.Contato) != null || clienteDMS(ag.Cliente) == null) continue;
                Atendimento a = novo(ag.Vendedor, ag.DataHoraIni.substring(0, 10), ag.DataHoraIni.substring(11, 16), ag.DataHoraFim.substring(11, 16));
                a.Contato = ag.Contato;
                a.IdCliente = clienteDMS(ag.Cliente).IdCliente;
                a.Chassi = ag.Chassi;
                a.OrigemTrafego = "Agendamento pelo app";
                a.DataContato = ag.DataInclusao + ":00";
                StringBuilder d = new StringBuilder();
                ServidorWS.Empresa e = ws.empresa(a.IdEmpresa);
                for (Geral.TSolicitacao t : ck.solicitacoes(e.EmpresaDMS, e.RevendaDMS, a.Contato)) d.append(d.length() == 0 ? "" : "; ").append(t.Descricao);
                a.Descricao = d.length() == 0 ? "Agendamento de oficina." : d.toString();
                for (ServidorWS.Agendamento x : ws.dados.Agendamentos)
                    if (!vistos.containsKey(x) && x.Vendedor == a.Vendedor && a.Data.equals(x.Data) && a.HoraIni.equals(x.HoraIni)) vincula(a, x);
            }
        for (ServidorWS.Agendamento x : new ArrayList<>(ws.dados.Agendamentos)) {
            if (vistos.containsKey(x)) continue;
            Atendimento a = null;
            for (Atendimento y : seed.Atendimentos)
                if (!compartilhados.containsKey(y) && y.Vendedor == x.Vendedor && x.Data.equals(y.Data) && x.HoraIni.equals(y.HoraIni)) a = y;
            if (a == null) {
                a = novo(x.Vendedor, x.Data, x.HoraIni, x.HoraFim);
                a.Contato = ws.novoId();
                for (ServidorWS.Cliente c : ws.dados.Clientes) if (c.Nome.equals(x.NomeCliente)) a.IdCliente = c.IdCliente;
                for (ServidorWS.Veiculo v : ws.dados.Veiculos) if (v.Placa.equals(x.Placa)) a.Chassi = v.Chassi;
                a.OrigemTrafego = "Telefone";
                a.Descricao = "Agendamento de oficina.";
                if (a.IdCliente == 0) {
                    vistos.put(x, x);
                    continue;
                }
            }
            vincula(a, x);
        }
        for (Atendimento a : seed.Atendimentos) adotaOrdemServico(a);
    }

    private Atendimento novo(int vendedor, String data, String horaIni, String horaFim) {
        Atendimento a = new Atendimento();
        a.IdAtendimento = ws.novoId();
        a.Vendedor = vendedor;
        a.IdEmpresa = consultor(vendedor).IdEmpresa;
        a.Departamento = consultor(vendedor).Departamento;
        a.Data = data;
        a.HoraIni = horaIni;
        a.HoraFim = horaFim;
        seed.Atendimentos.add(a);
        return a;
    }

    /** The contact of the service a shared appointment is (0: none), for a customer's list of appointments. */
    long contato(ServidorWS.Agendamento x) {
        sincroniza();
        for (Map.Entry<Atendimento, ServidorWS.Agendamento> e : compartilhados.entrySet()) if (e.getValue() == x) return e.getKey().Contato;
        return 0;
    }

    private void vincula(Atendimento a, ServidorWS.Agendamento x) {
        vistos.put(x, x);
        compartilhados.put(a, x);
    }

    /** The shared appointment of a service follows its new time, or leaves when it is cancelled. */
    private void atualizaCompartilhado(Atendimento a) {
        ServidorWS.Agendamento x = compartilhados.get(a);
        if (x == null) return;
        if (a.Cancelado) {
            ws.dados.Agendamentos.remove(x);
            compartilhados.remove(a);
            return;
        }
        x.Vendedor = a.Vendedor;
        x.Data = a.Data;
        x.HoraIni = a.HoraIni;
        x.HoraFim = a.HoraFim;
    }

    // ---------------------------------------------------------------- commands

    /**
     * The services of one contact (Contato given), or the appointments of the stores
     * ("EMPRESA.REVENDA" list), departments ("EMPRESA.REVENDA.DEPARTAMENTO" list, empty: all) and
     * period, with the period's capacity figures; ApenasConsultorOnline keeps those made on the app.
     */
    private Object buscaListaAgendamentos(String corpo) {
        Geral.TBuscaListaAgendamentos req = ws.gson.fromJson(corpo, Geral.TBuscaListaAgendamentos.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaListaAgendamentosResultado.class);
        sincroniza();
        Geral.TBuscaListaAgendamentosResultado res = new Geral.TBuscaListaAgendamentosResultado();
        res.SessaoValida = true;
        List<Geral.TDadosAgendamento> lista = new ArrayList<>();
        if (req.Contato > 0) {
            Atendimento a = atendimento(req.Empresa, req.Revenda, req.Contato);
            if (a != null && !a.Cancelado) lista.add(dadosAgendamento(a));
            res.Agendamentos = lista.toArray(new Geral.TDadosAgendamento[0]);
            return res;
        }
        Date ini, fim;
        try {
            ini = vazio(req.DataInicio) ? null : dataFlex(req.DataInicio);
            fim = vazio(req.DataFim) ? null : dataFlex(req.DataFim);
        } catch (ParseException e) {
            return erro(res, "Período inválido: " + req.DataInicio + " a " + req.DataFim + ".");
        }
        if (fim != null && req.DataFim.trim().length() <= 10) fim = fimDoDia(fim);
        List<Atendimento> achados = new ArrayList<>();
        for (Atendimento a : seed.Atendimentos) {
            Date quando = inicio(a);
            if (a.Cancelado || !daLoja(a.IdEmpresa, req.ListaEmpresas) || !doDepartamento(a, req.ListaDepartamentos)) continue;
            if ((ini != null && quando.before(ini)) || (fim != null && quando.after(fim))) continue;
            if (req.ApenasConsultorOnline && !a.OrigemMobile) continue;
            achados.add(a);
        }
        achados.sort(Comparator.comparing(this::inicio));
        double agendadas = 0;
        for (Atendimento a : achados) {
            lista.add(dadosAgendamento(a));
            if (!a.NaoCompareceu) agendadas += (ServidorWS.minutos(a.HoraFim) - ServidorWS.minutos(a.HoraIni)) / 60.0;
        }
        res.Agendamentos = lista.toArray(new Geral.TDadosAgendamento[0]);
        capacidade(res, req, ini, fim, agendadas);
        return res;
    }

    /**
     * Capacity of the consultants of the stores and departments asked, over the period's days:
     * their hours less the break; blocked hours are their blocks (Bloqueios) in the period.
     */
    private void capacidade(Geral.TBuscaListaAgendamentosResultado res, Geral.TBuscaListaAgendamentos req, Date ini, Date fim, double agendadas) {
        List<ServidorWS.Consultor> produtivos = new ArrayList<>();
        for (ServidorWS.Consultor c : ws.dados.Consultores) {
            ServidorWS.Empresa e = ws.empresa(c.IdEmpresa);
            if (daLoja(c.IdEmpresa, req.ListaEmpresas) && (vazio(req.ListaDepartamentos)
                    || lista(req.ListaDepartamentos).contains(e.EmpresaDMS + "." + e.RevendaDMS + "." + c.Departamento))) produtivos.add(c);
        }
        int dias = 1;
        if (ini != null && fim != null) dias = (int) Math.max(1, Math.round((dataSo(fim).getTime() - dataSo(ini).getTime()) / 86400000.0) + 1);
        double capacidade = 0, bloqueadas = 0;
        for (ServidorWS.Consultor c : produtivos) {
            int minutos = ServidorWS.minutos(c.HoraFim) - ServidorWS.minutos(c.HoraIni);
            if (c.IntervaloIni != null) minutos -= ServidorWS.minutos(c.IntervaloFim) - ServidorWS.minutos(c.IntervaloIni);
            capacidade += dias * minutos / 60.0;
            for (Bloqueio b : seed.Bloqueios) {
                Date d = dia(b.Data);
                if (b.Vendedor == c.Vendedor && (ini == null || !d.before(dataSo(ini))) && (fim == null || !d.after(fim)))
                    bloqueadas += (ServidorWS.minutos(b.HoraFim) - ServidorWS.minutos(b.HoraIni)) / 60.0;
            }
        }
        res.QuantidadeProdutivos = produtivos.size();
        res.CapacidadeHoras = capacidade;
        res.HorasAgendadas = agendadas;
        res.HorasBloqueadas = bloqueadas;
        int n = Math.max(1, produtivos.size());
        res.MediaHorasTotal = capacidade / n;
        res.MediaHorasAgendadas = agendadas / n;
        res.MediaHorasBloqueadas = bloqueadas / n;
        res.MediaHorasOcupadas = (agendadas + bloqueadas) / n;
    }

    /**
     * The service orders of the stores and departments; TipoData 1 filters the opening date and 2
     * the closing date by DataInicio..DataFim (dd/MM/yyyy), 0 takes every order.
     */
    private Object buscaListaOrdemServico(String corpo) {
        Geral.TBuscaListaOrdemServico req = ws.gson.fromJson(corpo, Geral.TBuscaListaOrdemServico.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TRetornoDados.class);
        sincroniza();
        Date ini = null, fim = null;
        if (req.TipoData > 0) {
            try {
                ini = dataFlex(req.DataInicio);
                fim = fimDoDia(dataFlex(req.DataFim));
            } catch (ParseException | NullPointerException e) {
                return erro(new Geral.TRetornoDados(), "Informe o período do filtro de data.");
            }
        }
        Tabela t = new Tabela("EMPRESA:Int32", "REVENDA:Int32", "CONTATO:Int64", "NRO_OS:Int32", "DTA_EMISSAO:DateTime", "DTA_ENCERRAMENTO:DateTime",
                "CHASSI:String", "PLACA:String", "DES_MODELO:String", "NOME_CLIENTE:String", "NOME_DEPARTAMENTO:String", "NOME_VENDEDOR:String",
                "STATUS_PROVIDENCIA:String", "TOTAL_LIQUIDO:Double", "SITUACAO_OS:Int32", "SERVICO_EXTERNO:Int32", "SERVICO_INTERNO:Int32",
                "SERVICO_GARANTIA:Int32", "SERVICO_REVISAO:Int32");
        List<Atendimento> achados = new ArrayList<>();
        for (Atendimento a : seed.Atendimentos) {
            if (a.Cancelado || a.NroOS <= 0 || !daLoja(a.IdEmpresa, req.ListaEmpresas) || !doDepartamento(a, req.ListaDepartamentos)) continue;
            Date d = req.TipoData == 1 ? quando(a.DataAberturaOS) : req.TipoData == 2 ? quando(a.DataEncerramentoOS) : null;
            if (req.TipoData > 0 && (d == null || d.before(ini) || d.after(fim))) continue;
            achados.add(a);
        }
        achados.sort(Comparator.comparing((Atendimento a) -> quando(a.DataAberturaOS), Comparator.nullsFirst(Comparator.<Date>naturalOrder())).reversed());
        for (Atendimento a : achados) {
            ServidorWS.Empresa e = ws.empresa(a.IdEmpresa);
            ServidorWS.Veiculo v = veiculo(a.Chassi);
            Providencia ultima = null;
            for (Providencia p : a.Providencias) if (ultima == null || quando(p.DataHora).after(quando(ultima.DataHora))) ultima = p;
            String status = ultima == null ? "Sem providências" : tipo(ultima.IdTipo).Descricao + " · " + texto(quando(ultima.DataHora), "dd/MM HH:mm");
            t.linha(e.EmpresaDMS, e.RevendaDMS, a.Contato, a.NroOS, texto(quando(a.DataAberturaOS), FORMATO_TABELA), texto(quando(a.DataEncerramentoOS), FORMATO_TABELA),
                    a.Chassi, v == null ? null : v.Placa, v == null ? null : v.Modelo, cadastro(a.IdCliente).Nome, nomeDepartamento(a), consultor(a.Vendedor).Nome,
                    status, total(a, null, null), vazio(a.SituacaoOs) ? 1 : Integer.parseInt(a.SituacaoOs),
                    tipos(a, "E"), tipos(a, "I"), tipos(a, "G"), tipos(a, "R"));
        }
        return Tabela.retorno(ws.gson, t);
    }

    /**
     * A service's detail; an OperacaoProvidencia "I" is recorded first (its type, description,
     * public flag and the images of its package).
     */
    private Object buscaDadosAtendimento(String corpo) {
        Geral.TBuscaDadosAtendimento req = ws.gson.fromJson(corpo, Geral.TBuscaDadosAtendimento.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaDadosAtendimentoResultado.class);
        sincroniza();
        Atendimento a = req.IdAtendimento > 0 ? atendimentoPorId(req.IdAtendimento) : atendimento(req.Empresa, req.Revenda, req.Contato);
        if (a == null) return erro(new Geral.TBuscaDadosAtendimentoResultado(), "Atendimento " + req.Empresa + "." + req.Revenda + "/" + req.Contato + " não encontrado.");
        Geral.TOperacaoProvidencia op = req.OperacaoProvidencia;
        if (op != null && "I".equals(op.TipoOperacao)) {
            if (tipo(op.IdTipoProvidencia) == null) return erro(new Geral.TBuscaDadosAtendimentoResultado(), "Tipo de providência " + op.IdTipoProvidencia + " desconhecido.");
            if (vazio(op.Descricao)) return erro(new Geral.TBuscaDadosAtendimentoResultado(), "Informe a descrição da providência.");
            if (a.Cancelado) return erro(new Geral.TBuscaDadosAtendimentoResultado(), "Atendimento cancelado.");
            Providencia p = new Providencia();
            p.Id = ws.novoId();
            p.IdTipo = op.IdTipoProvidencia;
            p.Descricao = op.Descricao.trim();
            p.Publico = op.Publico;
            p.FormaContato = op.FormaContato;
            p.IdArquivoPacote = op.IdArquivoPacote;
            p.DataHora = texto(new Date(), FORMATO);
            p.Usuario = u.NomeUsuario;
            a.Providencias.add(p);
        }
        return detalhe(a, req.BuscaCondicoesPagamento);
    }

    /**
     * Applies the changes (Atualizacao) to the service: confirmation of the time, receipt of the
     * vehicle, conclusion, no-show, vehicle and payment request; answers the service as it is now.
     */
    private Object atualizaAtendimento(String corpo) {
        Geral.TAtualizaAtendimento req = ws.gson.fromJson(corpo, Geral.TAtualizaAtendimento.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TAtualizaAtendimentoResultado.class);
        sincroniza();
        Geral.TAtualizaAtendimentoResultado res = new Geral.TAtualizaAtendimentoResultado();
        res.SessaoValida = true;
        Atendimento a = req.IdAtendimento > 0 ? atendimentoPorId(req.IdAtendimento) : atendimento(req.Empresa, req.Revenda, req.Contato);
        if (a == null) return erro(res, "Atendimento " + req.Empresa + "." + req.Revenda + "/" + req.Contato + " não encontrado.");
        if (a.Cancelado) return erro(res, "Atendimento cancelado.");
        Geral.TParametro[] ps = req.Atualizacao == null ? new Geral.TParametro[0] : req.Atualizacao;
        String agora = texto(new Date(), FORMATO);
        String falha = null;
        for (Geral.TParametro p : ps) {
            boolean liga = "1".equals(p.Valor);
            switch (p.Nome == null ? "" : p.Nome) {
                case "OFICINA_STATUS_HORARIO_CONFIRMADO":
                case "STATUS_CONFIRMA_AGENDAMENTO":
                    if (a.NaoCompareceu) falha = "Agendamento marcado como não compareceu; reabra-o antes de confirmar.";
                    else a.DataConfirmacao = liga ? agora : null;
                    break;
                case "OFICINA_STATUS_RECEBIMENTO_VEICULO":
                    if (a.NroOS > 0) falha = "O.S. já aberta: o recebimento não pode ser alterado.";
                    else if (a.NaoCompareceu) falha = "Agendamento marcado como não compareceu.";
                    else a.DataRecebimento = liga ? agora : null;
                    break;
                case "OFICINA_STATUS_CONCLUSAO":
                    if (a.NroOS <= 0) falha = "O.S. pendente de abertura.";
                    else if ("9".equals(a.SituacaoOs)) falha = "O.S. já encerrada.";
                    else a.DataConclusao = liga ? agora : null;
                    break;
                case "OFICINA_NC":
                    if (liga && (a.DataRecebimento != null || a.NroOS > 0)) falha = "O veículo já foi recebido.";
                    else {
                        a.NaoCompareceu = liga;
                        if (liga) a.DataConfirmacao = null;
                    }
                    break;
                case "OFICINA_CHASSI_AGENDAMENTO":
                    if (veiculo(p.Valor) == null) falha = "Veículo de chassi " + p.Valor + " não encontrado.";
                    else if (a.NroOS > 0) falha = "O.S. já aberta: o veículo não pode ser alterado.";
                    else a.Chassi = p.Valor;
                    break;
                case "SOLICITA_PAGAMENTO":
                    break;
                case "CONDICAO_PAGAMENTO":
                    falha = solicitaPagamento(a, p.Valor, agora);
                    break;
                default:
                    falha = "Alteração desconhecida: " + p.Nome + ".";
            }
            if (falha != null) return erro(res, falha);
        }
        res.DadosAtendimento = detalhe(a, false);
        return res;
    }

    /** A pending payment of the external parts and services, with a page to pay it. */
    private String solicitaPagamento(Atendimento a, String condicao, String agora) {
        Condicao c = null;
        for (Condicao x : seed.CondicoesPagamento) if (x.Codigo.equals(condicao)) c = x;
        if (c == null) return "Condição de pagamento " + condicao + " desconhecida.";
        if (a.NroOS <= 0) return "O.S. pendente de abertura.";
        if ("9".equals(a.SituacaoOs)) return "O.S. já encerrada.";
        double valor = total(a, "E", null);
        if (valor <= 0) return "Não existem peças ou serviços, do tipo externo, disponíveis para cobrança.";
        Pagamento p = new Pagamento();
        p.Situacao = "P";
        p.Valor = valor;
        p.Data = agora;
        p.Condicao = c.Codigo;
        String html = "<html><body><h2>Pagamento da O.S. " + a.NroOS + "</h2><p>" + cadastro(a.IdCliente).Nome + "</p><p>"
                + String.format(BR, "R$ %,.2f", valor) + " · " + c.Descricao + "</p></body></html>";
        p.Url = ws.urlArquivo(arquivo("pagamento_os_" + a.NroOS + ".html", "text/html", html.getBytes(StandardCharsets.UTF_8)));
        a.Pagamentos.add(p);
        return null;
    }

    private Object notificarStatusAtendimento(String corpo) {
        Geral.TNotificarStatusAtendimento req = ws.gson.fromJson(corpo, Geral.TNotificarStatusAtendimento.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TNotificarStatusAtendimentoResultado.class);
        sincroniza();
        Geral.TNotificarStatusAtendimentoResultado res = new Geral.TNotificarStatusAtendimentoResultado();
        res.SessaoValida = true;
        Atendimento a = null;
        for (Atendimento x : seed.Atendimentos) if (x.Contato == req.Contato && (req.IdEmpresa == 0 || x.IdEmpresa == req.IdEmpresa)) a = x;
        if (a == null) return erro(res, "Atendimento " + req.Contato + " não encontrado.");
        if (!cliente(a.IdCliente).PossuiApp) return erro(res, "O cliente não tem o aplicativo instalado.");
        Notificacao n = new Notificacao();
        n.DataHora = texto(new Date(), FORMATO);
        n.Usuario = u.NomeUsuario;
        n.Status = situacao(a)[0];
        a.Notificacoes.add(n);
        return res;
    }

    /** Cancels an appointment whose service order was not opened yet. */
    private Object cancelaAgendamento(String corpo) {
        Geral.TMobCancelaAgendamento req = ws.gson.fromJson(corpo, Geral.TMobCancelaAgendamento.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TResposta.class);
        sincroniza();
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        Atendimento a = atendimento(req.Empresa, req.Revenda, req.Contato);
        if (a == null || a.Cancelado) return erro(res, "Agendamento " + req.Contato + " não encontrado.");
        if (a.NroOS > 0) return erro(res, "O.S. " + a.NroOS + " já aberta: o agendamento não pode ser cancelado.");
        a.Cancelado = true;
        atualizaCompartilhado(a);
        return res;
    }

    /**
     * Moves the appointment to another time (DataHoraIniStr / DataHoraFimStr, dd/MM/yyyy HH:mm[:ss])
     * with a consultant of the same store (Vendedor, 0 keeps the present one), when that time is free.
     */
    private Object reagendarServico(String corpo) {
        Geral.TReagendarServico req = ws.gson.fromJson(corpo, Geral.TReagendarServico.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TReagendarServicoResultado.class);
        sincroniza();
        Geral.TReagendarServicoResultado res = new Geral.TReagendarServicoResultado();
        res.SessaoValida = true;
        Atendimento a = atendimento(req.Empresa, req.Revenda, req.Contato);
        if (a == null || a.Cancelado) return erro(res, "Agendamento " + req.Contato + " não encontrado.");
        if (a.DataRecebimento != null || a.NroOS > 0) return erro(res, "O veículo já foi recebido: o agendamento não pode ser alterado.");
        Date ini, fim;
        try {
            ini = dataFlex(req.DataHoraIniStr);
            fim = dataFlex(req.DataHoraFimStr);
        } catch (ParseException | NullPointerException e) {
            return erro(res, "Horário inválido: " + req.DataHoraIniStr + ".");
        }
        if (!fim.after(ini)) return erro(res, "Horário inválido: " + req.DataHoraIniStr + " a " + req.DataHoraFimStr + ".");
        if (ini.before(new Date())) return erro(res, "Escolha um horário futuro.");
        int vendedor = req.Vendedor > 0 ? req.Vendedor : a.Vendedor;
        ServidorWS.Consultor c = consultorOuNulo(vendedor);
        if (c == null || c.IdEmpresa != a.IdEmpresa) return erro(res, "Consultor " + vendedor + " não atende nesta loja.");
        String data = texto(ini, "dd/MM/yyyy"), horaIni = texto(ini, "HH:mm"), horaFim = texto(fim, "HH:mm");
        int mi = ServidorWS.minutos(horaIni), mf = ServidorWS.minutos(horaFim);
        for (Atendimento x : seed.Atendimentos)
            if (x != a && !x.Cancelado && x.Vendedor == vendedor && data.equals(x.Data) && mi < ServidorWS.minutos(x.HoraFim) && mf > ServidorWS.minutos(x.HoraIni))
                return erro(res, "Horário ocupado: " + c.Nome + " já atende " + cadastro(x.IdCliente).Nome + " às " + x.HoraIni + ".");
        a.Data = data;
        a.HoraIni = horaIni;
        a.HoraFim = horaFim;
        a.Vendedor = vendedor;
        a.DataConfirmacao = null;
        a.NaoCompareceu = false;
        atualizaCompartilhado(a);
        res.Chassi = a.Chassi;
        return res;
    }

    /**
     * Conductors of a vehicle (Tipo "C"): Operacao "I" adds the customer ClienteVinculado (or sets
     * whether it is the main one), "E" removes it. A new main conductor makes the others secondary.
     */
    private Object incluiSocioCondutor(String corpo) {
        Geral.TIncluiSocioCondutor req = ws.gson.fromJson(corpo, Geral.TIncluiSocioCondutor.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TIncluiSocioCondutorResultado.class);
        Geral.TIncluiSocioCondutorResultado res = new Geral.TIncluiSocioCondutorResultado();
        res.SessaoValida = true;
        long cliente = req.ClienteVinculado != 0 ? req.ClienteVinculado : req.Cliente;
        if (!"C".equals(req.Tipo)) return erro(res, "Vínculo " + req.Tipo + " desconhecido.");
        ServidorWS.Veiculo v = veiculo(req.Chassi);
        if (v == null) return erro(res, "Veículo de chassi " + req.Chassi + " não encontrado.");
        ServidorWS.Cliente c = clienteDMS(cliente);
        if (c == null) return erro(res, "Cliente " + cliente + " não encontrado.");
        Condutor existente = null;
        for (Condutor x : seed.Condutores) if (x.Chassi.equals(req.Chassi) && x.Cliente == cliente) existente = x;
        if ("E".equals(req.Operacao)) {
            if (existente == null) return erro(res, c.Nome + " não é condutor deste veículo.");
            seed.Condutores.remove(existente);
            return res;
        }
        if (!"I".equals(req.Operacao)) return erro(res, "Operação " + req.Operacao + " desconhecida.");
        if (c.IdCliente == v.IdCliente) return erro(res, c.Nome + " é o proprietário do veículo.");
        if (existente == null) {
            existente = new Condutor();
            existente.Chassi = req.Chassi;
            existente.Cliente = cliente;
            seed.Condutores.add(existente);
        }
        existente.Principal = req.Principal;
        if (req.Principal) for (Condutor x : seed.Condutores) if (x != existente && x.Chassi.equals(req.Chassi)) x.Principal = false;
        return res;
    }

    /** The vehicles the customer (IdClienteDMS) owns, with km and next service. */
    private Object buscaVeiculosDMS(String corpo) {
        Geral.TBuscaVeiculosDMS req = ws.gson.fromJson(corpo, Geral.TBuscaVeiculosDMS.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaVeiculosDMSResultado.class);
        Geral.TBuscaVeiculosDMSResultado res = new Geral.TBuscaVeiculosDMSResultado();
        res.SessaoValida = true;
        ServidorWS.Cliente c = clienteDMS(req.IdClienteDMS);
        if (c == null) return erro(res, "Cliente " + req.IdClienteDMS + " não encontrado.");
        Tabela t = new Tabela("CHASSI:String", "PLACA:String", "DES_MODELO:String", "MARCA:String", "COR:String", "ANO_VEICULO:String",
                "KM_ATUAL:Int32", "DTA_PREVISTA:DateTime", "RENAVAM:String", "ARQUIVO_URL:String");
        for (ServidorWS.Veiculo v : ws.dados.Veiculos) {
            if (v.IdCliente != c.IdCliente || (!vazio(req.Chassi) && !req.Chassi.equals(v.Chassi))) continue;
            String revisao = null;
            for (Revisao r : seed.ProximasRevisoes) if (r.Chassi.equals(v.Chassi)) revisao = texto(dia(r.Data), FORMATO_TABELA);
            t.linha(v.Chassi, v.Placa, v.Modelo, v.Marca, v.Cor, v.AnoFabricacao + "/" + v.AnoModelo, v.Km, revisao, v.Renavam, null);
        }
        res.DataTable = Tabela.conjunto(ws.gson, t);
        return res;
    }

    /**
     * A customer's registration (Cliente), changed first by Atualizacao (NOME, CPF_CNPJ,
     * TEL_CELULAR, E_MAIL, CEP, ENDERECO, BAIRRO, CIDADE, UF); ValidarCamposObrigatorios refuses
     * one without CPF/CNPJ, mobile or e-mail.
     */
    private Object sincronizaClienteDMS(String corpo) {
        Geral.TSincronizaClienteDMS req = ws.gson.fromJson(corpo, Geral.TSincronizaClienteDMS.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TSincronizaClienteDMSResultado.class);
        Geral.TSincronizaClienteDMSResultado res = new Geral.TSincronizaClienteDMSResultado();
        res.SessaoValida = true;
        ServidorWS.Cliente c = clienteDMS(req.Cliente);
        if (c == null) return erro(res, "Cliente " + req.Cliente + " não encontrado.");
        Cadastro novo = copia(cadastro(c.IdCliente));
        for (Geral.TParametro p : req.Atualizacao == null ? new Geral.TParametro[0] : req.Atualizacao) {
            String v = p.Valor == null ? "" : p.Valor.trim();
            switch (p.Nome == null ? "" : p.Nome) {
                case "NOME": novo.Nome = v; break;
                case "CPF_CNPJ": novo.CpfCnpj = v; break;
                case "TEL_CELULAR": novo.Celular = v; break;
                case "E_MAIL": novo.Email = v; break;
                case "CEP": novo.Cep = v; break;
                case "ENDERECO": novo.Endereco = v; break;
                case "BAIRRO": novo.Bairro = v; break;
                case "CIDADE": novo.Cidade = v; break;
                case "UF": novo.Uf = v.toUpperCase(); break;
                case "PESSOA_JURIDICA": break;
                default: return erro(res, "Campo " + p.Nome + " desconhecido.");
            }
        }
        if (vazio(novo.Nome)) return erro(res, "Informe o nome do cliente.");
        String documento = vazio(novo.CpfCnpj) ? "" : novo.CpfCnpj.replaceAll("\\D", "");
        if (!documento.isEmpty() && documento.length() != 11 && documento.length() != 14) return erro(res, "CPF/CNPJ inválido: " + novo.CpfCnpj + ".");
        if (!vazio(novo.Email) && !novo.Email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return erro(res, "E-mail inválido: " + novo.Email + ".");
        if (req.ValidarCamposObrigatorios && (documento.isEmpty() || vazio(novo.Celular) || vazio(novo.Email)))
            return erro(res, "Cadastro incompleto: informe CPF/CNPJ, celular e e-mail.");
        Cadastro atual = cadastroGravado(c.IdClienteDMS);
        if (atual == null) {
            novo.IdClienteDMS = c.IdClienteDMS;
            seed.Cadastros.add(novo);
        } else {
            atual.Nome = novo.Nome;
            atual.CpfCnpj = novo.CpfCnpj;
            atual.Celular = novo.Celular;
            atual.Email = novo.Email;
            atual.Cep = novo.Cep;
            atual.Endereco = novo.Endereco;
            atual.Bairro = novo.Bairro;
            atual.Cidade = novo.Cidade;
            atual.Uf = novo.Uf;
        }
        Cadastro k = cadastro(c.IdCliente);
        res.IdCliente = c.PossuiApp ? c.IdCliente : 0;
        res.IdClienteDMS = c.IdClienteDMS;
        res.RetornoDados = Tabela.retorno(ws.gson, new Tabela("CLIENTE:Int64", "NOME:String", "CPF_CNPJ:String", "TEL_CELULAR:String", "E_MAIL:String",
                "CEP:String", "ENDERECO:String", "BAIRRO:String", "CIDADE:String", "UF:String", "PESSOA_JURIDICA:Int32")
                .linha(c.IdClienteDMS, k.Nome, k.CpfCnpj, k.Celular, k.Email, k.Cep, k.Endereco, k.Bairro, k.Cidade, k.Uf,
                        k.CpfCnpj != null && k.CpfCnpj.replaceAll("\\D", "").length() == 14 ? 1 : 0));
        return res;
    }

    /**
     * Opens a chat with a customer (IdCliente) about a subject, in a store; one still open for the
     * same customer and store is given back unless IgnorarRepetido.
     */
    private Object chatNovo(String corpo) {
        Geral.TChatNovo req = ws.gson.fromJson(corpo, Geral.TChatNovo.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TChatNovoResultado.class);
        Geral.TChatNovoResultado res = new Geral.TChatNovoResultado();
        res.SessaoValida = true;
        ServidorWS.Cliente c = null;
        for (ServidorWS.Cliente x : ws.dados.Clientes) if (x.IdCliente == req.IdCliente || (req.IdCliente > 0 && x.IdClienteUsuario == req.IdCliente)) c = x;
        if (c == null || !c.PossuiApp) return erro(res, "Cliente sem cadastro no aplicativo.");
        if (ws.empresa(req.IdEmpresa) == null) return erro(res, "Loja " + req.IdEmpresa + " não encontrada.");
        ModuloLeads.Lead lead = ws.leads.abreLead(c.IdCliente, req.IdEmpresa, req.IdUsuarioTomador, req.IdDepartamento,
                vazio(req.Assunto) ? "Atendimento" : req.Assunto, req.MensagemAdicional, req.IgnorarRepetido);
        res.IdChat = lead.Id;
        res.NomeUsuario = u.NomeUsuario;
        res.DataInicio = texto(lead.inicio, FORMATO);
        return res;
    }

    /** The PDF of a check-in of the services (made once, then served by the stand-in). */
    private Object buscaPdfCheckin(String corpo) {
        Geral.TBuscaPdfCheckin req = ws.gson.fromJson(corpo, Geral.TBuscaPdfCheckin.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaPdfCheckinResultado.class);
        Geral.TBuscaPdfCheckinResultado res = new Geral.TBuscaPdfCheckinResultado();
        res.SessaoValida = true;
        for (Atendimento a : seed.Atendimentos)
            for (Checkin c : a.Checkins)
                if (c.Id == req.IdCheckin) {
                    ServidorWS.Arquivo pdf = pdfs.get(c.Id);
                    if (pdf == null || !ws.arquivos.containsKey(pdf.Id)) {
                        ServidorWS.Veiculo v = veiculo(a.Chassi);
                        pdf = arquivo("checklist_" + c.Id + ".pdf", "application/pdf", pdf("Checklist " + c.Id + " - O.S. " + a.NroOS,
                                cadastro(a.IdCliente).Nome + " - " + (v == null ? a.Chassi : v.Modelo + " " + v.Placa),
                                "Concluido em " + (c.Conclusao == null ? "-" : c.Conclusao) + " por " + c.Responsavel));
                        pdfs.put(c.Id, pdf);
                    }
                    res.Url = ws.urlArquivo(pdf);
                    return res;
                }
        return erro(res, "Checklist " + req.IdCheckin + " não encontrado.");
    }

    /** ATE_PROVIDENCIA_TIPO as the app keeps it: the types of follow-up action. */
    Tabela tiposProvidencia() {
        Tabela t = new Tabela("ID:Int32", "DESCRICAO:String", "URL_IMAGEM:String", "COR_FUNDO:String", "COR_TEXTO:String", "TIPOS_ORIGEM:String",
                "ORDEM:Int32", "VISIVEL_CLIENTE:Int32");
        for (TipoProvidencia tp : seed.TiposProvidencia)
            t.linha(tp.Id, tp.Descricao, null, "#000000", "#FFFFFF", tp.TiposOrigem, tp.Ordem, tp.VisivelCliente ? 1 : 0);
        return t;
    }

    /**
     * The dealer system's customers (of the group, 0: any) that a search text finds, for the
     * auxiliary list 12 (BuscaClienteDMS): name (without accents), CPF/CNPJ or mobile digits, plate
     * or DMS code; texts under 3 characters find nothing.
     */
    Tabela clientesDMS(String busca, int idEmpresaGrupo) {
        Tabela t = new Tabela("CLIENTE:Int64", "NOME:String", "CPF_CNPJ:String", "TEL_CELULAR:String", "CIDADE:String");
        String texto = semAcento(busca == null ? "" : busca.trim()), digitos = texto.replaceAll("\\D", "");
        if (texto.length() < 3) return t;
        for (ServidorWS.Cliente c : ws.dados.Clientes) {
            Cadastro k = cadastro(c.IdCliente);
            boolean acha = semAcento(k.Nome).contains(texto) || String.valueOf(c.IdClienteDMS).equals(digitos)
                    || (digitos.length() >= 3 && ((k.CpfCnpj != null && k.CpfCnpj.replaceAll("\\D", "").contains(digitos))
                    || (k.Celular != null && k.Celular.replaceAll("\\D", "").contains(digitos))));
            for (ServidorWS.Veiculo v : ws.dados.Veiculos)
                if (v.IdCliente == c.IdCliente && semAcento(v.Placa).contains(texto.replace("-", ""))) acha = true;
            boolean doGrupo = idEmpresaGrupo == 0;
            for (ServidorWS.Empresa e : ws.dados.Empresas) if (e.IdEmpresaGrupo == idEmpresaGrupo) doGrupo = true;
            if (acha && doGrupo) t.linha(c.IdClienteDMS, k.Nome, k.CpfCnpj, k.Celular, k.Cidade);
        }
        return t;
    }

    private static String semAcento(String s) {
        return s == null ? "" : java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    // ---------------------------------------------------------------- building the results

    /** Status text, status code (GestaoOficina counts "NC"), agenda colour, text colour and panel colours. */
    private String[] situacao(Atendimento a) {
        if (a.Cancelado) return new String[]{"Cancelado", "X", "#616161", "#FFFFFF", "#616161,#757575"};
        if (a.NaoCompareceu) return new String[]{"Não compareceu", "NC", "#C62828", "#FFFFFF", "#B71C1C,#C62828"};
        if ("9".equals(a.SituacaoOs)) return new String[]{"O.S. " + a.NroOS + " encerrada", "E", "#263238", "#FFFFFF", "#000000,#4C4C4C"};
        if (a.DataConclusao != null) return new String[]{"Serviços concluídos", "C", "#2E7D32", "#FFFFFF", "#1B5E20,#2E7D32"};
        if ("7".equals(a.SituacaoOs)) return new String[]{"O.S. " + a.NroOS + " aguardando peças", "P", "#9C1028", "#FFFFFF", "#610A19,#9C1028"};
        if (a.NroOS > 0) return new String[]{"O.S. " + a.NroOS + " em andamento", "O", "#2958C0", "#FFFFFF", "#264192,#2958C0"};
        if (a.DataRecebimento != null) return new String[]{"Veículo recebido", "R", "#00838F", "#FFFFFF", "#006064,#00838F"};
        if (a.DataConfirmacao != null) return new String[]{"Horário confirmado", "H", "#F9A825", "#000000", "#F9A825,#FBC02D"};
        return new String[]{"Agendado", "A", "#1565C0", "#FFFFFF", "#0D47A1,#1565C0"};
    }

    private Geral.TDadosAgendamento dadosAgendamento(Atendimento a) {
        ServidorWS.Empresa e = ws.empresa(a.IdEmpresa);
        ServidorWS.Consultor cons = consultor(a.Vendedor);
        ServidorWS.Cliente cli = cliente(a.IdCliente);
        Cadastro k = cadastro(a.IdCliente);
        ServidorWS.Veiculo v = veiculo(a.Chassi);
        String[] s = situacao(a);
        Geral.TDadosAgendamento d = new Geral.TDadosAgendamento();
        d.Empresa = e.EmpresaDMS;
        d.Revenda = e.RevendaDMS;
        d.Contato = a.Contato;
        d.Cliente = cli.IdClienteDMS;
        d.CodigoClienteConcessionaria = cli.IdClienteDMS;
        d.NomeCliente = k.Nome;
        d.Celular = k.Celular;
        d.EnderecoEmail = k.Email;
        d.PossuiApp = cli.PossuiApp;
        d.NomeConsultor = cons.Nome;
        d.FotoConsultor = ServidorWS.foto(cons.Cor);
        d.NomeDepartamento = nomeDepartamento(a);
        d.DataAgendamento = a.Data + " " + a.HoraIni + ":00";
        d.DataTermino = a.Data + " " + a.HoraFim + ":00";
        d.DataContato = a.DataContato;
        d.DataConfirmacaoAgendamento = a.DataConfirmacao;
        d.DataRecebimento = a.DataRecebimento;
        d.DataConclusao = a.DataConclusao;
        d.DataAberturaOS = a.DataAberturaOS;
        d.DataEncerramentoOS = a.DataEncerramentoOS;
        d.NroOS = (int) a.NroOS;
        d.SituacaoOs = a.SituacaoOs;
        d.SituacaoStr = s[0];
        d.StatusAgendamento = s[1];
        d.AgendaColor = s[2];
        d.CorTexto = s[3];
        d.DesContato = a.Descricao;
        d.OrigemMobile = a.OrigemMobile;
        d.ChecklistRealizado = checklistConcluido(a) != null;
        d.Chassi = a.Chassi;
        if (v != null) {
            d.Placa = v.Placa;
            d.DesModelo = v.Modelo;
            d.AnoFabricacao = v.AnoFabricacao;
            d.AnoModelo = v.AnoModelo;
        }
        return d;
    }

    private Geral.TBuscaDadosAtendimentoResultado detalhe(Atendimento a, boolean condicoesPagamento) {
        Geral.TBuscaDadosAtendimentoResultado res = new Geral.TBuscaDadosAtendimentoResultado();
        res.SessaoValida = true;
        ServidorWS.Empresa e = ws.empresa(a.IdEmpresa);
        ServidorWS.Cliente cli = cliente(a.IdCliente);
        ServidorWS.Veiculo v = veiculo(a.Chassi);
        String[] s = situacao(a);
        res.IdClienteDMS = cli.IdClienteDMS;
        res.ParametrosApp.NomeApp = seed.App.NomeApp;
        res.ParametrosApp.AppLink = seed.App.AppLink;
        res.ParametrosApp.IdEmpresa = e.IdEmpresa;
        res.ParametrosApp.IdEmpresaGrupo = e.IdEmpresaGrupo;
        res.ParametrosApp.PagamentoRemoto = true;
        res.ParametrosApp.MostrarValoresOSAndamento = true;
        res.ParametrosApp.ClientePodeConfirmarAgendamento = true;
        res.ParametrosApp.IdCheckinCapaChecklist = 1;
        res.ParametrosApp.IdCheckinCapaOrcamento = 2;

        Geral.TDadosAtendimento d = res.DadosAtendimento;
        d.Empresa = e.EmpresaDMS;
        d.Revenda = e.RevendaDMS;
        d.Contato = a.Contato;
        d.IdAtendimento = a.IdAtendimento;
        d.Origem = "O";
        d.OrigemTrafegoStr = a.OrigemTrafego;
        d.Descricao = a.Descricao;
        d.DataContato = a.DataContato;
        d.DataAgendamento = a.Data + " " + a.HoraIni + ":00";
        d.DataAgendamentoTermino = a.Data + " " + a.HoraFim + ":00";
        d.DataPrevista = d.DataAgendamentoTermino;
        d.NomeClienteAtendimento = cadastro(a.IdCliente).Nome;
        d.NomeConsultor = consultor(a.Vendedor).Nome;
        d.FotoConsultor = ServidorWS.foto(consultor(a.Vendedor).Cor);
        d.NomeDepartamentoConsultor = nomeDepartamento(a);
        d.SituacaoStr = s[0];
        d.SituacaoCorTexto = s[3];
        d.SituacaoPanelColor = s[4];
        d.Fechado = a.Cancelado || a.NaoCompareceu || "9".equals(a.SituacaoOs);
        d.DataFechamento = a.DataEncerramentoOS;
        d.AtendimentoDMS.ClienteConcessionaria = cli.IdClienteDMS;
        d.AtendimentoDMS.OrigemMobile = a.OrigemMobile;
        d.Veiculo.Chassi = a.Chassi;
        if (v != null) {
            d.Veiculo.Placa = v.Placa;
            d.Veiculo.DescricaoModelo = v.Modelo + " " + v.AnoFabricacao + "/" + v.AnoModelo + " " + v.Cor;
            d.Veiculo.KmAtual = v.Km;
        }
        d.OsDMS.Nro = a.NroOS;
        d.OsDMS.SituacaoOs = a.SituacaoOs;
        d.OsDMS.DataEmissao = a.DataAberturaOS;
        d.OsDMS.DataConclusao = a.DataConclusao;
        d.OsDMS.DataEncerramento = a.DataEncerramentoOS;
        d.OficinaDMS.DataConfirmacaoAgendamento = a.DataConfirmacao;
        d.OficinaDMS.DataRecebimentoVeiculo = a.DataRecebimento;
        d.OficinaDMS.StatusAgendamento = s[1];
        d.OficinaDMS.StatusAgendamentoStr = s[0];
        d.OficinaDMS.ServicosAgendados = servicos(a);
        d.OficinaDMS.Solicitacoes = solicitacoesDe(a);
        d.Checkins = checkinsDe(a);
        d.Pagamentos = pagamentos(a);
        res.Clientes = clientes(a, v);
        res.ChatsAndamento = chats(res.Clientes, a.IdEmpresa);
        res.Registros = registros(a, res.ParametrosApp);
        if (condicoesPagamento) {
            Tabela t = new Tabela("CODIGO:String", "DESCRICAO:String");
            for (Condicao c : seed.CondicoesPagamento) t.linha(c.Codigo, c.Descricao);
            res.CondicoesPagamento = Tabela.conjunto(ws.gson, t);
        }
        return res;
    }

    /** The customer of the service (owner "P") first, then the vehicle's conductors ("U"). */
    private Geral.TCliente[] clientes(Atendimento a, ServidorWS.Veiculo v) {
        List<Geral.TCliente> lista = new ArrayList<>();
        lista.add(tcliente(cliente(a.IdCliente), "P", false));
        if (v != null)
            for (Condutor c : seed.Condutores)
                if (c.Chassi.equals(v.Chassi) && clienteDMS(c.Cliente) != null && clienteDMS(c.Cliente).IdCliente != a.IdCliente)
                    lista.add(tcliente(clienteDMS(c.Cliente), "U", c.Principal));
        return lista.toArray(new Geral.TCliente[0]);
    }

    private Geral.TCliente tcliente(ServidorWS.Cliente c, String origem, boolean principal) {
        Cadastro k = cadastro(c.IdCliente);
        Geral.TCliente t = new Geral.TCliente();
        t.IdCliente = c.PossuiApp ? c.IdCliente : 0;
        t.IdUsuario = c.IdClienteUsuario;
        t.CodigoCliente = c.IdClienteDMS;
        t.Nome = k.Nome;
        t.TelCelular = k.Celular;
        t.Celular = k.Celular;
        t.DDD = k.Celular == null ? null : k.Celular.replaceAll("\\D", "").substring(0, Math.min(2, k.Celular.replaceAll("\\D", "").length()));
        t.EnderecoEmail = k.Email;
        t.Origem = origem;
        t.Principal = principal;
        return t;
    }

    /** The leads in progress of the service's customers at its store (ChatNovo opens them there). */
    private Geral.TDadosChat[] chats(Geral.TCliente[] clientes, int idEmpresa) {
        List<Geral.TDadosChat> lista = new ArrayList<>();
        for (Geral.TCliente t : clientes)
            if (t.IdCliente > 0)
                for (ModuloLeads.Lead l : ws.leads.ativos(t.IdCliente)) {
                    if (l.IdEmpresa != idEmpresa) continue;
                    Geral.TDadosChat d = new Geral.TDadosChat();
                    d.Id = l.Id;
                    d.IdCliente = l.IdCliente;
                    d.NomeCliente = t.Nome;
                    d.Assunto = l.Assunto;
                    ModuloLeads.Mensagem m = l.ultima();
                    d.UltimaMensagem = m == null || vazio(m.Texto) ? null : m.Texto;
                    d.MensagemPendente = m != null && m.Cliente;
                    d.DataUltimaMensagem = texto(m == null ? l.inicio : m.data, FORMATO);
                    lista.add(d);
                }
        return lista.toArray(new Geral.TDadosChat[0]);
    }

    private Geral.TServicoAgendado[] servicos(Atendimento a) {
        Geral.TServicoAgendado[] r = new Geral.TServicoAgendado[a.Servicos.size()];
        ServidorWS.Empresa e = ws.empresa(a.IdEmpresa);
        for (int i = 0; i < r.length; i++) {
            Servico s = a.Servicos.get(i);
            Geral.TServicoAgendado t = r[i] = new Geral.TServicoAgendado();
            t.Empresa = e.EmpresaDMS;
            t.Revenda = e.RevendaDMS;
            t.Contato = a.Contato;
            t.DataAgendamentoIni = s.Ini;
            t.DataAgendamentoFim = s.Fim;
            t.DesResumida = s.Descricao;
            t.MaoDeObra = s.MaoDeObra;
            t.NomeMecanico = s.Mecanico;
            t.Tempo = s.Tempo;
            t.Situacao = s.Situacao;
            t.SituacaoStr = "A".equals(s.Situacao) ? "Em andamento" : "C".equals(s.Situacao) ? "Concluído" : "P".equals(s.Situacao) ? "Parado" : "Agendado";
        }
        return r;
    }

    /** The requests with their parts and services, for the app's OFI_SOLICITACAO / OFI_SOLICITACAO_ITEM. */
    private Geral.TSolicitacao[] solicitacoes(Atendimento a) {
        Geral.TSolicitacao[] r = new Geral.TSolicitacao[a.Solicitacoes.size()];
        for (int i = 0; i < r.length; i++) {
            Solicitacao s = a.Solicitacoes.get(i);
            Geral.TSolicitacao t = r[i] = new Geral.TSolicitacao();
            t.Id = a.Contato * 100 + i + 1;
            t.NroSolicitacao = i + 1;
            t.Descricao = s.Descricao;
            t.TipoServicoOs = s.TipoServicoOs;
            t.TipoServico = s.TipoServicoOs;
            t.Situacao = 1;
            t.Itens = new Geral.TSolicitacaoItem[s.Itens.size()];
            for (int j = 0; j < s.Itens.size(); j++) {
                Item it = s.Itens.get(j);
                Geral.TSolicitacaoItem ti = t.Itens[j] = new Geral.TSolicitacaoItem();
                ti.Tipo = it.Tipo;
                ti.Codigo = it.Codigo;
                ti.CodigoPublico = it.Codigo;
                ti.Descricao = it.Descricao;
                ti.NroLancamento = j + 1;
                ti.Quantidade = it.Quantidade;
                ti.ValorUnitario = it.ValorUnitario;
                ti.ValorTotal = Math.round(it.Quantidade * it.ValorUnitario * 100) / 100.0;
            }
        }
        return r;
    }

    private Geral.TDadosAtendimentoCheckin[] checkins(Atendimento a) {
        Geral.TDadosAtendimentoCheckin[] r = new Geral.TDadosAtendimentoCheckin[a.Checkins.size()];
        for (int i = 0; i < r.length; i++) {
            Checkin c = a.Checkins.get(i);
            Geral.TDadosAtendimentoCheckin t = r[i] = new Geral.TDadosAtendimentoCheckin();
            t.Id = c.Id;
            t.TipoDocumento = c.TipoDocumento;
            t.TipoDocumentoDescricao = "I".equals(c.TipoDocumento) ? "Interno" : "Cliente";
            t.DataAbertura = c.Abertura;
            t.DataConclusao = c.Conclusao;
            t.Responsavel = c.Responsavel;
            t.Status = c.Conclusao == null ? "A" : "C";
            t.StatusStr = c.Conclusao == null ? "Em aberto" : "Concluído";
        }
        return r;
    }

    /** The payments, the latest first. */
    private Geral.TDadoPagtoItem[] pagamentos(Atendimento a) {
        Geral.TDadoPagtoItem[] r = new Geral.TDadoPagtoItem[a.Pagamentos.size()];
        for (int i = 0; i < r.length; i++) {
            Pagamento p = a.Pagamentos.get(a.Pagamentos.size() - 1 - i);
            Geral.TDadoPagtoItem t = r[i] = new Geral.TDadoPagtoItem();
            t.Sequencia = a.Pagamentos.size() - i;
            t.Situacao = p.Situacao;
            t.ValPagto = p.Valor;
            t.DataOcorrencia = p.Data;
            t.UrlPagto = p.Url;
        }
        return r;
    }

    /**
     * The timeline: the appointment, its confirmation (or no-show), the receipt, the checklist,
     * the service order and the conclusion, each with the actions it allows now; then the
     * follow-up actions, notices and payments, oldest first.
     */
    private Geral.TBuscaDadosAtendimentoResultadoRegistro[] registros(Atendimento a, Geral.TParametrosApp app) {
        List<Geral.TBuscaDadosAtendimentoResultadoRegistro> r = new ArrayList<>();
        boolean recebido = a.DataRecebimento != null, aberta = a.NroOS > 0, encerrada = "9".equals(a.SituacaoOs);
        String quando = a.Data + " às " + a.HoraIni;
        Geral.TBuscaDadosAtendimentoResultadoRegistro ag = registro("Agendamento", a.DataContato, true,
                "Para " + quando + " com " + consultor(a.Vendedor).Nome + " · " + a.OrigemTrafego + "\n" + a.Descricao);
        ag.LinhaTextoGrande = a.Data.substring(0, 5) + " " + a.HoraIni;
        if (!recebido && !aberta && !a.NaoCompareceu && !a.Cancelado) ag.Botoes = botoes(botao("REAGENDAR", "Reagendar", 0));
        r.add(ag);
        if (a.NaoCompareceu) {
            Geral.TBuscaDadosAtendimentoResultadoRegistro nc = registro("Não compareceu", null, true, "O cliente não compareceu no horário agendado.");
            nc.UrlIconeStatus = ws.urlArquivo(iconeAlerta);
            if (!a.Cancelado) nc.Botoes = botoes(botao("REABRIR_AGENDAMENTO", "Reabrir agendamento", 0));
            r.add(nc);
        } else {
            Geral.TBuscaDadosAtendimentoResultadoRegistro conf = registro("Confirmação do horário", a.DataConfirmacao, a.DataConfirmacao != null,
                    a.DataConfirmacao == null ? "Horário ainda não confirmado com o cliente." : "Horário confirmado com o cliente.");
            if (a.DataConfirmacao == null && !recebido && !aberta && !a.Cancelado)
                conf.Botoes = botoes(botao("CONFIRMA_AGENDAMENTO", "Confirmar horário", 0), botao("NAO_COMPARECEU", "Não compareceu", 0));
            r.add(conf);
            Geral.TBuscaDadosAtendimentoResultadoRegistro rec = registro("Recebimento do veículo", a.DataRecebimento, recebido,
                    recebido ? "Veículo recebido na oficina." : "Aguardando a chegada do veículo.");
            if (!aberta && !a.Cancelado) rec.Botoes = botoes(botao("RECEBIMENTO", recebido ? "Desmarcar recebimento" : "Receber veículo", 0));
            r.add(rec);
            Geral.TDadosAtendimentoCheckin ck = checklistConcluido(a);
            Geral.TBuscaDadosAtendimentoResultadoRegistro chk = registro("Checklist e orçamento", ck == null ? null : ck.DataConclusao, ck != null,
                    ck == null ? "Checklist de recebimento ainda não realizado." : "Checklist " + ("I".equals(ck.TipoDocumento) ? "interno" : "do cliente")
                            + " concluído por " + ck.Responsavel + ".");
            if (ck != null) chk.Botoes = botoes(botao("CHECKLIST", "Abrir checklist", app.IdCheckinCapaChecklist), botao("PDF_CHECKLIST_ABRE", "Ver PDF", 0),
                    botao("PDF_CHECKLIST_SHARE", "Compartilhar PDF", 0));
            else if (!a.Cancelado && !encerrada) chk.Botoes = botoes(botao("CHECKLIST", "Checklist", app.IdCheckinCapaChecklist),
                    botao("ORCAMENTO", "Orçamento", app.IdCheckinCapaOrcamento));
            r.add(chk);
            Geral.TBuscaDadosAtendimentoResultadoRegistro os = registro("Ordem de serviço", a.DataAberturaOS, aberta,
                    !aberta ? "Aguardando a abertura da O.S." : "O.S. " + a.NroOS + (encerrada ? " encerrada em " + a.DataEncerramentoOS.substring(0, 16)
                            : "7".equals(a.SituacaoOs) ? " aguardando peças." : " em andamento."));
            if (aberta) os.LinhaTextoGrande = String.format(BR, "R$ %,.2f", total(a, null, null));
            Pagamento pendente = null;
            for (Pagamento p : a.Pagamentos) if ("P".equals(p.Situacao)) pendente = p;
            if (pendente != null && !encerrada) os.Botoes = botoes(botao("PAGAR_AGORA", "Pagar agora", 0));
            r.add(os);
            r.add(registro("Serviços concluídos", a.DataConclusao, a.DataConclusao != null,
                    a.DataConclusao == null ? "Serviços ainda não concluídos." : "Veículo pronto para a retirada."));
        }
        List<Geral.TBuscaDadosAtendimentoResultadoRegistro> eventos = new ArrayList<>();
        for (Providencia p : a.Providencias) {
            TipoProvidencia tp = tipo(p.IdTipo);
            Geral.TBuscaDadosAtendimentoResultadoRegistro x = registro(tp == null ? "Providência" : tp.Descricao, p.DataHora, true,
                    p.Descricao + (p.Publico ? "" : " (privada)"));
            x.Id = p.Id;
            x.IdTipoProvidencia = p.IdTipo;
            x.IdArquivoPacote = p.IdArquivoPacote;
            x.NomeUsuario = p.Usuario;
            x.UrlIconeStatus = ws.urlArquivo(iconeInfo);
            x.Arquivos = arquivosDoPacote(p.IdArquivoPacote);
            eventos.add(x);
        }
        for (Notificacao n : a.Notificacoes) {
            Geral.TBuscaDadosAtendimentoResultadoRegistro x = registro("Cliente notificado", n.DataHora, true, "Status enviado ao aplicativo: " + n.Status + ".");
            x.NomeUsuario = n.Usuario;
            x.UrlIconeStatus = ws.urlArquivo(iconeInfo);
            eventos.add(x);
        }
        for (Pagamento p : a.Pagamentos) {
            String cond = p.Condicao;
            for (Condicao c : seed.CondicoesPagamento) if (c.Codigo.equals(p.Condicao)) cond = c.Descricao;
            Geral.TBuscaDadosAtendimentoResultadoRegistro x = registro("P".equals(p.Situacao) ? "Pagamento solicitado" : "Pagamento recebido", p.Data,
                    !"P".equals(p.Situacao), cond);
            x.LinhaTextoGrande = String.format(BR, "R$ %,.2f", p.Valor);
            eventos.add(x);
        }
        eventos.sort(Comparator.comparing((Geral.TBuscaDadosAtendimentoResultadoRegistro x) -> quando(x.DataHora)));
        r.addAll(eventos);
        return r.toArray(new Geral.TBuscaDadosAtendimentoResultadoRegistro[0]);
    }

    private Geral.TBuscaDadosAtendimentoResultadoRegistro registro(String titulo, String dataHora, boolean concluido, String observacao) {
        Geral.TBuscaDadosAtendimentoResultadoRegistro x = new Geral.TBuscaDadosAtendimentoResultadoRegistro();
        x.Titulo = dataHora == null ? titulo : titulo + " · " + dataHora.substring(0, 16);
        x.DataHora = dataHora;
        x.Concluido = concluido;
        x.ObservacaoPublica = observacao;
        x.UrlIconeStatus = ws.urlArquivo(concluido ? iconeOk : iconePendente);
        return x;
    }

    private static Geral.TBotao botao(String acao, String texto, int idRegistro) {
        Geral.TBotao b = new Geral.TBotao();
        b.Acao = acao;
        b.Texto = texto;
        b.IdRegistro = idRegistro;
        b.CorFundo = "NAO_COMPARECEU".equals(acao) ? "#C62828" : "#1565C0";
        b.CorTexto = "#FFFFFF";
        b.TextSize = 14;
        b.CornerRadious = 5;
        return b;
    }

    private static Geral.TBotao[] botoes(Geral.TBotao... b) {
        return b;
    }

    private Geral.TArquivo[] arquivosDoPacote(long idPacote) {
        ServidorWS.Pacote p = ws.pacotes.get(idPacote);
        List<Geral.TArquivo> lista = new ArrayList<>();
        if (p != null)
            for (long id : p.Arquivos) {
                ServidorWS.Arquivo f = ws.arquivos.get(id);
                if (f == null) continue;
                Geral.TArquivo t = new Geral.TArquivo();
                t.Id = f.Id;
                t.Url = ws.urlArquivo(f);
                boolean imagem = f.MimeType != null && f.MimeType.startsWith("image/");
                t.Tipo = imagem ? "I" : "F";
                t.TipoStr = imagem ? "Imagem" : "Arquivo";
                lista.add(t);
            }
        return lista.isEmpty() ? null : lista.toArray(new Geral.TArquivo[0]);
    }

    /**
     * The service's requests: ModuloCheckin's once it keeps them (the check-in and the requests
     * screens change them there), else this store's.
     */
    private Geral.TSolicitacao[] solicitacoesDe(Atendimento a) {
        ModuloCheckin ck = ModuloCheckin.de(ws);
        ServidorWS.Empresa e = ws.empresa(a.IdEmpresa);
        Geral.TSolicitacao[] deles = ck == null ? null : ck.solicitacoes(e.EmpresaDMS, e.RevendaDMS, a.Contato);
        return deles != null && deles.length > 0 ? deles : solicitacoes(a);
    }

    /** The service's check-ins: ModuloCheckin's (newest first), then this store's it does not have. */
    private Geral.TDadosAtendimentoCheckin[] checkinsDe(Atendimento a) {
        ModuloCheckin ck = ModuloCheckin.de(ws);
        List<Geral.TDadosAtendimentoCheckin> lista = new ArrayList<>(java.util.Arrays.asList(ck == null ? new Geral.TDadosAtendimentoCheckin[0] : ck.checkins(a.Contato)));
        for (Geral.TDadosAtendimentoCheckin c : checkins(a)) {
            boolean tem = false;
            for (Geral.TDadosAtendimentoCheckin x : lista) tem |= x.Id == c.Id;
            if (!tem) lista.add(c);
        }
        return lista.toArray(new Geral.TDadosAtendimentoCheckin[0]);
    }

    /** The total of the requests' items, of one O.S. service type and one item type when given. */
    private double total(Atendimento a, String tipoServicoOs, String tipoItem) {
        double t = 0;
        for (Geral.TSolicitacao s : solicitacoesDe(a))
            if ((tipoServicoOs == null || tipoServicoOs.equals(s.TipoServicoOs)) && s.Itens != null)
                for (Geral.TSolicitacaoItem i : s.Itens) if (tipoItem == null || tipoItem.equals(i.Tipo)) t += i.ValorTotal;
        return Math.round(t * 100) / 100.0;
    }

    private int tipos(Atendimento a, String tipoServicoOs) {
        int n = 0;
        for (Geral.TSolicitacao s : solicitacoesDe(a)) if (tipoServicoOs.equals(s.TipoServicoOs)) n++;
        return n;
    }

    private Geral.TDadosAtendimentoCheckin checklistConcluido(Atendimento a) {
        for (Geral.TDadosAtendimentoCheckin c : checkinsDe(a)) if (!vazio(c.DataConclusao)) return c;
        return null;
    }

    /**
     * A check-in sent in ModuloCheckin opens the service order: the service takes its number
     * (and counts the vehicle as received) the first time it is read after that.
     */
    private void adotaOrdemServico(Atendimento a) {
        ModuloCheckin ck = ModuloCheckin.de(ws);
        long nro = ck == null || a.NroOS > 0 || a.Cancelado ? 0 : ck.ordemServico(a.Contato);
        if (nro <= 0) return;
        String agora = texto(new Date(), FORMATO);
        a.NroOS = nro;
        a.SituacaoOs = "1";
        a.DataAberturaOS = agora;
        if (a.DataRecebimento == null) a.DataRecebimento = agora;
    }

    // ---------------------------------------------------------------- lookups

    private Atendimento atendimento(int empresaDMS, int revendaDMS, long contato) {
        for (Atendimento a : seed.Atendimentos) {
            ServidorWS.Empresa e = ws.empresa(a.IdEmpresa);
            if (a.Contato == contato && e.EmpresaDMS == empresaDMS && e.RevendaDMS == revendaDMS) return a;
        }
        return null;
    }

    private Atendimento atendimentoPorContato(long contato) {
        for (Atendimento a : seed.Atendimentos) if (a.Contato == contato) return a;
        return null;
    }

    private Atendimento atendimentoPorId(long idAtendimento) {
        for (Atendimento a : seed.Atendimentos) if (a.IdAtendimento == idAtendimento) return a;
        return null;
    }

    private ServidorWS.Consultor consultor(int vendedor) {
        ServidorWS.Consultor c = consultorOuNulo(vendedor);
        if (c == null) throw new IllegalStateException("Consultor " + vendedor + " não está em dados.json.");
        return c;
    }

    private ServidorWS.Consultor consultorOuNulo(int vendedor) {
        for (ServidorWS.Consultor c : ws.dados.Consultores) if (c.Vendedor == vendedor) return c;
        return null;
    }

    private ServidorWS.Veiculo veiculo(String chassi) {
        for (ServidorWS.Veiculo v : ws.dados.Veiculos) if (v.Chassi.equals(chassi)) return v;
        return null;
    }

    private ServidorWS.Cliente cliente(long idCliente) {
        for (ServidorWS.Cliente c : ws.dados.Clientes) if (c.IdCliente == idCliente) return c;
        throw new IllegalStateException("Cliente " + idCliente + " não está em dados.json.");
    }

    private ServidorWS.Cliente clienteDMS(long idClienteDMS) {
        for (ServidorWS.Cliente c : ws.dados.Clientes) if (idClienteDMS != 0 && c.IdClienteDMS == idClienteDMS) return c;
        return null;
    }

    private TipoProvidencia tipo(int id) {
        for (TipoProvidencia t : seed.TiposProvidencia) if (t.Id == id) return t;
        return null;
    }

    private Cadastro cadastroGravado(long idClienteDMS) {
        for (Cadastro k : seed.Cadastros) if (k.IdClienteDMS == idClienteDMS) return k;
        return null;
    }

    /** The customer's registration: dados.json's data with what was changed here over it. */
    private Cadastro cadastro(long idCliente) {
        ServidorWS.Cliente c = cliente(idCliente);
        Cadastro k = cadastroGravado(c.IdClienteDMS), r = new Cadastro();
        r.IdClienteDMS = c.IdClienteDMS;
        r.Nome = k != null && k.Nome != null ? k.Nome : c.Nome;
        r.CpfCnpj = k != null && k.CpfCnpj != null ? k.CpfCnpj : c.CPF;
        r.Celular = k != null && k.Celular != null ? k.Celular : c.Celular;
        r.Email = k != null && k.Email != null ? k.Email : c.Email;
        r.Cidade = k != null && k.Cidade != null ? k.Cidade : c.Cidade;
        if (k != null) {
            r.Cep = k.Cep;
            r.Endereco = k.Endereco;
            r.Bairro = k.Bairro;
            r.Uf = k.Uf;
        }
        return r;
    }

    private Cadastro copia(Cadastro k) {
        return ws.gson.fromJson(ws.gson.toJson(k), Cadastro.class);
    }

    private String nomeDepartamento(Atendimento a) {
        ServidorWS.Empresa e = ws.empresa(a.IdEmpresa);
        for (ServidorWS.Departamento d : ws.dados.Departamentos)
            if (d.Empresa == e.EmpresaDMS && d.Revenda == e.RevendaDMS && d.Departamento == a.Departamento) return d.Nome;
        return "Departamento " + a.Departamento;
    }

    private boolean daLoja(int idEmpresa, String listaEmpresas) {
        ServidorWS.Empresa e = ws.empresa(idEmpresa);
        return !vazio(listaEmpresas) && lista(listaEmpresas).contains(e.EmpresaDMS + "." + e.RevendaDMS);
    }

    private boolean doDepartamento(Atendimento a, String listaDepartamentos) {
        ServidorWS.Empresa e = ws.empresa(a.IdEmpresa);
        return vazio(listaDepartamentos) || lista(listaDepartamentos).contains(e.EmpresaDMS + "." + e.RevendaDMS + "." + a.Departamento);
    }

    private static List<String> lista(String texto) {
        List<String> r = new ArrayList<>();
        for (String s : texto.split(",")) if (!s.trim().isEmpty()) r.add(s.trim());
        return r;
    }

    // ---------------------------------------------------------------- files

    private ServidorWS.Arquivo imagem(String nome, String cor) {
        return arquivo(nome, "image/png", Base64.getDecoder().decode(ServidorWS.foto(cor)));
    }

    private ServidorWS.Arquivo arquivo(String nome, String mime, byte[] bytes) {
        ServidorWS.Arquivo f = new ServidorWS.Arquivo();
        f.Id = ws.novoId();
        f.Nome = nome;
        f.MimeType = mime;
        f.Bytes = bytes;
        ws.arquivos.put(f.Id, f);
        return f;
    }

    /** A one-page PDF with the lines given (plain ASCII text). */
    private static byte[] pdf(String... linhas) {
        StringBuilder texto = new StringBuilder("BT /F1 14 Tf 50 780 Td 18 TL");
        for (String l : linhas)
            texto.append(" (").append(java.text.Normalizer.normalize(l, java.text.Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7E]", "")
                    .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        texto.append(" ET");
        String[] objetos = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + texto.length() + " >>\nstream\n" + texto + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] pos = new int[objetos.length];
        for (int i = 0; i < objetos.length; i++) {
            pos[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objetos.length + 1).append("\n0000000000 65535 f \n");
        for (int p : pos) pdf.append(String.format("%010d 00000 n \n", p));
        pdf.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ---------------------------------------------------------------- dates

    /** "HOJE+n HH:mm" as "dd/MM/yyyy HH:mm:ss"; null stays null. */
    private static String momento(String texto) {
        if (vazio(texto)) return null;
        String[] p = texto.trim().split(" ");
        return ServidorWS.data(p[0]) + " " + (p.length > 1 ? p[1] : "00:00") + ":00";
    }

    private Date inicio(Atendimento a) {
        return quando(a.Data + " " + a.HoraIni + ":00");
    }

    private static Date quando(String texto) {
        if (vazio(texto)) return null;
        try {
            return new SimpleDateFormat(FORMATO).parse(texto);
        } catch (ParseException e) {
            throw new IllegalStateException("Data inválida: " + texto, e);
        }
    }

    private static Date dia(String ddMMyyyy) {
        return quando(ddMMyyyy + " 00:00:00");
    }

    /** "dd/MM/yyyy", "dd/MM/yyyy HH:mm" or "dd/MM/yyyy HH:mm:ss". */
    private static Date dataFlex(String texto) throws ParseException {
        String t = texto.trim();
        String formato = t.length() <= 10 ? "dd/MM/yyyy" : t.length() <= 16 ? "dd/MM/yyyy HH:mm" : FORMATO;
        SimpleDateFormat f = new SimpleDateFormat(formato);
        f.setLenient(false);
        return f.parse(t);
    }

    private static Date dataSo(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date fimDoDia(Date d) {
        return new Date(dataSo(d).getTime() + 86399999L);
    }

    private static String texto(Date d, String formato) {
        return d == null ? null : new SimpleDateFormat(formato).format(d);
    }

    private static boolean vazio(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static <T> T erro(T res, String mensagem) {
        try {
            res.getClass().getField("Erro").setBoolean(res, true);
            res.getClass().getField("SessaoValida").setBoolean(res, true);
            res.getClass().getField("MensagemErro").set(res, mensagem);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return res;
    }
}
