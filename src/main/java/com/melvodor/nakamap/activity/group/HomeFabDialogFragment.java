/*
 * Shows a full-screen dialog offering two actions, creating a group or entering an invite code,
 * whose labels and buttons grow and fade in as the dialog is built and shrink away when the FAB
 * inside it is tapped. onCreateDialog wires every click listener and starts the show animations.
 * The FAB handler starts the hide animations, then posts dismiss after 250 ms, which matches the
 * longest hide duration. showItems and hideItems follow the same steps: skip if the view is
 * already in the target visibility, cancel any running animation, reset alpha and scale to the
 * start values, then animate with the shared interpolator.
 */
package com.melvodor.nakamap.activity.group;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.animation.Interpolator;

import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.BaseDialogFragment;
import com.melvodor.nakamap.groupcreate.GroupCreateActivity;
import com.melvodor.nakamap.invitation.InputInviteCodeActivity;

public class HomeFabDialogFragment extends BaseDialogFragment {
    public static final String TAG = HomeFabDialogFragment.class.getSimpleName();

    /**
     * The invite-code pair uses the 50 ms "first" durations to show and the create-group pair the
     * 250 ms ones. On hide the roles swap, so the invite-code items appear first and disappear
     * last.
     */
    private static final int FIRST_ITEM_SHOW_DURATION = 50;
    private static final int SECOND_ITEM_SHOW_DURATION = 250;
    private static final int FIRST_ITEM_HIDE_DURATION = 50;
    private static final int SECOND_ITEM_HIDE_DURATION = 250;
    private static final int DIALOG_HIDE_DELAY_DURATION = 250;

    private static final Interpolator LINEAR_OUT_SLOW_IN_INTERPOLATOR = new LinearOutSlowInInterpolator();

    public static void showDialog(FragmentActivity activity) {
        new HomeFabDialogFragment().show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        final Dialog dialog = new Dialog(activity, R.style.lobi_custom_dialog);
        dialog.setContentView(R.layout.lobi_home_fab_dialog_fragment);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.lobi_Animation);
            // -1 is MATCH_PARENT for both width and height, so the root view covers the whole
            // screen and catches taps outside the items.
            window.setLayout(-1, -1);
        }
        // A tap on the background dismisses at once, with no hide animation.
        dialog.findViewById(R.id.lobi_home_fab_root).setOnClickListener((view) -> dialog.dismiss());

        // アニメーションさせる View の参照を取得
        View createGroupLabel = dialog.findViewById(R.id.lobi_home_fab_create_group_label);
        View createGroupButton = dialog.findViewById(R.id.lobi_home_fab_create_group_button);
        createGroupButton.setOnClickListener((view) -> {
            GroupCreateActivity.start(view.getContext(), "Home");
            dismiss();
        });

        View inviteCodeLabel = dialog.findViewById(R.id.lobi_home_fab_input_invite_code_label);
        View inviteCodeButton = dialog.findViewById(R.id.lobi_home_fab_input_invite_code_button);
        inviteCodeButton.setOnClickListener((view) -> {
            InputInviteCodeActivity.startInputInviteCodeActivity(view.getContext());
            dismiss();
        });

        // ダイアログを開いたときにアニメーションを開始
        showItems(createGroupLabel, SECOND_ITEM_SHOW_DURATION);
        showItems(createGroupButton, SECOND_ITEM_SHOW_DURATION);
        showItems(inviteCodeLabel, FIRST_ITEM_SHOW_DURATION);
        showItems(inviteCodeButton, FIRST_ITEM_SHOW_DURATION);

        // FAB がクリックされた時は、アニメーションさせた後でダイアログを消す
        FloatingActionButton fab = dialog.findViewById(R.id.lobi_home_fab);
        // The dismiss delay (DIALOG_HIDE_DELAY_DURATION, 250 ms) equals SECOND_ITEM_HIDE_DURATION,
        // so the slowest hide has run its course before the dialog closes.
        fab.setOnClickListener((fabView) -> {
            hideItems(createGroupLabel, FIRST_ITEM_HIDE_DURATION);
            hideItems(createGroupButton, FIRST_ITEM_HIDE_DURATION);
            hideItems(inviteCodeLabel, SECOND_ITEM_HIDE_DURATION);
            hideItems(inviteCodeButton, SECOND_ITEM_HIDE_DURATION);

            // アニメーション終了後にダイアログを消す
            new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, DIALOG_HIDE_DELAY_DURATION);
        });

        return dialog;
    }

    private static void showItems(View view, int duration) {
        // An item that is already VISIBLE gets no entry animation, so the items must start
        // INVISIBLE or GONE for the show effect to play.
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        // Stops any in-progress animation on this view before its properties are reset, so two
        // animations do not drive the same properties.
        view.animate().cancel();

        view.setAlpha(0.0F);
        view.setScaleY(0.0F);
        view.setScaleX(0.0F);

        // view.animate() returns the view's single animator, so setListener replaces whatever
        // listener an earlier show or hide left on it.
        view.animate().scaleX(1.0F).scaleY(1.0F).alpha(1.0F).setDuration(duration)
                .setInterpolator(LINEAR_OUT_SLOW_IN_INTERPOLATOR)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Visibility is switched on at the start, while the view is still at scale
                        // 0 and alpha 0, so it does not flash at full size.
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }

    public static void hideItems(View view, int duration) {
        // A view that is already GONE is left alone, which makes a repeated hide a no-op.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        view.animate().cancel();

        view.setAlpha(1.0F);
        view.setScaleY(1.0F);
        view.setScaleX(1.0F);

        view.animate().scaleX(0.0F).scaleY(0.0F).alpha(0.0F).setDuration(duration)
                .setInterpolator(LINEAR_OUT_SLOW_IN_INTERPOLATOR)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Setting GONE at the end hides the item from layout. It also lets a later
                        // showItems pass its visibility check and animate again.
                        view.setVisibility(View.GONE);
                    }
                });
    }
}
