/*
 * Subclasses inherit db, the database handle taken from DbManager at construction.
 */
package cn.com.ixvivo.campus.db.dao;

import android.database.sqlite.SQLiteDatabase;

import cn.com.ixvivo.campus.db.DbManager;

public class DAO {

    protected SQLiteDatabase db;

    public DAO() {
        db = DbManager.getSQLiteDatabase();
    }
}
