/*
 * Shows and edits the current account's push notification settings. onCreate loads them from the
 * server with API.getMeSettingsV2 and fills the rows. Each later change is posted through an API
 * call, and the response callback redraws the affected row on the UI thread. onResume re-reads the
 * on/off switch state and the device-level notification state, and greys out the rows while the
 * device blocks notifications. The receive window is edited with time pickers. When
 * DeviceUtil.hasOreo() is true, the sound is chosen in system settings, and a separate flow
 * registers a sound after asking for storage permission.
 */
package com.melvodor.nakamap.activity.setting;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder;
import com.melvodor.libnakamap.net.builder.PostMeSettingsNotificationsParamsBuilder;
import com.melvodor.libnakamap.net.builder.PostMeSettingsPushParamsBuilder;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.utils.DeviceUtil;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.CustomDialog;
import com.melvodor.nakamap.components.ListRow;
import com.melvodor.nakamap.components.LobiSwitchCompat;
import com.melvodor.nakamap.components.MultilineDialogFragment;
import com.melvodor.nakamap.components.MultilineSingleSelectDialogFragment;
import com.melvodor.nakamap.components.UserIconView;
import com.melvodor.nakamap.components.helper.SwitchCompatHelper;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.notification.NotificationChannelRegister;
import com.melvodor.nakamap.utils.NotificationSoundUtil;
import com.melvodor.nakamap.utils.PushNotificationHelper;
import com.melvodor.nakamap.utils.SettingUtil;
import com.melvodor.nakamap.utils.TextUtil;
import com.melvodor.nakamap.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Receives item taps and button taps from the sound dialog and the receive-time-type dialog.
 * onMultilineItemClick and onMultilineDialogButtonClick branch on the fragment tag, so a new
 * dialog needs its own tag and its own branch in both methods.
 */
public class PushNotificationActivity extends BaseActivity implements MultilineDialogFragment.OnMultilineDialogItemClickListener, MultilineSingleSelectDialogFragment.OnMultilineDialogButtonClickListener {

	/**
	 * Text colors applied by setChangeSettingsEnabled. While device notifications are off, both
	 * main and sub text use DISABLE_SETTINGS_TEXT_COLOR.
	 */
	private static final int ENABLE_SETTINGS_MAIN_TEXT_COLOR = R.color.lobi_black;
	private static final int ENABLE_SETTINGS_SUB_TEXT_COLOR = R.color.lobi_gray;
	private static final int DISABLE_SETTINGS_TEXT_COLOR = R.color.lobi_gray_light;

	/**
	 * Tags passed to show() and handed back in the dialog callbacks to tell which dialog fired.
	 */
	private static final String FRAGMENT_TAG_SOUND_SETTING = "FRAGMENT_TAG_SOUND_SETTING";
	private static final String FRAGMENT_TAG_RECEIVE_NOTIFICATION_TIME_SETTING = "FRAGMENT_TAG_RECEIVE_NOTIFICATION_TIME_SETTING";

	/**
	 * Fallback for an empty receive-window bound from the server, and for a stored time that does
	 * not split into two parts. "0:00" splits into hour 0 and minute 0.
	 */
	private static final String DEFAULT_TIME = "0:00";
    /**
     * Used both to request the storage permission and to match the result in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_GRANT_REGISTER_SOUND_PERMISSION = 1;

	private View mDetailSettingArea;
	private View mReceiveNotificationTimeSettingArea;
	private LobiSwitchCompat mReceiveNotificationSwitch;
	private TextView mAnnounceNotReceiveNotificationTextView;

	/**
	 * mSoundNames and mSoundIds are parallel resource arrays matched by index: the name at i
	 * labels the id at i.
	 */
	private List<String> mSoundNames; // 選択ダイアログのラベル用
	private List<String> mSoundIds;
	/**
	 * Last sound id applied after a successful response. The OK-button handler compares against
	 * it, so choosing the unchanged sound sends no request.
	 */
	private String mCurrentSoundId;

    private ListRow mAddNotificationSoundContainer;
    private ListRow mReceiveNotificationContainer;
	private ListRow mNotificationSoundContainer;
	private ListRow mTargetGroupSettingsContainer;
	private ListRow mTargetActionSettingsContainer;
	private ListRow mReceiveNotificationFromContainer;
	private ListRow mReceiveNotificationTilContainer;
	private ListRow mReceiveNotificationTimeContainer;

	/**
	 * Mode last applied from the server. onMultilineItemClick skips the request when the tapped
	 * mode equals it.
	 */
	private ReceiveNotificationTimeType mCurrentReceiveNotificationTimeType;
	/**
	 * Start and end of the receive window, as returned by TimeUtil.getTimeHmm. The time listeners
	 * compare new picks against these to skip a request that changes nothing, and ON_BY_TIME
	 * requests resend them.
	 */
	private String mReceiveNotificationFrom;
	private String mReceiveNotificationTil;

	private UserValue mCurrentUser;
    /**
     * Set when the user is sent to the app's system settings to grant storage permission. onResume
     * then retries addNotificationSound once and clears the flag.
     */
    private boolean mIsRequestedAddSoundPermissionAtSetting = false;


	/**
	 * Entry point that starts this activity with an explicit intent carrying no extras.
	 */
	public static void startPushNotificationActivity(Context context) {
		ContextCompat.startActivity(context, new Intent(context, PushNotificationActivity.class), null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a current user nothing here can be shown or posted, so the activity finishes and
		// returns before setContentView.
		mCurrentUser = AccountDatastore.getCurrentUser();
		if (mCurrentUser == null) {
			DebugAssert.failOrLog("It is invalid state that currentUser is null.");
			finish();
			return;
		}

		Resources resources = getResources();
		// Both arrays are read before any row is filled, because updateNotificationSoundSettings
		// and getSoundId index into them.
		mSoundNames = Arrays.asList(resources.getStringArray(R.array.lobi_notification_sound_names));
		mSoundIds = Arrays.asList(resources.getStringArray(R.array.lobi_notification_sound_ids));

        setContentView(R.layout.push_notification_activity);

		mAnnounceNotReceiveNotificationTextView = (TextView) findViewById(R.id.push_notification_activity_device_setting_off_announce);

		mDetailSettingArea = findViewById(R.id.push_notification_activity_detail_settings_area);
		mReceiveNotificationTimeSettingArea = findViewById(R.id.push_notification_activity_receive_notification_time_area);

		mReceiveNotificationTimeContainer = (ListRow) findViewById(R.id.push_notification_activity_receive_notification_time);
		mReceiveNotificationFromContainer = (ListRow) findViewById(R.id.push_notification_activity_specific_receive_notification_start_time);
		mReceiveNotificationTilContainer = (ListRow) findViewById(R.id.push_notification_activity_specific_receive_notification_end_time);
		mNotificationSoundContainer = (ListRow) findViewById(R.id.push_notification_activity_notification_sound);
		mAddNotificationSoundContainer = (ListRow) findViewById(R.id.push_notification_activity_add_notification_sound);

		mReceiveNotificationContainer = (ListRow) findViewById(R.id.push_notification_activity_receive_push);
		// The switch is looked up inside the receive row, not the whole layout, so that row's
		// layout must contain the id.
		mReceiveNotificationSwitch = (LobiSwitchCompat) mReceiveNotificationContainer.findViewById(R.id.lobi_list_row_content_switch);

		mTargetGroupSettingsContainer = (ListRow) findViewById(R.id.push_notification_activity_target_group_settings);
		mTargetActionSettingsContainer = (ListRow) findViewById(R.id.push_notification_activity_target_action_settings);

		// prepareScreen must run after every row is found and before the server fetch. The fetch
		// callback writes sub texts and click listeners into the same rows.
		prepareScreen();

		updateWithGetMeSettingsV2();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only once, so changes made in the system settings screen
		// opened from here are picked up on return.
		updateReceiveNotificationSettings();
		setChangeSettingsEnabled(DeviceUtil.isNotificationEnabled(this));
		// The add-sound row appears only when hasOreo is true, hasQ is false and no sound is
		// registered yet. addNotificationSound hides it again after a successful registration.
		if (DeviceUtil.hasOreo() && !DeviceUtil.hasQ() && !NotificationChannelRegister.isRegisteredNotificationSound()) {
            mAddNotificationSoundContainer.setVisibility(View.VISIBLE);
        } else {
            mAddNotificationSoundContainer.setVisibility(View.GONE);
        }
        // Completes the flow begun in requestAddNotificationSoundPermission. If the permission is
        // still missing, addNotificationSound starts the explanation again instead of registering.
        if (mIsRequestedAddSoundPermissionAtSetting) {
            // パーミッションを要求する設定 -> 通知音を設定へ移動して設定変更 -> 設定画面へ戻り再度通知音追加をチェックしている
            addNotificationSound();
            mIsRequestedAddSoundPermissionAtSetting = false;
        }
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar can return null, for example under a theme without an action bar, so
		// setup is skipped in that case.
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(R.string.lobi_push_notification_setting);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The up arrow finishes this activity and returns to whatever screen opened it.
		if (menuItem.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Sets the fixed labels, the user header and the click targets that do not depend on server
	 * data. Rows filled from the server get their sub text and listeners later.
	 */
	private void prepareScreen() {
		final Activity activity = this;

		// 通知設定 OFF 表示とリンク
		SpannableStringBuilder spannableStringBuilder = TextUtil.getClickableText(
				getString(R.string.lobi_announce_not_receive_notification_on_device),
				getString(R.string.lobi_device_settings),
				new ClickableSpan() {
					@Override
					public void onClick(View view) {
						SettingUtil.startSystemApplicationDetailsSettings(activity);
					}
				}
		);
		mAnnounceNotReceiveNotificationTextView.setText(spannableStringBuilder);
		// LinkMovementMethod is needed so the ClickableSpan in this text receives taps.
		mAnnounceNotReceiveNotificationTextView.setMovementMethod(LinkMovementMethod.getInstance());

		UserIconView userIcon = (UserIconView) findViewById(R.id.push_notification_activity_user_icon);
		userIcon.setUserIcon(mCurrentUser, false);

		TextView userName = (TextView) findViewById(R.id.push_notification_activity_user_name);
		userName.setText(mCurrentUser.getName());

		((ListRow.OneLine)mReceiveNotificationContainer.getContent(1)).setText(R.string.lobi_receive_push_notification);
		// Hands the row and its switch to SwitchCompatHelper.linkClickEvent. The switch's change
		// listener is attached later, in updateReceiveNotificationSettings.
		SwitchCompatHelper.linkClickEvent(mReceiveNotificationContainer, mReceiveNotificationSwitch);

		((ListRow.TwoLine)mNotificationSoundContainer.getContent(1)).setMainText(R.string.lobi_notification_sound);
		((ListRow.OneLine)mAddNotificationSoundContainer.getContent(1)).setText(R.string.lobi_add_notification_sound);
        // The row first shows an explanation dialog; registration starts only from that dialog's
        // positive button.
        mAddNotificationSoundContainer.setOnClickListener(v -> explainAddNotificationSound());

		((ListRow.TwoLine)mReceiveNotificationTimeContainer.getContent(1)).setMainText(R.string.lobi_receive_notification_time);
		((ListRow.TwoLine)mReceiveNotificationFromContainer.getContent(1)).setMainText(R.string.lobi_start_time_time_of_day);
		((ListRow.TwoLine)mReceiveNotificationTilContainer.getContent(1)).setMainText(R.string.lobi_end_time_time_of_day);

		((ListRow.OneLine)mTargetGroupSettingsContainer.getContent(1)).setText(R.string.lobi_receive_notification_target_group_settings);
		mTargetGroupSettingsContainer.setOnClickListener(view -> PushNotificationTargetGroupSettingsActivity.startActivity(PushNotificationActivity.this));

		((ListRow.OneLine)mTargetActionSettingsContainer.getContent(1)).setText(R.string.lobi_receive_notification_target_action_settings);
		mTargetActionSettingsContainer.setOnClickListener(view -> PushNotificationTargetActionSettingsActivity.startActivity(PushNotificationActivity.this));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Registration is retried only for this request code and a granted permission.
		if (requestCode == REQUEST_CODE_GRANT_REGISTER_SOUND_PERMISSION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			addNotificationSound();
		}
	}

	private void updateWithGetMeSettingsV2() {
		// On a response, the sound, the mode and the window are applied on the main thread through
		// postToHandler. When onPostError runs, the activity finishes rather than staying open
		// with unfilled rows.
		API.APICallback<APIRes.GetMeSettingsV2> callback = new LobiAPICallback<APIRes.GetMeSettingsV2>(this, true) {
			@Override
			public void onResponse(APIRes.GetMeSettingsV2 response) {
				super.onResponse(response);
				postToHandler(() -> {
					updateNotificationSoundSettings(response.push.sound);
					// enabledType 1 maps to ON_BY_TIME and any other value maps to ON, matching
					// the strings "1" and "0" in ReceiveNotificationTimeType.
					ReceiveNotificationTimeType type = response.push.enabledType == 1 ? ReceiveNotificationTimeType.ON_BY_TIME : ReceiveNotificationTimeType.ON;
					updateReceiveNotificationTimeType(type);

					String from = response.push.enabledFrom;
					// TextUtils.isEmpty covers both null and "", so the time pickers always
					// receive a non-empty string.
					if (TextUtils.isEmpty(from)) {
						from = DEFAULT_TIME;
					}
					String til = response.push.enabledTil;
					if (TextUtils.isEmpty(til)) {
						til = DEFAULT_TIME;
					}
					updateReceiveNotificationTime(from, til);
				});
			}
			@Override
			protected void onPostError() {
				super.onPostError();
				PushNotificationActivity.this.finish();
			}
		};
		API.getMeSettingsV2(DefaultRequestParamsBuilder.of(mCurrentUser).build(), callback);
	}

	private void updateReceiveNotificationSettings() {
		// The helper reports the state through a callback, which is moved onto the UI thread here
		// before any view is touched.
		PushNotificationHelper.checkIsReceivePushNotification(this, mCurrentUser, isOn -> runOnUiThread(() -> {
			// The state is set without firing the callback, and the listener is attached only
			// afterwards. This way, showing the stored value does not post it back to the server.
			mReceiveNotificationSwitch.setCheckedWithoutCallback(isOn);
			mReceiveNotificationSwitch.setOnCheckedChangeListener(new ReceiveNotificationButtonChangedListener("all"));
			updateIsReceivedNotification(isOn);
		}));
	}

	/**
	 * Stores the id, shows its label and rebinds the row's tap. Called after the initial fetch and
	 * again after each successful sound change.
	 */
	private void updateNotificationSoundSettings(String soundId) {
		mCurrentSoundId = soundId;

		// An id missing from mSoundIds gives -1, and an index with no matching name is also out of
		// range. Both fall back to index 0, so an unknown id is shown with the first name.
		int currentIndex = mSoundIds.indexOf(soundId);
		if (currentIndex >= mSoundNames.size() || currentIndex < 0) {
			currentIndex = 0; // default apply
		}
		String currentName = mSoundNames.get(currentIndex);

        // When hasOreo is true, the label points to the system screen and a tap opens the app's
        // system notification settings, because notification channels own the sound there.
        // Otherwise the current name is shown and the in-app dialog is used.
        if (DeviceUtil.hasOreo()) {
            ((ListRow.TwoLine) mNotificationSoundContainer.getContent(1)).setSubText(getString(R.string.lobi_change_notification_sound_from_system_setting));
        } else {
            ((ListRow.TwoLine) mNotificationSoundContainer.getContent(1)).setSubText(currentName);
        }
		mNotificationSoundContainer.setOnClickListener(v -> {
            if (DeviceUtil.hasOreo()) {
                SettingUtil.startSystemApplicationNotificationSettings(PushNotificationActivity.this);
            } else {
                // The dialog lists only indices present in both arrays. The row for
                // mCurrentSoundId starts checked; an id that is not found leaves selectedIndex at
                // -1, so no row is checked.
                int count = Math.min(mSoundNames.size(), mSoundIds.size());
                List<Pair<String, Boolean>> dataList = new ArrayList<>();

                int selectedIndex = mSoundIds.indexOf(mCurrentSoundId);
                // When the current id's index is past the shorter array, count becomes 0 and the
                // dialog opens with no rows. Example: 5 names, 6 ids and the sixth id stored gives
                // selectedIndex 5, which is >= count 5.
                if (selectedIndex >= count) {
                    count = 0;
                }

                for (int i = 0; i < count; ++i) {
                    dataList.add(Pair.of(mSoundNames.get(i), (i == selectedIndex)));
                }

                // Only the OK button saves. Item taps, handled in onMultilineItemClick, just move
                // the check and preview the sound.
                new MultilineSingleSelectDialogFragment.Builder(PushNotificationActivity.this, dataList)
                        .setTitle(getString(R.string.lobi_notification_sound))
                        .setPositiveButton(getString(R.string.lobi_ok))
                        .show(FRAGMENT_TAG_SOUND_SETTING);
            }
        });
	}

	/**
	 * Remembers the mode and shows or hides the window area. The row's listener is rebound with
	 * the new mode, so the next dialog opens with it checked.
	 */
	private void updateReceiveNotificationTimeType(ReceiveNotificationTimeType type) {
		mCurrentReceiveNotificationTimeType = type;
		if (type == ReceiveNotificationTimeType.ON_BY_TIME) {
			((ListRow.TwoLine) mReceiveNotificationTimeContainer.getContent(1)).setSubText(R.string.lobi_receive_notification_time_on);
			mReceiveNotificationTimeSettingArea.setVisibility(View.VISIBLE);
		} else {
			((ListRow.TwoLine) mReceiveNotificationTimeContainer.getContent(1)).setSubText(R.string.lobi_receive_notification_time_off);
			mReceiveNotificationTimeSettingArea.setVisibility(View.GONE);
		}
		mReceiveNotificationTimeContainer.setOnClickListener(view -> {
			showReceiveNotificationTimeTypeSettingList(type);
		});
	}

	/**
	 * Normalizes both bounds with TimeUtil.getTimeHmm, stores them and rebuilds both time
	 * listeners. The rebuild is needed because each listener captures the bounds as they are now,
	 * so after a save the pickers start from the saved values.
	 */
	private void updateReceiveNotificationTime(String from, String til) {
		mReceiveNotificationFrom = TimeUtil.getTimeHmm(from);
		mReceiveNotificationTil = TimeUtil.getTimeHmm(til);

		((ListRow.TwoLine) mReceiveNotificationFromContainer.getContent(1)).setSubText(mReceiveNotificationFrom);
		// The start listener gets from as the time it edits and til as the end it keeps. The end
		// listener below takes (from, til), with til being the time it edits.
		mReceiveNotificationFromContainer.setOnClickListener(new OnSetReceiveNotificationFromListener(mReceiveNotificationFrom, mReceiveNotificationTil));
		((ListRow.TwoLine) mReceiveNotificationTilContainer.getContent(1)).setSubText(mReceiveNotificationTil);
		mReceiveNotificationTilContainer.setOnClickListener(new OnSetReceiveNotificationTilListener(mReceiveNotificationFrom, mReceiveNotificationTil));
	}

	/**
	 * The detail area is shown only while the receive switch is on.
	 */
	private void updateIsReceivedNotification(boolean isReceivedPushNotification) {
		mDetailSettingArea.setVisibility(isReceivedPushNotification ? View.VISIBLE : View.GONE);
	}

	/**
	 * Driven by the device-level notification state on each resume. While disabled, the warning
	 * text is shown, each listed row is disabled and greyed, and each row's content at index 2 is
	 * hidden.
	 */
	private void setChangeSettingsEnabled(boolean isEnabled) {
		final int fixedMainTextViewColor;
		final int fixedSubTextViewColor;
		if (isEnabled) {
			// 通知設定OFF状態によって Main or Sub TextView の色を変更
			fixedMainTextViewColor = ENABLE_SETTINGS_MAIN_TEXT_COLOR;
			fixedSubTextViewColor = ENABLE_SETTINGS_SUB_TEXT_COLOR;
		} else {
			fixedMainTextViewColor = DISABLE_SETTINGS_TEXT_COLOR;
			fixedSubTextViewColor = DISABLE_SETTINGS_TEXT_COLOR;
		}

		mAnnounceNotReceiveNotificationTextView.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
		// Disabling the switch stops a change from being posted while the device blocks
		// notifications; the switch's checked state is left as it is.
		mReceiveNotificationSwitch.setEnabled(isEnabled);

		((ListRow.OneLine)mReceiveNotificationContainer.getContent(1)).setTextColor(fixedMainTextViewColor);
		mReceiveNotificationTimeContainer.setEnabled(isEnabled);
		((ListRow.TwoLine)mReceiveNotificationTimeContainer.getContent(1)).setTextColor(fixedMainTextViewColor, fixedSubTextViewColor);
		mReceiveNotificationTimeContainer.setContentVisibility(2, isEnabled);
		mReceiveNotificationFromContainer.setEnabled(isEnabled);
		((ListRow.TwoLine)mReceiveNotificationFromContainer.getContent(1)).setTextColor(fixedMainTextViewColor, fixedSubTextViewColor);
		mReceiveNotificationFromContainer.setContentVisibility(2, isEnabled);
		mReceiveNotificationTilContainer.setEnabled(isEnabled);
		((ListRow.TwoLine)mReceiveNotificationTilContainer.getContent(1)).setTextColor(fixedMainTextViewColor, fixedSubTextViewColor);
		mReceiveNotificationTilContainer.setContentVisibility(2, isEnabled);
		mNotificationSoundContainer.setEnabled(isEnabled);
		((ListRow.TwoLine)mNotificationSoundContainer.getContent(1)).setTextColor(fixedMainTextViewColor, fixedSubTextViewColor);
		mNotificationSoundContainer.setContentVisibility(2, isEnabled);
		mTargetGroupSettingsContainer.setEnabled(isEnabled);
		((ListRow.OneLine)mTargetGroupSettingsContainer.getContent(1)).setTextColor(fixedMainTextViewColor);
		mTargetGroupSettingsContainer.setContentVisibility(2, isEnabled);
        mTargetActionSettingsContainer.setEnabled(isEnabled);
		((ListRow.OneLine)mTargetActionSettingsContainer.getContent(1)).setTextColor(fixedMainTextViewColor);
		mTargetActionSettingsContainer.setContentVisibility(2, isEnabled);
	}

	/**
	 * Row 0 is ON_BY_TIME and row 1 is ON, matching each type's listPosition, which getType uses
	 * to map the tapped position back. The current type starts checked.
	 */
	private void showReceiveNotificationTimeTypeSettingList(ReceiveNotificationTimeType currentType) {
		List<Pair<String, Boolean>> dataList = new ArrayList<>();
		dataList.add(Pair.of(ReceiveNotificationTimeType.ON_BY_TIME.getLabel(this),
				currentType == ReceiveNotificationTimeType.ON_BY_TIME));
		dataList.add(Pair.of(ReceiveNotificationTimeType.ON.getLabel(this),
				currentType == ReceiveNotificationTimeType.ON));

		// No positive button is set, so the choice is handled on item tap in onMultilineItemClick.
		new MultilineSingleSelectDialogFragment.Builder(this, dataList)
				.setTitle(getString(R.string.lobi_receive_notification_time))
				.show(FRAGMENT_TAG_RECEIVE_NOTIFICATION_TIME_SETTING);
	}

	/**
	 * Maps a dialog index to a sound id, falling back to the first id when the index is outside
	 * the array; for example, index -1 gives mSoundIds.get(0). mSoundIds must not be empty.
	 */
	private String getSoundId(int arrayIndex) {
		if (arrayIndex < 0 || arrayIndex >= mSoundIds.size()) {
			return mSoundIds.get(0); // default string
		}
		return mSoundIds.get(arrayIndex);
	}

	@Override
	public void onMultilineItemClick(AdapterView<?> parent, int position, String tag) {
		if (FRAGMENT_TAG_SOUND_SETTING.equals(tag)) {
			// Rebuilds every pair so only the tapped position is checked, replacing each pair at
			// the same index to keep the order of names. With 3 rows and position 1, the flags
			// become false, true, false.
			CustomDialog.MultiLineWithCheckboxAdapter adapter = (CustomDialog.MultiLineWithCheckboxAdapter) parent.getAdapter();
			List<Pair<String, Boolean>> items = adapter.getItems();

			for (int i = 0, len = items.size(); i < len; ++i) {
				String name = items.remove(i).getLeft();
				items.add(i, Pair.of(name, i == position));
			}

			adapter.notifyDataSetChanged();

            Context context = this;
			// A tap only previews the sound; the choice is saved from
			// onMultilineDialogButtonClick.
			NotificationSoundUtil.playSound(context, getSoundId(position), true);

		} else if (FRAGMENT_TAG_RECEIVE_NOTIFICATION_TIME_SETTING.equals(tag)) {
			// Position 0 maps to ON_BY_TIME and position 1 to ON. Any other position gives null
			// and is reported instead of posted.
			ReceiveNotificationTimeType type = ReceiveNotificationTimeType.getType(position);
			if (type == null) {
				DebugAssert.failOrLog("Invalid ReceiveNotificationTimeType id.");
				return;
			}
			if (mCurrentReceiveNotificationTimeType == type) {
				return; // 変化無し
			}

			// Sends the type's receiveSettingsType. Only the timed mode also sends the window,
			// taken from the stored bounds.
			PostMeSettingsPushParamsBuilder builder = PostMeSettingsPushParamsBuilder.of(mCurrentUser, type.receiveSettingsType);
			if (type == ReceiveNotificationTimeType.ON_BY_TIME) {
				builder.receiveTimeFrom(mReceiveNotificationFrom);
				builder.receiveTimeTil(mReceiveNotificationTil);
			}
			API.APICallback<APIRes.PostMeSettingsPush> callback = new LobiAPICallback<APIRes.PostMeSettingsPush>(this, false) {
				@Override
				public void onResponse(APIRes.PostMeSettingsPush response) {
					super.onResponse(response);
					// The row changes only after the server reports success, so on failure it
					// keeps showing the old mode.
					if (response.success) {
						runOnUiThread(() -> updateReceiveNotificationTimeType(type));
					}
				}
			};
			API.postMeSettingsPush(builder.build(), callback);
		}
	}

	@Override
	public void onMultilineDialogButtonClick(final int index, String listTag) {
		if (FRAGMENT_TAG_SOUND_SETTING.equals(listTag)) {

			// The button's index goes through getSoundId, so an out-of-range index resolves to the
			// first id.
			final String soundId = getSoundId(index);
			if (TextUtils.equals(soundId, mCurrentSoundId)) {
				return; // 変化無し
			}

			// The parameters are built by hand: the user token from APIUtil.setUserToken, plus the
			// chosen id under "sound".
			Map<String, String> params = new HashMap<>();
			APIUtil.setUserToken(params, mCurrentUser);
			params.put("sound", soundId);
			API.APICallback<APIRes.Success> callback = new LobiAPICallback<APIRes.Success>(this, false) {
				@Override
				public void onResponse(APIRes.Success response) {
					super.onResponse(response);
					if (response.success) {
						// Going through updateNotificationSoundSettings refreshes mCurrentSoundId,
						// the label and which row the next dialog checks.
						runOnUiThread(() -> updateNotificationSoundSettings(soundId));
					}
				}
			};
			API.postMeSettingsPushSound(params, callback);
		}
	}

	/**
	 * Posts the switch state for one notification type; the only construction here passes "all".
	 * The switch has already moved before the server answers, so the error path moves it back.
	 */
	private class ReceiveNotificationButtonChangedListener implements LobiSwitchCompat.OnCheckedChangeListener {
		private String mNotificationType;

		public ReceiveNotificationButtonChangedListener(String type) {
			mNotificationType = type;
		}

		@Override
		public void onCheckedChanged(LobiSwitchCompat compoundButton, boolean isOn) {
			LobiAPICallback callback = new LobiAPICallback<APIRes.Success>(PushNotificationActivity.this, false) {
				@Override
				public void onResponse(APIRes.Success response) {
					super.onResponse(response);
					// After a response, the detail area follows the new switch state.
					runOnUiThread(() -> updateIsReceivedNotification(isOn));
				}
				@Override
				protected void onPostError() {
					super.onPostError();
					// Reverting without the callback keeps the revert from posting another
					// request.
					postToHandler(() -> compoundButton.setCheckedWithoutCallback(!isOn));
				}
			};
			API.postMeSettingsNotifications(PostMeSettingsNotificationsParamsBuilder.of(mCurrentUser, mNotificationType, isOn).build(), callback);
		}
	}

	/**
	 * Base for the two time rows. A subclass decides which bound the pick replaces; this class
	 * opens the picker, posts the resulting window and redraws the window on success.
	 */
	private abstract class OnSetReceiveNotificationTimeListener implements View.OnClickListener {
		/**
		 * The time shown when this listener was built, used as the picker's start value.
		 * mUpdatedTime holds the latest pick and starts equal to it.
		 */
		final String mCurrentSettingTime;
		String mUpdatedTime;

		OnSetReceiveNotificationTimeListener(String currentSettingTime) {
			mCurrentSettingTime = currentSettingTime; // 変更前の設定値
			mUpdatedTime = currentSettingTime; // 変更後の設定値 (defaultは現在の設定値)
		}

		@Override
		public void onClick(View view) {
			String currentSettingTime = mCurrentSettingTime;
			// Only the number of ":"-separated parts is checked. "2200" has one part and falls
			// back to DEFAULT_TIME, giving hour 0 and minute 0. Each part of an accepted value
			// must parse as an integer.
			if (currentSettingTime.split(":").length != 2) {
				Crashlytics.log("Invalid push notification receiving time:" + currentSettingTime);
				currentSettingTime = DEFAULT_TIME;
			}
			// For "22:30", the picker starts at hour 22 and minute 30.
			int initHour = Integer.parseInt(currentSettingTime.split(":")[0]);
			int initMinute = Integer.parseInt(currentSettingTime.split(":")[1]);
			TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// The pick is stored first so that getPostFrom or getPostTil returns it; both
					// bounds are then normalized again before the comparison.
					mUpdatedTime = TimeUtil.getTimeHmm(hourOfDay, minute);
					String postFrom = TimeUtil.getTimeHmm(getPostFrom());
					String postTil = TimeUtil.getTimeHmm(getPostTil());
					// 時間を戻して同じ時刻を選んだ場合は何もしない。
					if (TextUtils.equals(postFrom, mReceiveNotificationFrom)
							&& TextUtils.equals(postTil, mReceiveNotificationTil)) {
						return;
					}
					// getActivity is used because inside this anonymous listener, this does not
					// refer to the activity.
					API.APICallback<APIRes.PostMeSettingsPush> callback = new LobiAPICallback<APIRes.PostMeSettingsPush>(getActivity(), false) {
						@Override
						public void onResponse(APIRes.PostMeSettingsPush response) {
							super.onResponse(response);
							if (response.success) {
								// Success redraws the window and rebuilds both listeners with the
								// saved bounds. On failure, the rows keep showing the old times.
								runOnUiThread(() -> updateReceiveNotificationTime(postFrom, postTil));
							}
						}
					};
					// With from "22:00" and til "7:00", picking 23:00 on the start row posts 23:00
					// with 7:00, each as formatted by getTimeHmm. Picking 22:00 again matches both
					// stored bounds and sends nothing.
					postReceiveNotificationTime(postFrom, postTil, callback);
				}
			};
			// The last argument opens the picker in 24-hour mode.
			new TimePickerDialog(PushNotificationActivity.this, listener, initHour, initMinute, true).show();
		}

		protected abstract String getPostFrom();
		protected abstract String getPostTil();

		/**
		 * Posts type "1", the same string ON_BY_TIME sends, together with both bounds.
		 */
		private void postReceiveNotificationTime(String postFrom, String postTil, API.APICallback<APIRes.PostMeSettingsPush> callback) {
			API.postMeSettingsPush(PostMeSettingsPushParamsBuilder.of(mCurrentUser, "1")
					.receiveTimeFrom(postFrom)
					.receiveTimeTil(postTil)
					.build(), callback);
		}

		final PushNotificationActivity getActivity() {
			return PushNotificationActivity.this;
		}
	}

	/**
	 * Edits the start: the pick replaces from, and the captured end is sent unchanged.
	 */
	private class OnSetReceiveNotificationFromListener extends OnSetReceiveNotificationTimeListener {
		private final String mReceiveNotificationTil;

		OnSetReceiveNotificationFromListener(String currentSettingTime, String receiveNotificationTil) {
			super(currentSettingTime);
			mReceiveNotificationTil = receiveNotificationTil;
		}

		@Override
		protected String getPostFrom() {
			return mUpdatedTime;
		}

		@Override
		protected String getPostTil() {
			return mReceiveNotificationTil;
		}
	}

	/**
	 * Edits the end: the captured start is sent unchanged, and the pick replaces til.
	 */
	private class OnSetReceiveNotificationTilListener extends OnSetReceiveNotificationTimeListener {
		private final String mReceiveNotificationFrom;

		OnSetReceiveNotificationTilListener(String receiveNotificationFrom, String currentSettingTime) {
			super(currentSettingTime);
			mReceiveNotificationFrom = receiveNotificationFrom;
		}

		@Override
		protected String getPostFrom() {
			return mReceiveNotificationFrom;
		}

		@Override
		protected String getPostTil() {
			return mUpdatedTime;
		}
	}

	/**
	 * Maps each mode to the type string posted to the server, its row position in the selection
	 * dialog and its label. getType reverses the position mapping by linear search and returns
	 * null when no position matches.
	 */
	private enum ReceiveNotificationTimeType {
		ON_BY_TIME("1", 0, R.string.lobi_receive_notification_time_on),
		ON("0", 1, R.string.lobi_receive_notification_time_off);

		String receiveSettingsType;
		int listPosition;
		int listLabelId;

		ReceiveNotificationTimeType(String receiveSettingsType, int listPosition, int listLabelId) {
			this.receiveSettingsType = receiveSettingsType;
			this.listPosition = listPosition;
			this.listLabelId = listLabelId;
		}

		String getLabel(Context context) {
			return context.getString(listLabelId);
		}

		static ReceiveNotificationTimeType getType(int position) {
			for (ReceiveNotificationTimeType type : ReceiveNotificationTimeType.values()) {
				if (type.listPosition == position) {
					return type;
				}
			}
			return null;
		}
	}

    /**
     * Does nothing unless hasOreo is true. The positive button starts addNotificationSound.
     */
    private void explainAddNotificationSound() {
        if (!DeviceUtil.hasOreo()) {
            return;
        }

        ConfirmDialogFragment.build(this)
                .setMessage(R.string.lobi_add_notification_sound_description)
                .setPositive(R.string.lobi_add)
                .setNegative(R.string.lobi_cancel)
                .setCancelable(true)
                .setListener(new ConfirmDialogFragment.OnClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialogInterface, int i, Bundle bundle) {
                        addNotificationSound();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialogInterface, int i, Bundle bundle) {}

                    @Override
                    public void onNeutralClick(DialogInterface dialogInterface, int i, Bundle bundle) {}
                })
                .showOnce();
    }

    /**
     * Registers the sound only when storage permission is held; without it, the user first sees an
     * explanation that leads to the permission request. Success shows a toast and hides the row;
     * failure shows a generic error toast and leaves the row visible.
     */
    private void addNotificationSound() {
        if (!DeviceUtil.hasOreo()) {
            return;
        }
        // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED, so this test
        // is the same as checking for GRANTED.
        boolean isWriteExternalStoragePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;
        if (!isWriteExternalStoragePermissionGranted) {
            explainAddNotificationSoundPermission();
        } else {
            if (NotificationChannelRegister.registerNotificationSound(this)) {
                Toast.makeText(this, R.string.lobi_added_notification_sound, Toast.LENGTH_SHORT).show();
                mAddNotificationSoundContainer.setVisibility(View.GONE);
            } else {
                Toast.makeText(this, R.string.lobi_something_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Explains the need for storage permission before asking. The positive button moves on to
     * requestAddNotificationSoundPermission; cancel ends the flow.
     */
    private void explainAddNotificationSoundPermission() {
        ConfirmDialogFragment.build(this)
                .setMessage(R.string.lobi_request_add_notification_sound_permission)
                .setPositive(R.string.lobi_ok)
                .setNegative(R.string.lobi_cancel)
                .setCancelable(true)
                .setListener(new ConfirmDialogFragment.OnClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialogInterface, int i, Bundle bundle) {
                        requestAddNotificationSoundPermission();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialogInterface, int i, Bundle bundle) {}

                    @Override
                    public void onNeutralClick(DialogInterface dialogInterface, int i, Bundle bundle) {}
                })
                .showOnce();
    }

    private void requestAddNotificationSoundPermission() {
        // When shouldShowRequestPermissionRationale is true, the system dialog is used and its
        // answer arrives in onRequestPermissionsResult. When it is false, the user is sent to the
        // app's system settings instead.
        boolean showRequestRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (showRequestRationale) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_GRANT_REGISTER_SOUND_PERMISSION);
        } else {
            // 許可しない(今後表示しない)
            ConfirmDialogFragment.build(this)
                    .setMessage(R.string.lobi_request_add_notification_sound_permission_in_setting)
                    .setPositive(R.string.lobi_request_permission_dialog_setting)
                    .setNegative(R.string.lobi_cancel)
                    .setCancelable(true)
                    .setListener(new ConfirmDialogFragment.OnClickListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialogInterface, int i, Bundle bundle) {
                            // The flag is set before leaving so that onResume retries the
                            // registration when the user returns.
                            mIsRequestedAddSoundPermissionAtSetting = true;
                            SettingUtil.startSystemApplicationDetailsSettings(PushNotificationActivity.this);
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialogInterface, int i, Bundle bundle) {}

                        @Override
                        public void onNeutralClick(DialogInterface dialogInterface, int i, Bundle bundle) {}
                    })
                    .showOnce();
        }
    }
}
