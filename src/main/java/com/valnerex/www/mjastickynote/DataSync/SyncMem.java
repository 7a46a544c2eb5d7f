/*
 * Fetches the signed-in member's profile from a web service and stores it through
 * MainActivity.m_dbAcc. sync() first copies the user ID, password and header-image date into
 * fields, and stops if no user is signed in. It then posts them and passes the '|'-split reply to
 * SaveMemInfo, but only while the same user is still current.
 */
package com.valnerex.www.mjastickynote.DataSync;

import com.valnerex.www.mjastickynote.MainActivity;
import com.valnerex.www.mjastickynote.baseFun.baseFun;
import com.valnerex.www.mjastickynote.baseFun.timeFun;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncMem {
    private long mCurUserID;
    private String mPwd;
    private long mImgDate;

    public SyncMem() {
        mCurUserID = 0;
        mPwd = "";
        mImgDate = 0;
    }

    /**
     * A user ID of zero or less returns false before mPwd and mImgDate are touched, so they keep
     * the values from an earlier call.
     */
    private boolean _InitUserData() {
        mCurUserID = MainActivity.m_dbAcc.getmCurUserId();
        if (mCurUserID <= 0) return false;
        mPwd = MainActivity.m_dbAcc.mPassword;
        mImgDate = MainActivity.m_dbAcc.user_header_addDate;
        return true;
    }

    public boolean sync() {
        //载入基础信息。
        if (_InitUserData() == false) return false;

        return _DownloadInfo();
    }

    private boolean _DownloadInfo() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("UserID", String.valueOf(mCurUserID));
        map.put("client_img_date", String.format("%d", mImgDate));
        map.put("pd", mPwd);
        map.put("ttttt", String.format("%d", timeFun.getNowUTC()));
        String strurl = "https://www.service.example/webService/member/getmemInfo.php";


        String loadBack = baseFun.submitPostData(strurl, map, "utf-8");

        // An empty reply or "error" fails outright; "error_login" also posts empty message 7 to
        // MainActivity's main handler before failing.
        if (loadBack.equals("") || loadBack.equals("error")) {
            return false;
        }
        if (loadBack.equals("error_login")) {
            MainActivity.mMainhandler.sendEmptyMessage(7);
            return false;
        }

        // A reply without "_loadok" also fails; if the user switched during the request, the
        // result counts as success but nothing is saved.
        if (loadBack.contains("_loadok")) {
            List<String> lisData = baseFun.decodeCString(loadBack, '|');

            // 用户在下载期间未切换时才保存
            if (mCurUserID == MainActivity.m_dbAcc.getmCurUserId())
                return MainActivity.m_dbAcc.SaveMemInfo(lisData);
            else
                return true;
        }

        return false;
    }
}
