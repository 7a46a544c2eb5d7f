/*
 * Plain holder for one list row's checkbox, two image views and three text views, filled and read
 * by its user.
 */
package com.valnerex.www.mjastickynote.ViewHolder;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

//数据列表缓存类
public class ViewHolder {
    public CheckBox cb;
    public ImageView desktop;
    public ImageView img_clock;
    public TextView rightInfo;
    public TextView tv_content;
    public TextView tv_title;

}
