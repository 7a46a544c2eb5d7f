package com.valnerex.www.mjastickynote.tools;

import android.content.Context;

public class PixelTool {
    //dp转px，四舍五入
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
