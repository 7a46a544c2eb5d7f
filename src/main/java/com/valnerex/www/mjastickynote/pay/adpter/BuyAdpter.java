/*
 * Backs a list of purchase options shown as rows. The constructor stores the item list. getView
 * inflates or reuses a row, fetches the item at that position and styles it as selected or normal
 * by comparing the position with curSel, then fills in the price and term text. curSel is public
 * shared state: the highlight only moves when rows are bound again, and getCurItem reads the item
 * at that same index. SetDate swaps the backing list, and getCount, getItem and getView all read
 * whichever list was set last.
 */
package com.valnerex.www.mjastickynote.pay.adpter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerex.www.mjastickynote.R;

import java.util.List;

public class BuyAdpter extends BaseAdapter {
    Context mContext = null;
    List<BuyItem> mlist = null;
    private LayoutInflater inflater;
    /**
     * Index of the highlighted row. getView compares each position with it and getCurItem returns
     * the item at it, so it must lie within 0..getCount()-1 when getCurItem is called.
     */
    public int curSel=0;
    int colorSel= Color.argb(0,200,200,0);
    int colorNor= Color.argb(0,0,0,0);

    public BuyAdpter(Context context, List<BuyItem> listData){
        mContext = context;
        inflater=LayoutInflater.from(context);
        SetDate(listData);
    }

    @Override
    public int getCount(){
        return mlist.size();

    }

    @Override
    public Object getItem(int position){
        return  mlist.get(position);
    }

    public BuyItem getCurItem() {
        return mlist.get(curSel);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids follow the order of the current list rather than
        // the items themselves.
        return position;
    }

    public void SetDate(List listData){
        // A previously set non-empty list is cleared in place before the reference is replaced.
        if(mlist != null && mlist.size()>0) mlist.clear();
        mlist = listData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, set in the ViewHolder
        // constructor, so findViewById runs only once per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_buy, null);
            holder = new ViewHolder(convertView);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        BuyItem item = mlist.get(position);
        // Both branches set the background and all three text colors, because a recycled row may
        // still show the other state.
        if(position == curSel){
            holder.layout_buy_item.setBackgroundResource(R.color.buy_vip_cur);
            holder.tv_price.setTextColor(ContextCompat.getColor(mContext, R.color.buy_text_color_cur));
            holder.tv_year.setTextColor(ContextCompat.getColor(mContext, R.color.buy_text_color_cur));
            holder.tv_yuan.setTextColor(ContextCompat.getColor(mContext, R.color.buy_text_color_cur));
        }else{
             holder.layout_buy_item.setBackgroundResource(R.drawable.linear_border);
            holder.tv_price.setTextColor(ContextCompat.getColor(mContext, R.color.buy_text_color_nor));
            holder.tv_year.setTextColor(ContextCompat.getColor(mContext, R.color.buy_text_color_nor));
            holder.tv_yuan.setTextColor(ContextCompat.getColor(mContext, R.color.buy_text_color_nor));
        }
        holder.tv_price.setText(item.getPriceStr());
        // A positive year shows the number followed by a suffix, for example 2 gives "2" plus the
        // suffix. Zero or a negative value shows a fixed label instead.
        if(item.getYear()>0) holder.tv_year.setText(String.valueOf(item.getYear())+"年");
             else holder.tv_year.setText("永久会员");
        return convertView;
    }

    class ViewHolder {
        LinearLayout layout_buy_item;
        TextView tv_year;
        TextView tv_price;
        TextView tv_yuan;

        public ViewHolder(View view) {
            layout_buy_item=(LinearLayout) view.findViewById(R.id.layout_buy_item);
            tv_year=(TextView) view.findViewById(R.id.tv_year);
            tv_price=(TextView) view.findViewById(R.id.tv_price);
            tv_yuan=(TextView) view.findViewById(R.id.tv_yuan);
            // Storing the holder as the view's tag is what lets getView recover it from
            // convertView later.
            view.setTag(this);
        }
    }

}
