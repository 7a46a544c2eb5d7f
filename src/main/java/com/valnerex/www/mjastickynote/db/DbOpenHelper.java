/*
 * Creates and migrates the local SQLite database that holds groups, notes and users. onCreate
 * builds the base tables and seeds one default group with one welcome note in it. It then runs
 * every upgrade step, so a new install gets the added columns too. onUpgrade runs, in order, each
 * step above the stored version, and each step checks for a column before altering the table.
 */
package com.valnerex.www.mjastickynote.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.baseFun.defineFun;

public class DbOpenHelper extends SQLiteOpenHelper {
    private static String name = "db.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases; a new step
     * must be called from both onCreate and onUpgrade.
     */
    private static int version = 4;
    public DbOpenHelper(Context context) {

        super(context,name,null,version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table tb_Group( ID integer primary key autoincrement, TypeName varchar(255) not null, sort integer default 0, UserID integer default 0, GROUP_GUID varchar(50) not null, DeleteFlag2 integer default 0, IsChanged integer default 0, LastEditDate integer)");

        db.execSQL("create table tb_Notes( ID integer primary key autoincrement, content text, addDate integer, lastEditDate integer, DeskTopShow integer default 0, Desk_Top integer default 0, DeleteFlag integer default 0, Desk_bgImg integer default 253, UserID integer default 0, MY_GUID varchar(50) not null,GROUP_GUID varchar(50) not null, FontSize integer default 0, DeleteFlag2 integer default 0, IsChanged integer default 0, AlarmTime integer default 0, addStar integer default 0)");

        db.execSQL("create table tb_Users( ID integer primary key autoincrement, UName varchar(200) not null, Pwd varchar(40) not null, UserID integer default 0, IsLogin integer default 0, LastSyncTimePos varchar(200) not null, user_header blob, user_header_addDate int default 0)");
        //user_header_addDate 添加头像的时间

        //创建一个默认的分组
        db.execSQL("insert into tb_Group(TypeName,sort,UserID,GROUP_GUID,DeleteFlag2,IsChanged,LastEditDate) values('默认分组',0,0,'"+ defineFun.NOTE_DEFAULT_GUID +"',0,0,"+ baseFun.GetNowIimeLong() +")");
        db.execSQL("insert into tb_Notes(content,MY_GUID, addDate, lastEditDate, GROUP_GUID) values('欢迎使用示例便签手机版','"+ baseFun.CreateGuid() +"',"+ baseFun.GetNowIimeLong() +","+ baseFun.GetNowIimeLong() +",'"+defineFun.NOTE_DEFAULT_GUID+"')");

        // The tables above are the version-1 schema, so the same steps that onUpgrade runs bring a
        // fresh database up to the current version.
        updateTo2(db);
        updateTo3(db);
        updateTo4(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       //db:数据库连接，oldVersion:老的数据库版本 newVersion新的数据库版本
        if(oldVersion < 2)
        {
            updateTo2(db);
        }
        if(oldVersion < 3) {
            updateTo3(db);
        }
        if(oldVersion < 4) {
            updateTo4(db);
        }


    }

    private void updateTo2(SQLiteDatabase db){
        //添加桌面停靠的功能
        if(!checkColumnExist1(db,"tb_Notes","IsDocking"))
        {
            db.execSQL("ALTER TABLE tb_Notes add IsDocking integer default 0");
            db.execSQL("ALTER TABLE tb_Notes add AlarmWeekDays varchar(50) default ''");
            db.execSQL("ALTER TABLE tb_Notes add font_color integer default 0");
            db.execSQL("ALTER TABLE tb_Notes add star_note integer default 0");
            db.execSQL("ALTER TABLE tb_Notes add rich_content text default ''");
        }
    }

    //VIP的信息
    private void updateTo3(SQLiteDatabase db){
        //添加UserVIP
        if(!checkColumnExist1(db,"tb_Users","user_vip_end_time"))
        {
            db.execSQL("ALTER TABLE tb_Users add cnname text default ''");
            db.execSQL("ALTER TABLE tb_Users add intoo text default ''");
            db.execSQL("ALTER TABLE tb_Users add vip_end_time integer default 0");

        }
    }

    //添加VIP的剩余时间
    private void updateTo4(SQLiteDatabase db){
        //添加UserVIP
        if(!checkColumnExist1(db,"tb_Users","vip_remain_second"))
        {
            db.execSQL("ALTER TABLE tb_Users add vip_remain_second integer default 0");

        }
    }

    //当修改版本后，先检查当前数据库有没有这个字段名称了
    private boolean checkColumnExist1(SQLiteDatabase db, String tableName
            , String columnName) {
        boolean result = false ;
        Cursor cursor = null ;
        try{
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names; the
            // table name is concatenated, so it must be a known identifier.
            cursor = db.rawQuery( "SELECT * FROM " + tableName + " LIMIT 0", null );
            // getColumnIndex gives -1 for a missing name; any exception, such as a missing table,
            // leaves result false.
            result = null != cursor && -1 != cursor.getColumnIndex(columnName) ;

        }catch (Exception e) {
        }
        finally{
            // Closed in finally so a failed lookup does not leak the cursor.
            if(null != cursor && !cursor.isClosed()){
                cursor.close() ;
            }
        }
        return result ;
    }

}
