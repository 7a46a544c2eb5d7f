/*
 * Mutable record of one note group, with its guid, display name and note count, set by the
 * constructor and changeable through setters; GroupAdpter matches items by guid and shows the
 * count in parentheses.
 */
package com.valnerex.www.mjastickynote.adpter;

public class GroupItem {
    private String group_guid;
    private String group_name;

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

    public int getGroup_note_num() {
        return group_note_num;
    }

    /**
     * Decimal text of the count, so 3 becomes "3".
     */
    public String getGroup_note_num_string() {
        return String.valueOf(this.group_note_num);
    }

    public void setGroup_note_num(int group_note_num) {
        this.group_note_num = group_note_num;
    }

    private int group_note_num;

    public GroupItem(String _group_guid,String _group_name,int _group_note_num)
    {
        this.group_guid = _group_guid;
        this.group_name = _group_name;
        this.group_note_num = _group_note_num;
    }
}
