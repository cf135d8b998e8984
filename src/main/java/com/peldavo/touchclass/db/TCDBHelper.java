/*
 * Defines the SQLite schema for a video table keyed by an autoincrement _id and an opinion table
 * keyed by a text paId, and builds both through SQLiteOpenHelper. onCreate runs both create
 * methods on a fresh database, while onUpgrade drops the tables and rebuilds them, so stored rows
 * are not carried across a version bump.
 */
package com.peldavo.touchclass.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TCDBHelper extends SQLiteOpenHelper {
    private static final String DBN = "TouchClass.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * file is opened.
     */
    private static final int VERSION = 2;

    public TCDBHelper(Context context) {
        super(context, DBN, null, VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	createInstallInfo(db);
    }
    
    public void createInstallInfo(SQLiteDatabase db){
    	createVieoTableName(db);
        createOpinionTableName(db);
    }

    public static final String TC_VDEO_TABLE_NAME = "tc_video_db"; 
    public void createVieoTableName(SQLiteDatabase db) {

        StringBuilder sb = new StringBuilder();
        // IF NOT EXISTS lets this statement run against a database that already has the table
        // without throwing.
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TC_VDEO_TABLE_NAME);
        sb.append("(");
        sb.append("\t_id INTEGER PRIMARY KEY AUTOINCREMENT ,");  // 고유값
        sb.append("\turl VARCHAR(256),"); 
        sb.append("\ttime VARCHAR(20),");  
        sb.append("\tetc VARCHAR(20)");
        sb.append(");");
        
        db.execSQL(sb.toString());
    }
    
    public static final String TC_OPINION_TABLE_NAME = "tc_opinion_db"; 

    public void createOpinionTableName(SQLiteDatabase db) {
    	
    	StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TC_OPINION_TABLE_NAME);
        sb.append("(");
        // Declaring paId as the primary key means the table holds at most one contents row per
        // paId.
        sb.append("\tpaId VARCHAR(20) PRIMARY KEY,");  // 고유값
        sb.append("\tcontents VARCHAR(2048)");
        sb.append(");");
        
        db.execSQL(sb.toString());
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TC_VDEO_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TC_OPINION_TABLE_NAME);

        createVieoTableName(db);
        if(oldVersion == 1) createOpinionTableName(db);

    }
}
