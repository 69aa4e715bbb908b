/*
 * Creates and migrates memo.db at schema version 3, holding chat for message rows, chatList for
 * per-target rows that carry an unconfirmed count, and friend for the friend and block entries
 * FriendManager uses. SQLiteOpenHelper runs onCreate for a new database and runs onUpgrade when
 * the stored version is lower than 3.
 */
package kr.co.brabevex.chat.chatstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MemoDbHelper extends SQLiteOpenHelper
{
    public MemoDbHelper(Context context)
    {
        super(context, "memo.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	
    	db.execSQL("CREATE TABLE chat (idx INTEGER PRIMARY KEY, userid VARCHAR(30) NOT NULL DEFAULT '', nickname VARCHAR(30) NOT NULL DEFAULT '', sex CHAR(1) NOT NULL DEFAULT 'F', birthYear INTEGER NOT NULL DEFAULT 0," +
    			"targetid VARCHAR(30) NOT NULL DEFAULT '', targetNickname VARCHAR(30) NOT NULL DEFAULT '', targetSex CHAR(1) NOT NULL DEFAULT 'F', targetBirthYear INTEGER NOT NULL DEFAULT 0," +
    			"distance VARCHAR(10) NOT NULL DEFAULT '', msgType VARCHAR(10) NOT NULL DEFAULT '', msg TEXT NOT NULL DEFAULT '', regDate DATETIME NOT NULL DEFAULT 0, confirmYN CHAR(1) NOT NULL DEFAULT 'N');");
    	// Index names must be unique across the schema; these reuse column names, which SQLite
    	// allows.
    	db.execSQL("CREATE INDEX idx ON chat(idx DESC);");
    	db.execSQL("CREATE INDEX userid ON chat(userid ASC);");
    	db.execSQL("CREATE INDEX confirmYN ON chat(confirmYN ASC);");
    	
    	db.execSQL("CREATE TABLE chatList (idx INTEGER PRIMARY KEY, targetid VARCHAR(30) NOT NULL DEFAULT '', targetNickname VARCHAR(30) NOT NULL DEFAULT '', targetSex CHAR(1) NOT NULL DEFAULT 'F', targetBirthYear INTEGER NOT NULL DEFAULT 0," +
    			"distance VARCHAR(10) NOT NULL DEFAULT '', unConfirmCnt INTEGER NOT NULL DEFAULT 0, msgType VARCHAR(10) NOT NULL DEFAULT '', msg TEXT NOT NULL DEFAULT '', regDate DATETIME NOT NULL DEFAULT 0);");
    	
    	
    	// 친구 리스트     	
    	db.execSQL("CREATE TABLE friend (idx INTEGER PRIMARY KEY, type VARCHAR(10) NOT NULL DEFAULT '', targetid VARCHAR(30) NOT NULL DEFAULT '', regDate DATETIME NOT NULL DEFAULT 0);");
    	db.execSQL("CREATE INDEX targetid ON friend(targetid);");
    	
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	  // From version 1 only chat and chatList are dropped; onCreate then builds all three
    	  // tables, so this path goes straight to the version 3 layout.
    	  if(oldVersion == 1)
    	  {
	          // version 1에서 업그레이드..
    		  db.execSQL("DROP TABLE IF EXISTS chat"); // 기존의 테이블을 삭제
	          db.execSQL("DROP TABLE IF EXISTS chatList"); // 기존의 테이블을 삭제
	          onCreate(db);
	          
        	  // sqlite_master lists the database's tables; the two ALTERs run only when a table
        	  // named memor exists, adding a flag column that defaults to 'send' on memos and
        	  // 'receive' on memor.
        	  Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name='memor';", null);
        	  int rowcount = 0;
        	  rowcount = c.getCount();
        	  c.close();
        	  if(rowcount>0)
        	  {
	          
	        	  db.execSQL("alter table memos add flag varchar(10) not null default 'send';");
	      		
	        	  db.execSQL("alter table memor add flag varchar(10) not null default 'receive';");
        	  }
    	  }
    	  else if(oldVersion == 2)
    	  {
    		  // From version 2 only the friend table and its index are added, and the chat data is
    		  // kept; any other old version falls through with no change.
    		  db.execSQL("CREATE TABLE friend (idx INTEGER PRIMARY KEY, type VARCHAR(10) NOT NULL DEFAULT '', targetid VARCHAR(30) NOT NULL DEFAULT '', regDate DATETIME NOT NULL DEFAULT 0);");
    	      db.execSQL("CREATE INDEX targetid ON friend(targetid);");
    	  }
    }
    
    
}
