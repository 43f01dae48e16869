/*
 * Reads the pictures that SelectionManager holds for sending, checks their file sizes against a
 * limit of 10485760 bytes, and posts group chats with the current account's token. A chat with
 * pictures goes out as one request per picture, with the message text only on the first; a plain
 * chat is one request. Every picture string becomes a URI the same way: a leading slash marks a
 * file path, and anything else is parsed as a URI.
 */
package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.widget.Toast;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.type.ChatType;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatEditPictureButton;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posting chats, with or without the pictures held by SelectionManager.
 */
public class ChatEditUtils {

    /** The largest picture file that is uploaded. */
    private static final long MAX_UPLOAD_FILE_SIZE = 10L * 1024 * 1024;

    /**
     * The callback runs exactly once per check: false at the first file over the limit, otherwise
     * true after all files.
     */
    public interface CheckFileSizeCallback {
        /** Gets true when every file is within the upload limit. */
        void onSizeCheckFinish(boolean isLessThanFileSizeLimit);
    }

    /** The number of pictures marked for sending. */
    public static int getCountSelectedPictures() {
        final SelectionManager manager = SelectionManager.getManager();
        // A selection that is not marked for sending counts as zero pictures, even when it holds
        // items.
        return manager.isToSend() ? manager.getSelectionSize() : 0;
    }

    public static void clearSelection() {
        SelectionManager.getManager().deleteSelection();
    }

    /** Shows the first picture marked for sending on the button, or the plain button. */
    public static void setSelectedPicture(Context context, ChatEditPictureButton button) {
        if (getCountSelectedPictures() > 0) {
            // The count check above ensures the selection has a first item.
            button.setImageUri(toUri(SelectionManager.getManager().getSelection().get(0).getUrl()));
            button.showThumbnail();
        } else {
            button.showButton();
        }
    }

    public static void checkUploadFileSize(Activity activity, List<String> urls, CheckFileSizeCallback callback) {
        for (String url : urls) {
            long size;
            // The descriptor is closed by try-with-resources. A size that cannot be read (a null
            // descriptor or any exception) becomes -1 and so passes the limit.
            try (AssetFileDescriptor fd = activity.getContentResolver().openAssetFileDescriptor(toUri(url), "r")) {
                size = fd == null ? -1 : fd.getLength();
            } catch (Exception e) {
                size = -1;
            }
            // The comparison is strict: a file of exactly 10485760 bytes passes, and one of
            // 10485761 bytes fails.
            if (size > MAX_UPLOAD_FILE_SIZE) {
                Toast.makeText(activity, R.string.lobi_sorry, Toast.LENGTH_SHORT).show();
                callback.onSizeCheckFinish(false);
                // The files after the first one over the limit are not opened.
                return;
            }
        }
        // An empty list reaches this line at once and passes.
        callback.onSizeCheckFinish(true);
    }

    public static void postChat(API.APICallback<APIRes.PostGroupChat> callback, String message,
                                String groupUid, String replyTo, boolean isShout) {
        API.postGroupChat(createParams(groupUid, message, replyTo, isShout), callback);
    }

    /** Posts one chat per picture, the text going with the first; the selection is cleared. */
    public static void postMultiples(Activity activity, GroupDetailValue groupDetail, String message,
                                     String replyTo, boolean isShout, List<GalleryUtil.ImageData> pictures) {
        final Context context = activity.getApplicationContext();
        for (int i = 0; i < pictures.size(); i++) {
            // A picture that cannot be copied to the cache is skipped, and no chat is sent for it.
            final File file = PictureUtil.copyToCacheFile(activity, toUri(pictures.get(i).getUrl()));
            if (file == null) {
                continue;
            }
            final Map<String, String> params = createParams(groupDetail.getUid(), message, replyTo, isShout);
            // The text is cleared once the first request's params are built. For three pictures
            // and the message "hi", the first chat carries "hi" and the other two carry "". If the
            // first copy fails, the second picture carries the text.
            message = "";
            // The upload is the cached copy, given by its absolute path.
            params.put("image", file.getAbsolutePath());
            // The empty subclass keeps LobiAPICallback's own handling with no progress shown, and
            // it uses the application context rather than the activity.
            API.postGroupChat(params, new LobiAPICallback<APIRes.PostGroupChat>(context, false) {
            });
        }
        // The selection is cleared once the loop ends, even when every copy failed and nothing was
        // posted.
        clearSelection();
    }

    private static Map<String, String> createParams(String groupUid, String message, String replyTo, boolean isShout) {
        final Map<String, String> params = new HashMap<>();
        // There must be a current user, since its token is read with no null check.
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        params.put("uid", groupUid);
        params.put("type", isShout ? ChatType.SHOUT.value : ChatType.NORMAL.value);
        params.put("message", message);
        // reply_to is sent only for a reply; otherwise the key is left out.
        if (replyTo != null) {
            params.put("reply_to", replyTo);
        }
        return params;
    }

    /** Album pictures are file paths, picked ones content URIs. */
    private static Uri toUri(String url) {
        return url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
    }
}
