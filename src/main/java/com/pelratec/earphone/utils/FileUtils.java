/*
 * Builds File objects and paths in the app's internal and app-specific external storage, checks
 * that a file there is readable, and reads such a file whole into a byte array. It also produces
 * FileProvider content URIs, deletes files by absolute path, and reads a text asset into a single
 * string.
 */
package com.pelratec.earphone.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

public class FileUtils {
    private static final String TAG = "FileUtils";

    // ===== 应用私有目录 =====
    // 获取应用私有文件目录 (/data/data/pkg/files)
    public static File getPrivateFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static String getPrivateFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    // ===== 外部私有存储 =====
    // 获取外部私有存储 (/storage/emulated/0/Android/data/pkg/files)
    public static File getPrivateExternalFile(Context context, String name) {
        // getExternalFilesDir can return null when external storage is unavailable; with a null
        // parent, File resolves the name on its own as a relative path.
        return new File(context.getExternalFilesDir(null), name);
    }

    public static String getPrivateExternalFilePath(Context context) {
        // Throws NullPointerException instead of returning a path when external storage is
        // unavailable.
        return Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath();
    }

    public static File getPrivateExternalEnvironmentFile(Context context, String type, String name) {
        return new File(context.getExternalFilesDir(type), name);
    }

    public static String getPrivateExternalEnvironmentFilePath(String type, Context context) {
        return Objects.requireNonNull(context.getExternalFilesDir(type)).getAbsolutePath();
    }

    // ===== 文件存在性检查 =====
    public static boolean filePrivateExternalExists(Context context, String relativePath) {
        try {
            File file = getPrivateExternalFile(context, relativePath);
            // A file that exists but cannot be read counts as absent; a SecurityException is
            // logged and also reported as false.
            return file.exists() && file.canRead();
        } catch (SecurityException e) {
            Log.e(TAG, "文件访问被拒绝", e);
            return false;
        }
    }

    // ===== 文件读取 =====
    public static byte[] readPrivateExternalFile(Context context, String path) throws IOException {
        File file = getPrivateExternalFile(context, path);

        // Both streams are closed by try-with-resources. A missing file throws
        // FileNotFoundException to the caller, and the data is copied in 1024-byte chunks until
        // read returns -1.
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        }
    }

    public static Uri getFileUri(Context context, File file) {
        // The authority must match a FileProvider declared in the manifest as package name plus
        // ".fileprovider". A file outside that provider's configured paths makes getUriForFile
        // throw IllegalArgumentException.
        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                file
        );
    }

    /**
     * 删除指定路径的文件
     *
     * @param filePath 文件的路径（绝对路径）
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        // A path that does not exist is silently ignored.
        if (file.exists()) {
            file.delete();
        }
    }

    // 将asset文件读取为string
    public static String getAssetFile(String path, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            AssetManager assets = context.getAssets();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(assets.open(path)));
            // readLine strips line terminators, so lines are joined with no separator: "a\nb"
            // becomes "ab".
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return stringBuilder.toString();
    }

}
