package com.pelratec.earphone.http;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Builds multipart form parts from files; the content type is guessed from the file name.
 */
public final class FileUploadUtils {

    private FileUploadUtils() {
    }

    public static MultipartBody.Part prepareFilePart(String partName, File file) {
        // The guess comes from the file extension and is null when the extension is unknown.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        RequestBody body = RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), file);
        // The file is read when the request body is written, not here. The part's filename is the
        // file's own name.
        return MultipartBody.Part.createFormData(partName, file.getName(), body);
    }

    /**
     * One part per file, all under the same part name.
     */
    public static List<MultipartBody.Part> prepareMultipleFiles(String partName, List<File> files) {
        List<MultipartBody.Part> parts = new ArrayList<>();
        // An empty list gives an empty result. A null list throws NullPointerException.
        for (File file : files) {
            parts.add(prepareFilePart(partName, file));
        }
        return parts;
    }
}
