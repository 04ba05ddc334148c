/*
 * Declares the SQLite schema of two local tables as constants: table and column names, plus the
 * CREATE and DROP statements built from them. Each nested class implements BaseColumns, so its
 * table gets the standard _ID integer primary key, and every other column is declared TEXT. The
 * SQL strings are package-private, so only code in this package, such as DbHelper, runs them,
 * creating the tables on first open and dropping and recreating them on a version change.
 */
package com.belvidex.Buganvilia.DataBase;

import android.provider.BaseColumns;

public class DataBaseContract {
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private DataBaseContract() {
    }


    /* Inner class that defines the table contents */
    public static class PendingNotification implements BaseColumns {
        /**
         * These names are the literal strings that queries and inserts must use; renaming one
         * changes the schema, and existing installs only get the new table after DATABASE_VERSION
         * in DbHelper is raised, which rebuilds it empty.
         */
        public static final String TABLE_NAME = "notification";
        public static final String COLUMN_NAME_ID_MENSAGEM = "id_funcionarios_mensagens";
        public static final String COLUMN_NAME_ID_ASSUNTO = "fk_idFuncionarioMensagensAssunto";
        public static final String COLUMN_NAME_NUM_FUNCIONARIO = "numFuncionario";
        public static final String COLUMN_NAME_NICKNAME = "nickname";
        public static final String COLUMN_NAME_REG_DATE = "data_registo";
        public static final String COLUMN_NAME_MESSAGE = "mensagem";

        /**
         * Concatenation gives "CREATE TABLE notification (_id INTEGER PRIMARY
         * KEY,id_funcionarios_mensagens TEXT,...,mensagem TEXT)"; in SQLite an INTEGER PRIMARY KEY
         * aliases the rowid, so it is filled in automatically when an insert leaves it out.
         */
        static final String SQL_CREATE_NOTIFICATION =
                "CREATE TABLE " + PendingNotification.TABLE_NAME + " (" +
                        PendingNotification._ID + " INTEGER PRIMARY KEY," +
                        PendingNotification.COLUMN_NAME_ID_MENSAGEM + " TEXT," +
                        PendingNotification.COLUMN_NAME_ID_ASSUNTO + " TEXT," +
                        PendingNotification.COLUMN_NAME_NUM_FUNCIONARIO + " TEXT," +
                        PendingNotification.COLUMN_NAME_NICKNAME + " TEXT," +
                        PendingNotification.COLUMN_NAME_REG_DATE + " TEXT," +
                        PendingNotification.COLUMN_NAME_MESSAGE + " TEXT)";

        /**
         * IF EXISTS keeps the drop from failing when the table was never created.
         */
        static final String SQL_DELETE_NOTIFICATION =
                "DROP TABLE IF EXISTS " + PendingNotification.TABLE_NAME;

    }

    public static class SetRegists implements BaseColumns {
        public static final String TABLE_NAME = "setRegists";
        public static final String COLUMN_NAME_FK_ID_CONJUNTOS_TREINOS = "fk_idConjuntosTreino";
        public static final String COLUMN_NAME_FK_ID_HISTORICO = "fk_idClientesHistoricoTreinosAtividadesGrupo";
        public static final String COLUMN_NAME_ROUND = "round";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_EXERCISE_NUM = "exerciseNum";

        /**
         * Round, time and exercise number are stored as TEXT, so SQL comparisons and ORDER BY on
         * them are textual unless cast, for example "10" sorts before "9".
         */
        static final String SQL_CREATE_SET_REGIST =
                "CREATE TABLE " + SetRegists.TABLE_NAME + " (" +
                        SetRegists._ID + " INTEGER PRIMARY KEY," +
                        SetRegists.COLUMN_NAME_FK_ID_CONJUNTOS_TREINOS + " TEXT," +
                        SetRegists.COLUMN_NAME_FK_ID_HISTORICO + " TEXT," +
                        SetRegists.COLUMN_NAME_ROUND + " TEXT," +
                        SetRegists.COLUMN_NAME_TIME + " TEXT," +
                        SetRegists.COLUMN_NAME_EXERCISE_NUM + " TEXT)";

        /**
         * Same drop pattern as the notification table, so an upgrade can run both drops in any
         * order without errors.
         */
        static final String SQL_DELETE_SET_REGIST =
                "DROP TABLE IF EXISTS " + SetRegists.TABLE_NAME;
    }
}
