/*
 * A rich-text toolbar for a note editor that inflates one of two toolbar layouts into itself and
 * turns each tap into a javascript: URL loaded into the public webView, which must be set before
 * any button is used. Panel buttons go through _show_panel, which closes the other sub-panels and
 * toggles the chosen one, marking its button gray. In the other direction, selectionChange
 * receives the format at the editor's selection and highlights the matching size, color and style
 * controls, using cached values to skip unchanged ones. An optional timer repeatedly hides the
 * soft keyboard.
 */
package com.valnerex.www.mjastickynote;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnerex.www.mjastickynote.tools.PixelTool;
import com.valnerex.www.mjastickynote.ui.colorBtn;

import java.util.Timer;
import java.util.TimerTask;

public class RichEditToolBar extends LinearLayout implements View.OnClickListener {
    public WebView webView;
    /**
     * Picks the layout, decides which panels _show_panel closes and whether undo and redo are
     * wired; init reads it during construction, so assigning it later does not change the inflated
     * layout.
     */
    boolean isNewMode = true;
    /**
     * Gate for startHideKeyboard; while false, that call returns at once and no timer is created.
     */
    boolean bAutoHideKeyBord = false;
    private Context mContext = null;

    View contentView = null;
    LinearLayout layout_rich_tool_font_size = null;
    LinearLayout layout_rich_tool_font = null;
    LinearLayout rich_tool_panel_justify = null;
    LinearLayout fontColorLayout = null;
    LinearLayout fontBgColorLayout = null;
    ImageButton rich_font_bg_color_null = null;

    ImageButton btn_rich_font_color = null;
    ImageButton btn_rich_font_bg_color = null;
    ImageButton rich_font_size = null;
    ImageButton righ_justify = null;
    ImageButton righ_font_btn = null;
    ImageButton imgBtn_bold = null;
    ImageButton imgBtn_italic = null;
    ImageButton imgBtn_underline = null;

    /**
     * Highlight for an open panel's button or an active style: alpha 100 of 255 over mid-gray, so
     * the icon stays visible beneath it. colorTrans removes the highlight.
     */
    int colorSel = Color.argb(100, 126, 126, 126);
    int colorTrans = Color.argb(0, 0, 0, 0);
    /**
     * White placeholders; init replaces both with the rich_font_size_cur and rich_font_size_nor
     * resource colors used for the chosen and the other size samples.
     */
    int colorSizeCur = 0xFFFFFFFF;
    int colorSizeNor = 0xFFFFFFFF;

    /**
     * Shown by the samples through setTextSize, which uses sp by default, and sent to the page as
     * px; arrTextViewFontsize holds the sample for each size at the same index.
     */
    int arrFontSize[] = {12, 14, 16, 18, 20, 22, 24, 26, 28, 30};
    TextView arrTextViewFontsize[] = new TextView[arrFontSize.length];

    /**
     * Palette shared by the text and background color buttons; fontBtn and fontBgBtn hold one
     * button per entry at the same index. Lookups stop at the first match, so '#00b050', listed at
     * index 7 and 10, always resolves to 7.
     */
    String arrFontColor[] = new String[]{
            "#000000", "#FFFFFF", "#C00000", "#ff0000", "#ffc000", "#ffff00", "#92d050", "#00b050", "#00b0f0",
            "#0070c0", "#00b050", "#002060", "#7030a0"};
    /**
     * Index of the checked text color button, or -1 when none is checked; every path that checks a
     * button first unchecks the one stored here.
     */
    int iCurFontColorIndex = -1;
    colorBtn fontBtn[] = new colorBtn[arrFontColor.length];
    int iCurFontBgColorIndex = -1;
    colorBtn fontBgBtn[] = new colorBtn[arrFontColor.length];

    Timer timerHideKeyBord = null;
    InputMethodManager imm = null;

    /**
     * All three constructors run init after the superclass constructor, when field initializers
     * such as isNewMode are already in place.
     */
    public RichEditToolBar(Context context) {
        super(context);
        init(context);
    }

    public RichEditToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RichEditToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The InputMethodManager is fetched once and cached, any earlier timer is cancelled so only
     * one runs, and the new task fires immediately and then every 5 ms until endHideKeybord is
     * called.
     */
    public void startHideKeyboard() {
        if (!bAutoHideKeyBord) {
            return;
        }
        if (imm == null) {
            imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        endHideKeybord();

        timerHideKeyBord = new Timer();
        TimerTask taskHideKeyboard = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own background thread, not the UI thread, and needs
                // the inflated view's window token, so it does nothing while contentView is null.
                if (contentView != null) {
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                    }
                }
            }
        };
        timerHideKeyBord.schedule(taskHideKeyboard, 0, 5);
    }

    /**
     * With no timer running this does nothing; a cancelled Timer cannot be reused, so the field is
     * cleared and startHideKeyboard builds a new one.
     */
    public void endHideKeybord() {
        if (timerHideKeyBord != null) {
            timerHideKeyBord.cancel();
            timerHideKeyBord = null;
        }
    }


    @Override
    public void onClick(View v) {
        // Undo and redo are wired only when isNewMode is false; their ids are absent from the
        // switch below, so a tap never triggers two actions.
        if (!isNewMode) {
            switch (v.getId()) {
                case R.id.righ_redo:
                    webView.loadUrl("javascript:_execCmd('redo')");
                    break;
                case R.id.righ_undo:
                    webView.loadUrl("javascript:_execCmd('undo')");
                    break;
            }
        }
        // Each case either toggles a sub-panel through _show_panel or sends an editing command as
        // a javascript: URL. Ids not listed, including the two panel layouts that also use this
        // listener, do nothing.
        switch (v.getId()) {
            case R.id.rich_font_bg_color: {
                _show_panel(fontBgColorLayout, btn_rich_font_bg_color);
            }
            break;
            case R.id.rich_justify_left:
                webView.loadUrl("javascript:_execCmd2('justify', 'left')");
                break;
            case R.id.rich_justify_right:
                webView.loadUrl("javascript:_execCmd2('justify', 'right')");
                break;
            case R.id.rich_justify_center:
                webView.loadUrl("javascript:_execCmd2('justify', 'center')");
                break;
            case R.id.rich_font_size:
                _show_panel(layout_rich_tool_font_size, rich_font_size);
                break;
            case R.id.righ_justify:
                _show_panel(rich_tool_panel_justify, righ_justify);
                break;
            case R.id.rich_font_color: {
                _show_panel(fontColorLayout, btn_rich_font_color);
            }
            break;
            case R.id.rich_bold:
                webView.loadUrl("javascript:_execCmd('bold')");
                break;
            case R.id.rich_underline:
                webView.loadUrl("javascript:_execCmd('underline')");
                break;
            case R.id.rich_italic:
                webView.loadUrl("javascript:_execCmd('italic')");
                break;
            case R.id.righ_font: {
                _show_panel(layout_rich_tool_font, righ_font_btn);
            }
            break;
            case R.id.righ_orderlist:
                webView.loadUrl("javascript:_execCmd('insertorderedlist')");
                break;
        }
    }

    /**
     * @param layout show' s panel
     * @param btn    btn background color will set checked or cancel checked.
     */
    private void _show_panel(LinearLayout layout, ImageButton btn) {
        // The size, text color and background color panels are closed only in new mode; each one
        // that is open and not the target is hidden and its button loses its highlight.
        if (isNewMode) {
            if (layout != layout_rich_tool_font_size) {
                if (layout_rich_tool_font_size.getVisibility() == View.VISIBLE) {
                    rich_font_size.setBackgroundColor(colorTrans);
                    layout_rich_tool_font_size.setVisibility(View.GONE);
                }
            }
            if (layout != fontColorLayout) {
                if (fontColorLayout.getVisibility() == View.VISIBLE) {
                    fontColorLayout.setVisibility(View.GONE);
                    btn_rich_font_color.setBackgroundColor(colorTrans);
                }
            }
            if (layout != fontBgColorLayout) {
                if (fontBgColorLayout.getVisibility() == View.VISIBLE) {
                    fontBgColorLayout.setVisibility(View.GONE);
                    btn_rich_font_bg_color.setBackgroundColor(colorTrans);
                }
            }
        }
        // The font and justify panels are closed in both modes.
        if (layout != layout_rich_tool_font) {
            if (layout_rich_tool_font.getVisibility() == View.VISIBLE) {
                layout_rich_tool_font.setVisibility(View.GONE);
                righ_font_btn.setBackgroundColor(colorTrans);
            }
        }
        if (layout != rich_tool_panel_justify) {
            if (rich_tool_panel_justify.getVisibility() == View.VISIBLE) {
                rich_tool_panel_justify.setVisibility(View.GONE);
                righ_justify.setBackgroundColor(colorTrans);
            }
        }
        // Example: with the text color panel open, tapping the size button hides the color panel,
        // clears its button, then shows the size panel with colorSel; a second tap on the size
        // button hides it again.
        if (layout.getVisibility() == View.GONE) {
            layout.setVisibility(View.VISIBLE);
            btn.setBackgroundColor(colorSel);
        } else {
            layout.setVisibility(View.GONE);
            btn.setBackgroundColor(colorTrans);
        }
    }

    private void init(Context context) {
        // Keeps the layout from being inflated twice; contentView is set only here.
        if (contentView != null)
            return;
        mContext = context;
        if (isNewMode) {
            // Inflating with this as root adds the layout's views to the toolbar and returns the
            // toolbar itself, so findViewById on contentView searches those children.
            contentView = inflate(mContext, R.layout.richedit_toolbar_new, this);
        } else {
            contentView = inflate(mContext, R.layout.richedit_toolbar, this);
            contentView.findViewById(R.id.righ_undo).setOnClickListener(this);
            contentView.findViewById(R.id.righ_redo).setOnClickListener(this);
        }
        righ_font_btn = (ImageButton) contentView.findViewById(R.id.righ_font);
        righ_font_btn.setOnClickListener(this);
        contentView.findViewById(R.id.righ_orderlist).setOnClickListener(this);


        colorSizeCur = mContext.getResources().getColor(R.color.rich_font_size_cur);
        colorSizeNor = mContext.getResources().getColor(R.color.rich_font_size_nor);


        layout_rich_tool_font_size = (LinearLayout) contentView.findViewById(R.id.layout_rich_tool_font_size);
        rich_font_size = (ImageButton) contentView.findViewById(R.id.rich_font_size);
        rich_font_size.setOnClickListener(this);

        fontColorLayout = (LinearLayout) contentView.findViewById(R.id.color_btns);
        fontBgColorLayout = (LinearLayout) contentView.findViewById(R.id.color_bg_btns);

        btn_rich_font_color = (ImageButton) contentView.findViewById(R.id.rich_font_color);
        btn_rich_font_color.setOnClickListener(this);

        btn_rich_font_bg_color = (ImageButton) contentView.findViewById(R.id.rich_font_bg_color);
        btn_rich_font_bg_color.setOnClickListener(this);

        imgBtn_bold = (ImageButton) contentView.findViewById(R.id.rich_bold);
        imgBtn_bold.setOnClickListener(this);

        imgBtn_italic = (ImageButton) contentView.findViewById(R.id.rich_italic);
        imgBtn_italic.setOnClickListener(this);

        imgBtn_underline = (ImageButton) contentView.findViewById(R.id.rich_underline);
        imgBtn_underline.setOnClickListener(this);

        layout_rich_tool_font = (LinearLayout) contentView.findViewById(R.id.layout_rich_tool_font);
        layout_rich_tool_font.setOnClickListener(this);
        rich_tool_panel_justify = (LinearLayout) contentView.findViewById(R.id.rich_tool_panel_justify);
        rich_tool_panel_justify.setOnClickListener(this);

        // These depend on the panels found above and must run after them; they build the size
        // samples and both rows of color buttons in code.
        initFontSize();
        initFontColor();
        initFontBackgroundColor();
        contentView.findViewById(R.id.rich_justify_left).setOnClickListener(this);
        contentView.findViewById(R.id.rich_justify_center).setOnClickListener(this);
        contentView.findViewById(R.id.rich_justify_right).setOnClickListener(this);
        righ_justify = (ImageButton) contentView.findViewById(R.id.righ_justify);
        righ_justify.setOnClickListener(this);
    }

    /**
     * Last values passed to selectionChange; a helper runs only when the new argument differs. The
     * strings are compared with != and so by reference: an equal string in a different object
     * still counts as a change, and the helpers' own equals checks then filter it. The -999 and
     * '-1_none' starting values let a first call with ordinary values reach the helpers.
     */
    String strFontColor = "-1_none";
    String strFontBgColor = "-1_none";
    String strjustify = "-1_none";
    int iBold = -999;
    int iItalic = -999;
    int iUnderline = -999;
    String strFontSize = "16px";

    /**
     * A style counts as active only when its value is 1; colors match the palette
     * case-insensitively.
     */
    public void selectionChange(String strFontColor,
                                String strFontBgColor,
                                String strjustify,
                                int iBold,
                                int iItalic,
                                int iUnderline,
                                String strFontSize) {
        if (this.strFontSize != strFontSize) {
            this.strFontSize = strFontSize;
            selectionChangeFontSize(strFontSize);
        }

        if (this.strFontBgColor != strFontBgColor) {
            this.strFontBgColor = strFontBgColor;
            selectionChangeFontColorBg(strFontBgColor);
        }

        if (this.strFontColor != strFontColor) {
            this.strFontColor = strFontColor;
            selectionChangeFontColor(strFontColor);
        }

        if (this.strjustify != strjustify) {
            this.strjustify = strjustify;
            selectionChangeJustify(strjustify);
        }

        if (this.iBold != iBold) {
            this.iBold = iBold;
            selectionChangeBold(iBold);
        }

        if (this.iItalic != iItalic) {
            this.iItalic = iItalic;
            selectionChangeItalic(iItalic);
        }

        if (this.iUnderline != iUnderline) {
            this.iUnderline = iUnderline;
            selectionChangeUnderline(iUnderline);
        }
    }

    /**
     * Lowercasing before stripping means '18PX' and '18px' both give 18, which colors the sample
     * at index 3 with colorSizeCur and all others with colorSizeNor. A size outside the list
     * leaves every sample normal; text that is not a whole number after stripping makes parseInt
     * throw NumberFormatException.
     */
    private void selectionChangeFontSize(String strFontSize) {
        strFontSize = strFontSize.toLowerCase();
        strFontSize = strFontSize.replace("px", "");
        int iFontSize = Integer.parseInt(strFontSize);

        for (int i = 0; i < arrFontSize.length; i++) {
            if (iFontSize == arrFontSize[i]) {
                arrTextViewFontsize[i].setTextColor(colorSizeCur);
            } else {
                arrTextViewFontsize[i].setTextColor(colorSizeNor);
            }
        }
    }

    /**
     * Second cache, like mItalic and mBold: the button is redrawn only when the value differs from
     * the last one drawn. Starting at -1 means a first value of -1 is skipped and the button keeps
     * its layout background.
     */
    int mUnderline = -1;

    private void selectionChangeUnderline(int iUnderline) {
        if (mUnderline == iUnderline)
            return;
        mUnderline = iUnderline;
        // Only 1 highlights; 0, -1 or any other value clears it.
        if (mUnderline == 1) {
            imgBtn_underline.setBackgroundColor(colorSel);
        } else {
            imgBtn_underline.setBackgroundColor(colorTrans);
        }
    }

    int mItalic = -1;

    private void selectionChangeItalic(int iItalic) {
        if (mItalic == iItalic)
            return;
        mItalic = iItalic;
        if (mItalic == 1) {
            imgBtn_italic.setBackgroundColor(colorSel);
        } else {
            imgBtn_italic.setBackgroundColor(colorTrans);
        }
    }

    int mBold = -1;

    private void selectionChangeBold(int iBold) {
        if (mBold == iBold)
            return;
        mBold = iBold;
        if (mBold == 1) {
            imgBtn_bold.setBackgroundColor(colorSel);
        } else {
            imgBtn_bold.setBackgroundColor(colorTrans);
        }
    }

    /**
     * Records the last alignment; no justify button is highlighted from it.
     */
    String mStrJustify = "";

    private void selectionChangeJustify(String strjustify) {
        if (mStrJustify.equals(strjustify)) {
            return;
        }
        mStrJustify = strjustify;
    }

    String mStrFontColor = "";

    /**
     * Skipped while the toolbar is not VISIBLE; selectionChange has already stored the value by
     * then, so the same string object arriving again after the toolbar reappears does not reach
     * this method.
     */
    public void selectionChangeFontColor(String strFontColor) {
        if (getVisibility() != View.VISIBLE)
            return;
        if (mStrFontColor.equals(strFontColor))
            return;
        mStrFontColor = strFontColor;
        // Case-insensitive, so '#FF0000' matches '#ff0000' at index 3.
        int iColorIndex = -1;// not in my string color array.
        for (int i = 0; i < arrFontColor.length; i++) {
            if (strFontColor.toUpperCase().equals(arrFontColor[i].toUpperCase())) {
                iColorIndex = i;
                break;
            }
        }
        // On a match the old button is unchecked and the new one checked through setCheckedDelay;
        // with no match the checked button is cleared and the index returns to -1, so an unknown
        // color shows no selection.
        if (iColorIndex > -1) {
            if (iColorIndex != iCurFontColorIndex) {
                if (iCurFontColorIndex != -1) {
                    fontBtn[iCurFontColorIndex].setChecked(false);
                }
                iCurFontColorIndex = iColorIndex;
                fontBtn[iCurFontColorIndex].setCheckedDelay(true);
            }
        } else {
            if (iCurFontColorIndex != -1) {
                fontBtn[iCurFontColorIndex].setChecked(false);
                iCurFontColorIndex = -1;
            }
        }
    }

    String mStrFontBgColor = "";

    /**
     * Same steps as selectionChangeFontColor, applied to the background buttons and
     * iCurFontBgColorIndex.
     */
    public void selectionChangeFontColorBg(String strFontColorBg) {
        if (getVisibility() != View.VISIBLE)
            return;
        if (mStrFontBgColor.equals(strFontColorBg))
            return;
        mStrFontBgColor = strFontColorBg;
        int iColorIndex = -1;// not in my string color array.
        for (int i = 0; i < arrFontColor.length; i++) {
            if (strFontColorBg.toUpperCase().equals(arrFontColor[i].toUpperCase())) {
                iColorIndex = i;
                break;
            }
        }
        if (iColorIndex > -1) {
            if (iColorIndex != iCurFontBgColorIndex) {
                if (iCurFontBgColorIndex != -1) {
                    fontBgBtn[iCurFontBgColorIndex].setChecked(false);
                }
                iCurFontBgColorIndex = iColorIndex;
                fontBgBtn[iCurFontBgColorIndex].setCheckedDelay(true);
            }
        } else {
            if (iCurFontBgColorIndex != -1) {
                fontBgBtn[iCurFontBgColorIndex].setChecked(false);
                iCurFontBgColorIndex = -1;
            }
        }
    }

    /**
     * Builds ten 'A' samples, one per entry in arrFontSize, each in a square whose side is 50 dp
     * converted to pixels.
     */
    private void initFontSize() {
        int iHeight = PixelTool.dpToPx(mContext, 50);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(iHeight, iHeight);
        for (int i = 0; i < arrFontSize.length; i++) {
            arrTextViewFontsize[i] = new TextView(layout_rich_tool_font_size.getContext());
            layout_rich_tool_font_size.addView(arrTextViewFontsize[i], ll);

            arrTextViewFontsize[i].setText("A");
            arrTextViewFontsize[i].setTextSize(arrFontSize[i]);
            // Runs after setTextSize, so a text size defined by the richToolFontSize style would
            // replace the per-sample size.
            arrTextViewFontsize[i].setTextAppearance(mContext, R.style.richToolFontSize);
            arrTextViewFontsize[i].setGravity(Gravity.CENTER);
            // The size is stored as a boxed Integer tag and read back by the listener; tapping the
            // 18 sample loads javascript:_execCmd2('fontsize', '18px').
            arrTextViewFontsize[i].setTag(arrFontSize[i]);// tag is int type;
            arrTextViewFontsize[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int iFontSize = (int) v.getTag();// tag is int type;
                    webView.loadUrl("javascript:_execCmd2('fontsize', '" + iFontSize + "px')");
                }
            });
        }
    }

    /**
     * One 52 dp square button per palette entry; each tag is its index plus 2000, and the listener
     * subtracts 2000 to find the index again.
     */
    private void initFontColor() {
        int iHeight = PixelTool.dpToPx(mContext, 52);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(iHeight, iHeight);
        for (int i = 0; i < arrFontColor.length; i++) {
            fontBtn[i] = new colorBtn(fontColorLayout.getContext());
            fontColorLayout.addView(fontBtn[i], ll);
            fontBtn[i].setColor(Color.parseColor(arrFontColor[i]));
            fontBtn[i].setChecked(false);
            fontBtn[i].setTag(i + 2000);

            fontBtn[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int iTagNo = (int) v.getTag();// tag is int type;
                    int iColorIndex = iTagNo - 2000;
                    // Example: tapping the button tagged 2003 unchecks the previous choice, checks
                    // index 3 and loads javascript:setTextColor('#ff0000'). mStrFontColor is not
                    // updated here, so the next reported color is still compared with the last
                    // reported one.
                    if (iCurFontColorIndex != -1) {
                        fontBtn[iCurFontColorIndex].setChecked(false);
                    }
                    iCurFontColorIndex = iColorIndex;
                    fontBtn[iCurFontColorIndex].setChecked(true);
                    webView.loadUrl("javascript:setTextColor('" + arrFontColor[iCurFontColorIndex] + "')");
                }
            });
        }
    }

    private void initFontBackgroundColor() {
        rich_font_bg_color_null = (ImageButton) contentView.findViewById(R.id.rich_font_bg_color_null);
        // Unchecks any background button, resets mStrFontBgColor so a later report of the same
        // color highlights again, and asks the page to remove the background color.
        rich_font_bg_color_null.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iCurFontBgColorIndex > -1) {
                    fontBgBtn[iCurFontBgColorIndex].setCheckedDelay(false);
                    iCurFontBgColorIndex = -1;
                }
                mStrFontBgColor = "";
                webView.loadUrl("javascript:clearFontBgColor()");
            }
        });
        int iHeight = PixelTool.dpToPx(mContext, 52);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(iHeight, iHeight);
        for (int i = 0; i < arrFontColor.length; i++) {
            fontBgBtn[i] = new colorBtn(fontBgColorLayout.getContext());
            fontBgColorLayout.addView(fontBgBtn[i], ll);
            fontBgBtn[i].setColor(Color.parseColor(arrFontColor[i]));
            fontBgBtn[i].setChecked(false);
            fontBgBtn[i].setTag(i + 2000);

            fontBgBtn[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int iTagNo = (int) v.getTag();// tag is int type;
                    int iColorIndex = iTagNo - 2000;
                    if (iCurFontBgColorIndex != -1) {
                        fontBgBtn[iCurFontBgColorIndex].setChecked(false);
                    }
                    iCurFontBgColorIndex = iColorIndex;
                    fontBgBtn[iCurFontBgColorIndex].setChecked(true);
                    // Background color goes through _execCmd2 with 'backcolor', while text color
                    // uses the page's setTextColor function.
                    webView.loadUrl("javascript:_execCmd2('backcolor', '" + arrFontColor[iCurFontBgColorIndex] + "')");
                }
            });
        }
    }
}
