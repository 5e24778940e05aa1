/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of the vehicle follow-up sheet, the notifications inbox, rich content and the customer sign-in.
 */
package movi.stubs.ws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import movi.componentes.Geral;

class ModuloFichaCorreio {
    private final ServidorWS ws;
    // ficha: the sheets by chassis, seeded by dados_ficha.json
    private FichaSeed fichaSeed;
    private final Map<String, Ficha> fichas = new LinkedHashMap<>();

    ModuloFichaCorreio(ServidorWS ws) {
        this.ws = ws;
        // ficha
        fichaCarrega();
        fichaRegistraEscrita("AtualizaFichaVeiculo", Geral.TResposta.class, this::atualizaFichaVeiculo);
        fichaRegistraEscrita("ExcluiVeiculo", Geral.TResposta.class, this::excluiVeiculo);
        Function<String, Object> condutores = fichaOutroModulo("IncluiSocioCondutor");
        ws.registra("IncluiSocioCondutor", corpo -> fichaCondutor(condutores, corpo));
        Function<String, Object> plano = fichaOutroModulo("CalculaPeriodicosDMS");
        ws.registra("CalculaPeriodicosDMS", corpo -> calculaPeriodicosDMS(plano, corpo));
        Function<String, Object> dadosChassi = fichaOutroModulo("BuscaDadosChassi");
        ws.registra("BuscaDadosChassi", corpo -> buscaDadosChassi(dadosChassi, corpo));
        Function<String, Object> veiculos = fichaOutroModulo("BuscaVeiculosDMS");
        ws.registra("BuscaVeiculosDMS", corpo -> buscaVeiculosDMS(veiculos, corpo));
        ws.registra("BuscaFichaDMS", this::buscaFichaDMS);
        ws.registra("OperacaoFichaFoto", this::operacaoFichaFoto);
        ws.registra("BuscaCheckin", this::buscaCheckin);
        // ficha end
        // correio
        iniciaCorreio();
        ws.registra("BuscaCorreio", this::buscaCorreio);
        ws.registra("BuscaMensagem", this::buscaMensagem);
        ws.registra("ExcluiMensagem", this::excluiMensagem);
        ws.registra("BuscaConteudo", this::buscaConteudo);
        ws.registra("OperacaoCupom", this::operacaoCupom);
        ws.registra("BuscaCartaoFidelidade", this::buscaCartaoFidelidade);
        ws.registra("IncluiUsuario", this::incluiUsuario);
        ws.registra("VerificarEmail", this::verificarEmail);
        ws.registra("CadastroConcluido", this::cadastroConcluido);
        ws.registra("ResetarSenha", this::resetarSenha);
        ws.registra("AnonimizarCadastro", this::anonimizarCadastro);
        ws.registra("OperacaoPoliticaPrivacidade", this::operacaoPoliticaPrivacidade);
        ws.registra("BuscaStatusApp", this::buscaStatusApp);
        ws.registra("BuscaDadosGeraisConcessionaria", this::buscaDadosGeraisConcessionaria);
        ws.registra("AtualizaLojaPreferencia", this::atualizaLojaPreferencia);
        Function<String, Object> clienteDMS = ws.comando("SincronizaClienteDMS");
        ws.registra("SincronizaClienteDMS", corpo -> sincronizaClienteCorreio(clienteDMS, corpo));
        // correio end
    }

    // ---------------------------------------------------------------- ficha: the vehicle follow-up sheet

    /** The conductors the workshop module seeds (dados_oficina.json), read here so both start alike. */
    static class FichaSeedOficina {
        List<FichaCondutor> Condutores = new ArrayList<>();
    }

    /** What dados_ficha.json holds. */
    static class FichaSeed {
        boolean MostrarRevisoes, MostrarChassi, KmObrigatoriaAgendamento;
        List<Ficha> Fichas = new ArrayList<>();
    }

    /**
     * A vehicle's record (ficha): the shared vehicle's data is copied in, so the writes change only
     * this store. Cliente is the owner's DMS code, 0 once the vehicle is sold.
     */
    static class Ficha {
        long IdFicha, Cliente;
        int IdEmpresa, AnoFabricacao, AnoModelo, Km;
        String Chassi, Placa, Marca, Renavam, Modelo, DesModelo, CodigoCor, DesCor, Combustivel, DesCombustivel, TipoPintura,
                TipoPinturaDescricao, TipoVeiculo, TipoVeiculoDescricao, Engenharia, EngenhariaDescricao, DataVenda, DataAtualizacaoKm, NomeVendedor;
        /** The new owner a customer named when he gave the vehicle up (ExcluiVeiculo), not a customer of the dealer. */
        String ProprietarioIndicado;
        /** The shared vehicle (dados.json) the sheet was seeded from; null for one included here. */
        transient ServidorWS.Veiculo veiculo;
        List<FichaFoto> Fotos = new ArrayList<>();
        List<FichaCondutor> Condutores = new ArrayList<>();
        List<FichaProprietario> ProprietariosAnteriores = new ArrayList<>();
        List<FichaOrdem> Ordens = new ArrayList<>();
        List<FichaChecklist> Checklists = new ArrayList<>();
    }

    /** A photo: seeded as a colour, kept as a stored file (ws.arquivos). */
    static class FichaFoto {
        long IdArquivo;
        String Cor, Legenda, Data;
        boolean Privada;
    }

    static class FichaCondutor {
        String Chassi;
        long Cliente;
        boolean Principal;
    }

    static class FichaProprietario {
        long Cliente;
        String Nome, Data;
    }

    /** A service order; Situacao "9" is closed. */
    static class FichaOrdem {
        int NroOS, Empresa, Revenda, Km;
        String Tipo, Emissao, Encerramento, Situacao, Consultor;
        double Valor;
        List<String> Servicos = new ArrayList<>();
    }

    static class FichaChecklist {
        long Id;
        boolean Orcamento;
        int Km;
        String Conclusao, Usuario;
    }

    private static final String FICHA_NAO_LOCALIZADA = "Veículo não localizado.";

    private void fichaCarrega() {
        fichaSeed = ws.carrega("dados_ficha.json", FichaSeed.class);
        for (Ficha f : fichaSeed.Fichas) {
            ServidorWS.Veiculo v = null;
            for (ServidorWS.Veiculo x : ws.dados.Veiculos) if (x.Chassi.equals(f.Chassi)) v = x;
            if (v == null) throw new IllegalStateException("Ficha " + f.IdFicha + ": veículo " + f.Chassi + " não está em dados.json.");
            f.veiculo = v;
            ServidorWS.Cliente dono = null;
            for (ServidorWS.Cliente c : ws.dados.Clientes) if (c.IdCliente == v.IdCliente) dono = c;
            f.Cliente = dono == null ? 0 : dono.IdClienteDMS;
            f.Placa = v.Placa;
            f.Marca = v.Marca;
            f.Renavam = v.Renavam;
            f.DesModelo = v.Modelo;
            f.DesCor = v.Cor;
            f.AnoFabricacao = v.AnoFabricacao;
            f.AnoModelo = v.AnoModelo;
            f.Km = v.Km;
            f.DataVenda = ServidorWS.data(f.DataVenda);
            f.DataAtualizacaoKm = ServidorWS.data(f.DataAtualizacaoKm);
            for (FichaProprietario p : f.ProprietariosAnteriores) p.Data = ServidorWS.data(p.Data);
            for (FichaOrdem o : f.Ordens) {
                o.Emissao = ServidorWS.data(o.Emissao);
                o.Encerramento = ServidorWS.data(o.Encerramento);
            }
            for (FichaChecklist c : f.Checklists) c.Conclusao = ServidorWS.data(c.Conclusao);
            int n = 0;
            for (FichaFoto foto : f.Fotos) {
                ServidorWS.Arquivo a = new ServidorWS.Arquivo();
                a.Id = ws.novoId();
                a.Nome = "ficha_" + f.IdFicha + "_" + (++n) + ".png";
                a.MimeType = "image/png";
                a.Tipo = "F";
                a.Bytes = Base64.getDecoder().decode(ServidorWS.foto(foto.Cor));
                ws.arquivos.put(a.Id, a);
                foto.IdArquivo = a.Id;
                foto.Data = f.DataVenda;
            }
            fichas.put(f.Chassi, f);
        }
        for (FichaCondutor c : ws.carrega("dados_oficina.json", FichaSeedOficina.class).Condutores)
            if (ficha(c.Chassi) != null) ficha(c.Chassi).Condutores.add(c);
    }

    /**
     * The handler another module registered under this name before this one (ServidorWS keeps
     * the last one registered), or null. ServidorWS has no accessor for it, hence the reflection.
     */
    private Function<String, Object> fichaOutroModulo(String comando) {
        return ws.comando(comando);
    }

    /**
     * Registers a vehicle write another module may also answer (the delivery agenda keeps its own
     * plates): proprio answers for the vehicles this store holds (null for the others) and the
     * other module then sees the same write, so both stores stay in step; a vehicle this store
     * does not hold is the other module's to answer.
     */
    private <T> void fichaRegistraEscrita(String comando, Class<T> tipo, Function<String, T> proprio) {
        Function<String, Object> outro = fichaOutroModulo(comando);
        ws.registra(comando, corpo -> {
            T res = proprio.apply(corpo);
            if (res == null) return outro != null ? outro.apply(corpo) : fichaResposta(tipo, FICHA_NAO_LOCALIZADA);
            try {
                if (outro != null && !tipo.getField("Erro").getBoolean(res)) outro.apply(corpo);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return res;
        });
    }

    /** A result of the type for an open session; with Erro and the message when mensagem is given. */
    private static <T> T fichaResposta(Class<T> tipo, String mensagem) {
        try {
            T res = tipo.getConstructor().newInstance();
            tipo.getField("SessaoValida").setBoolean(res, true);
            tipo.getField("Erro").setBoolean(res, mensagem != null);
            tipo.getField("MensagemErro").set(res, mensagem);
            return res;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Ficha ficha(String chassi) {
        return chassi == null ? null : fichas.get(chassi.trim().toUpperCase());
    }

    /** A customer by his DMS code (0: none; customers not yet in the DMS have 0). */
    private ServidorWS.Cliente fichaCliente(long idClienteDMS) {
        for (ServidorWS.Cliente c : ws.dados.Clientes) if (idClienteDMS != 0 && c.IdClienteDMS == idClienteDMS) return c;
        return null;
    }

    private static String fichaHoje() {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    /** dd/MM/yyyy as the JSON date of a DateTime column; "" or null as null. */
    private static String fichaDataJson(String data) {
        if (data == null || data.isEmpty()) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new SimpleDateFormat("dd/MM/yyyy").parse(data));
        } catch (ParseException e) {
            return null;
        }
    }

    private static String fichaPlaca(String placa) {
        return placa == null ? "" : placa.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    /** The first public photo's address, or null. */
    private String fichaCapa(Ficha f) {
        for (FichaFoto foto : f.Fotos) if (!foto.Privada && ws.arquivos.containsKey(foto.IdArquivo)) return ws.urlArquivo(ws.arquivos.get(foto.IdArquivo));
        return null;
    }

    /** Whose vehicles a customer sees: those he owns and those he drives. */
    private boolean fichaDoCliente(Ficha f, long idClienteDMS) {
        if (idClienteDMS == 0) return false;
        if (f.Cliente == idClienteDMS) return true;
        for (FichaCondutor c : f.Condutores) if (c.Cliente == idClienteDMS) return true;
        return false;
    }

    // BuscaFichaDMS: the sheets whose plate or chassis contains the text.
    private Object buscaFichaDMS(String corpo) {
        Geral.TBuscaFichaDMS req = ws.gson.fromJson(corpo, Geral.TBuscaFichaDMS.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TRetornoDados.class);
        String texto = fichaPlaca(req.PlacaChassi);
        if (texto.length() < 4) return fichaResposta(Geral.TRetornoDados.class, "Informe ao menos 4 dígitos para continuar.");
        Tabela t = new Tabela("ID_FICHA:Int64", "CHASSI:String", "PLACA:String", "DES_MODELO:String", "DES_COR:String", "ANO_FABRICACAO:Int32",
                "ANO_MODELO:Int32", "NOME_PROPRIETARIO:String");
        for (Ficha f : fichas.values())
            if (f.Chassi.contains(texto) || fichaPlaca(f.Placa).contains(texto)) {
                ServidorWS.Cliente dono = fichaCliente(f.Cliente);
                t.linha(f.IdFicha, f.Chassi, f.Placa, f.DesModelo, f.DesCor, f.AnoFabricacao, f.AnoModelo, dono == null ? null : dono.Nome);
            }
        return Tabela.retorno(ws.gson, t);
    }

    /**
     * BuscaDadosChassi: one sheet by chassis or plate, with its photos, owner, conductors and
     * previous owners; the periodic reviews (PeriodicosListar) are the check-in module's.
     */
    private Object buscaDadosChassi(Function<String, Object> periodicos, String corpo) {
        Geral.TBuscaDadosChassi req = ws.gson.fromJson(corpo, Geral.TBuscaDadosChassi.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaDadosChassiResultado.class);
        Ficha f = ficha(req.Chassi);
        if (f == null && !fichaPlaca(req.Placa).isEmpty())
            for (Ficha x : fichas.values()) if (fichaPlaca(x.Placa).equals(fichaPlaca(req.Placa))) f = x;
        Geral.TBuscaDadosChassiResultado res = fichaResposta(Geral.TBuscaDadosChassiResultado.class, null);
        if (f == null) {
            res.NaoLocalizado = true;
            if (!req.PermiteNaoLocalizado) {
                res.Erro = true;
                res.MensagemErro = FICHA_NAO_LOCALIZADA;
            }
            return res;
        }
        res.MostrarRevisoes = fichaSeed.MostrarRevisoes;
        Geral.TBuscaDadosChassiResultadoItem d = res.Dados;
        d.IdFicha = f.IdFicha;
        d.Cliente = f.Cliente;
        d.Empresa = f.IdEmpresa;
        d.AnoFabricacao = f.AnoFabricacao;
        d.AnoModelo = f.AnoModelo;
        d.KmAtual = fichaKm(f);
        d.Chassi = f.Chassi;
        d.Placa = f.Placa;
        d.Marca = f.Marca;
        d.NomeMarca = f.Marca;
        d.Renavam = f.Renavam;
        d.Modelo = f.Modelo;
        d.DesModelo = f.DesModelo;
        d.Cor = f.CodigoCor;
        d.DesCor = f.DesCor;
        d.Combustivel = f.Combustivel;
        d.DesCombustivel = f.DesCombustivel;
        d.TipoPintura = f.TipoPintura;
        d.TipoPinturaDescricao = f.TipoPinturaDescricao;
        d.TipoVeiculo = f.TipoVeiculo;
        d.TipoVeiculoDescricao = f.TipoVeiculoDescricao;
        d.DetalhamentoEngenharia = f.Engenharia;
        d.DetalhamentoEngenhariaDescricao = f.EngenhariaDescricao;
        d.DataVenda = f.DataVenda;
        d.DataAtualizacaoKm = f.DataAtualizacaoKm;
        d.NomeVendedor = f.NomeVendedor;
        d.MostrarChassi = fichaSeed.MostrarChassi;
        Date venda = fichaData(f.DataVenda);
        long meses = venda == null ? 0 : (new Date().getTime() - venda.getTime()) / (30L * 24 * 3600 * 1000);
        d.KmMedia = meses > 0 ? (int) (fichaKm(f) / meses) : 0;
        ServidorWS.Cliente dono = fichaCliente(f.Cliente);
        if (dono != null) {
            d.NomeProprietario = dono.Nome;
            d.CpfCnpjProprietario = dono.CPF;
        } else d.NomeProprietario = f.ProprietarioIndicado;
        List<Geral.TBuscaDadosChassiResultadoItemFoto> fotos = new ArrayList<>();
        for (FichaFoto foto : f.Fotos) {
            ServidorWS.Arquivo a = ws.arquivos.get(foto.IdArquivo);
            if (a == null) continue;
            Geral.TBuscaDadosChassiResultadoItemFoto item = new Geral.TBuscaDadosChassiResultadoItemFoto();
            item.IdArquivo = a.Id;
            item.Url = ws.urlArquivo(a);
            item.Caption = (foto.Legenda == null || foto.Legenda.isEmpty() ? "" : foto.Legenda + " · ") + (foto.Privada ? "Privada" : "Pública");
            item.DataFoto = foto.Data;
            fotos.add(item);
        }
        d.Fotos = fotos.toArray(new Geral.TBuscaDadosChassiResultadoItemFoto[0]);
        List<Geral.TCliente> clientes = new ArrayList<>();
        if (dono != null) clientes.add(fichaTCliente(dono, "P", false));
        for (FichaCondutor c : f.Condutores) {
            ServidorWS.Cliente cli = fichaCliente(c.Cliente);
            if (cli != null) clientes.add(fichaTCliente(cli, "U", c.Principal));
        }
        d.Clientes = clientes.toArray(new Geral.TCliente[0]);
        List<Geral.TBuscaDadosChassiResultadoProprietario> donos = new ArrayList<>();
        for (FichaProprietario p : f.ProprietariosAnteriores) {
            Geral.TBuscaDadosChassiResultadoProprietario item = new Geral.TBuscaDadosChassiResultadoProprietario();
            item.Cliente = p.Cliente;
            item.Nome = p.Nome;
            donos.add(item);
        }
        if (d.NomeProprietario != null && !d.NomeProprietario.isEmpty()) {
            Geral.TBuscaDadosChassiResultadoProprietario atual = new Geral.TBuscaDadosChassiResultadoProprietario();
            atual.Cliente = f.Cliente;
            atual.Nome = d.NomeProprietario;
            atual.ProprietarioAtual = true;
            donos.add(atual);
        }
        d.Proprietarios = donos.toArray(new Geral.TBuscaDadosChassiResultadoProprietario[0]);
        if (req.PeriodicosListar && periodicos != null) {
            Object p = periodicos.apply(corpo);
            if (p instanceof Geral.TBuscaDadosChassiResultado && !((Geral.TBuscaDadosChassiResultado) p).Erro) res.Periodicos = ((Geral.TBuscaDadosChassiResultado) p).Periodicos;
        }
        return res;
    }

    private static Date fichaData(String ddMMyyyy) {
        try {
            return ddMMyyyy == null || ddMMyyyy.isEmpty() ? null : new SimpleDateFormat("dd/MM/yyyy").parse(ddMMyyyy);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A customer as the sheet lists him: origem "P" owner, "U" conductor. */
    private static Geral.TCliente fichaTCliente(ServidorWS.Cliente c, String origem, boolean principal) {
        Geral.TCliente t = new Geral.TCliente();
        t.IdCliente = c.IdCliente;
        t.IdUsuario = c.IdClienteUsuario;
        t.CodigoCliente = c.IdClienteDMS;
        t.Nome = c.Nome;
        t.TelCelular = c.Celular;
        t.EnderecoEmail = c.Email;
        t.Origem = origem;
        t.Principal = principal;
        return t;
    }

    /**
     * AtualizaFichaVeiculo: "I" includes a sheet (new chassis, owner ClienteProprietario, store
     * Empresa/Revenda), "A" changes its data, "P" the plate, "R" the Renavam, "V" marks it sold
     * (the owner becomes a previous one and the conductors leave).
     */
    private Geral.TResposta atualizaFichaVeiculo(String corpo) {
        Geral.TAtualizaFichaVeiculo req = ws.gson.fromJson(corpo, Geral.TAtualizaFichaVeiculo.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TResposta.class);
        String op = req.Operacao == null ? "" : req.Operacao;
        Ficha f = ficha(req.Chassi);
        if (op.equals("I")) {
            String chassi = req.Chassi == null ? "" : req.Chassi.trim().toUpperCase();
            if (!chassi.matches("[A-HJ-NPR-Z0-9]{17}")) return fichaResposta(Geral.TResposta.class, "Chassi inválido: informe os 17 caracteres.");
            if (f != null) return fichaResposta(Geral.TResposta.class, "Já existe uma ficha para o chassi " + chassi + ".");
            if (fichaCliente(req.ClienteProprietario) == null) return fichaResposta(Geral.TResposta.class, "Cliente " + req.ClienteProprietario + " não encontrado.");
            ServidorWS.Empresa loja = null;
            for (ServidorWS.Empresa e : ws.dados.Empresas) if (e.EmpresaDMS == req.Empresa && e.RevendaDMS == req.Revenda) loja = e;
            f = new Ficha();
            f.Chassi = chassi;
            f.IdFicha = ws.novoId();
            f.Cliente = req.ClienteProprietario;
            f.IdEmpresa = loja == null ? 0 : loja.IdEmpresa;
            f.Marca = ws.usuario(req.SessionId).Marca;
            String erro = fichaDados(f, req);
            if (erro != null) return fichaResposta(Geral.TResposta.class, erro);
            fichas.put(chassi, f);
            return fichaResposta(Geral.TResposta.class, null);
        }
        if (f == null) return null;
        String erro;
        switch (op) {
            case "A":
                erro = fichaDados(f, req);
                break;
            case "P":
                erro = fichaNovaPlaca(f, req.Placa);
                if (erro == null) f.Placa = fichaPlaca(req.Placa);
                break;
            case "R":
                erro = req.Renavam == null || !req.Renavam.trim().matches("\\d{9,11}") ? "Renavam inválido: " + req.Renavam : null;
                if (erro == null) f.Renavam = req.Renavam.trim();
                break;
            case "V":
                ServidorWS.Cliente dono = fichaCliente(f.Cliente);
                erro = dono == null ? "O veículo não tem proprietário." : null;
                if (erro == null) {
                    FichaProprietario p = new FichaProprietario();
                    p.Cliente = f.Cliente;
                    p.Nome = dono.Nome;
                    p.Data = fichaHoje();
                    f.ProprietariosAnteriores.add(p);
                    f.Cliente = 0;
                    f.ProprietarioIndicado = null;
                    f.Condutores.clear();
                }
                break;
            default:
                erro = "Operação desconhecida: " + op;
        }
        return fichaResposta(Geral.TResposta.class, erro);
    }

    private String fichaNovaPlaca(Ficha f, String placa) {
        String p = fichaPlaca(placa);
        if (!p.matches("[A-Z]{3}[0-9][A-Z0-9][0-9]{2}")) return "Placa inválida: " + placa;
        for (Ficha x : fichas.values()) if (x != f && p.equals(fichaPlaca(x.Placa))) return "A placa " + p + " já pertence ao chassi " + x.Chassi + ".";
        return null;
    }

    /** The record's data of "I" and "A" (model and years required; plate, Renavam and first sale checked when given), or why not. */
    private String fichaDados(Ficha f, Geral.TAtualizaFichaVeiculo req) {
        if (req.Modelo == null || req.Modelo.trim().isEmpty()) return "Informe o modelo do veículo.";
        int ano = java.time.Year.now().getValue();
        if (req.AnoFabricacao < 1950 || req.AnoFabricacao > ano || req.AnoModelo < req.AnoFabricacao || req.AnoModelo > req.AnoFabricacao + 1)
            return "Ano de fabricação/modelo inválido: " + req.AnoFabricacao + "/" + req.AnoModelo + ".";
        if (!fichaPlaca(req.Placa).isEmpty() && fichaNovaPlaca(f, req.Placa) != null) return fichaNovaPlaca(f, req.Placa);
        if (req.Renavam != null && !req.Renavam.trim().isEmpty() && !req.Renavam.trim().matches("\\d{9,11}")) return "Renavam inválido: " + req.Renavam;
        if (req.Data1Venda != null && !req.Data1Venda.trim().isEmpty() && (!req.Data1Venda.trim().matches("\\d{2}/\\d{2}/\\d{4}") || fichaData(req.Data1Venda.trim()) == null))
            return "Data da primeira venda inválida: " + req.Data1Venda;
        f.Modelo = f.DesModelo = req.Modelo.trim();
        f.AnoFabricacao = req.AnoFabricacao;
        f.AnoModelo = req.AnoModelo;
        f.Placa = fichaPlaca(req.Placa);
        f.Renavam = req.Renavam == null ? "" : req.Renavam.trim();
        f.CodigoCor = f.DesCor = fichaTexto(req.Cor);
        f.Combustivel = f.DesCombustivel = fichaTexto(req.Combustivel);
        f.TipoPintura = f.TipoPinturaDescricao = fichaTexto(req.TipoPintura);
        f.TipoVeiculo = f.TipoVeiculoDescricao = fichaTexto(req.TipoVeiculo);
        f.Engenharia = f.EngenhariaDescricao = fichaTexto(req.Engenharia);
        f.DataVenda = fichaTexto(req.Data1Venda);
        return null;
    }

    private static String fichaTexto(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * CalculaPeriodicosDMS is the check-in module's (its plans): a km update (KmAtual) from the
     * sheet is checked here and, once the plan took it, kept with its date; a sheet included here
     * (no shared vehicle) has no plan.
     */
    private Object calculaPeriodicosDMS(Function<String, Object> plano, String corpo) {
        Geral.TCalculaPeriodicosDMS req = ws.gson.fromJson(corpo, Geral.TCalculaPeriodicosDMS.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TCalculaPeriodicosDMSResultado.class);
        Ficha f = ficha(req.Chassi);
        if (f != null && req.KmAtual > 0 && req.KmAtual < fichaKm(f))
            return fichaResposta(Geral.TCalculaPeriodicosDMSResultado.class, "A quilometragem informada (" + req.KmAtual + " km) é menor que a atual (" + fichaKm(f) + " km).");
        Geral.TCalculaPeriodicosDMSResultado res;
        if (f == null || f.veiculo != null) {
            if (plano == null) return fichaResposta(Geral.TCalculaPeriodicosDMSResultado.class, "Plano de revisões indisponível.");
            Object r = plano.apply(corpo);
            if (!(r instanceof Geral.TCalculaPeriodicosDMSResultado) || ((Geral.TCalculaPeriodicosDMSResultado) r).Erro) return r;
            res = (Geral.TCalculaPeriodicosDMSResultado) r;
        } else {
            res = fichaResposta(Geral.TCalculaPeriodicosDMSResultado.class, null);
            res.DataTable = Tabela.conjunto(ws.gson, new Tabela("KILOMETRAGEM:Int32", "MESES:Int32", "DESCRICAO:String", "STATUS:String", "DES_STATUS:String", "LOADING:String"));
        }
        if (f != null && req.KmAtual > 0 && !req.ApenasConsulta) {
            f.Km = req.KmAtual;
            f.DataAtualizacaoKm = fichaHoje();
        }
        return res;
    }

    /** The km of a sheet; the check-in module also raises the shared vehicle's (check-ins, bookings). */
    private static int fichaKm(Ficha f) {
        return f.veiculo == null ? f.Km : Math.max(f.Km, f.veiculo.Km);
    }

    /** OperacaoFichaFoto: "I" adds stored files, "E" removes, "O" orders (the first is the cover), "PUB"/"PRI" publish or hide. */
    private Geral.TResposta operacaoFichaFoto(String corpo) {
        Geral.TOperacaoFichaFoto req = ws.gson.fromJson(corpo, Geral.TOperacaoFichaFoto.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TResposta.class);
        Ficha f = null;
        for (Ficha x : fichas.values()) if (x.IdFicha == req.IdFicha) f = x;
        if (f == null) return fichaResposta(Geral.TResposta.class, "Ficha " + req.IdFicha + " não encontrada.");
        long[] ids = req.ListaIdArquivo == null ? new long[0] : req.ListaIdArquivo;
        if (ids.length == 0) return fichaResposta(Geral.TResposta.class, "Nenhuma foto informada.");
        Map<Long, FichaFoto> atuais = new LinkedHashMap<>();
        for (FichaFoto foto : f.Fotos) atuais.put(foto.IdArquivo, foto);
        String op = req.Operacao == null ? "" : req.Operacao;
        if (op.equals("I")) {
            for (long id : ids) if (!ws.arquivos.containsKey(id)) return fichaResposta(Geral.TResposta.class, "Arquivo " + id + " não encontrado.");
            for (long id : ids)
                if (!atuais.containsKey(id)) {
                    FichaFoto foto = new FichaFoto();
                    foto.IdArquivo = id;
                    foto.Privada = req.ImagemPrivada;
                    foto.Data = fichaHoje();
                    f.Fotos.add(foto);
                }
            return fichaResposta(Geral.TResposta.class, null);
        }
        for (long id : ids) if (!atuais.containsKey(id)) return fichaResposta(Geral.TResposta.class, "A foto " + id + " não é desta ficha.");
        switch (op) {
            case "E":
                for (long id : ids) f.Fotos.remove(atuais.get(id));
                break;
            case "O":
                if (ids.length != atuais.size()) return fichaResposta(Geral.TResposta.class, "A ordem deve trazer todas as fotos da ficha.");
                f.Fotos.clear();
                for (long id : ids) f.Fotos.add(atuais.get(id));
                break;
            case "PUB":
            case "PRI":
                for (long id : ids) atuais.get(id).Privada = op.equals("PRI");
                break;
            default:
                return fichaResposta(Geral.TResposta.class, "Operação desconhecida: " + op);
        }
        return fichaResposta(Geral.TResposta.class, null);
    }

    /**
     * IncluiSocioCondutor is the workshop module's (the conductors of its services): a change it
     * accepts is made on the sheet too; without that module the sheet answers alone.
     */
    private Object fichaCondutor(Function<String, Object> oficina, String corpo) {
        if (oficina == null) {
            Object res = incluiSocioCondutor(corpo);
            return res != null ? res : fichaResposta(Geral.TIncluiSocioCondutorResultado.class, FICHA_NAO_LOCALIZADA);
        }
        Object res = oficina.apply(corpo);
        if (res instanceof Geral.TIncluiSocioCondutorResultado && !((Geral.TIncluiSocioCondutorResultado) res).Erro) incluiSocioCondutor(corpo);
        return res;
    }

    /**
     * A sheet's conductors (Tipo "C"): "I" links the customer ClienteVinculado (or, already
     * linked, changes whether he is the main one), "E" unlinks him; the owner is no conductor and
     * there is one main conductor at most. Null for a chassis without a sheet.
     */
    private Geral.TIncluiSocioCondutorResultado incluiSocioCondutor(String corpo) {
        Geral.TIncluiSocioCondutor req = ws.gson.fromJson(corpo, Geral.TIncluiSocioCondutor.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TIncluiSocioCondutorResultado.class);
        Ficha f = ficha(req.Chassi);
        if (f == null) return null;
        Class<Geral.TIncluiSocioCondutorResultado> tipo = Geral.TIncluiSocioCondutorResultado.class;
        if (!"C".equals(req.Tipo)) return fichaResposta(tipo, "Tipo de vínculo desconhecido: " + req.Tipo);
        long cliente = req.ClienteVinculado != 0 ? req.ClienteVinculado : req.Cliente;
        FichaCondutor atual = null;
        for (FichaCondutor c : f.Condutores) if (c.Cliente == cliente) atual = c;
        if ("E".equals(req.Operacao)) {
            if (atual == null) return fichaResposta(tipo, "O cliente " + cliente + " não é condutor deste veículo.");
            f.Condutores.remove(atual);
            Geral.TIncluiSocioCondutorResultado res = fichaResposta(tipo, null);
            // A customer who unlinks himself no longer sees the vehicle.
            res.FecharTela = req.Cliente > 0 && req.Cliente == cliente;
            return res;
        }
        if (!"I".equals(req.Operacao)) return fichaResposta(tipo, "Operação desconhecida: " + req.Operacao);
        if (fichaCliente(cliente) == null) return fichaResposta(tipo, "Cliente " + cliente + " não encontrado.");
        if (cliente == f.Cliente) return fichaResposta(tipo, fichaCliente(cliente).Nome + " é o proprietário do veículo.");
        if (atual == null) {
            atual = new FichaCondutor();
            atual.Chassi = f.Chassi;
            atual.Cliente = cliente;
            f.Condutores.add(0, atual);
        }
        if (req.Principal) for (FichaCondutor c : f.Condutores) c.Principal = false;
        atual.Principal = req.Principal;
        return fichaResposta(tipo, null);
    }

    /** ExcluiVeiculo: the customer gives the vehicle up (he owns or drives it), optionally naming the new owner. */
    private Geral.TResposta excluiVeiculo(String corpo) {
        Geral.TExcluiVeiculo req = ws.gson.fromJson(corpo, Geral.TExcluiVeiculo.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TResposta.class);
        Ficha f = ficha(req.Chassi);
        if (f == null) return null;
        if (!fichaDoCliente(f, req.IdClienteDMS)) return fichaResposta(Geral.TResposta.class, "O veículo não pertence a este cliente.");
        boolean comTelefone = req.TelefoneProprietario != null && !req.TelefoneProprietario.trim().isEmpty();
        boolean comNome = req.NomeProprietario != null && !req.NomeProprietario.trim().isEmpty();
        if (comTelefone && !comNome) return fichaResposta(Geral.TResposta.class, "Preencha o nome do proprietário para continuar.");
        f.Condutores.removeIf(c -> c.Cliente == req.IdClienteDMS);
        if (f.Cliente == req.IdClienteDMS) {
            FichaProprietario p = new FichaProprietario();
            p.Cliente = f.Cliente;
            p.Nome = fichaCliente(f.Cliente).Nome;
            p.Data = fichaHoje();
            f.ProprietariosAnteriores.add(p);
            f.Cliente = 0;
            f.Condutores.clear();
            f.ProprietarioIndicado = comNome ? req.NomeProprietario.trim() + (comTelefone ? " " + req.TelefoneProprietario.trim() : "") : null;
        }
        return fichaResposta(Geral.TResposta.class, null);
    }

    /**
     * BuscaVeiculosDMS: a customer's list of vehicles is the workshop module's; this module answers
     * the history (BuscaHistorico), or a vehicle asked by chassis alone: the sheets of the customer
     * (owned or driven) or the one chassis, and a second table with their service orders, newest
     * first (FiltroTiposServicoOs: the order types, comma separated, "" for all).
     */
    private Object buscaVeiculosDMS(Function<String, Object> oficina, String corpo) {
        Geral.TBuscaVeiculosDMS req = ws.gson.fromJson(corpo, Geral.TBuscaVeiculosDMS.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaVeiculosDMSResultado.class);
        if (oficina != null && !req.BuscaHistorico && req.IdClienteDMS != 0) return fichaAjustaLista(oficina.apply(corpo), req.IdClienteDMS);
        String chassi = req.Chassi == null ? "" : req.Chassi.trim().toUpperCase();
        if (req.IdClienteDMS == 0 && chassi.isEmpty()) return fichaResposta(Geral.TBuscaVeiculosDMSResultado.class, "Informe o cliente ou o chassi.");
        Tabela veiculos = new Tabela("ID_FICHA:Int64", "CHASSI:String", "PLACA:String", "MARCA:String", "DES_MODELO:String", "DES_COR:String",
                "ANO_VEICULO:String", "KM_ATUAL:Int32", "DTA_PREVISTA:DateTime", "ID_ARQUIVO:Int64", "ARQUIVO_URL:String", "CLIENTE:Int64");
        Tabela ordens = new Tabela("CHASSI:String", "PLACA:String", "DES_MODELO:String", "NRO_OS:Int32", "EMPRESA:Int32", "REVENDA:Int32",
                "NOME_EMPRESA:String", "TIPO_OS:String", "DES_TIPO_OS:String", "DTA_EMISSAO:DateTime", "DTA_ENCERRAMENTO:DateTime", "KM:Int32",
                "SITUACAO_OS:String", "DES_SITUACAO_OS:String", "NOME_CONSULTOR:String", "SERVICOS:String", "VALOR_TOTAL:Double");
        List<String> tipos = req.FiltroTiposServicoOs == null || req.FiltroTiposServicoOs.trim().isEmpty() ? null : Arrays.asList(req.FiltroTiposServicoOs.split(","));
        List<FichaOrdem> lista = new ArrayList<>();
        Map<FichaOrdem, Ficha> daFicha = new HashMap<>();
        for (Ficha f : fichas.values()) {
            if (!chassi.isEmpty() && !f.Chassi.equals(chassi)) continue;
            if (req.IdClienteDMS != 0 && !fichaDoCliente(f, req.IdClienteDMS)) continue;
            FichaFoto capa = null;
            for (FichaFoto foto : f.Fotos) if (capa == null && !foto.Privada) capa = foto;
            veiculos.linha(f.IdFicha, f.Chassi, f.Placa, f.Marca, f.DesModelo, f.DesCor, f.AnoFabricacao + "/" + f.AnoModelo, fichaKm(f), null,
                    capa == null ? 0 : capa.IdArquivo, fichaCapa(f), f.Cliente);
            for (FichaOrdem o : f.Ordens)
                if (tipos == null || tipos.contains(o.Tipo)) {
                    lista.add(o);
                    daFicha.put(o, f);
                }
        }
        lista.sort(Comparator.comparing((FichaOrdem o) -> fichaData(o.Emissao)).reversed());
        for (FichaOrdem o : lista) {
            Ficha f = daFicha.get(o);
            String loja = null;
            for (ServidorWS.Empresa e : ws.dados.Empresas) if (e.EmpresaDMS == o.Empresa && e.RevendaDMS == o.Revenda) loja = e.Nome;
            String desTipo = "R".equals(o.Tipo) ? "Revisão" : "G".equals(o.Tipo) ? "Garantia" : "Manutenção";
            ordens.linha(f.Chassi, f.Placa, f.DesModelo, o.NroOS, o.Empresa, o.Revenda, loja, o.Tipo, desTipo, fichaDataJson(o.Emissao),
                    fichaDataJson(o.Encerramento), o.Km, o.Situacao, "9".equals(o.Situacao) ? "Encerrada" : "Em andamento", o.Consultor,
                    String.join("\n", o.Servicos), o.Valor);
        }
        Geral.TBuscaVeiculosDMSResultado res = fichaResposta(Geral.TBuscaVeiculosDMSResultado.class, null);
        res.KmObrigatoriaAgendamento = fichaSeed.KmObrigatoriaAgendamento;
        res.DataTable = req.BuscaHistorico ? Tabela.conjunto(ws.gson, veiculos, ordens) : Tabela.conjunto(ws.gson, veiculos);
        return res;
    }

    /**
     * The workshop module's list of a customer's vehicles with what the sheets changed: a vehicle
     * included here is added, one sold or given up here is left out.
     */
    private Object fichaAjustaLista(Object resposta, long idClienteDMS) {
        if (!(resposta instanceof Geral.TBuscaVeiculosDMSResultado)) return resposta;
        Geral.TBuscaVeiculosDMSResultado res = (Geral.TBuscaVeiculosDMSResultado) resposta;
        if (res.Erro || res.DataTable == null || res.DataTable.GrupoCampos == null || res.DataTable.GrupoCampos.length == 0) return res;
        Geral.TColuna[] colunas = res.DataTable.GrupoCampos[0].Colunas;
        int iChassi = -1;
        for (int i = 0; i < colunas.length; i++) if ("CHASSI".equals(colunas[i].Nome)) iChassi = i;
        if (iChassi < 0) return res;
        JsonArray linhas = new JsonArray();
        for (JsonElement linha : JsonParser.parseString(res.DataTable.ListaDados[0]).getAsJsonArray()) {
            Ficha f = ficha(linha.getAsJsonArray().get(iChassi).getAsString());
            if (f == null || f.Cliente == idClienteDMS) linhas.add(linha);
        }
        for (Ficha f : fichas.values())
            if (f.veiculo == null && f.Cliente == idClienteDMS) {
                JsonArray linha = new JsonArray();
                for (Geral.TColuna c : colunas) linha.add(ws.gson.toJsonTree(fichaColuna(f, c.Nome)));
                linhas.add(linha);
            }
        res.DataTable.ListaDados[0] = linhas.toString();
        return res;
    }

    /** A sheet's value for a column of the vehicle lists (null for one it has no value for). */
    private Object fichaColuna(Ficha f, String coluna) {
        switch (coluna) {
            case "ID_FICHA": return f.IdFicha;
            case "CHASSI": return f.Chassi;
            case "PLACA": return f.Placa;
            case "MARCA": return f.Marca;
            case "DES_MODELO": return f.DesModelo;
            case "COR":
            case "DES_COR": return f.DesCor;
            case "ANO_VEICULO": return f.AnoFabricacao + "/" + f.AnoModelo;
            case "KM_ATUAL": return fichaKm(f);
            case "RENAVAM": return f.Renavam;
            case "ARQUIVO_URL": return fichaCapa(f);
            case "CLIENTE": return f.Cliente;
            default: return null;
        }
    }

    /**
     * BuscaCheckin: the finished checklists and estimates of a sheet (IdFicha) or of every vehicle
     * of a customer (Cliente), newest first; Tipos "C" checklists, "O" estimates ("" both); Status "E" (sent) or "".
     */
    private Object buscaCheckin(String corpo) {
        Geral.TBuscaCheckin req = ws.gson.fromJson(corpo, Geral.TBuscaCheckin.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TRetornoDados.class);
        String tipos = req.Tipos == null ? "" : req.Tipos;
        // The sheet keeps only sent (finished) check-ins: status "E".
        boolean enviados = req.Status == null || req.Status.isEmpty() || req.Status.contains("E");
        List<FichaChecklist> lista = new ArrayList<>();
        for (Ficha f : fichas.values())
            if (enviados && (req.IdFicha > 0 ? f.IdFicha == req.IdFicha : req.Cliente > 0 && fichaDoCliente(f, req.Cliente)))
                for (FichaChecklist c : f.Checklists) if (tipos.isEmpty() || tipos.contains(c.Orcamento ? "O" : "C")) lista.add(c);
        lista.sort(Comparator.comparing((FichaChecklist c) -> fichaData(c.Conclusao)).reversed());
        Tabela t = new Tabela("ID:Int64", "ORCAMENTO:Boolean", "DTA_CONCLUSAO:DateTime", "KM_ATUAL:Int32", "NOME_USUARIO:String");
        for (FichaChecklist c : lista) t.linha(c.Id, c.Orcamento, fichaDataJson(c.Conclusao), c.Km, c.Usuario);
        return Tabela.retorno(ws.gson, t);
    }

    // ---------------------------------------------------------------- correio
    // The notifications inbox, contents, coupons, loyalty clubs and the customer accounts of the
    // sign-in popups, seeded by dados_correio.json (see its _comentario).

    private static final String FORMATO_CORREIO = "dd/MM/yyyy HH:mm:ss";
    private static final String FORMATO_TABELA_CORREIO = "yyyy-MM-dd'T'HH:mm:ss";

    static class SeedCorreio {
        int IdEmpresaGrupoApp;
        StatusAppCorreio StatusApp = new StatusAppCorreio();
        List<Geral.TGenericoCodigoDescricao> Categorias = new ArrayList<>();
        PoliticaCorreio Politica = new PoliticaCorreio();
        List<MensagemCorreio> Mensagens = new ArrayList<>();
        List<ConteudoCorreio> Conteudos = new ArrayList<>();
        List<CupomCorreio> Cupons = new ArrayList<>();
        List<FidelidadeCorreio> Fidelidades = new ArrayList<>();
    }

    static class StatusAppCorreio {
        int VersaoMinima;
        boolean PermiteSemCadastro, SolicitaCategoria;
        String MensagemAtualizacao;
    }

    static class PoliticaCorreio {
        int Id;
        String Descricao;
    }

    static class MensagemCorreio {
        long Id, IdUsuario, IdUsuarioOrigem, IdConteudo;
        String Tipo, Assunto, Mensagem, NomeUsuarioOrigem, Data, Cor, CodigoRelacionado, Chassi, Km, DtaRecebimento, DtaLeitura;
        boolean Lida;
        transient ServidorWS.Arquivo imagem;
    }

    static class ConteudoCorreio {
        long Id;
        int Tipo, TipoDepartamento;
        String Descricao, Codigo, Grupo, TipoInteratividade, NomeBotao, Link, Marca, NomeMarca, Data, Cor;
        List<String> Texto = new ArrayList<>();
        transient ServidorWS.Arquivo pagina;
    }

    static class CupomCorreio {
        int Id, IdFidelidade;
        long IdConteudo;
        String Codigo, Descricao, Validade, CaptionBotao, CaptionPrompt, CaptionConfirmacao;
        /** The users who already used it. */
        transient List<Long> usos = new ArrayList<>();
    }

    static class FidelidadeCorreio {
        int Id, ValidadeDias;
        long IdConteudoBeneficios;
        String Descricao, Cor;
        transient ServidorWS.Arquivo cartao;
    }

    /** The request of VerificarEmail and CadastroConcluido: only the session. */
    static class SessaoCorreio {
        String SessionId;
        long IdUsuario;
    }

    /** A customer account made by IncluiUsuario (its login is the ServidorWS.Usuario of the same id). */
    static class ContaCorreio {
        long IdUsuario;
        int IdCategoria, IdEmpresaPreferencia, VerificacoesEnviadas;
        String Nome, Email, Celular, CPF, DataNascimento;
        boolean Anonimo, EmailVerificado, CadastroConcluido;
    }

    private SeedCorreio correio;
    private final List<ContaCorreio> contas = new ArrayList<>();
    /** Loyalty club members: user id to (club id to the day joined). */
    private final Map<Long, Map<Integer, Date>> socios = new HashMap<>();
    /** The privacy policy each user approved. */
    private final Map<Long, Integer> politicasAceitas = new HashMap<>();
    /** Password reset links asked for, by login. */
    private final Map<String, Integer> pedidosSenha = new HashMap<>();

    private void iniciaCorreio() {
        correio = ws.carrega("dados_correio.json", SeedCorreio.class);
        for (MensagemCorreio m : correio.Mensagens) {
            String[] p = m.Data.split(" ");
            m.Data = ServidorWS.data(p[0]) + " " + (p.length > 1 ? p[1] : "00:00") + ":00";
            if (m.Lida) m.DtaLeitura = m.DtaRecebimento = m.Data;
            if (m.Cor != null) m.imagem = arquivoCorreio("mensagem_" + m.Id + ".png", "image/png", Base64.getDecoder().decode(ServidorWS.foto(m.Cor)));
        }
        for (ConteudoCorreio c : correio.Conteudos) {
            c.Data = ServidorWS.data(c.Data);
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
                    .append(c.Descricao).append("</title></head><body style=\"font-family:sans-serif;margin:0\"><div style=\"background:")
                    .append(c.Cor).append(";color:#fff;padding:32px 16px\"><h1>").append(c.Descricao).append("</h1></div>");
            for (String t : c.Texto) html.append("<p style=\"padding:0 16px\">").append(t).append("</p>");
            c.pagina = arquivoCorreio("conteudo_" + c.Id + ".html", "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        for (CupomCorreio c : correio.Cupons) c.Validade = ServidorWS.data(c.Validade);
        for (FidelidadeCorreio f : correio.Fidelidades)
            f.cartao = arquivoCorreio("cartao_" + f.Id + ".png", "image/png", Base64.getDecoder().decode(ServidorWS.foto(f.Cor)));
    }

    /** A file the stand-in serves (a message's picture, a content's page, a club's card). */
    private ServidorWS.Arquivo arquivoCorreio(String nome, String tipo, byte[] bytes) {
        ServidorWS.Arquivo a = new ServidorWS.Arquivo();
        a.Id = ws.novoId();
        a.Nome = nome;
        a.MimeType = tipo;
        a.Bytes = bytes;
        ws.arquivos.put(a.Id, a);
        return a;
    }

    private static <T> T erroCorreio(T res, String mensagem) {
        try {
            res.getClass().getField("Erro").setBoolean(res, true);
            res.getClass().getField("MensagemErro").set(res, mensagem);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return res;
    }

    private static String agoraCorreio() {
        return new SimpleDateFormat(FORMATO_CORREIO).format(new Date());
    }

    private static Date dataCorreio(String texto) {
        try {
            return new SimpleDateFormat(texto.length() > 10 ? FORMATO_CORREIO : "dd/MM/yyyy").parse(texto);
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private int grupoCorreio(int idEmpresaGrupo) {
        return idEmpresaGrupo > 0 ? idEmpresaGrupo : correio.IdEmpresaGrupoApp;
    }

    private ContaCorreio conta(long idUsuario) {
        for (ContaCorreio c : contas) if (c.IdUsuario == idUsuario) return c;
        return null;
    }

    private ConteudoCorreio conteudoCorreio(long id) {
        for (ConteudoCorreio c : correio.Conteudos) if (c.Id == id) return c;
        return null;
    }

    private Geral.TBuscaConteudoResultado dadosConteudo(ConteudoCorreio c) {
        Geral.TBuscaConteudoResultado r = new Geral.TBuscaConteudoResultado();
        r.SessaoValida = true;
        r.Id = c.Id;
        r.Codigo = c.Codigo;
        r.Descricao = c.Descricao;
        r.Grupo = c.Grupo;
        r.Link = c.Link;
        r.Marca = c.Marca;
        r.NomeMarca = c.NomeMarca;
        r.NomeBotao = c.NomeBotao;
        r.DataCriacao = c.Data;
        r.Tipo = c.Tipo;
        r.TipoDepartamento = c.TipoDepartamento;
        r.TipoInteratividade = Geral.TTipoInteratividade.valueOf(c.TipoInteratividade).ordinal();
        r.UrlConteudo = ws.urlArquivo(c.pagina);
        r.Itens = new Geral.TBuscaConteudoResultadoItem[0];
        return r;
    }

    private Geral.TBuscaMensagemResultado mensagem(MensagemCorreio m) {
        Geral.TBuscaMensagemResultado r = new Geral.TBuscaMensagemResultado();
        r.SessaoValida = true;
        r.Id = m.Id;
        r.MensagemTipo = Geral.TOrigemNotificacao.valueOf(m.Tipo).ordinal();
        r.Assunto = m.Assunto;
        r.Mensagem = m.Mensagem;
        r.NomeUsuarioOrigem = m.NomeUsuarioOrigem;
        r.IdUsuarioOrigem = m.IdUsuarioOrigem;
        r.DtaHora = m.Data;
        r.DtaRecebimento = m.DtaRecebimento;
        r.DtaLeitura = m.DtaLeitura;
        r.UrlImagem = m.imagem == null ? null : ws.urlArquivo(m.imagem);
        r.CodigoRelacionado = m.CodigoRelacionado;
        r.Chassi = m.Chassi;
        r.Km = m.Km;
        r.IdConteudo = m.IdConteudo;
        ConteudoCorreio c = conteudoCorreio(m.IdConteudo);
        if (c != null) r.DadosConteudo = dadosConteudo(c);
        return r;
    }

    /** The user's messages not read yet: the home's alert badge. */
    int naoLidas(long idUsuario) {
        int n = 0;
        for (MensagemCorreio m : correio.Mensagens) if (m.IdUsuario == idUsuario && m.DtaLeitura == null) n++;
        return n;
    }

    private MensagemCorreio mensagemDe(long idUsuario, long id) {
        for (MensagemCorreio m : correio.Mensagens) if (m.IdUsuario == idUsuario && m.Id == id) return m;
        return null;
    }

    /** The user's inbox, newest first, after deleting one message (IdMensagemExcluir) or all (ApagarTodas). */
    private Object buscaCorreio(String corpo) {
        Geral.TBuscaCorreio req = ws.gson.fromJson(corpo, Geral.TBuscaCorreio.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaCorreioResultado.class);
        Geral.TBuscaCorreioResultado res = new Geral.TBuscaCorreioResultado();
        res.SessaoValida = true;
        if (req.IdMensagemExcluir > 0) {
            MensagemCorreio m = mensagemDe(u.IdUsuario, req.IdMensagemExcluir);
            if (m == null) return erroCorreio(res, "Mensagem " + req.IdMensagemExcluir + " não encontrada.");
            correio.Mensagens.remove(m);
        }
        if (req.ApagarTodas) correio.Mensagens.removeIf(m -> m.IdUsuario == u.IdUsuario);
        List<MensagemCorreio> lista = new ArrayList<>();
        for (MensagemCorreio m : correio.Mensagens) {
            if (m.IdUsuario != u.IdUsuario) continue;
            if (m.DtaRecebimento == null) m.DtaRecebimento = agoraCorreio();
            lista.add(m);
        }
        lista.sort((a, b) -> dataCorreio(b.Data).compareTo(dataCorreio(a.Data)));
        res.Itens = new Geral.TBuscaMensagemResultado[lista.size()];
        for (int i = 0; i < lista.size(); i++) res.Itens[i] = mensagem(lista.get(i));
        return res;
    }

    /** One message of the user's inbox, marked read. */
    private Object buscaMensagem(String corpo) {
        Geral.TBuscaMensagem req = ws.gson.fromJson(corpo, Geral.TBuscaMensagem.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaMensagemResultado.class);
        MensagemCorreio m = mensagemDe(u.IdUsuario, req.IdMensagem);
        if (m == null) return erroCorreio(new Geral.TBuscaMensagemResultado(), "Mensagem não encontrada. Ela pode ter sido excluída.");
        if (m.DtaLeitura == null) m.DtaLeitura = agoraCorreio();
        if (m.DtaRecebimento == null) m.DtaRecebimento = m.DtaLeitura;
        return mensagem(m);
    }

    private Object excluiMensagem(String corpo) {
        Geral.TExcluiMensagem req = ws.gson.fromJson(corpo, Geral.TExcluiMensagem.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TResposta.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        MensagemCorreio m = mensagemDe(u.IdUsuario, req.IdMensagem);
        if (m == null) return erroCorreio(res, "Mensagem " + req.IdMensagem + " não encontrada.");
        correio.Mensagens.remove(m);
        return res;
    }

    private Object buscaConteudo(String corpo) {
        Geral.TBuscaConteudo req = ws.gson.fromJson(corpo, Geral.TBuscaConteudo.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TBuscaConteudoResultado.class);
        ConteudoCorreio c = conteudoCorreio(req.IdConteudo);
        if (c == null) return erroCorreio(new Geral.TBuscaConteudoResultado(), "Conteúdo " + req.IdConteudo + " não encontrado.");
        return dadosConteudo(c);
    }

    /** "B" looks a coupon up by its code, "I" has the user use it (once), joining its club. */
    private Object operacaoCupom(String corpo) {
        Geral.TOperacaoCupom req = ws.gson.fromJson(corpo, Geral.TOperacaoCupom.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TOperacaoCupomResultado.class);
        Geral.TOperacaoCupomResultado res = new Geral.TOperacaoCupomResultado();
        res.SessaoValida = true;
        CupomCorreio cupom = null;
        for (CupomCorreio c : correio.Cupons)
            if ("B".equals(req.Operacao) ? req.CodigoCupom != null && c.Codigo.equalsIgnoreCase(req.CodigoCupom.trim()) : c.Id == req.IdCupom) cupom = c;
        if (!"B".equals(req.Operacao) && !"I".equals(req.Operacao)) return erroCorreio(res, "Operação " + req.Operacao + " desconhecida.");
        if (cupom == null) return erroCorreio(res, "Cupom não encontrado. Confira o código informado.");
        if (dataCorreio(cupom.Validade).before(dataCorreio(ServidorWS.data("HOJE")))) return erroCorreio(res, "Cupom expirado em " + cupom.Validade + ".");
        if (cupom.usos.contains(u.IdUsuario)) return erroCorreio(res, "Você já utilizou este cupom.");
        if ("I".equals(req.Operacao)) {
            cupom.usos.add(u.IdUsuario);
            if (cupom.IdFidelidade > 0) socios.computeIfAbsent(u.IdUsuario, k -> new HashMap<>()).putIfAbsent(cupom.IdFidelidade, new Date());
        }
        res.IdCupom = cupom.Id;
        res.Descricao = cupom.Descricao;
        res.CaptionBotao = cupom.CaptionBotao;
        res.CaptionPrompt = cupom.CaptionPrompt;
        res.CaptionConfirmacao = cupom.CaptionConfirmacao;
        res.IdConteudo = cupom.IdConteudo;
        ConteudoCorreio c = conteudoCorreio(cupom.IdConteudo);
        if (c != null) res.DadosConteudo = dadosConteudo(c);
        return res;
    }

    /** The user's card of a loyalty club joined with a coupon, and the club's benefits page. */
    private Object buscaCartaoFidelidade(String corpo) {
        Geral.TBuscaCartaoFidelidade req = ws.gson.fromJson(corpo, Geral.TBuscaCartaoFidelidade.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaCartaoFidelidadeResultado.class);
        Geral.TBuscaCartaoFidelidadeResultado res = new Geral.TBuscaCartaoFidelidadeResultado();
        res.SessaoValida = true;
        FidelidadeCorreio f = null;
        for (FidelidadeCorreio x : correio.Fidelidades) if (x.Id == req.IdFidelidade) f = x;
        if (f == null) return erroCorreio(res, "Clube " + req.IdFidelidade + " não encontrado.");
        Date entrada = socios.getOrDefault(u.IdUsuario, new HashMap<>()).get(f.Id);
        if (entrada == null) return erroCorreio(res, "Você não participa do " + f.Descricao + ".");
        ContaCorreio conta = conta(u.IdUsuario);
        Geral.TBuscaCartaoFidelidadeResultadoItem item = new Geral.TBuscaCartaoFidelidadeResultadoItem();
        item.IdFidelidade = f.Id;
        item.Descricao = f.Descricao;
        item.ArquivoUrl = ws.urlArquivo(f.cartao);
        item.NomeCliente = conta != null && conta.Nome != null && !conta.Nome.isEmpty() ? conta.Nome : u.NomeUsuario;
        item.DataValidade = new SimpleDateFormat("dd/MM/yyyy").format(new Date(entrada.getTime() + f.ValidadeDias * 86400000L));
        item.IdConteudoBeneficios = f.IdConteudoBeneficios;
        ConteudoCorreio c = conteudoCorreio(f.IdConteudoBeneficios);
        if (c != null) item.DadosConteudo = dadosConteudo(c);
        res.Itens = new Geral.TBuscaCartaoFidelidadeResultadoItem[]{item};
        return res;
    }

    /**
     * Signs a customer up: with e-mail and password (the e-mail not yet taken), or anonymously. A
     * Facebook or Google token cannot be checked here, where their services cannot be reached, so
     * such a sign-up is refused. The account's login joins the service's users.
     */
    private Object incluiUsuario(String corpo) {
        Geral.TIncluiUsuario req = ws.gson.fromJson(corpo, Geral.TIncluiUsuario.class);
        Geral.TIncluiUsuarioResultado res = new Geral.TIncluiUsuarioResultado();
        res.SessaoValida = true;
        int grupo = grupoCorreio(req.IdEmpresaGrupo);
        List<Integer> lojas = new ArrayList<>();
        for (ServidorWS.Empresa e : ws.dados.Empresas) if (e.IdEmpresaGrupo == grupo && e.VisivelCliente) lojas.add(e.IdEmpresa);
        if (lojas.isEmpty()) return erroCorreio(res, "Grupo de empresas " + grupo + " não encontrado.");
        String email = req.Email == null ? "" : req.Email.trim().toLowerCase();
        if (req.IdAuthProvider == 1 || req.IdAuthProvider == 2)
            return erroCorreio(res, "Não foi possível validar o acesso pelo " + (req.IdAuthProvider == 1 ? "Facebook" : "Google") + ".");
        if (!req.AcessoAnonimo) {
            if (req.Nome == null || !req.Nome.trim().contains(" ")) return erroCorreio(res, "Informe seu nome completo.");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return erroCorreio(res, "Endereço de e-mail não é válido.");
            if (req.Senha == null || req.Senha.isEmpty()) return erroCorreio(res, "Informe uma senha.");
            for (ServidorWS.Usuario x : ws.dados.Usuarios) if (x.Login.equalsIgnoreCase(email)) return erroCorreio(res, "E-mail já cadastrado.");
            if (correio.StatusApp.SolicitaCategoria) {
                boolean existe = false;
                for (Geral.TGenericoCodigoDescricao c : correio.Categorias) existe |= c.Id == req.IdCategoriaCliente;
                if (!existe) return erroCorreio(res, "Selecione uma categoria.");
            }
        } else if (!correio.StatusApp.PermiteSemCadastro) {
            return erroCorreio(res, "É necessário realizar o cadastro para acessar o aplicativo.");
        }
        ServidorWS.Usuario u = new ServidorWS.Usuario();
        u.IdUsuario = ws.novoId();
        u.Login = req.AcessoAnonimo ? "" : email;
        u.SenhaHash = req.AcessoAnonimo ? "" : req.Senha;
        u.NomeUsuario = req.AcessoAnonimo ? "Visitante" : req.Nome.trim().toUpperCase();
        u.IdEmpresaGrupo = grupo;
        u.IdEmpresaPadrao = lojas.get(0);
        u.Empresas.addAll(lojas);
        ws.dados.Usuarios.add(u);
        ContaCorreio c = new ContaCorreio();
        c.IdUsuario = u.IdUsuario;
        c.Anonimo = req.AcessoAnonimo;
        c.Nome = req.AcessoAnonimo ? "" : u.NomeUsuario;
        c.Email = u.Login;
        c.Celular = req.Telefone;
        c.CPF = req.CPF;
        c.IdCategoria = req.IdCategoriaCliente;
        contas.add(c);
        res.RefreshToken = java.util.UUID.randomUUID().toString();
        return res;
    }

    /** The session's customer account, or null (staff users have none). */
    private ContaCorreio contaDaSessao(String sessionId) {
        ServidorWS.Usuario u = ws.usuario(sessionId);
        return u == null ? null : conta(u.IdUsuario);
    }

    private Object verificarEmail(String corpo) {
        SessaoCorreio req = ws.gson.fromJson(corpo, SessaoCorreio.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TResposta.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        ContaCorreio c = contaDaSessao(req.SessionId);
        if (c == null) return erroCorreio(res, "Usuário sem cadastro de cliente.");
        if (c.Email == null || c.Email.isEmpty()) return erroCorreio(res, "Cadastre um e-mail para verificá-lo.");
        if (c.EmailVerificado) return erroCorreio(res, "E-mail já verificado.");
        c.VerificacoesEnviadas++;
        return res;
    }

    private Object cadastroConcluido(String corpo) {
        SessaoCorreio req = ws.gson.fromJson(corpo, SessaoCorreio.class);
        if (ws.usuario(req.SessionId) == null) return ws.sessaoInvalida(Geral.TResposta.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        ContaCorreio c = contaDaSessao(req.SessionId);
        if (c == null) return erroCorreio(res, "Usuário sem cadastro de cliente.");
        c.CadastroConcluido = true;
        return res;
    }

    /** Records a reset link for a login the service knows. */
    private Object resetarSenha(String corpo) {
        Geral.TResetarSenha req = ws.gson.fromJson(corpo, Geral.TResetarSenha.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        String login = req.Login == null ? "" : req.Login.trim();
        for (ServidorWS.Usuario x : ws.dados.Usuarios)
            if (!login.isEmpty() && x.Login.equalsIgnoreCase(login)) {
                pedidosSenha.merge(x.Login, 1, Integer::sum);
                return res;
            }
        return erroCorreio(res, "E-mail não cadastrado.");
    }

    /** Erases the session's own customer account: its login, sessions and messages. */
    private Object anonimizarCadastro(String corpo) {
        Geral.TAnonimizarCadastro req = ws.gson.fromJson(corpo, Geral.TAnonimizarCadastro.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TResposta.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        if (req.IdUsuarioExcluir != u.IdUsuario) return erroCorreio(res, "Só é possível excluir o próprio cadastro.");
        ContaCorreio c = conta(u.IdUsuario);
        if (c == null) return erroCorreio(res, "Usuário sem cadastro de cliente.");
        contas.remove(c);
        ws.dados.Usuarios.remove(u);
        ws.sessoes.values().removeIf(x -> x == u);
        correio.Mensagens.removeIf(m -> m.IdUsuario == u.IdUsuario);
        socios.remove(u.IdUsuario);
        return res;
    }

    /** "A" approves the group's privacy policy in force for the user. */
    private Object operacaoPoliticaPrivacidade(String corpo) {
        Geral.TOperacaoPoliticaPrivacidade req = ws.gson.fromJson(corpo, Geral.TOperacaoPoliticaPrivacidade.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TOperacaoPoliticaPrivacidadeResultado.class);
        Geral.TOperacaoPoliticaPrivacidadeResultado res = new Geral.TOperacaoPoliticaPrivacidadeResultado();
        res.SessaoValida = true;
        if (!"A".equals(req.Operacao)) return erroCorreio(res, "Operação " + req.Operacao + " desconhecida.");
        if (grupoCorreio(req.IdEmpresaGrupo) != u.IdEmpresaGrupo) return erroCorreio(res, "A política pertence a outro grupo de empresas.");
        politicasAceitas.put(u.IdUsuario, correio.Politica.Id);
        res.Id = correio.Politica.Id;
        return res;
    }

    /** Whether this app version may be used, and the group's sign-up options. */
    private Object buscaStatusApp(String corpo) {
        Geral.TBuscaStatusApp req = ws.gson.fromJson(corpo, Geral.TBuscaStatusApp.class);
        Geral.TBuscaStatusAppResultado res = new Geral.TBuscaStatusAppResultado();
        int grupo = grupoCorreio(req.IdEmpresaGrupo);
        boolean existe = false;
        for (ServidorWS.Empresa e : ws.dados.Empresas) existe |= e.IdEmpresaGrupo == grupo;
        if (!existe) return erroCorreio(res, "Grupo de empresas " + grupo + " não encontrado.");
        res.AtualizarApp = req.VersaoSistema < correio.StatusApp.VersaoMinima;
        res.AcessoPermitido = !res.AtualizarApp;
        res.MensagemAviso = res.AtualizarApp ? correio.StatusApp.MensagemAtualizacao : "";
        res.PermiteSemCadastro = correio.StatusApp.PermiteSemCadastro;
        res.SolicitaCategoria = correio.StatusApp.SolicitaCategoria;
        res.Categorias = correio.Categorias.toArray(new Geral.TGenericoCodigoDescricao[0]);
        return res;
    }

    /** The customer's local tables: FAT_CLIENTE, FAT_CATEGORIA_CLIENTE and the group's stores (GER_EMPRESA). */
    private Object buscaDadosGeraisConcessionaria(String corpo) {
        Geral.TBuscaDadosGeraisConcessionaria req = ws.gson.fromJson(corpo, Geral.TBuscaDadosGeraisConcessionaria.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TRetornoDados.class);
        ContaCorreio c = conta(u.IdUsuario);
        if (c == null) return erroCorreio(new Geral.TRetornoDados(), "Usuário sem cadastro de cliente.");
        Tabela cliente = fatCliente(c);
        Tabela categorias = new Tabela("ID:Int32", "DES_CATEGORIA:String");
        for (Geral.TGenericoCodigoDescricao x : correio.Categorias) categorias.linha(x.Id, x.Descricao);
        Tabela lojas = new Tabela("ID:Int32", "ID_ARQUIVO:Double", "EMPRESA_DMS:Int32", "REVENDA_DMS:Int32", "NOME:String", "ENDERECO:String", "NOME_CIDADE:String",
                "CEP:String", "TEL_RESIDENCIAL:String", "DISPONIVEL_AGENDAMENTOS:Int32", "ID_EMPRESA_GRUPO:Int32", "ORDEM:Int32", "VISIVEL_CLIENTE:Int32");
        for (ServidorWS.Empresa e : ws.dados.Empresas)
            if (e.IdEmpresaGrupo == u.IdEmpresaGrupo && e.VisivelCliente)
                lojas.linha(e.IdEmpresa, e.IdEmpresa, e.EmpresaDMS, e.RevendaDMS, e.Nome, e.Endereco, e.Cidade, e.Cep, e.Telefone,
                        e.DisponivelAgendamentos ? 1 : 0, e.IdEmpresaGrupo, e.Ordem, 1);
        return Tabela.retorno(ws.gson, cliente, categorias, lojas);
    }

    /** The customer account as the app keeps it in FAT_CLIENTE. */
    private static Tabela fatCliente(ContaCorreio c) {
        return new Tabela("ID:Double", "NOME:String", "TEL_CELULAR:String", "CPF_CNPJ:String", "DTA_NASCIMENTO:DateTime", "E_MAIL:String",
                "ID_EMPRESA_PREFERENCIA:Int32", "ARQUIVO_URL:String", "ID_CATEGORIA:Int32")
                .linha(c.IdUsuario, c.Nome, c.Celular, c.CPF, c.DataNascimento, c.Email, c.IdEmpresaPreferencia, null, c.IdCategoria);
    }

    /**
     * The sign-up popups' fields (FirebaseCPF, the profile) for a customer account not yet linked
     * to a dealer's customer (Cliente 0): kept in the account, which is sent back as FAT_CLIENTE.
     * Any other request is about a dealer's customer, answered by the module registered before.
     */
    private Object sincronizaClienteCorreio(Function<String, Object> dms, String corpo) {
        Geral.TSincronizaClienteDMS req = ws.gson.fromJson(corpo, Geral.TSincronizaClienteDMS.class);
        ContaCorreio c = contaDaSessao(req.SessionId);
        if (c == null || req.Cliente > 0) return dms.apply(corpo);
        Geral.TSincronizaClienteDMSResultado res = new Geral.TSincronizaClienteDMSResultado();
        res.SessaoValida = true;
        for (Geral.TParametro p : req.Atualizacao == null ? new Geral.TParametro[0] : req.Atualizacao) {
            String v = p.Valor == null ? "" : p.Valor.trim();
            switch (p.Nome == null ? "" : p.Nome) {
                case "NOME": c.Nome = v.toUpperCase(); break;
                case "CPF_CNPJ":
                    int digitos = v.replaceAll("\\D", "").length();
                    if (digitos != 11 && digitos != 14) return erroCorreio(res, "CPF/CNPJ inválido: " + v + ".");
                    c.CPF = v;
                    break;
                case "TEL_CELULAR": c.Celular = v; break;
                case "E_MAIL": c.Email = v.toLowerCase(); break;
                case "DTA_NASCIMENTO": c.DataNascimento = v; break;
                case "ID_CATEGORIA": c.IdCategoria = Integer.parseInt(v); break;
                case "PESSOA_JURIDICA": break;
                default: return erroCorreio(res, "Campo " + p.Nome + " desconhecido.");
            }
        }
        res.IdCliente = c.IdUsuario;
        res.RetornoDados = Tabela.retorno(ws.gson, fatCliente(c));
        return res;
    }

    /** Makes a store of the customer's group their store of preference. */
    private Object atualizaLojaPreferencia(String corpo) {
        Geral.TAtualizaLojaPreferencia req = ws.gson.fromJson(corpo, Geral.TAtualizaLojaPreferencia.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TResposta.class);
        Geral.TResposta res = new Geral.TResposta();
        res.SessaoValida = true;
        ContaCorreio c = conta(u.IdUsuario);
        if (c == null) return erroCorreio(res, "Usuário sem cadastro de cliente.");
        ServidorWS.Empresa e = ws.empresa(req.IdEmpresa);
        if (e == null || e.IdEmpresaGrupo != u.IdEmpresaGrupo || !e.VisivelCliente) return erroCorreio(res, "Loja " + req.IdEmpresa + " não encontrada.");
        c.IdEmpresaPreferencia = e.IdEmpresa;
        return res;
    }
}
