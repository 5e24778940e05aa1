/*
 * Holds the app's shared constants and the callback interfaces that screens use to hand results
 * back. The constants are server path pieces, numeric codes that tell screens and intent requests
 * apart, action keys, user-facing messages and tuning values. Screens such as SelecaoData pick one
 * of the nested interfaces as a public listener field, and the caller fills that field before the
 * screen reports a choice or a close.
 */
package movi.componentes;

import android.net.Uri;

import movi.componentes.bdutils.ERPDataTable;

public class Constantes {
    /**
     * The base ends in a slash and URL_LOGIN has none at its start, so joining the two strings
     * gives exactly one separator.
     */
    public static final String URL_BASE = "https://ws.dealer-api.example/";
    public static final String URL_LOGIN = "Comandos/Login.ashx";
    public static final double ID_USUARIO_ADMINISTRADOR = 43;

    /**
     * No two of the integer codes in this class share a value, so a new code should take an unused
     * number to stay distinct from the rest.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1010;
    public static final int REQUEST_MEDIA_GALLERY = 1011;
    public static final int DEMAIS_TELAS = 1004;
    public static final int TELA_WELCOME = 1003;
    public static final int TELA_CADASTRO = 1002;
    public static final int TELA_PERGUNTA_01 = 1001;
    public static final int TELA_PERGUNTA_02 = 1015;
    public static final int TELA_PERGUNTA_03 = 1025;
    public static final int TELA_PERGUNTA_04 = 1026;
    public static final int TELA_PERGUNTA_05 = 1027;
    public static final int TELA_AVALIACAO = 1028;
    public static final int TELA_IMAGEM_MOVIMENTO = 1029;
    public static final int TELA_LOGIN_GOOGLE = 1030;
    public static final int PROMPT_PDF = 1031;

    public static final int TELA_LOJA_PREFERENCIA = 1006;
    public static final int TELA_SELECAO_LOJA = 1005;
    public static final int TELA_INCLUSAO_PJ = 1008;
    public static final int TELA_SELECAO_CATEGORIA = 1007;
    public static final int TELA_IMPORTA_IMAGEM = 1009;
    public static final int TELA_ALTERA_SENHA = 1012;
    public static final int TELA_MEUS_DADOS = 1013;
    public static final int TELA_NOTIFICACOES = 1014;
    public static final int TELA_CHAT = 1016;
    public static final int TELA_EXCLUIR_VEICULO = 1017;
    public static final int TELA_LOGIN = 1018;
    public static final int TELA_AGENDAMENTO = 1019;

    public static final int TELA_MANUTENCAO_VEICULO = 1021;
    public static final int TELA_ESTOQUE_MODELO = 1022;
    public static final int TELA_SELECAO_DATA = 1023;
    public static final int TELA_SELECAO_USUARIO = 1024;

    public static final String ACAO_ABA_PROMOCOES = "PROMOCOES";
    public static final String ACAO_CONSULTA_AGENDAMENTO = "CONSULTA_AGENDAMENTO";

    public static final String GRID_SEM_AGRUPAMENTO = "GRID-coluna_sem_agrupamento";
    public static final String BROADCAST_ATUALIZA_PERIODICOS = "broadcastatualizaperiodicos";
    /**
     * JPEG quality on the usual 0 to 100 scale, where a higher value keeps more detail and gives
     * larger files.
     */
    public static final int JPG_COMPRESSION_QUALITY = 70;
    /**
     * Smallest password length accepted, counted in characters.
     */
    public static final int QTD_DIGITOS_MINIMO_SENHA = 6;
    public static final String MENSAGEM_INTERNET_INDISPONIVEL = "Internet não disponível no momento.";
    public static final String MENSAGEM_USUARIO_CADASTRADO = "O e-mail informado já está cadastrado no sistema.";

    public static final int VERSAO_APP = 2;

    /**
     * Each of these keys holds a string equal to its own name, so the value can be logged or
     * compared without a lookup.
     */
    public static final String STATUS_COLOR_WHITE = "STATUS_COLOR_WHITE";
    public static final String STATUS_COLOR_BLACK = "STATUS_COLOR_BLACK";
    public static final String STATUS_COLOR_DEFAULT = "STATUS_COLOR_DEFAULT";

    public static final String TelaParametrosEmpresas = "TelaParametrosEmpresas";
    public static final String TelaParametrosDeptoDMS = "TelaParametrosDeptoDMS";
    public static final String TelaParametrosDeptoCloud = "TelaParametrosDeptoCloud";

    /**
     * Public, so the class can be instantiated even though every member is static.
     */
    public Constantes() {
    }

    /**
     * Has the same signature as OnBtnCancel. SelecaoData uses this type for its closedListener and
     * calls it with a null tag and null text.
     */
    public interface OnBtnOk {
        void onSelected(Object tag, String Texto);
    }

    /**
     * SelecaoData assigns one of these to the top panel's closeListener, and it closes the screen
     * without looking at either argument.
     */
    public interface OnBtnCancel {
        void onSelected(Object tag, String Texto);
    }

    public interface DataUpdatedListener {
        void onUpdated();
    }

    public interface DataRefreshedListener {
        /**
         * Reports the row count after a refresh, together with the id that is currently selected.
         */
        void onDataRefreshed(int RowCount, String SelectedId);
    }

    public interface RowSelectedListener {
        void onRowSelected(ERPDataTable.ERPDataRow SelectedRow, String AdditionalData);
    }

    /**
     * Delegado que contém o evento para obter o id do item selecionado.
     */
    public interface DataSelectedListener {
        void onSelected(long IdPai, String Modulo);
    }

    /**
     * Delegado que contém o evento para obter o id do item selecionado.
     */
    public interface DataSelectedInteger {
        void onSelected(int Value, String Modulo);
    }

    /**
     * Delegado que contém o evento para obter o id do item selecionado.
     */
    public interface DataSelectedObject {
        void onSelected(Object Value, String Modulo);
    }

    /**
     * Delegado que contém o evento para obter a data selecionada.
     */
    public interface DateSelectedListener {
        /**
         * SelecaoData passes the chosen day as dd/MM/yyyy text. When no store picker is shown, the
         * store, company and revenue values are all 0.
         */
        void onSelected(String data, int IdLoja, int Empresa, int Revenda);
    }

    /**
     * Delegado que contém o evento para obter os dados apos upload.
     */
    public interface OnFileUploaded {
        /**
         * Reports the total byte count, the bytes sent so far, and the id and Uri of the uploaded
         * item.
         */
        void Data(long TotalBytes, long Progress, String UpdatedId, Uri UpdatedUri);
    }

    /**
     * Delegado que contém o evento para alteração de tamanho do layout
     */
    public interface OnLayoutChanged {
        public void onChanged(int width, int height);
    }
}
