/*
 * Runs the settings screen for one chat group. It covers the name, description, icon, wallpaper,
 * voice chat and member-edit switches, join approval and tags. Two SettingValue snapshots drive
 * it: mSavedSetting holds what the server last confirmed, and mDisplayedSetting holds what the
 * widgets show. The text, switch and tag listeners write into mDisplayedSetting and call
 * refreshOptionsMenu, and onPrepareOptionsMenu enables the check mark only when the snapshots
 * differ, a name is present and nothing is posting. onCreate builds both snapshots from the cached
 * group, then loadGroupValueFromServer rebuilds them from a fresh server copy. The check mark runs
 * postChanges, which sends one request per changed part; each success updates the datastore and
 * copies the sent value into mSavedSetting.
 */
package com.melvodor.nakamap.activity.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.flexbox.FlexboxLayout;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.builder.GetGroupV2ParamsBuilder;
import com.melvodor.libnakamap.utils.GroupValueUtils;
import com.melvodor.libnakamap.value.GroupPermissionValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.gallery.ImagePreviewActivity;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.LobiSwitchCompat;
import com.melvodor.nakamap.components.SelectPictureMenuDialog;
import com.melvodor.nakamap.components.UIEditText;
import com.melvodor.nakamap.components.group.TagEditorDialogFragment;
import com.melvodor.nakamap.components.helper.CropImageHelper;
import com.melvodor.nakamap.components.helper.SwitchCompatHelper;
import com.melvodor.nakamap.model.group.TagEditorRepository;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.utils.EmoticonUtil;
import com.melvodor.nakamap.utils.ImageIntentManager;
import com.melvodor.nakamap.utils.PictureUtil;
import com.melvodor.nakamap.utils.TextUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ChatGroupSettingsActivity extends PathRoutedActivity implements SelectPictureMenuDialog.SelectPictureMenuDialogListener {

    public static final String PATH_GROUP_SETTINGS_FROM_CHAT = "/chat/settings";

    public static final String PATH_GROUP_SETTINGS_FROM_INFO = "/chat/info/settings";

    /**
     * Intent extra key carrying the group uid. onCreate finishes at once when the extras are
     * missing or lack this key.
     */
    public static final String EXTRAS_GROUP_UID = "EXTRAS_GROUP_UID";

    /**
     * Value of mPhotoType while the icon is being picked. In onActivityResult it selects the
     * square crop and the icon slot of mDisplayedSetting.
     */
    private static final int PHOTO_TYPE_GROUP_ICON = 1;

    /**
     * Value of mPhotoType while the wallpaper is being picked. It selects the free-style crop and
     * the wallpaper slot of mDisplayedSetting.
     */
    private static final int PHOTO_TYPE_WALLPAPER = 2;

    /**
     * Receives the picker choices that onSelectAction forwards. Its REQUEST_TAKE_PHOTO and
     * REQUEST_SELECT_PHOTO codes come back through onActivityResult.
     */
    private final ImageIntentManager mImageIntentManager = new ImageIntentManager(this);

    /**
     * Uid sent with every request. It is first read from the extra, then overwritten with the uid
     * taken from the cached group's info.
     */
    private String mGroupUid;

    /**
     * Holds the tag check states. Its LiveData renders the tag chips and feeds mDisplayedSetting,
     * and postTags sends the tags through it.
     */
    private ChatGroupSettingsViewModel mViewModel;

    private UIEditText mGroupNameEditText;

    private UIEditText mGroupMemoEditText;

    private FlexboxLayout mTagContainer;

    private View mGroupIconArea;

    private LobiSwitchCompat mEnableVoiceChatSwitch;

    private LobiSwitchCompat mMemberRestrictionSwitch;

    private ImageLoaderView mGroupIconImageView;

    private View mEnableVoiceChatArea;

    private View mMemberRestrictionArea;

    private View mApprovalArea;

    private View mWallpaperArea;

    private View mWallpaperIconArea;

    private ImageLoaderView mWallpaperIcon;

    private TextView mGroupMemoAuthorityLabel;

    private TextView mWallpaperAuthorityLabel;

    private LobiSwitchCompat mApprovalSwitch;

    /**
     * Its token goes into each request, and the leader and sub-leader checks in setCanUpdateInfo
     * compare against it.
     */
    private UserValue mCurrentUserValue;

    /**
     * Working copy edited by the widgets. Comparing it with mSavedSetting decides the check-mark
     * state, which posts postChanges sends, and whether leaving needs a discard prompt.
     */
    private SettingValue mDisplayedSetting;

    /**
     * Last values known to be on the server. A server load replaces it wholesale, and each
     * successful post patches only the field that post sent.
     */
    private SettingValue mSavedSetting;

    /**
     * Kept so that a second tap on the icon or wallpaper row is ignored while one picker dialog is
     * still showing.
     */
    private SelectPictureMenuDialog mSelectPictureMenuDialog;

    /**
     * Which image the current pick-and-crop flow is for. A tap on the icon or wallpaper row sets
     * it before the dialog opens, and onActivityResult reads it when the camera, gallery and crop
     * results return.
     */
    @PhotoType
    private int mPhotoType;

    private TextView mGroupIconLabel;

    private TextView mEnableVoiceChatLabel;

    private TextView mMemberRestrictionLabel;

    private TextView mWallpaperLabel;

    /**
     * Closes the screen when there is no uid extra or no cached group. Otherwise it wires the
     * widgets to write into mDisplayedSetting, fills them from mSavedSetting, applies the group
     * permissions, and then requests a fresh copy from the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewModel = ViewModelProviders.of(this).get(ChatGroupSettingsViewModel.class);

        setContentView(R.layout.lobi_chat_group_settings_activity);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Both checks matter: a missing Bundle and a Bundle without the key each end the screen
        // before any field is read.
        if (extras == null || !intent.hasExtra(EXTRAS_GROUP_UID)) {
            finish();
            return;
        }

        mGroupUid = extras.getString(EXTRAS_GROUP_UID);
        // Uses the locally cached group; if the datastore has none for this uid, the screen closes
        // instead of showing empty settings.
        GroupValue group = TransactionDatastore.getGroup(mGroupUid);
        if (group == null) {
            finish();
            return;
        }

        mCurrentUserValue = AccountDatastore.getCurrentUser();
        mGroupUid = GroupValueUtils.getGroupUid(group.getInfo());

        // The working copy starts as a clone, so the two snapshots compare equal and the check
        // mark starts disabled.
        mSavedSetting = new SettingValue(group.getInfo());
        mDisplayedSetting = mSavedSetting.clone();

        mGroupNameEditText = findViewById(R.id.chat_group_settings_group_name);
        // Each text change stores the raw text into the working copy only; mSavedSetting stays
        // untouched until a post succeeds.
        mGroupNameEditText.setOnTextChangedListener(e -> {
            mDisplayedSetting.setGroupName(mGroupNameEditText.getText().toString());
            refreshOptionsMenu();
        });
        mGroupIconArea = findViewById(R.id.chat_group_settings_group_icon_area);
        mGroupIconArea.setOnClickListener(v -> {
            // Ignores the tap while a picker from either row is still on screen, so only one flow
            // can set mPhotoType at a time.
            if (mSelectPictureMenuDialog != null && mSelectPictureMenuDialog.isShowing()) {
                return;
            }

            // mPhotoType must be set before the dialog opens, because onActivityResult chooses the
            // crop type and the target slot from it alone.
            mPhotoType = PHOTO_TYPE_GROUP_ICON;
            mSelectPictureMenuDialog = SelectPictureMenuDialog.newInstance(
                    "GROUP_ICON",
                    R.string.lobi_update_icon, false, false, 0);
            mSelectPictureMenuDialog.show(getSupportFragmentManager(),
                    SelectPictureMenuDialog.class.getCanonicalName());
        });
        mGroupIconImageView = findViewById(R.id.chat_group_settings_group_icon);
        // Previews the server icon through its raw URL when one is set, otherwise the picked local
        // file. With neither, the tap does nothing. The setters keep at most one of the two
        // non-null.
        mGroupIconImageView.setOnClickListener(v -> {
            String originalUrl = null;
            if (mDisplayedSetting.getGroupIcon() != null) {
                originalUrl = ImageLoaderView.getRawUrl(mDisplayedSetting.getGroupIcon());
            } else if (mDisplayedSetting.getGroupIconLocalFile() != null) {
                originalUrl = mDisplayedSetting.getGroupIconLocalFile().getPath();
            }

            if (originalUrl != null) {
                ImagePreviewActivity.startActivity(v.getContext(), originalUrl);
            }
        });
        mGroupIconLabel = findViewById(R.id.chat_group_settings_group_icon_label);
        mEnableVoiceChatArea = findViewById(R.id.chat_group_settings_enable_voice_chat_area);
        mEnableVoiceChatLabel = findViewById(R.id.chat_group_settings_enable_voice_chat_label);
        mEnableVoiceChatSwitch = findViewById(R.id.chat_group_settings_enable_voice_chat_switch);
        mEnableVoiceChatSwitch.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (b, checked) -> {
            mDisplayedSetting.setEnableVoiceChat(checked);
            refreshOptionsMenu();
        });
        SwitchCompatHelper.linkClickEvent(mEnableVoiceChatArea, mEnableVoiceChatSwitch);
        mMemberRestrictionArea = findViewById(R.id.chat_group_settings_member_restriction_area);
        mMemberRestrictionLabel = findViewById(R.id.chat_group_settings_member_restriction_label);
        mMemberRestrictionSwitch = findViewById(R.id.chag_group_settings_member_restriction_switch);
        // Besides updating the working copy, this listener refreshes the authority labels at once,
        // since their visibility follows this switch.
        mMemberRestrictionSwitch.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (b, checked) -> {
            mDisplayedSetting.setMemberRestriction(checked);
            setAuthorityLabel(mDisplayedSetting);
            refreshOptionsMenu();
        });
        SwitchCompatHelper.linkClickEvent(mMemberRestrictionArea, mMemberRestrictionSwitch);

        mApprovalArea = findViewById(R.id.chat_group_settings_approval_area);
        mApprovalSwitch = findViewById(R.id.chat_group_settings_approval_switch);
        mApprovalSwitch.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (b, checked) -> {
            mDisplayedSetting.setApproval(checked);
            refreshOptionsMenu();
        });
        SwitchCompatHelper.linkClickEvent(mApprovalArea, mApprovalSwitch);

        mGroupMemoAuthorityLabel = findViewById(R.id.chat_group_settings_group_memo_authority_label);
        mGroupMemoEditText = findViewById(R.id.chat_group_settings_group_memo);
        mGroupMemoEditText.setOnTextChangedListener(e -> {
            mDisplayedSetting.setGroupDescription(mGroupMemoEditText.getText().toString());
            refreshOptionsMenu();
        });
        mTagContainer = findViewById(R.id.chat_group_settings_tag_container);
        mTagContainer.setOnClickListener(v -> TagEditorDialogFragment.showDialog(this));
        // Rebuilds the tag chips each time the view model publishes. For example, states [a
        // checked, b unchecked] produce a single chip "a" and tags [a]. With no checked tag, one
        // chip with the add-tag text is shown so the container still has something to tap.
        mViewModel.getTagStates().observe(this, tags -> {
            mTagContainer.removeAllViews();

            List<String> checkedTags = new ArrayList<>();
            if (tags != null) {
                for (TagEditorRepository.TagState tagState : tags) {
                    if (tagState.isChecked()) {
                        checkedTags.add(tagState.getTag());
                    }
                }
            }

            if (checkedTags.size() == 0) {
                TextView tagView = (TextView) getLayoutInflater().inflate(R.layout.lobi_tag_item, mTagContainer, false);
                tagView.setText(R.string.lobi_group_tag_add);
                mTagContainer.addView(tagView);
            } else {
                for (String tag : checkedTags) {
                    TextView tagView = (TextView) getLayoutInflater().inflate(R.layout.lobi_tag_item, mTagContainer, false);
                    tagView.setText(tag);
                    mTagContainer.addView(tagView);
                }
            }

            // A new list is stored on every update. postChanges compares tag lists by content, so
            // an update that repeats the same tags does not count as a change.
            mDisplayedSetting.setTags(checkedTags);
            refreshOptionsMenu();
        });
        mWallpaperArea = findViewById(R.id.chat_group_settings_wallpaper_area);
        mWallpaperArea.setOnClickListener(v -> {
            if (mSelectPictureMenuDialog != null && mSelectPictureMenuDialog.isShowing()) {
                return;
            }

            mPhotoType = PHOTO_TYPE_WALLPAPER;
            // Besides the restore-defaults label, this passes whether a wallpaper URL is set. If
            // the user picks the detach item, it comes back through onSelectAction.
            mSelectPictureMenuDialog = SelectPictureMenuDialog.newInstance(
                    "GROUP_WALLPAPER",
                    R.string.lobi_update_wallpaper, false, !TextUtils.isEmpty(mDisplayedSetting.getGroupWallpaper()), R.string.lobi_restore_defaults);
            mSelectPictureMenuDialog.show(getSupportFragmentManager(),
                    SelectPictureMenuDialog.class.getCanonicalName());
        });
        mWallpaperAuthorityLabel = findViewById(R.id.chat_group_settings_wallpaper_authority_label);
        mWallpaperIconArea = findViewById(R.id.chat_group_settings_wallpaper_icon_area);
        mWallpaperIcon = findViewById(R.id.chat_group_settings_wallpaper_icon);
        // Unlike the icon preview, the wallpaper URL is previewed as it is, without
        // ImageLoaderView.getRawUrl. A local file is used only when no URL is set.
        mWallpaperIcon.setOnClickListener(v -> {
            String originalUrl = null;
            if (mDisplayedSetting.getGroupWallpaper() != null) {
                originalUrl = mDisplayedSetting.getGroupWallpaper();
            } else if (mDisplayedSetting.getGroupWallpaperLocalFile() != null) {
                originalUrl = mDisplayedSetting.getGroupWallpaperLocalFile().getPath();
            }

            if (originalUrl != null) {
                ImagePreviewActivity.startActivity(v.getContext(), originalUrl);
            }
        });
        mWallpaperLabel = findViewById(R.id.chat_group_settings_wallpaper_label);

        // Fills the widgets from the cached copy first, so the screen is usable before the server
        // answers; loadGroupValueFromServer later overwrites both snapshots and refills them.
        setGroupInfo(mSavedSetting);
        setCanUpdateInfo(group);

        loadGroupValueFromServer();
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same discard check as the up arrow.
        finishWithConfirmDiscardChange();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(R.string.lobi_group_settings);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home and leads to the
        // discard check.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem checkItem = menu.findItem(R.id.check_mark);
        if (checkItem != null) {
            // 設定情報に変更がある
            boolean hasChanged = !mDisplayedSetting.equals(mSavedSetting);
            // グループ名が1文字以上入力されている
            boolean hasGroupName = TextUtil.length(mDisplayedSetting.getGroupName()) > 0;

            // Example: with an unchanged form, hasChanged is false. After clearing the name,
            // hasGroupName is false. While any request runs, isPostingChange blocks a second
            // submit. The icon switches to the disabled drawable to match the enabled state.
            boolean enabled = hasChanged && hasGroupName && !isPostingChange();
            checkItem.setEnabled(enabled);
            checkItem.setIcon(enabled ? R.drawable.icn_navi_action : R.drawable.icn_navi_action_disable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finishWithConfirmDiscardChange();
                return true;

            case R.id.check_mark:
                // The check mark is the only way to send edits; postChanges also refuses to run
                // while an earlier submit is still running.
                postChanges();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSelectAction(int menuId, String mode) {
        // The detach item clears both the wallpaper URL and the local file in the working copy,
        // hides the preview, and counts as a change. Any other item goes to ImageIntentManager.
        if (menuId == R.id.lobi_select_picture_menu_detach_photo) {
            mDisplayedSetting.setGroupWallpaper(null);
            setGroupWallpaper(mDisplayedSetting);
            refreshOptionsMenu();

        } else {
            mImageIntentManager.onSelectMenu(menuId, mode);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two rounds pass through here. First the camera or gallery result is turned into a file
        // and sent to UCrop. Then the UCrop result stores the cropped file in the slot that
        // mPhotoType names.
        switch(resultCode) {
            case RESULT_OK:
                // A null URI or path leaves the settings unchanged. Otherwise the file goes into
                // the chosen slot, which also nulls that slot's URL, so postChanges sees a
                // difference and uploads the file.
                if (requestCode == UCrop.REQUEST_CROP) {
                    Uri croppedUri = CropImageHelper.getCropImage(data);
                    String filepath = croppedUri != null ? croppedUri.getPath() : null;

                    File proposedFile = null;
                    if (filepath != null) {
                        proposedFile = new File(filepath);
                    }

                    if (proposedFile != null) {
                        if (mPhotoType == PHOTO_TYPE_GROUP_ICON) {
                            mDisplayedSetting.setGroupIconLocalFile(proposedFile);
                            setGroupIcon(mDisplayedSetting);

                        } else if (mPhotoType == PHOTO_TYPE_WALLPAPER) {
                            mDisplayedSetting.setGroupWallpaperLocalFile(proposedFile);
                            setGroupWallpaper(mDisplayedSetting);
                        }
                        refreshOptionsMenu();
                    }
                } else {
                    // Shared by both picker paths once the source image exists as a file: the icon
                    // gets a square crop and the wallpaper a free-style crop. An unknown photo
                    // type is only logged, and no crop starts.
                    PictureUtil.ImageFileCreateCallback callback = f -> {
                        if (mPhotoType == PHOTO_TYPE_GROUP_ICON) {
                            CropImageHelper.startCropActivity(this, Uri.fromFile(f), CropImageHelper.CropType.SQUARE);

                        } else if (mPhotoType == PHOTO_TYPE_WALLPAPER) {
                            CropImageHelper.startCropActivity(this, Uri.fromFile(f), CropImageHelper.CropType.FREESTYLE);

                        } else {
                            Timber.e(new NakamapException.Error("PhotoType is unknown"));

                        }
                    };

                    // A RESULT_OK with a request code other than the crop, take-photo or
                    // select-photo codes is ignored.
                    if (requestCode == ImageIntentManager.REQUEST_TAKE_PHOTO) {
                        PictureUtil.onActivityResultPictureTakenHelper(this, data,
                                ImageIntentManager.retreivePictureOutputPath(),
                                callback);
                    } else if (requestCode == ImageIntentManager.REQUEST_SELECT_PHOTO) {
                        PictureUtil.onActivityResultPictureSelectedHelper(this,
                                data,
                                callback);
                    }
                }
                break;

            case UCrop.RESULT_ERROR:
                // A crop failure is only logged, and the form keeps its previous values.
                final Throwable cropError = UCrop.getError(data);
                Timber.e(cropError);
                break;

            case RESULT_CANCELED:
                break;

            // Every result other than OK, a cancel or a UCrop error lands here and shows the
            // apology toast.
            default:
                Toast.makeText(this, getString(R.string.lobi_sorry), Toast.LENGTH_SHORT).show();
                break;

        }
    }

    /**
     * Requests the group without chat or members, but with member restrictions and tags, which
     * SettingValue and setCanUpdateInfo read. A response without a group leaves the cached values
     * in place. On success both snapshots are rebuilt and the widgets refilled, so edits made
     * before the answer arrived are replaced by the server values.
     */
    private void loadGroupValueFromServer() {
        API.getGroupV2(GetGroupV2ParamsBuilder.of(mGroupUid, mCurrentUserValue)
                .excludeChat()
                .excludeMember()
                .includeRestrictionsForMember()
                .includeTags()
                .build(), new LobiAPICallback<APIRes.GetGroupV2>(null) {
            @Override
            public void onResponse(APIRes.GetGroupV2 response) {
                if (response.group == null) {
                    return;
                }

                GroupValue group = response.group;
                postToHandler(() -> {
                    // DataStore を更新しない
                    mSavedSetting = new SettingValue(group.getInfo());
                    mDisplayedSetting = mSavedSetting.clone();
                    setGroupInfo(mSavedSetting);
                    setCanUpdateInfo(group);
                });
            }
        });
    }

    /**
     * Pushes every field of a snapshot into its widget. Tags go through the view model, whose
     * observer then renders the chips and writes the checked tags back into mDisplayedSetting.
     */
    private void setGroupInfo(SettingValue info) {
        setGroupName(info);
        setGroupIcon(info);
        setEnableVoiceChat(info);
        setMemberRestriction(info);
        setGroupDescription(info);
        setGroupWallpaper(info);
        setAuthorityLabel(info);
        mViewModel.addCheckedTags(info.getTags());
        setApproval(info);
    }

    private void setGroupName(SettingValue info) {
        mGroupNameEditText.setText(EmoticonUtil.getEmoticonSpannedText(this, info.getGroupName()));
    }

    /**
     * A URL is loaded at the large icon size from resources; otherwise the local file, possibly
     * null, is passed to loadImage.
     */
    private void setGroupIcon(SettingValue info) {
        if (info.getGroupIcon() != null) {
            mGroupIconImageView.loadImage(
                    info.getGroupIcon(),
                    getResources().getInteger(R.integer.lobi_icon_load_size_large));
        } else {
            mGroupIconImageView.loadImage(info.getGroupIconLocalFile());
        }
    }

    private void setEnableVoiceChat(SettingValue info) {
        mEnableVoiceChatSwitch.setCheckedWithoutCallback(info.isEnableVoiceChat());
    }

    private void setMemberRestriction(SettingValue info) {
        // Reads the field directly, which gives the same value as isMemberRestriction.
        mMemberRestrictionSwitch.setCheckedWithoutCallback(info.mMemberRestriction);
    }

    private void setGroupDescription(SettingValue info) {
        mGroupMemoEditText.setText(EmoticonUtil.getEmoticonSpannedText(this, info.getGroupDescription()));
    }

    /**
     * The preview row is hidden when there is neither a URL nor a local file, as after the detach
     * item. When both could apply, the URL is loaded in preference to the local file.
     */
    private void setGroupWallpaper(SettingValue info) {
        if (info.getGroupWallpaper() == null && info.getGroupWallpaperLocalFile() == null) {
            mWallpaperIconArea.setVisibility(View.GONE);
        } else {
            mWallpaperIconArea.setVisibility(View.VISIBLE);

            if (info.getGroupWallpaper() != null) {
                mWallpaperIcon.loadImage(info.getGroupWallpaper());
            } else {
                mWallpaperIcon.loadImage(info.getGroupWallpaperLocalFile());
            }
        }
    }

    /**
     * Both authority labels hide while the member-edit switch is on and show while it is off.
     */
    private void setAuthorityLabel(SettingValue info) {
        if (info.isMemberRestriction()) {
            mGroupMemoAuthorityLabel.setVisibility(View.GONE);
            mWallpaperAuthorityLabel.setVisibility(View.GONE);
        } else {
            mGroupMemoAuthorityLabel.setVisibility(View.VISIBLE);
            mWallpaperAuthorityLabel.setVisibility(View.VISIBLE);
        }
    }

    private void setApproval(SettingValue info) {
        mApprovalSwitch.setCheckedWithoutCallback(info.isApproval());
    }

    /**
     * Maps permissions onto the widgets. Name, icon, description and wallpaper each follow their
     * own flag from the group's permission object, and the member-edit row follows
     * canUpdateRestriction. Tags need leader or sub-leader, and join approval needs the leader.
     * Rows lose clickability and labels are disabled to show that a setting is locked.
     */
    private void setCanUpdateInfo(GroupValue group) {
        GroupValue.GroupInfoValue info = group.getInfo();
        GroupPermissionValue permission = info.getPermission();
        boolean canUpdateName = permission.canUpdateName;
        mGroupNameEditText.setEnabled(canUpdateName);

        boolean canUpdateIcon = permission.canUpdateIcon;
        // Only the row's click is gated here. The icon image keeps its own listener, so preview
        // stays available without update permission.
        mGroupIconArea.setClickable(canUpdateIcon);
        mGroupIconLabel.setEnabled(canUpdateIcon);

        // A public group has no voice chat row. Otherwise the row, label and switch follow the
        // same restriction permission as the member-edit row.
        if (info.isPublic()) {
            mEnableVoiceChatArea.setVisibility(View.GONE);
        } else {
            mEnableVoiceChatArea.setVisibility(View.VISIBLE);
            boolean canUpdateRestriction = info.getPermission().canUpdateRestriction;
            mEnableVoiceChatArea.setClickable(canUpdateRestriction);
            mEnableVoiceChatLabel.setEnabled(canUpdateRestriction);
            mEnableVoiceChatSwitch.setEnabled(canUpdateRestriction);
        }

        boolean canUpdateRestriction = info.getPermission().canUpdateRestriction;
        mMemberRestrictionArea.setClickable(canUpdateRestriction);
        mMemberRestrictionLabel.setEnabled(canUpdateRestriction);
        mMemberRestrictionSwitch.setEnabled(canUpdateRestriction);

        boolean canUpdateDescription = info.getPermission().canUpdateDescription;
        mGroupMemoEditText.setEnabled(canUpdateDescription);

        boolean canUpdateWallpaper = info.getPermission().isCanUpdateWallpaper();
        mWallpaperArea.setClickable(canUpdateWallpaper);
        mWallpaperLabel.setEnabled(canUpdateWallpaper);

        // Tag editing depends on the user's role in the group rather than on a flag in the
        // permission object.
        boolean canUpdateTags = group.isLeaderOrSubLeader(mCurrentUserValue);
        mTagContainer.setClickable(canUpdateTags);

        boolean isLeader = group.isLeader(mCurrentUserValue);
        mApprovalArea.setEnabled(isLeader);
        mApprovalSwitch.setEnabled(isLeader);
    }

    /**
     * Compares the snapshots part by part and starts one request for each changed part, so several
     * requests may run at once. Each request sets its own flag and clears it on success or on
     * error.
     */
    private void postChanges() {
        if (isPostingChange()) {
            return;
        }

        boolean hasNameChanged = !TextUtils.equals(mDisplayedSetting.getGroupName(), mSavedSetting.getGroupName());
        boolean hasDescriptionChanged = !TextUtils.equals(mDisplayedSetting.getGroupDescription(), mSavedSetting.getGroupDescription());
        // Name and description share one request, and an unchanged part is passed as null and left
        // out. For example, editing only the description sends uid, token and description, with no
        // name key.
        if (hasNameChanged || hasDescriptionChanged) {
            postGroupNameAndDescription(
                    hasNameChanged ? mDisplayedSetting.getGroupName() : null,
                    hasDescriptionChanged ? mDisplayedSetting.getGroupDescription() : null);
        }

        // In this code the displayed icon only diverges from the saved one after a local file is
        // picked, so that file is what gets uploaded.
        if (!mDisplayedSetting.equalGroupIcon(mSavedSetting)) {
            postGroupIcon(mDisplayedSetting.getGroupIconLocalFile());
        }

        if (mDisplayedSetting.isEnableVoiceChat() != mSavedSetting.isEnableVoiceChat()) {
            postEnableVoiceChat();
        }

        if (mDisplayedSetting.isMemberRestriction() != mSavedSetting.isMemberRestriction()) {
            postEnableMemberChangeSetting(mDisplayedSetting.isMemberRestriction());
        }

        // A wallpaper with neither URL nor file means the detach item was used, so a remove call
        // goes out. Otherwise the difference is a newly cropped local file, which is uploaded.
        if (!mDisplayedSetting.equalWallpaper(mSavedSetting)) {
            if (mDisplayedSetting.isWallpaperNull()) {
                postRemoveWallpaper();
            } else {
                postWallpaper(mDisplayedSetting.mGroupWallpaperLocalFile);
            }
        }

        // List.equals compares elements in order, so a reordered tag list also counts as a change.
        if (!mDisplayedSetting.getTags().equals(mSavedSetting.getTags())) {
            postTags();
        }

        if (mDisplayedSetting.isApproval() != mSavedSetting.isApproval()) {
            postGroupApproval();
        }

        // The post methods above set their flags before returning, so this redraw shows the check
        // mark disabled while the requests run.
        if (isPostingChange()) {
            refreshOptionsMenu();
        }
    }

    /**
     * グループ名および説明の更新
     *
     * @param groupName グループ名
     * @param groupDescription グループ説明
     */
    boolean mIsPostingGroupNameAndDescription = false;

    /**
     * Sends only the parts passed non-null. On success it stores the returned group detail in both
     * datastore entries, copies the server's name and description into mSavedSetting, and refills
     * both text fields from those values.
     */
    private void postGroupNameAndDescription(String groupName, String groupDescription) {
        mIsPostingGroupNameAndDescription = true;

        Map<String, String> params = new HashMap<>();
        params.put("token", mCurrentUserValue.getToken());
        params.put("uid", mGroupUid);
        if (groupName != null) {
            params.put("name", groupName);
        }

        if (groupDescription != null) {
            params.put("description", groupDescription);
        }

        API.postGroup(params, new LobiAPICallback<APIRes.PostGroup>(this, false) {
            @Override
            public void onResponse(APIRes.PostGroup response) {
                super.onResponse(response);

                mIsPostingGroupNameAndDescription = false;
                postToHandler(() -> {
                    // DataStoreの更新
                    GroupValueUtils.updateGroupDetailNameAndMemoOnDatastore(mGroupUid, response.groupDetail);
                    GroupValueUtils.updateGroupNameAndMemoOnDatastore(mGroupUid, response.groupDetail);

                    // SettingValue の更新
                    mSavedSetting.setGroupName(response.groupDetail.getName());
                    mSavedSetting.setGroupDescription(response.groupDetail.getDescription());

                    // 見た目の更新
                    setGroupName(mSavedSetting);
                    setGroupDescription(mSavedSetting);

                    refreshOptionsMenu();
                });
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> {
                    refreshOptionsMenu();
                    mIsPostingGroupNameAndDescription = false;
                });
            }
        });
    }

    /**
     * グループアイコンの更新
     *
     * @param groupIconFile アイコン画像ファイル
     */
    boolean mIsPostingGroupIcon = false;

    /**
     * Uploads the picked file by its absolute path under the icon key. On success the returned URL
     * goes into both snapshots. setGroupIcon also clears the local file, so the snapshots compare
     * equal again and the preview switches to the server image.
     */
    private void postGroupIcon(File groupIconFile) {
        mIsPostingGroupIcon = true;
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, mCurrentUserValue);
        params.put("uid", mGroupUid);
        params.put("icon", groupIconFile.getAbsolutePath());
        API.postGroupIcon(params, new LobiAPICallback<APIRes.PostGroupIcon>(this, false) {
            @Override
            public void onResponse(APIRes.PostGroupIcon response) {
                super.onResponse(response);
                mIsPostingGroupIcon = false;

                postToHandler(() -> {
                    // DataStoreの更新
                    GroupValueUtils.updateGroupIconOnDatastore(mGroupUid, response.groupDetail);

                    // SettingValue の更新
                    String iconUrl = response.groupDetail.getIcon();
                    mSavedSetting.setGroupIcon(iconUrl);
                    mDisplayedSetting.setGroupIcon(iconUrl);

                    // 見た目の更新
                    setGroupIcon(mDisplayedSetting);

                    refreshOptionsMenu();
                });
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> {
                    mIsPostingGroupIcon = false;
                    refreshOptionsMenu();
                });
            }
        });
    }

    /**
     * 通話可否の更新
     */
    boolean mIsPostingEnableVoiceChat = false;

    /**
     * On maps to "anyone" and off to "subleader" for voice posting. On success the cached group is
     * rebuilt with the new canPostChatVoice value and stored again, built from the displayed value
     * rather than from the response.
     */
    private void postEnableVoiceChat() {
        mIsPostingEnableVoiceChat = true;

        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, mCurrentUserValue);
        String chatVoice = mDisplayedSetting.isEnableVoiceChat() ? "anyone" : "subleader";
        params.put("group_uid", mGroupUid);
        params.put("can_post_chat_voice", chatVoice);
        API.postVoiceChatRestrictions(params, new LobiAPICallback<APIRes.Success>(this, false) {
            @Override
            public void onResponse(APIRes.Success response) {
                super.onResponse(response);
                mIsPostingEnableVoiceChat = false;

                postToHandler(() -> {
                    // DataStoreの更新
                    GroupValue group = TransactionDatastore.getGroup(mGroupUid);
                    GroupValue.GroupInfoValue groupInfoValue = GroupValueUtils.createInfoBuilder(group)
                            .canPostChatVoice(mDisplayedSetting.isEnableVoiceChat())
                            .build();
                    group = GroupValueUtils.createBuilder(group)
                            .info(groupInfoValue)
                            .build();
                    TransactionDatastore.setGroup(group);

                    // SettingValue の更新
                    mSavedSetting.setEnableVoiceChat(mDisplayedSetting.isEnableVoiceChat());

                    refreshOptionsMenu();
                });
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> {
                    mIsPostingEnableVoiceChat = false;
                    refreshOptionsMenu();
                });
            }
        });
    }

    /**
     * メンバーによる設定変更設定の更新
     */
    boolean mIsPostingUpdateRestriction = false;

    /**
     * One switch drives two permissions: true sends "anyone" for both description and wallpaper
     * updates, false sends "subleader" for both. This matches the constructor, which turns the
     * switch on when either permission is reported as updatable.
     */
    private void postEnableMemberChangeSetting(boolean enableMemberChangeSetting) {
        mIsPostingUpdateRestriction = true;

        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, mCurrentUserValue);
        String enableText = enableMemberChangeSetting ? "anyone" : "subleader";
        params.put("group_uid", mGroupUid);
        params.put("can_update_description", enableText);
        params.put("can_update_wallpaper", enableText);
        API.postGroupRestrictions(params, new LobiAPICallback<APIRes.Success>(this, false) {
            @Override
            public void onResponse(APIRes.Success response) {
                super.onResponse(response);
                mIsPostingUpdateRestriction = false;

                postToHandler(() -> {
                    // DataStoreの更新
                    GroupValueUtils.updateGroupRestrictionsOnDatastore(mGroupUid, mDisplayedSetting.mMemberRestriction);

                    // SettingValue の更新
                    mSavedSetting.setMemberRestriction(mDisplayedSetting.isMemberRestriction());

                    refreshOptionsMenu();
                });
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> {
                    mIsPostingUpdateRestriction = false;
                    refreshOptionsMenu();
                });
            }
        });
    }

    /**
     * 壁紙の更新
     */
    boolean mIsPostingWallpaper = false;

    /**
     * Uploads the cropped file by its absolute path. On success the returned URL replaces the
     * local file in both snapshots, so they compare equal and the preview loads the server copy.
     */
    private void postWallpaper(File wallpaperFile) {
        mIsPostingWallpaper = true;

        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, mCurrentUserValue);
        params.put("uid", mGroupUid);
        params.put("wallpaper", wallpaperFile.getAbsolutePath());
        API.postGroupWallpaper(params, new LobiAPICallback<APIRes.PostGroupWallpaper>(this, false) {
            @Override
            public void onResponse(APIRes.PostGroupWallpaper response) {
                super.onResponse(response);
                mIsPostingWallpaper = false;

                postToHandler(() -> {
                    final String wallpaper = response.url;

                    // DataStoreの更新
                    GroupValueUtils.updateGroupWallpaperOnDatastore(mGroupUid, wallpaper);

                    // SettingValue の更新
                    mDisplayedSetting.setGroupWallpaper(wallpaper);
                    mSavedSetting.setGroupWallpaper(wallpaper);

                    // 見た目の更新
                    setGroupWallpaper(mDisplayedSetting);

                    refreshOptionsMenu();
                });
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> {
                    mIsPostingWallpaper = false;
                    refreshOptionsMenu();
                });
            }
        });
    }

    /**
     * 壁紙の削除
     */
    private void postRemoveWallpaper() {
        // Shares mIsPostingWallpaper with postWallpaper; postChanges starts at most one of the two
        // per submit.
        mIsPostingWallpaper = true;

        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, mCurrentUserValue);
        params.put("uid", mGroupUid);
        API.postGroupWallpaperRemove(params, new LobiAPICallback<APIRes.PostGroupWallpaperRemove>(this, false) {
            @Override
            public void onResponse(APIRes.PostGroupWallpaperRemove response) {
                super.onResponse(response);
                mIsPostingWallpaper = false;

                postToHandler(() -> {
                    // DataStoreの更新
                    GroupValueUtils.removeGroupWallpaperOnDatastore(mGroupUid);

                    // SettingValueの更新
                    // mDisplayedSetting の壁紙はもともと `null` 状態
                    mSavedSetting.setGroupWallpaper(null);

                    refreshOptionsMenu();
                });
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> {
                    mIsPostingWallpaper = false;
                    refreshOptionsMenu();
                });
            }
        });
    }

    /**
     * タグの更新
     */

    boolean mIsPostingTags = false;

    /**
     * The tag payload is built by the view model from its own state. On success the displayed tag
     * list is written to the datastore and becomes the saved list, so both snapshots hold the same
     * list object.
     */
    private void postTags() {
        mIsPostingTags = true;

        mViewModel.postTags(mGroupUid, new LobiAPICallback<APIRes.PostGroupTags>(this, false) {
            @Override
            public void onResponse(APIRes.PostGroupTags response) {
                super.onResponse(response);

                mIsPostingTags = false;

                postToHandler(() -> {
                    // DataStoreの更新
                    List<String> tags = mDisplayedSetting.getTags();
                    GroupValueUtils.updateGroupTagsOnDatastore(mGroupUid, tags);

                    // SettingValue の更新
                    mSavedSetting.setTags(tags);

                    refreshOptionsMenu();
                });
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> {
                    mIsPostingTags = false;
                    refreshOptionsMenu();
                });
            }
        });
    }

    /**
     * 参加承認の更新
     */
    boolean mIsPostingApproval = false;

    /**
     * Sends "1" to turn join approval on and "0" to turn it off. The saved value comes from the
     * group in the response. When the response has no group, only the flag is cleared and
     * mSavedSetting keeps its old value.
     */
    private void postGroupApproval() {
        mIsPostingApproval = true;

        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, mCurrentUserValue);
        params.put("uid", mGroupUid);
        params.put("on", mDisplayedSetting.isApproval() ? "1" : "0");
        API.postGroupApproval(params, new LobiAPICallback<APIRes.PostGroupApproval>(this, false) {
            @Override
            public void onResponse(APIRes.PostGroupApproval response) {
                super.onResponse(response);
                mIsPostingApproval = false;

                if (response.getGroup() != null) {
                    boolean isApproval = response.getGroup().getInfo().isApproval();

                    postToHandler(() -> {
                        // DataStoreの更新
                        GroupValueUtils.updateGroupApprovalOnDatastore(mGroupUid, isApproval);

                        // SettingValue の更新
                        mSavedSetting.setApproval(isApproval);

                        refreshOptionsMenu();
                    });
                }
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> {
                    mIsPostingApproval = false;
                    refreshOptionsMenu();
                });
            }
        });
    }

    /**
     * True while any request started by postChanges is still outstanding. postChanges and
     * onPrepareOptionsMenu use it to block a second submit.
     */
    private boolean isPostingChange() {
        return mIsPostingGroupNameAndDescription
                || mIsPostingGroupIcon
                || mIsPostingEnableVoiceChat
                || mIsPostingUpdateRestriction
                || mIsPostingWallpaper
                || mIsPostingTags
                || mIsPostingApproval;
    }

    /**********************************************************************************************
     * SettingValue
     */

    private static class SettingValue implements Cloneable {
        /**
         * Snapshot of the editable settings. For the icon and for the wallpaper, a server URL and
         * a picked local file sit side by side, and the paired setters keep at most one of each
         * pair non-null.
         */
        String mGroupName; // グループ名
        String mGroupIcon; // グループアイコン
        @Nullable
        File mGroupIconLocalFile; // グループアイコン(ローカルファイル)
        boolean mEnableVoiceChat; // 通話可否
        boolean mMemberRestriction; // 設定変更承認
        String mGroupDescription; // グループ説明
        String mGroupWallpaper; // 壁紙
        @Nullable
        File mGroupWallpaperLocalFile; // 壁紙(ローカルファイル)
        List<String> mTags; // タグ
        boolean mIsApproval; // 参加承認

        public void setTags(List<String> tags) {
            mTags = tags;
        }

        /**
         * equals asks the other object's canEqual, so a subclass that overrides it can refuse
         * equality in both directions.
         */
        protected boolean canEqual(Object other) {
            return other instanceof SettingValue;
        }

        /**
         * Compares all ten fields, where a null field is equal only to another null. The check
         * mark and the discard prompt both rely on this, so a field left out here would let edits
         * to it go unnoticed.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SettingValue)) {
                return false;
            }
            SettingValue other = (SettingValue) o;
            if (!other.canEqual(this)) {
                return false;
            }
            Object this$mGroupName = getGroupName();
            Object other$mGroupName = other.getGroupName();
            if (this$mGroupName == null ? other$mGroupName != null : !this$mGroupName.equals(other$mGroupName)) {
                return false;
            }
            Object this$mGroupIcon = getGroupIcon();
            Object other$mGroupIcon = other.getGroupIcon();
            if (this$mGroupIcon == null ? other$mGroupIcon != null : !this$mGroupIcon.equals(other$mGroupIcon)) {
                return false;
            }
            if (isEnableVoiceChat() != other.isEnableVoiceChat()) {
                return false;
            }
            if (isMemberRestriction() != other.isMemberRestriction()) {
                return false;
            }
            Object this$mGroupDescription = getGroupDescription();
            Object other$mGroupDescription = other.getGroupDescription();
            if (this$mGroupDescription == null ? other$mGroupDescription != null : !this$mGroupDescription.equals(other$mGroupDescription)) {
                return false;
            }
           Object this$mGroupWallpaper = getGroupWallpaper();
            Object other$mGroupWallpaper = other.getGroupWallpaper();
            if (this$mGroupWallpaper == null ? other$mGroupWallpaper != null : !this$mGroupWallpaper.equals(other$mGroupWallpaper)) {
                return false;
            }
            Object this$mGroupIconLocalFile = getGroupIconLocalFile();
            Object other$mGroupIconLocalFile = other.getGroupIconLocalFile();
            if (this$mGroupIconLocalFile == null ? other$mGroupIconLocalFile != null : !this$mGroupIconLocalFile.equals(other$mGroupIconLocalFile)) {
                return false;
            }
            Object this$mGroupWallpaperLocalFile = getGroupWallpaperLocalFile();
            Object other$mGroupWallpaperLocalFile = other.getGroupWallpaperLocalFile();
            if (this$mGroupWallpaperLocalFile == null ? other$mGroupWallpaperLocalFile != null : !this$mGroupWallpaperLocalFile.equals(other$mGroupWallpaperLocalFile))
                return false;

            Object this$mTags = getTags();
            Object other$mTags = other.getTags();
            if (this$mTags == null ? other$mTags != null : !this$mTags.equals(other$mTags)) {
                return false;
            }

            if (isApproval() != other.isApproval()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same ten fields as equals with multiplier 59: a null field adds 43, a
            // true boolean 79 and a false one 97. For example, starting from 1, a null name gives
            // 1 × 59 + 43 = 102 after the first step.
            int PRIME = 59;
            int result = 1;
            Object $mGroupName = getGroupName();
            result = result * PRIME + ($mGroupName == null ? 43 : $mGroupName.hashCode());
            Object $mGroupIcon = getGroupIcon();
            result = result * PRIME + ($mGroupIcon == null ? 43 : $mGroupIcon.hashCode());
            result = result * PRIME + (isEnableVoiceChat() ? 79 : 97);
            result = result * PRIME + (isMemberRestriction() ? 79 : 97);
            Object $mGroupDescription = getGroupDescription();
            result = result * PRIME + ($mGroupDescription == null ? 43 : $mGroupDescription.hashCode());
            Object $mGroupWallpaper = getGroupWallpaper();
            result = result * PRIME + ($mGroupWallpaper == null ? 43 : $mGroupWallpaper.hashCode());
            Object $mGroupIconLocalFile = getGroupIconLocalFile();
            result = result * PRIME + ($mGroupIconLocalFile == null ? 43 : $mGroupIconLocalFile.hashCode());
            Object $mGroupWallpaperLocalFile = getGroupWallpaperLocalFile();
            result = result * PRIME + ($mGroupWallpaperLocalFile == null ? 43 : $mGroupWallpaperLocalFile.hashCode());
            Object $mTags = getTags();
            result = result * PRIME + ($mTags == null ? 43 : $mTags.hashCode());

            result = result * PRIME + (isApproval() ? 79 : 97);
            return result;
        }

        public void setGroupName(String mGroupName) {
            this.mGroupName = mGroupName;
        }

        public String getGroupName() {
            return this.mGroupName;
        }

        public String getGroupIcon() {
            return this.mGroupIcon;
        }

        public void setEnableVoiceChat(boolean mEnableVoiceChat) {
            this.mEnableVoiceChat = mEnableVoiceChat;
        }

        public boolean isEnableVoiceChat() {
            return this.mEnableVoiceChat;
        }

        public void setMemberRestriction(boolean mMemberRestriction) {
            this.mMemberRestriction = mMemberRestriction;
        }

        public boolean isMemberRestriction() {
            return this.mMemberRestriction;
        }

        public void setGroupDescription(String mGroupDescription) {
            this.mGroupDescription = mGroupDescription;
        }

        public String getGroupDescription() {
            return this.mGroupDescription;
        }

        public String getGroupWallpaper() {
            return this.mGroupWallpaper;
        }

        public File getGroupIconLocalFile() {
            return this.mGroupIconLocalFile;
        }

        public File getGroupWallpaperLocalFile() {
            return this.mGroupWallpaperLocalFile;
        }

        public List<String> getTags() {
            return mTags;
        }

        public void setApproval(boolean mIsApproval) {
            this.mIsApproval = mIsApproval;
        }

        public boolean isApproval() {
            return this.mIsApproval;
        }

        /**
         * Builds a snapshot from server group info with both local files null. The member-edit
         * switch is on when either description or wallpaper is reported as updatable. For example,
         * description updatable and wallpaper not still gives true.
         */
        SettingValue(GroupValue.GroupInfoValue info) {
            mGroupName = info.getName();
            mGroupIcon = info.getIcon();
            mEnableVoiceChat = info.isCanPostChatVoice();
            mMemberRestriction = info.isCanUpdateDescription() || info.isCanUpdateWallpaper();
            mGroupDescription = info.getDescription();
            mGroupWallpaper = info.getWallpaper();
            mTags = info.getTags();
            mIsApproval = info.isApproval();
        }

        /**
         * Setting a URL clears the local file, and setGroupIconLocalFile does the reverse, so the
         * icon has one source at a time.
         */
        void setGroupIcon(String groupIcon) {
            mGroupIcon = groupIcon;
            mGroupIconLocalFile = null;
        }

        void setGroupIconLocalFile(File groupIconLocalFile) {
            mGroupIcon = null;
            mGroupIconLocalFile = groupIconLocalFile;
        }

        /**
         * The local files match when both are null or both are non-null and equal, and the URLs
         * must match too; TextUtils.equals treats two nulls as equal. Example: saved {url A, file
         * null} against displayed {url null, file F} fails both checks and returns false.
         */
        boolean equalGroupIcon(SettingValue rhs) {
            boolean isSameGroupIconLocalFile = true;
            if (mGroupIconLocalFile != null || rhs.getGroupIconLocalFile() != null) {
                isSameGroupIconLocalFile = mGroupIconLocalFile != null && mGroupIconLocalFile.equals(rhs.getGroupIconLocalFile());
            }

            boolean isSameGroupIcon = TextUtils.equals(mGroupIcon, rhs.mGroupIcon);
            return isSameGroupIconLocalFile && isSameGroupIcon;
        }

        /**
         * Same pairing as the icon: storing a URL drops the local file, and storing a file drops
         * the URL.
         */
        void setGroupWallpaper(String groupWallpaper) {
            mGroupWallpaper = groupWallpaper;
            mGroupWallpaperLocalFile = null;
        }

        void setGroupWallpaperLocalFile(File groupWallpaperLocalFile) {
            mGroupWallpaper = null;
            mGroupWallpaperLocalFile = groupWallpaperLocalFile;
        }

        /**
         * True for a group without a wallpaper and after the detach item. postChanges uses it to
         * choose the remove call.
         */
        boolean isWallpaperNull() {
            return mGroupWallpaper == null && mGroupWallpaperLocalFile == null;
        }

        /**
         * Same rule as equalGroupIcon, applied to the wallpaper URL and file pair.
         */
        boolean equalWallpaper(SettingValue rhs) {
            boolean isSameWallpaperLocalFile = true;
            if (mGroupWallpaperLocalFile != null || rhs.getGroupWallpaperLocalFile() != null) {
                isSameWallpaperLocalFile = mGroupWallpaperLocalFile != null && mGroupWallpaperLocalFile.equals(rhs.getGroupWallpaperLocalFile());
            }

            boolean isSameWallpaper = TextUtils.equals(mGroupWallpaper, rhs.getGroupWallpaper());
            return isSameWallpaperLocalFile && isSameWallpaper;
        }

        /**
         * A shallow copy through Object.clone, so strings, files and the tags list are shared.
         * That holds up because the shown code changes a field by replacing it, never by editing
         * the shared object in place.
         */
        @NonNull
        @Override
        protected SettingValue clone() {
            try {
                return (SettingValue) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

    }

    /**********************************************************************************************
     * Resource
     */

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            // Restricts mPhotoType to the two photo constants when checked at build time. SOURCE
            // retention keeps the annotation out of the compiled class.
            PHOTO_TYPE_GROUP_ICON,
            PHOTO_TYPE_WALLPAPER
    })
    private @interface PhotoType {
    }

    /**********************************************************************************************
     * 画面を閉じる際の対応
     */
    private void finishWithConfirmDiscardChange() {
        // Closes at once when the snapshots are equal; otherwise it asks first, and only the
        // positive answer finishes. Cancel and neutral keep the edits. While a post is still
        // running, its change has not yet reached mSavedSetting and still counts as unsaved here.
        if (!mDisplayedSetting.equals(mSavedSetting)) {
            ConfirmDialogFragment.build(this)
                    .setMessage(R.string.lobi_discard_change)
                    .setPositive(R.string.lobi_ok)
                    .setNegative(R.string.lobi_cancel)
                    .setListener(new ConfirmDialogFragment.OnClickListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which, Bundle params) {
                            finish();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which, Bundle params) { }

                        @Override
                        public void onNeutralClick(DialogInterface dialog, int which, Bundle params) { }
                    }).showOnce();

        } else {
            finish();
        }
    }
}
