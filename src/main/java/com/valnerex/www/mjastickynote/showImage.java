/*
 * Shows the current user's image from MainActivity.m_dbAcc.mCurUserImg, sized to the screen width,
 * and closes on any touch.
 */
package com.valnerex.www.mjastickynote;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

public class showImage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_big_image);

        ImageView ivImage = (ImageView) findViewById(R.id.showimg_big);
        ivImage.setImageBitmap(MainActivity.m_dbAcc.mCurUserImg);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width less 10 pixels caps both sides, so a 1080-pixel-wide display gives a
        // 1070-pixel square.
        int maxImg = dm.widthPixels -10;
        ivImage.setMinimumHeight(maxImg);
        ivImage.setMaxHeight(maxImg);
        ivImage.setMinimumWidth(maxImg);
        ivImage.setMaxWidth(maxImg);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event closes the screen, including the first press down.
        finish();
        return super.onTouchEvent(event);
    }
}
