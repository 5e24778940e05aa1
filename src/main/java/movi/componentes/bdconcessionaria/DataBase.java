package movi.componentes.bdconcessionaria;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

import movi.componentes.Geral;

/**
 * The local SQLite database, one per login domain and app module. The admin module (Geral and
 * Beleza) uses the DBAdminScripts schema; the dealer's customer module (Concessionaria) uses
 * DBAutoScripts.
 */
public class DataBase extends SQLiteOpenHelper {
    /**
     * Helpers are keyed by file name, so each domain and module pair has exactly one helper per
     * process.
     */
    private static final HashMap<String, DataBase> instancias = new HashMap<>();
    private final Geral.TModuloApp modulo;
    private final Context contexto;

    private DataBase(Context ctx, String nome, Geral.TModuloApp modulo) {
        // The schema version comes from the module's script class. Raising it makes SQLite call
        // onUpgrade with the old version.
        super(ctx, nome, null, modulo == Geral.TModuloApp.Concessionaria ? DBAutoScripts.DBVersion : DBAdminScripts.DBVersion);
        this.modulo = modulo;
        this.contexto = ctx;
    }

    /**
     * The one helper of this domain and module, so every screen shares its connection. A new
     * application (process) gets a new helper.
     */
    public static synchronized DataBase getInstance(Context ctx, String dominioLogin, Geral.TModuloApp modulo) {
        // Example: domain "Loja" with module Concessionaria gives "movi_loja_concessionaria.db",
        // and a null domain gives "movi__concessionaria.db".
        String nome = "movi_" + (dominioLogin == null ? "" : dominioLogin.toLowerCase()) + "_" + modulo.name().toLowerCase() + ".db";
        DataBase db = instancias.get(nome);
        // The helper always holds the application context, so the static map never keeps an
        // activity alive.
        if (db == null || db.contexto != ctx.getApplicationContext()) {
            db = new DataBase(ctx.getApplicationContext(), nome, modulo);
            instancias.put(nome, db);
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (modulo == Geral.TModuloApp.Concessionaria)
            DBAutoScripts.CreateDataBase(db);
        else
            DBAdminScripts.CreateDataBase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the old version is passed, so the scripts must bring any older schema up to the
        // current one.
        if (modulo == Geral.TModuloApp.Concessionaria)
            DBAutoScripts.UpgradeDataBase(db, oldVersion);
        else
            DBAdminScripts.UpgradeDataBase(db, oldVersion);
    }
}
