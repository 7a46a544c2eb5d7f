/*
 * Feeds a list view with note groups held as GroupItem objects. getView inflates item_note_group
 * once per row, keeps its three child views in the inner ViewHolder stored as the row's tag, fills
 * in the name and count, and highlights the row whose guid equals m_cur_guid. The guid lookups
 * scan the same list from the start, and setGroupNameByGuid edits the shared GroupItem in place.
 */
package com.valnerex.www.mjastickynote.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnerex.www.mjastickynote.R;

import java.util.List;

public class GroupAdpter extends BaseAdapter {

    private Context ctx = null;
    /**
     * Replaced wholesale by SetDate; getCount dereferences it, so a non-null list must be given
     * before the view asks for rows.
     */
    private List<GroupItem> dataList = null;
    private LayoutInflater inflater = null;
    /**
     * Guid of the row drawn as current; null highlights no row, because no guid equals null.
     */
    private String m_cur_guid = null;

    public GroupAdpter(Context ctx,List<GroupItem> _dataList)
    {
        this.ctx = ctx;
        inflater  = LayoutInflater.from(ctx);
        SetDate(_dataList);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when the list is reordered.
        return position;
    }

    public int getPositionByGuid(String strGuid)
    {
        if(dataList == null)
            return 1;
        if(dataList.size() == 0)
            return 1;
        // If guids repeat, the first match wins.
        for (int i = 0; i < dataList.size(); i++) {
            if(strGuid.equals(dataList.get(i).getGroup_guid()))
                return i;
        }
        return 1;
    }

    public String getGroupNameByGuid(String strGuid)
    {
        if(dataList == null)
            return "";
        if(dataList.size() == 0)
            return "";
        for (int i = 0; i < dataList.size(); i++) {
            if(strGuid.equals(dataList.get(i).getGroup_guid()))
                return dataList.get(i).getGroup_name();
        }
        return "";
    }

    public boolean setGroupNameByGuid(String strGuid, String strName)
    {
        if (dataList == null)
            return false;
        for (int i = 0; i < dataList.size(); i++) {
            if(strGuid.equals(dataList.get(i).getGroup_guid()))
            {
                // Only the first matching item is renamed, and the view is not notified here.
                dataList.get(i).setGroup_name(strName);
                return true;
            }
        }
        return false;
    }



    public void SetDate(List _dataList)
    {
        // The previous list object is emptied in place before the new one is adopted, so anyone
        // still holding it sees it cleared.
        if (dataList != null&&dataList.size()>0)
        {
            dataList.clear();
        }
        dataList = _dataList;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means a fresh row: inflate it and let the ViewHolder constructor
        // attach itself as the tag, which recycled rows already carry.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_note_group, null);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GroupItem gi = dataList.get(position);
        holder.txt_group_name.setText(gi.getGroup_name());
        //“添加分组”项不显示便签数量
        if (gi.getGroup_guid().equals("_add_"))
        {
            // Visibility is set on both branches because a recycled row may still show the state
            // of a previous item.
            holder.txt_group_note_num.setVisibility(View.GONE);
        }
        else
        {
            holder.txt_group_note_num.setVisibility(View.VISIBLE);
            holder.txt_group_note_num.setText("("+gi.getGroup_note_num_string()+")");
        }

        // Marker and colours are reset on both branches for the same reason; with m_cur_guid "g2",
        // only g2's row shows img_cur and group_sel_cur.
        if (gi.getGroup_guid().equals(getM_cur_guid())){
            holder.img_cur.setVisibility(View.VISIBLE);
            holder.txt_group_name.setTextColor(ctx.getResources().getColor(R.color.group_sel_cur));
            holder.txt_group_note_num.setTextColor(ctx.getResources().getColor(R.color.group_sel_cur));
        }
        else
        {
            holder.img_cur.setVisibility(View.GONE);
            holder.txt_group_name.setTextColor(ctx.getResources().getColor(R.color.group_sel_nor));
            holder.txt_group_note_num.setTextColor(ctx.getResources().getColor(R.color.group_sel_nor));
        }
        return convertView;
    }

    public String getM_cur_guid() {
        return m_cur_guid;
    }

    public void setM_cur_guid(String m_cur_guid) {
        this.m_cur_guid = m_cur_guid;
    }

    class ViewHolder
    {
        TextView txt_group_name;
        TextView txt_group_note_num;
        ImageView img_cur;

        public  ViewHolder(View v)
        {
            txt_group_name = (TextView) v.findViewById(R.id.tv_group_name);
            txt_group_note_num = (TextView) v.findViewById(R.id.tv_group_note_num);
            img_cur = (ImageView) v.findViewById(R.id.img_cur);
            // This tag is what lets getView find the holder again when the row is reused.
            v.setTag(this);
        }
    }

}
