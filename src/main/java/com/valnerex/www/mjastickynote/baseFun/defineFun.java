/*
 * Shared constants for notes, groups, alarms and membership; the default group GUID here is the
 * GROUP_GUID that the database helper gives both the group row and the welcome note it seeds.
 */
package com.valnerex.www.mjastickynote.baseFun;

public class defineFun {
    public static final String NOTE_TAG_ADD = "_add_";
    public static final String NOTE_TAG_ALL = "_all_";

    public static final String NOTE_TAG_DESK = "_desktop_";

    public static final String NOTE_DESK_NAME = "PC桌面";

    /**
     * DbOpenHelper.onCreate joins this into its SQL text inside single quotes, so it must not
     * contain a quote.
     */
    public static final String NOTE_DEFAULT_GUID = "1";

    public static final String NOTE_DEFAULT_GROUP_NAME = "默认分组";

    public static final boolean IS_SHOW_SYNC_RLT = false;

    //提醒
    public static final String act_set_alarm = "mja_note_alarm";
    public static final int act_set_alarm_rlt = 888;
    public static final String act_read_note = "read_note";
    public static final String to_back_tag = "to_back";
    public static final String alarm_key_note_id = "note_id";
    public static final String alarm_key_alarm_time = "alarm_time";


    public static final int VIP_WARN_TIME = 15;


}
