/*
 * Declares, inside the holder class Geral, the data types and enums that other parts of the
 * program fill and read. Apart from the two TParametro constructors, none of these types has any
 * behavior. Most types pair a request holding SessionId and IdUsuario with a result holding Erro,
 * SessaoValida, ErroOperacional and MensagemErro next to its payload. Tables travel as TDataTable
 * or TRetornoDados, which pair a TGrupoCampos array of TColuna descriptions with a ListaDados
 * string array. Every nested class implements Serializable and exposes public fields. Field
 * initializers create nested objects eagerly where written, while arrays, strings, boxed numbers
 * and enum fields start null.
 */
package movi.componentes;

import java.io.Serializable;
import java.util.Date;

/**
 * The annotation has source retention, so it only silences the inspection that suggests narrowing
 * public access. It leaves the compiled classes unchanged and covers every member nested below.
 */
@SuppressWarnings("WeakerAccess")
public class Geral {

        /**
         * Java serialization writes enum constants by name, so renaming a constant breaks reading
         * of streams written before the rename. ordinal() follows declaration order, so inserting
         * a constant before OS_ABERTURA would move it from position 2 to 3.
         */
        public enum TLinxPayOrigem {
                ATENDIMENTO_BALCAO,
                OS_FECHAMENTO,
                OS_ABERTURA
        }

        /**
         * Until a producer sets them, Erro, ErroOperacional and SessaoValida all read false and
         * MensagemErro reads null. A freshly built result therefore looks free of errors but
         * reports an invalid session. The same defaults apply to every result type below that
         * declares these flags. DtAtendimentos is non-null right after construction, but both of
         * its arrays are null.
         */
        public static class TBuscaAtendimentosResultado implements Serializable {
                public TDataTable DtAtendimentos = new TDataTable();
                public boolean Erro, SessaoValida, ErroOperacional;
                public String MensagemErro;
        }

        /**
         * Cliente and IdUsuario default to 0. ListaEmpresas, DataInicial and DataFinal are single
         * strings while TiposTransacao is a string array, and all four start null. An unset filter
         * therefore arrives as null rather than as an empty value.
         */
        public static class TBuscaAtendimentos implements Serializable {
                public long Cliente;
                public String ListaEmpresas, DataInicial, DataFinal;
                public long IdUsuario;
                public String[] TiposTransacao;
        }

        /**
         * Each TDataTable in this two-variable declaration gets its own new instance, so DtEstoque
         * and DtInteresse share no state after construction. Filling one leaves the other's
         * GrupoCampos and ListaDados null.
         */
        public static class TBuscaEstoqueAppResultado implements Serializable {
                public boolean Erro, SessaoValida, ErroOperacional;
                public String MensagemErro;
                public TDataTable DtEstoque = new TDataTable(),
                        DtInteresse = new TDataTable();
        }

        public static class TBuscaEstoqueApp implements Serializable {
                public long IdUsuario;
                public String SessionId;
        }

        /**
         * The table shape is flattened here, as in TBuscaDadosEstoqueResultado and
         * TBuscaEstoqueModeloResultado but unlike TBuscaEstoqueAppResultado. GrupoCampos and
         * ListaDados sit directly on the result and start null, and only DtInteresse is pre-built.
         * Copying a TDataTable into this result means assigning both arrays separately.
         * PermiteCompartilharVeiculo defaults to false.
         */
        public static class TBuscaEstoqueDMSResultado implements Serializable {
                public boolean Erro, SessaoValida,
                        PermiteCompartilharVeiculo, ErroOperacional;
                public String MensagemErro;
                public TGrupoCampos[] GrupoCampos;
                public String[] ListaDados;
                public TDataTable DtInteresse = new TDataTable();
        }

        /**
         * A field of this enum type starts null, and a switch statement on a null enum reference
         * throws NullPointerException. Code switching on a CARREGAR or GRAVAR value needs the
         * field set first.
         */
        public enum TTipoConfiguracao {
                CARREGAR,
                GRAVAR
        }

        /**
         * Itens stays null until assigned. Allocating it with new
         * TBuscaModelosNovosResultadoItem[3] yields three null slots, not three items, so each
         * slot needs its own constructor call.
         */
        public static class TBuscaModelosNovosResultado implements Serializable {
                public boolean Erro, SessaoValida;
                public String MensagemErro;
                public boolean ErroOperacional;
                public TBuscaModelosNovosResultadoItem Itens[];
        }

        /**
         * Each item builds its own TBuscaConteudoResultado on construction, so a list of three
         * items holds three distinct content objects. The Itens arrays inside those content
         * objects are still null.
         */
        public static class TBuscaModelosNovosResultadoItem implements Serializable {
                public long Id;
                public String Modelo, DesModelo, UrlCapa;
                public TBuscaConteudoResultado Conteudo = new TBuscaConteudoResultado();
        }

        public static class TBuscaModelosNovos implements Serializable {
                public String Marca, SessionId;
                public long IdUsuario;
        }

        /**
         * Construction cascades through the initializers. One instance creates the object at
         * dynamicLinkInfo, which creates androidInfo, iosInfo and socialMetaTagInfo in turn: five
         * objects in all, each with null string fields. The lowercase field names differ from the
         * capitalized style used in most of this file.
         */
        public static class TFirebaseDynamic implements Serializable {
        public TFirebaseDynamicInfo dynamicLinkInfo = new TFirebaseDynamicInfo();
        }

        public static class TFirebaseDynamicInfo implements Serializable {
                /**
                 * domainUriPrefix and link start null, but the three nested holders exist right
                 * after construction. A caller can therefore assign androidInfo.androidPackageName
                 * without creating androidInfo first.
                 */
                public String domainUriPrefix, link;
                public TFirebaseDynamicInfoAndroid androidInfo = new TFirebaseDynamicInfoAndroid();
                public TFirebaseDynamicInfoIos iosInfo = new TFirebaseDynamicInfoIos();
                public TFirebaseDynamicSocial socialMetaTagInfo = new TFirebaseDynamicSocial();
        }

        public static class TFirebaseDynamicInfoAndroid implements Serializable {
                public String androidPackageName;
        }

        public static class TFirebaseDynamicInfoIos implements Serializable {
                public String iosBundleId;
        }

        public static class TFirebaseDynamicSocial implements Serializable {
                public String socialDescription, socialImageLink, socialTitle;
        }

        /**
         * Operacao is pre-built, but its type has no initializers. Its DataHoraIni, DataHoraFim,
         * Solicitacoes and Solicitacoes2 start null and its numeric fields start at 0. IdEmpresa
         * is an int while IdFicha and IdUsuario are longs, so assigning a long to IdEmpresa needs
         * an explicit narrowing cast.
         */
        public static class TIncluiAgendamentoDMS implements Serializable {
                public TMobIncluiAgendamento Operacao = new TMobIncluiAgendamento();
                public String SessionId;
                public int IdEmpresa;
                public long IdFicha, IdUsuario;
        }

        /**
         * MensagemConfirmacao is a second message slot beside MensagemErro. IdResposta defaults to
         * 0, so this field alone does not distinguish an unset id from a real zero.
         */
        public static class TIncluiAgendamentoDMSResultado implements Serializable {
                public boolean Erro, SessaoValida, ErroOperacional;
                public String MensagemErro, MensagemConfirmacao;
                public long IdResposta;
        }

        /**
         * IdUsuarioEncaminhado is a boxed Long, so unlike the primitive fields it can be null,
         * which differs from 0. Assigning it to a primitive long, such as the same-named field of
         * TDadosAtendimentoCapa or TIncluiAtendimento, unboxes it and throws NullPointerException
         * when it is null. DataHoraNovo is a string, not a Date.
         */
        public static class TOperacaoProvidencia implements Serializable {
                public String DataHoraNovo;
                public String TipoOperacao;
                public String Descricao;
                public long IdArquivoPacote;
                public Long IdUsuarioEncaminhado;
                public boolean Publico;
                public int IdTipoProvidencia, IdMotivo, FormaContato;
        }

        /**
         * Nine long identifiers share one declaration and all default to 0. AtendimentoDMS is
         * pre-built from a type without initializers, so its strings are null and its numbers are
         * 0 until filled. IgnorarRepetido defaults to false.
         */
        public static class TChatNovo implements Serializable {
                public long IdOferta, IdUsuario, IdUsuarioTomador, IdConteudo,
                        IdLink, IdVeiculo, IdCliente, IdArquivo, IdAtendimento;
                public String SessionId, MensagemAdicional, Assunto;
                public TIncluiAtendimentoDMS AtendimentoDMS = new TIncluiAtendimentoDMS();
                public int IdEmpresa, TipoDepartamento, IdDepartamento;
                public boolean IgnorarRepetido;
        }

        /**
         * This result declares Erro and SessaoValida but no ErroOperacional field, so code that
         * reads ErroOperacional from other results has no counterpart here. IdChat defaults to 0,
         * and DataInicio is a string rather than a Date.
         */
        public static class TChatNovoResultado implements Serializable {
                public boolean Erro, SessaoValida;
                public String MensagemErro, NomeUsuario, DataInicio;
                public long IdChat;
        }

        /**
         * Construction creates four nested objects, Loja, Veiculo, ShareData and DtInteresse, so
         * their fields can be written directly. The arrays inside them, Veiculo.Midia and
         * ShareData.Anexos, still start null. TipoProposta defaults to false.
         */
        public static class TBuscaDadosAnuncioResultado implements Serializable {
                public boolean Erro, SessaoValida, ErroOperacional, TipoProposta;
                public String MensagemErro, InfoAdicional, DataValidade;
                public long IdLink;
                public TBuscaDadosAnuncioResultadoLoja Loja = new TBuscaDadosAnuncioResultadoLoja();
                public TBuscaDadosAnuncioResultadoVeiculo Veiculo = new TBuscaDadosAnuncioResultadoVeiculo();
                public TShareData ShareData = new TShareData();
                public TDataTable DtInteresse = new TDataTable();
        }

        /**
         * The ids mix widths: IdEmpresaAnuncio and IdEmpresaVeiculo are ints, while IdVeiculo,
         * IdUsuario and IdLink are longs. Veiculo here is a string, whereas the result's Veiculo
         * is an object.
         */
        public static class TBuscaDadosAnuncio implements Serializable {
                public int IdEmpresaAnuncio, IdEmpresaVeiculo;
                public long IdVeiculo, IdUsuario, IdLink;
                public String Veiculo, SessionId, Token;
        }

        /**
         * Holds three int codes and nine strings. The strings default to null, not to empty text,
         * so a reader building display text from them needs null checks.
         */
        public static class TBuscaDadosAnuncioResultadoLoja implements Serializable {
                public int Empresa, Revenda, IdEmpresa;
                public String NomeLoja, Endereco, NomeVendedor, Fone, UrlFachada,
                        UrlIcone, LinkDownloadApp, NomeAplicativo, UrlImagemVendedor;
        }

        /**
         * Quilometragem is a long here but an int in TBuscaCadastroVeiculoResultado. A narrowing
         * cast keeps only the low 32 bits, so 3000000000 becomes -1294967296. Preco and
         * PrecoAnterior default to 0.0, which cannot be told apart from a real zero.
         */
        public static class TBuscaDadosAnuncioResultadoVeiculo implements Serializable {
                public int AnoFabricacao, AnoModelo, Empresa, RevendaOrigem,
                        IdEmpresa;
                public boolean MostrarTitulo;
                public long IdVeiculo, Quilometragem;
                public double Preco, PrecoAnterior;
                public String Veiculo, Titulo, Marca, Modelo, DesFamilia, Placa, DesCor,
                        DesModelo, NomeMarca, DesCombustivel, NovoUsado, Cambio, ChaveVeiculo,
                        Opcionais, TituloCorFundo, DesNovoUsado, TituloCorTexto;
                /**
                 * Midia stays null until assigned; each element carries Tipo, Url and UrlThumbnail
                 * as strings.
                 */
                public TBuscaDadosAnuncioResultadoMidia[] Midia;
        }

        public static class TBuscaDadosAnuncioResultadoMidia implements Serializable {
                public String Tipo, Url, UrlThumbnail;
        }

        /**
         * All four strings and the Anexos array start null. The result types that embed this
         * object create it eagerly, but not its Anexos array.
         */
        public static class TShareData implements Serializable {
                public String Text, Subject, Link, Title;
                public TShareDataAnexo Anexos[];
        }

        public static class TShareDataAnexo implements Serializable {
                public String Url, Tipo;
        }

        /**
         * ordinal() returns 0 for IMAGEM, 1 for GIF and 2 for the third constant, following
         * declaration order. Appending constants keeps these positions, while inserting before one
         * of them shifts it.
         */
        public enum TTipoRecurso {
                IMAGEM,
                GIF,
                LINK_YOUTUBE
        }

        public static class TCompartilharVeiculoResultado implements Serializable {
                public boolean Erro, SessaoValida, ErroOperacional;
                public String MensagemErro;
                public TShareData ShareData = new TShareData();
        }

        /**
         * Preco is a primitive double defaulting to 0.0. IdVeiculo, IdChat and IdUsuario default
         * to 0, and the two company ids are ints.
         */
        public static class TCompartilharVeiculo implements Serializable {
                public long IdVeiculo, IdChat, IdUsuario;
                public String Veiculo, SessionId;
                public int IdEmpresaAnuncio, IdEmpresaVeiculo;
                public double Preco;
        }

    /**
     * Even with a single constant, a field of this type has two states, because it can also hold
     * null.
     */
    public enum TTipoAprovacao {
        APROVA_VINCULAR_CNPJ
    }

        /**
         * Tipo starts null rather than APROVA_VINCULAR_CNPJ, so the constant must be assigned
         * explicitly. CampoAux1 and CampoAux2 are free-form strings with no structure declared
         * here.
         */
        public static class TIncluiAprovacao implements Serializable {
                public String CampoAux1, CampoAux2, Descricao;
                public TTipoAprovacao Tipo;
                public int IdEmpresa;
                public long IdUsuario, IdCliente;
                public String SessionId;
        }

        /**
         * values() returns a new array in declaration order on each call, with ESTOQUE at index 0
         * and DIVERSA at index 7.
         */
        public enum TMontaUrlTipo {
                ESTOQUE, MODELO, PROMOCAO, LOJA, CATALOGO, PERFIL, USUARIO, DIVERSA
        }

    /**
     * Declares only the error flags and message, with no SessaoValida and no payload field. A
     * successful result therefore carries no data of its own.
     */
    public static class TBuscaDadosVeiculoResultado implements Serializable {
        public boolean Erro, ErroOperacional;
        public String MensagemErro;
    }

    public static class TBuscaDadosVeiculo implements Serializable {
        public String Token;
    }

    public static class TOperacaoComplementarResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
    }

        /**
         * There is no SessionId field, unlike most request types. Parametros is an array of
         * name/value string pairs, and Codigo and UsuarioAcao default to 0.
         */
        public static class TOperacaoComplementar implements Serializable {
                public TParametro Parametros[];
                public int Codigo, UsuarioAcao;
                public long IdUsuario;
        }

        /**
         * Carries no SessaoValida flag. EmpresaPadraoDMS and RevendaPadraoDMS also appear as ints
         * in TResultadoLogin and TConfigMobile, so values copy across without conversion.
         */
        public static class TMobBuscaUrlServicosResultado implements Serializable {
                public boolean Erro, IntegracaoExterna;
                public String MensagemErro, UrlServicosDMS;
                public int EmpresaPadraoDMS, RevendaPadraoDMS;
        }

        /**
         * VersaoPrograma is an int here, as it is in TLogin. LoginClient and LoginApp default to
         * false and IdEmpresaGrupo to 0.
         */
        public static class TMobBuscaUrlServicos implements Serializable {
                public boolean LoginClient, LoginApp;
                public int IdEmpresaGrupo, VersaoPrograma;
        }

        /**
         * CadastroCliente is pre-built, and its own initializer creates a TRetornoDados. One
         * instance of this result therefore brings two more objects with it.
         */
        public static class TSubstituirClienteResultado implements Serializable {
                public boolean Erro, SessaoValida, ErroOperacional;
                public String MensagemErro;
                public TSincronizaClienteDMSResultado CadastroCliente = new TSincronizaClienteDMSResultado();
        }

        public static class TSubstituirCliente implements Serializable {
                public long ClienteOrigem, ClienteDestino, IdUsuario;
                public String SessionId;
        }

        /**
         * Stream is a string rather than a byte array, so whatever content it carries must already
         * be in text form. DtIndice is pre-built, while IdDocumentacao defaults to 0.
         */
        public static class TOperacaoDocumentacaoResultado implements Serializable {
                public boolean Erro, SessaoValida, ErroOperacional;
                public long IdDocumentacao;
                public String MensagemErro, Stream;
                public TDataTable DtIndice = new TDataTable();
        }

        /**
         * Atualizacao is an array of TParametro name/value pairs. Stream, MimeType and Extensao
         * appear together here and again in several operation types and the offer thumbnail
         * holder. In each case they are three separate strings with nothing linking them.
         */
        public static class TOperacaoDocumentacao implements Serializable {
                public TParametro Atualizacao[];
                public long IdDocumentacao, IdUsuario;
                public boolean ModoEdicao;
                public String Operacao, SessionId, Stream, MimeType, Extensao;
        }

        /**
         * CadastroVeiculo is pre-built, and its type creates a TRetornoDados and a TDataTable in
         * turn. This result therefore starts with four objects.
         */
        public static class TAtualizaCadastroVeiculoResultado implements Serializable {
                public boolean Erro, SessaoValida, ErroOperacional;
                public String MensagemErro;
                public TBuscaCadastroVeiculoResultado CadastroVeiculo = new TBuscaCadastroVeiculoResultado();
        }

        /**
         * IdServico is a long while IdGrupo is an int. DtGrupos and DtServicos are two separately
         * created tables.
         */
        public static class TOperacaoServicoResultado implements Serializable {
                public boolean Erro, SessaoValida, ErroOperacional;
                public long IdServico;
                public int IdGrupo;
                public String MensagemErro;
                public TDataTable DtGrupos = new TDataTable(),
                        DtServicos = new TDataTable();
        }

        /**
         * ListaIdEmpresaDuplicar is an int array, whereas most request types here pass company
         * lists as a single string such as ListaEmpresas. Both the array and the strings start
         * null.
         */
        public static class TOperacaoServico implements Serializable {
                public TParametro Atualizacao[];
                public long IdUsuario, IdServico;
                public String SessionId, Operacao, Extensao, Stream, MimeType;
                public int IdEmpresa, IdGrupo;
                public int[] ListaIdEmpresaDuplicar;
        }

        public static class TBuscaNotasFiscaisResultado implements Serializable {
                public boolean Erro, SessaoValida, ErroOperacional;
                public String MensagemErro;
                public TDataTable DataTable = new TDataTable();
        }

        public static class TBuscaNotasFiscais implements Serializable {
                public String ListaEmpresasRevendas, ListaTransacoesNota, SessionId;
                public long Cliente, IdUsuario;
        }

        /**
         * ClientesAssociados is a long array that starts null, separate from the pre-built
         * DataTable.
         */
        public static class TBuscaDadosNotaFiscalResultado implements Serializable {
                public boolean Erro, SessaoValida, ErroOperacional;
                public long[] ClientesAssociados;
                public String MensagemErro;
                public TDataTable DataTable = new TDataTable();
        }

        public static class TBaixarArquivoResultado implements Serializable {
                public boolean Erro, SessaoValida, ErroOperacional;
                public String Stream, MimeType, NomeArquivo, MensagemErro;
        }

        /**
         * Parametros passes every value as text, like the other TParametro arrays in this file.
         * Operacao is a plain string.
         */
        public static class TBaixarArquivo implements Serializable {
                public String SessionId, Operacao;
                public TParametro Parametros[];
                public long IdUsuario;
        }

    /**
     * Mixes widths: Cliente, NumeroNotaFiscal and IdUsuario are longs, Empresa, Revenda and
     * Contador are ints, and Serie and TipoTransacao are strings.
     */
    public static class TBuscaDadosNotaFiscal implements Serializable {
        public long Cliente, NumeroNotaFiscal, IdUsuario;
        public int Empresa, Revenda, Contador;
        public String Serie, TipoTransacao;
    }

    public static class TNotificarStatusAtendimentoResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
    }

    /**
     * Contato is a long while IdEmpresa is an int; both default to 0.
     */
    public static class TNotificarStatusAtendimento implements Serializable {
        public long Contato, IdUsuario;
        public int IdEmpresa;
        public String SessionId;
    }

    /**
     * TempToken is a string, as is the TempToken field of TLogin, so one can be assigned to the
     * other directly.
     */
    public static class TTokenTempResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro, TempToken;
    }

    public static class TTokenTemp implements Serializable {
        public String SessionId;
        public long IdUsuario;
    }

    /**
     * Declares no SessionId, only two longs defaulting to 0.
     */
    public static class TExcluiClienteProspect implements Serializable {
        public long Cliente, IdUsuario;
    }

    public enum TTipoLocalServicos {
        LOCAL_MEMORIA,
        LOCAL_PRINCIPAL,
        LOCAL_DMS
    }

    /**
     * DadosChassi is pre-built and creates its own Dados item and Periodicos table. The item's
     * Fotos, Clientes and Proprietarios arrays stay null. GruposItens and the two item arrays
     * declared together also start null.
     */
    public static class TBuscaServicosDisponiveisResultado implements Serializable {
        public boolean Erro, SessaoValida, PerguntarAvaliacaoVeiculo, PerguntarClienteAguarda, ErroOperacional;
        public String MensagemErro, TituloAvaliacaoVeiculo, TituloClienteAguarda;
        public TBuscaDadosChassiResultado DadosChassi = new TBuscaDadosChassiResultado();
        public TGrupoItemOficina[] GruposItens;
        public TItemOficina[] ItensOficinaAjustado, ItensOficinaPersonalizado;
    }

    /**
     * KmAtualizacao and ClienteConsulta are longs, and the int fields default to 0.
     * ItensOficinaReferencia starts null. UtilizaPPSo also appears in TBuscaDadosChassi and
     * TMobBuscaInfoCheckin.
     */
    public static class TBuscaServicosDisponiveis implements Serializable {
        public boolean UtilizaPPSo;
        public String SessionId, Chassi, MarcaRevenda, PeriodicosKmDesconsiderar;
        public long IdUsuario, ClienteConsulta, KmAtualizacao;
        public int IdEmpresa, Revenda, Empresa, UsuarioAcao;
        public TItemOficina[] ItensOficinaReferencia;
    }

    /**
     * IdFidelidade is an int here and in the matching request. DtFidelidade and DtClientes are
     * separate instances.
     */
    public static class TOperacaoFidelidadeResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public int IdFidelidade;
        public TDataTable DtFidelidade = new TDataTable(),
                DtClientes = new TDataTable();
    }

    /**
     * FusoHorarioLocal is an int here but a string in TLogin, so passing a value between the two
     * needs an explicit conversion.
     */
    public static class TOperacaoFidelidade implements Serializable {
        public String Operacao, SessionId;
        public TParametro Atualizacao[];
        public int IdFidelidade, IdEmpresaGrupo, FusoHorarioLocal;
        public long IdUsuario, IdFidelidadeCliente;
    }

    /**
     * Each of the three tables in this declaration is its own new instance. AnoModelo and
     * AnoFabricacao default to 0, and VeiculoLocalizado and PermiteContinuar default to false.
     */
    public static class TRegistraVeiculoResultado implements Serializable {
        public boolean Erro, SessaoValida, VeiculoLocalizado, PermiteContinuar, ErroOperacional;
        public int AnoModelo, AnoFabricacao;
        public String MensagemErro, Chassi, Placa, DesModelo;
        public TDataTable DtModelos = new TDataTable(),
                DtCores = new TDataTable(),
                DtClientes = new TDataTable();
    }

    public static class TRegistraVeiculo implements Serializable {
        /**
         * DataPrimeiraVenda is a string here but a Date in TIncluiChassi.
         */
        public String SessionId, Operacao, Modelo, Cor, Chassi, Placa, DataPrimeiraVenda;
        /**
         * Only ListaImagens carries the brackets in this declaration, so it alone is a long array.
         * IdUsuario, IdClienteDMS and IdClienteDMSCadastro are plain longs.
         */
        public long IdUsuario, IdClienteDMS, IdClienteDMSCadastro, ListaImagens[];
        public int Km, Revenda, Empresa, AnoModelo, AnoFabricacao;
    }

    public static class TBuscaCartaoFidelidadeResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TBuscaCartaoFidelidadeResultadoItem[] Itens;
    }

    /**
     * Each item pre-builds its own DadosConteudo. IdConteudoBeneficios and Cliente are longs and
     * IdFidelidade is an int.
     */
    public static class TBuscaCartaoFidelidadeResultadoItem implements Serializable {
        public String Descricao, ArquivoUrl, NomeCliente, DataValidade;
        public int IdFidelidade;
        public long IdConteudoBeneficios, Cliente;
        public TBuscaConteudoResultado DadosConteudo = new TBuscaConteudoResultado();
    }

    public static class TBuscaCartaoFidelidade implements Serializable {
        public String SessionId;
        public long IdUsuario;
        public int IdFidelidade;
        public boolean IgnorarItensConteudo;
    }

    /**
     * Construction creates three objects, DtCupom, DtClientes and DadosConteudo, while Empresas
     * starts null. The three Caption strings and Descricao are separate texts that start null.
     */
    public static class TOperacaoCupomResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro, CaptionBotao, CaptionPrompt, Descricao,
                CaptionConfirmacao;
        public int IdCupom;
        public TEmpresa[] Empresas;
        public long IdConteudo;
        public TDataTable DtCupom = new TDataTable(),
                DtClientes = new TDataTable();
        public TBuscaConteudoResultado DadosConteudo = new TBuscaConteudoResultado();
    }

    /**
     * CodigoCupom is a string while IdCupom is an int. FusoHorarioLocal is an int, as in the
     * loyalty request.
     */
    public static class TOperacaoCupom implements Serializable {
        public String CodigoCupom, Operacao, SessionId;
        public boolean IgnorarItensConteudo;
        public long IdUsuario;
        public int IdCupom, IdEmpresaGrupo, FusoHorarioLocal;
        public TParametro Atualizacao[];
    }

    public static class TOperacaoCheckinResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
    }

    public static class TOperacaoCheckin implements Serializable {
        public String SessionId;
        public TParametro Atualizacao[];
        public long IdUsuario, IdCheckin;
    }

    public static class TAtualizaUsuarioResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
    }

    /**
     * IdUsuario and IdUsuarioAlteracao are two separate longs, and nothing here requires them to
     * differ or to match.
     */
    public static class TAtualizaUsuario implements Serializable {
        public long IdUsuario, IdUsuarioAlteracao;
        public TParametro Atualizacao[];
        public String SessionId;
    }

    /**
     * Andamento defaults to false and IdUsuarioTomador to 0. The two message tables are separate
     * instances.
     */
    public static class TOperacaoChatResultado implements Serializable {
        public boolean Erro, SessaoValida, Andamento, ErroOperacional;
        public long IdUsuarioTomador;
        public String MensagemErro;
        public TDataTable DtNovasMensagens = new TDataTable(),
                DtMensagensLidas = new TDataTable();
    }

    public static class TOperacaoChat implements Serializable {
        public boolean BuscarMensagens, MarcarLeitura;
        public String SessionId;
        /**
         * Only ListaMensagensPendentes has brackets, so it alone is a long array. IdUsuario,
         * IdChat, IdMaiorMensagem and IdMensagemLida are plain longs defaulting to 0.
         */
        public long IdUsuario, IdChat, IdMaiorMensagem, IdMensagemLida, ListaMensagensPendentes[];
        /**
         * Mensagem is pre-built, so its fields can be set without creating it. Its type has no
         * initializers, so its Mensagem text starts null.
         */
        public TOperacaoChatMensagem Mensagem = new TOperacaoChatMensagem();
    }

    /**
     * Tipo and Status are plain ints with no enum tied to them here. ComandoTermino defaults to
     * false and IdArquivo to 0.
     */
    public static class TOperacaoChatMensagem implements Serializable {
        public boolean ComandoTermino;
        public int Tipo, Status;
        public long IdArquivo;
        public String Mensagem;
    }

    public static class TBuscaDadosChatResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TDataTable Dados = new TDataTable();
    }

    public static class TBuscaDadosChat implements Serializable {
        public long IdChat, IdUsuario;
        public String SessionId;
    }

    public static class TBuscaAprovacoesResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TDataTable Dados = new TDataTable();
    }

    public static class TBuscaAprovacoes implements Serializable {
        public long IdUsuario, IdClienteDMS;
        public String SessionId;
    }

    /**
     * There is no SessionId field. Veiculos is an array of Chassi and Quilometragem pairs that
     * starts null.
     */
    public static class TAtualizaPeriodicosContatados implements Serializable {
        public long IdUsuario;
        public TAtualizaPeriodicosContatadosItem Veiculos[];
    }

    /**
     * Quilometragem is an int here, so it cannot store values above 2147483647.
     */
    public static class TAtualizaPeriodicosContatadosItem implements Serializable {
        public String Chassi;
        public int Quilometragem;
    }

    public static class TBuscaRevisoesPendentesResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TBuscaRevisoesPendentesResultadoRevisao Revisoes[];
    }

    public static class TBuscaRevisoesPendentes implements Serializable {
        public int Empresa, Revenda;
        public long IdUsuario;
        public String Marca, DataInicial, DataFinal, ListaKmIgnorar;
    }

    public static class TBuscaRevisoesPendentesResultadoRevisao implements Serializable {
        public String Chassi, Placa, DesModelo, CodigoNovo, DataPrevista;
        /**
         * Each TCliente put in Clientes builds its own CadastroCliente and that object's
         * RetornoDados. Filling an array with 10 new clients therefore creates 30 objects besides
         * the array itself.
         */
        public TCliente Clientes[];
        public int Quilometragem;
    }

    /**
     * Atendimento is a TBuscaDadosAtendimentoResultado, whose initializers create eleven further
     * objects. Constructing this result therefore allocates thirteen objects in all.
     */
    public static class TOperacaoPecaServicoResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TBuscaDadosAtendimentoResultado Atendimento = new TBuscaDadosAtendimentoResultado();
    }

    /**
     * Resposta is pre-built, while Categorias starts null.
     */
    public static class TLinxPPSoResultado implements Serializable {
        public TLinxResposta Resposta = new TLinxResposta();
        public TLinxPPSoResultadoCategorias Categorias[];
    }

    /**
     * Forms the first of three nested array levels: categories hold Pacotes, and packages hold
     * Itens. Each level is null until filled, so a reader walking down needs a null check at every
     * step. Codigo is a long.
     */
    public static class TLinxPPSoResultadoCategorias implements Serializable {
        public String Descricao;
        public long Codigo;
        public TLinxPPSoResultadoCategoriasPacotes Pacotes[];
    }

    /**
     * Valor is a double and Ppso defaults to false.
     */
    public static class TLinxPPSoResultadoCategoriasPacotes implements Serializable {
        public String CodigoPacote, Descricao;
        public double Valor;
        public boolean Ppso;
        public TLinxPPSoResultadoCategoriasPacotesItem Itens[];
    }

    /**
     * QuantidadeItem, ValorUnitario and TotalItem are independent doubles, and nothing here
     * computes TotalItem from the other two. Situacao is an int.
     */
    public static class TLinxPPSoResultadoCategoriasPacotesItem implements Serializable {
        public String TipoItem, CodigoItem, DescricaoItem;
        public int Situacao;
        public double QuantidadeItem, ValorUnitario, TotalItem;
    }

    /**
     * Kilometragem is a long while CodigoUsuario is an int. Filial is pre-built, so its
     * CodigoFilial and Bandeira can be set directly.
     */
    public static class TLinxPPSo implements Serializable {
        public boolean BuscaPpso, PrecoSiteVW;
        public long Kilometragem;
        public String Chassi, CodigoModeloVeiculo, Descricao, CodigoAgenda, DescricaoServico;
        public int CodigoUsuario;
        public TLinxFilial Filial = new TLinxFilial();
    }

    /**
     * A separate type declared further down has the same two string fields, but the classes are
     * unrelated, so neither can be assigned to the other.
     */
    public static class TLinxFilial implements Serializable {
        public String CodigoFilial, Bandeira;
    }

    public static class TExcluiChat implements Serializable {
        public long IdChat, IdUsuario;
        public String SessionId;
    }

    public static class TReagendarServicoResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro, Chassi;
    }

    public static class TBuscaOfertasResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TDataTable DataTable = new TDataTable();
    }

    /**
     * IdCategoria and IdPromocaoPai are ints here. TBuscaPromocao carries IdCategoria as a string,
     * and TBuscaPromocaoResItem carries IdPromocaoPai as a string.
     */
    public static class TBuscaOfertas implements Serializable {
        public int IdEmpresa, IdCategoria, IdPromocaoPai;
        public long IdUsuario;
        public String SessionId;
    }

    public static class TOperacaoOfertaResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public int IdOferta;
        public String MensagemErro;
        public TDataTable DataTable = new TDataTable();
    }

    /**
     * The top-level Stream, MimeType and Extensao and the pre-built Thumbnail each carry their own
     * three strings, so the two sets are filled independently. NovaOrdem and IdOfertaSubstituir
     * default to 0.
     */
    public static class TOperacaoOferta implements Serializable {
        public String Operacao, SessionId, Stream, MimeType, Extensao;
        public int IdEmpresa, IdOferta, NovaOrdem, IdOfertaSubstituir;
        public long IdUsuario;
        public TOperacaoOfertaThumbnail Thumbnail = new TOperacaoOfertaThumbnail();
        public TParametro Atualizacao[];
    }

    public static class TOperacaoOfertaThumbnail implements Serializable {
        public String Stream, MimeType, Extensao;
    }

    public static class TFechaSessaoResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro, RefreshToken;
    }

    /**
     * Carries no SessaoValida flag. AtualizarApp, SolicitaCategoria, PermiteSemCadastro and
     * AcessoPermitido all default to false, and Categorias starts null.
     */
    public static class TBuscaStatusAppResultado implements Serializable {
        public boolean Erro, AtualizarApp, SolicitaCategoria, PermiteSemCadastro, AcessoPermitido;
        public String MensagemErro, MensagemAviso;
        public TGenericoCodigoDescricao[] Categorias;
    }

    public static class TBuscaStatusApp implements Serializable {
        public int VersaoSistema, IdEmpresaGrupo;
    }

    /**
     * IdUsuarioExcluir and IdUsuario are separate longs.
     */
    public static class TAnonimizarCadastro implements Serializable {
        public String SessionId;
        public long IdUsuarioExcluir, IdUsuario;
    }

    public static class TIncluiUsuarioResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro, RefreshToken;
    }

    /**
     * Id is an int, Stream is a string and DataTable is pre-built.
     */
    public static class TOperacaoPoliticaPrivacidadeResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro, Stream;
        public int Id;
        public TDataTable DataTable = new TDataTable();
    }

    public static class TOperacaoPoliticaPrivacidade implements Serializable {
        public long IdUsuario;
        public String Operacao, SessionId, Stream;
        public int IdEmpresaGrupo, IdPolitica;
    }

    public static class TRelatoriosResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TDataTable Dados = new TDataTable();
    }

    /**
     * Empresas, an array of TEmpresa objects, and ListaEmpresas, an int array, are separate
     * fields, and nothing here keeps them consistent. Parametros is another TParametro array.
     */
    public static class TRelatoriosItem implements Serializable {
        public int Codigo;
        public boolean VisualizaAtendimento, VisualizaEstoque;
        public TParametro Parametros[];
        public TEmpresa[] Empresas;
        public int[] ListaEmpresas;
    }

    /**
     * Itens starts null while DtPreLoad is pre-built. FusoHorarioLocal is an int, as in the
     * loyalty and coupon requests.
     */
    public static class TRelatorios implements Serializable {
        public long IdUsuario, IdClienteDMS;
        public int FusoHorarioLocal, UsuarioAcao;
        public String SessionId;
        public TRelatoriosItem[] Itens;
        public TDataTable DtPreLoad = new TDataTable();
    }

    public static class TFirebaseIdentidy implements Serializable {
        public String sign_in_provider;
    }

    /**
     * Field names here are lowercase with underscores, such as user_id and email_verified, unlike
     * the capitalized names in most of the file. The nested identity holder is pre-built.
     */
    public static class TFirebaseUser implements Serializable {
        public String aud, email, user_id, name;
        public boolean email_verified;
        public TFirebaseIdentidy Firebase = new TFirebaseIdentidy();
    }

    /**
     * Estagio is an int defaulting to 0. Mensagem and AccountTokenId are strings.
     */
    public static class TFirebase implements Serializable {
        public boolean Erro;
        public int Estagio;
        public String Mensagem, AccountTokenId;
    }

    /**
     * Clientes starts null. OperacaoOkString also appears in TResposta.
     */
    public static class TMobIncluiAgendamentoResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public long IdResposta;
        public String MensagemErro, OperacaoOkString;
        public TCliente Clientes[];
    }

    /**
     * DataNascimento is a java.util.Date, which is mutable, so storing another object's Date here
     * shares it with that object. TAtualizaCadastro carries DataNascimento as a string.
     */
    public static class TMobAtualizaCadastro implements Serializable {
        public long IdClienteDMS, IdUsuario;
        public Date DataNascimento;
        public String Nome, Email, Telefone, CPF_CNPJ, FisJur;
        public int UsuarioAcao, Empresa, Revenda;
    }

    public static class TMobAtualizaCadastroResultado implements Serializable {
        public long IdClienteDMS;
        public boolean Erro, SessaoValida;
        public String MensagemErro;
    }

    /**
     * Dados is pre-built, and its type creates a TDadosAgendamento in turn. There is no
     * ErroOperacional field here.
     */
    public static class TMobAtualizaAgendaOficinaResultado implements Serializable {
        public TBuscaDadosAgendaOficinaDMSResultado Dados = new TBuscaDadosAgendaOficinaDMSResultado();
        public boolean Erro, SessaoValida;
        public String MensagemErro;
    }

    public static class TOperacaoInteresse implements Serializable {
        public long Id, IdUsuario;
        public String Operacao, ChaveVeiculo, SessionId;
    }

    public static class TOperacaoInteresseResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TDataTable Interesse = new TDataTable();
    }

    /**
     * GrupoCampos and ListaDados sit directly on the result and start null, while Interesse is a
     * pre-built table.
     */
    public static class TBuscaDadosEstoqueResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TGrupoCampos[] GrupoCampos;
        public String[] ListaDados;
        public TDataTable Interesse = new TDataTable();
    }

    public static class TBuscaDadosEstoque implements Serializable {
        public long Id, IdUsuario;
        public String SessionId;
    }

    public static class TBuscaEstoqueModeloResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TGrupoCampos[] GrupoCampos;
        public String[] ListaDados;
        public TDataTable Interesse = new TDataTable();
    }

    /**
     * OpcaoModelo and OpcaoEstoque are independent flags defaulting to false. Versao and IdEmpresa
     * are ints.
     */
    public static class TBuscaEstoqueModelo implements Serializable {
        public String ListaEmpresas, Marca, SessionId;
        public long IdUsuario;
        public int IdEmpresa, Versao;
        public boolean OpcaoModelo, OpcaoEstoque;
    }

    /**
     * TempoAtendimento is an int. Itens and Consultores start null, and each TMobItemConsultor
     * created for Consultores builds its own DadosHorario.
     */
    public static class TBuscaAgendaResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public int TempoAtendimento;
        public String MensagemErro, HoraInicio, HoraFim;
        public TBuscaAgendaResultadoItem[] Itens;
        public TMobItemConsultor[] Consultores;
    }

    /**
     * DtaEntrega, DtaInicio and DtaFim are strings here, while TMobItemAgendamento declares the
     * same names as Date fields. Moving values between the two needs parsing or formatting.
     */
    public static class TBuscaAgendaResultadoItem implements Serializable {
        public boolean Bloqueado, OrigemMobile;
        public long Contato, Cliente;
        public int Empresa, Revenda, Vendedor;
        public String DtaEntrega, DtaInicio, DtaFim, Chassi, Placa, NomeCliente,
                SituacaoPanelColor, SituacaoCorTexto, CorTexto, CorFundo, SituacaoStr;
        public String[] ListaSolicitacoes;
    }

    /**
     * The four flags default to false, and Tipo and the other strings start null.
     */
    public static class TBuscaAgenda implements Serializable {
        public boolean ApenasApp, BuscaConsultores, Restringir, BuscaFoto;
        public long IdUsuario;
        public int Empresa, Revenda, IdEmpresa, UsuarioAcao;
        public String DataIni, DataFim, MarcaRevenda, ListaDepartamentos, SessionId,
                Tipo;
    }

    public static class TIncluiSocioCondutorResultado implements Serializable {
        public boolean Erro, SessaoValida, FecharTela, ErroOperacional;
        public String MensagemErro;
    }

        /**
         * ListaIdArquivo is the only long array in its declaration; IdFicha, IdUsuario and
         * IdCliente are plain longs. ImagemPrivada defaults to false.
         */
        public static class TOperacaoFichaFoto implements Serializable {
                public String SessionId, Operacao;
                public long IdFicha, IdUsuario, IdCliente, ListaIdArquivo[];
                public boolean ImagemPrivada;
        }

        /**
         * ClientePrincipal, ClienteVinculado and Cliente are three separate longs defaulting to 0.
         * Principal defaults to false.
         */
        public static class TIncluiSocioCondutor implements Serializable {
                public String SessionId, Tipo, Chassi, Operacao;
                public long IdUsuario, ClientePrincipal, ClienteVinculado, Cliente;
                public boolean Principal;
        }

    /**
     * The three ids default to 0 and DadosConteudo is pre-built.
     */
    public static class TOperacaoConteudoResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public long IdConteudo, IdConteudoItem, IdArquivoPacote;
        public String MensagemErro;
        public TBuscaConteudoResultado DadosConteudo = new TBuscaConteudoResultado();
    }

    /**
     * NovaOrdem is an int, and Atualizacao starts null.
     */
    public static class TOperacaoConteudo implements Serializable {
        public long IdConteudo, IdConteudoItem, IdUsuario, IdArquivo;
        public String Operacao, SessionId, Stream, MimeType, Extensao;
        public int NovaOrdem;
        public TParametro Atualizacao[];
    }

    public static class TBuscaListaConteudoResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TDataTable Lista = new TDataTable();
    }

    public static class TBuscaListaConteudo implements Serializable {
        public String SessionId;
        public long IdUsuario;
    }

    /**
     * ordinal() runs from 0 for SQLSERVER to 3 for SQLITE in declaration order. Java serialization
     * of a field of this type writes the constant's name.
     */
    public enum TTipoBanco {
        SQLSERVER,
        FIREBIRD,
        ORACLE,
        SQLITE
    }

    /**
     * ordinal() gives 0 for AGENDAMENTO through 11 for MOVIMENTACAO_ENTREGA. TEnviaPush.Origem
     * holds this enum, while TPushNotificacao.OrigemNotificacaoInt is a plain int, and nothing in
     * this file converts between them.
     */
    public enum TOrigemNotificacao {
        AGENDAMENTO,
        NEGOCIACAO,
        MANUAL,
        NOVO_CADASTRO,
        CAMPANHA,
        REVISAO_AUTOMATICA,
        LEMBRETE_AGENDAMENTO,
        ATENDIMENTO,
        AVALIACAO_ENTREGA,
        AVALIACAO_LEAD,
        SOLICITACAO_APROVACAO,
        MOVIMENTACAO_ENTREGA
    }

    /**
     * QtdAlertaPendente and MediaAvaliacao also appear with the same types in TResultadoLogin and
     * TBuscaLeadsResultado.
     */
    public static class TBuscaStatusUsuarioResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public int QtdAlertaPendente;
        public double MediaAvaliacao;
        public String MensagemErro;
    }

    public static class TBuscaStatusUsuario implements Serializable {
        public String SessionId;
        public long IdUsuario;
    }

    /**
     * Each range has a min field, a max field and a separate flag. The flags default to false and
     * the bounds to 0, and nothing here checks that a min does not exceed its max. KmMin and KmMax
     * are longs while AnoMin and AnoMax are ints.
     */
    public static class TEstoqueFiltro implements Serializable {
        public int AnoMin, AnoMax;
        public long KmMin, KmMax;
        public boolean KmFiltrado, AnoFiltrado, PrecoFiltrado, Favoritos;
        public double PrecoMin, PrecoMax;
        public String FiltroLoja, Ordenacao, Descricao, NovoUsado;
    }

    public static class TSincronizaUsuarioResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TDataTable Cadastro = new TDataTable();
    }

    /**
     * Versao is an int, and Atualizacao starts null.
     */
    public static class TSincronizaUsuario implements Serializable {
        public long IdUsuario;
        public String SessionId;
        public int Versao;
        public TParametro Atualizacao[];
    }

    /**
     * Codigo and Versao are ints and Parametros is a TParametro array.
     */
    public static class TBuscaDadosAuxiliares implements Serializable {
        public long IdUsuario;
        public String SessionId;
        public int Codigo, Versao;
        public TParametro Parametros[];
    }

    public enum TParametroTelaTipo {
        CHECKBOX,
        EMP_REV,
        DEPTO_CLOUD,
        DEPTO_DMS,
        PERIODO_DATA
    }

    /**
     * NenhumaFuncao comes first, so its ordinal is 0, and the later constants take the following
     * positions in declaration order. TFuncao.Funcao is a plain int while TParametroTela.Funcao
     * holds this enum, and nothing in this file maps one to the other.
     */
    public enum TDicFuncao {
        NenhumaFuncao,
        FuncaoAbrirNovosAtendimentos,
        FuncaoVisualizaTodosLeads,
        FuncaoEnvioSMS,
        FuncaoEnvioEmail,
        FuncaoAgendarAntesHora,
        FuncaoManutencaoFeriados,
        MenuParametrosSistema,
        FuncaoCancelarAtendimento,
        FuncaoCriarCampanhaEmail,
        FuncaoCriarCampanhaSMS,
        FuncaoAlterarAgendamentoOutroVend,
        FuncaoCriarCampanhaNotificacao,
        MenuCrm,
        FuncaoBanirUsuario,
        MenuVeiculosNovos,
        MenuCatalogoFotos,
        MenuEstoqueVeiculos,
        MenuItens,
        MenuServicos,
        FuncaoAlterarCadastroCliente,
        MenuEstatistica,
        MenuSolicitacoes,
        MenuLead,
        MenuClientesCadastrados,
        MenuClientes,
        MenuOfertas,
        FuncaoVisualizaChatMesmoDepartamento,
        FuncaoExcluirUsuario,
        MenuAgendaEntrega,
        FuncaoExcluirAgendaEntrega,
        FuncaoAgendarRegistrarEntrega,
        FuncaoEditarObservacaoEntrega,
        FuncaoEditarLocalizacaoVeiculoEntrega,
        FuncaoEditarSoftwareEntrega,
        FuncaoEditarDespachanteEntrega,
        FuncaoEditarAcessoriosEntrega,
        FuncaoConsultaLogAlteracao,
        FuncaoEditarLavagemEntrega,
        FuncaoVisualizaTodasEntregas,
        FuncaoEditarSeguroEntrega,
        FuncaoEditarRevisaoEntrega,
        FuncaoEditarFinanceiroEntrega,
        FuncaoConfirmarHorarioEntrega,
        FuncaoEditarDadosAposEntrega,
        FuncaoIncluirEditarFotoEntrega,
        MenuAgendaOficina,
        FuncaoVisualizaTodosAgendamentosOficina,
        FuncaoEditaRecebimentoVeiculoOficina,
        MenuQuadroAgendamentosOficina,
        FuncaoVisualizaCustoContabilVeiculo,
        MenuCadastroVeiculo,
        FuncaoConclusaoServicoOficina,
        MenuFichaSeguimento,
        FuncaoEditarFichaSeguimento,
        FuncaoAlterarProprietarioVeiculo,
        FuncaoRegistrarChecklistVeiculo,
        MenuRelatoriosGerenciais,
        MenuPropostas,
        FuncaoVisualizaHistoricoLead,
        FuncaoIncluirCliente,
        MenuOrdemServico,
        FuncaoSolicitarPagamento,
        MenuTemplates,
        FuncaoVisualizarHistoricoAtendimentos,
        FuncaoEditarPeriodicoFicha,
        FuncaoVisualizaProvidenciaAtendimento,
        FuncaoIncluirProvidenciaAtendimento,
        FuncaoVisualizaCliquesCliente,
        FuncaoExcluirProvidenciaAtendimento,
        FuncaoReservaVeiculo,
        FuncaoCancelaReservaVeiculo,
        FuncaoEditaFotoFicha,
        FuncaoAtualizaEstoqueApp,
        FuncaoReagendarServico,
        FuncaoIncluirAgendamentoOficina,
        MenuPoliticaPrivacidade,
        FuncaoAbrirOrdemServico,
        FuncaoCancelarAgendaOficina,
        FuncaoAlterarUsuarioSenha,
        FuncaoMarcarVerificadoCliente,
        MenuChecklist,
        FuncaoVisualizaPerfilCliente,
        MenuGestaoBeneficios, FuncaoEditaSociosCliente, FuncaoEditarDocumentacao, FuncaoSubstituirCliente
    }

    /**
     * Valor and ValorPadrao are typed Object, so Java serialization succeeds only if the values
     * stored in them are serializable. A String, a boxed number or a Date qualifies. Tipo and
     * Funcao start null rather than at a first constant.
     */
    public static class TParametroTela implements Serializable {
        public String Titulo, NomeParametro, Descricao, Filtro;
        public Object Valor, ValorPadrao;
        public TParametroTelaTipo Tipo;
        public TDicFuncao Funcao;
    }

    /**
     * Reload defaults to false and CadastroVeiculo is pre-built.
     */
    public static class TOperacaoReservaResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional, Reload;
        public String MensagemErro;
        public TBuscaCadastroVeiculoResultado CadastroVeiculo = new TBuscaCadastroVeiculoResultado();
    }

    /**
     * FuncaoReserva and FuncaoCancelarReserva are independent flags, so both can be true at once.
     * The five company and user codes are ints.
     */
    public static class TOperacaoReserva implements Serializable {
        public String Operacao, Veiculo, Observacao, SessionId;
        public long IdUsuario, Cliente;
        public int EmpresaReserva, RevendaReserva, EmpresaVeiculo,
                IdEmpresaReserva, UsuarioAcao;
        public boolean FuncaoReserva, FuncaoCancelarReserva;
    }

    public static class TDMSResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro, Retorno;
    }

    /**
     * Headers and HeadersValues are two separate string arrays, and nothing here ties their
     * lengths together. Porta defaults to 0 and UsaSSL to false. UrlBase, UrlPath and UrlCompleta
     * are independent strings with no derivation between them.
     */
    public static class TDMS implements Serializable {
        public boolean UsaSSL;
        public int Porta;
        public long IdUsuario;
        public String[] Headers, HeadersValues;
        public String Login, Senha, Requisicao, UrlBase, UrlPath, UrlCompleta;
    }

    /**
     * The six flags default to false. IdEmpresaGrupo and IdEmpresa are ints declared in separate
     * statements. FusoHorarioLocal is a string here, unlike the int field of the same name in
     * other requests.
     */
    public static class TLogin implements Serializable {
        public int VersaoPrograma;
        public boolean PoliticaAtualizada, LimparConfig, Homologacao, LoginApp, LoginClient, LoginClientMobile;
        public int IdEmpresaGrupo;
        public String TokenID, ComputerName, VersaoApp, Programa,
                SistemaOperacional, DeviceName, Senha, Login, FusoHorarioLocal, WindowsUser, TempToken, RefreshToken;
        public int IdEmpresa;
    }

    /**
     * Many of its flags, ints, doubles and strings reappear by the same names in TConfigMobile.
     * The two types are unrelated, so moving data between them is a field-by-field copy. DtConfig
     * is pre-built, while Filiais, FuncoesGrupo, FuncoesUsuario and TipoVersao start null.
     */
    public static class TResultadoLogin implements Serializable {
        public boolean Erro, LoginAutorizado, VersaoOk, VersaoNova, CupomDisponivelCadastro, PermiteIndicarCliente,
                AcessoAnonimo, AcessoConsumidor, OcultaAgendaOficina, EmailVerificado,
                MostraHistoricoGarantia, Implantando, IsWebview, LogAtivo, OrcamentoMostraUnitario,
                ExibeMenuNotaFiscal, ExibeAcompanhaEntrega, FidelidadeAtiva, IntegracaoExterna,
                ExibeAcompanhaServico, ExibeSeminovos, AtualizarPolitica, CameraAltaQualidade, AgendamentoPulaSelecao;
        public int IdGrupo, RevendaPadraoDMS, LeadCamposObrigatorios, IdAuthProvider, QtdAlertaPendente,
                IdEmpresaGrupo, IdEmpresaPadrao, IdEmpresaPreferencia, EmpresaPadraoDMS, IdDepartamento, CodigoDMS, QtdParcelasOficina;
        public double MediaAvaliacao, PctDescontoServico, PctDescontoPeca, ValorParcelaMinima;
        public long IdUsuario, IdClienteDMS, IdClienteUsuario;
        public TFilial Filiais[];
        public TFuncao FuncoesGrupo[], FuncoesUsuario[];
        public String MensagemErro, TipoConcessionaria, KmDesconsiderar, Marca,
                UrlServicos, FusoHorario, NomeUsuario, RefreshToken, SessionId, UrlServicosWeb,
                ConfiguracoesUsuario, BancoDados, MensagemExclusaoCadastro, DataHoraServidor,
                ListaEmpRevHistorico, ListaEmpRevVeiculo, S3ExternalFolder, AccessToken, Logo,
                UrlServicosDMS, URLPecas, URLRadio;
        public TTipoVersao TipoVersao;
        public TDataTable DtConfig = new TDataTable();
    }

        /**
         * The five flags default to false. IdEmpresa, RevendaDMS, EmpresaDMS, IdEmpresaGrupo and
         * IdCaixaPadrao are ints.
         */
        public static class TFilial implements Serializable {
        public boolean EmpresaPadrao, VisualizaAtendimentos, Comissionado,
                ConsultaEstoque, ControlaContatos;
        public int IdEmpresa, RevendaDMS, EmpresaDMS, IdEmpresaGrupo, IdCaixaPadrao;
        public String Nome;
    }

        /**
         * Funcao is a plain int, not a TDicFuncao, and Menu defaults to false.
         */
        public static class TFuncao implements Serializable {
        public int Funcao;
        public boolean Menu;
    }

    /**
     * NovaSenha, NovoLogin and SenhaAtual are separate strings, and IdUsuario and IdUsuarioAlterar
     * are separate longs.
     */
    public static class TAlteraSenha implements Serializable {
        public long IdUsuario, IdUsuarioAlterar;
        public String NovaSenha, NovoLogin, SenhaAtual, SessionId;
    }

    public static class TResposta implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public long IdResposta;
        public String MensagemErro, OperacaoOkString;
    }

    /**
     * MensagemPendente defaults to false. Id and IdCliente are longs, and DataUltimaMensagem is a
     * string.
     */
    public static class TDadosChat implements Serializable {
        public boolean MensagemPendente;
        public long IdCliente, Id;
        public String UrlImagem, NomeCliente, UltimaMensagem, Assunto, DataUltimaMensagem;
    }

    /**
     * Every value travels as text in Valor, so a receiver parses numbers or dates itself. The
     * Atualizacao and Parametros arrays across this file are built from these pairs.
     */
    public static class TParametro implements Serializable {
        public String Nome, Valor;

        /**
         * Declaring the two-argument constructor below removes Java's implicit no-argument one.
         * This empty constructor keeps new TParametro() compiling and leaves both fields null.
         */
        public TParametro() {
        }

        /**
         * The parameter names shadow the fields, so the this. qualifiers make the assignments
         * reach the fields. Without them each parameter would be assigned to itself, and Nome and
         * Valor would stay null. For example, new TParametro("Km", "1500") stores "Km" in Nome and
         * "1500" in Valor.
         */
        public TParametro(String Nome, String Valor) {
            this.Nome = Nome;
            this.Valor = Valor;
        }
    }

        /**
         * IdFoto is a long; Url, Caption and Tipo are strings.
         */
        public static class TFotoVeiculo implements Serializable {
                public long IdFoto;
                public String Url, Caption, Tipo;
        }

    /**
     * Each client builds its own CadastroCliente, which builds a TRetornoDados, so one TCliente
     * brings three objects. Principal defaults to false, and DDD, TelCelular and Celular are
     * separate strings.
     */
    public static class TCliente implements Serializable {
        public long IdCliente, IdUsuario, CodigoCliente;
        public String DDD, TelCelular, Celular, UrlImagem, EnderecoEmail, Nome,
                Origem, Chassi;
        public TSincronizaClienteDMSResultado CadastroCliente = new TSincronizaClienteDMSResultado();
        public boolean Principal;
    }

        /**
         * ApenasQuantidade and MostrarTodosProprietarios default to false. The five strings in the
         * middle declaration are single values, not arrays.
         */
        public static class TBuscaUltimoServico implements Serializable {
                public boolean ApenasQuantidade;
                public long IdCliente, IdUsuario;
                public String ListaEmpRevVeiculo, ListaEmpRevHistorico, FiltroTiposServicoOs,
                        ListaCategoriaOs, ListaMObraRevEntrega;
                public String SessionId;
                public boolean MostrarTodosProprietarios;
        }

    /**
     * The five counters are ints defaulting to 0. ServicoAgendado and UltimoServico are strings.
     */
    public static class TBuscaUltimoServicoResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro, ServicoAgendado, UltimoServico;
        public int QuantidadeVeiculos, QuantidadeOs, QuantidadeOsAndamento,
                QuantidadeContas, QuantidadeAgendamentos;
    }

    /**
     * NroOS is an int here, while TAtualizaAtendimento carries NroOs as a long. MostrarGarantia
     * defaults to false, and there is no SessionId.
     */
    public static class TMobBuscaEspelhoOS implements Serializable {
        public int Empresa, Revenda, NroOS, TipoSituacaoOs;
        public long IdUsuario;
        public boolean MostrarGarantia;
    }

    /**
     * TipoOrigem, Placa and Chassi are strings, and Contato is a long.
     */
    public static class TMobCancelaAgendamento implements Serializable {
        public long IdUsuario, Contato;
        public String TipoOrigem, Placa, SessionId, Chassi;
        public int Empresa, Revenda, UsuarioAcao, IdEmpresa;
    }

    public static class TBuscaListaVeiculosResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TMobDadosVeiculoCliente Itens[];
    }

    /**
     * IdDouble is a double, which holds whole numbers exactly only up to 9007199254740992. Above
     * that, neighboring integers round to the same value.
     */
    public static class TMobDadosVeiculoCliente implements Serializable {
        public double IdDouble;
        public long IdUsuario;
        public String Descricao, NomeVendedor, DataVenda;
    }

    public static class TBuscaListaVeiculos implements Serializable {
        /**
         * Only ListaIdCliente has brackets, so it alone is a long array. IgnorarSocios defaults to
         * false.
         */
        public long IdUsuario, ListaIdCliente[];
        public boolean IgnorarSocios;
        public String SessionId;
    }

    /**
     * NomeProprietario and TelefoneProprietario start null. Revenda and Empresa are ints.
     */
    public static class TExcluiVeiculo implements Serializable {
        public int Revenda, Empresa;
        public long IdClienteDMS, IdUsuario;
        public String Placa, Chassi, NomeProprietario, TelefoneProprietario;
        public String SessionId;
    }

    public static class TDuplicaPermissoes implements Serializable {
        public long IdUsuarioOrigem, IdUsuarioDestino;
        public long IdUsuario;
        public String SessionId;
    }

    public static class TExcluiUsuario implements Serializable {
        public long IdUsuarioExcluir;
        public long IdUsuario;
        public String SessionId;
    }

    /**
     * IdUsuarioDestino is a separate long from IdUsuario.
     */
    public static class TEncaminhaAtendimento implements Serializable {
        public long IdUsuario, IdChat, IdUsuarioDestino;
        public String SessionId;
    }

    /**
     * DadosCheckin has the same type as the DadosChassi field of
     * TBuscaServicosDisponiveisResultado, so it is pre-built with its Dados item and Periodicos
     * table.
     */
    public static class TMobBuscaInfoCheckinResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
        public TBuscaDadosChassiResultado DadosCheckin = new TBuscaDadosChassiResultado();
    }

    /**
     * NaoLocalizado and MostrarRevisoes default to false, and Dados and Periodicos are pre-built.
     */
    public static class TBuscaDadosChassiResultado implements Serializable {
        public boolean Erro, SessaoValida, NaoLocalizado, MostrarRevisoes, ErroOperacional;
        public String MensagemErro;
        public TBuscaDadosChassiResultadoItem Dados = new TBuscaDadosChassiResultadoItem();
        public TRetornoDados Periodicos = new TRetornoDados();
    }

    /**
     * KmAtual and KmMedia are ints, while TDadosAtendimentoVeiculo declares the same names as
     * longs. Fotos, Clientes and Proprietarios start null.
     */
    public static class TBuscaDadosChassiResultadoItem implements Serializable {
        public long IdFicha, Cliente;
        public int AnoModelo, AnoFabricacao, KmAtual, Empresa, KmMedia;
        public String Chassi, Placa, Marca, Renavam, Modelo, DesModelo, Cor,
                TipoVeiculo, TipoVeiculoDescricao, TipoPintura, TipoPinturaDescricao,
                NomeVendedor, Combustivel, DesCor, DesCombustivel, NomeMarca,
                NomeProprietario, CpfCnpjProprietario, DataVenda, DataGarantiaUsado,
                DetalhamentoEngenharia, DetalhamentoEngenhariaDescricao, DataAtualizacaoKm;
        public boolean MostrarChassi;
        public TBuscaDadosChassiResultadoItemFoto Fotos[];
        public TCliente Clientes[];
        public TBuscaDadosChassiResultadoProprietario Proprietarios[];
    }

    /**
     * PermiteNaoLocalizado, UtilizaPPSo and PeriodicosListar default to false, and Cliente is a
     * long.
     */
    public static class TBuscaDadosChassi implements Serializable {
        public int IdEmpresaGrupo;
        public boolean PermiteNaoLocalizado, UtilizaPPSo, PeriodicosListar;
        public long IdUsuario, Cliente;
        public String Chassi, Placa, SessionId, PeriodicosKmDesconsiderar, MarcaRevenda;
        public int UsuarioAcao, Empresa, Revenda;
    }

        public static class TBuscaDadosChassiResultadoItemFoto implements Serializable {
                public long IdArquivo;
                public String Url, Caption, DataFoto;
        }

    /**
     * ProprietarioAtual defaults to false.
     */
    public static class TBuscaDadosChassiResultadoProprietario implements Serializable {
        public long Cliente;
        public String Nome;
        public boolean ProprietarioAtual;
    }

        /**
         * Data1Venda is a string. ClienteProprietario is a long, and AnoFabricacao and AnoModelo
         * are ints.
         */
        public static class TAtualizaFichaVeiculo implements Serializable {
                public String Operacao, Placa, Chassi, SessionId, Modelo,
                        Renavam, Combustivel, Cor, Data1Venda, TipoPintura, Engenharia, TipoVeiculo;
                public long ClienteProprietario, IdUsuario;
                public int Empresa, Revenda, UsuarioAcao, AnoFabricacao, AnoModelo;
        }

        public static class TBuscaFichaDMS implements Serializable {
                public long IdUsuario;
                public String PlacaChassi, SessionId;
        }

    /**
     * Principal and Excluir are independent flags that both default to false.
     */
    public static class TMobIncluiFichaUsuario implements Serializable {
        public long IdUsuario, ClienteProprietario, ClienteUsuario;
        public String Chassi;
        public boolean Principal, Excluir;
    }

    public static class TAtualizaCheckinResultado implements Serializable {
        public boolean Erro, SessaoValida;
        public String MensagemErro;
    }

    public static class TBuscaPdfCheckin implements Serializable {
        public long IdUsuario, IdCheckin;
        public String SessionId;
    }

    public static class TBuscaPdfCheckinResultado implements Serializable {
        public boolean Erro, SessaoValida;
        public String MensagemErro, Url;
    }

    /**
     * Base64 carries the content as a string next to NomeArquivo and ContentType.
     */
    public static class TAnexoEmail implements Serializable {
        public String Base64, NomeArquivo, ContentType;
    }

    /**
     * CategoriasCheck and CategoriasReposicao are two arrays of the same category type declared in
     * one statement. They start null along with Visoes.
     */
    public static class TModeloCheckin implements Serializable {
        public int IdModelo;
        public String Descricao;
        public TModeloCheckinVisao[] Visoes;
        public TModeloCheckinCategoria[] CategoriasCheck, CategoriasReposicao;
    }

    public static class TModeloCheckinSketch implements Serializable {
        public long IdArquivoPacote;
        public int IdParte;
    }

    /**
     * Largura and Altura are ints, and Itens starts null.
     */
    public static class TModeloCheckinVisao implements Serializable {
        public int Largura, Altura;
        public String UrlImagem, Descricao, BackgroundColor;
        public TModeloCheckinVisaoItem[] Itens;
    }

    /**
     * Coordinates are ints here, while TSketch stores its coordinates as doubles. Converting a
     * double back with a cast truncates toward zero, so 12.7 becomes 12 and -0.5 becomes 0.
     */
    public static class TModeloCheckinVisaoItem implements Serializable {
        public int IdParte, XInicial, YInicial, XFinal, YFinal;
        public String Color;
    }

    public static class TModeloCheckinCategoria implements Serializable {
        public int Id;
        public String Descricao;
        public TModeloCheckinItem[] Itens;
    }

    public static class TModeloCheckinItem implements Serializable {
        public int Tipo, IdOpcao, IdCategoria;
        public String Caption, Descricao;
    }

        /**
         * IdPacote is a long. Descricao and Valor are strings, while IdCheckinOpcao and Tipo are
         * ints.
         */
        public static class TModeloCheckinValor implements Serializable {
                public long IdPacote;
                public int IdCheckinOpcao, Tipo;
                public String Descricao, Valor;
        }

        /**
         * retorno is pre-built, so its sucesso flag reads false until set. modelos starts null.
         */
        public static class TMapsisGetModelosResultado implements Serializable {
                public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
                public TMapsisGetModelosResultadoItem modelos[];
        }

        public static class TMapsisGetModelosResultadoItem implements Serializable {
                public int id_tipo_veiculo, id_modelo_veiculo;
                public String modelo;
        }

        /**
         * marcas is a string array that starts null.
         */
        public static class TMapsisGetFabricantesResultado implements Serializable {
                public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
                public String[] marcas;
        }

        public static class TBuscaLeadsCliente implements Serializable {
                public String SessionId;
                public long IdCliente, IdUsuario;
        }

        /**
         * RetornoDados is pre-built, and there is no ErroOperacional field.
         */
        public static class TBuscaLeadsResultado implements Serializable {
                public TRetornoDados RetornoDados = new TRetornoDados();
                public boolean Erro, SessaoValida;
                public int QtdAlertaPendente;
                public double MediaAvaliacao;
                public String MensagemErro;
        }

        /**
         * DesktopIdEmpresaGrupo and DiferencaUso are ints, and the three flags default to false.
         */
        public static class TBuscaLeads implements Serializable {
                public boolean ApenasAvaliados, ApenasAtivos, ColunasDesktop;
                public String SessionId, ListaEmpresas, DataIni, DataFim, AtivoReceptivo;
                public long IdCliente, IdUsuario;
                public int DesktopIdEmpresaGrupo, DiferencaUso;
        }

        public static class TExcluiMensagem implements Serializable {
                public long IdMensagem, IdUsuario;
                public String SessionId;
        }

        /**
         * Km is a string here and in TEnviaMensagem, but TPushNotificacao.KM is an int, so moving
         * values between them needs parsing or formatting. MensagemTipo is an int.
         */
        public static class TBuscaMensagemResultado implements Serializable {
                public TBuscaConteudoResultado DadosConteudo = new TBuscaConteudoResultado();
                public boolean Erro, SessaoValida;
                public long IdConteudo, IdUsuarioOrigem, Id;
                public String NomeUsuarioOrigem, Mensagem, UrlImagem, Assunto, Chassi, CodigoRelacionado,
                        Km;
                public String DtaHora, DtaRecebimento, DtaLeitura, MensagemErro, CorFundo, CorTexto;
                public int MensagemTipo;
        }

        /**
         * MensagemTipo is a string here but an int in TBuscaMensagemResultado and TEnviaMensagem.
         * Id and Id2 are longs, and DataHoraEnvio is a mutable Date.
         */
        public static class TPushNotificacao implements Serializable {
                public long Id, Id2;
                public int IdEmpresa, OrigemNotificacaoInt, QtdAlertaPendente, KM;
                public boolean IgnorarAlerta;
                public String Chassi, Mensagem, Titulo, CodigoRelacionado, UrlImagem, MensagemTipo;
                public Date DataHoraEnvio;
        }

        /**
         * IdNotificacao is a string, while TPushNotificacao.Id is a long. Tipo starts null.
         */
        public static class TConfirmaLeituraNotificacao implements Serializable {
                public boolean Recebimento;
                public String SessionId, IdNotificacao;
                public long IdUsuario;
                public TTipoPush Tipo;
        }

        public static class TBuscaNotificacao implements Serializable {
                public long IdUsuario, IdCliente;
        }

        public static class TBuscaNotificacaoResultado implements Serializable {
                public TPushNotificacao[] Notificacoes;
                public boolean Erro;
                public String MensagemErro;
        }

        /**
         * OperacaoProvidencia is pre-built, so its boxed IdUsuarioEncaminhado starts null while
         * its primitive ids start at 0. The five flags in the second declaration default to false.
         */
        public static class TBuscaDadosAtendimento implements Serializable {
                public int Versao, Empresa, IdEmpresa, Revenda, UsuarioAcao;
                public boolean UsuarioMobile, BuscaCondicoesPagamento, BuscaDadosAdicionais, BuscaCadastroCliente,
                        BuscaHistoricoAtendimento;
                public long IdUsuario, Contato, ClienteAcesso, IdClienteDMS, IdAtendimento;
                public String SessionId, ListaCategoriaOs, FiltroTiposServicoOS;
                public TOperacaoProvidencia OperacaoProvidencia = new TOperacaoProvidencia();
                public boolean MostrarPecasServicosAgendamento;
        }

        /**
         * OrigemDMS defaults to false, and the eight strings start null.
         */
        public static class TBuscaCliente implements Serializable {
                public long IdUsuario;
                public String SessionId, CPF_CNPJ, Telefone, Email, CodigoClienteDMS, PlacaChassi, ListaEmpresaGrupo, NomeCliente;
                public int UsuarioAcao, IdEmpresaGrupo;
                public boolean OrigemDMS;
        }

        /**
         * Bandeira holds the enum declared further down and starts null. DominioIdEmpresaGrupo
         * defaults to 0.
         */
        public static class TConfigApp implements Serializable {
                public String DominioLogin, ListaMarcas, NomeAplicativo, AppStoreId, Saudacao,
                        VersaoIOS, TituloColor;
                public int DominioIdEmpresaGrupo;
                public TBandeira Bandeira;
        }

        public static class TResetarSenha implements Serializable {
                public String Login, Dominio;
        }

        public static class TResetarSenhaConfirmacao implements Serializable {
                public String Login, Temp1, NovaSenha;
        }

        /**
         * Publicado is a string here, while the vehicle type below declares Publicado as a
         * boolean.
         */
        public static class TAdsetRequisicao implements Serializable {
                public String CNPJ, Senha, Email;
                public String Publicado;
        }

        /**
         * Id is a string, Preco a double, and Fotos a string array.
         */
        public static class TAdsetVeiculo implements Serializable {
                public String Id, Placa, Chassi, Marca, Modelo, Versao, Transmissao;
                public double Preco;
                public String Cor, Combustivel, Condicao, Observacao, Opcionais;
                public boolean Publicado;
                public int AnoFabricacao, AnoModelo, Km;
                public String[] Fotos;
        }

    /**
     * TipoData and Usuario are ints.
     */
    public static class TBuscaListaOrdemServico implements Serializable {
        public long IdUsuario;
        public String ListaEmpresas, SessionId, ListaTipoOs, DataInicio, DataFim;
        public String ListaDepartamentos;
        public int TipoData, Usuario;
    }

        /**
         * Both nested holders are pre-built, and their fields, including Sucesso, are strings.
         */
        public static class TMapsisLeadRetornoResultado implements Serializable {
                public TMapsisLeadRetornoResultadoRetorno retorno = new TMapsisLeadRetornoResultadoRetorno();
                public TMapsisLeadRetornoResultadoValidacao validacao = new TMapsisLeadRetornoResultadoValidacao();
        }

        public static class TMapsisLeadRetornoResultadoRetorno implements Serializable {
                public String Sucesso, Erro;
        }

        public static class TMapsisLeadRetornoResultadoValidacao implements Serializable {
                public String Sucesso, JaCadastrado, ID_PROSPECT;
        }

        /**
         * Every field is a string, including the codes.
         */
        public static class TMapsisConfig implements Serializable {
                public String usuario, codLoja, como_chegou, origem_lead, marcaPadrao, modeloPadrao,
                        senha, idLojaMapsis, tipoVeiculo0km, tipoVeiculoSemi, chave, CodigoVendedor;
        }

        /**
         * total, page and per_page are ints, and hits starts null.
         */
        public static class TWebMotorsCapa implements Serializable {
                public int total, page, per_page;
                public TWebMotorsVeiculo hits[];
        }

        /**
         * price is a string and is_0km is an int rather than a boolean. One entry, with its
         * pre-built vehicle holder and that holder's six sub-objects, amounts to eight objects.
         */
        public static class TWebMotorsVeiculo implements Serializable {
                public String id, details, price;
                public int is_0km;
                public String photos[];
                public TWebMotorsVeiculoDados vehicle = new TWebMotorsVeiculoDados();
        }

        public static class TWebMotorsVeiculoDados implements Serializable {
                /**
                 * Only info has brackets, so info is a string array while fuel and plate are plain
                 * strings.
                 */
                public String info[], fuel, plate;
                public int year_model, km, year_manufacture;
                public TWebMotorsVeiculoAcessorios acessories = new TWebMotorsVeiculoAcessorios();
                public TWebMotorsVeiculoBrand brand = new TWebMotorsVeiculoBrand();
                public TWebMotorsVeiculoModel model = new TWebMotorsVeiculoModel();
                public TWebMotorsVeiculoVersion version = new TWebMotorsVeiculoVersion();
                public TWebMotorsVeiculoTransmissao transmission = new TWebMotorsVeiculoTransmissao();
                public TWebMotorsVeiculoColor color = new TWebMotorsVeiculoColor();
        }

        /**
         * name is a string array here, unlike the single name string in the other holders.
         */
        public static class TWebMotorsVeiculoAcessorios implements Serializable {
                public String name[];
        }

        public static class TWebMotorsVeiculoBrand implements Serializable {
                public String name;
        }

        public static class TWebMotorsVeiculoModel implements Serializable {
                public String name;
        }

        public static class TWebMotorsVeiculoColor implements Serializable {
                public String name;
        }

        public static class TWebMotorsVeiculoVersion implements Serializable {
                public String name;
        }

        public static class TWebMotorsVeiculoTransmissao implements Serializable {
                public String name;
        }

        public static class TBuscaMensagem implements Serializable {
                public long IdUsuario, IdCliente, IdMensagem;
                public boolean IgnorarItensConteudo;
                public String SessionId;
        }

        /**
         * UsuariosDestino is a long array that starts null, and Km is a string.
         */
        public static class TEnviaMensagem implements Serializable {
                public long IdConteudo, IdUsuario;
                public long[] UsuariosDestino;
        public String SessionId, Mensagem, Assunto, Chassi, Km;
                public int MensagemTipo;
        }

        public static class TBuscaCategoriaCliente implements Serializable {
                public int IdEmpresaGrupo;
        }

        public static class TBuscaCategoriaClienteResultado implements Serializable {
                public TGenericoCodigoDescricao[] Categorias;
                public boolean Erro;
                public String MensagemErro;
        }

    /**
     * ordinal() runs from 0 for TEXTO to 4 for DATA. TColunaGrid.Formato and TColuna.Formato both
     * hold this type and start null.
     */
    public enum TTipoFormatoDado {
        TEXTO, NUMERO, MOEDA, BOOLEANO, DATA
    }

    /**
     * Largura is a double, and TextBold defaults to false.
     */
    public static class TColunaGrid implements Serializable {
        public String FieldName, CaptionColor, Caption, Condicao, FormatoData, TextColor;
        public double Largura;
        public TTipoFormatoDado Formato;
        public boolean TextBold;
    }

    /**
     * JSON is carried as a plain string. Loading defaults to false.
     */
    public static class TGraficoItem implements Serializable {
        public String Categoria, UrlImagem, Texto1, Texto2, Texto3, JSON, TextoVeiculo;
        public boolean Loading;
        public long IdCliente, IdClienteDMS;
    }

    public static class TGraficoConjunto implements Serializable {
        public TGraficoItem[] Itens;
    }

        /**
         * ListaEmpresas here is an array of Empresa and Revenda int pairs, not a string as in the
         * request types.
         */
        public static class TExtraFotoUpload implements Serializable {
                public TExtraFotoUploadRevenda[] ListaEmpresas;
                public String FTPHost, FTPUsuario, FTPDiretorio, FTPSenha, UrlIIS;
        }

        public static class TExtraFotoUploadRevenda implements Serializable {
                public int Empresa, Revenda;
        }

        /**
         * Id is an int and IdDouble is a double; nothing keeps the two equal.
         */
        public static class TGenericoCodigoDescricao implements Serializable {
                public int Id;
                public double IdDouble;
                public String Descricao;
        }

        public static class TValidaDispositivo implements Serializable {
                public String TokenID;
                public int IdEmpresaGrupo;
        }

        /**
         * Inside this enum's body, a simple name Geral denotes its third constant, because a
         * variable obscures a type of the same name. A reference to the enclosing class from there
         * needs the qualified name movi.componentes.Geral.
         */
        public enum TModuloApp {Concessionaria, Beleza, Geral}

    /**
     * TResultadoLogin.TipoVersao holds this type and starts null rather than TV_NAO_USAR.
     */
    public enum TTipoVersao {
        TV_NAO_USAR, DMS, SALAO_BELEZA
    }

    public enum TDirecao {
        Acima, Abaixo
    }

    /**
     * ordinal() runs from 0 for NOTIFICA_NENHUM to 8 for NOTIFICA_MENSAGEM.
     * TConfirmaLeituraNotificacao.Tipo holds this type.
     */
    public enum TTipoPush {
        NOTIFICA_NENHUM,
        NOTIFICA_ALERTA,
        NOTIFICA_CHAT_MENSAGEM,
        NOTIFICA_PROMOCAO,
        NOTIFICA_CHAT_CAPA,
        NOTIFICA_SOLICITACAO,
        NOTIFICA_ENTREGA,
        NOTIFICA_CHECKLIST,
        NOTIFICA_MENSAGEM
    }

    /**
     * RetornoDados is pre-built, and IdResposta defaults to 0.
     */
    public static class TChatMensagemResultado implements Serializable {
        public boolean Erro, SessaoValida;
        public long IdResposta;
        public String MensagemErro;
        public TRetornoDados RetornoDados = new TRetornoDados();
    }

    /**
     * Quantidade and NroDias are ints and ValorParcela is a double.
     */
    public static class TParcela implements Serializable {
        public int Quantidade, NroDias;
        public double ValorParcela;
    }

    /**
     * Empresa, Id and Revenda are three ints with no link between them declared here.
     */
    public static class TEmpresa implements Serializable {
        public int Empresa, Id, Revenda;
    }

    @SuppressWarnings("WeakerAccess")
    public static class TBuscaPacote implements Serializable {
        /**
         * Operacao and Observacao are strings, and IdPacote defaults to 0.
         */
        public long IdUsuario, IdPacote;
        public String SessionId, Operacao, Observacao;
    }

    public static class TBuscaPacoteResultadoItem implements Serializable {
        public long Id;
        public String Tipo, ArquivoUrl;
    }

    /**
     * Editando defaults to false and Arquivos starts null.
     */
    public static class TBuscaPacoteResultado implements Serializable {
        public boolean Erro, SessaoValida, Editando;
        public String MensagemErro, Observacao;
        public long IdPacote;
        public TBuscaPacoteResultadoItem[] Arquivos;
    }

    /**
     * DadosAgendaOficina is pre-built along with its nested TDadosAgendamento, while ItensCheck,
     * Solicitacoes, ItensSketch and Clientes start null. NroPrisma, CorPrisma and NivelCombustivel
     * are strings, and KmAtual is an int.
     */
    public static class TAtualizaCheckin implements Serializable {
        public String Operacao, Chassi, NroPrisma, CorPrisma, NivelCombustivel,
                DescricaoModelo, SessionId, DataPrevistaExecucao;
        public boolean AbrirOrdemServico, Excluir;
        public long IdUsuario, IdCheckin, IdClienteDMS, IdArquivoAssinatura;
        public TModeloCheckinValor[] ItensCheck;
        public TSolicitacao Solicitacoes[];
        public TSketch ItensSketch[];
        public TCliente Clientes[];
        public TBuscaDadosAgendaOficinaDMSResultado DadosAgendaOficina = new TBuscaDadosAgendaOficinaDMSResultado();
        public int KmAtual;
    }

        /**
         * Quantidade is a boxed Double that can be null, while the discount and price fields are
         * primitive doubles defaulting to 0.0. Unboxing a null Quantidade into a double throws
         * NullPointerException. Km is a string.
         */
        public static class TOperacaoPecaServico implements Serializable {
                public String TipoServico, Tipo, Operacao, Codigo, DesSolicitacao, Km;
                public String UrlServicos, SessionId, TipoPacote;
                public long IdUsuario, Contato, Servico;
                public int UsuarioAcao, Revenda, Empresa, Kit, NroLancamento, NroSolicitacao;
                public Double Quantidade;
                public double ValDesconto, ValDescontoServicos, ValDescontoPecas,
                        PctDescontoPecas, PctDesconto, PctDescontoServicos, ValorUnitario;
                public boolean MostrarPecasServicosAgendamento, UsuarioMobile, Desconto;
        }

        /**
         * ItemEstoque and NroSolicitacao are ints. ListaItens and ListaTabPeriodicos are single
         * strings.
         */
        public static class TBuscaPecaServico implements Serializable {
                public String TipoServico, TipoPacote, Tipo, Descricao, ListaItens, ListaTabPeriodicos,
                        Chassi, SessionId, UrlServicos;
                public long IdUsuario, Contato;
                public int Usuario, Revenda, Empresa, ItemEstoque, NroSolicitacao;
        }

        public static class TSketch implements Serializable {
                public long IdPacote;
                public double XInicial, XFinal, YInicial, YFinal;
                public String Codigo, Color;
        }

        /**
         * Valor is typed Object and carries the same serialization requirement as the Object
         * fields of TParametroTela. Tipo is a string.
         */
        public static class TModeloCheckinParametro implements Serializable {
                public int Ordem, IdCategoria, IdOpcao;
                public String Tipo;
                public Object Valor;
        }

        public static class TAutoGestorLogin implements Serializable {
                public String login, senha;
        }

    /**
     * DataPrimeiraVenda is a Date here, and KmAtual is an int.
     */
    public static class TIncluiChassi implements Serializable {
        public int KmAtual, Revenda, Empresa, AnoModelo;
        public long IdUsuario, Cliente;
        public Date DataPrimeiraVenda;
        public String Modelo, Placa, SessionId;
    }

        /**
         * BuscaHistorico, MostrarSolicitacoes and MostrarTodosProprietarios default to false.
         */
        public static class TBuscaVeiculosDMS implements Serializable {
                public boolean BuscaHistorico, MostrarSolicitacoes;
                public String Chassi, FiltroTiposServicoOs, ListaSituacoesOs, ListaCategoriaOs,
                        ListaEmpRevVeiculo, ListaEmpRevHistorico;
                public String SessionId;
                public long IdClienteDMS, IdUsuario;
                public int IdEmpresaGrupo;
                public boolean MostrarTodosProprietarios;
        }

        /**
         * KmObrigatoriaAgendamento defaults to false and DataTable is pre-built.
         */
        public static class TBuscaVeiculosDMSResultado implements Serializable {
                public boolean Erro, SessaoValida, KmObrigatoriaAgendamento;
                public String MensagemErro;
                public TDataTable DataTable = new TDataTable();
        }

    public static class TRespostaSQLString implements Serializable {
        public boolean Erro, SessaoValida;
        public String MensagemErro, ResultadoSelect;
    }

    public enum TTipoConexaoDataSet {
        TIPO_CONEXAO_CLIENT, TIPO_CONEXAO_SERVER, TIPO_CONEXAO_DMSSERVICES
    }

    /**
     * ValorBinario is a string, so the binary value travels in text form.
     */
    public static class TOperacaoBinaria implements Serializable {
        public String SessionId, ComandoSQL, ValorBinario;
        public long IdUsuario;
    }

    /**
     * OperacaoOk defaults to false, and NovoId and IdArquivoPacote default to 0.
     */
    public static class TEnviaArquivoResultado implements Serializable {
        public boolean Erro, SessaoValida, OperacaoOk;
        public String MensagemErro, CaminhoRelativo, ArquivoUrl;
        public long NovoId, IdArquivoPacote;
    }

    /**
     * NENHUMA has ordinal 0, but a field of this type defaults to null, not to NENHUMA.
     */
    public enum TEnviaArquivoTabela {
        NENHUMA, VEI_AGENDA_ENTREGA, FAT_CLIENTE, GER_USUARIO
    }

    /**
     * Tabela and Coluna are independent enum fields that both start null. Excluir defaults to
     * false.
     */
    public static class TEnviaArquivoOperacao implements Serializable {
        public TEnviaArquivoTabela Tabela;
        public TEnviaArquivoColuna Coluna;
        public long IdRegistro;
        public boolean Excluir;
    }

    /**
     * NENHUM has ordinal 0, yet an unset field of this type reads null rather than NENHUM.
     */
    public enum TEnviaArquivoColuna {
        NENHUM, ID_ARQUIVO_ENTREGA, ID_ARQUIVO_ACESSORIOS, ID_ARQUIVO_DOCUMENTO, ID_ARQUIVO_FOTO
    }

    /**
     * Operacao is pre-built, so its Tabela and Coluna can be assigned directly, though both stay
     * null until then. Binary is a string, and GerarPacote defaults to false.
     */
    public static class TEnviaArquivo implements Serializable {
        public String SessionId, Tipo, NomeArquivo, MimeType, Binary;
        public long IdUsuario, IdArquivoPacote;
        public TEnviaArquivoOperacao Operacao = new TEnviaArquivoOperacao();
        public int IdEmpresaGrupo;
        public boolean GerarPacote;
    }

    /**
     * NroPrisma and NivelCombustivel are ints here but strings in TAtualizaCheckin and
     * TMobAtualizaCheckin, so values moving between them need parsing. Filial is pre-built.
     */
    public static class TLinxCheckin implements Serializable {
        public int Categoria, NroPrisma, Km, NivelCombustivel;
        public long Contato;
        public String CorPrisma, DataHoraConclusao;
        public TLinxCheckinFilial Filial = new TLinxCheckinFilial();
    }

    /**
     * ContatoCancelar is a string while Cliente is a long. Solicitacoes2 starts null.
     */
    public static class TLinxAgendamento implements Serializable {
        public long Cliente;
        public int Revenda, Departamento, Vendedor, OrigemTrafego, Empresa;
        public String DataHoraIni, DataHoraFim, Chassi, Placa, NomeCliente, TipoPessoa,
                CPF, Telefone, DDDTelefone, Email, Solicitacao, ContatoCancelar;
        public TSolicitacao[] Solicitacoes2;
    }

    /**
     * Has the same two string fields as the branch type declared earlier, but it is a separate
     * class, so neither can be assigned to the other.
     */
    public static class TLinxCheckinFilial implements Serializable {
        public String Bandeira, CodigoFilial;
    }

    /**
     * Erro is an int here, unlike the boolean Erro of the other result types. Mensagens starts
     * null.
     */
    public static class TLinxResposta implements Serializable {
        public int Erro;
        public String[] Mensagens;
    }

    /**
     * NroOs is an int and Resposta is pre-built.
     */
    public static class TLinxCheckinResultado implements Serializable {
        public int NroOs;
        public TLinxResposta Resposta = new TLinxResposta();
    }

    public static class TLinxConsultaEstoque implements Serializable {
        public int Revenda, Empresa;
        public String Chassi, CodigoVeiculo;
    }

    /**
     * Nota is a string, not a number.
     */
    public static class TAvaliacaoAtendimento implements Serializable {
        public long IdUsuario, Id;
        public String Nota, Tipo, SessionId, Observacao;
    }

    /**
     * DataInicial and DataFinal are Date objects here, while the other date-range requests in this
     * file carry their dates as strings.
     */
    public static class TBuscaAgendaEntrega implements Serializable {
        public String SessionId, Chassi, TipoVenda, ListaDepartamentos, NovoUsado,
                ListaEmpresas, StatusFaturados, ColunaData;
        public int IdEmpresaGrupo, IdEmpresa, IdGrupo;
        public long IdUsuario, IdAgendamento;
        public boolean ModuloWeb;
        public Date DataInicial, DataFinal;
    /**
     * OrigemVenda and ListaAgendamentos are further strings that start null.
     */
    public String OrigemVenda, ListaAgendamentos;
    }

    /**
     * The status fields such as StatusDocumentacao are ints and the flags such as Lavado are
     * booleans. Every date field is a string, and Movimentacoes starts null.
     */
    public static class TBuscaAgendaEntregaResultadoItem implements Serializable {
        public int IdEmpresaEntrega, IdEmpresa, Departamento, Proposta,
                CodigoVendedor, EmpresaDMS, EmpresaOrigemVeiculo, RevendaDMS,
                AnoFabricacao, AnoModelo, StatusDocumentacao, StatusAcessorios, StatusSoftwareAutomovel,
                StatusSeguro, StatusRevisaoEntrega, StatusAcessoriosPagto, RevendaOrigemVeiculo;
        /**
         * Each IdArquivo id is a long that matches an ArquivoUrl string by name, but nothing here
         * keeps a pair consistent.
         */
        public long IdCliente, Id, IdUsuarioEntrega, IdUsuarioConfirmacaoEntrega,
                IdArquivoUsuarioEntrega, IdArquivoEntrega, CodigoClienteDMS, IdArquivoCliente, Contato;
        public long IdUsuarioVendedor, IdArquivoVendedor, IdArquivoAcessorios, IdArquivoDocumento;
        public boolean ProntoEntrega, Lavado, Pendente, VeiculoAtencao, VeiculoDevolvido,
                VeiculoEntregue, ComAvalias, FinanceiroAprovado, FeIOk;
        public String DesLocalizacao, DesCor, Chassi, Placa, Veiculo, TipoVenda, SituacaoEntrega, Marca,
                CodigoModelo, SituacaoProposta, SituacaoVeiculo, DataLavagem, DataDocumentoEncaminhado,
                DataAcessoriosAgendado, DataAprovacaoFinanceira, InfoAd, SituacaoPropostaString, SituacaoVeiculoString,
                DataEntregaPrevistaOriginal, DataPrevisaoAuto, DesCombustivel, NovoUsado,
                TipoVendaString, DescricaoModelo, TipoConcessionaria, NomeFantasia, Renavam,
                DataDocumento, DataConfirmacaoEntrega, DataVendaVeiculo, DataAtivacaoSoftware, NomeDepartamento,
                DataNegociacaoSeguro, DataRevisaoEntrega, DataEntregaPrevista,
                DataEmplacamento, DataAcessoriosConcluido, NomeCliente, NomeUsuarioConfirmacaoEntrega,
                ObservacaoCliente, Celular, NomeUsuarioEntrega, ObservacaoAtencao, DataEmissaoProposta,
                DataEntregaReal, DataAcaoAgendamento, Observacao, DataInclusao, NomeEmpresaEntrega, AvaliacaoCliente,
                Telefone, ArquivoUrlVendedor, ArquivoUrlEntregador, ArquivoUrlCliente,
                ArquivoUrlEntrega, ArquivoUrlAcessorios, ArquivoUrlDocumento, NomeVendedor, ObservacaoLavagem;
        public TBuscaAgendaEntregaResultadoItemMov Movimentacoes[];
    }

    /**
     * Itens starts null and RetornoDados is pre-built.
     */
    public static class TBuscaAgendaEntregaResultado implements Serializable {
        public boolean Erro, SessaoValida;
        public String MensagemErro;
        public TBuscaAgendaEntregaResultadoItem[] Itens;
        public TRetornoDados RetornoDados = new TRetornoDados();
    }

    /**
     * Declaration order, not grouping, sets the ordinals: MOVENT_NENHUM is 0.
     * MOVENT_DESPACHANTE_EMP and MOVENT_REVISAO_AGE sit at the end, away from the other
     * DESPACHANTE and REVISAO constants, so they take the two highest positions.
     * TMovimentoEntrega.Tipo holds this enum, while the Tipo field of
     * TBuscaAgendaEntregaResultadoItemMov is a plain int.
     */
    public enum TTipoMovimentoEntrega {
        MOVENT_NENHUM, MOVENT_FINANCEIRO_NOK, MOVENT_FINANCEIRO_AGE,
        MOVENT_FINANCEIRO_OK, MOVENT_FINANCEIRO_REPROVADO, MOVENT_AGENDA_NOK,
        MOVENT_AGENDA_OK, MOVENT_AGENDA_EXCLUIDO, MOVENT_AGENDA_REAGENDADO,
        MOVENT_DESPACHANTE_NOK, MOVENT_DESPACHANTE_AGE, MOVENT_DESPACHANTE_OK,
        MOVENT_DESPACHANTE_NA, MOVENT_SOFTWARE_NOK, MOVENT_SOFTWARE_AGE,
        MOVENT_SOFTWARE_OK, MOVENT_SOFTWARE_NA, MOVENT_SEGURO_NOK,
        MOVENT_SEGURO_AGE, MOVENT_SEGURO_OK, MOVENT_SEGURO_NA, MOVENT_ACESSORIO_NOK,
        MOVENT_ACESSORIO_AGE, MOVENT_ACESSORIO_OK, MOVENT_ACESSORIO_NA,
        MOVENT_ATENCAO_NOK, MOVENT_ATENCAO_OK, MOVENT_REVISAO_NOK, MOVENT_REVISAO_OK,
        MOVENT_REVISAO_NA, MOVENT_LAVAGEM_NOK, MOVENT_LAVAGEM_OK, MOVENT_ENTREGA_NOK,
        MOVENT_ENTREGA_OK, MOVENT_LOCALIZACAO, MOVENT_PRONTO_NOK, MOVENT_PRONTO_OK,
        MOVENT_DESPACHANTE_EMP, MOVENT_REVISAO_AGE
    }

    public static class TMobItemEntrega implements Serializable {
        public String UrlImagem, Descricao, Icon;
    }

    public static class TBuscaHorarioEntrega implements Serializable {
        public String DataStr, SessionId;
        public long IdUsuario;
        public int Empresa, Revenda, Usuario;
    }

    /**
     * Horarios is a string array that starts null.
     */
    public static class TBuscaHorarioEntregaResultado implements Serializable {
        public String[] Horarios;
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro;
    }

    /**
     * AtualizacaoRemota and DadosMovimentacao are pre-built. ListaComandosRemotos is the only
     * array among the strings in the first declaration. The seven Status fields are strings, and
     * the three flags default to false.
     */
    public static class TAtualizaAgendaEntrega implements Serializable {
        public String SessionId, ListaComandosRemotos[], ObservacaoLavagem, ObservacaoAtencao,
                StatusLavagem, StatusAtencao, StatusEmplacamento, StatusRevisaoEntrega,
                StatusSeguro, StatusSoftware, StatusAcessorios;
        public long IdAgendamento, IdUsuario;
        public TMobIncluiAgendaEntrega AtualizacaoRemota = new TMobIncluiAgendaEntrega();
        public int IdEmpresa, IdMotivo;
        public boolean OperacaoObservacaoLavagem, OperacaoObservacaoAtencao, AtualizaDMS;
        public TMovimentoEntrega DadosMovimentacao = new TMovimentoEntrega();
    }

    /**
     * OperacaoConfirmacao is a string, while the four other Operacao fields are booleans. DataHora
     * is a Date.
     */
    public static class TMobIncluiAgendaEntrega implements Serializable {
        public boolean OperacaoEntrega, OperacaoInclusao, OperacaoExcluir, OperacaoObservacao;
        public String OperacaoConfirmacao;
        public long IdUsuario;
        public int Revenda, Empresa, UsuarioAcao, Proposta, EmpresaEntrega, RevendaEntrega, UsuarioAgenda;
        public String Observacao;
        public Date DataHora;
    }

    /**
     * ListaArquivos is a string array here. TBuscaAgendaEntregaResultadoItemMov instead has a
     * single ListaArquivos string plus a separate ListaArquivosUrl array. Tipo starts null.
     */
    public static class TMovimentoEntrega implements Serializable {
        public String TituloAlternativo, ObservacaoUsuario;
        public TTipoMovimentoEntrega Tipo;
        public boolean AlertarEquipe;
        public String ListaArquivos[];
    }

    /**
     * Colunas and ColunasSort are both arrays of TColunaGrid, and ColunaGroupBy is a string.
     */
    public static class TConfigGrid implements Serializable {
        public TColunaGrid Colunas[], ColunasSort[];
        public String ColunaGroupBy;
    }

    /**
     * QuantidadeBlocos and TempoAtendimento are ints, and ClienteConcessionaria is a long.
     */
    public static class TBuscaAgendamentosDMSResultado implements Serializable {
        public boolean Erro, SessaoValida, ErroOperacional;
        public String MensagemErro, HoraInicio, HoraFim;
        public boolean MostrarNomeFotoConsultor;
        public long ClienteConcessionaria;
        public int TempoAtendimento, QuantidadeBlocos;
        public TMobItemConsultor Consultores[];
    }

    /**
     * DadosHorario is pre-built with string times, while the eight Date fields here start null.
     * Nothing in this type derives one set from the other. Horarios and HorariosDisponivel both
     * carry brackets, so both are arrays.
     */
    public static class TMobItemConsultor implements Serializable {
        public String AgendamentoDividido, Nome, Foto;
        public int CodigoExterno, Vendedor, Revenda, Empresa, NivelHabilidade,  Departamento, TipoBox, SecaoOficina;
        public double TempoCalculado;
        public TMobHorarioAtendimento DadosHorario = new TMobHorarioAtendimento();
        public TMobBlocoHorario Horarios[], HorariosDisponivel[];
        public Date DataHoraIntervaloIni1, DataHoraIntervaloFim1, DataHoraIntervaloIni2,
                DataHoraIntervaloFim2, DataHoraIntervaloIni3, DataHoraIntervaloFim3, DataHoraInicial, DataHoraFinal;
    }

    /**
     * All times are strings. The four int fields default to 0.
     */
    public static class TMobHorarioAtendimento implements Serializable {
        public int TempoAtendimento, Empresa, Revenda, CodigoHorario;
        public String HoraIni, HoraFim, IntervaloIni1, IntervaloFim1, IntervaloIni2, IntervaloFim2,
                IntervaloIni3, IntervaloFim3;
    }

    /**
     * Index is an int, and the three flags default to false.
     */
    public static class TMobBlocoHorario implements Serializable {
        public boolean Intervalo, Ausencia, NaoCompareceu;
        public long Contato, CodigoCliente;
        public int Index;
        public String Placa, NomeCliente, EnderecoEmail,
                HoraCarona, DataHoraPrevista, HoraIni, CorTexto, CorFundo,
                DataHoraPrevistaCaption, HoraCaronaCaption, HoraFim;
    }

    /**
     * Solicitacoes and Solicitacoes2 are arrays of different element types, both starting null.
     * DataHoraIni and DataHoraFim are Dates here, while TReagendarServico carries its times as
     * strings.
     */
    public static class TMobIncluiAgendamento implements Serializable {
        public int CodigoExterno, Empresa, Revenda, Vendedor, Departamento, OrigemTrafego, TempoLavagemEntrega, TempoMinimoAgendamento;
        public long Cliente, IdUsuario;
    public String Chassi, Placa, Solicitacao, MarcaRevenda, UrlServicos;
        public boolean ClienteAguardaConcessionaria, AcessoAdministrativo, ManterAtendenteSemProvidencia, ClienteSolicitaAvaliacao;
        public Date DataHoraIni, DataHoraFim;
        public int UsuarioAcao;

        public TMobIncluiAgendamentoSolicitacao Solicitacoes[];
        public TSolicitacao Solicitacoes2[];
    }

    /**
     * Tempo is a double and Km is a string.
     */
    public static class TMobIncluiAgendamentoSolicitacao implements Serializable {
        public String Descricao, TipoServico, TipoPacote, CodigoKit, Observacao, MaoDeObra, Km;
        public double Tempo;
    }

    /**
     * TempoPrevisto is a double, while TempoLavagemEntrega and TempoMinimoAgendamento are ints.
     * Itens holds generic TValor slots.
     */
    public static class TBuscaAgendamentosDMS implements Serializable {
        public int Revenda, Empresa, IdEmpresa;
        public long IdFicha, IdUsuario;
        public String DataStr, SessionId, MarcaRevenda, Chassi;
        public boolean MostraPlaca, MostrarNomeFotoConsultor, ClienteAguardaConcessionaria,
                MostrarTodosConsultores;
        public int TempoLavagemEntrega, TempoMinimoAgendamento;
        public double TempoPrevisto;
        public long ContatoReagendar;
        public TValor Itens[];
        public TSolicitacao Solicitacoes2[];
    }

    /**
     * Two doubles, two ints and two strings with no meaning fixed here; their sense depends on the
     * code that fills them.
     */
    public static class TValor implements Serializable {
        public double Dbl1, Dbl2;
        public int Int1, Int2;
        public String Str1, Str2;
    }

    /**
     * QuantidadeLimiteAgendamentos defaults to 0, and the four flags default to false.
     */
    public static class TBuscaMeusAgendamentosDMS implements Serializable {
        public long IdClienteDMS, IdUsuario;
        public String ListaEmpRev, ListaMObraRevEntrega, SessionId;
        public int IdEmpresaGrupo, QuantidadeLimiteAgendamentos;
        public boolean MostrarTodos, MostrarNomeFotoConsultor, BuscarItensConteudo, MostrarPrevisaoEntrega;
    }

    /**
     * InclusaoLiberada defaults to false. DataTable and DadosConteudo are pre-built.
     */
    public static class TBuscaMeusAgendamentosDMSResultado implements Serializable {
        public boolean Erro, SessaoValida, InclusaoLiberada;
        public String MensagemErro;
        public long IdConteudo;
        public TDataTable DataTable = new TDataTable();
        public TBuscaConteudoResultado DadosConteudo = new TBuscaConteudoResultado();
    }

    /**
     * CadastroOriginal is pre-built. ValidarCamposObrigatorios and UsuarioMobile default to false.
     */
    public static class TSincronizaClienteDMS implements Serializable {
        public boolean UsuarioMobile, ValidarCamposObrigatorios;
        public int IdEmpresaGrupo, UsuarioAcao;
        public long Cliente, IdUsuario, IdClienteCorrecao;
        public String SessionId;
        public TParametro Atualizacao[];
        public TSincronizaClienteDMSCadastroOriginal CadastroOriginal = new TSincronizaClienteDMSCadastroOriginal();
    }

    /**
     * PessoaJuridica defaults to false, and CpfCnpj is a string.
     */
    public static class TSincronizaClienteDMSCadastroOriginal implements Serializable {
        public String Celular, CpfCnpj, Email, Nome;
        public long Cliente;
        public boolean PessoaJuridica;
    }

        /**
         * The numeric fields are boxed Doubles, so null and 0.0 are different states. Arithmetic
         * or unboxing on a null one throws NullPointerException. ListaKits starts null.
         */
        public static class TItemOficina implements Serializable {
                public boolean AgendarMecanico, Lavagem;
                public int NivelHabilidade;
                public String Codigo, Tipo, Kit, DescricaoPacote, Servico, CodAuxiliar, Descricao, TipoPacote, TipoHabilidade, TipoServicoMem, Hash;
                public Double Quantidade, QuantidadeExpresso, TempoRecepcao, PrecoOriginal, Preco, ValorUnitario;
                public String[] ListaKits;
        }

    /**
     * DataHoraIniStr and DataHoraFimStr are strings.
     */
    public static class TReagendarServico implements Serializable {
        public long Cliente, Contato, IdUsuario;
        public String DataHoraFimStr, DataHoraIniStr, MarcaRevenda, SessionId, Tipo;
        public int Empresa, Revenda, TempoMinimoAgendamento, UsuarioAcao, Vendedor;
    }

    public static class TBuscaContatosResultado implements Serializable {
        public boolean Erro, SessaoValida;
        public String MensagemErro;
        public TDataTable Contatos = new TDataTable();
    }

    public static class TBuscaContatos implements Serializable {
        public long IdUsuario;
        public String ListaEmpresas, ListaUsuarios, SessionId;
    }

    /**
     * The request and the result both carry an Anuncios array of TAnuncioVeiculo. The request
     * declares no SessionId.
     */
    public static class TAtualizaDadosAnunciosResultado implements Serializable {
        public TAnuncioVeiculo[] Anuncios;
        public boolean Erro, SessaoValida;
        public String MensagemErro;
    }

    public static class TAtualizaDadosAnuncios implements Serializable {
        public TAnuncioVeiculo[] Anuncios;
        public long IdUsuario;
        public String ListaEmpresas;
    }

    /**
     * AtualizarDados defaults to false, and DadosAtendimento is pre-built with the full nested
     * graph of its type.
     */
    public static class TAtualizaAtendimentoResultado implements Serializable {
        public boolean AtualizarDados, Erro, ErroOperacional, SessaoValida;
        public String MensagemErro;
        public TBuscaDadosAtendimentoResultado DadosAtendimento = new TBuscaDadosAtendimentoResultado();
    }

    /**
     * NroOs is a long here.
     */
    public static class TAtualizaAtendimento implements Serializable {
        public TParametro[] Atualizacao;
        public boolean BuscaCadastroCliente, MostrarPecasServicosAgendamento, UsuarioMobile;
        public long ClienteAcesso, Contato, IdAtendimento, IdUsuario, NroOs;
        public int Empresa, Revenda, UsuarioAcao, Versao;
        public String FiltroTiposServicoOS, ListaCategoriaOs, SessionId;
    }

    /**
     * vehicles is pre-built, but its rows array starts null.
     */
    public static class TAutoAvaliarResultado implements Serializable {
        public TAutoAvaliarResultadoVeiculos vehicles = new TAutoAvaliarResultadoVeiculos();
    }

    /**
     * CpfCnpjProprietario is a string, and DataTable is pre-built.
     */
    public static class TCalculaPeriodicosDMSResultado implements Serializable {
        public String CpfCnpjProprietario, MensagemErro;
        public boolean Erro, ErroOperacional, SessaoValida;
        public TDataTable DataTable = new TDataTable();
    }

    public static class TMapsisSetCancelaAgendamentoResultado implements Serializable {
        public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
    }

    /**
     * ChassiLocalizado starts null.
     */
    public static class TBuscaClienteResultado implements Serializable {
        public String ChassiLocalizado, MensagemErro;
        public boolean Erro, SessaoValida;
        public TDataTable DataTable = new TDataTable();
    }

    public static class TBuscaDadosLead implements Serializable {
        public long IdLead, IdUsuario;
        public String SessionId;
    }

    public static class TBuscaDadosGeraisConcessionaria implements Serializable {
        public long IdUsuario;
        public String SessionId;
    }

    public static class TBuscaDadosGerais implements Serializable {
        public int IdGrupo;
        public long IdUsuario;
        public String SessionId;
    }

    public static class TMapsisSetAgendamentoResultado implements Serializable {
        public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
    }

    /**
     * Each of these result types pre-builds its retorno, so retorno.sucesso reads false until set,
     * while the item arrays start null.
     */
    public static class TMapsisGetAgendaHorarioDisponivelResultado implements Serializable {
        public TMapsisGetAgendaHorarioDisponivelResultadoItem[] horarios;
        public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
    }

    public static class TMapsisGetConsultoresResultado implements Serializable {
        public TMapsisGetConsultoresResultadoItem[] consultores;
        public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
    }

    public static class TMapsisGetBoxesResultado implements Serializable {
        public TMapsisGetBoxesResultadoItem[] boxes;
        public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
    }

    public static class TMapsisGetServicoPrevistoVeiculoResultado implements Serializable {
        public TMapsisGetServicoPrevistoVeiculoResultadoServico[] servicos;
        public TMapsisGetClienteResultadoVeiculo[] veiculo;
        public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
    }

    public static class TMapsisGetAgendaVeiculoResultado implements Serializable {
        public TMapsisGetAgendaVeiculoResultadoAgendamento[] agendamentos;
        public TMapsisGetClienteResultadoVeiculo[] veiculo;
        public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
    }

    public static class TMapsisGetClienteResultado implements Serializable {
        public TMapsisGetClienteResultadoCliente[] cliente;
        public TMapsisGetClienteResultadoVeiculo[] veiculos;
        public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
    }

    public static class TMapsisGetServicoResultado implements Serializable {
        public TMapsisGetServicoResultadoItem[] servicos;
        public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
    }

    public static class TMapsisGetLojaResultado implements Serializable {
        public TMapsisGetLojaResultadoLoja[] lojas;
        public TMapsisServicoRetorno retorno = new TMapsisServicoRetorno();
    }

    /**
     * CodigoOrigem, Empresa, Revenda, Usuario and Contato recur with the same types in the sibling
     * request types below. Those types share no supertype, so copying between them goes field by
     * field. NroOs is a long.
     */
    public static class TLinxPayHubConsultaPagamento implements Serializable {
        public int CodigoOrigem, Empresa, Revenda, Usuario;
        public long Contato, NroOs;
        public String TipoServicoOS;
    }

    /**
     * porta and portaInterno are ints defaulting to 0, and usaSSL defaults to false.
     */
    public static class TConfigIntegracaoDMS implements Serializable {
        public String login, pathUrl, senha, urlBase, urlBaseInterno;
        public int porta, portaInterno;
        public boolean usaSSL;
    }

    /**
     * RegistraRecebimento and UtilizaPPSo default to false.
     */
    public static class TMobBuscaInfoCheckin implements Serializable {
        public String Chassi;
        public long Contato, IdUsuario;
        public int Empresa, Revenda, UsuarioAcao;
        public boolean RegistraRecebimento, UtilizaPPSo;
    }

    /**
     * DadosCliente and DadosOrigem are pre-built, while CondicaoPagamentoEscolhida and
     * ItensParaPagar start null. The ten value doubles repeat by name those of the initialization
     * result type below.
     */
    public static class TLinxPayHubEnviaLinkPagamento implements Serializable {
        public TLinxPayHubListaCondicoesPagamentoResItem[] CondicaoPagamentoEscolhida;
        public double DescontoTotalEmPecas, DescontoTotalEmServicos, ValorAdicional, ValorFranquia,
                ValorIcmsRetido, ValorIssRetido, ValorPCC, ValorTotal, ValorTotalEmPecas, ValorTotalEmServicos;
        public TLinxPayHubInicializaResultadoItem[] ItensParaPagar;
        public int NumeroOS;
        public String TipoServicoOS;
        public boolean isPagarme;
        public TLinxPayHubDadosClienteResultado DadosCliente = new TLinxPayHubDadosClienteResultado();
        public TLinxPayHubInicializa DadosOrigem = new TLinxPayHubInicializa();
    }

    /**
     * ValorTotal is a double and ListaOsSelecionadas is a string.
     */
    public static class TLinxPayHubListaCondicoesPagamento implements Serializable {
        public int CodigoOrigem, Empresa, Revenda, Usuario;
        public String CondicaoPagamento, ListaOsSelecionadas;
        public long Contato;
        public double ValorTotal;
    }

    /**
     * Colunas and FListaColunas are typed Object, so this object serializes only if their runtime
     * values are serializable.
     */
    public static class TLinxPayHubSelRegistro_F_Pag_C_Resultado implements Serializable {
        public Object Colunas, FListaColunas;
        public TLinxPayHubSelRegistro_F_Pag_C_Resultado_CdsItem[] FTClientDataSet;
        public String fCampoChave, fCaption, fCommandText, fSelecionados, fSeparadorCampo, fSeparadorRegistro;
        public boolean fChaveTipoString, fMultiplaEscolha;
        public int fFuncaoPermissao, fIndice, fUsuario;
    }

    public static class TLinxPayHubDadosCliente implements Serializable {
        public int CodigoOrigem, Empresa, Revenda, Usuario;
        public long Contato;
    }

    /**
     * NumeroOS is an int and ItensParaPagar starts null.
     */
    public static class TLinxPayHubInicializaResultado implements Serializable {
        public double DescontoTotalEmPecas, DescontoTotalEmServicos, ValorAdicional, ValorFranquia,
                ValorIcmsRetido, ValorIssRetido, ValorPCC, ValorTotal, ValorTotalEmPecas, ValorTotalEmServicos;
        public TLinxPayHubInicializaResultadoItem[] ItensParaPagar;
        public int NumeroOS;
        public String TipoServicoOS;
        public boolean isPagarme;
    }

    /**
     * Both flags default to false.
     */
    public static class TLinxPayHubRecursoDisponivelResultado implements Serializable {
        public boolean HabilitaConsultaDoStatus, HabilitaEnvioDoLink;
        public String MensagemConfirmacao;
    }

    public static class TLinxPayHubRecursoDisponivel implements Serializable {
        public int CodigoOrigem, Empresa, Revenda, Usuario;
        public long Contato;
    }

    /**
     * Each TBuscaMensagemResultado put in Itens builds its own DadosConteudo.
     */
    public static class TBuscaCorreioResultado implements Serializable {
        public boolean Erro, SessaoValida;
        public TBuscaMensagemResultado[] Itens;
        public String MensagemErro;
        public TRetornoDados RetornoDados = new TRetornoDados();
    }

    /**
     * IdMensagemExcluir holds a single id, and ListaIDMensagemExcluir is a separate long array.
     * ApagarTodas and ApenasNaoRecebido default to false.
     */
    public static class TBuscaCorreio implements Serializable {
        public boolean ApagarTodas, ApenasNaoRecebido;
        public long IdMensagemExcluir, IdUsuario;
        public long[] ListaIDMensagemExcluir;
        public String SessionId;
        public int Versao;
    }

    /**
     * expires_in is an int; the field names are lowercase.
     */
    public static class TLinxToken implements Serializable {
        public String access_token, token_type;
        public int expires_in;
    }

    public static class TOperacaoFichaProprietario implements Serializable {
        public String Chassi, Operacao, SessionId;
        public long Cliente, IdUsuario;
    }

    /**
     * UserToken is a string, and Visualizador defaults to false.
     */
    public static class TBuscaConteudo implements Serializable {
        public long IdCliente, IdConteudo, IdUsuario;
        public boolean IgnorarItensConteudo, Visualizador;
        public String SessionId, UserToken;
    }

    public static class TNotificacaoStatus implements Serializable {
        public boolean Habilitado, Popup, Som, TelaBloqueada;
    }

    public static class TSyonetResult implements Serializable {
        public String cliente, clientenovo, codigo, mensagem;
    }

    /**
     * Every field is a string, including IdEmpresa, which is an int in most other types.
     */
    public static class TSyonetConfig implements Serializable {
        public String Dominio, Endpoint, GrupoEvento, IdEmpresa, IdUsuarioDestino, Midia, Origem, Senha,
                TipoEventoNovos, TipoEventoSeminovos, Usuario;
    }

    /**
     * IntegraCRM and PublicaPush default to false, and AtendimentoDMS is pre-built.
     */
    public static class TThreadChatNovo implements Serializable {
        public long IdChat;
        public boolean IntegraCRM, PublicaPush;
        public TIncluiAtendimentoDMS AtendimentoDMS = new TIncluiAtendimentoDMS();
    }

    /**
     * resultados is pre-built and builds its own two holders, so one instance brings four objects.
     */
    public static class TMapsisLeadRetorno implements Serializable {
        public TMapsisLeadRetornoResultado resultados = new TMapsisLeadRetornoResultado();
    }

    /**
     * ClientesVeiculo starts null.
     */
    public static class TMobAtualizaCheckinResultado implements Serializable {
        public TCliente[] ClientesVeiculo;
        public boolean Erro, SessaoValida;
        public String MensagemErro;
    }

    public static class TBuscaCheckin implements Serializable {
        public long Cliente, IdFicha, IdUsuario;
        public int IdEmpresaGrupo;
        public String SessionId, Status, Tipos;
    }

    /**
     * CorPrisma, NivelCombustivel and NroPrisma are strings.
     */
    public static class TMobAtualizaCheckin implements Serializable {
        public long Contato, IdUsuario;
        public String CorPrisma, NivelCombustivel, NroPrisma;
        public int Empresa, KmAtual, Revenda;
    }

    /**
     * UsuarioDestino is an int, and the six strings start null.
     */
    public static class TMobIncluiProvidencia implements Serializable {
        public String AgendaTipoProvidencia, AtivoPassivo, DescricaoProvidencia, SubtipoProvidencia,
                TentativaValida, TipoProvidencia;
        public long Contato, IdUsuario;
        public int Empresa, Revenda, UsuarioAcao, UsuarioDestino;
    }

    public static class TAutoGestorAcessorios implements Serializable {
        public TAutoGestorAcessoriosDet[] acessorios;
        public boolean status;
    }

    public static class TAutoGestorFotos implements Serializable {
        public TAutoGestorFotosItem[] fotos;
        public boolean status;
    }

    /**
     * acessorios is an int array and fotos is a boolean here. Separate types hold the accessory
     * details and the photo list. preco is a double.
     */
    public static class TAutoGestorDetalheVeiculo implements Serializable {
        public int[] acessorios;
        public boolean fotos;
        public String placa;
        public double preco;
    }

    /**
     * veiculos is a double array, and status defaults to false.
     */
    public static class TAutoGestorVeiculos implements Serializable {
        public boolean status;
        public double[] veiculos;
    }

    /**
     * CodigoIntegrador is a long; Id01 and Id02 are strings.
     */
    public static class TIntegracaoEstoqueParametros implements Serializable {
        public String AccessToken, Id01, Id02, Login, Senha, Url;
        public long CodigoIntegrador;
    }

    public static class TBuscaTipoServico implements Serializable {
        public int Empresa, Revenda;
        public long IdUsuario;
        public String SessionId;
    }

    public static class TBuscaDadosKit implements Serializable {
        public String Chassi, Codigo, SessionId, TipoPacote, TipoServico, UrlServicos;
        public long Cliente, Contato, IdUsuario;
        public int Empresa, NroSolicitacao, Revenda, Usuario;
    }

    /**
     * Modelo and DadosAgenda are pre-built, while ItensCheck and Sketchs start null. TipoOrcamento
     * defaults to false.
     */
    public static class TBuscaDadosCheckinResultado implements Serializable {
        public long Contato, IdCheckin, IdCheckinPendenciasAnterior, IdFicha;
        public String DataConclusao, MensagemErro, Status, Tipo;
        public boolean Erro, SessaoValida, TipoOrcamento;
        public int IdEmpresa, IdEmpresaGrupo, KmAtual;
        public TModeloCheckinValor[] ItensCheck;
        public TModeloCheckinSketch[] Sketchs;
        public TModeloCheckin Modelo = new TModeloCheckin();
        public TBuscaDadosAgendaOficinaDMSResultado DadosAgenda = new TBuscaDadosAgendaOficinaDMSResultado();
    }

    /**
     * IdCheckinCapa is an int while IdCheckin is a long.
     */
    public static class TBuscaDadosCheckin implements Serializable {
        public String Chassi, NomeCliente, Operacao, SessionId, Tipo;
        public long Cliente, Contato, IdCheckin, IdUsuario;
        public int IdCheckinCapa, IdEmpresa, IdEmpresaGrupo;
    }

    /**
     * Origem is a string array.
     */
    public static class TBuscaCadastroCliente implements Serializable {
        public long Cliente, IdUsuario;
        public String CpfCnpj, SessionId;
        public String[] Origem;
    }

    /**
     * IgnoraNotificacao defaults to false.
     */
    public static class TAtualizaLojaPreferencia implements Serializable {
        public int IdEmpresa;
        public long IdUsuario;
        public boolean IgnoraNotificacao;
        public String SessionId;
    }

    public static class TBuscaDadosAgendaOficinaDMS implements Serializable {
        public long Contato, IdUsuario;
        public int Empresa, IdGrupo, Revenda;
        public boolean IgnorarDadosAdicionais;
        public String SessionId;
    }

    public static class TAtualizaCadastroVeiculo implements Serializable {
        public TParametro[] Atualizacao;
        public String ComentarioDespachante, OperacaoDespachante, SessionId, Veiculo;
        public int Empresa, UsuarioAcao;
        public long IdUsuario;
    }

    public static class TBuscaCusteioVeiculo implements Serializable {
        public int Empresa;
        public long IdUsuario;
        public String SessionId, Veiculo;
    }

    public static class TBuscaCadastroVeiculo implements Serializable {
        public String CampoPesquisa, SessionId, Veiculo;
        public int Empresa;
        public long IdUsuario;
    }

    /**
     * Operacao is pre-built, and its status fields are strings.
     */
    public static class TAtualizaAgendaOficinaDMS implements Serializable {
        public int IdEmpresa;
        public long IdUsuario;
        public String SessionId;
        public TMobAtualizaAgendaOficina Operacao = new TMobAtualizaAgendaOficina();
    }

    /**
     * The capacity and average figures are independent doubles, and nothing here computes the
     * averages. QuantidadeProdutivos is an int.
     */
    public static class TBuscaListaAgendamentosResultado implements Serializable {
        public TDadosAgendamento[] Agendamentos;
        public double CapacidadeHoras, HorasAgendadas, HorasBloqueadas, MediaHorasAgendadas,
                MediaHorasBloqueadas, MediaHorasOcupadas, MediaHorasTotal;
        public boolean Erro, ErroOperacional, SessaoValida;
        public String MensagemErro;
        public int QuantidadeProdutivos;
    }

    /**
     * The four flags default to false. ListaTiposServicoIgnorar is a single string.
     */
    public static class TBuscaListaAgendamentos implements Serializable {
        public boolean ApenasConsultorOnline, BuscaCondutores, IgnorarEntregas, IgnorarEstatistica;
        public long Contato, IdUsuario;
        public String DataFim, DataInicio, ListaDepartamentos, ListaEmpresas, ListaTiposServicoIgnorar,
                MarcaRevenda, SessionId;
        public int Empresa, Revenda, Usuario;
    }

    /**
     * DataNascimento and DataVencimentoHabilitacao are strings, and Colunas is a string array.
     */
    public static class TAtualizaCadastro implements Serializable {
        public String CPF, DataNascimento, DataVencimentoHabilitacao, Email, SessionId, TelCelular;
        public String[] Colunas;
        public long IdArquivoFoto, IdCliente, IdUsuario;
        public int IdCategoria, IdEmpresaPreferencia;
    }

    /**
     * ListaArquivos is a long array.
     */
    public static class TOperacaoImagem implements Serializable {
        public long IdUsuario;
        public long[] ListaArquivos;
        public String Operacao, SessionId;
    }

    public static class TMovimentoEntregaDet implements Serializable {
        public int ImagemIdx;
        public String ImagemUrl, Titulo;
    }

    public static class TBuscaEstoqueDMS implements Serializable {
        public long IdUsuario;
        public String ListaDepartamentos, ListaEmpresas, ListaSituacoes, NovoUsado, SessionId;
    }

    /**
     * NENHUM_ENTREGA has ordinal 0 and DESPACHANTE_EMPLACADO takes the last position.
     */
    public enum TTipoPushEntrega {
        NENHUM_ENTREGA,
        PROPOSTA_ABERTA,
        FATURADO,
        FINANCEIRO_APROVADO,
        ENTREGA_AGENDADA,
        DESPACHANTE_OK,
        SOFTWARE_OK,
        SEGURO_OK,
        ACESSORIOS_AGENDADO,
        ACESSORIOS_INSTALADO,
        REVISAO_OK,
        LAVAGEM_OK,
        VEICULO_ENTREGUE,
        APROVACAO_GERENCIAL,
        CLIENTE_AVALIOU,
        NOTIFICA_EQUIPE_ENTREGA,
        PUSH_LEMBRETE_AGENDAMENTO,
        DESPACHANTE_EMPLACADO
    }

    /**
     * Objetos is an array of TParametroSQL, each with an Object-typed ValorObj.
     */
    public static class TItens2 implements Serializable {
        public TParametroSQL[] Objetos;
    }

    /**
     * ItemAtualizado is pre-built, but its arrays start null.
     */
    public static class TAtualizaAgendaEntregaResultado implements Serializable {
        public boolean Erro, SessaoValida;
        public String MensagemErro;
        public TBuscaAgendaEntregaResultadoItem ItemAtualizado = new TBuscaAgendaEntregaResultadoItem();
    }

    public static class TItens implements Serializable {
        public String[] JSON;
    }

    /**
     * Holds the two fields most requests here repeat, but no other type extends it, so those types
     * do not share it as a supertype.
     */
    public static class TRequisicao implements Serializable {
        public long IdUsuario;
        public String SessionId;
    }

    public static class TAprovaRejeitaSolicitacao implements Serializable {
        public boolean Aprovar;
        public String Assunto, Mensagem, SessionId;
        public long IdSolicitacao, IdUsuario;
    }

    /**
     * Excluir defaults to false.
     */
    public static class TConectaPJ implements Serializable {
        public boolean Excluir;
        public long IdCliente, IdClientePJ, IdUsuario;
        public String SessionId;
    }

    /**
     * ordinal() runs from 0 for SEM_INTERATIVIDADE to 3 for LINK_URL. The TipoInteratividade
     * fields of TBuscaConteudoResultado and TBuscaPromocaoResItem are ints.
     */
    public enum TTipoInteratividade {
        SEM_INTERATIVIDADE,
        AGENDAMENTO_OFICINA,
        ATENDIMENTO_CHAT,
        LINK_URL
    }

    /**
     * Horario is pre-built, and DataHora is a Date.
     */
    public static class TBlocoInfo implements Serializable {
        public Date DataHora;
        public int Departamento, Empresa, IdEmpresa, Revenda, TempoAtendimento, Vendedor;
        public String NomeCidade, NomeRevenda, NomeVendedor;
        public TMobHorarioAtendimento Horario = new TMobHorarioAtendimento();
    }

    public enum TTipoSortOrder {
        ASCENDING,
        DESCENDING
    }

    /**
     * The string DataHoraMensagemStr and the Date DataHoraMensagem are separate fields, and
     * nothing here keeps them consistent.
     */
    public static class TPushChatMensagem implements Serializable {
        public String Assunto, DataHoraMensagemStr, Mensagem, NomeUsuario, UrlImagem;
        public boolean ComandoTermino;
        public Date DataHoraMensagem;
        public long IdArquivo, IdArquivoVendedor, IdChat, IdMensagem, IdUsuario;
        public int IdDepartamento, TipoMensagem;
    }

    /**
     * BuscaDados is pre-built, but its arrays start null. OrigemIphone and OrigemMobile default to
     * false.
     */
    public static class TChatMensagem implements Serializable {
        public boolean ComandoTermino, OrigemIphone, OrigemMobile;
        public long IdArquivo, IdChat, IdChatLeitura, IdMensagemLida, IdUsuario;
        public String Mensagem, SessionId;
        public int Tipo;
        public TBuscaDados BuscaDados = new TBuscaDados();
    }

    /**
     * IdOrigemTrafego is an int; IniciativaAtivo and OrigemAplicativo default to false.
     */
    public static class TIncluiAtendimento implements Serializable {
        public String DescricaoAtendimento, Origem, SessionId;
        public long IdCliente, IdUsuario, IdUsuarioAcao, IdUsuarioEncaminhado;
        public int IdEmpresa, IdOrigemTrafego;
        public boolean IniciativaAtivo, OrigemAplicativo;
    }

    public static class TAtualizaEstoqueVeiculo implements Serializable {
        public long IdUsuario;
        public String ListaEmpresas, SessionId;
    }

    /**
     * QuantidadeEntregas is an int, and PossuiNovos defaults to false.
     */
    public static class TBuscaPromocaoResultado implements Serializable {
        public boolean Erro, PossuiNovos, SessaoValida;
        public TBuscaPromocaoResItem[] Itens;
        public String MensagemErro, S3ExternalFolder;
        public int QuantidadeEntregas;
    }

    public static class TBuscaPromocao implements Serializable {
        public boolean BuscaEntregas;
        public String IdCategoria, SessionId;
        public int IdEmpresa, IdEmpresaGrupo;
        public long IdUsuario;
    }

    public static class TRequisicaoAtualizacao implements Serializable {
        public String CaminhoExe, CaminhoTexto, ConteudoExe, ConteudoTexto, UrlPacote;
    }

    public static class TGravaLog implements Serializable {
        public String Texto;
    }

    /**
     * Origem starts null, and Km is an int.
     */
    public static class TEnviaPush implements Serializable {
        public String Chassi, Mensagem, SessionId, Titulo;
        public long IdCliente, IdUsuario;
        public int IdEmpresa, Km;
        public TOrigemNotificacao Origem;
    }

    /**
     * The Tipo flags are independent booleans, so nothing here prevents several being true at
     * once. IconSourceInt, Length and MaxLength default to 0.
     */
    public static class TMobInputBox implements Serializable {
        public boolean ApenasMaiusculas, BloquearDataFutura, ComSeparadorMilhar, IgnorarSugestaoTexto,
                PermiteNulo, TipoCelular, TipoData, TipoEmail, TipoFloat, TipoLargeString, TipoNumerico,
                TipoSenha, TipoString;
        public Date DataEdicao;
        public String EditCaption, Hint, IconSource, IconTint, Mascara, Mensagem, TextoOriginal, Titulo;
        public int IconSourceInt, Length, MaxLength;
    }

    /**
     * KmAtual and KmAtualizacao are ints, and IdFicha is a long.
     */
    public static class TCalculaPeriodicosDMS implements Serializable {
        public boolean ApenasConsulta, BuscaCpfCnpj;
        public String Chassi, KmDesconsiderar, SessionId, Status;
        public int IdEmpresaGrupo, KmAtual, KmAtualizacao;
        public long IdFicha, IdUsuario;
    }

    /**
     * TempTokenGerado4 and the BDCode, SenhaDevice and IdChatAtivo strings, among others, have no
     * counterpart in TResultadoLogin.
     */
    public static class TConfigMobile implements Serializable {
        public boolean AcessoAnonimo, AcessoConsumidor, AgendamentoPulaSelecao, AtualizarPolitica,
                CameraAltaQualidade, CupomDisponivelCadastro, EmailVerificado, ExibeAcompanhaEntrega,
                ExibeAcompanhaServico, ExibeMenuNotaFiscal, ExibeSeminovos, FidelidadeAtiva,
                IntegracaoExterna, IsWebview, LogAtivo, OcultaAgendaOficina, OrcamentoMostraUnitario,
                PermiteIndicarCliente, TempTokenGerado4;
        public String AccessToken, BDCode, DataHoraUltimoPromocao, DataHoraUltimoUpdate, FusoHorario,
                IdChatAtivo, KmDesconsiderar, ListaEmpRevHistorico, ListaEmpRevVeiculo, Login, Marca,
                MensagemExclusaoCadastro, NomeUsuario, RefreshToken, S3ExternalFolder, Senha, SenhaDevice,
                SessionId, TipoConcessionaria, TokenId, URLPecas, URLRadio, UrlServicos, UrlServicosWeb,
                VersaoApp;
        public int CodigoDMS, EmpresaPadraoDMS, IdAuthProvider, IdDepartamento, IdEmpresaGrupo,
                IdEmpresaPadrao, IdEmpresaPreferencia, IdGrupo, LeadCamposObrigatorios, QtdAlertaPendente,
                QtdParcelasOficina, RevendaPadraoDMS;
        public long IdClienteDMS, IdClienteUsuario, IdUsuario;
        public double MediaAvaliacao, PctDescontoPeca, PctDescontoServico, ValorParcelaMinima;
        public TFilial[] Filiais;
        public TFuncao[] FuncoesGrupo, FuncoesUsuario;
    }

    /**
     * DataNascimento is a Date, and IdUsuarioAtivo is a long.
     */
    public static class TIncluiUsuario implements Serializable {
        public boolean AcessoAnonimo, Homologacao;
        public String AuthProviderToken, CPF, Email, Login, Nome, PushToken, Senha, SessionId,
                SistemaOperacional, Telefone;
        public Date DataNascimento;
        public int IdAuthProvider, IdCategoriaCliente, IdEmpresaGrupo;
        public long IdUsuarioAtivo;
    }

    /**
     * DtaEntrega, DtaFim, DtaInicio and DtaPrevista are Dates here, whereas
     * TBuscaAgendaResultadoItem carries its Dta fields as strings.
     */
    public static class TMobItemAgendamento implements Serializable {
        public String Chassi, DesMotivo, EnderecoEmail, NomeCliente, Placa, SituacaoCorTexto,
                SituacaoPanelColor, SituacaoStr, Status, TiposDeServico;
        public long CodigoCliente, Contato;
        public Date DtaEntrega, DtaFim, DtaInicio, DtaPrevista;
        public int Empresa, MotivoCancelamentoAgenda, NumeroOS, Revenda, Vendedor;
        public String[] ListaSolicitacoes;
        public boolean OrigemMobile;
    }

    public static class TRespostaBuscaAgendamento implements Serializable {
        public TAgendamento[] Agendamentos;
        public String ClienteBanda, MensagemErro;
        public boolean Erro;
    }

    /**
     * CodigoUsuario is a boxed Integer that can be null. Unboxing it to int when null throws
     * NullPointerException.
     */
    public static class TBuscaAgendamento implements Serializable {
        public long CodigoClienteBanda;
        public Integer CodigoUsuario;
    }

    /**
     * ImapPorta defaults to 0 and ImapSSL to false.
     */
    public static class TEnviaEmail implements Serializable {
        public String BodyEML, ImapFolder, ImapPassword, ImapServer, ImapUser, Mime;
        public int ImapPorta;
        public boolean ImapSSL;
    }

    /**
     * MotivoVendaPerdida is an int, and PossuiAgendamento defaults to false.
     */
    public static class TCancelarAtendimento implements Serializable {
        public String DescricaoProvidencia, SessionId;
        public long IdAtendimento, IdUsuario;
        public int MotivoVendaPerdida;
        public boolean PossuiAgendamento;
    }

    /**
     * The four sub-objects are created on construction whatever notificationType holds, so their
     * nullness cannot tell a reader which kind arrived.
     */
    public static class TAmazonNotification implements Serializable {
        public String notificationType;
        public TAmazonBounce bounce = new TAmazonBounce();
        public TAmazonComplaint complaint = new TAmazonComplaint();
        public TAmazonDelivery delivery = new TAmazonDelivery();
        public TAmazonMailObject mail = new TAmazonMailObject();
    }

    public static class TAmazonSNSSubscribe implements Serializable {
        public String Message, MessageId, Signature, SignatureVersion, SigningCertURL, SubscribeURL,
                Timestamp, Token, TopicArn, UnsubscribeURL;
    }

    /**
     * The ConfiguracoesUsuario fields of TResultadoLogin and TFechaSessao are strings, while this
     * type holds settings as fields. AgendaListaUsuarios and ListaEspecialidades start null.
     */
    public static class TConfiguracoesUsuario implements Serializable {
        public boolean AgendaAlturaReduzida, ReproduzirSomMensagem;
        public TListaUsuarioAgenda[] AgendaListaUsuarios;
        public String[] ListaEspecialidades;
        public int QuantidadeConsultores;
    }

    /**
     * ListaDestinatarios starts null, and IdConteudo is a long.
     */
    public static class TEnviaCampanha implements Serializable {
        public String BodyEML, MensagemSMS, NomeCampanha, SessionId, TipoEmailSms;
        public long IdConteudo, IdUsuario;
        public int IdEmpresa;
        public TDestinatario[] ListaDestinatarios;
    }

    public static class TIncluiAgendamento implements Serializable {
    }

    public static class TBuscaCEP implements Serializable {
        public String CEP, Cidade, Logradouro, UF;
    }

    /**
     * ListaCEP starts null.
     */
    public static class TRespostaCEP implements Serializable {
        public TCEP[] ListaCEP;
        public String MensagemErro;
    }

    public static class TExecutaSQLString implements Serializable {
        public String ComandoSQL, SessionId;
        public long IdUsuario;
    }

    public static class TExecutaComandos implements Serializable {
        public String[] Comandos;
        public long IdUsuario;
        public String SessionId;
    }

    public static class TRespostaOperacao implements Serializable {
        public boolean Erro, SessaoValida;
        public String MensagemErro;
        public long NovoId;
    }

    /**
     * Parametros is an array of TParametroSQL and ExecutaComandos is a string array. ChaveEditavel
     * defaults to false.
     */
    public static class TOperacaoDataSet implements Serializable {
        public boolean ChaveEditavel;
        public String ChavePrimaria, ComandoSQL, Operacao, SessionId;
        public String[] ExecutaComandos;
        public long IdUsuario;
        public TParametroSQL[] Parametros;
    }

    /**
     * ManterToken defaults to false.
     */
    public static class TFechaSessao implements Serializable {
        public String ConfiguracoesUsuario, SessionId, TokenId;
        public long IdUsuario;
        public boolean ManterToken;
    }

    public static class TGrupoItemOficina implements Serializable {
        public String Descricao;
        public int Ordem;
        public TSolicitacao[] Solicitacoes;
    }

    /**
     * ID_ANUNCIO is a string while ID_EMPRESA is an int. LISTA_URL is a string array and PRECO is
     * a double.
     */
    public static class TAnuncioVeiculo implements Serializable {
        public int ANO_FABRICACAO, ANO_MODELO, ID_EMPRESA, QUILOMETRAGEM;
        public String CAMBIO, CHASSI, DES_COMBUSTIVEL, DES_COR, DES_FAMILIA, DES_MODELO, ID_ANUNCIO,
                MARCA, MODELO, NOME_MARCA, NOVO_USADO, OPCIONAIS, PLACA, VEICULO, VERSAO;
        public String[] LISTA_URL;
        public double PRECO;
    }

    /**
     * Construction creates eleven further objects: DadosAtendimento with its five sub-objects,
     * CadastroCliente with its TRetornoDados, ParametrosApp, and the two tables. ChatsAndamento,
     * Clientes and Registros start null.
     */
    public static class TBuscaDadosAtendimentoResultado implements Serializable {
        public TDadosChat[] ChatsAndamento;
        public TCliente[] Clientes;
        public boolean Erro, ErroOperacional, SessaoValida;
        public long IdClienteDMS;
        public String MensagemErro;
        public TBuscaDadosAtendimentoResultadoRegistro[] Registros;
        public TDadosAtendimento DadosAtendimento = new TDadosAtendimento();
        public TSincronizaClienteDMSResultado CadastroCliente = new TSincronizaClienteDMSResultado();
        public TParametrosApp ParametrosApp = new TParametrosApp();
        public TDataTable HistoricoAtendimento = new TDataTable();
        public TDataTable CondicoesPagamento = new TDataTable();
    }

    public static class TAutoAvaliarResultadoVeiculos implements Serializable {
        public TAutoAvaliarResultadoVeiculosRow[] rows;
    }

    public static class TMapsisGetAgendaHorarioDisponivelResultadoItem implements Serializable {
        public int box;
        public String horario;
    }

    public static class TMapsisGetConsultoresResultadoItem implements Serializable {
        public String cod_consultor, cod_loja, cpf, email, id_consultor_mapsis, loja_consultor, nome;
    }

    public static class TMapsisGetBoxesResultadoItem implements Serializable {
        public String box, cod_produtivo, nome_produtivo;
        public int id_box_mapsis;
    }

    /**
     * The two ids are doubles, exact for whole numbers only up to 9007199254740992. The km fields
     * and regra are ints.
     */
    public static class TMapsisGetServicoPrevistoVeiculoResultadoServico implements Serializable {
        public String data_prevista, nome;
        public double id_servico_mapsis, id_veiculo_mapsis;
        public int km_do_servico, km_previsto, regra;
    }

    public static class TMapsisGetAgendaVeiculoResultadoAgendamento implements Serializable {
        public int box;
        public String codigo_externo, consultor, data, horario, horario_fim, id_mapsis_agendamento,
                oficina, placa, servico, status, status_descritivo;
    }

    /**
     * The id is a double and kilometragem_atual is an int, while the years arrive as strings.
     */
    public static class TMapsisGetClienteResultadoVeiculo implements Serializable {
        public String ano_fabricacao, ano_modelo, chassis, cod_submodelo, data_atualizacao_kilometragem,
                data_compra, marca, modelo, modelo_carro, placa;
        public double id_veiculo_mapsis;
        public int kilometragem_atual;
    }

    public static class TMapsisGetClienteResultadoCliente implements Serializable {
        public String celular, cpf_cnpj, ddd, ddd_celular, ddd_com, email, nome_cliente, telefone, telefone_com;
        public double id_cliente_mapsis;
    }

    public static class TMapsisGetServicoResultadoItem implements Serializable {
        public String cod_servico, generico, id_servico_mapsis, nome, tempo_execucao;
    }

    public static class TMapsisGetLojaResultadoLoja implements Serializable {
        public String cnpj, cod_bir, cod_loja, id_loja_mapsis, nome;
    }

    /**
     * sucesso defaults to false, and codigo_erro is a string.
     */
    public static class TMapsisServicoRetorno implements Serializable {
        public String codigo_erro, erro, ip;
        public boolean sucesso;
    }

    public static class TLinxPayHubListaCondicoesPagamentoResItem implements Serializable {
        public int Condicao, Parcela;
        public double ValorParcela;
    }

    public static class TLinxPayHubSelRegistro_F_Pag_C_Resultado_CdsItem implements Serializable {
        public double condicao;
        public String des_condicao;
    }

    public static class TLinxPayHubDadosClienteResultado implements Serializable {
        public long CodigoCliente;
        public String Email, Nome;
    }

    /**
     * Lancamento is an int, and the two flags default to false.
     */
    public static class TLinxPayHubInicializaResultadoItem implements Serializable {
        public double BasePis, Quantidade, ValorDesconto, ValorTotal, ValorUnitario;
        public String CalculaPisCofinsStMonofase, CodigoItem, DescricaoItem, Tipo, TributaPisStCofinsStCsll;
        public boolean ItemCalculaPisCofinsStMono, ServicoTributaPcc;
        public int Lancamento;
    }

    public static class TLinxPayHubInicializa implements Serializable {
        public int CodigoOrigem, Empresa, Revenda, Usuario;
        public long Contato;
        public String ListaOsSelecionadas;
    }

    public static class TAutoGestorAcessoriosDet implements Serializable {
        public int acessorio;
        public String nome;
    }

    public static class TAutoGestorFotosItem implements Serializable {
        public String base64;
    }

    /**
     * Dados is pre-built, while Clientes, Leads and Solicitacoes start null. AppLink, NomeApp and
     * PagamentoRemoto also appear in TParametrosApp, but ClientePodeConfirmar here is named
     * ClientePodeConfirmarAgendamento there.
     */
    public static class TBuscaDadosAgendaOficinaDMSResultado implements Serializable {
        public String AppLink, CheckinDataAbertura, CheckinDataConclusao, CheckinResponsavel, CheckinStatus,
                CheckinTipoDocumento, MensagemErro, NomeApp, TiposServicoOSCliente;
        public boolean AtualizarDados, CheckinTipoOrcamento, ClientePodeConfirmar, Erro, ErroOperacional,
                MostrarValoresOSAndamento, PagamentoRemoto, SessaoValida;
        public TCliente[] Clientes;
        public long IdCheckin;
        public int IdCheckinCapaChecklist, IdCheckinCapaOrcamento, IdEmpresa, IdEmpresaGrupo;
        public TDadosChat[] Leads;
        public TSolicitacao[] Solicitacoes;
        public TDadosAgendamento Dados = new TDadosAgendamento();
    }

    /**
     * RetornoDados and DtInteresse are pre-built, while Entregas and Fotos start null.
     * Quilometragem is an int, and CustoContabil and PrecoVenda are doubles.
     */
    public static class TBuscaCadastroVeiculoResultado implements Serializable {
        public int AnoFabricacao, AnoModelo, DiasEstoque, Empresa, IdEmpresa, Quilometragem, RevendaOrigem,
                UsuarioVendedorReserva;
        public String Cambio, Chassi, ChaveVeiculo, CodigoModelo, DataEntrada, DataVenda, DesCombustivel, DesCor,
                DesFamilia, DesLocalizacao, DesNovoUsado, DesSituacaoVeiculo, DescricaoModelo, DespachanteComentario,
                EdicaoModelo, Marca, MensagemErro, NomeClienteReserva, NomeDepartamento, NomeMarca,
                NomeVendedorReserva, NovoUsado, ObservacaoReserva, Opcionais, Placa, Renavam, SituacaoVeiculo,
                Veiculo;
        public boolean ComAvalias, DespachanteRestricao, DisponivelVenda, Erro, ErroOperacional,
                PermiteCompartilharVeiculo, Reservado, SessaoValida, TemProposta;
        public double CustoContabil, PrecoVenda;
        public TBuscaCadastroVeiculoResultadoEntrega[] Entregas;
        public TFotoVeiculo[] Fotos;
        public long IdVeiculo;
        public TRetornoDados RetornoDados = new TRetornoDados();
        public TDataTable DtInteresse = new TDataTable();
    }

    /**
     * The six status fields are strings, and NroOS is a long.
     */
    public static class TMobAtualizaAgendaOficina implements Serializable {
        public String ChassiAgendamento, StatusCompareceu, StatusConclusao, StatusConfirma, StatusPagamento,
                StatusRecebimento;
        public long Contato, NroOS;
        public int Empresa, Revenda, UsuarioAcao;
    }

    /**
     * Preco is a double, and OrigemIntegracao defaults to false.
     */
    public static class TIncluiAtendimentoDMS implements Serializable {
        public String AtivoPassivo, DesModelo, DescricaoContato, Marca, Modelo, NomeMarca, NovoUsado,
                OrigemContato, Placa, Veiculo;
        public long Cliente, Contato, IdUsuario;
        public int Empresa, Revenda;
        public boolean OrigemIntegracao;
        public double Preco;
    }

    /**
     * Id and IdPromocaoPai are strings, while IdArquivo and IdReal are longs. TipoInteratividade
     * and TipoRecurso are ints.
     */
    public static class TBuscaPromocaoResItem implements Serializable {
        public int Altura, IdCategoria, IdDepartamento, Largura, TipoInteratividade, TipoRecurso;
        public String ArquivoUrl, Descricao, Id, IdPromocaoPai, Url;
        public long IdArquivo, IdReal;
        public boolean MostrarTelaInicial;
    }

    /**
     * ordinal() starts at 0 for the first constant and follows declaration order.
     * TConfigApp.Bandeira holds this type.
     */
    public enum TBandeira {
        VW,
        CHEVROLET,
        PEUGEOT,
        MERCEDES_BENZ,
        CHRYSLER,
        AMG,
        RAM,
        PEUGEOT_FURGAO,
        HONDA,
        TEMP,
        NISSAN,
        HONDA_VEICULO,
        CITROEN,
        HYUNDAI,
        KIA,
        MERCEDES_CAMINHOES,
        CITROEN_FURGAO,
        FORD,
        DAF,
        VW_CAMINHOES,
        RENAULT,
        TOYOTA,
        BMW,
        MITSUBISHI
    }

    /**
     * Excluido is a string, not a boolean, and Data is a Date.
     */
    public static class TAgendamento implements Serializable {
        public int Agenda, Banda, Contrato;
        public long Cliente;
        public Date Data;
        public String Excluido, Local;
    }

    public static class TAmazonMailObject implements Serializable {
        public String[] destination;
        public String messageId, sendingAccountId, source, sourceArn, timestamp;
    }

    /**
     * processingTimeMillis is a double, and recipients starts null.
     */
    public static class TAmazonDelivery implements Serializable {
        public double processingTimeMillis;
        public String[] recipients;
        public String reportingMTA, smtpResponse, timestamp;
    }

    public static class TAmazonComplaint implements Serializable {
        public String arrivalDate, complaintFeedbackType, feedbackId, timestamp, userAgent;
        public TAmazonCompRecipients[] complainedRecipients;
    }

    public static class TAmazonBounce implements Serializable {
        public String bounceSubType, bounceType, feedbackId, reportingMTA, timestamp;
        public TAmazonBounceRecipients[] bouncedRecipients;
    }

    public static class TListaUsuarioAgenda implements Serializable {
        public int IdEmpresa;
        public String Lista;
    }

    public static class TDestinatario implements Serializable {
        public String Celular, EnderecoEmail, Nome;
        public long IdUsuario;
    }

    /**
     * ListaComandos, FiltroParametros, ExecutaComandos and FiltroColunasRepetidas are arrays that
     * start null. RetornaQuantidade defaults to false.
     */
    public static class TBuscaDados implements Serializable {
        public String[] ExecutaComandos, FiltroColunasRepetidas;
        public TParametroSQL[] FiltroParametros;
        public long IdUsuario;
        public TComandoSQL[] ListaComandos;
        public boolean RetornaQuantidade;
        public String SessionId;
    }

    public static class TCEP implements Serializable {
        public String Bairro, CEP, Cidade, Codigo, Complemento, IBGE, Logradouro, Tipo, UF;
    }

    /**
     * IdGrupo appears here but not in TBuscaDadosAgendaOficinaDMSResultado.
     */
    public static class TParametrosApp implements Serializable {
        public String AppLink, NomeApp;
        public boolean ClientePodeConfirmarAgendamento, MostrarValoresOSAndamento, PagamentoRemoto;
        public int IdCheckinCapaChecklist, IdCheckinCapaOrcamento, IdEmpresa, IdEmpresaGrupo, IdGrupo;
    }

    /**
     * Arquivos and Botoes start null. IdTipoProvidencia is an int, and ImagemBase64 is a string.
     */
    public static class TBuscaDadosAtendimentoResultadoRegistro implements Serializable {
        public TArquivo[] Arquivos;
        public TBotao[] Botoes;
        public boolean Concluido;
        public String DataHora, DataHoraNovo, FormaContato, ImagemBase64, LegendaImagem, LinhaTextoGrande,
                NomeUsuario, NomeUsuarioEncaminhado, ObservacaoPublica, Titulo, UrlIcone, UrlIconeStatus;
        public long Id, IdArquivoPacote;
        public int IdTipoProvidencia;
    }

    /**
     * Construction creates the five nested holders Capa, AtendimentoDMS, OficinaDMS, OsDMS and
     * Veiculo. Checkins and Pagamentos start null.
     */
    public static class TDadosAtendimento implements Serializable {
        public TDadosAtendimentoCheckin[] Checkins;
        public long Contato, IdAtendimento, UsuarioConsultor, UsuarioVendedor;
        public String DataAgendamento, DataAgendamentoTermino, DataContato, DataEntrega, DataFechamento,
                DataPrevista, DataProximoContato, Descricao, FotoConsultor, NomeClienteAtendimento, NomeConsultor,
                NomeDepartamentoConsultor, NomeUsuarioAbertura, NomeUsuarioEncaminhado, Origem, OrigemTrafegoStr,
                SituacaoCorTexto, SituacaoPanelColor, SituacaoStr;
        public int Empresa, Revenda;
        public boolean Fechado, IniciativaAtivo, PossuiSolicitacoesVisiveisCliente, VendaPerdida;
        public TDadoPagtoItem[] Pagamentos;
        public TDadosAtendimentoCapa Capa = new TDadosAtendimentoCapa();
        public TDadosAtendimentoDMS AtendimentoDMS = new TDadosAtendimentoDMS();
        public TDadosAtendimentoOficinaDMS OficinaDMS = new TDadosAtendimentoOficinaDMS();
        public TDadosAtendimentoOsDMS OsDMS = new TDadosAtendimentoOsDMS();
        public TDadosAtendimentoVeiculo Veiculo = new TDadosAtendimentoVeiculo();
    }

    /**
     * VehiclePhotos starts null, value is a string, and entityId is a long.
     */
    public static class TAutoAvaliarResultadoVeiculosRow implements Serializable {
        public TAutoAvaliarResultadoVeiculosRowFoto[] VehiclePhotos;
        public String brandName, colorName, fuelName, modelName, plate, transmissionName, value, versionName, vin;
        public long entityId, id;
        public int kilometers, manufacturingYear, modelYear;
    }

    public static class TBuscaCadastroVeiculoResultadoEntrega implements Serializable {
        public String DataEmissaoProposta, NomeCliente;
        public long Id;
        public int IdEmpresa;
    }

    /**
     * Clientes and ListaPagamentos start null; the dates are strings.
     */
    public static class TDadosAgendamento implements Serializable {
        public String AgendaColor, Celular, Chassi, CorTexto, DDD, DataAberturaOS, DataAgendamento, DataConclusao,
                DataConfirmacaoAgendamento, DataContato, DataEncerramentoOS, DataRecebimento, DataTermino,
                DesContato, DesModelo, EnderecoEmail, FotoConsultor, NomeCliente, NomeConsultor, NomeDepartamento,
                Placa, SituacaoLancamentos, SituacaoOs, SituacaoStr, StatusAgendamento, UrlImagemVeiculo;
        public int AnoFabricacao, AnoModelo, Empresa, NroOS, Revenda;
        public boolean ChecklistRealizado, OrigemMobile, PossuiApp;
        public long Cliente, CodigoClienteConcessionaria, Contato;
        public TCliente[] Clientes;
        public TDadoPagtoItem[] ListaPagamentos;
    }

    /**
     * ListaArquivos is a single string, and ListaArquivosUrl is a separate array. Tipo is an int.
     */
    public static class TBuscaAgendaEntregaResultadoItemMov implements Serializable {
        public boolean AlertarEquipe;
        public String DataAcao, Descricao, ListaArquivos, NomeUsuario, ObservacaoUsuario, TituloAlternativo;
        public long Id;
        public String[] ListaArquivosUrl;
        public int Tipo;
    }

    /**
     * Itens starts null, and Tipo, TipoDepartamento and TipoInteratividade are ints.
     */
    public static class TBuscaConteudoResultado implements Serializable {
        public String Codigo, DataCriacao, Descricao, Grupo, Link, Marca, MensagemErro, NomeBotao, NomeMarca,
                NomeUsuario, UrlConteudo;
        public boolean Erro, SessaoValida;
        public long Id, IdUsuario;
        public TBuscaConteudoResultadoItem[] Itens;
        public int Tipo, TipoDepartamento, TipoInteratividade;
    }

    public static class TAmazonCompRecipients implements Serializable {
        public String emailAddress;
    }

    public static class TAmazonBounceRecipients implements Serializable {
        public String action, diagnosticCode, emailAddress, status;
    }

    public static class TComandoSQL implements Serializable {
        public String Comando, NomeTabela;
    }

    /**
     * ValorStr and ValorObj are two separate slots for one parameter, and nothing here says which
     * one a reader uses. ValorObj must hold a serializable value for the object to serialize.
     */
    public static class TParametroSQL implements Serializable {
        public String NomeParametro, ValorStr;
        public Object ValorObj;
    }

    /**
     * GrupoCampos and ListaDados both start null, so the tables other types pre-build are empty
     * shells until filled. Nothing here ties the length of ListaDados to the column count.
     */
    public static class TDataTable implements Serializable {
        public TGrupoCampos[] GrupoCampos;
        public String[] ListaDados;
    }

    public static class TArquivo implements Serializable {
        public int Altura, Largura;
        public long Id;
        public String Legenda, Tipo, TipoStr, Url;
    }

    /**
     * KmAtual and KmMedia are longs here.
     */
    public static class TDadosAtendimentoVeiculo implements Serializable {
        public String ArquivoUrl, Chassi, DataUltimaAtualizacaoKm, DescricaoModelo, Placa, UrlFotoVeiculo;
        public long KmAtual, KmMedia;
    }

    public static class TDadosAtendimentoCheckin implements Serializable {
        public String DataAbertura, DataConclusao, Responsavel, Status, StatusStr, TipoDocumento,
                TipoDocumentoDescricao, Url;
        public long Id;
        public boolean TipoOrcamento;
    }

    /**
     * Km and Nro are longs, and the dates are strings.
     */
    public static class TDadosAtendimentoOsDMS implements Serializable {
        public String DataConclusao, DataEmissao, DataEncerramento, SituacaoLancamento, SituacaoOs;
        public long Km, Nro;
    }

    public static class TDadosAtendimentoOficinaDMS implements Serializable {
        public String DataConfirmacaoAgendamento, DataRecebimentoVeiculo, StatusAgendamento, StatusAgendamentoStr;
        public TServicoAgendado[] ServicosAgendados;
        public TSolicitacao[] Solicitacoes;
    }

    public static class TDadosAtendimentoDMS implements Serializable {
        public long ClienteConcessionaria;
        public boolean OrigemMobile;
    }

    /**
     * IdUsuarioEncaminhado is a primitive long here, unlike the boxed field in
     * TOperacaoProvidencia.
     */
    public static class TDadosAtendimentoCapa implements Serializable {
        public int IdMotivoVendaPerdida, IdOrigemTrafego;
        public long IdUsuarioEncaminhado;
        public String NomeMotivoVendaPerdida;
    }

    public static class TAutoAvaliarResultadoVeiculosRowFoto implements Serializable {
        public String link;
        public int order;
    }

    /**
     * The sizes are ints and the colors strings. OrientacaoVertical defaults to false.
     */
    public static class TBotao implements Serializable {
        public String Acao, CorBorda, CorFundo, CorTexto, IconTintColor, IconeSrc, Texto;
        public int BorderWidth, CornerRadious, IconSize, IconeInt, IdRegistro, Largura, TextSize;
        public boolean OrientacaoVertical;
    }

    /**
     * Imagens starts null.
     */
    public static class TBuscaConteudoResultadoItem implements Serializable {
        public int Alinhamento, Ordem, TamanhoFonte, Tipo;
        public String BackgroundColor, Margens, Texto;
        public long Id;
        public TBuscaConteudoResultadoItemImagem[] Imagens;
    }

    /**
     * Sequencia is an int, and ValPagto is a double.
     */
    public static class TDadoPagtoItem implements Serializable {
        public String DataOcorrencia, Situacao, UrlPagto;
        public int Sequencia;
        public double ValPagto;
    }

    public static class TServicoAgendado implements Serializable {
        public long Contato;
        public String DataAgendamentoFim, DataAgendamentoIni, DesResumida, MaoDeObra, NomeMecanico,
                Situacao, SituacaoStr;
        public int Empresa, Mecanico, Revenda;
        public double Tempo;
    }

    /**
     * AutoPlay defaults to false.
     */
    public static class TBuscaConteudoResultadoItemImagem implements Serializable {
        public int Altura, Largura, Ordem;
        public boolean AutoPlay;
        public long IdArquivo;
        public String Url, UrlCapa;
    }

    /**
     * RetornoDados is pre-built. ClienteExcluido, IdCliente and IdClienteDMS are longs.
     */
    public static class TSincronizaClienteDMSResultado implements Serializable {
        public long ClienteExcluido, IdCliente, IdClienteDMS;
        public boolean Erro, ErroOperacional, SessaoValida;
        public String MensagemErro;
        public TRetornoDados RetornoDados = new TRetornoDados();
    }

    /**
     * Itens, ItensOficina and Observacoes start null. Periodico defaults to false, and
     * Quilometragem is a long.
     */
    public static class TSolicitacao implements Serializable {
        public String CodAuxiliar, Descricao, Subtitulo, TipoServico, TipoServicoOs, UrlArquivo;
        public long Id, Quilometragem;
        public int Idx, NroSolicitacao, QtdMeses, Situacao;
        public TSolicitacaoItem[] Itens;
        public TItemOficina[] ItensOficina;
        public TObservacao[] Observacoes;
        public boolean Periodico;
    }

    /**
     * CriarNovaSolicitacao and Obrigatorio default to false.
     */
    public static class TObservacao implements Serializable {
        public String Caption, Hint, Resposta, Titulo;
        public boolean CriarNovaSolicitacao, Obrigatorio;
    }

    public static class TSolicitacaoItem implements Serializable {
        public String Codigo, CodigoPublico, Descricao, Tipo;
        public int Kit, NroLancamento;
        public double PerDesconto, Quantidade, ValorDesconto, ValorTotal, ValorUnitario;
    }

    /**
     * Carries the same column and data arrays as TDataTable plus its own status flags. IdUsuario
     * is a string here, while most types declare it as a long, so copying needs conversion.
     * RecordCount defaults to 0, and nothing here derives it from ListaDados.
     */
    public static class TRetornoDados implements Serializable {
        public boolean Erro, ErroOperacional, SessaoValida;
        public TGrupoCampos[] GrupoCampos;
        public String IdUsuario, MensagemErro;
        public String[] ListaDados;
        public int RecordCount;
    }

    public static class TGrupoCampos implements Serializable {
        public TColuna[] Colunas;
    }

    /**
     * Tamanho defaults to 0, AceitaNull and OrdenacaoAscendente default to false, and Formato
     * starts null.
     */
    public static class TColuna implements Serializable {
        public boolean AceitaNull, OrdenacaoAscendente;
        public TTipoFormatoDado Formato;
        public String Nome, Tipo, ValorPadrao;
        public int Tamanho;
    }

}
