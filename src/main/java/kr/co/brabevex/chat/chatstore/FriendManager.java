/*
 * Keeps friend and block lists in memory and mirrors them in the friend table of memo.db, where
 * each row's type column is 'friend' or 'block'. loadFriends must run first, because the other
 * methods read the lists it creates. Each change writes the table, then updates the list, and
 * returns a Korean status message for display. Adding an id to one list first removes it from the
 * other, so an id added through these methods sits in only one list.
 */
package kr.co.brabevex.chat.chatstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class FriendManager 
{
	private static MemoDbHelper dbHelper = null;
	static private SQLiteDatabase database;
	
	static ArrayList<String> friendList;
	static ArrayList<String> blockList;
	
	/**
	 * 친구 리스트에 상대방을 추가 
	 * */
	public static String addFriend(Context context,String targetId)
	{		
		// After removeBlock, the recursive call sees the id as no longer blocked and takes the
		// insert branch.
		if(blockList.contains(targetId))
		{
			removeBlock(context,targetId);
			return addFriend(context, targetId);
		}
		else if(friendList.contains(targetId))
		{
			return "이미 추가된 친구입니다.";
		}
		else
		{
			try 
			{				
				 dbHelper = new MemoDbHelper(context);
					database = dbHelper.getWritableDatabase();					
					
					// idx is given as null so SQLite assigns the next row id; regDate records the
					// device's local time at insert.
					String sql = "INSERT INTO friend VALUES (null,'friend',?,datetime('now','localtime'));";
					database.execSQL(sql, new Object[] { targetId });		
					// Every write opens a fresh helper and database and closes it again, so no
					// connection stays open between calls.
					database.close();
					// The list changes only after the insert succeeds, so a database error leaves
					// memory and table in agreement.
					friendList.add(targetId);
					return "친구를 추가하였습니다.";				
				
			} catch (Exception e) 
			{
				return "친구 추가 중 오류가 발생하였습니다.";
			}
		}		
	}
	
	/**
	 * 친구 리스트로드
	 * */
	public static void loadFriends(Context context)
	{
		try 
		{
			 // New lists on each call, so reloading replaces the contents rather than appending to
			 // them.
			 friendList = new ArrayList<String>();
			 friendList.clear();			 
			 
			 blockList = new ArrayList<String>();
			 blockList.clear();			 
			 
			 dbHelper = new MemoDbHelper(context);
			 database = dbHelper.getWritableDatabase();
			 
			 Cursor cursor = database.rawQuery("SELECT * FROM friend;",null);
			 int count = cursor.getCount();
			 cursor.moveToFirst();
			 // Walks exactly getCount rows from the first; an empty table skips the loop, and rows
			 // of any other type are ignored.
			 for(int i = 0; i<count; i++)
			 {
				 String type = cursor.getString(cursor.getColumnIndex("type"));				 
				 String targetid = cursor.getString(cursor.getColumnIndex("targetid"));
				 
				 if(type.equals("friend"))
				 {
					 friendList.add(targetid);
				 }
				 else if(type.equals("block"))
				 {
					 blockList.add(targetid);
				 }
				 cursor.moveToNext();
			 }
			 cursor.close();
			 database.close();
				
		} catch (Exception e) 
		{
		}
	}
	public static boolean isFriend(String targetId)
	{
		return friendList.contains(targetId);
	}
	public static String addBlock(Context context,String targetId)
	{
		if(friendList.contains(targetId))
		{
			removeFriend(context,targetId);
			return addBlock(context, targetId);
		}
		else if(blockList.contains(targetId))
		{
			return "이미 차단된 회원입니다.";
		}
		else
		{
			try 
			{				
				 dbHelper = new MemoDbHelper(context);
					database = dbHelper.getWritableDatabase();
					
					
					String sql = "INSERT INTO friend VALUES (null,'block',?,datetime('now','localtime'));";
					database.execSQL(sql, new Object[] { targetId });		
					database.close();
					blockList.add(targetId);					
					return "상대방을 차단하였습니다.";
				
			} catch (Exception e) 
			{
				return "차단 중 오류가 발생하였습니다.";
			}	
		}
	}
	
	public static boolean isBlocked(String targetId)
	{
		return blockList.contains(targetId);
	}
	
	public static String removeFriend(Context context, String targetId)
	{
		if(friendList.contains(targetId))
		{
			try 
			{				
				 dbHelper = new MemoDbHelper(context);
					database = dbHelper.getWritableDatabase();					
					
					// DELETE removes every matching row for the id, while ArrayList.remove drops
					// only its first occurrence in the list.
					String sql = "DELETE FROM friend WHERE type='friend' and targetid=?;";
					database.execSQL(sql, new Object[] { targetId });		
					database.close();
					friendList.remove(targetId);					
					return "친구를 삭제하였습니다.";
				
			} catch (Exception e) 
			{
				return "친구 삭제 중 오류가 발생하였습니다.";
			}
		}
		else
		{
			return "상대방이 친구가 아닙니다.";
		}
	}
	
	public static String removeBlock(Context context, String targetId)
	{
		if(blockList.contains(targetId))
		{
			try 
			{
				dbHelper = new MemoDbHelper(context);
				database = dbHelper.getWritableDatabase();
				
				String sql = "DELETE FROM friend WHERE type='block' and targetid=?;";
				database.execSQL(sql, new Object[] { targetId });		
				database.close();
				blockList.remove(targetId);
				
				return "차단 해제 하였습니다.";
			} 
			catch (Exception e) 
			{
				return "차단 해제 중 오류가 발생하였습니다.";
			}
		}
		else
		{
			return "차단된 상대가 아닙니다.";
		}
	}
}
