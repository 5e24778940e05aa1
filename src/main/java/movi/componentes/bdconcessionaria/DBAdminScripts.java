/*
 * Holds the SQLite schema for the app's local tables and the steps that bring an older local
 * database forward. CreateDataBase runs every create script once for a fresh database.
 * UpgradeDataBase runs, in ascending order, only the steps whose version test the old version
 * meets, mixing alter statements with calls to the same create scripts. Each create script uses
 * "if not exists", so calling one for a table that already exists changes nothing. Some steps
 * carry a lower bound so they skip columns that an earlier step's create script already produced.
 */
package movi.componentes.bdconcessionaria;

import android.database.sqlite.SQLiteDatabase;

public class DBAdminScripts {
	/**
	 * Current schema version. The last upgrade step tests OldVersion <= 34, one below this value,
	 * so a new schema change needs a step testing the present value and then an increment of this
	 * constant.
	 */
	public static int DBVersion = 35;
	
	/**
	 * The create scripts already hold every column the upgrade steps add, so running any alter
	 * step on top of this would try to add a column that exists.
	 */
	public static void CreateDataBase(SQLiteDatabase db){
		db.execSQL(getCreateGER_EMPRESA());
		db.execSQL(getCreateGER_USUARIO());
		db.execSQL(getCreateLEAD_CAPA());
		db.execSQL(getCreateLEAD_ITEM());
		db.execSQL(getCreateITEM_ESTOQUE());
		db.execSQL(getCreateGER_DEPARTAMENTO());
		db.execSQL(getCreateGER_DEFAULT());
		db.execSQL(getCreateGER_MENSAGEM());
		db.execSQL(getCreateOFI_SOLICITACAO());
		db.execSQL(getCreateOFI_SOLICITACAO_ITEM());
		db.execSQL(getCreateGER_TEMP());
		db.execSQL(getCreateATE_PROVIDENCIA_TIPO());
		db.execSQL(getCreateGER_MOTIVO());
		db.execSQL(getCreateVEI_INTERESSE());
	}
	
	// Applies, in order, every schema change introduced after OldVersion
	public static void UpgradeDataBase(SQLiteDatabase db, int OldVersion){
		// TIPO is set to 0 right after it is added, because a new column is NULL in every existing
		// row.
		if (OldVersion <= 1){
			db.execSQL("alter table LEAD_ITEM add TIPO integer;");
			db.execSQL("alter table LEAD_ITEM add ID_ARQUIVO real;");
			db.execSQL("update LEAD_ITEM set TIPO = 0");
		}
		if (OldVersion <= 2){
			// The guarded ITEM_ESTOQUE alters further down rely on this call producing the full
			// current column list.
			db.execSQL(getCreateITEM_ESTOQUE());
		}
		if (OldVersion <= 3){
			db.execSQL("alter table LEAD_CAPA add ANDAMENTO integer;");
		}
		if (OldVersion <= 4){
			db.execSQL("alter table GER_USUARIO add SILENCIAR_FORA_EXPEDIENTE integer;");
		}
		if (OldVersion <= 5){
			db.execSQL("alter table GER_EMPRESA add ID_EMPRESA_GRUPO integer;");
		}
		if (OldVersion <= 6){
			db.execSQL(getCreateGER_DEPARTAMENTO());
		}
		if (OldVersion <= 7){
			db.execSQL(getCreateGER_DEFAULT());
		}
		if (OldVersion <= 8){
			db.execSQL("alter table LEAD_ITEM add DTA_LEITURA datetime;");
		}
		if (OldVersion <= 9){
			db.execSQL("alter table LEAD_CAPA add DES_CATEGORIA varchar(100);");
		}
		if (OldVersion <= 10){
			db.execSQL("alter table LEAD_CAPA add ID_EMPRESA integer;");
		}
		if (OldVersion <= 11){
			db.execSQL(getCreateGER_MENSAGEM());
		}
		if (OldVersion <= 12){
			db.execSQL("alter table LEAD_CAPA add ID_ATENDIMENTO real;");
		}
		if (OldVersion <= 13){
			db.execSQL(getCreateOFI_SOLICITACAO());
			db.execSQL(getCreateOFI_SOLICITACAO_ITEM());
		}
		if (OldVersion <= 14){
			db.execSQL("alter table LEAD_CAPA add DTA_INICIO datetime;");
		}
		if (OldVersion <= 15){
			db.execSQL("alter table LEAD_CAPA add ENCERRAMENTO_SOLICITADO integer;");
		}
		// Worked example: with OldVersion 10, step 13 creates OFI_SOLICITACAO_ITEM with
		// PER_DESCONTO and this step is skipped; with OldVersion 15, step 13 is skipped and this
		// alter adds the column.
		if (OldVersion <= 16 && OldVersion > 13){
			db.execSQL("alter table OFI_SOLICITACAO_ITEM add PER_DESCONTO real;");
		}
		if (OldVersion <= 17){
			db.execSQL("alter table GER_EMPRESA add ORDEM integer;");
		}
		if (OldVersion <= 18 && OldVersion > 2){
			// When step 2 just created ITEM_ESTOQUE from the current script, these columns already
			// exist, so this alter is skipped. The same holds for later ITEM_ESTOQUE alters reached
			// after step 2.
			db.execSQL("alter table ITEM_ESTOQUE add ID_GRUPO_ITEM integer;");
			db.execSQL("alter table ITEM_ESTOQUE add CICLO_VIDA integer;");
		}
		if (OldVersion <= 19 && OldVersion > 2){
			db.execSQL("alter table ITEM_ESTOQUE add KM integer;");
			db.execSQL("alter table ITEM_ESTOQUE add QTD_MESES integer;");
		}
		if (OldVersion <= 20){
			db.execSQL(getCreateGER_TEMP());
		}
		if (OldVersion <= 21){
			db.execSQL("alter table GER_EMPRESA add LISTA_PARCELAS_OFICINA varchar(50);");
		}
		if (OldVersion <= 22 && OldVersion > 2){
			db.execSQL("alter table ITEM_ESTOQUE add TIPO_SERVICO varchar(10);");
			db.execSQL("alter table ITEM_ESTOQUE add LIMITE_DIARIO integer;");
		}
		if (OldVersion <= 23){
			db.execSQL("alter table GER_EMPRESA add CONSULTA_ESTOQUE integer;");
			db.execSQL("alter table GER_EMPRESA add VISUALIZA_ATENDIMENTOS integer;");
		}
		if (OldVersion <= 24){
			db.execSQL("alter table LEAD_CAPA add AVALIACAO_CLIENTE char(1);");
		}
		if (OldVersion <= 25 && OldVersion > 2){
			db.execSQL("alter table ITEM_ESTOQUE add PRECO_ORIGINAL real;");
		}
		if (OldVersion <= 26){
			db.execSQL("alter table GER_EMPRESA add VISIVEL_CLIENTE integer;");
		}
		if (OldVersion <= 27){
			db.execSQL("alter table LEAD_CAPA add ATIVO_RECEPTIVO char(1);");
		}
		if (OldVersion <= 28){
			db.execSQL(getCreateATE_PROVIDENCIA_TIPO());
		}
		if (OldVersion <= 29){
			db.execSQL(getCreateGER_MOTIVO());
		}
		if (OldVersion <= 30){
			// GER_EMPRESA gains ID only here for older databases, while fresh databases get it
			// from the create script.
			db.execSQL("alter table GER_EMPRESA add ID integer;");
			db.execSQL("alter table GER_EMPRESA add ARQUIVO_URL text;");
			db.execSQL("alter table GER_USUARIO add ARQUIVO_URL text;");
		}
		if (OldVersion <= 31){
			db.execSQL("alter table LEAD_CAPA add ARQUIVO_URL text;");
			db.execSQL("alter table LEAD_ITEM add ARQUIVO_URL text;");
		}
		if (OldVersion <= 32){
			// Empties LEAD_ITEM. For any OldVersion up to 32, step 34 then drops and recreates the
			// table as well.
			db.execSQL("delete from LEAD_ITEM");
		}
		if (OldVersion <= 33){
			db.execSQL(getCreateVEI_INTERESSE());
		}
		if (OldVersion <= 34){
			// drop table has no "if exists", so LEAD_ITEM must be present or this statement fails.
			// Dropping discards all rows and every column added by earlier alters. The create
			// script then rebuilds it with columns such as ID_VEICULO, ID_LINK, ID_CONTEUDO and
			// PENDENTE. Worked example: OldVersion 30 runs steps 30 through 34, adding the
			// ARQUIVO_URL columns, deleting the rows, creating VEI_INTERESSE and finally
			// rebuilding LEAD_ITEM.
			db.execSQL("drop table LEAD_ITEM");
			db.execSQL(getCreateLEAD_ITEM());
		}
	}

	
	/**
	 * Holds every GER_EMPRESA column the upgrade steps add, plus columns that no step adds, such
	 * as VERSAO_FOTO and LISTA_EMPRESAS_FILTRO.
	 */
	public static String getCreateGER_EMPRESA(){
		return "create table if not exists GER_EMPRESA ("
				+ "EMPRESA_DMS integer, "
				+ "REVENDA_DMS integer, "
				+ "NOME varchar(100), "
				+ "ENDERECO varchar(100), "
				+ "NOME_CIDADE varchar(60), "
				+ "CEP varchar(20), "
				+ "TEL_RESIDENCIAL varchar(20),"
				+ "DISPONIVEL_AGENDAMENTOS integer,"
				+ "ID integer,"
				+ "ARQUIVO_URL text, "
				+ "ID_ARQUIVO real,"
				+ "LISTA_EMPRESAS_FILTRO varchar(200),"
				+ "ID_EMPRESA_GRUPO integer,"
				+ "ORDEM integer,"
				+ "CONSULTA_ESTOQUE integer, "
				+ "VISUALIZA_ATENDIMENTOS integer, "
				+ "LISTA_PARCELAS_OFICINA varchar(50),"
				+ "VISIVEL_CLIENTE integer, "
				+ "VERSAO_FOTO integer); ";
	}
	
	public static String getCreateGER_USUARIO(){
		return "create table if not exists GER_USUARIO ("
				+ "ID real, "
				+ "NOME varchar(100), "
				+ "SILENCIAR_FORA_EXPEDIENTE integer,"
				+ "ARQUIVO_URL text, "
				+ "ID_ARQUIVO_FOTO real); ";
	}
	
	/**
	 * Step 2 creates the table from this script, so a database upgraded from version 2 or below
	 * gets this exact column list. One above 2 gets the later columns only through the guarded
	 * alters, so this list and those alters must stay in step.
	 */
	public static String getCreateITEM_ESTOQUE(){
		return "create table if not exists ITEM_ESTOQUE ("
				+ "ID real, "
				+ "ITEM_COD_PUB varchar(100), "
				+ "DESCRICAO varchar(100), "
				+ "DESCRICAO_GRUPO varchar(100), "
				+ "PRECO real, "
				+ "PRECO_ORIGINAL real, "
				+ "ID_EMPRESA_GRUPO integer, "
				+ "ID_GRUPO_ITEM integer, "
				+ "CICLO_VIDA integer, "
				+ "KM integer, "
				+ "QTD_MESES integer, "
				+ "TIPO_SERVICO varchar(10), "
				+ "LIMITE_DIARIO integer, "
				+ "QTD_MINIMA real); ";
	}
	
	/**
	 * Steps 3 through 31 add many of these columns one by one. A new column here needs a matching
	 * alter step for databases that already have the table.
	 */
	public static String getCreateLEAD_CAPA(){
		return "create table if not exists LEAD_CAPA ("
				+ "ID real," 
				+ "NOME_CLIENTE varchar(100)," 
				+ "DTA_INICIO datetime," 
				+ "DTA_ULT_MENSAGEM datetime," 
				+ "MENSAGEM_PENDENTE integer, "
				+ "ID_CLIENTE real,"
				+ "ID_EMPRESA integer, "
				+ "ORDEM integer,"
				+ "ID_USUARIO_TOMADOR real,"
				+ "NOME_TOMADOR varchar(100),"
				+ "ASSUNTO varchar(100),"
				+ "ULTIMA_MENSAGEM varchar(1000),"
				+ "EMPRESA_DMS integer, "
				+ "REVENDA_DMS integer, "
				+ "NOME_EMPRESA varchar(60),"
				+ "ID_ARQUIVO_FOTO real,"
				+ "ARQUIVO_URL text, "
				+ "DES_CATEGORIA varchar(100),"
				+ "ID_ATENDIMENTO real,"
				+ "ATIVO_RECEPTIVO char(1), "
				+ "ANDAMENTO integer,"
				+ "AVALIACAO_CLIENTE char(1), "
				+ "ENCERRAMENTO_SOLICITADO integer,"
				+ "NOME_DEPTO varchar(100)); ";
	}
	
	/**
	 * Step 34 also rebuilds the table from this script. A change here therefore reaches fresh
	 * databases and those upgraded through step 34, but databases already at the current version
	 * need a new step.
	 */
	public static String getCreateLEAD_ITEM(){
		return "create table if not exists LEAD_ITEM ("
				+ "ID real,"
				+ "ID_CHAT real,"
				+ "MENSAGEM text,"
				+ "DTA_MENSAGEM datetime, "
				+ "ID_USUARIO real,"
				+ "DTA_RECEBIMENTO datetime,"
				+ "DTA_LEITURA datetime,"
				+ "TIPO integer, "
				+ "ID_ARQUIVO real, "
				+ "ID_VEICULO real, "
				+ "ID_LINK real, "
				+ "ID_CONTEUDO real, "
				+ "ID_OFERTA real, "
				+ "TITULO text, "
				+ "ARQUIVO_URL text, "
				+ "PENDENTE integer); ";
	}
	
	public static String getCreateGER_DEPARTAMENTO(){
		return "create table if not exists GER_DEPARTAMENTO ("
				+ "ID integer, "
				+ "TIPO integer, "
				+ "ID_EMPRESA_GRUPO integer,"
				+ "DESCRICAO text); ";
	}
	
	/**
	 * DTA_CONFIGURACAO is declared without a type, so SQLite gives it no type affinity and stores
	 * each value in the form it is given.
	 */
	public static String getCreateGER_DEFAULT(){
		return "create table if not exists GER_DEFAULT ("
				+ "NOME_TELA varchar(100), "
				+ "DTA_CONFIGURACAO,"
				+ "CONFIGURACAO text); ";
	}
	
	public static String getCreateGER_MENSAGEM(){
		return "create table if not exists GER_MENSAGEM ("
				+ "ID real); ";
	}
	
	/**
	 * ID is declared "integer primary key", so SQLite makes it an alias of the rowid and assigns a
	 * value when an insert leaves it out.
	 */
	public static String getCreateOFI_SOLICITACAO(){
		return "create table if not exists OFI_SOLICITACAO ("
				+ "ID integer primary key, "
				+ "EMPRESA integer, "
				+ "REVENDA integer, "
				+ "CONTATO integer, "
				+ "NRO_SOLICITACAO integer, "
				+ "DES_SOLICITACAO text, "
				+ "SITUACAO integer, "
				+ "ID_OPCAO integer, "
				+ "TIPO_SERVICO_OS varchar(1), "
				+ "TIPO_SERVICO varchar(6)); ";
	}
	
	/**
	 * ID aliases the rowid as in OFI_SOLICITACAO. PER_DESCONTO is part of this script, which is
	 * why step 16 needs its lower bound.
	 */
	public static String getCreateOFI_SOLICITACAO_ITEM(){
		return "create table if not exists OFI_SOLICITACAO_ITEM ("
				+ "ID integer primary key, "
				+ "ID_SOLICITACAO integer, "
				+ "TIPO varchar(1), "
				+ "CODIGO text, "
				+ "CODIGO_PUBLICO text, "
				+ "DESCRICAO text, "
				+ "KIT integer, "
				+ "NRO_LANCAMENTO integer, "
				+ "SITUACAO integer, "
				+ "QUANTIDADE real, "
				+ "VAL_TOTAL real, "
				+ "VAL_UNITARIO real, "
				+ "PER_DESCONTO real, "
				+ "VAL_DESCONTO real); ";
	}
	
	/**
	 * A general-purpose table: TIPO tags each row, and the nine text and nine real slots carry
	 * whatever that type needs. ID aliases the rowid.
	 */
	public static String getCreateGER_TEMP(){
		return "create table if not exists GER_TEMP ("
				+ "ID integer primary key, "
				+ "TIPO varchar(10), "
				+ "CAMPO_1 text, "
				+ "CAMPO_2 text, "
				+ "CAMPO_3 text, "
				+ "CAMPO_4 text, "
				+ "CAMPO_5 text, "
				+ "CAMPO_6 text, "
				+ "CAMPO_7 text, "
				+ "CAMPO_8 text, "
				+ "CAMPO_9 text, "
				+ "NUMERO_1 real, "
				+ "NUMERO_2 real, "
				+ "NUMERO_3 real, "
				+ "NUMERO_4 real, "
				+ "NUMERO_5 real, "
				+ "NUMERO_6 real, "
				+ "NUMERO_7 real, "
				+ "NUMERO_8 real, "
				+ "NUMERO_9 real); ";
	}
	
	/**
	 * Created by step 28 for older databases. No alter touches this table, so its full column list
	 * comes from this script alone.
	 */
	public static String getCreateATE_PROVIDENCIA_TIPO(){
		return "create table if not exists ATE_PROVIDENCIA_TIPO ("
				+ "ID integer, "
				+ "DESCRICAO text, "
				+ "URL_IMAGEM varchar(500), "
				+ "COR_FUNDO varchar(20), "
				+ "COR_TEXTO varchar(20), "
				+ "TIPOS_ORIGEM varchar(500), "
				+ "ORDEM integer, "
				+ "VISIVEL_CLIENTE integer); ";
	}
	
	/**
	 * Created by step 29 for older databases, with the same ID, TIPO and DESCRICAO layout as
	 * GER_DEPARTAMENTO minus the group column.
	 */
	public static String getCreateGER_MOTIVO(){
		return "create table if not exists GER_MOTIVO ("
				+ "ID integer, "
				+ "TIPO integer, "
				+ "DESCRICAO text); ";
	}
	
	/**
	 * Created by step 33 for older databases. ID and ID_ESTOQUE are real, matching the real ID
	 * columns of LEAD_ITEM and ITEM_ESTOQUE.
	 */
	public static String getCreateVEI_INTERESSE(){
		return "create table if not exists VEI_INTERESSE ("
				+ "ID real, "
				+ "CHAVE text, "
				+ "ID_ESTOQUE real); ";
	}
}
