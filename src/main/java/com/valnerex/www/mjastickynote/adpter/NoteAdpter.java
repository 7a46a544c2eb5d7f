/*
 * Binds a list of NoteItem objects to item_note rows and holds the paging and selection helpers
 * for the screen that owns it. The adapter keeps the caller's list itself rather than a copy, so
 * ModifyToList and AddToList change that same list. Selection flags live on each NoteItem. None of
 * the mutators calls notifyDataSetChanged, so the caller must call it afterwards for the rows to
 * refresh.
 */
package com.valnerex.www.mjastickynote.adpter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valnerex.www.mjastickynote.R;
import com.valnerex.www.mjastickynote.ViewHolder.ViewHolder;

import java.util.List;

/**
 * Note list adapter. m_bShowNormal false shows the check boxes of select mode; search mode shows
 * the content as HTML so the marked keyword is red.
 */
public class NoteAdpter extends BaseAdapter {
    public List<NoteItem> mData;
    public boolean m_bShowNormal = true;
    private LayoutInflater inflater;
    private String mGroupGuid;
    private boolean mSearchMode = false;
    /**
     * Only stored and returned here; the owner uses it to track which page it has loaded.
     */
    private int mCurPage = 0;

    public NoteAdpter(Context context, List<NoteItem> data, String groupGuid) {
        inflater = LayoutInflater.from(context);
        SetDate(data, groupGuid);
    }

    public void SetDate(List<NoteItem> data, String groupGuid) {
        mData = data;
        mGroupGuid = groupGuid;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes when ModifyToList moves an item to the front.
        return position;
    }

    public int GetSelectedNum() {
        int num = 0;
        for (NoteItem item : mData) {
            if (item.isSelected()) num++;
        }
        return num;
    }

    public boolean CheckIsAllSeleced() {
        // An empty list counts as all selected, since 0 selected equals a size of 0.
        return GetSelectedNum() == mData.size();
    }

    public void selectAll(boolean select) {
        for (NoteItem item : mData) {
            item.setSelected(select);
        }
    }

    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
    }

    public int getCurPage() {
        return mCurPage;
    }

    public void setCurPage(int curPage) {
        mCurPage = curPage;
    }

    //修改或新增的便签放到最前面
    public void ModifyToList(NoteItem item) {
        // Removes at most the first note with the same guid, then inserts at index 0: for [A, B,
        // C] a modified B gives [B', A, C], and an unknown guid just grows the list by one.
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getM_MyGuid().equals(item.getM_MyGuid())) {
                mData.remove(i);
                break;
            }
        }
        mData.add(0, item);
    }

    public void AddToList(List<NoteItem> list) {
        mData.addAll(list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled, so the holder caches the child views once per inflated row, and every
        // field below is set on each call so nothing from the row's previous note stays visible.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_note, parent, false);
            holder = new ViewHolder();
            holder.cb = convertView.findViewById(R.id.cb);
            holder.desktop = convertView.findViewById(R.id.desktop);
            holder.img_clock = convertView.findViewById(R.id.img_clock);
            holder.rightInfo = convertView.findViewById(R.id.rightInfo);
            holder.tv_content = convertView.findViewById(R.id.tv_content);
            holder.tv_title = convertView.findViewById(R.id.tv_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NoteItem item = mData.get(position);
        holder.tv_title.setText(item.getM_strTitle());
        // Search text is parsed as HTML so the keyword markup renders; normal text is shown as it
        // is, tags included.
        if (mSearchMode)
            holder.tv_content.setText(Html.fromHtml(item.getM_strContent()));
        else
            holder.tv_content.setText(item.getM_strContent());
        //全部便签和桌面便签还显示所在分组
        String info = item.getM_LastEditDate();
        if (mSearchMode || mGroupGuid.equals("_all_") || mGroupGuid.equals("_desktop_"))
            info += " " + item.getGroup_name();
        holder.rightInfo.setText(info);
        holder.desktop.setVisibility(item.getM_bDeskTop() ? View.VISIBLE : View.GONE);
        // The clock shows only for an alarm time still in the future, so an alarm that has already
        // passed hides it.
        holder.img_clock.setVisibility(item.getAlarm_time() > System.currentTimeMillis() ? View.VISIBLE : View.GONE);
        holder.cb.setVisibility(m_bShowNormal ? View.GONE : View.VISIBLE);
        holder.cb.setChecked(item.isSelected());
        return convertView;
    }
}
