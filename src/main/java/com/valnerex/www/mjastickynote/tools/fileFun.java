/*
 * File and bitmap helpers that work on plain paths. downloadImgAndCatch ties several of them
 * together. It derives a file name from the URL with getFileNameByPath and, when storage
 * permission is granted, returns a cached bitmap from getDiskBitmap. On a cache miss it downloads
 * the image if the network is available and, with permission, replaces the cached file through
 * DeleteFile and SavaImage. The other methods check, copy and delete files, load drawables from
 * resources or disk, and clear a directory's files using a name filter. Several of them catch
 * exceptions and return false, null or nothing instead of throwing.
 */
package com.valnerex.www.mjastickynote.tools;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class fileFun {

    /**
     * @descripe 文件是否存在
     */
    public static boolean fileIsExists(String strFile) {
        // Returns true only when the path exists. An exception while checking also yields false.
        boolean result = true;
        try {
            File f = new File(strFile);
            if (!f.exists()) return false;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /*保存图片的文件夹和文件名*/
    public static void SavaImage(Bitmap bitmap, String imagePath, String fileName) {
        FileOutputStream fileOutputStream = null;
        //文件夹不存在，则创建它
        File file = new File(imagePath);
        // mkdir creates only the last directory level, so the parent of imagePath must already
        // exist.
        if (!file.exists()) {
            file.mkdir();
        }

        try {
            fileOutputStream = new FileOutputStream(imagePath + "/" + fileName);
            // Always written as JPEG at quality 100, so any transparency in the source bitmap is
            // not kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap getDiskBitmap(String pathString) {
        Bitmap bitmap = null;
        try {
            File file = new File(pathString);
            // A missing file returns null, and decodeFile also returns null for a file it cannot
            // decode.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e) {
            return null;
        }

        return bitmap;
    }

    /*加载资源图片*/
    public static BitmapDrawable getResAllShowBitmapDrawable(Context cx, int id) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // inSampleSize 2 decodes at half the width and half the height, so a 1000x800 image loads
        // as 500x400.
        opts.inSampleSize = 2;
        InputStream is = cx.getResources().openRawResource(id);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
        try {
            is.close();
        } catch (Exception e) {
        }
        return new BitmapDrawable(cx.getResources(), bitmap);
    }

    /*加载磁盘文件图片*/
    public static BitmapDrawable getResAllShowBitmapDrawable(Context cx, String fileName) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inSampleSize = 1;
        // A missing or undecodable file gives a null bitmap, which is still passed to
        // BitmapDrawable.
        Bitmap bitmap = getDiskBitmap(fileName);
        return new BitmapDrawable(cx.getResources(), bitmap);
    }

    public static Drawable getResDrawable(Context cx, int id) {
        Drawable drawable = ContextCompat.getDrawable(cx, id);
        // Bounds are set to the drawable's minimum size, so it can be drawn without the caller
        // setting bounds.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        return drawable;
    }

    public static void DeleteFile(String fileName) {
        try {
            File file = new File(fileName);
            if (file.exists()) file.delete();
        } catch (Exception ex) {

        }
    }


    /**
     * 根据路径获取文件名
     */
    public static String getFileNameByPath(String filename) {
        String newFileName = null;

        // Takes everything after the last slash, so "a/b/c.png" gives "c.png". A name with no
        // slash returns null, and a trailing slash gives an empty string.
        int i = filename.lastIndexOf("/");
        int end = filename.length();
        if (i != -1 && end != -1) {
            newFileName = filename.substring(i + 1, end);
        }
        return newFileName;
    }

    //下载图片并且缓存到磁盘
    public static Bitmap downloadImgAndCatch(Context context, String url, String imgCatchDir) {
        InputStream inputStream = null;
        Bitmap bitmap = null;

        // An empty URL returns null before any cache or network work is done.
        if (url.equals("")) return null;
        String fileName = getFileNameByPath(url);
        // The cache is read only when storage permission is granted and a file name could be
        // derived. A cache hit skips the network.
        if (PermissionCheck.hassPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && fileName != null) {
            bitmap = getDiskBitmap(imgCatchDir + "/" + fileName);
            if (bitmap != null) return bitmap;
        }
        // A path without a scheme is prefixed with a fixed server base.
        if (!url.contains("http://") && !url.contains("https://")){
            url= "http://www.notes-host.example/" + url;
        }

        try {
            // With no network available, the method returns the null bitmap left from the cache
            // miss.
            if (NeetState.isNetworkAvailable(context)) {
                inputStream = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (PermissionCheck.hassPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && fileName != null) {
                    // The old cached file is deleted before the new download is written under the
                    // same name.
                    DeleteFile(imgCatchDir + "/" + fileName);
                    SavaImage(bitmap, imgCatchDir, fileName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return bitmap;
    }


    /**
     * 删除文件夹下的文件，跳过文件名包含filter的文件
     */
    public static void deleteDirFile(String filePath,String filter) {
        File file = new File(filePath);
        if (file.exists() && file.isDirectory()) {
            File files[] = file.listFiles();
            for (File f : files) {
                // An empty filter keeps nothing. Otherwise, files whose names contain the filter
                // are kept. Only regular files are deleted, so subdirectories remain.
                if (!filter.equals("") && f.getName().contains(filter)) continue;
                if (f.isFile()) f.delete();
            }
        }
    }

    /**
     * 复制文件
     * @param oldPath 原文件路径和文件名
     */
    public static boolean copyFile(String oldPath,String toPath) {
        try {
            File oldfile = new File(oldPath);
            // A source that is missing, not a regular file or not readable returns false without
            // touching toPath.
            if (oldfile.exists() && oldfile.isFile() && oldfile.canRead()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(toPath);
                byte[] buffer = new byte[1024];
                int byteread = 0;
                // Copies in 1 KB chunks until read returns -1. toPath is created or overwritten.
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.flush();
                fs.close();
            }else
            {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }
        return true;
    }
}
