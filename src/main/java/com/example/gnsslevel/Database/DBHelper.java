/*
 * Opens or creates the GNSSLevel.db SQLite file through SQLiteOpenHelper. It builds the abLineWork
 * table on first use and migrates older schemas when DATABASE_VERSION rises. Each open also turns
 * off write-ahead logging.
 */
package com.example.gnsslevel.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "GNSSLevel.db";


    public DBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        //关闭预写式日志
        db.disableWriteAheadLogging();
        super.onOpen(db);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // DBManager.add inserts by position with VALUES(null, ...), so these eleven columns must
        // keep this order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +//abLineWork数据表
                "abLineWork(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name VARCHAR, "+
                "averageHeight REAL,"+
                "flatA REAL,"+
                "flatB REAL,"+
                "flatC REAL,"+
                "mode INTEGER,"+
                "area REAL,"+
                "startTime VARCHAR,"+
                "endTime VARCHAR,"+
                "uid VARCHAR)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only oldVersion 2 is handled. It adds uid, the column DBManager matches on for updates
        // and deletes, and any other old version leaves the table as it is.
        switch (oldVersion){
            case 2:
                db.execSQL("ALTER TABLE abLineWork ADD "+//abLineWork添加一列 uid
                        "COLUMN uid VARCHAR");
                break;
        }
    }
}
