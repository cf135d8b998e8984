/*
 * Wraps the helper in a process-wide singleton and offers read, upsert and delete calls for the
 * video and opinion tables. Each call gets a database from the helper, runs its query and closes
 * the handle before returning, all under this instance's monitor, so calls from different threads
 * run one at a time. Video rows are matched by url for upserts and by _id for updates and deletes,
 * and opinion rows are matched by paId. Reading an opinion also deletes it, so each stored opinion
 * can be read once.
 */
package com.peldavo.touchclass.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.peldavo.touchclass.util.TCUtil;

import java.util.HashMap;
import java.util.Map;

public class TCDBManager {
	private static volatile TCDBManager mDb = null;
	
	private TCDBHelper mTCDBHelper;

	private Context mContext;

	/**
	 * Double-checked locking: the unlocked read returns fast once the instance exists, and the
	 * second null check inside the lock stops two threads that both saw null from building two
	 * managers; volatile makes the finished object visible to other threads.
	 */
	public static TCDBManager getInst(Context ctx) {
		if(mDb != null) {
			return mDb;
		}
		
		synchronized (TCDBManager.class) {
			if(mDb == null) mDb = new TCDBManager(ctx);
		}
		return mDb;
	}
	
	public TCDBManager(Context context) {
		// DB helper
		mTCDBHelper = new TCDBHelper(context);

		mContext = context;
	}
	
	
	public String getVideoDBtableName(){
		return TCDBHelper.TC_VDEO_TABLE_NAME;
	}
	public void updateVideoTime(int id, String url, String time) {

		synchronized (this) {
			try {
				SQLiteDatabase sd = mTCDBHelper.getWritableDatabase();
	
				String where = "_id=" + id;
	
				ContentValues updateValues = new ContentValues();
				updateValues.put("url", url);
				updateValues.put("time", time);
	
	
				sd.update(getVideoDBtableName(), updateValues, where, null);
	
				sd.close();
			} catch (SQLException e) {
				TCUtil.printStatckTrack(e);
			}
		}
	}
	 

	public void insertVideoTime(String url, String time) 
	{
		synchronized (this) {
			try {
				SQLiteDatabase sd = mTCDBHelper.getWritableDatabase();
	
				// The value -1 stays when the query finds no row, which picks the insert branch
				// below; otherwise the first matching row is updated, so repeated calls with one
				// url keep rewriting that row instead of adding new ones.
				int _id = -1;
				String sql = "select _id from " + getVideoDBtableName() + " where url = ?";
	
				Cursor cs = sd.rawQuery(sql, new String[] { String.valueOf(url) });
	
				if (cs.moveToFirst()) {
					_id = cs.getInt(0);
				}
				cs.close();
	
				ContentValues updateValues = new ContentValues();
				updateValues.put("url", url);
				updateValues.put("time", time);
	
	
				if (_id < 0) 
				{
					sd.insert(getVideoDBtableName(), null, updateValues);
				} 
				else
				 {
	
					String where = "_id=" + _id;
					sd.update(getVideoDBtableName(), updateValues, where, null);
				}
	
				sd.close();
			} catch (SQLException e) {
				TCUtil.printStatckTrack(e);
			}
		}
	}
	
	public synchronized Map getVideoTime(String url)  
	{
		// An empty map is returned when no row has this url, so callers must check for the _id,
		// url and time keys before using them.
		Map map  = new HashMap();
		try {
			SQLiteDatabase sd = mTCDBHelper.getReadableDatabase();

			String where = "select * from " + getVideoDBtableName() + " where url = ?";
			Cursor cs = sd.rawQuery(where, new String[] { String.valueOf(url) });
			
			if (cs.moveToFirst()) 
			{
				// Column indexes follow the create statement's order of _id, url, time and then
				// etc, which is not read here.
				map.put("_id", cs.getInt(0));
				map.put("url", cs.getString(1));
				map.put("time", cs.getString(2));
			}

			cs.close();
			sd.close();
		} 
		catch (SQLException e) 
		{
			TCUtil.printStatckTrack(e);
		}
		finally
		{
			return map;
		}
	}

	public void deleteVideoTime(int _id) {

		synchronized (this) {
			try {
				SQLiteDatabase sd = mTCDBHelper.getWritableDatabase();

				String sql = "delete from " + getVideoDBtableName() + " where _id = " + Integer.toString(_id);

				sd.execSQL(sql);

				sd.close();
			} catch (SQLException e) {
				TCUtil.printStatckTrack(e);
			}
		}
	}
	
	
	public String getOpinionDBtableName(){
		return TCDBHelper.TC_OPINION_TABLE_NAME;
	}
	
	public void insertOpinion(String paid, String text) 
	{
		synchronized (this) {
			try {
				SQLiteDatabase sd = mTCDBHelper.getWritableDatabase();
	
				String _id = null;
				String sql = "select paId from " + getOpinionDBtableName() + " where paId = ?";
	
				Cursor cs = sd.rawQuery(sql, new String[] { String.valueOf(paid) });
	
				if (cs.moveToFirst()) {
					_id = cs.getString(0);
				}
				cs.close();
	
				ContentValues updateValues = new ContentValues();
				updateValues.put("paId", paid);
				updateValues.put("contents", text);
	
	
				// A null here means no row had this paId, so a new row is inserted; otherwise
				// contents is overwritten in place.
				if (_id == null) 
				{
					sd.insert(getOpinionDBtableName(), null, updateValues);
				} 
				else
				 {
	
					String where = "paId=?";
					sd.update(getOpinionDBtableName(), updateValues, where, new String[] { _id });
				}
	
				sd.close();
			} catch (SQLException e) {
				TCUtil.printStatckTrack(e);
			}
		}
	}
	
	public synchronized String getOpinion(String paId)  
	{
		String text = null;

		try {
			SQLiteDatabase sd = mTCDBHelper.getReadableDatabase();

			String where = "select * from " + getOpinionDBtableName() + " where paId = ?";
			Cursor cs = sd.rawQuery(where, new String[] { String.valueOf(paId) });
			
			if (cs.moveToFirst()) 
			{
				// Index 1 is the contents column, which comes after paId.
				text = cs.getString(1);
			}

			cs.close();
			sd.close();
		} 
		catch (SQLException e) 
		{
			TCUtil.printStatckTrack(e);
		}
		finally
		{
			// This runs even when the read threw, so the row is removed whether or not its text
			// was returned; deleteOpinion re-enters this object's monitor, which Java allows for
			// the thread that already holds it.
			this.deleteOpinion(paId);
			return text;
		}
		
	}
	public void deleteOpinion(String paId) {

		synchronized (this) {
			try {
				SQLiteDatabase sd = mTCDBHelper.getWritableDatabase();

				String sql = "delete from " + getOpinionDBtableName() + " where paId = ?";

				sd.execSQL(sql, new Object[] { String.valueOf(paId) });

				sd.close();
			} catch (SQLException e) {
				TCUtil.printStatckTrack(e);
			}
		}
	}

}
