/*
 * Lets the user choose which server environment the app talks to. A settings row opens a
 * single-select dialog of SERVER_TYPE_COUNT entries with the stored choice checked. Picking a
 * different entry saves it through Settings, updates the row's label, and restarts the app,
 * signing out first if the fragment was created with signOut set. init adds at most one instance
 * per activity, found by its tag.
 */
package com.melvodor.nakamap.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.setting.Settings;
import com.melvodor.nakamap.components.MultilineDialogFragment;
import com.melvodor.nakamap.components.MultilineSingleSelectDialogFragment;
import com.melvodor.nakamap.live.LiveStreamService;
import com.melvodor.nakamap.utils.SignOutUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Pair;

public class ServerSettingFragment extends Fragment implements
        MultilineDialogFragment.OnMultilineDialogItemClickListener {

    /**
     * Argument key for the signOut flag written by init and read in onMultilineItemClick.
     */
    private static final String ARG_SIGN_OUT = "ARG_SIGN_OUT";

    private static final String FRAGMENT_TAG_SETTING_FRAGMENT = "FRAGMENT_TAG_SETTING_FRAGMENT";
    private static final String FRAGMENT_TAG_SERVER_SETTING_DIALOG = "FRAGMENT_TAG_SERVER_SETTING_DIALOG";

    /** 選択可能なサーバー種別の数 */
    private static final int SERVER_TYPE_COUNT = 8;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lobi_server_setting_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        view.findViewById(R.id.lobi_setting_general_server_setting).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Pair<String, Boolean>> items = new ArrayList<>();
                // The stored setting is read once, so one entry is checked when it lies within 0
                // to 7 and none otherwise.
                int currentSetting = getServerSetting();
                for (int i = 0; i < SERVER_TYPE_COUNT; i++) {
                    items.add(Pair.of(getServerTypeString(i), currentSetting == i));
                }

                new MultilineSingleSelectDialogFragment.Builder(ServerSettingFragment.this,
                        items)
                        .setTitle(getString(R.string.lobi_server))
                        .show(FRAGMENT_TAG_SERVER_SETTING_DIALOG);
            }
        });
        // Fills the label as soon as the view exists. The TextView is looked up through the
        // activity rather than through this view.
        updateServerStatus(getActivity());
    }

    private int getServerSetting() {
        return Settings.getServerSetting();
    }

    /**
     * For indices past 2, the name is built from type - 2 zero-padded to two digits: type 3 gives
     * "Dev01" and type 7 gives "Dev05". Locale.ENGLISH keeps the digits ASCII.
     */
    private String getServerTypeString(int type) {
        switch (type) {
            case 0:
                return "Production";
            case 1:
                return "Staging";
            case 2:
                return "Test";
            default:
                return String.format(Locale.ENGLISH, "Dev%02d", type - 2);
        }
    }

    private void updateServerStatus(Activity activity) {
        int type = getServerSetting();
        String displayString = getServerTypeString(type);
        TextView tv = activity.findViewById(R.id.lobi_setting_general_server_setting_sub_label);
        tv.setText(displayString);
    }

    /**
     * The tag check stops a second copy being added, for example when the activity is recreated
     * and the manager restores the existing fragment.
     */
    public static void init(FragmentActivity activity, int containerViewId, boolean signOut) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG_SETTING_FRAGMENT) == null) {
            ServerSettingFragment fragment = new ServerSettingFragment();
            Bundle args = new Bundle();
            args.putBoolean(ARG_SIGN_OUT, signOut);
            fragment.setArguments(args);
            fragmentManager.beginTransaction()
                    .add(containerViewId, fragment, FRAGMENT_TAG_SETTING_FRAGMENT)
                    .commit();
        }
    }

    //----------------------------------------- implements MultilineDialogFragment.OnMultilineDialogItemClickListener
    @Override
    public void onMultilineItemClick(AdapterView<?> parent, int position, String fragmentTag) {
        FragmentActivity activity = getActivity();
        // A running live stream blocks any change; a toast is shown and nothing is saved.
        if (LiveStreamService.isRunning(activity)) {
            Toast.makeText(getContext(), R.string.lobi_cannot_operate_while_live,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the server dialog's tag is handled. Re-selecting the current server returns without
        // saving or restarting.
        if (FRAGMENT_TAG_SERVER_SETTING_DIALOG.equals(fragmentTag)) {
            if (getServerSetting() == position) {
                return;
            }
            // The position is stored only when it matches one of the indices 0 to
            // SERVER_TYPE_COUNT - 1.
            for (int id = 0; id < SERVER_TYPE_COUNT; id++) {
                if (position == id) {
                    Settings.setServerSetting(id);
                    break;
                }
            }

            // The label is refreshed before the restart is triggered.
            updateServerStatus(activity);

            // Arguments exist when the fragment was created through init, which always sets
            // ARG_SIGN_OUT. The flag decides between signing out and restarting, or restarting
            // only.
            if (getArguments().getBoolean(ARG_SIGN_OUT, false)) {
                SignOutUtils.signOutAndRestart(activity);
            } else {
                SignOutUtils.restartApplication(activity);
            }
        }
    }
}
