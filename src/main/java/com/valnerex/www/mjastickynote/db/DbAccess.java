/*
 * Stores and reads sticky notes, note groups and user login records in a local SQLite database
 * through DBTool, and keeps each note's AlarmManager reminder in step with its row. One shared
 * instance holds the logged-in user's id, password token, sync position and profile, and every
 * note and group query is scoped to that id. Note and group edits set IsChanged and start a Sync
 * pass, and deletes mostly only set flags for a later sync. Login (AddLoginfo), automatic login at
 * construction (LoadLastUser) and Logout switch the current user and open or close that user's
 * alarms.
 */
package com.valnerex.www.mjastickynote.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.util.Base64;

import com.valnerex.www.mjastickynote.DataSync.Sync;
import com.valnerex.www.mjastickynote.DataSync.SyncMem;
import com.valnerex.www.mjastickynote.MainActivity;
import com.valnerex.www.mjastickynote.adpter.GroupItem;
import com.valnerex.www.mjastickynote.adpter.NoteItem;
import com.valnerex.www.mjastickynote.alarm.AlarmFun;
import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.baseFun.timeFun;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DbAccess {
    /**
     * Database helper shared through DBTool.getInstance; every query and update in this class goes
     * through it.
     */
    public DBTool mDbTool = null;
    Context mContext = null;
    String TB_GROUP = "tb_Group";
    String TB_NOTES = "tb_Notes";
    String TB_USERS = "tb_Users";
    /**
     * Owner id used to filter tb_Notes and tb_Group; 0 means no user is logged in, and rows saved
     * under 0 are moved to the user at login.
     */
    private int mCurUserId = 0;
    public String mPassword = "";
    /**
     * Sync position as read from tb_Users.LastSyncTimePos; "0" when no user or a new user is
     * loaded.
     */
    public String mLastSyncTime = "0";
    public Bitmap mCurUserImg = null;
    private String mUserName = "";

    public Sync mSync = null;
    public SyncMem mSyncMem = null;
    /**
     * Login URL prefix built by ResetPwd; while it is empty, genMemUrl returns addresses
     * unchanged.
     */
    public String mStrLoginPar = "";

    /**
     * Avatar change time; SaveCurUserImg stores it in seconds, while SaveMemInfo takes it from the
     * server list as given.
     */
    public long user_header_addDate = 0;
    public String user_cnname = "", user_intoo = "";
    /**
     * The VIP end time is in milliseconds, from Calendar.getTimeInMillis in SaveMemInfo.
     */
    public long user_vip_end_time = 0, user_vip_remain_second = 0;

    public long midd = 0;
    public static DbAccess instance = null;
    //单例模式
    public static final DbAccess getInstance(Context context) {
        // Lazily created on first call; later calls ignore the context argument and return the
        // same object.
        if (instance == null)
            instance = new DbAccess(context);
        return instance;
    }

    public DbAccess(Context context) {
        mContext = context;
        mDbTool = DBTool.getInstance(mContext);
        if (this.mSyncMem == null)
            mSyncMem = new SyncMem();

        if (this.mSync == null)
            mSync = new Sync();

        // Runs last so the DB tool and the Sync object already exist when the saved user's alarms
        // are reopened.
        LoadLastUser();//加载最后一个登入用户
    }
    //在tb_Notes或tb_Group表中给指定GUID的数据打上删除标记
    public void ToDelete(int tableType,String guid) {
        // Any tableType other than 1 or 2 does nothing.
        if (tableType == 2) {//删除便签
            ToDeleteNote(guid);
        }else if(tableType==1){//删除便签组
            ToDeleteGroup(guid);
        }
    }
    //删除便签
    private boolean ToDeleteNote(String guid) {
        try {
            CloseAlarm(guid);//删除便签关闭闹钟
            //更新DeleteFlag、DeleteFlag2、IsChanged、lastEditDate的值，标记为已删除并待同步
            ContentValues values = new ContentValues();
            values.put("DeleteFlag", 1);//deskdelete
            values.put("DeleteFlag2", 1);//serverdelete
            values.put("IsChanged", 1);
            values.put("lastEditDate", baseFun.GetNowIimeLong());
            // Rows stay in the table; every list and count query filters out DeleteFlag=1 or
            // DeleteFlag2=1, so the note disappears from the UI at once. Failures are reported
            // only by the false return.
            mDbTool.updataData(TB_NOTES, values, "MY_GUID=" + DatabaseUtils.sqlEscapeString(guid));

            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    //删除便签组
    private boolean ToDeleteGroup(String guid) {
        try {
            //更新DeleteFlag2、IsChanged、LastEditDate的值，标记为已删除并待同步
            ContentValues values = new ContentValues();
            values.put("DeleteFlag2", 1);
            values.put("IsChanged", 1);
            values.put("LastEditDate", baseFun.GetNowIimeLong());
            // Only the group row is flagged; its notes keep their GROUP_GUID.
            mDbTool.updataData(TB_GROUP, values, "GROUP_GUID=" + DatabaseUtils.sqlEscapeString(guid));

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    //新建便签组，返回新便签组的GUID
    public String AddGroup(String name) {
        // Returns "" if the insert or the sync start throws, so callers can tell failure from a
        // real GUID.
        try {
            String guid = baseFun.CreateGuid();
            ContentValues values = new ContentValues();
            values.put("TypeName", name);
            values.put("sort", 0);
            values.put("UserID", mCurUserId);
            values.put("GROUP_GUID", guid);
            values.put("DeleteFlag2", 0);
            values.put("IsChanged", 1);
            values.put("LastEditDate", baseFun.GetNowTimeStr());
            mDbTool.insertData(TB_GROUP, values);
            mSync.StartSync(true);//开始同步
            return guid;
        } catch (Exception e) {}
        return "";
    }
    //便签组对应的便签个数
    public int GetGroupNotes(String group_guid) {
        Cursor c;
        // "_all_" and "_desktop_" are pseudo-groups; any other value, including "_add_", is
        // matched literally against GROUP_GUID, so "_add_" normally counts 0.
        if (group_guid.equals("_all_")) {//选中全部便签
            c = mDbTool.queryData2Cursor("select count(*) from tb_Notes where UserID=? and " +
                    " DeleteFlag=0 and DeleteFlag2=0", new String[]{String.valueOf(mCurUserId)});
        } else if (group_guid.equals("_desktop_")) {//选中桌面便签
            c = mDbTool.queryData2Cursor("select count(*) from tb_Notes where DeskTopShow=1 and UserID=? and " +
                    " DeleteFlag=0 and DeleteFlag2=0", new String[]{String.valueOf(mCurUserId)});
        } else {//选中其它便签
            c = mDbTool.queryData2Cursor("select count(*) from tb_Notes where UserID=? and " +
                    " GROUP_GUID = ? and DeleteFlag=0 and DeleteFlag2=0",
                    new String[]{String.valueOf(mCurUserId), group_guid});
        }
        // The result is the single count(*) value in column 0.
        int noteCount = c.getInt(0);
        c.close();
        return noteCount;
    }
    //根据便签组ID获取便签组的名字
    public String getGroupNameByGuid(String group_guid) {
        // The pseudo-groups and the default group "1" get fixed names without a query.
        if (group_guid.equals("_all_")) {
            return "全部分组";
        } else if (group_guid.equals("_desktop_")) {
            return "PC桌面";
        }  else if (group_guid.equals("1")) {
            return "默认分组";
        }
        String strName = "未知分组";
        //根据便签组ID，查询便签组的名字
        Cursor c = mDbTool.queryData2Cursor("select * from tb_Group where DeleteFlag2=0" +
                " and UserID=" + mCurUserId + " and GROUP_GUID=?", new String[]{group_guid});
        // A missing, flagged-deleted or other user's group leaves the "未知分组" fallback.
        if (c != null) {
            if (c.getCount() > 0)
                strName = c.getString(c.getColumnIndex("TypeName"));//获取便签组的名字
            c.close();
        }
        return strName;
    }
    //获取便签组的数据
    public List<GroupItem> getGroupData() {
        List<GroupItem> mList = new ArrayList<GroupItem>();
        // Group "1" is excluded here because it is always added as a fixed node below, so it
        // appears once, in third place.
        Cursor cur = mDbTool.queryData2Cursor("select * from tb_Group where UserID=" +
                mCurUserId + " and " + "DeleteFlag2=0 and GROUP_GUID <> '1' order by lastEditDate desc", null);
        //添加（全部便签、PC桌面、默认分组）这三个节点
        mList.add(new GroupItem("_all_", "全部便签", GetGroupNotes("_all_")));
        mList.add(new GroupItem("_desktop_", "PC桌面", GetGroupNotes("_desktop_")));
        mList.add(new GroupItem("1", "默认分组", GetGroupNotes("1")));
        //添加用户自定义节点
        while (!cur.isAfterLast()) {
            String guid = cur.getString(cur.getColumnIndex("GROUP_GUID"));
            int notesNum = GetGroupNotes(guid);
            String groupName = cur.getString(cur.getColumnIndex("TypeName"));
            mList.add(new GroupItem(guid, groupName, notesNum));
            cur.moveToNext();
        }
        // Final order: all notes, desktop, default group, user groups newest-edited first, then
        // the "_add_" entry.
        if (cur != null)
            cur.close();
        //添加（新建便签组）节点
        mList.add(new GroupItem("_add_", "新建便签组+", GetGroupNotes("_add_")));
        return mList;
    }
    //根据便签组ID、搜索关键字、页数、是否累加查询获取便签数据
    public List<NoteItem> getData(String group, String find, int PageIndes, boolean bAdd) {
        List<NoteItem> mList = new ArrayList<NoteItem>();
        int index = 0;
        // find == null means normal listing; a blank search string returns an empty list without
        // querying.
        boolean search = find != null;//是否为查询模式
        if (search) {//查询模式
            find = find.trim();
            if (find.equals(""))
                return mList;
        }
        //处理搜索逻辑语句
        String strSql = "";
        String strGroupName = null;
        String[] groupArgs = null;
        if (group.equals("_desktop_")) {//PC桌面便签
            strSql = "select * from tb_Notes where DeskTopShow=1 and UserID=" +
                    mCurUserId + " and DeleteFlag=0 " + "and DeleteFlag2=0 ";
        }else if (group.equals("_all_")||search) {//整个便签|支持搜索
            // A search ignores the selected group and covers every note of the user, except that
            // the desktop filter still applies when "_desktop_" is selected.
            strSql = "select * from tb_Notes where UserID=" +
                    mCurUserId + " and DeleteFlag=0 " + "and DeleteFlag2=0 ";
        }else{ //便签组id
            // The name is looked up once for the whole page; in the other branches strGroupName
            // stays null and getNoteItem looks up each row's group.
            strGroupName = getGroupNameByGuid(group);
            strSql = "select * from tb_Notes where UserID=" +
                    mCurUserId + " and DeleteFlag=0 " + "and  DeleteFlag2=0 and GROUP_GUID=? ";
            groupArgs = new String[]{group};
        }
        //搜索便签数据，并处理成NoteItem,以存储到List
        if (search) {
            // The keyword is bound as a parameter; when searching, only this argument is passed,
            // which matches because the group branch is never taken in search mode.
            strSql += " and content like ?";
        }
        strSql += " order by lastEditDate desc";
        //开启游标查询
        Cursor cur = mDbTool.queryData2Cursor(strSql, search ? new String[]{"%" + find + "%"} : groupArgs);
        int DatSize = 10;//因查询需要，此处模拟分页查询
        // Pages are 10 rows, zero-based: PageIndes 2 gives startIndex 20.
        int startIndex = PageIndes * DatSize;
        while (!cur.isAfterLast()) {
            // Appending mode collects from row 0 until pages 0..PageIndes are filled, e.g.
            // PageIndes 2 returns up to 30 notes.
            if (bAdd) {//分页查询
                mList.add(getNoteItem(cur, find, strGroupName));//1、将查询到的单条便签数据处理成NoteItem并加入到mList
                if (mList.size() >= startIndex + DatSize)//2、判断加上刚刚新增的数据后的mList.size()>=PageIndex * DatSize + DatSize? 是-->跳出分页循环：不是-->继续移动下标
                    break;//3、保证每次mList都是以10条递增
            } else {//指定页查询
                // Single-page mode skips startIndex rows, e.g. PageIndes 2 skips rows 1–20 (index
                // 1..20) and returns rows 21–30.
                index++;
                if (index <= startIndex) {
                    cur.moveToNext();//1、如果index<=startIndex? 是-->继续移动下标:不是-->执行②跳出分页循环
                    continue;//2、保证每次mList都是最新的10条数据
                }
                mList.add(getNoteItem(cur, find, strGroupName));
                if (mList.size() == DatSize)
                    break;
            }
            cur.moveToNext();//继续移动下标
        }
        if (cur != null)
            cur.close();

        return mList;
    }
    //将游标当前行解析成NoteItem
    public NoteItem getNoteItem(Cursor cur, String find, String strGroupName) {
        NoteItem data = new NoteItem();
        data.setM_MyGuid(cur.getString(cur.getColumnIndex("MY_GUID")));
        String ss = cur.getString(cur.getColumnIndex("content"));
        // Character count ignores line breaks: "ab\r\ncd" counts 4.
        data.setFontNum(ss.replace("\r\n", "").replace("\n", "").length());
        // The title must be set first, because GetContentText cuts its length off the front of the
        // body.
        data.setM_strTitle(GetFirstText(ss));
        data.setM_strContent(GetContentText(data.getM_strTitle(), ss, find));//搜索时返回高亮关键字后的文本，否则返回标题后面最多100个字符

        data.setM_LastEditDate(baseFun.LongTimeToDateStr
                (cur.getLong(cur.getColumnIndex("lastEditDate"))));
        data.setM_bDeskTop(cur.getInt(cur.getColumnIndex("DeskTopShow")) == 1);
        data.setGroup_guid(cur.getString(cur.getColumnIndex("GROUP_GUID")));
        // Reuses the caller's group name when getData already knows it, avoiding one query per
        // row.
        data.setGroup_name(strGroupName == null ? getGroupNameByGuid
                (data.getGroup_guid()) : strGroupName);
        data.setAlarm_time_true(cur.getLong(cur.getColumnIndex("AlarmTime")));
        data.setAlarm_weeks(cur.getString(cur.getColumnIndex("AlarmWeekDays")));
        // alarm_time is the next firing time computed from the stored time and week days;
        // alarm_time_true keeps the raw stored value.
        data.setAlarm_time(AlarmFun.getNextTime(this.mContext, data.getAlarm_time_true(), data.getAlarm_weeks()));
        return data;
    }
    //Arg_1:便签标题、Arg_2:便签内容、Arg_3:搜索关键字
    private String GetContentText(String title, String style_content, String find) {
        // Line breaks become single spaces, the same way as in GetFirstText, so title lengths line
        // up.
        String strText = style_content.replace("\r\n", " ").replace("\n", " ");
        if (find != null) {//查询模式
            // Case-insensitive match; only the first occurrence is marked.
            int lastIndex = strText.toLowerCase().indexOf(find.toLowerCase());//查询比对的下标
            if (lastIndex < 0) {//未匹配到关键字，返回整段文本
                return strText;
            } else {//用红色标出关键字
                SpannableStringBuilder s2 = new SpannableStringBuilder(strText);
                String addString = "<font color=\"#ff0000\">";
                s2.insert(lastIndex, addString);
                // The opening tag is 22 characters, so lastIndex2 is where the keyword now starts.
                int lastIndex2 = lastIndex + addString.length();
                addString = "</font>";
                s2.insert(lastIndex2 + find.length(), addString);
                String strContent = s2.toString();
                // Marked text under 59 characters is returned whole.
                if (strContent.length() < 59)
                    return strContent;
                // When the keyword ends past character 30, the front is cut so the match stays
                // visible: keyword "cat" at index 40 gives end 65, p = 35, so the snippet is "..."
                // plus text from 5 characters before the match, capped at 100 characters. A
                // keyword ending at or before 30 returns the full marked text.
                if (lastIndex2 + find.length() > 30) {
                    int p = lastIndex2 + find.length() - 30;
                    if (p > lastIndex) p = lastIndex;
                    strContent = "..." + strContent.substring(p);
                    if (strContent.length() > 100)
                        strContent = strContent.substring(0, 100);
                }
                return strContent;
            }
        } else {//非查询模式，从标题后面开始取0~100个字符
            // Removes the 15-character (or shorter) title, leaving up to 100 following characters;
            // a 20-character note gives 5.
            strText = strText.substring(title.length());
            if (strText.length() > 100)
                strText = strText.substring(0, 100);
            return strText;
        }
    }
    //获取便签第一行数据标题
    private String GetFirstText(String style_content) {
        String strText = style_content.replace("\r\n", " ").replace("\n", " ");
        // Titles are the first 15 characters after line breaks become spaces: "Buy milk\nand eggs"
        // gives "Buy milk and eg".
        if (strText.length() > 15)
            return strText.substring(0, 15);
        else
            return strText;
    }
    //根据GUID查询当前用户的便签
    public Cursor GetNote(String strGuid) {
        // Filters only by GUID and current user, so flagged-deleted notes are still found; the
        // alarm methods rely on this.
        return mDbTool.queryData2Cursor("select * from tb_Notes where MY_GUID=? and UserID=" +
                getmCurUserId(), new String[]{strGuid});
    }
    //AlarmManger的开关所有闹钟
    public void OpenAllAlarm(boolean save) {
        //查询所有AlarmTime <> 0的所有便签
        String strSql = "select * from tb_Notes where UserID=" +
                mCurUserId + " and DeleteFlag=0 " + "and  DeleteFlag2=0 " +
                "and AlarmTime <> 0 order by lastEditDate desc";
        // save true schedules and false cancels each alarm; unlike AddAlarm, expired one-time
        // alarms are passed on too.
        Cursor cur = mDbTool.queryData2Cursor(strSql, null);
        if (cur == null)
            return;
        //循环拿取每条便签的AlarmTime、AlarmWeekDays、ID用于AlarmFun设置闹钟
        while (!cur.isAfterLast()) {
            long time = cur.getLong(cur.getColumnIndex("AlarmTime"));
            String weeks = cur.getString(cur.getColumnIndex("AlarmWeekDays"));
            int ID = cur.getInt(cur.getColumnIndex("ID"));
            // The row's integer ID is the alarm identifier, so the same note always maps to the
            // same reminder.
            AlarmFun.setReminder(save, this.mContext, ID, time,weeks);
            cur.moveToNext();
        }
        cur.close();
    }
    //根据便签GUID开启闹钟
    public void AddAlarm(String strGuid) {
        // Must run after the note row exists, since time, week days and ID are read back from it.
        Cursor cur = GetNote(strGuid);//根据GUID查询便签
        if (cur != null) {//如果查询有数据：解析里面的AlarmTime、AlarmWeekDays、ID
            if (cur.getCount() > 0) {
                long time = cur.getLong(cur.getColumnIndex("AlarmTime"));
                String weeks = cur.getString(cur.getColumnIndex("AlarmWeekDays"));
                // A non-empty week-day string means a repeating reminder; otherwise only a time
                // still in the future is scheduled.
                if (!weeks.equals("") || time > System.currentTimeMillis()) {//每周提醒或者未到期的单次提醒
                    int ID = cur.getInt(cur.getColumnIndex("ID"));
                    AlarmFun.setReminder(true, this.mContext, ID, time, weeks);//设置闹钟
                }
            }
            cur.close();
        }
    }
    //根据便签GUID关闭闹钟
    public void CloseAlarm(String strGuid) {
        // Mirrors AddAlarm's filter, so it cancels only what AddAlarm would have scheduled.
        Cursor cur = GetNote(strGuid);
        if (cur != null) {
            if (cur.getCount() > 0) {
                long time = cur.getLong(cur.getColumnIndex("AlarmTime"));
                String weeks = cur.getString(cur.getColumnIndex("AlarmWeekDays"));
                if (!weeks.equals("") || time > System.currentTimeMillis()) {//每周提醒或者未到期的单次提醒
                    int ID = cur.getInt(cur.getColumnIndex("ID"));
                    AlarmFun.setReminder(false, this.mContext, ID, time, weeks);//关闭闹钟
                }
            }
            cur.close();
        }
    }
    //先关闭原先的AlarmManger闹钟，再打开修改后的AlarmManger闹钟
    public void ModifyAlarm(String strGuid, long time, String weeks) {
        // Reads the old time and week days before ModifyNote overwrites them; calling it after the
        // update would lose the alarm to cancel.
        Cursor cur = GetNote(strGuid);//根据GUID查出原闹钟时间
        if (cur != null) {
            if (cur.getCount() > 0) {//查到有数据，拿到便签里的AlarmTime、AlarmWeekDays、ID
                long oldtime = cur.getLong(cur.getColumnIndex("AlarmTime"));
                String oldweeks = cur.getString(cur.getColumnIndex("AlarmWeekDays"));
                int ID = cur.getInt(cur.getColumnIndex("ID"));
                // New values go first, old values second, in resetReminder's argument order.
                AlarmFun.resetReminder(this.mContext, ID, time, oldtime, weeks, oldweeks);//删除原闹钟，新建新闹钟
            }
            cur.close();
        }
    }
    //创建便签
    public boolean AddNote(String strGuid, String content, String rich_content, String
            group_guid, int deskshow, long AlarmTime, String AlarmWeek) {
        // Any exception, including from AddAlarm or the sync start, yields false after printing
        // the stack trace.
        try {
            ContentValues values = new ContentValues();
            values.put("UserID", mCurUserId);
            values.put("content", content);
            values.put("rich_content", rich_content);
            values.put("MY_GUID", strGuid);
            values.put("addDate", baseFun.GetNowIimeLong());
            values.put("lastEditDate", baseFun.GetNowIimeLong());
            values.put("GROUP_GUID", group_guid);
            values.put("DeskTopShow", deskshow);
            values.put("AlarmTime", AlarmTime);
            values.put("AlarmWeekDays", AlarmWeek);
            values.put("IsChanged", 1);

            mDbTool.insertData(TB_NOTES, values);//插入便签
            AddAlarm(strGuid);//打开新插入便签对应的AlarmManger
            mSync.StartSync(true);//开始同步

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    //修改便签
    public boolean ModifyNote(String content, String rich_content, String
            strGuid, int deskshow, long AlarmTime, String AlarmWeek) {
        try {
            // Called before the update so the stored old alarm values are still readable.
            ModifyAlarm(strGuid, AlarmTime, AlarmWeek);
            ContentValues values = new ContentValues();
            values.put("IsChanged", 1);
            values.put("content", content);
            values.put("rich_content", rich_content);
            values.put("lastEditDate", baseFun.GetNowIimeLong());
            values.put("DeskTopShow", deskshow);
            values.put("AlarmTime", AlarmTime);
            values.put("AlarmWeekDays", AlarmWeek);
            // The GUID is quoted with sqlEscapeString because the where clause is built as text.
            mDbTool.updataData(TB_NOTES, values, "MY_GUID=" + DatabaseUtils.sqlEscapeString(strGuid));//更新便签
            mSync.StartSync(true);//开始同步

            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    //删除便签
    public boolean DeleteNoteReal(String strGuid) {
        try {
            // Must precede the delete; afterwards the row with the alarm ID is gone.
            CloseAlarm(strGuid);//关闭便签对应的AlarmManger
            // Unlike ToDeleteNote, the row is removed outright and no sync is started.
            mDbTool.deleteDataBySql("delete from tb_Notes where MY_GUID=" + DatabaseUtils.sqlEscapeString(strGuid) + " and UserID=" + getmCurUserId());//删除便签
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public int getmCurUserId() {
        return mCurUserId;
    }

    public void setmCurUserId(int mCurUserId) {
        this.mCurUserId = mCurUserId;
    }

    public void ModifyGroup(String content, String strGuid) {
        // No try/catch here: database errors reach the caller.
        ContentValues values = new ContentValues();
        values.put("TypeName", content);
        values.put("LastEditDate", baseFun.GetNowIimeLong());
        values.put("IsChanged", 1);

        mDbTool.updataData(TB_GROUP, values, "GROUP_GUID=" + DatabaseUtils.sqlEscapeString(strGuid));
        mSync.StartSync(true);
    }

    public boolean DeleteGroupReal(String strGuid) {
        try {
            // Removes only the group row; notes keep their GROUP_GUID.
            mDbTool.deleteDataBySql("delete from tb_Group where GROUP_GUID=" + DatabaseUtils.sqlEscapeString(strGuid) + " and UserID=" + getmCurUserId());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void ChangeToUsers(int UserID) {
        // Marks reassigned rows as changed so the next sync uploads them under the new owner.
        ContentValues values = new ContentValues();
        values.put("UserID", UserID);
        values.put("IsChanged", 1);

        // Group ID 1 is excluded when reassigning groups; all UserID=0 notes move.
        mDbTool.updataData(TB_GROUP, values, "ID<>1 and UserID=0");
        mDbTool.updataData(TB_NOTES, values, "UserID=0");
    }

    public void AddLoginfo(int UserID, String cn_name, String password) {
        // The password is MD5-hashed twice; this hash is what tb_Users.Pwd stores and what
        // ResetPwd encodes.
        String pwd = baseFun.stringToMD5(baseFun.stringToMD5(password));
        // The id is set first because ResetPwd and OpenAllAlarm below read mCurUserId.
        this.setmCurUserId(UserID);
        this.setmUserName(cn_name);
        //判断tb_Users中是否已有该用户，有则读取其同步位置和资料
        Cursor c = mDbTool.queryData2Cursor("select * from tb_Users where " +
                "UserID=?", new String[]{String.valueOf(UserID)});

        // A known user gets its stored sync position and profile back; a new one starts from
        // position 0 with "..." placeholders.
        if (c != null && c.getCount() > 0) {
            mLastSyncTime = c.getString(c.getColumnIndex("LastSyncTimePos"));
            this.user_cnname = c.getString(c.getColumnIndex("cnname"));
            this.user_intoo = c.getString(c.getColumnIndex("intoo"));
            this.user_vip_end_time = c.getLong(c.getColumnIndex("vip_end_time"));
            this.user_vip_remain_second = c.getLong(c.getColumnIndex("vip_remain_second"));
            this.user_header_addDate = c.getLong(c.getColumnIndex("user_header_addDate"));
            int columnIndex = c.getColumnIndexOrThrow("user_header");
            byte[] imgBytes = c.getBlob(columnIndex);
            if (imgBytes == null) {
                this.mCurUserImg = null;
                CheckUserImg(0);
            } else {
                this.mCurUserImg = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, null);
                CheckUserImg(this.user_header_addDate);
            }
            c.close();

            ContentValues values = new ContentValues();
            values.put("UName", cn_name);
            values.put("Pwd", pwd);
            values.put("UserID", UserID);
            values.put("IsLogin", 1);//标记为已登录，方便自动登录

            // The existing row keeps its profile and sync columns; only name, hash and login flag
            // are rewritten.
            mDbTool.updataData(TB_USERS, values, "UserID=" + UserID);
        } else {
            if (c != null) c.close();
            this.mLastSyncTime = "0";
            this.user_cnname = "...";
            this.user_intoo = "...";
            this.user_vip_end_time = 0;
            this.user_vip_remain_second = 0;
            this.user_header_addDate = 0;

            ContentValues values = new ContentValues();
            values.put("UName", cn_name);
            values.put("Pwd", pwd);
            values.put("UserID", UserID);
            values.put("IsLogin", 1);//标记为已登录，方便自动登录
            values.put("LastSyncTimePos", 0);

            try {
                //如果用户不存在，插入用户登入信息
                mDbTool.insertData(TB_USERS, values);

                this.mCurUserImg = null;
                CheckUserImg(0);
            } catch (Exception ex) {
            }
        }

        // Runs in both branches, so mPassword and mStrLoginPar always come from the fresh hash.
        ResetPwd(pwd);
        //其他用户的IsLogin都置为0
        ContentValues values = new ContentValues();
        values.put("IsLogin", 0);
        // Leaves at most this user flagged, so LoadLastUser restores this user next time.
        mDbTool.updataData(TB_USERS, values, "UserID<>" + UserID);

        //把未登录时创建的数据(UserID=0)归到当前用户
        ChangeToUsers(UserID);
        //开启该用户的所有闹钟
        OpenAllAlarm(true);
    }

    public void Logout() {
        //将当前用户标记为已退出
        ContentValues values = new ContentValues();
        // The flag must be cleared before ClearUInfo resets the id to 0.
        values.put("IsLogin", 0);
        mDbTool.updataData(TB_USERS, values, "UserID=" + getmCurUserId());
        //关闭所有AlarmManger
        OpenAllAlarm(false);
        //清除用户登入信息
        ClearUInfo();
    }

    private boolean LoadLastUser() {
        // Resetting first means that with no flagged user, the instance stays at id 0 and opens
        // the alarms of notes saved under 0.
        ClearUInfo();
        //加载时查询tb_Users中IsLogin=1的数据，用于自动登录
        Cursor user = mDbTool.queryData2Cursor("select * from tb_Users where IsLogin = 1", null);
        if (user != null) {
            // Only the cursor's current row is used; AddLoginfo leaves at most one flagged user.
            if (user.getCount() > 0) {
                this.setmCurUserId(user.getInt(user.getColumnIndex("UserID")));
                this.mPassword = user.getString(user.getColumnIndex("Pwd"));
                // The stored Pwd is the double-MD5 hash, which ResetPwd turns into the encoded
                // token, as at login.
                this.ResetPwd(mPassword);//重置mPassword、mStrLoginPar
                this.mLastSyncTime = user.getString(user.getColumnIndex("LastSyncTimePos"));
                this.setmUserName(user.getString(user.getColumnIndex("UName")));
                this.user_cnname = user.getString(user.getColumnIndex("cnname"));
                this.user_intoo = user.getString(user.getColumnIndex("intoo"));
                this.user_vip_end_time = user.getLong(user.getColumnIndex("vip_end_time"));
                this.user_vip_remain_second = user.getLong(user.getColumnIndex("vip_remain_second"));
                this.user_header_addDate = user.getLong(user.getColumnIndex("user_header_addDate"));
                int columnIndex = user.getColumnIndexOrThrow("user_header");
                byte[] imgBytes = user.getBlob(columnIndex);
                if (imgBytes == null) {
                    this.mCurUserImg = null;
                    CheckUserImg(0);
                } else {
                    this.mCurUserImg = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, null);
                    CheckUserImg(this.user_header_addDate);
                }
            }
            user.close();
        }
        //AlarmManger的开关——开启所有闹钟
        OpenAllAlarm(true);
        // Returns true even when no user was loaded.
        return true;
    }

    public void ClearUInfo() {
        // Resets every per-user field to its logged-out default.
        this.setmCurUserId(0);
        this.mStrLoginPar = "";
        this.mLastSyncTime = "0";
        this.mPassword = "";
        this.mCurUserImg = null;
        this.user_header_addDate = 0;
        this.user_cnname = "";
        this.user_intoo = "";
        this.user_vip_end_time = 0;
        this.user_vip_remain_second = 0;
        this.setmUserName("");
    }

    private void CheckUserImg(long nImgTime) {
    }

    public void SaveCurUserImg(Bitmap bmp) {
        // The in-memory avatar changes even when the current user has no tb_Users row.
        this.mCurUserImg = bmp;
        //确认tb_Users中存在当前用户
        Cursor c = mDbTool.queryData2Cursor("select * from tb_Users where UserID = " + getmCurUserId(), null);
        //保存用户头像
        if (c != null) {
            if (c.getCount() > 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                ContentValues values = new ContentValues();
                values.put("user_header", baos.toByteArray());
                //记录头像修改时间（秒）
                values.put("user_header_addDate", System.currentTimeMillis() / 1000);
                mDbTool.updataData(TB_USERS, values, "UserID = " + getmCurUserId());
            }
            c.close();
        }
    }

    //当前用户名
    public String getmUserName() {
        return mUserName;
    }

    public void setmUserName(String mUserName) {
        this.mUserName = mUserName;
    }
    //获取tb_Users所有用户名字
    public String[] GetUserNames() {
        // Ordered by LastSyncTimePos, highest first; returns null, not an empty array, when
        // tb_Users has no rows.
        Cursor c = mDbTool.queryData2Cursor("Select * from tb_Users order by LastSyncTimePos desc", null);
        if (c != null && c.getCount() > 0) {
            String[] nn = new String[c.getCount()];
            int i = 0;
            while (!c.isAfterLast()) {
                nn[i] = c.getString(c.getColumnIndex("UName"));
                i++;
                c.moveToNext();
            }
            c.close();
            return nn;
        }
        if (c != null)
            c.close();
        return null;
    }
    //重置MEM服务mPassword和mStrLoginPar
    public void ResetPwd(String pwd) {
        // With no user (id 0), both fields keep their previous values.
        if (mCurUserId > 0) {
            this.mPassword = baseFun.EncodeStr(pwd);
            // The prefix carries the user id and encoded password, and its last parameter is left
            // empty for genMemUrl to append the target.
            this.mStrLoginPar = String.format(
                    "https://www.notes-service.example/webService/goto.php?secversion=1&u=%d&p=%s&vd=long&ul=",
                    mCurUserId, this.mPassword);
        }
    }
    //拼接带登录参数的地址，目标地址以Base64编码附在末尾
    public String genMemUrl(String strUrl) {
        // Example: with no login prefix, "a/b" comes back as "a/b"; otherwise its Base64 form is
        // appended to the prefix.
        return this.mStrLoginPar.equals("") ? strUrl :
        mStrLoginPar + Base64.encodeToString(strUrl.getBytes(), Base64.DEFAULT);
    }
    //获取MEM服务器请求的通信中的必要数据的汇总(头象、头像修改时间、姓名、简介、VIP日期、会员剩余时差)
    public boolean SaveMemInfo(List<String> ss) {
        // Entry 0 must be this user's id; a non-numeric entry throws NumberFormatException out of
        // this method.
        if (mCurUserId != Integer.parseInt(ss.get(0))) {//判断是否数据是自己的
            return false;
        }
        // Positions used: 1 name, 5 intro, 11 avatar time, 12 avatar URL, 14 VIP end date, 15
        // remaining seconds.
        this.user_cnname = ss.get(1);
        this.user_intoo = ss.get(5);
        // The token "#mja_vertical#" is turned back into "|".
        this.user_cnname = this.user_cnname.replace("#mja_vertical#", "|");
        this.user_intoo = this.user_intoo.replace("#mja_vertical#", "|");

        // VIP end is kept in milliseconds; the remaining time is stored as the number given.
        Calendar vip_date = timeFun.String2Calendar(ss.get(14));

        this.user_vip_end_time = vip_date.getTimeInMillis();
        this.user_vip_remain_second = Long.parseLong(ss.get(15));

        //保存用户资料
        ContentValues values = new ContentValues();
        values.put("cnname", this.user_cnname);
        values.put("intoo", this.user_intoo);
        values.put("vip_end_time", this.user_vip_end_time);
        values.put("vip_remain_second", this.user_vip_remain_second);

        String strImgUrl = ss.get(12);
        if (!strImgUrl.trim().equals("")) {
            if (strImgUrl.contains("http://") && strImgUrl.contains(".jpg")) {
                Bitmap bmp = baseFun.returnBitMap(strImgUrl);//获取头像的Bitmap
                if (bmp != null) {
                    this.user_header_addDate = Long.parseLong(ss.get(11));
                    values.put("user_header_addDate", this.user_header_addDate);

                    this.mCurUserImg = bmp;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    values.put("user_header", baos.toByteArray());
                }
            }
        }
        // Written even without a new avatar, so the name, intro and VIP fields always update.
        mDbTool.updataData(TB_USERS, values, "UserID=" + getmCurUserId());

        // Sends message 6 to MainActivity's handler after the profile has been saved.
        MainActivity.mMainhandler.sendEmptyMessage(6);

        return true;
    }
}
