/*
 * Screen for writing a new group chat post or changing the text of an existing one. The static
 * starters pack the mode, group uid, chat, preset text, image path and stamp count into a Bundle,
 * which goes either to PathRouter or into an Intent; onCreate reads the extras back, reloads the
 * group detail from TransactionDatastore, checks them and wires the views. A tap on the post
 * button goes through OnPostChatListener: selected gallery pictures take postChatWithImage,
 * otherwise postNewChat or postEditChat sends a parameter map to the API with an OnPostGroupChat
 * subclass as callback. mSharedImageFile, mHasThumbImage and the SelectionManager selection are
 * shared by the image setup, the focus handler, canPostChatMessage and the post paths, and
 * together they decide whether the post button is enabled. The screen ends through finishWithOk or
 * finishWithCanceled, which set RESULT_OK or RESULT_CANCELED for a caller that used
 * startActivityForResult.
 */
package com.melvodor.nakamap.activity.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.AccountRepository;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.tracking.TrackingApiHelperKt;
import com.melvodor.libnakamap.type.ChatType;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.utils.GroupValueUtils;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.stamp.StampActivity;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.EditStampButton;
import com.melvodor.nakamap.components.InputCountDownTextView;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.UIEditText;
import com.melvodor.nakamap.components.review.SuggestReviewManager;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.pref.GeneralPrefManager;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.ChatEditUtils;
import com.melvodor.nakamap.utils.GalleryUtil;
import com.melvodor.nakamap.utils.KeyboardUtil;
import com.melvodor.nakamap.utils.PictureUtil;
import com.melvodor.nakamap.utils.SelectionManager;
import com.melvodor.nakamap.utils.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * チャット投稿
 */
public class ChatEditActivity extends PathRoutedActivity {

    /**
     * Route paths handed to PathRouter under the "path" key; create mode and edit mode are routed
     * to different paths.
     */
    public static final String PATH_CHAT_EDIT_MODE_CREATE = "/chat/edit";
    public static final String PATH_CHAT_EDIT_MODE_EDIT = "/edit";
    /**
     * Mode values stored under EXTRA_CHAT_EDIT_MODE. onCreate falls back to CREATE when the extra
     * is absent, and the Intent-based starters never set it.
     */
    private static final int CHAT_EDIT_MODE_CREATE = 0;
    private static final int CHAT_EDIT_MODE_EDIT = 1;

    /**
     * Request code for the album or document picker opened from the picture button;
     * onActivityResult handles it only together with RESULT_OK.
     */
    private static final int REQUEST_CODE_OPEN_DOCUMENT = 1;

    /** GroupDetailValue */
    public static final String EXTRA_GROUP_UID = "EXTRA_GROUP_UID";
    /**
     * Holds a Serializable ChatValue. It is required in edit mode, and onCreate cancels the screen
     * without it.
     */
    public static final String EXTRA_CHAT_VALUE = "EXTRA_CHAT_VALUE";
    /**
     * The mere presence of this key makes mHasThumbImage true and keeps the stamp button off in
     * create mode, so callers leave it out when there is no image.
     */
    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";
    public static final String EXTRAS_PRESET_CHAT_TEXT = "EXTRAS_PRESET_CHAT_TEXT";
    public static final String EXTRA_CHAT_EDIT_MODE = "EXTRA_CHAT_EDIT_MODE";
    public static final String EXTRAS_STAMP_COUNT = "EXTRAS_STAMP_COUNT";
    public static final String EXTRAS_START_FROM_GROUP_LIST_SELECTION = "EXTRAS_START_FROM_GROUP_LIST_SELECTION";
    public static final String EXTRAS_USER_UID = "EXTRAS_USER_UID";
    private UIEditText mMessageEditText;
    private Button mPostChatButton;
    private TextView mPhotoCount;
    /**
     * Text first placed in the editor, or "" when none was passed; the text listener compares
     * edits against it.
     */
    private String mPresetChatText;
    /**
     * Local file prepared from a passed image path in create mode. When it is set, postNewChat
     * sends it as "image" and onWindowFocusChanged stops reading the gallery selection.
     */
    private File mSharedImageFile;
    /**
     * True whenever an image path extra exists, even if preparing the file failed, and
     * canPostChatMessage counts it as an image.
     */
    private boolean mHasThumbImage;
    private int mChatEditMode;
    private ChatEditPictureButton mPictButton;
    private ChatEditShoutButton mShoutButton;
    /**
     * Toast text shown after a successful API post; only startChatEditActivityForResult supplies
     * it.
     */
    private String mOnPostSuccessMessage;
    private static final String EXTRA_ON_POST_SUCCESS_MESSAGE = "EXTRA_ON_POST_SUCCESS_MESSAGE";
    /**
     * Guards hideShoutTutorial, so the fade-out runs once for each time the tutorial is shown.
     */
    private boolean mIsShowingShoutTutorial;
    private View mShoutTutorialAreaView;

    /**
     * Listener for the discard-changes dialog from goBackAction: OK closes the screen as
     * cancelled, while neutral and negative keep the user editing.
     */
    private final ConfirmDialogFragment.OnClickListener mDialogOnClickListener = new ConfirmDialogFragment.OnClickListener() {

        @Override
        public void onPositiveClick(DialogInterface dialog, int id, Bundle extra) {
            finishWithCanceled();
        }

        @Override
        public void onNeutralClick(DialogInterface dialog, int id, Bundle extra) {
            // do nothing
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int id, Bundle extra) {
            // do nothing
        }
    };

    /**
     * Starts create mode with no existing chat and no image.
     */
    public static void startChatEditActivity(
            GroupValue group,
            String presetText,
            int stampCount
    ) {
        startChatEditActivity(CHAT_EDIT_MODE_CREATE, group, null, presetText, null, stampCount);
    }

    /**
     * Starts edit mode. The URL of the first asset, if there is one, becomes the image path shown
     * as a fixed thumbnail. The stamp count is 0, and edit mode never shows the stamp button.
     */
    public static void startChatEditActivity(
            GroupValue group,
            ChatValue chatValue
    ) {
        String imagePath;
        if (chatValue.getAssets() != null && !chatValue.getAssets().isEmpty()) {
            imagePath = chatValue.getAssets().get(0).getUrl();
        } else {
            imagePath = null;
        }

        startChatEditActivity(
                CHAT_EDIT_MODE_EDIT,
                group,
                chatValue,
                chatValue.getMessage(),
                imagePath,
                0
        );
    }

    /**
     * Common builder for both routed starters. Only the group uid travels, so onCreate can find
     * the group only if TransactionDatastore already holds its detail; otherwise the screen
     * cancels itself.
     */
    private static void startChatEditActivity(
            @ChatEditMode int chatEditMode,
            GroupValue group,
            ChatValue chatValue,
            String presetText,
            String imagePath,
            int stampCount
    ) {
        Bundle args = new Bundle();
        switch (chatEditMode) {
            case CHAT_EDIT_MODE_CREATE:
                args.putString("path", PATH_CHAT_EDIT_MODE_CREATE);
                break;
            case CHAT_EDIT_MODE_EDIT:
                args.putString("path", PATH_CHAT_EDIT_MODE_EDIT);
                break;
        }
        args.putInt(EXTRA_CHAT_EDIT_MODE, chatEditMode);
        args.putString(EXTRA_GROUP_UID, group.getUid());
        args.putSerializable(EXTRA_CHAT_VALUE, chatValue);
        args.putInt(EXTRAS_STAMP_COUNT, stampCount);
        args.putString(EXTRAS_PRESET_CHAT_TEXT, presetText);

        // An empty path is left out because onCreate and initAttachedImage test for the key, not
        // its content.
        if (!TextUtils.isEmpty(imagePath)) {
            args.putString(EXTRA_IMAGE_PATH, imagePath);
        }

        PathRouter.startPath(args);
    }

    /**
     * グループリスト選択画面からチャット投稿画面を開く
     */
    public static void startChatEditFromGroupListSelection(
            Activity activity,
            String userUid,
            GroupDetailValue group,
            String text) {

        // The group-list flag makes onCreate skip the stamp button and makes
        // startChatActivityAfterPost open the chat screen after posting. The preset text is put
        // even when null.
        Bundle extras = new Bundle();
        extras.putString(EXTRAS_USER_UID, userUid);
        extras.putString(EXTRAS_PRESET_CHAT_TEXT, text);
        extras.putString(EXTRA_GROUP_UID, group.getUid());
        extras.putBoolean(EXTRAS_START_FROM_GROUP_LIST_SELECTION, true);
        final Intent intent = new Intent(activity, ChatEditActivity.class);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

    public static void startChatEditActivityForResult(
            Activity activity, int requestCode,
            String userUid,
            GroupDetailValue group,
            String text,
            String imagePath,
            String onPostSuccessMessage
    ) {

        // Result-returning starter: the caller gets RESULT_OK after a successful post or
        // RESULT_CANCELED on back or bad arguments. Empty text, image path and success message are
        // left out of the extras.
        Bundle extras = new Bundle();
        extras.putString(EXTRAS_USER_UID, userUid);
        // onCreate reads EXTRA_GROUP_UID back and looks the group detail up in
        // TransactionDatastore.
        GroupValueUtils.saveGroupAndPutBundleGroupUid(extras, EXTRA_GROUP_UID, group);

        if (!TextUtils.isEmpty(text)) {
            extras.putString(EXTRAS_PRESET_CHAT_TEXT, text);
        }

        if (!TextUtils.isEmpty(imagePath)) {
            extras.putString(EXTRA_IMAGE_PATH, imagePath);
        }

        if (!TextUtils.isEmpty(onPostSuccessMessage)) {
            extras.putString(EXTRA_ON_POST_SUCCESS_MESSAGE, onPostSuccessMessage);
        }

        final Intent intent = new Intent(activity, ChatEditActivity.class);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isGameBackButtonEnable = false;

        final Intent intent = getIntent();

        {
            // Done before any lookup or post on this screen, so the account given by the caller is
            // current when the post listener later reads AccountDatastore.getCurrentUser.
            if (intent.hasExtra(ChatEditActivity.EXTRAS_USER_UID)) {
                AccountRepository.switchUserTo(intent.getStringExtra(ChatEditActivity.EXTRAS_USER_UID));
            }
        }

        mChatEditMode = intent.getIntExtra(EXTRA_CHAT_EDIT_MODE, CHAT_EDIT_MODE_CREATE);
        final ChatValue chatValue = (ChatValue) intent.getSerializableExtra(EXTRA_CHAT_VALUE);
        final GroupDetailValue groupDetailValue = TransactionDatastore.getGroupDetail(intent.getStringExtra(EXTRA_GROUP_UID));

        // 引数チェック
        boolean argumentsAreVaild = true;
        {
            // A missing group detail in either mode, or a missing chat in edit mode, cancels the
            // screen. It returns before setContentView, so no view field is assigned.
            if (groupDetailValue == null) {
                DebugAssert.failOrLog("Required group detail value.");
                argumentsAreVaild = false;
            } else if (mChatEditMode == CHAT_EDIT_MODE_EDIT && chatValue == null) {
                DebugAssert.failOrLog("Required group detail value and chat value.");
                argumentsAreVaild = false;
            }
        }

        if (!argumentsAreVaild) {
            finishWithCanceled();
            return;
        }

        setContentView(R.layout.lobi_chat_chat_edit_activity);
        {
            if (mChatEditMode == CHAT_EDIT_MODE_CREATE) {
                setActionBarTitle(R.string.lobi_chat_new_post_title);
            } else if (mChatEditMode == CHAT_EDIT_MODE_EDIT) {
                setActionBarTitle(R.string.lobi_chat_edit_title);
            }
        }

        mMessageEditText = findViewById(R.id.lobi_chat_edit);

        mPostChatButton = findViewById(R.id.lobi_chat_edit_post);
        // The listener captures the mode, group and chat at this point, and every later post uses
        // them.
        mPostChatButton.setOnClickListener(new OnPostChatListener(mChatEditMode, groupDetailValue, chatValue));

        {
            if (mChatEditMode == CHAT_EDIT_MODE_CREATE) {
                mPostChatButton.setText(R.string.lobi_send);
            } else if (mChatEditMode == CHAT_EDIT_MODE_EDIT) {
                mPostChatButton.setText(R.string.lobi_save);
            }
        }

        // 画像指定もグループリスト選択経由でもない新規投稿の場合のみスタンプボタンを設定する
        if (mChatEditMode == CHAT_EDIT_MODE_CREATE
                && !intent.hasExtra(EXTRA_IMAGE_PATH)
                && !intent.getBooleanExtra(EXTRAS_START_FROM_GROUP_LIST_SELECTION, false)) {
            // Only whether stampCount is above zero reaches the button.
            setStampButton(groupDetailValue, intent.getIntExtra(EXTRAS_STAMP_COUNT, 0));
        }

        mShoutButton = findViewById(R.id.lobi_chat_edit_shout);
        mShoutTutorialAreaView = findViewById(R.id.chat_edit_activity_shout_tutorial_area);
        // Shouting is offered only for new posts in groups whose permission allows it. Otherwise
        // the button is hidden and toggle(false) is called on it, and postNewChat and
        // postChatWithImage read its state through isShout.
        if (mChatEditMode == CHAT_EDIT_MODE_CREATE && groupDetailValue.getPermission().shout) {
            updateShoutButtonStatus();
            mShoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 公開グループでは状態のみ切り替え
                    // 非公開グループでは切り替えて保存
                    if (groupDetailValue.isPublic()) {
                        mShoutButton.toggleOnly();
                    } else {
                        mShoutButton.toggleAndSave();
                    }
                }
            });
            // The shown flag is saved as soon as the tutorial starts, so it appears only the first
            // time this check passes, even if it is never dismissed.
            if (!GeneralPrefManager.isShowedShoutTutorial(this)) {
                mShoutTutorialAreaView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideShoutTutorial();
                    }
                });
                showShoutTutorial();
                GeneralPrefManager.setIsShowedShoutTutorial(this, true);
            }
        } else {
            mShoutButton.setVisibility(View.GONE);
            mShoutButton.toggle(false);
        }

        // 画像投稿関連
        initAttachedImage(mChatEditMode);

        // テキスト入力
        final InputCountDownTextView tvCounter = findViewById(R.id.lobi_chat_edit_counter);
        // Same 1000 limit that canPostChatMessage enforces before enabling posting.
        tvCounter.setMaxLength(1000);

        // The text listener is attached only further down, so the button state for the preset text
        // is computed here by hand.
        if (intent.hasExtra(EXTRAS_PRESET_CHAT_TEXT)) {
            mPresetChatText = intent.getStringExtra(EXTRAS_PRESET_CHAT_TEXT);
            mMessageEditText.setPresetText(mPresetChatText);
            updateSendButton();
        } else {
            mPresetChatText = "";
        }

        mMessageEditText.setOnTextChangedListener(new UIEditText.OnTextChangedListener() {

            // Becomes true on the first text that differs from the preset. For example, with
            // preset "hi", typing "hi!" hides the tutorial once, and later changes skip that step.
            boolean isUpdatedText = false;

            @Override
            public void onTextChanged(CharSequence text) {
                tvCounter.updateInputCountDown(text);
                updateSendButton();
                if (!isUpdatedText && !TextUtils.equals(text, mPresetChatText)) {
                    isUpdatedText = true;
                    hideShoutTutorial();
                }
            }
        });

        // 投稿完了後に表示するメッセージ
        mOnPostSuccessMessage = intent.getStringExtra(EXTRA_ON_POST_SUCCESS_MESSAGE);
    }

    /**
     * Sets up the picture button and photo counter for the mode: in create mode a passed image is
     * turned into a local file, or else the gallery picker is offered; in edit mode any existing
     * image is shown but cannot be changed.
     */
    private void initAttachedImage(@ChatEditMode int chatEditMode) {

        Bundle extras = getIntent().getExtras();
        mPhotoCount = findViewById(R.id.lobi_chat_edit_photo_counter);
        mPictButton = findViewById(R.id.lobi_chat_edit_picture);

        String imagePath = extras.getString(EXTRA_IMAGE_PATH);
        mHasThumbImage = imagePath != null;

        if (chatEditMode == CHAT_EDIT_MODE_CREATE) {
            if (mHasThumbImage) {
                // The callback gets the prepared File, or null on failure. Null only shows a toast
                // and leaves mSharedImageFile null, while mHasThumbImage stays true.
                Uri imageUri = Uri.parse(imagePath);
                try {
                    //noinspection ConstantConditions
                    PictureUtil.onActivityResultPictureTakenHelper(
                            this, null, imageUri,
                            new PictureUtil.ImageFileCreateCallback() {
                                @Override
                                public void onFinish(File file) {
                                    // Error check
                                    if (file == null) {
                                        Toast.makeText(
                                                ChatEditActivity.this,
                                                getString(R.string.lobi_sorry), Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        mPictButton.setImageUri(Uri.fromFile(file));
                                        mPictButton.showThumbnail();
                                        mSharedImageFile = file;
                                        // The counter is made visible but blank for a single
                                        // attached image.
                                        mPhotoCount.setText("");
                                        mPhotoCount.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                } catch (SecurityException e) {
                    Crashlytics.logException(e);
                    // A SecurityException while reading the shared URI closes the screen as
                    // cancelled after logging it to Crashlytics.
                    finishWithCanceled();
                }

            } else {
                // Without a passed image, the button opens the album or document picker. The
                // result goes to onActivityResult, and onWindowFocusChanged then shows it.
                mPictButton.setOnClickListener(
                        v -> GalleryUtil.startAlbumOrDocumentApp(this, REQUEST_CODE_OPEN_DOCUMENT));
            }
        } else if (chatEditMode == CHAT_EDIT_MODE_EDIT) {
            // In edit mode the image gets a thumbnail and an explanatory label but no click
            // listener, and postEditChat sends only the message.
            if (mHasThumbImage) {
                mPictButton.setImageUri(Uri.parse(imagePath));
                mPictButton.showThumbnail();
                mPhotoCount.setText(R.string.lobi_disable_edit_image_for_chat_label);
                mPhotoCount.setVisibility(View.VISIBLE);
            } else {
                mPictButton.setVisibility(View.GONE);
                mPhotoCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the new-post request. The type is SHOUT or NORMAL depending on the shout button, and
     * a prepared shared image goes along as its absolute file path. OnPostNewChat handles the
     * reply.
     */
    protected void postNewChat(final GroupDetailValue groupDetailValue, UserValue userValue,
                               String text) {
        final String uid = groupDetailValue.getUid();
        final String token = userValue.getToken();
        final boolean isShout = mShoutButton.isShout();
        final String type = isShout ? ChatType.SHOUT.value : ChatType.NORMAL.value;

        Map<String, String> params = new HashMap<>();
        {
            params.put("token", token);
            params.put("uid", uid);
            params.put("type", type);
            params.put("message", text);

            if (mSharedImageFile != null) {
                params.put("image", mSharedImageFile.getAbsolutePath());
            }
        }

        API.postGroupChat(params, new OnPostNewChat(this, groupDetailValue, mPostChatButton));
    }

    /**
     * Builds the edit request. Its keys differ from a new post: "group_uid" and "id" name the
     * group and the chat, and only "message" carries content.
     */
    protected void postEditChat(GroupDetailValue value, ChatValue oldChat, UserValue me,
                                final String text) {
        final String uid = value.getUid();
        final String token = me.getToken();
        final String chatId = oldChat.getId();
        Map<String, String> params = new HashMap<>();
        {
            params.put("token", token);
            params.put("group_uid", uid);
            params.put("id", chatId);
            params.put("message", text);
        }

        API.postGroupChatEdit(
                params,
                new OnPostEditChat(this, value, oldChat, mPostChatButton));
    }

    /**
     * Click handler of the post button. It picks the multi-picture path, the edit path or the
     * new-post path, then disables the button and records an analytics event.
     */
    private class OnPostChatListener implements View.OnClickListener {

        private final GroupDetailValue mGroupDetailValue;
        private ChatValue mChatValue; // not final
        private boolean isEdit = false;

        OnPostChatListener(
                @ChatEditMode int chatEditMode,
                GroupDetailValue groupDetailValue,
                ChatValue chatValue
        ) {
            isEdit = chatEditMode == CHAT_EDIT_MODE_EDIT;
            mGroupDetailValue = groupDetailValue;
            mChatValue = chatValue;
            // A copy of the chat, stamped with the group's uid and name, is kept. OnPostEditChat
            // later opens the chat screen with it.
            if (mChatValue != null) {
                mChatValue = mChatValue.toBuilder()
                        .groupUid(mGroupDetailValue.getUid())
                        .groupName(mGroupDetailValue.getName())
                        .build();
            }
        }

        @Override
        public void onClick(View v) {
            // 未参加のグループには新規投稿しない
            if (!mGroupDetailValue.isJoined() && !isEdit) {
                return;
            }
            final String text = mMessageEditText.getText().toString();

            final int countSelectedPictures = ChatEditUtils.getCountSelectedPictures();
            // With pictures selected in the gallery, the post goes through postChatWithImage even
            // when text is present.
            if (countSelectedPictures > 0) { // Multi-picture with atatched Chat
                ChatEditActivity.this.postChatWithImage(mGroupDetailValue, text);
                // Called at once, before the size check answers, so in the group-list flow the
                // chat screen can open before the post is sent.
                ChatEditActivity.this.startChatActivityAfterPost();
            } else {
                final UserValue user = AccountDatastore.getCurrentUser();
                if (isEdit) {
                    ChatEditActivity.this.postEditChat(mGroupDetailValue, mChatValue, user, text);
                } else {
                    ChatEditActivity.this.postNewChat(mGroupDetailValue, user, text);
                }
            }
            // Disabled after dispatch so a second tap cannot post twice; onPostError enables it
            // again for the API paths.
            v.setEnabled(false);

            // Counts as an image post when gallery pictures are selected or a shared file was
            // prepared.
            final boolean isImage = countSelectedPictures > 0 || mSharedImageFile != null;
            sendAnalyticsPostEvent(isImage);
        }
    }

    /**
     * 写真付きチャットの投稿
     * ファイルサイズを確認してから投稿し、Activityを閉じる
     */
    private void postChatWithImage(
            final GroupDetailValue groupDetailValue, final String text
    ) {
        // A copy of the selection is taken, so the URLs checked and the images posted stay the
        // same list even if the shared selection changes meanwhile.
        final List<GalleryUtil.ImageData> selection = SelectionManager.getManager().takeSelectionCopy();
        final List<String> imageUrls = new ArrayList<>(selection.size());
        for (GalleryUtil.ImageData data : selection) {
            imageUrls.add(data.getUrl());
        }

        ChatEditUtils.checkUploadFileSize(this, imageUrls,
                new ChatEditUtils.CheckFileSizeCallback() {
                    @Override
                    public void onSizeCheckFinish(boolean isMaximumFileSize) {
                        // When the callback reports false, nothing is posted and the screen stays
                        // open.
                        if (!isMaximumFileSize) {
                            return;
                        }
                        final ChatEditActivity activity = ChatEditActivity.this;
                        // The multi-picture post is handed to ChatEditUtils, and the screen
                        // finishes with OK without waiting for a server reply.
                        ChatEditUtils.postMultiples(
                                activity,
                                groupDetailValue,
                                text,
                                null,
                                mShoutButton.isShout(),
                                selection
                        );

                        KeyboardUtil.hideSoftKeyboard(ChatEditActivity.this, mMessageEditText);
                        ChatEditActivity.this.finishWithOk();

                        // For non-public groups a positive action is recorded for the review
                        // prompt, as OnPostNewChat does.
                        if (!groupDetailValue.isPublic()) {
                            final SuggestReviewManager manager = SuggestReviewManager.getInstance(getApplicationContext());
                            manager.setDonePositiveAction(true);
                        }
                    }
                }
        );
    }

    /**
     * Keeps the post button enabled exactly when canPostChatMessage allows a post; the text
     * listener, onCreate and onWindowFocusChanged call it.
     */
    protected void updateSendButton() {
        if (canPostChatMessage()) {
            mPostChatButton.setEnabled(true);
        } else {
            mPostChatButton.setEnabled(false);
        }
    }

    /**
     * チャットを投稿可能かどうかを返す。投稿可能であれば, true.
     */
    public boolean canPostChatMessage() {

        // Three conditions must all hold. There must be text or an image, so "" with no picture is
        // false. The length by TextUtil.length must be at most 1000, so 1001 fails. In edit mode
        // the text must differ from the preset, so saving unchanged text is blocked.
        final String text = mMessageEditText.getText().toString();
        final String presetText = mMessageEditText.getPresetText();
        final boolean hasImage = ChatEditUtils.getCountSelectedPictures() > 0 || mHasThumbImage;
        return (!TextUtils.isEmpty(text) || hasImage)
                && 1000 >= TextUtil.length(text)
                && !(mChatEditMode == CHAT_EDIT_MODE_EDIT && TextUtils.equals(text, presetText));
    }

    @Override
    protected void onResume() {
        // Runs again on every resume so the shout button reflects its current stored state.
        super.onResume();

        // 画面を表示するたびに大声ボタンの状態を更新する
        updateShoutButtonStatus();
    }


    // 上方向矢印ボタン処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like the back key, including the discard confirmation.
            case android.R.id.home:
                goBackAction();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        // Shows the up arrow, which onOptionsItemSelected routes to goBackAction.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * チャット投稿後、グループリスト選択画面から来た場合はチャット画面を開く.
     */
    private void startChatActivityAfterPost() {
        // Looks the group up again by the uid in the intent. If it is missing, or the screen was
        // not opened from group list selection, nothing happens.
        final Intent intent = getIntent();
        // グループリスト画面から来てない場合はIntentを投げない
        final boolean fromGroupListSelection = intent.getBooleanExtra(EXTRAS_START_FROM_GROUP_LIST_SELECTION, false);
        final GroupDetailValue group = TransactionDatastore.getGroupDetail(intent.getStringExtra(EXTRA_GROUP_UID));

        if (group == null) {
            return;
        }

        if (fromGroupListSelection) {
            final Bundle args = new Bundle();
            // Opens the group's chat through PathRouter under "/chat", without a transition
            // animation.
            args.putString("path", "/chat");
            args.putString("EXTRAS_GROUP_UID", group.getUid());
            PathRouter.startPath(args, Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
    }

    /**
     * The stamp button is optional in the layout, and nothing is wired when it is absent. A tap
     * opens stamp editing for this group.
     */
    protected void setStampButton(
            final GroupDetailValue groupDetailValue,
            int stampCount
    ) {
        EditStampButton stampButton = findViewById(R.id.lobi_chat_edit_start_stamp);
        if (stampButton == null) {
            return;
        }

        stampButton.setOnClickEditStampButtonListener(new EditStampButton.OnClickEditStampButtonListener() {

            @Override
            public void onClickEditStampButton() {
                StampActivity.startStampEdit(groupDetailValue);
            }
        }, stampCount > 0);
    }

    @Override
    protected void exitAction() {
        super.exitAction();

        // The picture selection lives in the manager from SelectionManager.getManager, not in this
        // activity, so it is cleared on exit and does not carry into the next compose screen.
        SelectionManager.getManager().deleteSelection();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs whenever the window gains or loses focus, including on return from the picker, so
        // the selection is read again here. In edit mode or with a prepared shared file the
        // gallery selection is ignored.
        super.onWindowFocusChanged(hasFocus);

        // Check Edit mode
        if (mChatEditMode == CHAT_EDIT_MODE_EDIT || mSharedImageFile != null) {
            // No selection of pictures
        } else {
            // Selection of pictures
            ChatEditUtils.setSelectedPicture(getApplicationContext(), mPictButton);
            final int nSelection = SelectionManager.getManager().getSelectionSize();
            String countText = getString(R.string.lobi_chat_number_photos, nSelection);
            // The counter appears only for several photos: with 3 selected it shows the formatted
            // count for 3, and with 0 or 1 it is blank.
            if (nSelection > 1) {
                mPhotoCount.setText(countText);
            } else {
                mPhotoCount.setText("");
            }
            updateSendButton();
        }
    }

    @Override
    public void onBackPressed() {
        goBackAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result is stored into the selection; any other result goes to
        // the superclass.
        if (requestCode == REQUEST_CODE_OPEN_DOCUMENT && resultCode == RESULT_OK) {
            GalleryUtil.setSelectionWithActivityResult(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Base callback for both API posts. It hides the keyboard when the request starts, shows the
     * optional success toast on reply, and enables the post button again on error so the user can
     * retry.
     */
    private class OnPostGroupChat<T> extends LobiAPICallback<T> {

        protected final ChatEditActivity mActivity;
        protected final GroupDetailValue mGroupDetailValue;
        protected final View mPostButton;

        public OnPostGroupChat(
                ChatEditActivity activity,
                GroupDetailValue groupDetailValue,
                View postButton
        ) {
            super(activity);
            this.mActivity = activity;
            this.mGroupDetailValue = groupDetailValue;
            this.mPostButton = postButton;
        }

        @Override
        public void onRequest() {
            super.onRequest();

            postToHandler(new Runnable() {

                @Override
                public void run() {
                    EditText editText = (EditText) mActivity.findViewById(R.id.lobi_chat_edit);
                    KeyboardUtil.hideSoftKeyboard(mActivity, editText);
                }
            });
        }

        @Override
        public void onResponse(T chatPost) {
            super.onResponse(chatPost);

            // 画像なしチャット投稿に対するトースト
            if (!TextUtils.isEmpty(mOnPostSuccessMessage)) {
                // 投稿完了のトーストを表示
                postToHandler(() -> Toast.makeText(getContext(),
                        mOnPostSuccessMessage,
                        Toast.LENGTH_SHORT).show());
            }
        }

        @Override
        protected void onPostError() {
            super.onPostError();

            postToHandler(new Runnable() {

                @Override
                public void run() {
                    if (mPostButton != null) {
                        mPostButton.setEnabled(true);
                    }
                }
            });
        }
    }

    private final class OnPostNewChat extends OnPostGroupChat<APIRes.PostGroupChat> {

        public OnPostNewChat(
                ChatEditActivity activity,
                GroupDetailValue groupDetailValue,
                View postButton
        ) {
            super(activity, groupDetailValue, postButton);
        }

        @Override
        public void onResponse(APIRes.PostGroupChat chatPost) {
            super.onResponse(chatPost);

            // On success, in this order: open the chat if the screen came from group list
            // selection, mark the review action for non-public groups, send the tracking call,
            // then finish with OK.
            postToHandler(new Runnable() {

                @Override
                public void run() {
                    ChatEditActivity.this.startChatActivityAfterPost();

                    if (!mGroupDetailValue.isPublic()) {
                        final SuggestReviewManager manager = SuggestReviewManager.getInstance(mActivity.getApplicationContext());
                        manager.setDonePositiveAction(true);
                    }

                    TrackingApiHelperKt.tryPostChatPostedTrackingAdId(mGroupDetailValue);
                    ChatEditActivity.this.finishWithOk();
                }
            });
        }
    }

    /**
     * Callback for text edits. It reopens the chat screen for a top-level chat, or finishes with
     * OK when the edited chat is a reply.
     */
    private final class OnPostEditChat extends OnPostGroupChat<APIRes.Success> {

        private final ChatValue mChatValue;

        public OnPostEditChat(
                ChatEditActivity activity,
                GroupDetailValue groupDetailValue,
                ChatValue chatValue,
                View postButton
        ) {
            super(activity, groupDetailValue, postButton);
            mChatValue = chatValue;
        }

        @Override
        public void onResponse(APIRes.Success success) {
            super.onResponse(success);

            postToHandler(new Runnable() {

                @Override
                public void run() {
                    // 返信でないチャットの場合はチャット画面を開き直す
                    if (TextUtils.isEmpty(mChatValue.getReplyTo())) {
                        // This branch does not call finishWithOk.
                        ChatActivity.startChat(mActivity, AccountDatastore.getCurrentUser(), mChatValue, true);
                    } else {
                        ChatEditActivity.this.finishWithOk();
                    }
                }
            });
        }
    }

    /**
     * Looks the shout button up if it is not assigned yet, then refreshes it; onCreate and
     * onResume call this.
     */
    private void updateShoutButtonStatus() {
        if (mShoutButton == null) {
            mShoutButton = findViewById(R.id.lobi_chat_edit_shout);
        }
        mShoutButton.refresh();
    }

    /**
     * Sends a COMMUNICATION event labelled IMAGE or TEXT.
     */
    private void sendAnalyticsPostEvent(boolean isImage) {
        final AnalyticsUtil.GALabel label = isImage ? AnalyticsUtil.GALabel.IMAGE : AnalyticsUtil.GALabel.TEXT;
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.COMMUNICATION, label);
    }

    /**
     * Fades the tutorial overlay in. The view becomes visible when the animation starts, and the
     * animation is detached at the end so the view keeps no finished animation.
     */
    private void showShoutTutorial() {
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mShoutTutorialAreaView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mShoutTutorialAreaView.setAnimation(null);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mShoutTutorialAreaView.startAnimation(anim);
        mIsShowingShoutTutorial = true;
    }

    /**
     * Fades the overlay out and hides it at the end. It does nothing unless the tutorial is
     * showing, so repeated taps or text changes are safe to call.
     */
    private void hideShoutTutorial() {
        if (mIsShowingShoutTutorial) {
            final Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mShoutTutorialAreaView.setVisibility(View.GONE);
                    mShoutTutorialAreaView.setAnimation(null);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mShoutTutorialAreaView.startAnimation(anim);
            mIsShowingShoutTutorial = false;
        }
    }

    private void goBackAction() {
        // Closes without asking only when the text is within the limit and the post button is
        // disabled, for example empty text and no picture, or after a post has started. Text over
        // the limit, or anything postable, first asks before discarding.
        if (!mMessageEditText.isOverMaxLength() && !mPostChatButton.isEnabled()) {
            finishWithCanceled();
        } else {
            ConfirmDialogFragment.build(this)
                    .setId(ConfirmDialogFragment.DIALOG_ID_DEFAULT)
                    .setCancelable(true)
                    .setMessage(R.string.lobi_discard_change)
                    .setPositive(R.string.lobi_ok)
                    .setNegative(R.string.lobi_cancel)
                    .setListener(mDialogOnClickListener)
                    .showOnce();
        }
    }

    /**
     * RESULT_OK tells a caller that used startChatEditActivityForResult the post was handed off.
     */
    private void finishWithOk() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Used for back without changes, discard confirmation, bad arguments and a refused image URI.
     */
    private void finishWithCanceled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Marker annotation on the mode parameters; it declares no members.
     */
    public @interface ChatEditMode {
    }
}
