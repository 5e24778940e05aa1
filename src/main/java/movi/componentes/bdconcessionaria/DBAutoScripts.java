/*
 * Defines the SQLite schema of the app's local database and how an installed copy is brought up to
 * date. CreateDataBase builds every table for a fresh database, and UpgradeDataBase takes the
 * version an existing database was built at and replays every later schema step. Both draw their
 * DDL from the getCreate methods, which always hold the newest column set. A table created during
 * an upgrade therefore already has the columns that later alter steps add, and those steps are
 * guarded with "OldDBVersion > N" so they are skipped for a table made in the same pass. DBVersion
 * is the version the steps lead to.
 */
package movi.componentes.bdconcessionaria;

import android.database.sqlite.SQLiteDatabase;

public class DBAutoScripts {

    /**
     * Runs each of the 21 create statements once on an empty database. No statement references
     * another table, so the order carries no dependency, and "if not exists" makes a repeat call
     * harmless.
     */
    public static void CreateDataBase(SQLiteDatabase db){
        db.execSQL(getCreateGER_EMPRESA());
        db.execSQL(getCreateFAT_CLIENTE());
        db.execSQL(getCreateVEI_MODELO());
        db.execSQL(getCreateITEM_ESTOQUE());
        db.execSQL(getCreateGER_NOTIFICACAO());
        db.execSQL(getCreateCHAT_CAPA());
        db.execSQL(getCreateCHAT_ITEM());
        db.execSQL(getCreateGER_DEPARTAMENTO());
        db.execSQL(getCreateGER_HORARIO());
        db.execSQL(getCreateVEI_CHASSI_FAVORITO());
        db.execSQL(getCreateFAT_CATEGORIA_CLIENTE());
        db.execSQL(getCreateGER_DEFAULT());
        db.execSQL(getCreateFAT_LISTA_CLIENTE());
        db.execSQL(getCreateGER_HISTORICO());
        db.execSQL(getCreateOFI_SOLICITACAO());
        db.execSQL(getCreateOFI_SOLICITACAO_ITEM());
        db.execSQL(getCreateGER_TEMP());
        db.execSQL(getCreateGER_PROMOCOES_APP());
        db.execSQL(getCreateGER_MENSAGEM());
        db.execSQL(getCreateATE_PROVIDENCIA_TIPO());
        db.execSQL(getCreateVEI_INTERESSE());

    }

    /**
     * Target schema version. The last upgrade block handles 41, so a database at 41 ends at 42.
     * Raising this value needs a matching new block keyed on the old value, or existing databases
     * never receive the change.
     */
    public static int DBVersion = 42;

    // Applies every migration step newer than the installed version, in order
    public static void UpgradeDataBase(SQLiteDatabase db, int OldDBVersion){

        // The chat tables are created here with their current columns, which is why the later
        // CHAT_CAPA and CHAT_ITEM alters require OldDBVersion > 1.
        if(OldDBVersion <= 1){
            db.execSQL(getCreateCHAT_CAPA());
            db.execSQL(getCreateCHAT_ITEM());
        }

        if(OldDBVersion <= 2){
            db.execSQL("alter table GER_EMPRESA add ID_ARQUIVO real;");
            db.execSQL("alter table GER_EMPRESA add VERSAO_FOTO integer;");
        }

        if(OldDBVersion <= 3){
            // The department table comes from the current DDL, so the department alters at 4, 7
            // and 15 are guarded with > 3 to avoid adding columns it already has.
            db.execSQL(getCreateGER_DEPARTAMENTO());
        }

        if(OldDBVersion <= 4 && OldDBVersion > 3){
            db.execSQL("alter table GER_DEPARTAMENTO add DEPARTAMENTO_OFICINA integer;");
        }

        if(OldDBVersion <= 5){
            // Existing notifications are deleted first, so no stored row is left with the three
            // new columns null.
            db.execSQL("delete from GER_NOTIFICACAO");
            db.execSQL("alter table GER_NOTIFICACAO add KM integer;");
            db.execSQL("alter table GER_NOTIFICACAO add CHASSI text;");
            db.execSQL("alter table GER_NOTIFICACAO add ORIGEM_NOTIFICACAO integer;");
        }

        if(OldDBVersion <= 6){
            db.execSQL("alter table GER_NOTIFICACAO add ID_EMPRESA integer;");
        }

        if(OldDBVersion <= 7 && OldDBVersion > 3){
            db.execSQL("alter table GER_DEPARTAMENTO add TIPO integer;");
        }

        if(OldDBVersion <= 8){
            db.execSQL(getCreateVEI_CHASSI_FAVORITO());
        }

        if(OldDBVersion <= 9){
            db.execSQL("alter table FAT_CLIENTE add ID_EMPRESA_PREFERENCIA integer");
            // Backfills zero so clients already stored do not keep a null preference. Rows
            // inserted later get whatever the inserting code writes.
            db.execSQL("update FAT_CLIENTE set ID_EMPRESA_PREFERENCIA = 0");
        }

        if(OldDBVersion <= 10){
            db.execSQL(getCreateFAT_CATEGORIA_CLIENTE());
            db.execSQL("alter table FAT_CLIENTE add ID_CATEGORIA integer");
        }

        if(OldDBVersion <= 11){
            db.execSQL("alter table FAT_CLIENTE add DTA_VENCIMENTO_HABILITACAO varchar(20)");
            db.execSQL("alter table FAT_CLIENTE add ID_ARQUIVO_FOTO real");
        }
        if(OldDBVersion <= 12){
            db.execSQL("alter table FAT_CLIENTE add DTA_ULTIMA_ATUALIZACAO varchar(20)");
        }
        if(OldDBVersion <= 13 && OldDBVersion > 1){
            db.execSQL("alter table CHAT_CAPA add ID_DEPARTAMENTO integer;");
        }
        if(OldDBVersion <= 14){
            db.execSQL("alter table GER_EMPRESA add LISTA_EMPRESAS_FILTRO varchar(200)");
        }
        if(OldDBVersion <= 15){
            db.execSQL(getCreateGER_HORARIO());
            if(OldDBVersion > 3){
                db.execSQL("alter table GER_DEPARTAMENTO add ID_HORARIO_SEMANA integer;");
                db.execSQL("alter table GER_DEPARTAMENTO add ID_HORARIO_SABADO integer;");
                db.execSQL("alter table GER_DEPARTAMENTO add ID_HORARIO_DOMINGO integer;");
            }
        }
        if(OldDBVersion <= 16 && OldDBVersion > 1){
            db.execSQL("alter table CHAT_ITEM add TIPO integer;");
            db.execSQL("alter table CHAT_ITEM add ID_ARQUIVO real;");
            // Marks every message already stored as type 0. Only the new columns start null.
            db.execSQL("update CHAT_ITEM set TIPO = 0");
        }
        if(OldDBVersion <= 17){
            db.execSQL("alter table ITEM_ESTOQUE add ID_EMPRESA_GRUPO integer;");
        }
        if(OldDBVersion <= 18){
            db.execSQL("alter table GER_EMPRESA add ID_EMPRESA_GRUPO integer;");
        }
        if(OldDBVersion <= 19){
            db.execSQL(getCreateGER_DEFAULT());
        }
        if(OldDBVersion <= 20 && OldDBVersion > 1){
            db.execSQL("alter table CHAT_CAPA add ID_ARQUIVO_FOTO real;");
        }
        if(OldDBVersion <= 21){
            db.execSQL(getCreateFAT_LISTA_CLIENTE());
        }
        if(OldDBVersion <= 22){
            db.execSQL(getCreateGER_HISTORICO());
        }
        if(OldDBVersion <= 23){
            // Plain drop table fails if the table is missing, so both chat tables must exist here.
            // All stored chat headers and items are discarded, and the rebuilt tables make the
            // earlier chat alters at 13, 16 and 20 moot for these versions.
            db.execSQL("drop table CHAT_CAPA");
            db.execSQL(getCreateCHAT_CAPA());
            db.execSQL("drop table CHAT_ITEM");
            db.execSQL(getCreateCHAT_ITEM());
        }
        if(OldDBVersion <= 24){
            db.execSQL("alter table GER_EMPRESA add ORDEM integer;");
        }
        if(OldDBVersion <= 25){
            db.execSQL(getCreateOFI_SOLICITACAO());
            db.execSQL(getCreateOFI_SOLICITACAO_ITEM());
            db.execSQL("alter table ITEM_ESTOQUE add ID_GRUPO_ITEM integer;");
            db.execSQL("alter table ITEM_ESTOQUE add CICLO_VIDA integer;");
        }
        if(OldDBVersion <= 26){
            db.execSQL("alter table ITEM_ESTOQUE add KM integer;");
            db.execSQL("alter table ITEM_ESTOQUE add QTD_MESES integer;");
        }
        if(OldDBVersion <= 27){
            db.execSQL(getCreateGER_TEMP());
        }
        if(OldDBVersion <= 28){
            db.execSQL("alter table GER_EMPRESA add LISTA_PARCELAS_OFICINA varchar(50);");
        }
        if(OldDBVersion <= 29){
            db.execSQL(getCreateGER_PROMOCOES_APP());
        }
        if(OldDBVersion <= 30){
            db.execSQL("alter table ITEM_ESTOQUE add TIPO_SERVICO varchar(10);");
            db.execSQL("alter table ITEM_ESTOQUE add LIMITE_DIARIO integer;");
        }
        if(OldDBVersion <= 31){
            db.execSQL("alter table ITEM_ESTOQUE add PRECO_ORIGINAL real;");
        }
        if(OldDBVersion <= 32){
            db.execSQL("alter table GER_EMPRESA add VISIVEL_CLIENTE integer;");
        }
        if(OldDBVersion <= 33){
            db.execSQL(getCreateGER_MENSAGEM());
        }
        if(OldDBVersion <= 34){
            db.execSQL(getCreateATE_PROVIDENCIA_TIPO());
        }
        if(OldDBVersion <= 35){
            db.execSQL(getCreateVEI_INTERESSE());
        }
        if(OldDBVersion <= 36){
            db.execSQL("drop table CHAT_ITEM");
            db.execSQL(getCreateCHAT_ITEM());
        }
        if(OldDBVersion <= 37){
            db.execSQL("alter table GER_EMPRESA add ID integer;");
            db.execSQL("alter table GER_EMPRESA add ARQUIVO_URL text;");
            db.execSQL("alter table FAT_CLIENTE add ARQUIVO_URL text;");
        }
        if(OldDBVersion <= 38){
            // Rebuilding both tables is the only way the columns ORDEM, ID_ATENDIMENTO,
            // DTA_ULT_MENSAGEM and ID_USUARIO reach an upgraded database, since no alter adds
            // them.
            db.execSQL("drop table CHAT_CAPA");
            db.execSQL(getCreateCHAT_CAPA());
            db.execSQL("drop table CHAT_ITEM");
            db.execSQL(getCreateCHAT_ITEM());
        }
        if(OldDBVersion <= 39){
            // For 38 and lower, the table was just recreated empty, so this only removes rows for
            // a database at 39.
            db.execSQL("delete from CHAT_ITEM");
        }
        if(OldDBVersion <= 40 && OldDBVersion > 35){
            db.execSQL("alter table VEI_INTERESSE add CHAVE text;");
        }
        if(OldDBVersion <= 41){
            if(OldDBVersion > 38){
                db.execSQL("alter table CHAT_ITEM add ID_VEICULO real;");
                db.execSQL("alter table CHAT_ITEM add ID_LINK real;");
                db.execSQL("alter table CHAT_ITEM add ID_CONTEUDO real;");
                db.execSQL("alter table CHAT_ITEM add ID_OFERTA real;");
                db.execSQL("alter table CHAT_ITEM add TITULO text;");
            }
            db.execSQL("delete from GER_TEMP");
        }
    }

    /**
     * Every getCreate method returns a complete statement that is run by both CreateDataBase and
     * UpgradeDataBase. A column added to any of them must also get an alter block in
     * UpgradeDataBase and a DBVersion bump, or upgraded databases miss it while fresh ones have
     * it.
     */
    public static String getCreateGER_EMPRESA(){
        return "create table if not exists GER_EMPRESA (" +
                "EMPRESA_DMS integer, " +
                "REVENDA_DMS integer, " +
                "NOME varchar(100), " +
                "ENDERECO varchar(100), " +
                "NOME_CIDADE varchar(60), " +
                "CEP varchar(20), " +
                "TEL_RESIDENCIAL varchar(20)," +
                "DISPONIVEL_AGENDAMENTOS integer," +
                "ARQUIVO_URL text, " +
                "ID integer, " +
                "ID_ARQUIVO real," +
                "LISTA_EMPRESAS_FILTRO varchar(200)," +
                "ID_EMPRESA_GRUPO integer," +
                "ORDEM integer," +
                "LISTA_PARCELAS_OFICINA varchar(50)," +
                "VISIVEL_CLIENTE integer, " +
                "VERSAO_FOTO integer); ";
    }

    public static String getCreateFAT_CLIENTE(){
        return "create table if not exists FAT_CLIENTE (" +
                "ID real, " +
                "NOME varchar(100), " +
                "TEL_CELULAR varchar(20), " +
                "CPF_CNPJ varchar(20), " +
                "DTA_NASCIMENTO varchar(20), " +
                "E_MAIL varchar(100), " +
                "ID_EMPRESA_PREFERENCIA integer, " +
                "ARQUIVO_URL text, " +
                "ID_CATEGORIA integer, " +
                "DTA_VENCIMENTO_HABILITACAO varchar(20), " +
                "DTA_ULTIMA_ATUALIZACAO varchar(20), " +
                "ID_ARQUIVO_FOTO real); ";
    }

    public static String getCreateFAT_CATEGORIA_CLIENTE(){
        return "create table if not exists FAT_CATEGORIA_CLIENTE (" +
                "ID integer, " +
                "DES_CATEGORIA varchar(100)); ";
    }

    public static String getCreateVEI_MODELO(){
        return "create table if not exists VEI_MODELO (" +
                "MODELO varchar(20), " +
                "DESCRICAO varchar(40)); ";
    }

    /**
     * Has no primary key or unique constraint, so the table itself does not stop the same chassis
     * being stored twice.
     */
    public static String getCreateVEI_CHASSI_FAVORITO(){
        return "create table if not exists VEI_CHASSI_FAVORITO (" +
                "CHASSI varchar(100)); ";
    }

    public static String getCreateITEM_ESTOQUE(){
        return "create table if not exists ITEM_ESTOQUE (" +
                "ID real, " +
                "ITEM_COD_PUB varchar(100), " +
                "DESCRICAO varchar(100), " +
                "DESCRICAO_GRUPO varchar(100), " +
                "PRECO real, " +
                "PRECO_ORIGINAL real, " +
                "ID_EMPRESA_GRUPO integer, " +
                "ID_GRUPO_ITEM integer, " +
                "CICLO_VIDA integer, " +
                "KM integer, " +
                "QTD_MESES integer, " +
                "TIPO_SERVICO varchar(10), " +
                "LIMITE_DIARIO integer, " +
                "QTD_MINIMA real); ";
    }

    public static String getCreateGER_NOTIFICACAO(){
        return "create table if not exists GER_NOTIFICACAO (" +
                "ID real, " +
                "TITULO text, " +
                "MENSAGEM text, " +
                "PENDENTE integer, " +
                "DTA_HORA_RECEBIMENTO datetime," +
                "KM integer, " +
                "CHASSI text, " +
                "ID_EMPRESA integer, " +
                "ORIGEM_NOTIFICACAO integer); ";
    }

    public static String getCreateCHAT_CAPA(){
        return "create table if not exists CHAT_CAPA (" +
                "ID real, " +
                "ANDAMENTO integer, " +
                "QTD_PENDENTE integer," +
                "ASSUNTO varchar(100), " +
                "NOME_USUARIO varchar(100), " +
                "ULTIMA_MENSAGEM text, " +
                "ID_DEPARTAMENTO integer, " +
                "ID_ARQUIVO_FOTO real, " +
                "ARQUIVO_URL text, " +
                "DTA_ULT_MENSAGEM datetime, " +
                "ORDEM integer, " +
                "ID_ATENDIMENTO real); ";
    }

    public static String getCreateCHAT_ITEM(){
        return "create table if not exists CHAT_ITEM (" +
                "ID real," +
                "ID_CHAT real, " +
                "MENSAGEM text," +
                "DTA_MENSAGEM datetime," +
                "DTA_RECEBIMENTO datetime," +
                "DTA_LEITURA datetime," +
                "PENDENTE integer, " +
                "TIPO integer, " +
                "ID_ARQUIVO real, " +
                "ID_VEICULO real, " +
                "ID_LINK real, " +
                "ID_CONTEUDO real, " +
                "ID_OFERTA real, " +
                "TITULO text, " +
                "ARQUIVO_URL text, " +
                "ID_USUARIO real); ";
    }

    public static String getCreateGER_DEPARTAMENTO(){
        return "create table if not exists GER_DEPARTAMENTO (" +
                "ID_DEPARTAMENTO integer, " +
                "ID_EMPRESA integer, " +
                "TIPO integer, " +
                "DEPARTAMENTO_OFICINA integer, " +
                "ID_HORARIO_SEMANA integer, " +
                "ID_HORARIO_SABADO integer, " +
                "ID_HORARIO_DOMINGO integer, " +
                "DESCRICAO text); ";
    }

    /**
     * In SQLite, "int" and "integer" both give INTEGER affinity, and the datetime columns get
     * NUMERIC affinity, so how times are stored depends on what callers write.
     */
    public static String getCreateGER_HORARIO(){
        return "create table if not exists GER_HORARIO (" +
                "ID int, " +
                "DESCRICAO text, " +
                "HORA1_INI datetime," +
                "HORA1_FIM datetime," +
                "HORA2_INI datetime," +
                "HORA2_FIM datetime); ";
    }

    /**
     * DTA_CONFIGURACAO has no declared type, so SQLite applies no type affinity and keeps each
     * value exactly as supplied.
     */
    public static String getCreateGER_DEFAULT(){
        return "create table if not exists GER_DEFAULT (" +
                "NOME_TELA varchar(100), " +
                "DTA_CONFIGURACAO," +
                "CONFIGURACAO text); ";
    }

    public static String getCreateFAT_LISTA_CLIENTE(){
        return "create table if not exists FAT_LISTA_CLIENTE (" +
                "CLIENTE integer); ";
    }

    public static String getCreateGER_HISTORICO(){
        return "create table if not exists GER_HISTORICO (" +
                "NOME varchar(100)); ";
    }

    /**
     * "integer primary key" makes ID an alias of the rowid, so SQLite assigns it when an insert
     * omits it or passes null.
     */
    public static String getCreateOFI_SOLICITACAO(){
        return "create table if not exists OFI_SOLICITACAO (" +
                "ID integer primary key, " +
                "EMPRESA integer, " +
                "REVENDA integer, " +
                "CONTATO integer, " +
                "NRO_SOLICITACAO integer, " +
                "DES_SOLICITACAO text, " +
                "SITUACAO integer, " +
                "ID_OPCAO integer, " +
                "TIPO_SERVICO_OS varchar(1), " +
                "TIPO_SERVICO varchar(6)); ";
    }

    /**
     * ID_SOLICITACAO is a plain integer with no foreign key, so the link to OFI_SOLICITACAO is
     * kept only by the code that writes the rows.
     */
    public static String getCreateOFI_SOLICITACAO_ITEM(){
        return "create table if not exists OFI_SOLICITACAO_ITEM (" +
                "ID integer primary key, " +
                "ID_SOLICITACAO integer, " +
                "TIPO varchar(1), " +
                "CODIGO text, " +
                "CODIGO_PUBLICO text, " +
                "DESCRICAO text, " +
                "KIT integer, " +
                "NRO_LANCAMENTO integer, " +
                "SITUACAO integer, " +
                "QUANTIDADE real, " +
                "VAL_TOTAL real, " +
                "VAL_UNITARIO real, " +
                "PER_DESCONTO real, " +
                "VAL_DESCONTO real); ";
    }

    public static String getCreateGER_TEMP(){
        return "create table if not exists GER_TEMP (" +
                "ID integer primary key, " +
                "TIPO varchar(10), " +
                "CAMPO_1 text, " +
                "CAMPO_2 text, " +
                "CAMPO_3 text, " +
                "CAMPO_4 text, " +
                "CAMPO_5 text, " +
                "CAMPO_6 text, " +
                "CAMPO_7 text, " +
                "CAMPO_8 text, " +
                "CAMPO_9 text, " +
                "NUMERO_1 real, " +
                "NUMERO_2 real, " +
                "NUMERO_3 real, " +
                "NUMERO_4 real, " +
                "NUMERO_5 real, " +
                "NUMERO_6 real, " +
                "NUMERO_7 real, " +
                "NUMERO_8 real, " +
                "NUMERO_9 real); ";
    }
    /**
     * The identifier is stored as text rather than a number, so lookups must compare it as a
     * string.
     */
    public static String getCreateGER_PROMOCOES_APP(){
        return "create table if not exists GER_PROMOCOES_APP (" +
                "ID varchar(30)); ";
    }

    public static String getCreateGER_MENSAGEM(){
        return "create table if not exists GER_MENSAGEM (" +
                "ID real); ";
    }

    public static String getCreateATE_PROVIDENCIA_TIPO(){
        return "create table if not exists ATE_PROVIDENCIA_TIPO (" +
                "ID integer, " +
                "DESCRICAO text, " +
                "URL_IMAGEM varchar(500), " +
                "COR_FUNDO varchar(20), " +
                "COR_TEXTO varchar(20), " +
                "TIPOS_ORIGEM varchar(500), " +
                "ORDEM integer, " +
                "VISIVEL_CLIENTE integer); ";
    }

    public static String getCreateVEI_INTERESSE(){
        return "create table if not exists VEI_INTERESSE (" +
                "ID real, " +
                "CHAVE text, " +
                "ID_ESTOQUE real); ";
    }


}
