/*
 * Holds one note's fields as a mutable record that only this package can create, with defaults of
 * empty content, group "1", background 257, all flags off and null GUID and dates.
 */
package com.valnerex.www.mjastickynote.DataSync;

import java.util.Date;

public class NoteInfo {
    String strAGUID;
    boolean bIsDel = false;
    String strContent = "";
    boolean bDeskTopShow = false;
    int iDeleteFlag = 0;
    int iDeleteFlag2;
    String strGROUP_GUID = "1";
    Date mAddDate;
    Date mLastEditDate;
    boolean bIsConflict = false;
    int iDesk_bgImg = 257;
    int iFontSize = 0;
    int iIsDocking = 0;
    int Desk_Top = 0;
    long AlarmTime;
    String AlarmWeekDays = "";
    int font_color = 0;
    int star_note = 0;
    String rich_content="";
    int id;
    int note_Type;

    NoteInfo() {
    }
}
