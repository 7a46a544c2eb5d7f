/*
 * Mutable bean for one note's text, identity, display settings, alarm settings and group
 * membership, with one plain getter and setter per field and no validation or derived values.
 */
package com.valnerex.www.mjastickynote.adpter;

public class NoteItem {
    private String m_strContent;
    /**
     * Kept as text; nothing here parses or formats it.
     */
    private String m_LastEditDate;
    private String m_MyGuid;
    /**
     * Starts false, like every unset boolean field.
     */
    private boolean m_bDeskTop;
    private String m_strTitle;
    private int fontNum;
    /**
     * alarm_time and alarm_time_true are independent; nothing in this class derives one from the
     * other, and each changes only through its own setter.
     */
    private long alarm_time;
    private String alarm_weeks;
    private long  alarm_time_true;

    /**
     * Also a field default of false, so a new item starts unselected.
     */
    private boolean isSelected;
    /**
     * Group guid and group name are stored separately, and nothing here keeps them consistent with
     * each other.
     */
    private String group_guid;
    private String group_name;

    public void NoteItem()
    {
        setSelected(false);
    }
    public String getM_strContent() {
        return m_strContent;
    }

    public void setM_strContent(String m_strContent) {
        this.m_strContent = m_strContent;
    }

    public String getM_LastEditDate() {
        return m_LastEditDate;
    }

    public void setM_LastEditDate(String m_LastEditDate) {
        this.m_LastEditDate = m_LastEditDate;
    }

    public String getM_MyGuid() {
        return m_MyGuid;
    }

    public void setM_MyGuid(String m_MyGuid) {
        this.m_MyGuid = m_MyGuid;
    }

    public boolean getM_bDeskTop() {
        return m_bDeskTop;
    }

    public void setM_bDeskTop(boolean m_bDeskTop) {
        this.m_bDeskTop = m_bDeskTop;
    }

    public String getM_strTitle() {
        return m_strTitle;
    }

    public void setM_strTitle(String m_strTitle) {
        this.m_strTitle = m_strTitle;
    }

    public int getFontNum() {
        return fontNum;
    }

    public void setFontNum(int fontNum) {
        this.fontNum = fontNum;
    }

    public long getAlarm_time() {
        return alarm_time;
    }

    public void setAlarm_time(long alarm_time) {
        this.alarm_time = alarm_time;
    }

    public String getAlarm_weeks() {
        return alarm_weeks;
    }

    public void setAlarm_weeks(String _alarm_weeks) {
        this.alarm_weeks = _alarm_weeks;
    }

    public long getAlarm_time_true() {
        return alarm_time_true;
    }

    public void setAlarm_time_true(long alarm_time_true) {
        this.alarm_time_true = alarm_time_true;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getGroup_guid() {
        return group_guid;
    }

    public void setGroup_guid(String group_guid) {
        this.group_guid = group_guid;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

}
