/*
 * Wraps one writable SQLite connection, opened in the constructor, for inserting, updating,
 * deleting and listing abLineWork rows. Rows are inserted by column position and then located by
 * their uid string, so uid, not _id, is the key that updates and deletes rely on. Every method
 * shares the single db field, so closeDB has to be the last call made on an instance.
 */
package com.example.gnsslevel.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBManager
{
    private DBHelper helper;
    private SQLiteDatabase db;

    public DBManager(Context context)
    {
        helper = new DBHelper(context);
        // Opening here runs DBHelper.onCreate or onUpgrade when needed, so any schema work happens
        // during construction on the calling thread.
        db = helper.getWritableDatabase();
    }

    /**
     * 向abLineWork表中添加记录
     * @param abLineWorks 待添加的记录
     */
    public void add(List<ABLineWork> abLineWorks) {
        // The whole list goes in one transaction. If any insert throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back every row of the batch.
        db.beginTransaction();//开始事务
        try {
            for(ABLineWork work:abLineWorks){
                // null lets SQLite assign _id. area and endTime start as NULL until
                // updateAreaAndTime or updateEndTime sets them.
                db.execSQL("INSERT INTO abLineWork VALUES(null, ?, ?,?,?,?,?,null,?,null,?)",
                        new Object[]{work.name,work.averageHeight,work.flatA,work.flatB,work.flatC,work.flatMode,work.startTime,work.uid});
            }
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * 更新abLineWork中的面积和结束时间
     * @param aBLineWork 待更新的记录
     */
    public void updateAreaAndTime(ABLineWork aBLineWork){
        ContentValues cv = new ContentValues();
        cv.put("area",aBLineWork.area);
        cv.put("endTime",aBLineWork.endTime);
        // Every row whose uid matches is updated, and a uid with no matching row changes nothing.
        db.update("abLineWork",cv,"uid = ?",new String[]{aBLineWork.uid});
    }

    /**
     * 更新结束的时间
     * @param aBLineWork 待更新的记录
     */
    public void updateEndTime(ABLineWork aBLineWork) {
        ContentValues cv = new ContentValues();
        cv.put("endTime",aBLineWork.endTime);
        db.update("abLineWork",cv,"uid = ?",new String[]{aBLineWork.uid});
    }

    /**
     * 删除旧数据
     * @param oldABLineWork 待删除的记录
     */
    public void deleteOldabLineWork(ABLineWork oldABLineWork) {
        db.delete("abLineWork","uid = ?",new String[]{oldABLineWork.uid});
    }


    /**
     * 查询所有abLineWork数据
     * @return list形式的所有abLineWork数据
     */
    public List<ABLineWork> query() {
        ArrayList<ABLineWork> abLineWorks = new ArrayList<ABLineWork>();
        Cursor c = queryTheCursor();
        while (c.moveToNext()) {
            ABLineWork abLineWork = new ABLineWork();
            // Columns are looked up by name, so the mapping holds whatever the physical order. The
            // table's mode column fills flatMode.
            abLineWork._id = c.getInt(c.getColumnIndex("_id"));
            abLineWork.name = c.getString(c.getColumnIndex("name"));
            abLineWork.averageHeight = c.getDouble(c.getColumnIndex("averageHeight"));
            abLineWork.flatA = c.getDouble(c.getColumnIndex("flatA"));
            abLineWork.flatB = c.getDouble(c.getColumnIndex("flatB"));
            abLineWork.flatC = c.getDouble(c.getColumnIndex("flatC"));
            abLineWork.flatMode = c.getInt(c.getColumnIndex("mode"));
            abLineWork.area = c.getDouble(c.getColumnIndex("area"));
            abLineWork.startTime = c.getString(c.getColumnIndex("startTime"));
            abLineWork.endTime = c.getString(c.getColumnIndex("endTime"));
            abLineWork.uid = c.getString(c.getColumnIndex("uid"));
            abLineWorks.add(abLineWork);
        }
        // This method closes its own cursor, but a caller of queryTheCursor must close the one it
        // gets.
        c.close();
        return abLineWorks;
    }

    /**
     * 查询所有的abLineWork数据
     * @return 指向所有abLineWork的游标
     */
    public Cursor queryTheCursor(){
        return db.rawQuery("SELECT * FROM abLineWork",null);
    }

    /**
     * 删除abLineWork中指定uid的数据
     * @param abLineWork 指定数据
     */
    public void delete(ABLineWork abLineWork){
        // String.valueOf turns a null uid into the text "null" instead of passing null as the
        // argument.
        db.delete("abLineWork","uid = ?",new String[]{String.valueOf(abLineWork.uid)});
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        db.close();
    }
}
