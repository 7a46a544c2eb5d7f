/*
 * Supplies the app's working directory paths under the external storage root. These fixed paths
 * are built once, when the class loads. Each public getter first calls checkAllPath, which creates
 * the app root and its three subdirectories if the main activity holds write permission. The
 * getter then returns its path whether or not the directories were created. getSDPath chooses a
 * storage directory based on mount state and SDK level.
 */
package com.valnerex.www.mjastickynote.tools;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.valnerex.www.mjastickynote.MainActivity;

import java.io.File;

public class myPathUtils {
        private static final String PATH_ROOT = Environment.getExternalStorageDirectory().getPath();
        /**
         * The header-temp and crash paths end with a slash but the update path does not, so
         * callers appending file names must allow for this.
         */
        private static final String PATH_APP_ROOT = PATH_ROOT + "/mjaNote/";
        private static final String PATH_HEADER_TEMP = PATH_APP_ROOT + "headertemp/";
        private static final String PATH_CRASH = PATH_APP_ROOT + "crash/";
        private static final String PATH_UPDATE_APK = PATH_APP_ROOT + "update";


        private static String getSDPath(Context cx) {
            File sdDir = null;
            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                // From Android 10 onward, the app-specific external files directory is used.
                // Earlier versions use the shared external storage root, and with no mounted
                // storage the system root directory is used.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    sdDir = cx.getExternalFilesDir(null);
                else
                    sdDir = Environment.getExternalStorageDirectory();
            } else {
                sdDir = Environment.getRootDirectory();
            }
            return sdDir.toString();
        }


//创建或检查目录是否存在
        private static void checkAllPath() {
            // Without permission nothing is created, yet the getters still return their paths.
            if (!PermissionCheck.hassPermission(MainActivity.getMainActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) return;

            // The root is created first because mkdir makes only one level, and the subdirectories
            // below depend on it.
            File con = new File(PATH_APP_ROOT);
            if (!con.exists())
                con.mkdir();

            File pathCrash = new File(PATH_CRASH);
            if (!pathCrash.exists())
                pathCrash.mkdir();

            File pathTemp = new File(PATH_HEADER_TEMP);
            if (!pathTemp.exists())
                pathTemp.mkdir();

            File pathUp = new File(PATH_UPDATE_APK);
            if (!pathUp.exists())
                pathUp.mkdir();
        }

  public static String getPathHeaderTempPath(){
      myPathUtils.checkAllPath();
      return PATH_HEADER_TEMP;
}

        public static String getPathCrash(){
        myPathUtils.checkAllPath();
        return PATH_CRASH;
    }

        public static String getPathUpdate(){
        myPathUtils.checkAllPath();
        return PATH_UPDATE_APK;
    }

}
