/*
 * Synchronises the current user's notes and note groups between the local SQLite tables and a
 * server reached over HTTP POST. StartSync runs one pass on a background thread: it syncs member
 * data, checks the VIP time, then runs the stages of Syncing in order. Those stages download
 * server changes into m_SerInfos and load locally changed rows into m_ClientInfos. They then mark
 * the older side of each pair edited on both ends as a conflict, write the other server records
 * locally, upload the other local records, and finally clear local change flags and store the new
 * sync time. Both lists and both counters are shared by the stages and emptied before and after
 * every pass, and the outcome reaches the UI through MainActivity.mMainhandler.
 */
package com.valnerex.www.mjastickynote.DataSync;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;

import com.valnerex.www.mjastickynote.MainActivity;
import com.valnerex.www.mjastickynote.alarm.AlarmFun;
import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.baseFun.timeFun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One Sync object can be reused, because StartSync clears its lists and counters before and after
 * each pass.
 */
public class Sync {
	/**
	 * Each server endpoint is this prefix followed by a script name.
	 */
	private final String mUrl="https://www.stickynotes-vendor.example/StickyNotesSplit/";
	/**
	 * Static, so one pass at a time is allowed across all Sync instances; it is set before the
	 * thread starts and reset on each path by which the thread ends.
	 */
	private static boolean is_running=false;
	/**
	 * Counts server records applied locally and local records queued for upload; both are reported
	 * in the result message.
	 */
	private int mDownSyncNum;
	private int mUpSyncNum;
	/**
	 * Records parsed from the server reply; note_Type 1 is a group and 2 is a note, the same codes
	 * used for local rows.
	 */
	private List<NoteInfo> m_SerInfos;
	private List<NoteInfo> m_ClientInfos;
	private long mLoadTime;//读取客户端改变的时刻，此后的修改留到下次同步

	public Sync()
	{
		m_SerInfos = new ArrayList<>();
		m_ClientInfos = new ArrayList<>();
		mDownSyncNum=0;
		mUpSyncNum=0;
	}
	/**
	 * Nothing happens, and no message is sent, when no user is logged in (id not above zero) or a
	 * pass is already running; is_auto only travels back in the result bundle.
	 */
	public void StartSync(final boolean is_auto)
	{
		if(MainActivity.m_dbAcc.getmCurUserId()>0)
		{
			// The flag is set here on the calling thread, so a second call made before the worker
			// starts already returns.
			if(is_running)  return;
			is_running=true;
			MainActivity.mMainhandler.sendEmptyMessage(14);//start
			new Thread(){
				@Override
				public void run() {
					//1,必须先同步个人信息和vip有关的
					if(!MainActivity.m_dbAcc.mSyncMem.sync())
					{
						is_running=false;
						MainActivity.mMainhandler.sendEmptyMessage(13);//同步失败
						return;
					}

					//2，检查vip是否过期
					if(MainActivity.m_dbAcc.user_vip_remain_second<=0)
					{
						is_running=false;
						MainActivity.mMainhandler.sendEmptyMessage(12);//vip过期
						return;
					}
					// Clearing first makes the counters start at zero for this pass.
					Clear();
					// Stages completed before a failure are not undone, so local writes from
					// PutServerToLocal remain even when the upload fails.
					boolean IsOk =Syncing();

					//通知主线程同步结果
					Message message = MainActivity.mMainhandler.obtainMessage();
					// Message 4 carries is_auto, IsOk and both counts; the bundle holds copies of
					// the ints, so the Clear below does not change what is reported.
					message.what = 4;
					Bundle bundle = new Bundle();// 存放数据
					bundle.putBoolean("is_auto", is_auto);
					bundle.putBoolean("IsOk", IsOk);
					bundle.putInt("mDownSyncNum", mDownSyncNum);
					bundle.putInt("mUpSyncNum", mUpSyncNum);
					message.setData(bundle);
					MainActivity.mMainhandler.sendMessage(message);
					Clear();
					is_running=false;
				}
			}.start();

		}
	}
	/**
	 * Runs the stages in order and returns false at the first one that fails. EndSync runs only
	 * after a fully successful upload, so local rows keep IsChanged=1 and are sent again on the
	 * next pass whenever an earlier stage fails.
	 */
	public boolean Syncing()
	{
		if(!DownloadServerSync())//下载
		{
			return false;
		}
		if(!LoadClientAll())//读取客户端所有改变
		{
			return false;
		}
		if(!ClearConflict())//清除冲突内容
		{
			return false;
		}
		if(!PutServerToLocal())//下载服务器数据到本地
		{
			return false;
		}
		if(!UpLocalToServer())//上传客户端未冲突的改变数据到服务器
		{
			return false;
		}
		if(!EndSync())//结束同步，修改全部上传成功标识
		{
			return false;
		}
		return true;
	}
	/**
	 * Resets the per-pass state shared by every stage.
	 */
	private void Clear()
	{
		mDownSyncNum=0;
		mUpSyncNum=0;
		m_SerInfos.clear();
		m_ClientInfos.clear();
	}
	//SQL字符串中的单引号转义
	private static String sqlEscape(String s)
	{
		// Doubles each single quote, so O'Neil becomes O''Neil; null is returned unchanged.
		return s == null ? null : s.replace("'", "''");
	}
	private boolean DownloadServerSync()
	{
		Map<String, String> MyParams = new HashMap<>();
		MyParams.put("UserID", String.valueOf(MainActivity.m_dbAcc.getmCurUserId()));
		MyParams.put("LastSyncTime", MainActivity.m_dbAcc.mLastSyncTime);
		MyParams.put("pd", MainActivity.m_dbAcc.mPassword);
		// Sends the user id, the last stored sync time and the password; the reply is either one
		// of the keywords tested below or the changed records since that time.
		String s = baseFun.submitPostData(mUrl+"GetUpdateRecord.php", MyParams, "utf-8");
		if(s.equals("")||s.equals("error")) return false;//网络连接错误
		else if(s.equals("no_sync")) return true;//没有要同步的数据
		else if(s.equals("error_login"))
		{
			MainActivity.mMainhandler.sendEmptyMessage(7);//密码错误
			return false;
		}

		// The reply is a flat '|'-separated list with 25 fields per record, and field k of record
		// i sits at i*25 plus the ordinal of the matching IndexSync constant. Integer division
		// drops a trailing partial record, so 53 fields give 2 records.
		List<String> spitData=baseFun.decodeCString(s, '|');
		int q_size=spitData.size()/25;
		for(int i=0;i<q_size;i++)
		{
			NoteInfo info=new NoteInfo();
			info.note_Type=Integer.parseInt(spitData.get(i*25+IndexSync.IndexSync_SyncType.ordinal()));
			info.iDeleteFlag2=Integer.parseInt(spitData.get(i*25+IndexSync.IndexSync_DeleteFlag2.ordinal()));
			// A deleted record carries only its type, delete flag and GUID; content and dates are
			// not read for it.
			info.bIsDel=(info.iDeleteFlag2==1);
			info.strAGUID=spitData.get(i*25+IndexSync.IndexSync_A_GUID.ordinal());
			if(!info.bIsDel)
			{
				info.strContent=spitData.get(i*25+IndexSync.IndexSync_Content.ordinal());
				// '|' inside text arrives as #mja_vertical# so it cannot split fields; this
				// restores it, the reverse of the escaping in UpLocalToServer.
				info.strContent = info.strContent.replace("#mja_vertical#", "|");

				info.mLastEditDate=timeFun.ConverToDateGMT8(spitData.get(i*25+IndexSync.IndexSync_LastEditDate.ordinal()));
			}
			// Only live notes carry the remaining fields; a group record keeps its name in
			// strContent plus GUID and edit date.
			if(info.note_Type==2&&!info.bIsDel)
			{
				info.bDeskTopShow=Integer.parseInt(spitData.get(i*25+IndexSync.IndexSync_DeskTopShow.ordinal()))==0?false:true;
				info.iDeleteFlag=Integer.parseInt(spitData.get(i*25+IndexSync.IndexSync_DeleteFlag.ordinal()));

				info.strGROUP_GUID=spitData.get(i*25+IndexSync.IndexSync_GROUP_GUID.ordinal());
				info.iDesk_bgImg=Integer.parseInt(spitData.get(i*25+IndexSync.IndexSync_Desk_bgImg.ordinal()));
				info.mAddDate=timeFun.ConverToDateGMT8(spitData.get(i*25+IndexSync.IndexSync_AddDate.ordinal()));
				info.iFontSize=Integer.parseInt(spitData.get(i*25+IndexSync.IndexSync_FontSize.ordinal()));
				info.iIsDocking=Integer.parseInt(spitData.get(i*25+IndexSync.IndexSync_IsDocking.ordinal()));
				info.Desk_Top=Integer.parseInt(spitData.get(i*25+IndexSync.IndexSync_bDesk_Top.ordinal()));
				// The server sends seconds as an int; multiplying by 1000L does the arithmetic in
				// long, giving milliseconds, e.g. 1700000000 becomes 1700000000000.
				info.AlarmTime=Integer.parseInt(spitData.get(i*25+IndexSync.IndexSync_dAlarmDate.ordinal()));
				info.AlarmTime=info.AlarmTime*1000L;

				info.AlarmWeekDays=spitData.get(i*25+IndexSync.IndexSync_strWeekDays.ordinal());
				info.font_color=Integer.parseInt(spitData.get(i*25+IndexSync.IndexSync_font_color.ordinal()));
				info.star_note=Integer.parseInt(spitData.get(i*25+IndexSync.IndexSync_star_note.ordinal()));
				info.rich_content=spitData.get(i*25+IndexSync.IndexSync_RichContent.ordinal()).replace("#mja_vertical#", "|");
			}
			m_SerInfos.add(info);
		}
		return true;
	}
	/**
	 * Loads notes first, then groups, into m_ClientInfos.
	 */
	private boolean LoadClientAll()
	{
		// Taken before either query; in EndSync rows whose lastEditDate is later than this keep
		// IsChanged=1, so an edit made during the pass is sent again next time.
		mLoadTime=baseFun.GetNowIimeLong();
		if(!LoadClientNote()) return false;
		if(!LoadClientGroup()) return false;
		return true;
	}
	/**
	 * Turns every tb_Notes row of this user with IsChanged=1 into a type-2 NoteInfo, keeping
	 * AlarmTime in milliseconds as stored.
	 */
	private boolean LoadClientNote()
	{
		String cmd="select * from tb_Notes where IsChanged=1 and UserID="+MainActivity.m_dbAcc.getmCurUserId();
		Cursor c = MainActivity.m_dbAcc.mDbTool.queryData2Cursor(cmd,null);
		while (!c.isAfterLast()) {
			NoteInfo info=new NoteInfo();
			info.note_Type=2;
			info.id=c.getInt(c.getColumnIndex("ID"));
			info.strAGUID=c.getString(c.getColumnIndex("MY_GUID"));
			info.strContent=c.getString(c.getColumnIndex("content"));
			info.bDeskTopShow=(c.getInt(c.getColumnIndex("DeskTopShow"))==1);
			info.strGROUP_GUID=c.getString(c.getColumnIndex("GROUP_GUID"));
			info.iDesk_bgImg=c.getInt(c.getColumnIndex("Desk_bgImg"));
			info.mAddDate=baseFun.LongTimeToDate(c.getLong(c.getColumnIndex("addDate")));
			info.mLastEditDate=baseFun.LongTimeToDate(c.getLong(c.getColumnIndex("lastEditDate")));
			info.iFontSize=c.getInt(c.getColumnIndex("FontSize"));
			info.iIsDocking=c.getInt(c.getColumnIndex("IsDocking"));
			info.Desk_Top=c.getInt(c.getColumnIndex("Desk_Top"));
			info.AlarmTime=c.getLong(c.getColumnIndex("AlarmTime"));
			info.AlarmWeekDays=c.getString(c.getColumnIndex("AlarmWeekDays"));
			info.font_color=c.getInt(c.getColumnIndex("font_color"));
			info.star_note=c.getInt(c.getColumnIndex("star_note"));
			info.rich_content=c.getString(c.getColumnIndex("rich_content"));
			info.iDeleteFlag=c.getInt(c.getColumnIndex("DeleteFlag"));
			info.iDeleteFlag2=c.getInt(c.getColumnIndex("DeleteFlag2"));
			// Only DeleteFlag2 marks a record as deleted for sync; DeleteFlag is carried as an
			// ordinary field and uploaded with the note.
			if(info.iDeleteFlag2==1)
				info.bIsDel=true;

			m_ClientInfos.add(info);
			c.moveToNext();
		}
		if(c!=null)	c.close();

		return true;
	}
	/**
	 * Turns every changed tb_Group row into a type-1 NoteInfo.
	 */
	private boolean LoadClientGroup()
	{
		String cmd="select * from tb_Group where IsChanged=1 and UserID="+MainActivity.m_dbAcc.getmCurUserId();
		Cursor c = MainActivity.m_dbAcc.mDbTool.queryData2Cursor(cmd,null);
		while (!c.isAfterLast()) {
			NoteInfo info=new NoteInfo();
			info.note_Type=1;
			info.id=c.getInt(c.getColumnIndex("ID"));
			// The group name goes into strContent and GROUP_GUID into strAGUID, so groups match
			// server records through the same fields as notes.
			info.strContent=c.getString(c.getColumnIndex("TypeName"));
			info.strAGUID=c.getString(c.getColumnIndex("GROUP_GUID"));
			info.iDeleteFlag2=c.getInt(c.getColumnIndex("DeleteFlag2"));
			info.mLastEditDate=baseFun.LongTimeToDate(c.getLong(c.getColumnIndex("LastEditDate")));
			if(info.iDeleteFlag2==1)
				info.bIsDel=true;
			m_ClientInfos.add(info);
			c.moveToNext();
		}
		if(c!=null)	c.close();

		return true;
	}
	/**
	 * Linear search returning the index of the first local record with the same type and GUID, or
	 * -1; a null GUID never matches.
	 */
	private int GetClientPtr(int Note_Type,String AGUID)
	{
		for(int i=0;i<m_ClientInfos.size();i++)
		{
			if(m_ClientInfos.get(i).note_Type==Note_Type)
			{
                if(AGUID!=null&&AGUID.equals(m_ClientInfos.get(i).strAGUID))
                    return i;
            }
		}
		return -1;
	}
	/**
	 * For each server record that has a local counterpart, the side with the older last edit date
	 * is marked bIsConflict and skipped by the later stages. A tie (diff 0) goes to the client:
	 * server 10:05 against client 10:03 drops the client record, while equal times drop the server
	 * one.
	 */
	private boolean ClearConflict()
	{
		for(int i=0;i<m_SerInfos.size();i++)
		{
			NoteInfo info=m_SerInfos.get(i);
			int q_client_ptr=GetClientPtr(info.note_Type,info.strAGUID);
			NoteInfo ClientInfo=null;
			if(q_client_ptr!=-1)
			{
				ClientInfo=m_ClientInfos.get(q_client_ptr);
			}
			if(ClientInfo!=null)
			{
				//有效冲突
				long diff=info.mLastEditDate.getTime()-ClientInfo.mLastEditDate.getTime();
				if(diff>0)
				{//服务器新，放弃客户端
					ClientInfo.bIsConflict=true;
					m_ClientInfos.set(q_client_ptr,ClientInfo);
				}
				else 
				{//客户端新，放弃服务器
					info.bIsConflict=true;
					m_SerInfos.set(i,info);
				}
			}
		}

		//客户端删除的归类若服务器仍有其中的便签，则保留该归类
		for(int j=0;j<m_ClientInfos.size();j++)
		{
			NoteInfo info=m_ClientInfos.get(j);
			// A locally deleted group whose GUID is still the group of a live, non-conflicting
			// server note is marked as a conflict, so its deletion is not uploaded; one such note
			// is enough, hence the break.
			if(info.bIsDel&&info.note_Type==1)
			{
				for(int k=0;k<m_SerInfos.size();k++)
				{
					NoteInfo info2=m_SerInfos.get(k);
					if(info2.note_Type==2&&info.strAGUID!=null&&info.strAGUID.equals(info2.strGROUP_GUID))
					{
						if(!info2.bIsDel&&!info2.bIsConflict)
						{
							info.bIsConflict=true;
							m_ClientInfos.set(j,info);
							// The local row is restored by clearing its delete flag, keeping it
							// consistent with the server note that still refers to it.
							MainActivity.m_dbAcc.mDbTool.updateDataBySql("update tb_Group set DeleteFlag2=0 where ID=?", info.id);//本地也恢复该归类
							break;
						}
					}
				}

			}
		}
		return true;
	}
	/**
	 * Applies every non-conflicting server record, all notes before all groups; deletions remove
	 * the local row through DeleteNoteReal or DeleteGroupReal, and others are upserted through
	 * AddNote or AddGroup.
	 */
	private boolean PutServerToLocal()
	{
		if(m_SerInfos.size()<=0) return true;
		for(int i=0;i<m_SerInfos.size();i++)
		{
			NoteInfo info=m_SerInfos.get(i);
			if(!info.bIsConflict&&info.note_Type==2)
			{
				// Deletions are counted as downloads too.
				mDownSyncNum++;
				if(info.bIsDel)
				{
					MainActivity.m_dbAcc.DeleteNoteReal(info.strAGUID);
				}
				else
				{
					AddNote(info);
				}
			}
		}
		for(int i=0;i<m_SerInfos.size();i++)
		{
			NoteInfo info=m_SerInfos.get(i);
			if(!info.bIsConflict&&info.note_Type==1)
			{
				mDownSyncNum++;
				if(info.bIsDel)
				{
					MainActivity.m_dbAcc.DeleteGroupReal(info.strAGUID);
				}
				else
				{
					AddGroup(info);
				}
			}
		}
		return true;
	}
	/**
	 * Builds four payloads from the non-conflicting local records and posts those that are not
	 * empty, in this order: note deletions, group changes, note changes, group deletions. Any
	 * reply other than "ok" stops the upload and returns false.
	 */
	private boolean UpLocalToServer()
	{
		if(m_ClientInfos.size()<=0) return true;//没有任何改变

		String strGroups="";
		String strNotes="";
		String delNotesGUID="";
		String delGroupsGUID="";

		for(int i=0;i<m_ClientInfos.size();i++)
		{
			NoteInfo info=m_ClientInfos.get(i);
			if(!info.bIsConflict)
			{
				// Counted when the record is queued, before any request is sent.
				mUpSyncNum++;
				if(info.note_Type==2&&info.bIsDel)
				{
					// GUIDs are joined with a trailing comma that is removed before sending, so
					// "a,b," becomes "a,b".
					delNotesGUID+=info.strAGUID+",";
					continue;
				}
				else if(info.note_Type==1&&!info.bIsDel) //----------group
				{
					// A group is sent as GUID|name|edit date| followed by "||", which adds two
					// empty fields.
					strGroups+=info.strAGUID+"|";

					// The escaping changes strContent on the in-memory record only; the local
					// table keeps the plain text. Group names escape '|' and '%', while notes also
					// escape '+'.
					info.strContent = info.strContent.replace("|", "#mja_vertical#");
					info.strContent = info.strContent.replace("%", "#mja_percent#");//POST URL 参数要转化一下%
					strGroups+=info.strContent+"|";

					String strDate;
					strDate =  timeFun.ConverDateToStringGMT8(info.mLastEditDate) ;
					strGroups+=strDate+"|";

					strGroups+="||";
				}
				else if(info.note_Type==2&&!info.bIsDel)//-------------note
				{
					// Note fields follow in this order: GUID, content, desktop flag, DeleteFlag,
					// group GUID, background, add date, edit date, font size, docking, Desk_Top,
					// alarm seconds, weekdays, font colour, star, rich content, then five empty
					// fields.
					strNotes+=info.strAGUID+"|";

					info.strContent = info.strContent.replace("|", "#mja_vertical#");
					info.strContent = info.strContent.replace("%", "#mja_percent#");//POST URL 参数要转化一下%
                    info.strContent = info.strContent.replace("+", "#mja_add#");//POST URL 参数要转化一下+
					strNotes+=info.strContent+"|";

					String Desk_TopShow="0";
					if(info.bDeskTopShow)
						Desk_TopShow="1";
					else
						Desk_TopShow="0";

					strNotes+=Desk_TopShow+"|";

					strNotes+=info.iDeleteFlag+"|";//------------Delflag

					strNotes+=info.strGROUP_GUID+"|";

					strNotes+=info.iDesk_bgImg+"|";

					String strDate;
					strDate =  timeFun.ConverDateToStringGMT8(info.mAddDate) ;//AddTime
                    strNotes+=strDate+"|";

					strDate =  timeFun.ConverDateToStringGMT8(info.mLastEditDate) ;//LastEditTime
                    strNotes+=strDate+"|";

					strNotes += info.iFontSize+"|";
					strNotes += info.iIsDocking +"|";
					strNotes +=  info.Desk_Top +"|";

					//提醒时间转为秒
					long t;
					// Integer division drops the milliseconds, so 1700000000999 becomes
					// 1700000000.
					t=info.AlarmTime/1000L;
					strNotes +=  t+"|";

					strNotes += info.AlarmWeekDays+"|";
					strNotes += info.font_color+"|";
					strNotes += info.star_note+"|";

					info.rich_content = info.rich_content.replace("|", "#mja_vertical#");
					info.rich_content = info.rich_content.replace("%", "#mja_percent#");//POST URL 参数要转化一下%
                    info.rich_content = info.rich_content.replace("+", "#mja_add#");//POST URL 参数要转化一下+
					strNotes += info.rich_content+"|";
                    //预留字段
                    strNotes += "|||||";
				}
				else if(info.note_Type==1&&info.bIsDel)
				{
					delGroupsGUID+=info.strAGUID+",";
				}
			}
		}

		String result="";
		boolean http_re=false;
		if(!delNotesGUID.equals(""))
		{
			http_re=false;
			// Drops the trailing comma added in the loop.
			delNotesGUID=delNotesGUID.substring(0, delNotesGUID.length()-1);
			Map<String, String> MyParams = new HashMap<>();
			MyParams.put("UserID", String.valueOf(MainActivity.m_dbAcc.getmCurUserId()));
			MyParams.put("delNotesGUID", delNotesGUID);
			MyParams.put("pd", MainActivity.m_dbAcc.mPassword);
			result = baseFun.submitPostData(mUrl+"up_note_del.php", MyParams, "utf-8");
			if(result.equals("ok")) http_re=true;
			if(http_re==false)
				return false;
		}

		if(!strGroups.equals(""))
		{
			http_re=false;
			// '&' is replaced across the whole payload, GUIDs and dates included, after the
			// records are joined; the deletion lists are not changed this way.
			strGroups=strGroups.replace("&", "#mja_and#");
			Map<String, String> MyParams = new HashMap<>();
			MyParams.put("UserID", String.valueOf(MainActivity.m_dbAcc.getmCurUserId()));
			MyParams.put("strGroups", strGroups);
			MyParams.put("pd", MainActivity.m_dbAcc.mPassword);
			result = baseFun.submitPostData(mUrl+"up_group_modify.php", MyParams, "utf-8");
			if(result.equals("ok")) http_re=true;
			if(http_re==false)
				return false;
		}

		if(!strNotes.equals(""))
		{
			http_re=false;
			strNotes=strNotes.replace("&", "#mja_and#");
			Map<String, String> MyParams = new HashMap<>();
			MyParams.put("UserID", String.valueOf(MainActivity.m_dbAcc.getmCurUserId()));
			MyParams.put("strNotes", strNotes);
			MyParams.put("pd", MainActivity.m_dbAcc.mPassword);
			result = baseFun.submitPostData(mUrl+"up_note_modify.php", MyParams, "utf-8");
			if(result.equals("ok")) http_re=true;
			if(http_re==false)
				return false;
		}

		if(!delGroupsGUID.equals(""))
		{
			http_re=false;
			delGroupsGUID=delGroupsGUID.substring(0, delGroupsGUID.length()-1);
			Map<String, String> MyParams = new HashMap<>();
			MyParams.put("UserID", String.valueOf(MainActivity.m_dbAcc.getmCurUserId()));
			MyParams.put("delGroupsGUID", delGroupsGUID);
			MyParams.put("pd", MainActivity.m_dbAcc.mPassword);
			result = baseFun.submitPostData(mUrl+"up_group_del.php", MyParams, "utf-8");
			if(result.equals("ok")) http_re=true;
			if(http_re==false)
				return false;
		}
		return true;
	}
	/**
	 * Completes a successful pass and returns false if anything throws or the server gives no
	 * time. The local deletes and flag resets run before the time request, so when it fails they
	 * stay done while mLastSyncTime keeps its old value.
	 */
	private boolean EndSync()
	{
		String cmd="";
		try {
			//只处理已上传的改变：同步开始后的删除和修改留到下次同步
			cmd="delete from tb_Notes where DeleteFlag2=1 and lastEditDate<=? and UserID="+MainActivity.m_dbAcc.getmCurUserId();
			// Deleted rows are removed for good only when their edit time is not after mLoadTime,
			// i.e. when their deletion was part of this upload.
			MainActivity.m_dbAcc.mDbTool.deleteDataBySql(cmd, mLoadTime);

			cmd="delete from tb_Group where DeleteFlag2=1 and LastEditDate<=? and UserID="+MainActivity.m_dbAcc.getmCurUserId();
			MainActivity.m_dbAcc.mDbTool.deleteDataBySql(cmd, mLoadTime);

			//清除changed标记
			cmd="update tb_Notes set IsChanged=0 where IsChanged=1 and lastEditDate<=? and UserID="+MainActivity.m_dbAcc.getmCurUserId();
			MainActivity.m_dbAcc.mDbTool.updateDataBySql(cmd, mLoadTime);

			cmd="update tb_Group set IsChanged=0 where IsChanged=1 and LastEditDate<=? and UserID="+MainActivity.m_dbAcc.getmCurUserId();
			MainActivity.m_dbAcc.mDbTool.updateDataBySql(cmd, mLoadTime);

			//更新客户端同步时间
			Map<String, String> MyParams = new HashMap<>();
			MyParams.put("UserID", String.valueOf(MainActivity.m_dbAcc.getmCurUserId()));
			String result = baseFun.submitPostData(mUrl+"GetSyncTime.php", MyParams, "utf-8");
			// A valid reply is the server time followed by "_ok".
			if(!result.contains("_ok")) return false;
			String strStartTime=result;
			// Removes the last three characters, so "T_ok" becomes "T", which is the LastSyncTime
			// sent by the next download.
			strStartTime=strStartTime.substring(0, strStartTime.length()-3);//去掉_ok
			MainActivity.m_dbAcc.mLastSyncTime=strStartTime;

			// Stored in tb_Users as well as in memory, so the value outlives the running process.
			cmd="update tb_Users set LastSyncTimePos='"+sqlEscape(strStartTime)+"' where UserID = "+MainActivity.m_dbAcc.getmCurUserId();
			MainActivity.m_dbAcc.mDbTool.updateDataBySql(cmd);
		}
		catch (Exception e)
		{
			return false;
		}
		return  true;
	}




	/**
	 * Upserts one server note by MY_GUID for the current user and returns false if the write
	 * throws; every path closes the cursor. Rows are written with IsChanged=0, so server data is
	 * not uploaded back on the next pass.
	 */
	public boolean AddNote(NoteInfo info)
	{
		Cursor cursor;
		String cmd= "select * from tb_Notes where MY_GUID='" + sqlEscape(info.strAGUID) + "' and UserID="+MainActivity.m_dbAcc.getmCurUserId();
		cursor = MainActivity.m_dbAcc.mDbTool.queryData2Cursor(cmd, null);
		// An existing row is updated in place, keeping its ID and addDate.
		if (cursor != null && cursor.getCount() > 0) {//则更新
            try {
				//先获取的原数据中的通知值
				int mID=cursor.getInt(cursor.getColumnIndex("ID"));
				// The old alarm values are read before the update so resetReminder can compare the
				// old reminder with the new one.
				long old_AlarmTime = cursor.getLong(cursor.getColumnIndex("AlarmTime"));
				String old_AlarmWeekDays=cursor.getString(cursor.getColumnIndex("AlarmWeekDays"));

				// Fields are written in full from the server record, which replaces the local
				// values.
				ContentValues Iconvalues = new ContentValues();

                Iconvalues.put("content", info.strContent);
                Iconvalues.put("GROUP_GUID", info.strGROUP_GUID);
                Iconvalues.put("Desk_bgImg", info.iDesk_bgImg);
                Iconvalues.put("DeskTopShow", info.bDeskTopShow?1:0);
                Iconvalues.put("FontSize", info.iFontSize);
				Iconvalues.put("IsDocking", info.iIsDocking);
                Iconvalues.put("Desk_Top", info.Desk_Top);
				Iconvalues.put("AlarmTime", info.AlarmTime);
				Iconvalues.put("AlarmWeekDays", info.AlarmWeekDays);
                Iconvalues.put("font_color", info.font_color);
                Iconvalues.put("star_note", info.star_note);
                Iconvalues.put("rich_content", info.rich_content);
                Iconvalues.put("DeleteFlag2", info.iDeleteFlag2);
                Iconvalues.put("DeleteFlag", info.iDeleteFlag);

				Iconvalues.put("LastEditDate", info.mLastEditDate.getTime());
				Iconvalues.put("IsChanged", 0);//已同步，无需上传
                MainActivity.m_dbAcc.mDbTool.updataData("tb_Notes", Iconvalues, "MY_GUID='" + sqlEscape(info.strAGUID) + "' and UserID="+MainActivity.m_dbAcc.getmCurUserId());

				//修改设置提醒
				AlarmFun.resetReminder(MainActivity.mainActivity, mID, info.AlarmTime, old_AlarmTime, info.AlarmWeekDays, old_AlarmWeekDays);

            } catch (Exception ex) {
                if (cursor != null)
                    cursor.close();
                ex.printStackTrace();
                return false;
            }
        } else { //则添加
            try {
                ContentValues Iconvalues = new ContentValues();
				Iconvalues.put("UserID", MainActivity.m_dbAcc.getmCurUserId());//当前用户ID

                Iconvalues.put("content", info.strContent);
                Iconvalues.put("MY_GUID", info.strAGUID);
                Iconvalues.put("GROUP_GUID", info.strGROUP_GUID);
                Iconvalues.put("Desk_bgImg", info.iDesk_bgImg);
                Iconvalues.put("DeskTopShow",info.bDeskTopShow?1:0);
                Iconvalues.put("FontSize", info.iFontSize);
                Iconvalues.put("IsDocking", info.iIsDocking);
                Iconvalues.put("Desk_Top", info.Desk_Top);
                Iconvalues.put("AlarmTime", info.AlarmTime);
                Iconvalues.put("AlarmWeekDays", info.AlarmWeekDays);
                Iconvalues.put("font_color", info.font_color);
                Iconvalues.put("star_note", info.star_note);
                Iconvalues.put("rich_content", info.rich_content);
                Iconvalues.put("DeleteFlag2", info.iDeleteFlag2);
                Iconvalues.put("DeleteFlag", info.iDeleteFlag);

                Iconvalues.put("addDate", info.mAddDate.getTime());
				Iconvalues.put("LastEditDate", info.mLastEditDate.getTime());
				Iconvalues.put("IsChanged", 0);//已同步，无需上传

                MainActivity.m_dbAcc.mDbTool.insertData("tb_Notes", Iconvalues);

				//注册提醒
				if(info.AlarmTime>0)
				{
					// A new note needs its generated row ID to register a reminder, and a reminder
					// is set only when AlarmTime is positive.
					int mID= MainActivity.m_dbAcc.mDbTool.GetLastInsertID("tb_Notes");
					AlarmFun.setReminder(true, MainActivity.mainActivity, mID, info.AlarmTime, info.AlarmWeekDays);
				}

            } catch (Exception ex) {
                if (cursor != null)
                    cursor.close();
                ex.printStackTrace();
                return false;
            }
        }
        if (cursor != null)
            cursor.close();
        return true;
    }


	/**
	 * Upserts one server group by GROUP_GUID for the current user, writing IsChanged=0 like
	 * AddNote; it returns false if the write throws.
	 */
	public boolean AddGroup(NoteInfo info)
	{
        Cursor cursor;
		String cmd= "select * from tb_Group where GROUP_GUID='" + sqlEscape(info.strAGUID) + "' and UserID="+MainActivity.m_dbAcc.getmCurUserId();
		cursor = MainActivity.m_dbAcc.mDbTool.queryData2Cursor(cmd, null);
		// An update keeps the row's existing sort value.
		if (cursor != null && cursor.getCount() > 0) {//则更新
            try {
                ContentValues Iconvalues = new ContentValues();
                Iconvalues.put("TypeName", info.strContent);
                Iconvalues.put("DeleteFlag2", info.iDeleteFlag2);
				Iconvalues.put("IsChanged", 0);
                Iconvalues.put("LastEditDate", info.mLastEditDate.getTime());
				MainActivity.m_dbAcc.mDbTool.updataData("tb_Group", Iconvalues, "GROUP_GUID='" + sqlEscape(info.strAGUID) + "' and UserID="+MainActivity.m_dbAcc.getmCurUserId());
            } catch (Exception ex) {
                if (cursor != null)
                    cursor.close();
                ex.printStackTrace();
                return false;
            }
        } else { //则添加
            try {
                ContentValues Iconvalues = new ContentValues();
                Iconvalues.put("TypeName", info.strContent);
                // New groups start with sort 0.
                Iconvalues.put("sort", 0);
                Iconvalues.put("UserID", MainActivity.m_dbAcc.getmCurUserId());
                Iconvalues.put("GROUP_GUID", info.strAGUID);
                Iconvalues.put("DeleteFlag2", info.iDeleteFlag2);
				Iconvalues.put("IsChanged", 0);
                Iconvalues.put("LastEditDate", info.mLastEditDate.getTime());

				MainActivity.m_dbAcc.mDbTool.insertData("tb_Group", Iconvalues);
            } catch (Exception ex) {
                if (cursor != null)
                    cursor.close();
                ex.printStackTrace();
                return false;
            }
        }
        if (cursor != null)
            cursor.close();


		return true;
    }
}
