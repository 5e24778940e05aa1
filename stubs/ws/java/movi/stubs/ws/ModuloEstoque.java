/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of the vehicle stock, vehicle records, costs and ads.
 * The DMS stock of both stores (vehicles with prices, costs, reservations, locations, photos), the
 * users' vehicles of interest and the shared ad links are seeded by stubs/ws/dados_estoque.json
 * and changed by the writes; the photos are placeholder PNGs of the seeded colours kept in the
 * stand-in's file storage. A vehicle's negotiations (the record's delivery rows) are read, by
 * chassis, from the delivery agenda's seed (dados_entrega.json), which stays that module's.
 */
package movi.stubs.ws;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import movi.componentes.Geral;

class ModuloEstoque {
    private static final String FORMATO = "dd/MM/yyyy HH:mm:ss";
    private static final String NAO_ENCONTRADO = "Veículo não encontrado.";
    private final ServidorWS ws;
    private final Seed seed;
    private final List<Negociacao> negociacoes = new ArrayList<>();
    /** Vehicles customers registered (RegistraVeiculo "I") and their update requests ("S"). */
    private final List<Registro> registrados = new ArrayList<>();
    private final List<Registro> solicitacoes = new ArrayList<>();

    /**
     * Posts a shared ad into a lead chat. The lead chats are the leads module's: ServidorWS sets
     * this when it wires the modules. Returns null when posted, or the reason it was not.
     */
    interface ChatAnuncio {
        String posta(long idChat, ServidorWS.Usuario autor, long idLink, long idVeiculo, String texto);
    }

    ChatAnuncio chatAnuncio;

    /** What dados_estoque.json holds. */
    static class Seed {
        boolean PermiteCompartilharVeiculo;
        int DiasValidadeAnuncio;
        List<Codigo> Situacoes = new ArrayList<>();
        List<Codigo> Localizacoes = new ArrayList<>();
        List<Modelo> Modelos = new ArrayList<>();
        List<Cor> Cores = new ArrayList<>();
        List<Veiculo> Veiculos = new ArrayList<>();
        List<Favorito> Favoritos = new ArrayList<>();
        List<Anuncio> Anuncios = new ArrayList<>();
    }

    /** A situation or a location: its code and description. */
    static class Codigo {
        String Codigo, Descricao;
    }

    static class Modelo {
        String Marca, NomeMarca, Familia, Modelo, DesModelo;
    }

    static class Cor {
        String Cor, DesCor;
    }

    /** A stock vehicle; IdEmpresa is its store, Empresa DMS + Veiculo its key in the DMS. */
    static class Veiculo {
        long IdVeiculo, Km;
        int IdEmpresa, AnoFabricacao, AnoModelo, Departamento, StatusAnuncio, Ordem;
        String Veiculo, Chassi, Placa, Renavam, NovoUsado, Modelo, EdicaoModelo, Cor, Cambio, Combustivel, Opcionais, Situacao,
                Localizacao, DataEntrada, DataVenda, DespachanteComentario;
        double Preco, PrecoAnterior;
        boolean TemProposta, ComAvarias, DespachanteRestricao;
        Reserva Reserva;
        List<String> Fotos = new ArrayList<>();
        List<Custo> Custos = new ArrayList<>();
        transient List<ServidorWS.Arquivo> arquivos = new ArrayList<>();
    }

    /** Vendedor: the reserving seller's DMS code; Cliente: the customer's IdClienteDMS (0: none). */
    static class Reserva {
        int Vendedor;
        long Cliente;
        String NomeVendedor, Observacao, Data;
    }

    static class Custo {
        String Ref, Descricao;
        double Historico, Presente;
    }

    static class Favorito {
        long IdUsuario;
        String Chave;
    }

    /** A shared ad: the vehicle as the store IdEmpresa announces it, at Preco, shared by IdUsuario. */
    static class Anuncio {
        long IdLink, IdVeiculo, IdUsuario;
        int IdEmpresa;
        double Preco;
        String Data;
    }

    /** What this module reads of dados_entrega.json: the negotiations, by chassis. */
    static class SeedEntrega {
        List<Negociacao> Entregas = new ArrayList<>();
    }

    static class Negociacao {
        long Id, IdCliente;
        int IdEmpresa;
        String Chassi, DataEmissaoProposta;
    }

    /** A customer's vehicle registered here, or a request to take one over (Documentos). */
    static class Registro {
        long IdClienteDMS, Km;
        String Placa, Chassi, Modelo, Cor, DataPrimeiraVenda;
        int AnoFabricacao, AnoModelo;
        long[] Documentos;
    }

    ModuloEstoque(ServidorWS ws) {
        this.ws = ws;
        seed = ws.carrega("dados_estoque.json", Seed.class);
        // Report 30: the stock situations the stock screen filters by.
        ws.relatorios.put(30, (u, item) -> new Tabela("SITUACAO:String", "DES_SITUACAO:String")
                .linha("D", "DISPONÍVEL").linha("T", "EM TRÂNSITO").linha("P", "EM PREPARAÇÃO").linha("V", "VENDIDO"));
        for (Veiculo v : seed.Veiculos) {
            v.DataEntrada = ServidorWS.data(v.DataEntrada) + " 08:00:00";
            if (v.DataVenda != null) v.DataVenda = ServidorWS.data(v.DataVenda) + " 17:00:00";
            if (v.Reserva != null) v.Reserva.Data = ServidorWS.data(v.Reserva.Data) + " 10:00:00";
            int n = 0;
            for (String cor : v.Fotos) {
                ServidorWS.Arquivo a = new ServidorWS.Arquivo();
                a.Id = ws.novoId();
                a.Nome = "veiculo_" + v.Veiculo + "_" + (++n) + ".png";
                a.MimeType = "image/png";
                a.Tipo = "F";
                a.Bytes = Base64.getDecoder().decode(ServidorWS.foto(cor));
                ws.arquivos.put(a.Id, a);
                v.arquivos.add(a);
            }
        }
        for (Anuncio a : seed.Anuncios) a.Data = ServidorWS.data(a.Data) + " 09:00:00";
        try {
            for (Negociacao n : ws.carrega("dados_entrega.json", SeedEntrega.class).Entregas) {
                String[] p = n.DataEmissaoProposta.split(" ");
                n.DataEmissaoProposta = ServidorWS.data(p[0]) + " " + (p.length > 1 ? p[1] : "00:00") + ":00";
                negociacoes.add(n);
            }
        } catch (IllegalStateException e) {
            // Without the delivery agenda's seed the records simply list no negotiations.
        }
        ws.registra("BuscaCadastroVeiculo", this::buscaCadastroVeiculo);
        ws.registra("AtualizaCadastroVeiculo", this::atualizaCadastroVeiculo);
        ws.registra("BuscaCusteioVeiculo", this::buscaCusteioVeiculo);
        ws.registra("OperacaoReserva", this::operacaoReserva);
        ws.registra("CompartilharVeiculo", this::compartilharVeiculo);
        ws.registra("BuscaEstoqueDMS", this::buscaEstoqueDMS);
        ws.registra("BuscaEstoqueApp", this::buscaEstoqueApp);
        ws.registra("BuscaDadosAnuncio", this::buscaDadosAnuncio);
        ws.registra("OperacaoInteresse", this::operacaoInteresse);
        ws.registra("RegistraVeiculo", this::registraVeiculo);
    }

    // ---------------------------------------------------------------- lookups

    private Veiculo veiculo(int empresaDMS, String codigo) {
        for (Veiculo v : seed.Veiculos)
            if (v.Veiculo.equals(codigo) && ws.empresa(v.IdEmpresa).EmpresaDMS == empresaDMS) return v;
        return null;
    }

    private Veiculo veiculo(long idVeiculo) {
        for (Veiculo v : seed.Veiculos) if (v.IdVeiculo == idVeiculo) return v;
        return null;
    }

    private Veiculo porChave(String chave) {
        for (Veiculo v : seed.Veiculos) if (chave(v).equals(chave)) return v;
        return null;
    }

    /** The vehicle's key in VEI_INTERESSE and on the screens: EMPRESA_DMS.Veiculo. */
    private String chave(Veiculo v) {
        return ws.empresa(v.IdEmpresa).EmpresaDMS + "." + v.Veiculo;
    }

    private Modelo modelo(String codigo) {
        for (Modelo m : seed.Modelos) if (m.Modelo.equals(codigo)) return m;
        return new Modelo();
    }

    private String desCor(String codigo) {
        for (Cor c : seed.Cores) if (c.Cor.equals(codigo)) return c.DesCor;
        return codigo;
    }

    private static String descricao(List<Codigo> lista, String codigo) {
        for (Codigo c : lista) if (c.Codigo.equals(codigo)) return c.Descricao;
        return null;
    }

    private String nomeDepartamento(Veiculo v) {
        ServidorWS.Empresa e = ws.empresa(v.IdEmpresa);
        for (ServidorWS.Departamento d : ws.dados.Departamentos)
            if (d.Empresa == e.EmpresaDMS && d.Revenda == e.RevendaDMS && d.Departamento == v.Departamento) return d.Nome;
        return "";
    }

    private ServidorWS.Cliente clienteDMS(long idClienteDMS) {
        for (ServidorWS.Cliente c : ws.dados.Clientes) if (c.IdClienteDMS == idClienteDMS) return c;
        return null;
    }

    private ServidorWS.Cliente cliente(long idCliente) {
        for (ServidorWS.Cliente c : ws.dados.Clientes) if (c.IdCliente == idCliente) return c;
        return null;
    }

    private static boolean funcao(ServidorWS.Usuario u, String funcao) {
        return u.Funcoes.contains(funcao);
    }

    private static boolean vazio(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Days from the stock entry to the sale, or to today while unsold. */
    private static int diasEstoque(Veiculo v) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(FORMATO);
            Date fim = v.DataVenda != null ? f.parse(v.DataVenda) : new Date();
            return (int) TimeUnit.MILLISECONDS.toDays(fim.getTime() - f.parse(v.DataEntrada).getTime());
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String moeda(double valor) {
        return String.format(new Locale("pt", "BR"), "%,.2f", valor);
    }

    private static String milhar(long valor) {
        return String.format(new Locale("pt", "BR"), "%,d", valor);
    }

    private double custoContabil(Veiculo v) {
        double total = 0;
        for (Custo c : v.Custos) total += "+".equals(c.Ref) ? c.Historico : "-".equals(c.Ref) ? -c.Historico : 0;
        return Math.round(total * 100) / 100.0;
    }

    private String nomeCliente(Reserva r) {
        ServidorWS.Cliente c = r == null || r.Cliente == 0 ? null : clienteDMS(r.Cliente);
        return c == null ? "" : c.Nome;
    }

    /** The user's vehicles of interest, as the app keeps them in VEI_INTERESSE. */
    private Geral.TDataTable interesses(ServidorWS.Usuario u) {
        Tabela t = new Tabela("ID:Int64", "CHAVE:String", "ID_ESTOQUE:Int64");
        for (Favorito f : seed.Favoritos)
            if (f.IdUsuario == u.IdUsuario) {
                Veiculo v = porChave(f.Chave);
                t.linha(v == null ? 0 : v.IdVeiculo, f.Chave, v == null ? 0 : v.IdVeiculo);
            }
        return Tabela.conjunto(ws.gson, t);
    }

    // ---------------------------------------------------------------- vehicle record

    /** A vehicle's record as the user may see it (the cost only with FuncaoVisualizaCustoContabilVeiculo). */
    private Geral.TBuscaCadastroVeiculoResultado cadastro(Veiculo v, ServidorWS.Usuario u) {
        Geral.TBuscaCadastroVeiculoResultado r = new Geral.TBuscaCadastroVeiculoResultado();
        ServidorWS.Empresa e = ws.empresa(v.IdEmpresa);
        Modelo m = modelo(v.Modelo);
        r.SessaoValida = true;
        r.IdVeiculo = v.IdVeiculo;
        r.Empresa = e.EmpresaDMS;
        r.RevendaOrigem = e.RevendaDMS;
        r.IdEmpresa = v.IdEmpresa;
        r.Veiculo = v.Veiculo;
        r.ChaveVeiculo = chave(v);
        r.Chassi = v.Chassi;
        r.Placa = v.Placa;
        r.Renavam = v.Renavam;
        r.AnoFabricacao = v.AnoFabricacao;
        r.AnoModelo = v.AnoModelo;
        r.Quilometragem = (int) v.Km;
        r.NovoUsado = v.NovoUsado;
        r.DesNovoUsado = "N".equals(v.NovoUsado) ? "NOVO" : "USADO";
        r.Marca = m.Marca;
        r.NomeMarca = m.NomeMarca;
        r.DesFamilia = m.Familia;
        r.CodigoModelo = v.Modelo;
        r.DescricaoModelo = m.DesModelo;
        r.EdicaoModelo = v.EdicaoModelo;
        r.DesCor = desCor(v.Cor);
        r.Cambio = v.Cambio;
        r.DesCombustivel = v.Combustivel;
        r.Opcionais = v.Opcionais;
        r.SituacaoVeiculo = v.Situacao;
        r.DesSituacaoVeiculo = descricao(seed.Situacoes, v.Situacao);
        r.DisponivelVenda = "D".equals(v.Situacao);
        r.NomeDepartamento = nomeDepartamento(v);
        r.DesLocalizacao = descricao(seed.Localizacoes, v.Localizacao);
        r.DataEntrada = v.DataEntrada;
        r.DataVenda = v.DataVenda;
        r.DiasEstoque = diasEstoque(v);
        r.PrecoVenda = v.Preco;
        r.CustoContabil = funcao(u, "FuncaoVisualizaCustoContabilVeiculo") ? custoContabil(v) : 0;
        r.ComAvalias = v.ComAvarias;
        r.DespachanteRestricao = v.DespachanteRestricao;
        r.DespachanteComentario = v.DespachanteComentario;
        r.Reservado = v.Reserva != null;
        if (v.Reserva != null) {
            r.UsuarioVendedorReserva = v.Reserva.Vendedor;
            r.NomeVendedorReserva = v.Reserva.NomeVendedor;
            r.NomeClienteReserva = nomeCliente(v.Reserva);
            r.ObservacaoReserva = v.Reserva.Observacao;
        }
        List<Geral.TBuscaCadastroVeiculoResultadoEntrega> entregas = new ArrayList<>();
        for (Negociacao n : negociacoes)
            if (n.Chassi.equals(v.Chassi)) {
                Geral.TBuscaCadastroVeiculoResultadoEntrega x = new Geral.TBuscaCadastroVeiculoResultadoEntrega();
                ServidorWS.Cliente c = cliente(n.IdCliente);
                x.Id = n.Id;
                x.IdEmpresa = n.IdEmpresa;
                x.DataEmissaoProposta = n.DataEmissaoProposta;
                x.NomeCliente = c == null ? "" : c.Nome;
                entregas.add(x);
            }
        r.Entregas = entregas.toArray(new Geral.TBuscaCadastroVeiculoResultadoEntrega[0]);
        r.TemProposta = v.TemProposta || !entregas.isEmpty();
        r.Fotos = new Geral.TFotoVeiculo[v.arquivos.size()];
        for (int i = 0; i < v.arquivos.size(); i++) {
            Geral.TFotoVeiculo f = new Geral.TFotoVeiculo();
            f.IdFoto = v.arquivos.get(i).Id;
            f.Url = ws.urlArquivo(v.arquivos.get(i));
            f.Caption = m.DesModelo + " (" + (i + 1) + "/" + v.arquivos.size() + ")";
            f.Tipo = "F";
            r.Fotos[i] = f;
        }
        r.PermiteCompartilharVeiculo = seed.PermiteCompartilharVeiculo;
        r.DtInteresse = interesses(u);
        return r;
    }

    /** Whether the text finds the vehicle: its code, plate, chassis end, model or family. */
    private boolean encontra(Veiculo v, String texto) {
        String t = texto.trim().toUpperCase(Locale.ROOT);
        Modelo m = modelo(v.Modelo);
        return v.Veiculo.equals(t) || (v.Placa != null && v.Placa.replace("-", "").contains(t.replace("-", "")))
                || v.Chassi.endsWith(t) || (m.DesModelo != null && m.DesModelo.contains(t)) || (m.Familia != null && m.Familia.contains(t));
    }

    /**
     * With Empresa and Veiculo, that vehicle's record; otherwise the vehicles of the user's stores
     * CampoPesquisa finds, as a table (EMPRESA, VEICULO, CHASSI, SITUACAO, MODELO).
     */
    private Object buscaCadastroVeiculo(String corpo) {
        Geral.TBuscaCadastroVeiculo req = ws.gson.fromJson(corpo, Geral.TBuscaCadastroVeiculo.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaCadastroVeiculoResultado.class);
        if (req.Empresa > 0 && !vazio(req.Veiculo)) {
            Veiculo v = veiculo(req.Empresa, req.Veiculo);
            if (v == null || !u.Empresas.contains(v.IdEmpresa)) return erro(new Geral.TBuscaCadastroVeiculoResultado(), NAO_ENCONTRADO);
            return cadastro(v, u);
        }
        Geral.TBuscaCadastroVeiculoResultado r = new Geral.TBuscaCadastroVeiculoResultado();
        r.SessaoValida = true;
        if (vazio(req.CampoPesquisa)) return erro(r, "Informe o código para continuar.");
        Tabela t = new Tabela("EMPRESA:Int32", "VEICULO:String", "CHASSI:String", "SITUACAO:String", "MODELO:String", "PLACA:String");
        for (Veiculo v : seed.Veiculos)
            if (u.Empresas.contains(v.IdEmpresa) && encontra(v, req.CampoPesquisa))
                t.linha(ws.empresa(v.IdEmpresa).EmpresaDMS, v.Veiculo, v.Chassi, v.Situacao, modelo(v.Modelo).DesModelo, v.Placa);
        r.RetornoDados = Tabela.retorno(ws.gson, t);
        r.DtInteresse = interesses(u);
        return r;
    }

    /**
     * OperacaoDespachante "1"/"0" sets or clears the registration agent's restriction, with
     * ComentarioDespachante; Atualizacao changes COM_AVALIAS (S/N) and LOCALIZACAO (a location code).
     */
    private Object atualizaCadastroVeiculo(String corpo) {
        Geral.TAtualizaCadastroVeiculo req = ws.gson.fromJson(corpo, Geral.TAtualizaCadastroVeiculo.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TAtualizaCadastroVeiculoResultado.class);
        Geral.TAtualizaCadastroVeiculoResultado r = new Geral.TAtualizaCadastroVeiculoResultado();
        r.SessaoValida = true;
        Veiculo v = veiculo(req.Empresa, req.Veiculo);
        if (v == null || !u.Empresas.contains(v.IdEmpresa)) return erro(r, NAO_ENCONTRADO);
        if (!vazio(req.OperacaoDespachante)) {
            if (!funcao(u, "FuncaoEditarDespachanteEntrega")) return erro(r, "Usuário não possui permissão para esta operação.");
            if (!req.OperacaoDespachante.equals("1") && !req.OperacaoDespachante.equals("0"))
                return erro(r, "Operação de despachante inválida: " + req.OperacaoDespachante);
        }
        String avarias = ServidorWS.parametro(req.Atualizacao, "COM_AVALIAS");
        String localizacao = ServidorWS.parametro(req.Atualizacao, "LOCALIZACAO");
        if (!avarias.isEmpty() && !avarias.equals("S") && !avarias.equals("N")) return erro(r, "Valor de avaria inválido: " + avarias);
        if (!localizacao.isEmpty()) {
            if (!funcao(u, "FuncaoEditarLocalizacaoVeiculoEntrega")) return erro(r, "Usuário não possui permissão para esta operação.");
            if (descricao(seed.Localizacoes, localizacao) == null) return erro(r, "Localização " + localizacao + " não encontrada.");
        }
        if (!vazio(req.OperacaoDespachante)) {
            v.DespachanteRestricao = req.OperacaoDespachante.equals("1");
            v.DespachanteComentario = vazio(req.ComentarioDespachante) ? null : req.ComentarioDespachante.trim();
        }
        if (!avarias.isEmpty()) v.ComAvarias = avarias.equals("S");
        if (!localizacao.isEmpty()) v.Localizacao = localizacao;
        r.CadastroVeiculo = cadastro(v, u);
        return r;
    }

    /** The cost lines (REF_LINHA + / - / =) with the historic and present values; the = line is the total. */
    private Object buscaCusteioVeiculo(String corpo) {
        Geral.TBuscaCusteioVeiculo req = ws.gson.fromJson(corpo, Geral.TBuscaCusteioVeiculo.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TRetornoDados.class);
        Geral.TRetornoDados r = new Geral.TRetornoDados();
        r.SessaoValida = true;
        Veiculo v = veiculo(req.Empresa, req.Veiculo);
        if (v == null || !u.Empresas.contains(v.IdEmpresa)) return erro(r, NAO_ENCONTRADO);
        if (!funcao(u, "FuncaoVisualizaCustoContabilVeiculo")) return erro(r, "Usuário não possui permissão para visualizar o custo do veículo.");
        Tabela t = new Tabela("REF_LINHA:String", "DES_LINHA_FORMULA:String", "VAL_HISTORICO:Decimal", "VAL_PRESENTE:Decimal");
        double historico = 0, presente = 0;
        for (Custo c : v.Custos) {
            int sinal = "+".equals(c.Ref) ? 1 : "-".equals(c.Ref) ? -1 : 0;
            historico += sinal * c.Historico;
            presente += sinal * c.Presente;
            t.linha(c.Ref, c.Descricao, c.Historico, c.Presente);
        }
        t.linha("=", "CUSTO CONTÁBIL", Math.round(historico * 100) / 100.0, Math.round(presente * 100) / 100.0);
        return Tabela.retorno(ws.gson, t);
    }

    /**
     * "I" reserves the vehicle for the acting seller (UsuarioAcao, the DMS code) with the note;
     * "E" cancels it, another seller's only with FuncaoCancelaReservaVeiculo. When the vehicle
     * changed meanwhile the answer asks the screen to reload.
     */
    private Object operacaoReserva(String corpo) {
        Geral.TOperacaoReserva req = ws.gson.fromJson(corpo, Geral.TOperacaoReserva.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TOperacaoReservaResultado.class);
        Geral.TOperacaoReservaResultado r = new Geral.TOperacaoReservaResultado();
        r.SessaoValida = true;
        Veiculo v = veiculo(req.EmpresaVeiculo, req.Veiculo);
        if (v == null || !u.Empresas.contains(v.IdEmpresa)) return erro(r, NAO_ENCONTRADO);
        if (req.UsuarioAcao <= 0) return erro(r, "Usuário não possui correspondência no DMS.");
        if ("I".equals(req.Operacao)) {
            if (!funcao(u, "FuncaoReservaVeiculo")) return erro(r, "Usuário não possui permissão para reservar o veículo.");
            if (v.Reserva != null) {
                r.Reload = true;
                return erro(r, "Veículo já reservado por " + v.Reserva.NomeVendedor + ".");
            }
            if ("V".equals(v.Situacao)) return erro(r, "Veículo vendido não pode ser reservado.");
            Reserva res = new Reserva();
            res.Vendedor = req.UsuarioAcao;
            res.NomeVendedor = u.NomeUsuario.toUpperCase(Locale.ROOT);
            res.Cliente = req.Cliente;
            res.Observacao = vazio(req.Observacao) ? null : req.Observacao.trim().toUpperCase(Locale.ROOT);
            res.Data = new SimpleDateFormat(FORMATO).format(new Date());
            v.Reserva = res;
        } else if ("E".equals(req.Operacao)) {
            if (v.Reserva == null) {
                r.Reload = true;
                return erro(r, "O veículo não está reservado.");
            }
            if (v.Reserva.Vendedor != req.UsuarioAcao && !funcao(u, "FuncaoCancelaReservaVeiculo"))
                return erro(r, "Usuário não possui permissão para cancelar reserva do veículo.\n- Código Admin: 71");
            v.Reserva = null;
        } else {
            return erro(r, "Operação desconhecida: " + req.Operacao);
        }
        r.CadastroVeiculo = cadastro(v, u);
        return r;
    }

    // ---------------------------------------------------------------- stock

    /** The stock rows the list, the cards and the grid read; the cost only with FuncaoVisualizaCustoContabilVeiculo. */
    private Tabela estoque(List<Veiculo> veiculos, ServidorWS.Usuario u) {
        Tabela t = new Tabela("ID_VEICULO:Int64", "ID_EMPRESA:Int32", "EMPRESA:Int32", "REVENDA_ORIGEM:Int32", "VEICULO:String", "CHAVE_VEICULO:String",
                "CHASSI:String", "PLACA:String", "MODELO:String", "DES_MODELO:String", "DES_FAMILIA:String", "NOME_MARCA:String", "EDICAO_MODELO:String",
                "ANO_FABRICACAO:Int32", "ANO_MODELO:Int32", "QUILOMETRAGEM:Int64", "DES_COR:String", "DES_COMBUSTIVEL:String", "CAMBIO:String",
                "OPCIONAIS:String", "PRECO_PUBLICO:Decimal", "VAL_CUSTO_CONTABIL:Decimal", "NOVO_USADO:String", "SITUACAO:String", "TEM_PROPOSTA:String",
                "RESERVADO:String", "DESPACHANTE_RESTRICAO:String", "DES_LOCALIZACAO:String", "M_ORDEM:Int32", "ORDENACAO:Int32", "DIAS_ESTOQUE:Int32",
                "NOME_CLIENTE_RESERVA:String", "NOME_VENDEDOR_RESERVA:String", "DEPARTAMENTO:Int32", "QTD_FOTOS:Int32", "URL_CAPA:String",
                "LABEL_CODIGO:String", "LABEL_SITUACAO:String", "ID_STATUS_ANUNCIO:Int32", "NOME_FANTASIA:String");
        boolean custo = funcao(u, "FuncaoVisualizaCustoContabilVeiculo");
        for (Veiculo v : veiculos) {
            ServidorWS.Empresa e = ws.empresa(v.IdEmpresa);
            Modelo m = modelo(v.Modelo);
            boolean proposta = v.TemProposta;
            for (Negociacao n : negociacoes) proposta |= n.Chassi.equals(v.Chassi);
            String situacao = descricao(seed.Situacoes, v.Situacao);
            t.linha(v.IdVeiculo, v.IdEmpresa, e.EmpresaDMS, e.RevendaDMS, v.Veiculo, chave(v), v.Chassi, v.Placa, v.Modelo, m.DesModelo, m.Familia,
                    m.NomeMarca, v.EdicaoModelo, v.AnoFabricacao, v.AnoModelo, v.Km, desCor(v.Cor), v.Combustivel, v.Cambio, v.Opcionais, v.Preco,
                    custo ? custoContabil(v) : null, v.NovoUsado, v.Situacao, proposta ? "SIM" : "NÃO", v.Reserva != null ? "SIM" : "NÃO",
                    v.DespachanteRestricao ? "SIM" : "NÃO", descricao(seed.Localizacoes, v.Localizacao), v.Ordem, v.Ordem, diasEstoque(v),
                    v.Reserva == null ? null : nomeCliente(v.Reserva), v.Reserva == null ? null : v.Reserva.NomeVendedor, v.Departamento,
                    v.arquivos.size(), v.arquivos.isEmpty() ? null : ws.urlArquivo(v.arquivos.get(0)),
                    "Cód. " + v.Veiculo + (v.Placa == null ? "" : " • " + v.Placa), v.Situacao + " - " + situacao + " • " + diasEstoque(v) + " dias",
                    v.StatusAnuncio, e.Nome);
        }
        return t;
    }

    /**
     * The DMS stock of the listed stores (ids, or EMPRESA_DMS.REVENDA_DMS codes) the user may see,
     * narrowed by NovoUsado (N/U), ListaDepartamentos (EMPRESA.REVENDA.DEPARTAMENTO, comma
     * separated) and ListaSituacoes (situation codes). Ads only in the app (StatusAnuncio 2) are not
     * in the DMS stock.
     */
    private Object buscaEstoqueDMS(String corpo) {
        Geral.TBuscaEstoqueDMS req = ws.gson.fromJson(corpo, Geral.TBuscaEstoqueDMS.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaEstoqueDMSResultado.class);
        Geral.TBuscaEstoqueDMSResultado r = new Geral.TBuscaEstoqueDMSResultado();
        r.SessaoValida = true;
        Set<Integer> lojas = new HashSet<>();
        for (String s : (req.ListaEmpresas == null ? "" : req.ListaEmpresas).split(",")) {
            String id = s.trim();
            for (ServidorWS.Empresa e : ws.dados.Empresas)
                if (id.equals(String.valueOf(e.IdEmpresa)) || id.equals(e.EmpresaDMS + "." + e.RevendaDMS)) lojas.add(e.IdEmpresa);
        }
        lojas.retainAll(u.Empresas);
        if (lojas.isEmpty()) return erro(r, "Nenhuma loja liberada para consulta.");
        List<String> deptos = lista(req.ListaDepartamentos), situacoes = lista(req.ListaSituacoes);
        List<Veiculo> sel = new ArrayList<>();
        for (Veiculo v : seed.Veiculos) {
            ServidorWS.Empresa e = ws.empresa(v.IdEmpresa);
            if (lojas.contains(v.IdEmpresa) && v.StatusAnuncio <= 1 && (vazio(req.NovoUsado) || req.NovoUsado.equals(v.NovoUsado))
                    && (deptos.isEmpty() || deptos.contains(e.EmpresaDMS + "." + e.RevendaDMS + "." + v.Departamento))
                    && (situacoes.isEmpty() || situacoes.contains(v.Situacao)))
                sel.add(v);
        }
        Geral.TDataTable t = Tabela.conjunto(ws.gson, estoque(sel, u));
        r.GrupoCampos = t.GrupoCampos;
        r.ListaDados = t.ListaDados;
        r.PermiteCompartilharVeiculo = seed.PermiteCompartilharVeiculo;
        r.DtInteresse = interesses(u);
        return r;
    }

    private static List<String> lista(String texto) {
        List<String> l = new ArrayList<>();
        for (String s : (texto == null ? "" : texto).split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
        return l;
    }

    /** The ads the app shows customers: the unsold vehicles in the app (StatusAnuncio 1 or 2) of the stores visible to them. */
    private Object buscaEstoqueApp(String corpo) {
        Geral.TBuscaEstoqueApp req = ws.gson.fromJson(corpo, Geral.TBuscaEstoqueApp.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaEstoqueAppResultado.class);
        Geral.TBuscaEstoqueAppResultado r = new Geral.TBuscaEstoqueAppResultado();
        r.SessaoValida = true;
        List<Veiculo> sel = new ArrayList<>();
        for (Veiculo v : seed.Veiculos)
            if (v.StatusAnuncio >= 1 && !"V".equals(v.Situacao) && ws.empresa(v.IdEmpresa).VisivelCliente) sel.add(v);
        r.DtEstoque = Tabela.conjunto(ws.gson, estoque(sel, u));
        r.DtInteresse = interesses(u);
        return r;
    }

    /** "I" marks the vehicle (by ChaveVeiculo, or by Id) as the user's interest, "E" unmarks it; answers the user's list. */
    private Object operacaoInteresse(String corpo) {
        Geral.TOperacaoInteresse req = ws.gson.fromJson(corpo, Geral.TOperacaoInteresse.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TOperacaoInteresseResultado.class);
        Geral.TOperacaoInteresseResultado r = new Geral.TOperacaoInteresseResultado();
        r.SessaoValida = true;
        Veiculo v = vazio(req.ChaveVeiculo) ? veiculo(req.Id) : porChave(req.ChaveVeiculo);
        if (v == null) return erro(r, NAO_ENCONTRADO);
        String chave = chave(v);
        seed.Favoritos.removeIf(f -> f.IdUsuario == u.IdUsuario && f.Chave.equals(chave));
        if ("I".equals(req.Operacao)) {
            Favorito f = new Favorito();
            f.IdUsuario = u.IdUsuario;
            f.Chave = chave;
            seed.Favoritos.add(f);
        } else if (!"E".equals(req.Operacao)) {
            return erro(r, "Operação desconhecida: " + req.Operacao);
        }
        r.Interesse = interesses(u);
        return r;
    }

    // ---------------------------------------------------------------- ads

    private String textoAnuncio(Veiculo v, ServidorWS.Empresa loja, double preco) {
        Modelo m = modelo(v.Modelo);
        return m.NomeMarca + " " + m.DesModelo + " " + v.AnoFabricacao + "/" + v.AnoModelo + "\n"
                + ("N".equals(v.NovoUsado) ? "0 km" : milhar(v.Km) + " km") + " • " + desCor(v.Cor) + "\n"
                + (preco > 0 ? "R$ " + moeda(preco) : "Consulte o preço") + "\n" + loja.Nome + " • " + loja.Telefone;
    }

    private Geral.TShareData shareData(Anuncio a) {
        Veiculo v = veiculo(a.IdVeiculo);
        Geral.TShareData s = new Geral.TShareData();
        s.Title = "Compartilhar anúncio";
        s.Subject = modelo(v.Modelo).DesModelo;
        s.Text = textoAnuncio(v, ws.empresa(a.IdEmpresa), a.Preco);
        s.Link = ws.url() + "anuncio/" + a.IdLink;
        s.Anexos = new Geral.TShareDataAnexo[v.arquivos.size()];
        for (int i = 0; i < v.arquivos.size(); i++) {
            s.Anexos[i] = new Geral.TShareDataAnexo();
            s.Anexos[i].Url = ws.urlArquivo(v.arquivos.get(i));
            s.Anexos[i].Tipo = "png";
        }
        return s;
    }

    /**
     * A new ad link of the vehicle as the store IdEmpresaAnuncio announces it at Preco (a
     * customer's share, without store or price, uses the vehicle's), answered as the text, link
     * and photos to share; with IdChat it is also posted into that lead chat.
     */
    private Object compartilharVeiculo(String corpo) {
        Geral.TCompartilharVeiculo req = ws.gson.fromJson(corpo, Geral.TCompartilharVeiculo.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TCompartilharVeiculoResultado.class);
        Geral.TCompartilharVeiculoResultado r = new Geral.TCompartilharVeiculoResultado();
        r.SessaoValida = true;
        Veiculo v = veiculo(req.IdVeiculo);
        if (v == null && !vazio(req.Veiculo) && ws.empresa(req.IdEmpresaVeiculo) != null) v = veiculo(ws.empresa(req.IdEmpresaVeiculo).EmpresaDMS, req.Veiculo);
        if (v == null) return erro(r, NAO_ENCONTRADO);
        if (!seed.PermiteCompartilharVeiculo) return erro(r, "Compartilhamento de veículos não liberado.");
        int idLoja = req.IdEmpresaAnuncio > 0 ? req.IdEmpresaAnuncio : v.IdEmpresa;
        ServidorWS.Empresa loja = ws.empresa(idLoja);
        if (loja == null || !loja.ConsultaEstoque) return erro(r, "Selecione uma loja para continuar.");
        if (req.Preco < 0) return erro(r, "Preço inválido.");
        Anuncio a = new Anuncio();
        a.IdLink = ws.novoId();
        a.IdVeiculo = v.IdVeiculo;
        a.IdEmpresa = idLoja;
        a.IdUsuario = u.IdUsuario;
        a.Preco = req.IdEmpresaAnuncio > 0 ? req.Preco : v.Preco;
        a.Data = new SimpleDateFormat(FORMATO).format(new Date());
        if (req.IdChat > 0) {
            String falha = chatAnuncio == null ? "Não foi possível enviar o anúncio ao atendimento."
                    : chatAnuncio.posta(req.IdChat, u, a.IdLink, v.IdVeiculo, textoAnuncio(v, loja, a.Preco));
            if (falha != null) return erro(r, falha);
        }
        seed.Anuncios.add(a);
        r.ShareData = shareData(a);
        return r;
    }

    /**
     * A vehicle's ad, by IdLink (a shared ad: its store, price and seller) or by IdVeiculo (the
     * vehicle's own store and price).
     */
    private Object buscaDadosAnuncio(String corpo) {
        Geral.TBuscaDadosAnuncio req = ws.gson.fromJson(corpo, Geral.TBuscaDadosAnuncio.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TBuscaDadosAnuncioResultado.class);
        Geral.TBuscaDadosAnuncioResultado r = new Geral.TBuscaDadosAnuncioResultado();
        r.SessaoValida = true;
        Anuncio a = null;
        if (req.IdLink > 0) for (Anuncio x : seed.Anuncios) if (x.IdLink == req.IdLink) a = x;
        Veiculo v = a != null ? veiculo(a.IdVeiculo) : veiculo(req.IdVeiculo);
        if (v == null || (req.IdLink > 0 && a == null)) return erro(r, "Anúncio não encontrado.");
        ServidorWS.Empresa loja = ws.empresa(a != null ? a.IdEmpresa : v.IdEmpresa);
        Modelo m = modelo(v.Modelo);
        Geral.TBuscaDadosAnuncioResultadoVeiculo x = r.Veiculo;
        x.IdVeiculo = v.IdVeiculo;
        x.IdEmpresa = v.IdEmpresa;
        x.Empresa = ws.empresa(v.IdEmpresa).EmpresaDMS;
        x.RevendaOrigem = ws.empresa(v.IdEmpresa).RevendaDMS;
        x.Veiculo = v.Veiculo;
        x.ChaveVeiculo = chave(v);
        x.Titulo = m.NomeMarca + " " + m.Familia;
        x.Marca = m.Marca;
        x.NomeMarca = m.NomeMarca;
        x.Modelo = v.Modelo;
        x.DesModelo = m.DesModelo;
        x.DesFamilia = m.Familia;
        x.AnoFabricacao = v.AnoFabricacao;
        x.AnoModelo = v.AnoModelo;
        x.Quilometragem = v.Km;
        x.Placa = v.Placa;
        x.DesCor = desCor(v.Cor);
        x.DesCombustivel = v.Combustivel;
        x.Cambio = v.Cambio;
        x.Opcionais = v.Opcionais;
        x.NovoUsado = v.NovoUsado;
        x.DesNovoUsado = "N".equals(v.NovoUsado) ? "NOVO" : "USADO";
        x.Preco = a != null ? a.Preco : v.Preco;
        // The announced price below the vehicle's shows the vehicle's struck through.
        x.PrecoAnterior = a != null && a.Preco > 0 && a.Preco < v.Preco ? v.Preco : v.PrecoAnterior;
        x.Midia = new Geral.TBuscaDadosAnuncioResultadoMidia[v.arquivos.size()];
        for (int i = 0; i < v.arquivos.size(); i++) {
            x.Midia[i] = new Geral.TBuscaDadosAnuncioResultadoMidia();
            x.Midia[i].Tipo = "F";
            x.Midia[i].Url = ws.urlArquivo(v.arquivos.get(i));
            x.Midia[i].UrlThumbnail = x.Midia[i].Url;
        }
        r.Loja.IdEmpresa = loja.IdEmpresa;
        r.Loja.Empresa = loja.EmpresaDMS;
        r.Loja.Revenda = loja.RevendaDMS;
        r.Loja.NomeLoja = loja.Nome;
        r.Loja.Endereco = loja.Endereco + " - " + loja.Cidade;
        r.Loja.Fone = loja.Telefone;
        if (a != null) {
            ServidorWS.Usuario vendedor = null;
            for (ServidorWS.Usuario x2 : ws.dados.Usuarios) if (x2.IdUsuario == a.IdUsuario) vendedor = x2;
            r.IdLink = a.IdLink;
            r.TipoProposta = vendedor != null;
            if (vendedor != null) {
                r.Loja.NomeVendedor = vendedor.NomeUsuario;
                Long foto = ws.colunasArquivo.get(Geral.TEnviaArquivoTabela.GER_USUARIO + "." + Geral.TEnviaArquivoColuna.ID_ARQUIVO_FOTO + "." + vendedor.IdUsuario);
                ServidorWS.Arquivo arq = foto == null ? null : ws.arquivos.get(foto);
                r.Loja.UrlImagemVendedor = arq == null ? null : ws.urlArquivo(arq);
            }
            r.DataValidade = validade(a);
            r.InfoAdicional = "Condição válida até " + r.DataValidade + ".";
            r.ShareData = shareData(a);
        }
        r.DtInteresse = interesses(u);
        return r;
    }

    /** The day an ad's condition ends: DiasValidadeAnuncio after it was shared. */
    private String validade(Anuncio a) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat(FORMATO).parse(a.Data));
            c.add(Calendar.DAY_OF_MONTH, seed.DiasValidadeAnuncio);
            return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
        } catch (ParseException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- customer's vehicle registration

    private static String semMascara(String placa) {
        return placa == null ? "" : placa.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    /**
     * "C" looks the plate up (among the customers' vehicles and those registered here) and offers
     * the models, colours and the possible owners; "I" records the vehicle for the owner
     * (IdClienteDMSCadastro), or takes the known one over with its km when it is already theirs
     * or has no owner; "S" asks for the take-over of another owner's vehicle with the documents
     * (ListaImagens, stored files).
     */
    private Object registraVeiculo(String corpo) {
        Geral.TRegistraVeiculo req = ws.gson.fromJson(corpo, Geral.TRegistraVeiculo.class);
        ServidorWS.Usuario u = ws.usuario(req.SessionId);
        if (u == null) return ws.sessaoInvalida(Geral.TRegistraVeiculoResultado.class);
        Geral.TRegistraVeiculoResultado r = new Geral.TRegistraVeiculoResultado();
        r.SessaoValida = true;
        long dono = req.IdClienteDMSCadastro > 0 ? req.IdClienteDMSCadastro : req.IdClienteDMS;
        ServidorWS.Cliente cliente = clienteDMS(dono);
        if (cliente == null) return erro(r, "Cliente " + dono + " não encontrado.");
        String placa = semMascara(req.Placa);
        if (placa.length() != 7) return erro(r, "Placa inválida.");
        Registro achado = null;
        for (Registro x : registrados) if (x.Placa.equals(placa)) achado = x;
        if (achado == null)
            for (ServidorWS.Veiculo s : ws.dados.Veiculos)
                if (semMascara(s.Placa).equals(placa)) {
                    ServidorWS.Cliente c = cliente(s.IdCliente);
                    achado = new Registro();
                    achado.Placa = placa;
                    achado.Chassi = s.Chassi;
                    achado.IdClienteDMS = c == null ? 0 : c.IdClienteDMS;
                    achado.Modelo = s.Modelo;
                    achado.AnoFabricacao = s.AnoFabricacao;
                    achado.AnoModelo = s.AnoModelo;
                    achado.Km = s.Km;
                }
        boolean permite = achado != null && (achado.IdClienteDMS == 0 || achado.IdClienteDMS == dono);
        switch (req.Operacao == null ? "" : req.Operacao) {
            case "C": {
                r.VeiculoLocalizado = achado != null;
                r.PermiteContinuar = permite;
                if (achado != null) {
                    r.Chassi = achado.Chassi;
                    r.Placa = achado.Placa;
                    Modelo m = modelo(achado.Modelo);
                    r.DesModelo = m.DesModelo != null ? m.DesModelo : achado.Modelo;
                    r.AnoFabricacao = achado.AnoFabricacao;
                    r.AnoModelo = achado.AnoModelo;
                }
                Tabela modelos = new Tabela("MARCA:String", "NOME_MARCA:String", "MODELO:String", "DES_MODELO:String");
                for (Modelo m : seed.Modelos) modelos.linha(m.Marca, m.NomeMarca, m.Modelo, m.DesModelo);
                Tabela cores = new Tabela("COR:String", "DES_COR:String");
                for (Cor c : seed.Cores) cores.linha(c.Cor, c.DesCor);
                r.DtModelos = Tabela.conjunto(ws.gson, modelos);
                r.DtCores = Tabela.conjunto(ws.gson, cores);
                r.DtClientes = Tabela.conjunto(ws.gson, new Tabela("CLIENTE:Int64", "NOME:String").linha(cliente.IdClienteDMS, cliente.Nome));
                return r;
            }
            case "I": {
                if (req.Km <= 0) return erro(r, "KM inválida.");
                if (achado != null) {
                    if (!permite) return erro(r, "O veículo informado encontra-se registrado em nome de outro proprietário.");
                    registrados.remove(achado);
                    achado.IdClienteDMS = dono;
                    achado.Km = req.Km;
                    registrados.add(achado);
                    r.Chassi = achado.Chassi;
                    r.Placa = placa;
                    return r;
                }
                if (modelo(req.Modelo).Modelo == null) return erro(r, "Selecione um modelo para continuar.");
                if (vazio(req.Cor)) return erro(r, "Selecione uma cor para continuar.");
                int proximoAno = Calendar.getInstance().get(Calendar.YEAR) + 1;
                if (req.AnoFabricacao < 1960 || req.AnoFabricacao > proximoAno || req.AnoModelo < 1960 || req.AnoModelo > proximoAno)
                    return erro(r, "Ano fabricação inválido.");
                Registro n = new Registro();
                n.Placa = placa;
                // A plate the DMS does not know gets a chassis of its own, as the DMS registers it.
                n.Chassi = String.format("9MOVI%05d%s", registrados.size() + 1, placa);
                n.IdClienteDMS = dono;
                n.Modelo = req.Modelo;
                n.Cor = req.Cor;
                n.AnoFabricacao = req.AnoFabricacao;
                n.AnoModelo = req.AnoModelo;
                n.DataPrimeiraVenda = req.DataPrimeiraVenda;
                n.Km = req.Km;
                registrados.add(n);
                r.Chassi = n.Chassi;
                r.Placa = placa;
                return r;
            }
            case "S": {
                if (achado == null) return erro(r, "Veículo não localizado.");
                if (req.ListaImagens == null || req.ListaImagens.length == 0) return erro(r, "Anexe ao menos um documento para continuar.");
                for (long id : req.ListaImagens) if (!ws.arquivos.containsKey(id)) return erro(r, "Documento " + id + " não encontrado.");
                Registro s = new Registro();
                s.Placa = placa;
                s.Chassi = achado.Chassi;
                s.IdClienteDMS = dono;
                s.Documentos = req.ListaImagens;
                solicitacoes.add(s);
                return r;
            }
            default:
                return erro(r, "Operação desconhecida: " + req.Operacao);
        }
    }

    /** The result marked as an error with the message. */
    private static <T> T erro(T res, String mensagem) {
        try {
            res.getClass().getField("Erro").setBoolean(res, true);
            res.getClass().getField("MensagemErro").set(res, mensagem);
            return res;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
