/*
 * Shows a full-screen confirmation dialog for joining a group. The dialog is built from a group
 * detail stored in its arguments, and an optional invitation code decides which join request is
 * sent. The join button reads the checkbox and posts either an invitation acceptance or a
 * group-join request. Both end in onAPISuccess or onAPIError, which close the dialog on the UI
 * thread, notify a hosting activity that implements GroupJoinDialogFragmentListener, and report a
 * boolean to the callback given to showOnce. Once the dialog has been built, a flag in the
 * arguments makes any recreated instance remove itself in onCreate. This matters because the
 * result callback lives only in a field and would be null in a restored copy.
 */
package com.melvodor.nakamap.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.builder.PostGroupJoinWithGroupUidV2ParamsBuilder;
import com.melvodor.libnakamap.net.tracking.TrackingApiHelperKt;
import com.melvodor.libnakamap.utils.GroupValueUtils;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.utils.ActivityUtils;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.DeviceUUID;
import com.melvodor.nakamap.utils.GroupInvitationUtil;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class GroupJoinDialogFragment extends BaseDialogFragment {
    private static final String FRAGMENT_TAG = "GroupJoinDialogFragment";

    private static final String ARG_GROUP_DETAIL_UID = "ARG_GROUP_DETAIL_UID";
    private static final String ARG_GROUP_INVITATION_CODE = "ARG_GROUP_INVITATION_CODE";
    /**
     * Set to true in onCreateDialog once the dialog is built. A fragment recreated from saved
     * state still carries it in its arguments, which is how onCreate tells a restored copy from a
     * first creation.
     */
    private static final String ARG_CONFIRM_DISABLED_RESTORE = "ARG_CONFIRM_DISABLED_RESTORE";


    private CheckBox mCheckBox;
    private GroupDetailValue mGroupDetailValue;
    private UserValue mUserValue;
    /**
     * Set only through showOnce and never written to the arguments, so a recreated instance would
     * hold null here.
     */
    private ChatActivity.OnGroupJoinCallback mJoinResultCallback;
    /**
     * Only the normal join path creates this; onAPISuccess and onAPIError close it through
     * dismissLoadingDialog.
     */
    private CustomProgressDialog mProgress;
    /**
     * Null when showOnce got no code. Whether it is set is the only thing that selects the
     * invitation path in onGroupJoinDialogPositiveClick.
     */
    private String mInviteCode;

    /**
     * Passes a null invite code, so the join uses the normal group-join request.
     */
    public static void showOnce(@NonNull FragmentActivity activity, GroupDetailValue value, ChatActivity.OnGroupJoinCallback callback) {
        showOnce(activity, value, null, callback);
    }

    /**
     * A null group detail is logged and nothing is shown. The detail is stored through
     * GroupValueUtils under ARG_GROUP_DETAIL_UID, and onCreateDialog reads it back with the same
     * key.
     */
    public static void showOnce(@NonNull FragmentActivity activity, GroupDetailValue groupDetailValue, String inviteCode, ChatActivity.OnGroupJoinCallback callback) {
        if (groupDetailValue == null) {
            Timber.e(new NakamapException.Error("groupDetailValue is null."));
            return;
        }

        GroupJoinDialogFragment dialog = new GroupJoinDialogFragment();
        Bundle args = new Bundle();
        // GroupDetailValueをBundleにセットする
        GroupValueUtils.saveGroupAndPutBundleGroupUid(args, ARG_GROUP_DETAIL_UID, groupDetailValue);

        // Stored only when non-null, so getString in onCreateDialog falls back to its null default
        // otherwise.
        if (inviteCode != null) {
            args.putString(ARG_GROUP_INVITATION_CODE, inviteCode);
        }

        dialog.setArguments(args);
        dialog.setOnGroupJoinCallback(callback);
        dialog.show(activity.getSupportFragmentManager(), FRAGMENT_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // フラグメント復元を阻止するため、ダイアログの再生成をさせないようにする
        Bundle args = getArguments();
        FragmentManager fm = getFragmentManager();
        // On a first creation the flag is absent and getBoolean returns false, so the fragment
        // stays. After onCreateDialog has run the flag is true, so a copy rebuilt by the fragment
        // manager removes itself.
        if (args != null && args.getBoolean(ARG_CONFIRM_DISABLED_RESTORE) && fm != null) {
            // 再生成されたことを検出した場合では再生成されたフラグメント自身を破棄する
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(this).commit();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Timber.i("Fragment#getActivity() returned null.");
        }
        final Context context = activity.getApplicationContext();

        Bundle args = getArguments();
        if (args != null) {
            mGroupDetailValue = GroupValueUtils.getGroupDetailFromExtras(args, ARG_GROUP_DETAIL_UID);
            // The flag is written into the same arguments bundle, so it is saved with the
            // fragment's state and seen by onCreate after recreation.
            args.putBoolean(ARG_CONFIRM_DISABLED_RESTORE, true);

            mInviteCode = args.getString(GroupJoinDialogFragment.ARG_GROUP_INVITATION_CODE, null);
        }

        // Read once when the dialog is built and reused by both join requests and the contact
        // notification.
        mUserValue = AccountDatastore.getCurrentUser();

        final Dialog dialog = new Dialog(activity, R.style.lobi_custom_dialog);
        dialog.setContentView(R.layout.lobi_group_join_dialog_fragment);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.lobi_Animation);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // 背景のクリックイベント
        View parentView = dialog.findViewById(R.id.group_join_dialog_fragment_back_area);
        // The background tap and the back key both go to the listener's onClickBackButton, which
        // decides whether to dismiss. Without a listener the dialog closes as declined.
        parentView.setOnClickListener(v -> callOnClickBackButton(dialog));

        // アイコン
        ImageLoaderView iconImage = (ImageLoaderView)dialog.findViewById(R.id.lobi_group_join_group_icon);
        iconImage.loadImage(mGroupDetailValue.getIcon());
        // グループ名
        TextView name = (TextView)dialog.findViewById(R.id.lobi_group_join_group_name);
        name.setText(mGroupDetailValue.getName());
        // 参加人数
        TextView usersView = (TextView)dialog.findViewById(R.id.lobi_group_join_group_members);
        // The format string receives the total user count; a group of 12 members fills its
        // placeholder with 12.
        String joinedPersonnelNumber = String.format(context.getString(R.string.lobi_group_join_dialog_text_joined_number_of_people), mGroupDetailValue.getTotalUsers());
        usersView.setText(joinedPersonnelNumber);
        // 説明文
        TextView descriptionText = (TextView)dialog.findViewById(R.id.lobi_group_join_group_description);
        descriptionText.setText(mGroupDetailValue.getDescription());
        mCheckBox = (CheckBox)dialog.findViewById(R.id.lobi_group_join_group_checkbox);
        // A tap anywhere in the container toggles the checkbox, so the whole row acts as its
        // target.
        dialog.findViewById(R.id.lobi_group_join_group_checkbox_container).setOnClickListener(v -> {
            mCheckBox.setChecked(!mCheckBox.isChecked());
            }
        );

        // OKボタンクリック時
        dialog.findViewById(R.id.lobi_group_join_group_button_join).setOnClickListener( v -> onGroupJoinDialogPositiveClick(mCheckBox.isChecked()));

        // チャット画面に遷移する
        dialog.findViewById(R.id.group_join_dialog_fragment_check_chat).setOnClickListener(v -> {
            // If the activity does not implement the listener, this tap does nothing.
            GroupJoinDialogFragmentListener listener = getListener();
            if (listener != null) {
                listener.onCheckChatButton(dialog);
            }
        });

        // Only ACTION_UP of the back key is handled, so the handler runs once per press. Returning
        // true suppresses the dialog's default cancel and leaves dismissal to
        // callOnClickBackButton.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                callOnClickBackButton(dialog);
                return true;
            }

            return false;
        });

        return dialog;
    }

    private void onGroupJoinDialogPositiveClick(boolean twitterEnabled) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext();

        // With an invite code the invitation is accepted directly. Otherwise the install id must
        // be fetched first, so the request is sent from inside the asynchronous callback.
        if (mInviteCode != null) {
            joinGroupWithInviteCode(context, mUserValue, mGroupDetailValue, mInviteCode, twitterEnabled);
        } else {
            // Inside the callback the join request is sent, any earlier progress dialog is closed,
            // and a new one is shown. onAPISuccess or onAPIError closes it later.
            DeviceUUID.getUUID(context, installId -> {
                joinGroupNormal(context, mUserValue, mGroupDetailValue.getUid(), installId, twitterEnabled);
                dismissLoadingDialog();
                mProgress = new CustomProgressDialog(getActivity());
                mProgress.setMessage(context.getString(R.string.lobi_loading_loading));
                mProgress.show();
            });
        }
    }

    /**
     * Stores the returned group in TransactionDatastore and reads its detail back by uid. The
     * listener therefore receives the datastore's detail, not the raw response.
     */
    private void onAPISuccess(GroupValue groupValue) {
        TransactionDatastore.setGroup(groupValue);
        onAPISuccess(TransactionDatastore.getGroupDetail(groupValue.getUid()));
    }
    /**
     * Returns early if the activity is not running. The UI work is posted to the UI thread because
     * this runs from API callbacks. The order is: close progress, close the dialog, show the
     * toast, tell the listener (the detail is null on the invitation path), then report true.
     */
    private void onAPISuccess(@Nullable GroupDetailValue groupDetailValue) {
        Activity activity = getActivity();
        if (!ActivityUtils.checkActivityRunning(activity)) {
            return;
        }

        activity.runOnUiThread(() -> {
            dismissLoadingDialog();
            dismiss();
            Toast.makeText(getContext(), getString(R.string.lobi_joined_bang), Toast.LENGTH_SHORT).show();

            GroupJoinDialogFragmentListener listener = getListener();
            if (listener != null) {
                listener.onJoinSuccess(groupDetailValue);
            }

            if (mJoinResultCallback != null) {
                mJoinResultCallback.onJoinResult(true);
            }
        });
    }

    /**
     * Closes both dialogs and reports false. Unlike success, the listener is not told and no toast
     * is shown.
     */
    private void onAPIError() {
        Activity activity = getActivity();
        if (!ActivityUtils.checkActivityRunning(activity)) {
            return;
        }

        activity.runOnUiThread(() -> {
            dismiss();
            dismissLoadingDialog();
            if (mJoinResultCallback != null) {
                mJoinResultCallback.onJoinResult(false);
            }
        });
    }

    /**
     * Does nothing when no progress dialog was created or it is already hidden.
     */
    private void dismissLoadingDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    private void setOnGroupJoinCallback(ChatActivity.OnGroupJoinCallback callback) {
        mJoinResultCallback = callback;
    }

    private void callOnClickBackButton(@NonNull Dialog dialog) {
        GroupJoinDialogFragmentListener listener = getListener();
        if (listener != null) {
            listener.onClickBackButton(dialog);
        } else {
            dismiss();
            if (mJoinResultCallback != null) {
                mJoinResultCallback.onJoinResult(false);
            }
        }
    }

    /**
     * The hosting activity is looked up on every call rather than cached. The result is null when
     * the fragment is detached or the activity does not implement the interface.
     */
    private GroupJoinDialogFragmentListener getListener() {
        Activity activity = getActivity();
        if (activity instanceof GroupJoinDialogFragmentListener) {
            return (GroupJoinDialogFragmentListener)activity;
        }
        return null;
    }

    /**
     * Joins by group uid with the install id. The analytics event and the optional contact
     * notification are sent before the response is checked. A non-null response counts as success
     * and also triggers the joined-tracking call; a null response or a post error goes to
     * onAPIError.
     */
    private void joinGroupNormal(Context context, UserValue userValue, String groupId, String deviceUUID, final boolean twitterCheck) {
        API.postGroupJoinWithGroupUidV2(PostGroupJoinWithGroupUidV2ParamsBuilder.of(userValue, groupId)
                        .installId(deviceUUID)
                        .build(),
                new LobiAPICallback<APIRes.PostGroupJoinWithGroupUid>(context, false) {
                    @Override
                    public void onResponse(APIRes.PostGroupJoinWithGroupUid response) {
                        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.JOIN, AnalyticsUtil.GALabel.PUBLICGROUP);
                        // チェックされていれば参加を通知する
                        if (twitterCheck) {
                            postNotifyContact(context, userValue, groupId);
                        }

                        if (response != null) {
                            onAPISuccess(response.group);
                            TrackingApiHelperKt.tryPostJoinedTrackingAdId(context, response.group);
                        } else {
                            onAPIError();
                        }
                    }

                    @Override
                    protected void onPostError() {
                        super.onPostError();
                        onAPIError();
                    }
                }
        );
    }

    private void joinGroupWithInviteCode(Context context, UserValue userValue, GroupDetailValue groupDetailValue, String inviteCode, final boolean twitterChecked) {
        GroupInvitationUtil.postAcceptInvitation(userValue, inviteCode,
                new LobiAPICallback<APIRes.Success>(context, false) {
                    @Override
                    public void onResponse(APIRes.Success response) {
                        super.onResponse(response);

                        if (twitterChecked) {
                            postNotifyContact(context, userValue, groupDetailValue.getUid());
                        }
                        // The cast picks the GroupDetailValue overload over the GroupValue one, so
                        // the listener's onJoinSuccess receives null on this path.
                        onAPISuccess((GroupDetailValue)null);
                    }
                });
    }

    /**
     * Posts a joined_group event for the group, with the user token added to the parameters. Its
     * outcome does not change the join result.
     */
    private void postNotifyContact(Context context, UserValue userValue, String groupId) {
        Map<String, String> params = new HashMap<String, String>();
        APIUtil.setUserToken(params, userValue);
        params.put("event", "joined_group");
        params.put("group", groupId);
        API.postNotifyContacts(params,
                new LobiAPICallback<APIRes.PostNotifyContacts>(context, false) {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // 何もしない
                    }
                }
        );
    }

    /**
     * Implemented by the hosting activity, which getListener finds by instanceof. onJoinSuccess
     * may receive null.
     */
    public static interface GroupJoinDialogFragmentListener {
        public void onCheckChatButton(Dialog dialog);
        public void onJoinSuccess(@Nullable GroupDetailValue groupDetailValue);
        public void onClickBackButton(Dialog dialog);
    }
}
