/*
 * Builds the "other" menu tab as a ListView: the current account is the header, a stamp ad banner
 * is the footer, and each menu row starts its own screen. onResume refreshes the account header
 * and asks the stamp video reward manager whether that menu row should be shown. The header's
 * switch-account button opens an account list sheet. That sheet calls back here either to switch
 * users or to open a sign-in dialog, and the dialog's button callback then starts the chosen login
 * flow.
 */
package com.melvodor.nakamap.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.AccountRepository;
import com.melvodor.libnakamap.datastore.RemoveLevel;
import com.melvodor.libnakamap.net.LobiUrlFactory;
import com.melvodor.libnakamap.value.StampVideoRewardCampaignValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.Nakamap;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.announcement.AnnouncementActivity;
import com.melvodor.nakamap.activity.benefit.AdBaseActivity;
import com.melvodor.nakamap.activity.common.BaseWebViewActivity;
import com.melvodor.nakamap.activity.friend.AddFriendActivity;
import com.melvodor.nakamap.activity.profile.ProfileTopActivity;
import com.melvodor.nakamap.activity.reward.StampVideoRewardCampaignActivity;
import com.melvodor.nakamap.activity.setting.AccountListBottomSheetDialog;
import com.melvodor.nakamap.activity.setting.OnAccountItemClickListener;
import com.melvodor.nakamap.activity.setting.SwitchAccountAnalytics;
import com.melvodor.nakamap.activity.splash.FacebookLoginActivity;
import com.melvodor.nakamap.activity.splash.TwitterLoginActivity;
import com.melvodor.nakamap.activity.stamp.MyStampActivity;
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationContainer;
import com.melvodor.nakamap.components.LoginDialogFragment;
import com.melvodor.nakamap.components.OtherMenuAdapter;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.UserAccountView;
import com.melvodor.nakamap.live.LiveStreamService;
import com.melvodor.nakamap.reward.stampvideoreward.StampVideoRewardHelper;
import com.melvodor.nakamap.reward.stampvideoreward.StampVideoRewardManager;
import com.melvodor.nakamap.utils.SignOutUtils;

import java.util.Objects;

import timber.log.Timber;

public class OtherFragment extends BaseFragment implements
        OnAccountItemClickListener, LoginDialogFragment.OnClickListener {
    /**
     * Request codes passed with setTargetFragment so each dialog is tied back to this fragment: 0
     * for the account list sheet and 1 for the login dialog.
     */
    private static final int RC_ACCOUNT_LIST_MENU = 0;
    private static final int RC_LOGIN_DIALOG = 1;

    /**
     * スタンプバナーコンテナ
     */
    private AdGenerationContainer mStampBanner;

    private OtherMenuAdapter mOtherMenuAdapter;

    private UserAccountView mUserAccountView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The header and footer are added before setAdapter, which ListView required before API
        // 19.
        View root = inflater.inflate(R.layout.lobi_other_fragment, container, false);
        ListView listView = root.findViewById(R.id.lobi_other_menu_list);

        // フッター部分のバナー
        View footerView = inflater.inflate(R.layout.lobi_other_menu_footer_view, null);
        // If the ad fails to load, the callback hides the banner view so no blank footer space
        // remains.
        mStampBanner = footerView.findViewById(R.id.lobi_other_settings_footer_ad);
        mStampBanner.setOnLoadFailed(() -> {
            mStampBanner.setVisibility(View.GONE);
            return null;
        });
        // A load starts every time the view is created; the banner is released again in
        // onDestroyView.
        mStampBanner.reload();
        // リストにセット
        listView.addFooterView(footerView, null, false);

        // ヘッダー部分のアカウント表示
        mUserAccountView = new UserAccountView(getActivity());
        // Tapping the header does the same as the PROFILE menu item: it passes the current user as
        // both arguments of startProfileWithEdit.
        mUserAccountView.setOnClickListener(view -> ProfileTopActivity.startProfileWithEdit(AccountDatastore.getCurrentUser(),
                AccountDatastore.getCurrentUser()));
        // While LiveStreamService is running, switching accounts is refused with a toast and no
        // sheet is opened.
        mUserAccountView.setOnSwitchAccountClickListener(view -> {
            Context context = requireContext();
            if (LiveStreamService.isRunning(context)) {
                Toast.makeText(context, R.string.lobi_cannot_operate_while_live,
                        Toast.LENGTH_SHORT).show();

                return;
            }
            AccountListBottomSheetDialog dialog = new AccountListBottomSheetDialog();
            // The target fragment lets the sheet reach this fragment, which implements
            // OnAccountItemClickListener.
            dialog.setTargetFragment(this, RC_ACCOUNT_LIST_MENU);
            dialog.show(requireFragmentManager(), null);
            SwitchAccountAnalytics.onSwitchAccountButtonClick();
        });
        // リストにセット
        listView.addHeaderView(mUserAccountView, null, false);

        // OtherMenuAdapterを設定
        mOtherMenuAdapter = new OtherMenuAdapter(getActivity());
        listView.setAdapter(mOtherMenuAdapter);
        // The position includes the header row, so the adapter index is position - 1. For example,
        // the first menu row arrives as position 1 and maps to adapter item 0. Only rows whose
        // adapter id is 1 are treated as menu entries; clicks on any other id are ignored.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // ID 1 のアイテムのみメニューとして扱う
            if (id == 1L) {
                onOtherMenuItemClick((OtherMenuAdapter.OtherMenuContentItem)
                        mOtherMenuAdapter.getItem(position - 1));
            }
        });

        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the reward row and the header reflect changes made on other
        // screens, such as an account switch.
        updateStampVideoRewardMenu();
        mUserAccountView.updateAccount(AccountDatastore.getCurrentUser());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // mStampBanner is always assigned in onCreateView, so it is non-null here.
        mStampBanner.destroy();
    }

    /**
     * othersメニュー
     *
     * @return OtherFragment
     */
    public static OtherFragment newInstance() {
        return new OtherFragment();
    }

    /**
     * Others内のメニューアイテムをクリックしたときに呼ばれる
     *
     * @param menuItem クリックされたメニューアイテム
     */
    private void onOtherMenuItemClick(OtherMenuAdapter.OtherMenuContentItem menuItem) {
        // A null item is ignored before any routing state is touched.
        if (menuItem == null) {
            return;
        }

        // Runs for every non-null item, including types that fall through to the default branch,
        // before the target screen is started.
        PathRouter.removePathsGreaterThan("/");

        switch (menuItem.getContentType()) {
            case PROFILE:
                UserValue currentUser = AccountDatastore.getCurrentUser();
                ProfileTopActivity.startProfileWithEdit(currentUser, currentUser);
                break;
            case FIND_USER:
                AddFriendActivity.startAddFriend();
                break;
            case PRE_ORDER:
                AdBaseActivity.startFromMenu("/ad_pre_order");
                break;
            case PERK_LIST:
                AdBaseActivity.startFromMenu("/ad_perk");
                break;
            case GAME_NEWS:
                BaseWebViewActivity.startGameNewsListWebView(getActivity());
                break;
            case ANNOUNCEMENT:
                AnnouncementActivity.startAnnouncementActivity(getContext());
                break;
            case STAMP_STORE:
                PathRouter.startPath("/store", Intent.FLAG_ACTIVITY_NO_ANIMATION);
                break;
            case MY_STAMP:
                MyStampActivity.startMyStampActivity(getContext(), "other tab",
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                break;
            case STAMP_VIDEO_REWARD:
                // requireNonNull throws if the fragment is detached, whereas the other branches
                // pass getContext or getActivity unchecked.
                StampVideoRewardCampaignActivity.startActivity(Objects.requireNonNull(getContext()));
                break;
            case PURCHASE:
                BaseWebViewActivity.startPremiumWebView(getActivity(), "");
                break;
            case SETTINGS:
                PathRouter.startPath("/app_settings", Intent.FLAG_ACTIVITY_NO_ANIMATION);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoggedInAccountClick(UserValue accountUser, UserValue currentUser) {
        Timber.d("onLoggedInAccountClick " + accountUser.getUid() + ", " + accountUser.getName() +
                ", current: " + currentUser.getName());
        boolean shouldSwitch = !accountUser.equals(currentUser);
        if (shouldSwitch) {
            // 一旦サービスを止める
            SignOutUtils.stopServices(requireContext());
            SignOutUtils.resetLoginData(requireContext(), RemoveLevel.SWITCH_ACCOUNT);
            AccountRepository.switchUserTo(accountUser);
            Nakamap.startNakamapIfNotStarted(requireActivity(), true);
        }

        SwitchAccountAnalytics.onLoggedInAccountClick(!shouldSwitch);
    }

    @Override
    public void onLoginOtherAccountClick() {
        // 一旦サービスを止める
        SignOutUtils.stopServices(requireContext());

        // ログイン画面へ
        LoginDialogFragment.Builder builder = new LoginDialogFragment.Builder()
                .setType(LoginDialogFragment.DialogType.DIALOG_TYPE_SIGN_IN)
                .setTargetFragment(OtherFragment.this, RC_LOGIN_DIALOG);

        builder.show(requireFragmentManager());

        SwitchAccountAnalytics.onLoginOtherAccountClick();
    }

    // LoginDialogFragment.OnClickListener

    @Override
    public void onClick(Dialog dialog, String tag, LoginDialogFragment.ButtonType buttonType) {
        switch (buttonType) {
            case BUTTON_TYPE_SIGN_UP_TWITTER:
                TwitterLoginActivity.startTwitterLoginActivity(requireContext(), true);
                break;
            case BUTTON_TYPE_SIGN_UP_FACEBOOK:
                FacebookLoginActivity.startFacebookLoginActivity(requireContext(), true);
                break;
            case BUTTON_TYPE_SIGN_UP_MAIL:
                BaseWebViewActivity.startBaseWebView(LobiUrlFactory.createWebUri("/inapp/signup/password"),
                        getString(R.string.lobi_signup_with_mail), "MAIL_SIGNUP", true);
                break;
            case BUTTON_TYPE_SIGN_IN_TWITTER:
                TwitterLoginActivity.startTwitterLoginActivity(requireContext());
                break;
            case BUTTON_TYPE_SIGN_IN_FACEBOOK:
                FacebookLoginActivity.startFacebookLoginActivity(requireContext(), false);
                break;
            case BUTTON_TYPE_SIGN_IN_MAIL:
                BaseWebViewActivity.startBaseWebView(LobiUrlFactory.createWebUri("/inapp/signin/password"),
                        getString(R.string.lobi_login_with_mail), "MAIL_LOGIN", true);
                break;
        }

        // The dialog is dismissed after any button, including a button type with no case above.
        dialog.dismiss();
    }

    /**
     * スタンプ動画キャンペーンの表示更新
     */
    private void updateStampVideoRewardMenu() {
        StampVideoRewardManager manager = StampVideoRewardManager.getInstance();
        UserValue user = AccountDatastore.getCurrentUser();
        manager.fetchCampaignData(getContext(), user, new StampVideoRewardManager.GetCampaignCallback() {
            @Override
            public void onGetCampaign(StampVideoRewardCampaignValue value) {
                if (value.isDuringCampaign()) {
                    // 表示
                    mOtherMenuAdapter.setContentVisibility(OtherMenuAdapter.OtherMenuContentType.STAMP_VIDEO_REWARD, true);
                    // 通知関連のものの処理
                    StampVideoRewardHelper.updateHasNewCampaignTimeNotice(value);
                } else {
                    // 非表示
                    mOtherMenuAdapter.setContentVisibility(OtherMenuAdapter.OtherMenuContentType.STAMP_VIDEO_REWARD, false);
                }

                mOtherMenuAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError() {
                // 非表示
                mOtherMenuAdapter.setContentVisibility(OtherMenuAdapter.OtherMenuContentType.STAMP_VIDEO_REWARD, false);
                mOtherMenuAdapter.notifyDataSetChanged();
            }
        });
    }
}
