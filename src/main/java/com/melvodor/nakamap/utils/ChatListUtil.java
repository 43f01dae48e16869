/*
 * Static helpers that bind chat list rows and run the server actions behind their buttons. Binding
 * methods fill the row's views from the ChatListItemData or ChatValue: background, name with
 * emoticons, date, message, stamp, attached image, video thumbnail and bookmark button. Action
 * methods send an API request with the current user's token and, only on success, pass a rebuilt
 * ChatValue copy with adjusted counts or flags to the caller's listener, which refreshes the list.
 * State shared across calls lives outside this class: each image view's custom tag, the adapter's
 * bookmark motion index, the global date format in ChatDateTextView, and a stored first-notice
 * flag.
 */
package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.builder.PostGroupChatLeaderRemoveParamsBuilder;
import com.melvodor.libnakamap.type.ChatType;
import com.melvodor.libnakamap.utils.ImageUtils;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.AssetValue;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.AbsChatListAdapter;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.activity.chat.ChatReplyActivity;
import com.melvodor.nakamap.activity.common.BaseWebViewActivity;
import com.melvodor.nakamap.activity.splash.LoginActivity;
import com.melvodor.nakamap.activity.video.VideoPlayActivity;
import com.melvodor.nakamap.chat.OnBooActionListener;
import com.melvodor.nakamap.chat.OnDeleteChatActionListener;
import com.melvodor.nakamap.chat.OnGroupBookmarkActionListener;
import com.melvodor.nakamap.chat.OnLikeActionListener;
import com.melvodor.nakamap.chat.OnMeBookmarkActionListener;
import com.melvodor.nakamap.chat.PublicGroupInterface;
import com.melvodor.nakamap.chat.VideoThumbnailOnClickListener;
import com.melvodor.nakamap.chat.viewholder.ChatListItemData;
import com.melvodor.nakamap.components.ChatDateTextView;
import com.melvodor.nakamap.components.ChatImageView;
import com.melvodor.nakamap.components.ChatOptionButton;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.FirstNoticePopup;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.LobiTextView;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.UserIconView;
import com.melvodor.nakamap.components.glide.GlideApp;
import com.melvodor.nakamap.components.purchase.AppStateFacade;
import com.melvodor.nakamap.live.LiveStreamService;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class ChatListUtil {

    /**
     * Appended to a chat id to form the list item id when a bookmark change rebuilds a row in
     * displayBookmark, so an id of "123" becomes "123b".
     */
    public static final String SUFFIX_CHAT = "b";
    static final String SUFFIX_ADS = "a";

    /**
     * A null chat is never a stamp. Otherwise the check compares only the chat's image type
     * against ChatType.STAMP.
     */
    public static boolean isStamp(ChatValue chatValue) {
        if (chatValue == null) {
            return false;
        }

        return ChatType.STAMP.isMatch(chatValue.getImageType());
    }

    /**
     * Shows the shout icon and the shout background only when shouted is true, and the normal
     * background shape otherwise. The row item is stored as the container's tag so the long-click
     * listener reads the item bound at click time rather than a captured one, which keeps it
     * correct when the container is reused for another row.
     */
    public static void setupChatBackground(final ChatListItemData chatListItemData, final View container, final ImageView shout, final boolean useOldChatDesign, boolean shouted) {
        container.setVisibility(View.VISIBLE);

        shout.setVisibility(shouted ? View.VISIBLE : View.GONE);
        container.setBackgroundResource(shouted ? R.drawable.lobi_chat_unit_shout_background_shape : R.drawable.lobi_chat_unit_background_shape);

        container.setTag(chatListItemData);
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press copies the chat text to the clipboard and returns true to consume
                // the event. When the message is null or empty it returns false, so the long press
                // falls through to any other handling.
                ChatValue chatValue = (ChatValue) ((ChatListItemData) v.getTag()).getData();
                if (!TextUtils.isEmpty(chatValue.getMessage())) {
                    ClipboardManager cpMgr = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cpMgr.setText(chatValue.getMessage());
                    Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.lobi_chat_copy_done), Toast.LENGTH_SHORT).show();

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Pulls the chat and the public flag out of the list item and delegates to the private
     * overload.
     */
    public static CharSequence getEmojiString(Context context, final ChatListItemData chatListItemData, final String message, boolean nameMode) {
        return getEmojiString(context, (ChatValue) chatListItemData.getData(), message, nameMode, chatListItemData.getIsPublic());
    }

    /**
     * Convenience form that opens a reply with no tracking label and without sending analytics.
     */
    public static void goToReplyChat(Context context, ChatListItemData chatListItemData, ChatValue replyChat) {
        goToReplyChat(context, chatListItemData, replyChat, null, false);
    }

    /**
     * Opening a reply depends on the group detail from the datastore. For an archived group the
     * reply screen opens even if the user has not joined. A null detail does nothing, and a joined
     * group opens directly. For any other group, the user is asked to join, and only when the
     * context is a ChatActivity; otherwise nothing happens.
     */
    public static void goToReplyChat(final Context context, final ChatListItemData chatListItemData, final ChatValue replyChat, final String trackingLabel, final boolean doSendAnalytics) {
        if (chatListItemData == null || replyChat == null) {
            return;
        }

        GroupDetailValue groupDetail = getGroupDetailValueFromDatastore(chatListItemData);
        // The archived check must come before the null check and the joined check, because
        // archived groups skip the membership requirement.
        if (groupDetail != null && groupDetail.isArchived()) {
            ChatReplyActivity.startReplyActivityViaChat(replyChat.getId(), groupDetail, trackingLabel, doSendAnalytics);
            return;
        }

        if (groupDetail == null) {
            return;
        }

        if (groupDetail.isJoined()) {
            ChatReplyActivity.startReplyActivityViaChat(replyChat.getId(), groupDetail, trackingLabel, doSendAnalytics);
        } else {
            if (context instanceof ChatActivity) {
                ((ChatActivity)context).showJoinDialog(hasJoined -> {
                    // The detail is read again after the join dialog closes because the copy
                    // fetched earlier still carries the state from before the join. The reply
                    // opens only if the user joined and the fresh detail exists.
                    GroupDetailValue detail = TransactionDatastore.getGroupDetail(chatListItemData.getGroupDetailValue().getUid());
                    if (hasJoined && detail != null) {
                        ChatReplyActivity.startReplyActivityViaChat(replyChat.getId(), detail, trackingLabel, doSendAnalytics);
                    }
                });
            }
        }
    }

    /**
     * In name mode, public groups get the user's trip code appended in parentheses. For example,
     * the name "Taro" with trip code "abc" becomes "Taro(abc)". Private groups, message mode, or a
     * missing chat or user leave the text unchanged. The result always goes through EmoticonUtil
     * so emoticon codes render as spans.
     */
    private static CharSequence getEmojiString(Context context, final ChatValue chatValue, final String message, boolean nameMode, boolean isPublic) {
        String resultString = message;
        if (chatValue != null) {
            UserValue userValue = chatValue.getUser();
            if (userValue != null) {
                if (nameMode) {
                    String tripCodeString = "";
                    if (isPublic) {
                        tripCodeString = "(" + userValue.getTripCode() + ")";
                    }
                    resultString += tripCodeString;
                }
            }
        }

        return EmoticonUtil.getEmoticonSpannedText(context, resultString);
    }

    /**
     * Only the exact string "TYPE_CHAT" is valid. Null and any other value return false.
     */
    public static boolean isValidChatType(final String type) {
        return "TYPE_CHAT".equals(type);
    }

    /**
     * {@link TransactionDatastore#getGroupDetail(String)} が null を返した場合は
     * 手持ちの GroupDetailValue を使う
     */
    public static GroupDetailValue getGroupDetailValueFromDatastore(ChatListItemData chatListItemData) {
        // Before falling back, a non-fatal report is sent to Crashlytics so missing datastore
        // entries can be tracked. The result is null only when the item's own GroupDetailValue is
        // also null.
        GroupDetailValue retval = TransactionDatastore.getGroupDetail(chatListItemData.getGroupUid());
        if (retval == null) {
            Crashlytics.logException(new NakamapException.Error("TransactionDatastore.getGroupDetail() returns null"));
            retval = chatListItemData.getGroupDetailValue();
        }
        return retval;
    }

    /**
     * Binds the icon, the name and the date of a row. Tapping the name runs the same click
     * listener as the icon. The name is built in name mode, so public groups show the trip code.
     * The date click listener is given the adapter so it can redraw every row.
     */
    public static void setupBasicView(Context context, BaseAdapter adapter, final ChatListItemData item, UserIconView userIcon, TextView userName, ChatDateTextView chatDateTextView) {
        ChatValue chat = (ChatValue) item.getData();
        userIcon.setUserIcon(chat, item.getGroupUid());

        userName.setText(getEmojiString(context, item, chat.getUser().getName(), true));
        userName.setOnClickListener(userIcon.getOnClickListener());

        chatDateTextView.showTime(item);
        chatDateTextView.setOnClickListener(onClickDate(adapter));
    }

    /**
     * Changes the view's existing layout params in place and sets them back to apply the new size.
     * The view must already have layout params, or the assignments fail.
     */
    private static void setLayoutParams(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * The image loads only when the view holds no item yet or holds a dispensable one. Otherwise
     * the view keeps its current content and the call returns without changing it. The item is
     * stored as the view's custom tag before loading, so later binds see it in that guard.
     */
    public static void showAttachedImageForImageAsset(final ChatListItemData item, final ChatValue chat, final ChatImageView image, final View informationContainer, final View footerContainer, final TextView footerDescription) {
        ChatListItemData customTag = (ChatListItemData) image.getCustomTag();

        boolean showAttachedImage = customTag == null || customTag.getIsDispensable();
        if (!showAttachedImage) {
            return;
        }

        image.setCustomTag(item);
        image.loadImage(chat);
        image.setLayoutPictureContent(informationContainer, footerContainer, footerDescription);
    }

    public static void showVideoThumbnailForWebsiteAsset(final Context context,
                                                         List<AssetValue> attachedAssetValueList,
                                                         final View videoImageContainer,
                                                         final ImageLoaderView thumbnail,
                                                         final ImageView playButton,
                                                         final VideoThumbnailOnClickListener videoThumbnailOnClickListener) {
        // Only the first asset in the list is used. A null or empty list, or a first asset with no
        // video URL, leaves every view untouched.
        if (attachedAssetValueList == null || attachedAssetValueList.size() == 0) {
            return;
        }

        final AssetValue assetValue = attachedAssetValueList.get(0);
        if (TextUtils.isEmpty(assetValue.getVideoUrl())) {
            return;
        }

        final Resources res = context.getResources();

        // Both the frame and the thumbnail are resized to fixed dimension resources. Tapping
        // either one calls onClickVideoImage, while the play button calls onClickPlayButton with
        // the asset.
        videoImageContainer.setVisibility(View.VISIBLE);
        setLayoutParams(videoImageContainer,
                res.getDimensionPixelSize(R.dimen.lobi_chat_gallery_thumb_frame_width),
                res.getDimensionPixelSize(R.dimen.lobi_chat_gallery_thumb_frame_height));
        videoImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoThumbnailOnClickListener.onClickVideoImage();
            }
        });

        // Rewrites the thumbnail URL to request the raw image. For example, "x_100.jpg" becomes
        // "x_raw.jpg". A URL without "_100." is used unchanged.
        String rawImageUrl = assetValue.getThumbnailImageUrl().replace("_100.", "_raw.");
        thumbnail.loadImage(rawImageUrl);

        setLayoutParams(thumbnail,
                res.getDimensionPixelSize(R.dimen.lobi_chat_gallery_thumb_width),
                res.getDimensionPixelSize(R.dimen.lobi_chat_gallery_thumb_height));
        // Adjusting view bounds is turned off so the fixed size set below is kept regardless of
        // the image's aspect ratio.
        thumbnail.setAdjustViewBounds(false);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoThumbnailOnClickListener.onClickVideoImage();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoThumbnailOnClickListener.onClickPlayButton(assetValue);
            }
        });
    }

    /**
     * Starts VideoPlayActivity with the asset passed as a serializable extra and the playback view
     * update flag set to true. The caller's context must be able to start an activity.
     */
    public static void goToVideoPlay(final Context context, final AssetValue assetValue) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRAS_WEBSITE_ASSET", assetValue);
        bundle.putBoolean("EXTRAS_VIDEO_PLAYBACK_VIEW_UPDATE", true);

        Intent intent = new Intent(context, VideoPlayActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Pulls the chat and the public flag from the list item and delegates to the overload below.
     */
    public static void setChatMessage(Context context, final LobiTextView messageText, final ChatListItemData item) {
        final ChatValue chat = (ChatValue) item.getData();
        setChatMessage(context, messageText, chat, item.getIsPublic());
    }

    /**
     * Builds the text in message mode, so no trip code is added. The text view is hidden when the
     * result is empty and shown otherwise. The chat must not be null, because its message is read
     * before any check.
     */
    public static void setChatMessage(Context context, final LobiTextView messageText, final ChatValue chat, boolean isPublic) {
        CharSequence message = getEmojiString(context, chat, chat.getMessage(), false, isPublic);
        if (!TextUtils.isEmpty(message)) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
        } else {
            messageText.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the reply preview at no more than two entries, dropping the oldest when it is full.
     * For example, replies [a, b] plus c becomes [b, c]. A reply already present, found by equals,
     * is not added a second time. A chat with no replies object is left unchanged.
     */
    public static void addReply(ChatValue targetChat, ChatValue replyChat) {
        if (targetChat.getReplies() == null) {
            return;
        }

        List<ChatValue> chats = targetChat.getReplies().getChats();

        int chatSize = chats.size();
        if (chats.contains(replyChat)) {
            return;
        }
        // Only one entry is removed per call, so a list that already holds more than two keeps its
        // extra entries.
        if (2 <= chatSize) {
            chats.remove(0);
        }
        chats.add(replyChat);
    }

    public static void displayStamp(Context context,
                                    ChatListItemData item,
                                    LobiTextView messageText,
                                    ImageLoaderView stamp,
                                    View stampImageContainer,
                                    View messageTextContainer) {

        ChatValue chat = (ChatValue) item.getData();

        // Stampの場合、他の要素を非表示にする
        messageText.setOnClickListener(null);
        // Visibility changes are applied before the reload guard below, so the row switches to
        // stamp layout even when the stamp image itself is not reloaded.
        messageText.setVisibility(View.GONE);
        stamp.setVisibility(View.VISIBLE);

        ChatListItemData customTag = (ChatListItemData) stamp.getCustomTag();

        // Uses the same reuse rule as attached images. The stamp reloads only when the view has no
        // item or its current item is dispensable.
        boolean showAttachedImage = customTag == null || customTag.getIsDispensable();
        if (!showAttachedImage) {
            return;
        }


        stamp.setCustomTag(item);
        setStampImageProperties(context, stamp, stampImageContainer, messageTextContainer);
        stamp.loadImage(chat.getImage());
    }

    /**
     * スタンプ表示用にビューの表示状態とサイズを設定する
     */
    private static void setStampImageProperties(Context context,
                                                ImageLoaderView imageLoaderView,
                                                View stampImageContainer,
                                                View messageTextContainer) {
        // Hides the message container and shows the stamp container. The container and the image
        // are both set to a square whose side is the stamp height dimension.
        stampImageContainer.setVisibility(View.VISIBLE);
        messageTextContainer.setVisibility(View.GONE);

        // Clears any long-click listener left on the reused view from an earlier bind.
        imageLoaderView.setOnLongClickListener(null);

        int stampHeight = context.getResources().getDimensionPixelSize(R.dimen.lobi_stamp_chat_height);
        ViewGroup.MarginLayoutParams stampImageLoaderViewLayoutParams = (ViewGroup.MarginLayoutParams) stampImageContainer
                .getLayoutParams();
        ViewGroup.MarginLayoutParams imageLoaderViewLayoutParams = (ViewGroup.MarginLayoutParams) imageLoaderView.getLayoutParams();
        stampImageLoaderViewLayoutParams.width = stampHeight;
        stampImageLoaderViewLayoutParams.height = stampHeight;
        imageLoaderViewLayoutParams.width = stampHeight;
        imageLoaderViewLayoutParams.height = stampHeight;

        imageLoaderView.setAdjustViewBounds(true);
        stampImageContainer.setLayoutParams(stampImageLoaderViewLayoutParams);
        imageLoaderView.setLayoutParams(imageLoaderViewLayoutParams);
        stampImageContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Returns true as soon as any reply preview was posted by the given user id. A null chat or a
     * null user id is logged and returns false. An empty reply list returns false.
     */
    public static boolean isReplySelf(ChatValue chat, String myUserId) {
        if (chat == null || myUserId == null) {
            Timber.i("chatValue and myUserId required.");
            return false;
        }

        ChatValue.Replies replies = chat.getReplies();
        boolean isReplySelf = false;
        if (replies.getChats().size() > 0) {
            for (ChatValue replyChat : replies.getChats()) {
                if (TextUtils.equals(replyChat.getUser().getUid(), myUserId)) {
                    isReplySelf = true;
                    break;
                }
            }
        }
        return isReplySelf;
    }

    /**
     * A null button or a negative count throws IllegalArgumentException. A count of zero is
     * accepted and passed to the button unchanged.
     */
    public static void setupChatOptionButton(ChatOptionButton button, int count, boolean highlight) {
        if (button == null) {
            throw new IllegalArgumentException("button is null param.");
        }

        if (count < 0) {
            throw new IllegalArgumentException("textCount is minus value. -> " + count);
        }

        button.setTextCount(count);
        button.setIconHighlight(highlight);
    }

    /**
     * A null activity or null URL throws IllegalArgumentException. The image is fetched at its
     * original size through Glide on a new single-thread executor, because get() blocks until the
     * bitmap arrives.
     */
    public static void savePhotoToGallery(final Activity activity, final String url) {
        if (activity == null || url == null) {
            throw new IllegalArgumentException("activity and uriString required param.");
        }

        final Uri uri = Uri.parse(ImageUtils.createDownloadImageUrl(url));
        final Context context = activity.getApplicationContext();
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.submit(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = GlideApp.with(context)
                        .asBitmap()
                        .load(uri)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
            } catch (ExecutionException e) {
                // A load failure is reported to Crashlytics and an interruption is only logged.
                // Either way the bitmap stays null, so nothing is saved and no toast appears.
                Crashlytics.logException(new NakamapException.Error("Failed to load image uri. :" + uri.getPath(), e));
            } catch (InterruptedException e) {
                Timber.i(e, "Glide load image is interrupted. ");
            }

            // The toast appears only when a bitmap was loaded and GalleryUtil reports that the
            // save succeeded. It is posted to the UI thread through the activity.
            if (bitmap != null && GalleryUtil.saveImage(context, bitmap)) {
                activity.runOnUiThread(() -> Toast.makeText(context, context.getString(R.string.lobi_image_saved), Toast.LENGTH_SHORT).show());
            }
            // Shuts down the executor after its only task, so the worker thread can end.
            executor.shutdown();
        });
    }

    /**
     * The date format is a single global setting in ChatDateTextView. A tap flips it, redraws the
     * tapped view from the item in its tag, and then refreshes the whole adapter so every row
     * shows the new format.
     */
    private static View.OnClickListener onClickDate(final BaseAdapter baseAdapter) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatDateTextView.toggleTimeFormat();
                ChatDateTextView dateTextView = (ChatDateTextView)view;
                ChatListItemData itemData = (ChatListItemData) view.getTag();
                dateTextView.showTime(itemData);
                baseAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Picks the bookmark icon for the row. If the user has bookmarked the chat, the animated icon
     * plays only on the row matching the adapter's bookmark motion index; other rows show its
     * static first frame. A chat that is not bookmarked shows the plain icon.
     */
    public static void displayBookmark(
            final AbsChatListAdapter adapter,
            final int position, ImageView iconImage,
            TextView iconLabel,
            View bookmarkButton,
            OnMeBookmarkActionListener onMeBookmarkActionListener) {
        final ChatListItemData listItemData = adapter.getItem(position);
        final ChatValue chatValue = (ChatValue) listItemData.getData();
        final Context context = iconLabel.getContext();

        if (chatValue.isMeBookmarked()) {
            if (position == adapter.getBookmarkMotionViewIndex()) {
                iconImage.setImageResource(R.drawable.lobi_motion_bookmark);
                AnimationDrawable animationDrawable = (AnimationDrawable) iconImage.getDrawable();
                animationDrawable.start();
                // Resets the motion index to -1 right after starting the animation, so the
                // animation plays once and is not replayed on later rebinds.
                adapter.setBookmarkMotionViewIndex(-1);
            } else {
                iconImage.setImageResource(R.drawable.lobi_motion_bookmark_0);
            }
        } else {
            iconImage.setImageResource(R.drawable.lobi_icn_chat_bookmark);
        }

        // A count of zero or less shows an empty label instead of a number.
        if (chatValue.getBookmarksCount() <= 0) {
            iconLabel.setText("");
        } else {
            iconLabel.setText(String.valueOf(chatValue.getBookmarksCount()));
        }

        bookmarkButton.setVisibility(View.VISIBLE);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when the item carries no group detail, because the joined check
                // below needs one.
                if (listItemData.getGroupDetailValue() == null) {
                    return;
                }

                if (getGroupDetailValueFromDatastore(listItemData).isJoined()) {
                    doBookmarkAction(v.getContext(), new ChatOnMeBookmarkActionListener());
                } else {
                    // Users who have not joined can bookmark only after joining through the
                    // dialog. That requires the context to be a PublicGroupInterface; otherwise
                    // the tap does nothing.
                    if (!(v.getContext() instanceof PublicGroupInterface)) {
                        return;
                    }

                    ((PublicGroupInterface)v.getContext()).showJoinDialog(hasJoined -> {
                        if (!hasJoined) {
                            return;
                        }

                        doBookmarkAction(v.getContext(), new ChatOnMeBookmarkActionListener());
                    });
                }
            }

            // Reads the bookmark state from the chatValue captured when the row was bound.
            // Bookmarked chats are removed; others are added, and adding shows the first-notice
            // popup.
            private void doBookmarkAction(final Context context, final OnMeBookmarkActionListener listener) {
                if (chatValue.isMeBookmarked()) {
                    ChatListUtil.removeMeBookmark(context, chatValue, listener);
                } else {
                    ChatListUtil.addMeBookmarks(context, chatValue, listener, true);
                }
            }

            // After a successful change the outer listener is told first. The row is then rebuilt
            // around the updated chat with its id plus SUFFIX_CHAT and the other fields copied
            // from the old item, and it is stored in the adapter.
            class ChatOnMeBookmarkActionListener implements OnMeBookmarkActionListener {
                @Override
                public void onCompletedBookmarkAction(ChatValue chatValue, boolean meBookmarked) {
                    if (onMeBookmarkActionListener != null) {
                        onMeBookmarkActionListener.onCompletedBookmarkAction(chatValue, meBookmarked);
                    }

                    String newId = chatValue.getId() + SUFFIX_CHAT;
                    ChatListItemData newListItemData = new ChatListItemData(
                            chatValue.getId(),
                            newId,
                            listItemData.getType(),
                            chatValue,
                            listItemData.getGroupDetailValue(),
                            listItemData.getUserUid(),
                            listItemData.getGroupUid(),
                            listItemData.getIsNew(),
                            listItemData.getIsPublic(),
                            listItemData.getChatMessageMaxWidth(),
                            false);

                    adapter.addOrReplaceChatListItemData(newListItemData);
                    // Setting the motion index to this row makes the next bind of this position
                    // play the bookmark animation.
                    adapter.setBookmarkMotionViewIndex(position);

                    // Posted to the main looper so the adapter refresh runs on the UI thread,
                    // whichever thread delivered the callback.
                    new Handler(context.getMainLooper()).post(() -> adapter.notifyDataSetChanged());
                }
            }
        });
    }

    /**
     * Does nothing when the context or chat is null. On success the listener gets a copy with the
     * bookmark count increased by one and the bookmarked flag set; the count is computed locally,
     * not re-read from the server. For example, a count of 4 becomes 5.
     */
    public static void addMeBookmarks(Context context,
                                      ChatValue chatValue,
                                      OnMeBookmarkActionListener onMeBookmarkActionListener,
                                      boolean isShowFirstNoticePopupBookmarkChat) {
        if (context == null || chatValue == null) {
            return;
        }

        Map<String, String> params = new HashMap<>();

        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("chat_id", chatValue.getId());

        API.postMeBookmarks(params, new LobiAPICallback<APIRes.Success>(context, false) {
            @Override
            public void onResponse(APIRes.Success success) {
                super.onResponse(success);
                if (!success.success) {
                    return;
                }

                ChatValue newChatValue = chatValue.toBuilder()
                        .bookmarksCount(chatValue.getBookmarksCount() + 1)
                        .isMeBookmarked(true)
                        .build();

                if (onMeBookmarkActionListener != null) {
                    onMeBookmarkActionListener.onCompletedBookmarkAction(newChatValue, true);
                }

                // The popup is posted to the main looper because it creates UI from inside a
                // network callback.
                if (isShowFirstNoticePopupBookmarkChat) {
                    new Handler(context.getMainLooper()).post(() -> ChatListUtil.showFirstNoticePopupBookmarkChat(context));
                }
            }
        });
    }

    /**
     * Mirrors addMeBookmarks. On success the listener gets a copy with the count reduced by one
     * and the flag cleared, and an analytics event is then sent. For example, a count of 5 becomes
     * 4.
     */
    public static void removeMeBookmark(Context context,
                                        ChatValue chatValue,
                                        final OnMeBookmarkActionListener onMeBookmarkActionListener) {
        if (context == null || chatValue == null) {
            return;
        }

        Map<String, String> params = new HashMap<>();

        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("chat_id", chatValue.getId());
        API.postMeBookmarkRemove(params, new LobiAPICallback<APIRes.Success>(context, false) {
            @Override
            public void onResponse(APIRes.Success success) {
                super.onResponse(success);
                if (!success.success) {
                    return;
                }

                ChatValue newChatValue = chatValue.toBuilder()
                        .bookmarksCount(chatValue.getBookmarksCount() - 1)
                        .isMeBookmarked(false)
                        .build();

                if (onMeBookmarkActionListener != null) {
                    onMeBookmarkActionListener.onCompletedBookmarkAction(newChatValue, false);
                }

                AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.DETACH, AnalyticsUtil.GALabel.USERBOOKMARK, chatValue.getId());
            }
        });
    }

    /**
     * A null context, a null or empty group uid, or a null chat returns at once. On success the
     * copy with the group bookmark flag set, the toast, the listener call and analytics all run on
     * the main looper in that order. On error the server message is shown as a toast.
     */
    public static void addGroupBookmarks(final Context context,
                                         final String groupUid,
                                         final ChatValue chatValue,
                                         final OnGroupBookmarkActionListener onGroupBookmarkActionListener) {
        if (context == null || TextUtils.isEmpty(groupUid) || chatValue == null) {
            return;
        }

        Map<String, String> params = new HashMap<>();

        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("uid", groupUid);
        params.put("chat_id", chatValue.getId());

        API.postGroupBookmarks(params, new LobiAPICallback<APIRes.Success>(context, false) {
            @Override
            public void onResponse(APIRes.Success success) {
                super.onResponse(success);
                if (!success.success) {
                    return;
                }

                final ChatValue newChatValue = chatValue.toBuilder()
                        .isGroupBookmarked(true)
                        .build();

                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.lobi_add_group_bookmark_success), Toast.LENGTH_SHORT).show();
                        if (onGroupBookmarkActionListener != null) {
                            onGroupBookmarkActionListener.onCompletedBookmarkAction(newChatValue, true);
                        }

                        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.COLLECTION, AnalyticsUtil.GALabel.GROUPBOOKMARK, chatValue.getId());
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                postToHandler(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Nothing is sent until the user confirms the dialog; cancelling does nothing. On success the
     * flag is cleared on a copy, and the toast, the listener and analytics run on the main looper.
     */
    public static void removeGroupBookmark(final Context context,
                                           final String groupUid,
                                           final ChatValue chatValue,
                                           final OnGroupBookmarkActionListener onGroupBookmarkActionListener) {
        if (context == null || TextUtils.isEmpty(groupUid) || chatValue == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.lobi_alert_remove_bookmark_chat)
                .setPositiveButton(R.string.lobi_remove_group_bookmark, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Map<String, String> params = new HashMap<>();

                        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
                        params.put("uid", groupUid);
                        params.put("chat_id", chatValue.getId());

                        API.postGroupBookmarkRemove(params, new API.DefaultAPICallback<APIRes.Success>(context) {

                            @Override
                            public void onResponse(APIRes.Success success) {
                                super.onResponse(success);
                                if (!success.success) {
                                    return;
                                }

                                final ChatValue newChatValue = chatValue.toBuilder()
                                        .isGroupBookmarked(false)
                                        .build();

                                new Handler(context.getMainLooper()).post(() -> {
                                    Toast.makeText(context, context.getString(R.string.lobi_remove_group_bookmark_success), Toast.LENGTH_SHORT).show();
                                    if (onGroupBookmarkActionListener != null) {
                                        onGroupBookmarkActionListener.onCompletedBookmarkAction(newChatValue, false);
                                    }

                                    AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.DETACH, AnalyticsUtil.GALabel.GROUPBOOKMARK, chatValue.getId());
                                });
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.lobi_cancel, (dialog, id) -> {});
        builder.show();
    }

    /**
     * The popup is shown at most once per stored account data. The flag is written right after
     * show() whatever the user taps. Its right button clears the navigation path down to "/" and
     * broadcasts a request to move to the group bookmark screen.
     */
    private static void showFirstNoticePopupBookmarkChat(Context context) {
        Boolean isShowed = AccountDatastore.getKKValue(
                "FIRST_NOTICE_POPUP",
                "BOOKMARK_CHAT_ADD_NOTICE_SHOWED", Boolean.valueOf(false));
        if (!isShowed) {
            new FirstNoticePopup.Builder(context)
                    .setThumbnail(R.drawable.lobi_img_popup_bookmark_chat)
                    .setDescription(R.string.lobi_bookmark_chat_my_bookmark_tutorial)
                    .setLeftButton(R.string.lobi_close, null)
                    .setRightButton(R.string.lobi_bookmark_chat_first_bookmark_tutorial_button,
                            view -> {
                                PathRouter.removePathsGreaterThan("/");
                                NakamapBroadcastManager.getInstance(context.getApplicationContext())
                                        .sendBroadcast(new Intent("com.melvodor.nakamap.activity.group.ACTION_MOVE_MYGROUP_BOOKMARK"));
                            }
                    )
                    .build()
                    .show();

            AccountDatastore.setKKValue(
                    "FIRST_NOTICE_POPUP",
                    "BOOKMARK_CHAT_ADD_NOTICE_SHOWED", true);
        }
    }

    /**
     * The unlike count is computed locally from the chat passed in. For example, 5 likes becomes 4
     * with liked set to false. Nothing is passed to the listener when the server reports failure.
     * Invalid arguments return before any request is made.
     */
    public static void startPostGroupChatUnlikeAPI(
            final Context context,
            final String groupUid,
            final ChatValue chatValue,
            final OnLikeActionListener onLikeActionListener) {
        if (context == null || TextUtils.isEmpty(groupUid) || chatValue == null) {
            return;
        }

        LobiAPICallback<APIRes.PostGroupChatUnlike> apiCallback =
                new LobiAPICallback<APIRes.PostGroupChatUnlike>(context, false) {
                    @Override
                    public void onResponse(APIRes.PostGroupChatUnlike result) {
                        super.onResponse(result);
                        if (!result.success) {
                            return;
                        }

                        int currentLikesCount = chatValue.getLikesCount();
                        int afterUnlikeChatCount = currentLikesCount - 1;
                        ChatValue newChatValue = chatValue.toBuilder()
                                .likesCount(afterUnlikeChatCount)
                                .liked(false)
                                .build();

                        if (onLikeActionListener != null) {
                            onLikeActionListener.onCompletedLikeAction(newChatValue, false);
                        }
                    }
                };

        Map<String, String> params = new HashMap<>();

        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("uid", groupUid);
        params.put("id", chatValue.getId());

        API.postGroupChatUnlike(params, apiCallback);
    }

    /**
     * Same flow as unlike, but the count goes up by one and liked becomes true. For example, 5
     * becomes 6. The request identifies the chat with the key "id", not "chat_id".
     */
    public static void startPostGroupChatLikeAPI(
            Context context,
            final String groupUid,
            final ChatValue chatValue,
            OnLikeActionListener onLikeActionListener) {
        if (context == null || TextUtils.isEmpty(groupUid) || chatValue == null) {
            return;
        }

        LobiAPICallback<APIRes.PostGroupChatLike> apiCallback =
                new LobiAPICallback<APIRes.PostGroupChatLike>(context, false) {
                    @Override
                    public void onResponse(APIRes.PostGroupChatLike result) {
                        super.onResponse(result);
                        if (!result.success) {
                            return;
                        }

                        int currentLikesCount = chatValue.getLikesCount();
                        int afterLikeChatCount = currentLikesCount + 1;
                        ChatValue newChatValue = chatValue.toBuilder()
                                .likesCount(afterLikeChatCount)
                                .liked(true)
                                .build();
                        if (onLikeActionListener != null) {
                            onLikeActionListener.onCompletedLikeAction(newChatValue, true);
                        }
                    }
                };

        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("uid", groupUid);
        params.put("id", chatValue.getId());

        API.postGroupChatLike(params, apiCallback);
    }

    /**
     * Adds one to the boo count and sets booed on a copy, for example 2 becomes 3, but only after
     * the server reports success.
     */
    public static void startPostGroupChatBooAPI(
            Context context,
            final String groupUid,
            final ChatValue chatValue,
            OnBooActionListener onBooActionListener) {
        if (context == null || TextUtils.isEmpty(groupUid) || chatValue == null) {
            return;
        }

        LobiAPICallback<APIRes.PostGroupChatBoo> apiCallback =
                new LobiAPICallback<APIRes.PostGroupChatBoo>(context, false) {
                    @Override
                    public void onResponse(APIRes.PostGroupChatBoo result) {
                        super.onResponse(result);
                        if (!result.success) {
                            return;
                        }

                        int currentBoosCount = chatValue.getBoosCount();
                        int afterBooChatCount = currentBoosCount + 1;
                        ChatValue newChatValue = chatValue.toBuilder()
                                .boosCount(afterBooChatCount)
                                .booed(true)
                                .build();

                        if (onBooActionListener != null) {
                            onBooActionListener.onCompletedBooAction(newChatValue, true);
                        }
                    }
                };

        Map<String, String> params = new HashMap<>();

        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("uid", groupUid);
        params.put("id", chatValue.getId());

        API.postGroupChatBoo(params, apiCallback);
    }

    /**
     * Takes one from the boo count and clears booed on a copy, for example 3 becomes 2, but only
     * after the server reports success.
     */
    public static void startPostGroupChatUnbooAPI(
            Context context,
            final String groupUid,
            final ChatValue chatValue,
            OnBooActionListener onBooActionListener) {
        if (context == null || TextUtils.isEmpty(groupUid) || chatValue == null) {
            return;
        }

        LobiAPICallback<APIRes.PostGroupChatUnboo> apiCallback =
                new LobiAPICallback<APIRes.PostGroupChatUnboo>(context, false) {
                    @Override
                    public void onResponse(APIRes.PostGroupChatUnboo result) {
                        super.onResponse(result);
                        if (!result.success) {
                            return;
                        }

                        int currentBoosCount = chatValue.getBoosCount();
                        int afterUnBooChatCount = currentBoosCount - 1;
                        ChatValue newChatValue = chatValue.toBuilder()
                                .boosCount(afterUnBooChatCount)
                                .booed(false)
                                .build();

                        if (onBooActionListener != null) {
                            onBooActionListener.onCompletedBooAction(newChatValue, false);
                        }
                    }
                };

        Map<String, String> params = new HashMap<>();

        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("uid", groupUid);
        params.put("id", chatValue.getId());

        API.postGroupChatUnboo(params, apiCallback);
    }

    /**
     * A null root view is ignored. The container is shown when completed is true and hidden
     * otherwise, and the root view must contain that container id.
     */
    public static void setProgressVisibility(View v, boolean completed) {
        if (v == null) {
            return;
        }

        View progressContainer = v.findViewById(R.id.lobi_chat_loading_progress_container);

        progressContainer.setVisibility(completed ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a confirmation dialog first. A confirmed delete is refused with a toast while a live
     * stream is running for this same chat. The listener runs only after the server reports
     * success.
     */
    public static void deleteChat(
            final Context context,
            final String groupUid,
            final ChatValue chat,
            final OnDeleteChatActionListener listener) {
        if (context == null || TextUtils.isEmpty(groupUid) || chat == null) {
            return;
        }

        ConfirmDialogFragment
                .build(context)
                .setId(ConfirmDialogFragment.DIALOG_ID_CONFIRM_DELETE_CHAT)
                .setMessage(R.string.lobi_delete_this_chat)
                .setPositive(R.string.lobi_delete)
                .setNegative(R.string.lobi_cancel)
                .setListener(new ConfirmDialogFragment.OnClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which, Bundle args) {
                        if (LiveStreamService.isRunning(context) &&
                                TextUtils.equals(LiveStreamService.Companion.getChatId(), chat.getId())) {
                            Toast.makeText(context, R.string.lobi_cannot_operate_while_live, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        UserValue me = AccountDatastore.getCurrentUser();
                        Map<String, String> params = new HashMap<String, String>();
                        APIUtil.setUserToken(params, me);
                        params.put("uid", groupUid);
                        params.put("id", chat.getId());
                        API.postGroupChatRemove(params, new LobiAPICallback<APIRes.PostGroupChatRemove>(context, false) {
                            @Override
                            public void onResponse(APIRes.PostGroupChatRemove result) {
                                super.onResponse(result);
                                if (!result.success) {
                                    return;
                                }

                                if (listener != null) {
                                    listener.onCompletedDeleteAction(chat);
                                }
                            }
                        });
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which, Bundle args) {
                    }

                    @Override
                    public void onNeutralClick(DialogInterface dialog, int which, Bundle args) {
                    }
                })
                .showOnce();
    }

    /**
     * Same confirmation and live stream guard as deleteChat, but it uses the leader removal
     * endpoint. The dialog message includes the author's name, so the chat must carry a user.
     * Returns at once on a null context, chat or group.
     */
    public static void deleteChatByLeader(
            final Context context,
            final UserValue user,
            final ChatValue chatValue,
            final GroupValue groupValue,
            final OnDeleteChatActionListener listener) {
        if (context == null || chatValue == null || groupValue == null) {
            return;
        }

        ConfirmDialogFragment
                .build(context)
                .setId(ConfirmDialogFragment.DIALOG_ID_CONFIRM_DELETE_CHAT)
                .setMessage(context.getString(R.string.lobi_delete_chat_by_leader_confirm, chatValue.getUser().getName()))
                .setPositive(R.string.lobi_delete)
                .setNegative(R.string.lobi_cancel)
                .setListener(new ConfirmDialogFragment.OnClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which, Bundle args) {
                        if (LiveStreamService.isRunning(context) &&
                                TextUtils.equals(LiveStreamService.Companion.getChatId(), chatValue.getId())) {
                            Toast.makeText(context, R.string.lobi_cannot_operate_while_live, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        API.postGroupChatLeaderRemove(PostGroupChatLeaderRemoveParamsBuilder
                                .of(user, groupValue.getUid(), chatValue.getId())
                                .build(), new LobiAPICallback<APIRes.Success>(context) {
                            @Override
                            public void onResponse(APIRes.Success success) {
                                super.onResponse(success);
                                if (success.success) {
                                    if (listener != null) {
                                        listener.onCompleteDeleteByLeaderAction(chatValue);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which, Bundle args) {
                    }

                    @Override
                    public void onNeutralClick(DialogInterface dialog, int which, Bundle args) {
                    }
                })
                .showOnce();
    }

    /**
     * Returns a new list without chats deleted by their author or by a leader, keeping the
     * original order. The input list is not changed, and it must not be null.
     */
    public static List<ChatValue> createExtractChats(List<ChatValue> chats) {
        List<ChatValue> extractChats = new ArrayList<>();

        for (ChatValue chat : chats) {
            if (!isUserOrLeaderDeletedChat(chat)) {
                extractChats.add(chat);
            }
        }

        return extractChats;
    }
    /**
     * group archive は除外
     */
    public static List<ChatValue> removeArchivedGroupChat(List<ChatValue> chats) {
        // Builds a new list that keeps only chats whose group is not archived. The input list is
        // left unchanged.
        List<ChatValue> extractChats = new ArrayList<>();
        for (ChatValue chat : chats) {
            if (!chat.isGroupIsArchived()) {
                extractChats.add(chat);
            }
        }

        return extractChats;
    }

    /**
     *
     * @param query 誘導元の種別
     * @return プレミアム会員誘導レイアウト
     */
    public static View createLeadPremiumView(Context context, String query) {
        // Inflates the footer with no parent, so the view is not attached to any layout. Only the
        // query "search_chat_all_limit" is supported; any other value, including null, throws
        // IllegalArgumentException.
        View view = LayoutInflater.from(context).inflate(R.layout.lobi_chat_loading_footer, null);
        String description;
        if ("search_chat_all_limit".equals(query)) {
            description = context.getString(R.string.lobi_lead_premium_dialog_for_limit_search);
        } else {
            throw new IllegalArgumentException(String.format("'query=%s' is illegal argument.", query));
        }

        ((TextView)view.findViewById(R.id.lobi_chat_lead_premium_description)).setText(description);
        // The premium button opens the premium web page with the same query, so the page knows
        // where the user came from. The login button opens the login screen as a modal.
        view.findViewById(R.id.lobi_chat_lead_premium_button).setOnClickListener(
                v -> BaseWebViewActivity.startPremiumWebView(context, query));
        view.findViewById(R.id.lobi_chat_lead_login_button).setOnClickListener(
                v -> LoginActivity.startLoginActivityModal());

        return view;
    }

    /**
     *
     * @param footer フッター
     * @param visibility 表示
     * @return visibilityの値
     */
    public static boolean setLeadPremiumVisibility(View footer, boolean visibility) {
        // When the lead is disabled this returns false and changes no views, whatever was asked.
        // Otherwise it returns the requested visibility, even when footer is null.
        if (!AppStateFacade.isShowLeadPremium(0)) return false;
        int visbility = visibility ? View.VISIBLE : View.GONE;
        if (footer != null) {
            footer.findViewById(R.id.lobi_chat_lead_premium_container).setVisibility(visbility);
            // Showing the lead always shows the premium button and hides the login button. Hiding
            // affects only the container.
            if (visibility) {
                footer.findViewById(R.id.lobi_chat_lead_premium_button).setVisibility(View.VISIBLE);
                footer.findViewById(R.id.lobi_chat_lead_login_button).setVisibility(View.GONE);
            }
        }
        return visibility;
    }

    /**
     * Joins each asset as "uid:type" with commas and no trailing comma. For example, two assets
     * give "A:x,B:y". An empty list gives an empty string.
     */
    public static String combineAssets(List<AssetValue> assets) {
        StringBuilder sb = new StringBuilder();
        Iterator<AssetValue> it = assets.iterator();

        while (it.hasNext()) {
            AssetValue asset = it.next();

            sb.append(createPostAsset(asset));

            if (it.hasNext()) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    private static String createPostAsset(AssetValue asset) {
        return String.format("%s:%s", asset.getUid(), asset.getType());
    }

    /**
     * Shows a dialog with a title, a message and a single close button, with no listener attached.
     */
    public static void showArchivedAlertDialog(FragmentActivity activity) {
        ConfirmDialogFragment
                .build(activity)
                .setTitle(R.string.lobi_archive_alert_limit_confirm_title)
                .setMessage(R.string.lobi_archive_alert_limit_confirm_message)
                .setPositive(R.string.lobi_close)
                .show();
    }

    /**
     * True when the chat matches either the user-deleted or the leader-deleted type.
     */
    public static boolean isUserOrLeaderDeletedChat(ChatValue chatValue) {
        return ChatType.USER_DELETED.isMatch(chatValue) ||
                ChatType.LEADER_DELETED.isMatch(chatValue);
    }
}
