/*
 * Lets the user pick what kind of group to create. The Game, Public and Private buttons report
 * their choice to the host through the listener captured in onAttach. A fourth "universal" button
 * appears only after a server lookup returns a pickup public category with a non-empty uid. That
 * button bypasses the listener and swaps the settings fragment into the host's container itself.
 * The fetched category is cached in a field, so later resumes reuse it instead of calling the
 * server again, and onResume requires the host to be CreateNewGroupActivity.
 */
package com.melvodor.nakamap.activity.group;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.group.CreateNewGroupActivity.GroupType;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.util.HashMap;

public class ChooseGroupTypeFragment extends BaseFragment {
    public static final String TAG = ChooseGroupTypeFragment.class.getName();

    public interface ChooseGroupTypeFragmentListener {
        public void onChooseGroupType(GroupType type);
    }

    private ChooseGroupTypeFragmentListener mListener;
    private PublicCategoryValue mPublicCategoryValue;
    private View mUniversalButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener leaves mListener null, and the three
            // fixed buttons then silently do nothing because of their null checks.
            mListener = (ChooseGroupTypeFragmentListener)activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.lobi_group_choose_group_type_fragment, null);

        layout.findViewById(R.id.lobi_group_choose_group_type_game_title_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onChooseGroupType(GroupType.Game);
                }
            }
        });

        // Kept in a field with no click handler yet, because its visibility and handler depend on
        // the asynchronous category result applied in setUniversalButton.
        mUniversalButton = layout.findViewById(R.id.lobi_group_choose_group_type_universal_select);

        layout.findViewById(R.id.lobi_group_choose_group_type_get_category_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onChooseGroupType(GroupType.Public);
                }
            }
        });

        layout.findViewById(R.id.lobi_group_choose_group_type_private).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onChooseGroupType(GroupType.Private);
                }
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes CreateNewGroupActivity is the host; under any other activity it throws
        // ClassCastException.
        final CreateNewGroupActivity activity = (CreateNewGroupActivity) getActivity();
        if (activity != null) {
            activity.setActionbarTitle(R.string.lobi_create_group);
        }

        // The category is fetched once and cached; after a failed fetch the field stays null, so
        // the next resume tries again.
        if (mPublicCategoryValue == null) {
            getPublicCategoriesPickup();
        } else {
            setUniversalButton(mPublicCategoryValue);
        }
    }

    private void setUniversalButton(final PublicCategoryValue publicCategoryValue) {
        // The view field is null before onCreateView has run; nothing can be shown then.
        if (mUniversalButton == null) {
            return;
        }
        // A null category or a null or empty uid hides the button with GONE, so it takes no layout
        // space.
        final boolean isVisible = publicCategoryValue != null && !TextUtils.isEmpty(publicCategoryValue.getUid());
        // Visibility goes through runOnUiThreadSafely because this method is also reached from the
        // API callback.
        runOnUiThreadSafely(new Runnable() {
            @Override
            public void run() {
                mUniversalButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        });

        // The handler is attached only when the button is shown, capturing this particular
        // category.
        if (isVisible) {
            mUniversalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Defaults to Public; the category's type string must exactly match an enum
                    // name, so "Private" gives Private, while an unknown string makes valueOf
                    // throw and the catch keeps Public.
                    GroupType groupType = GroupType.Public;
                    try {
                        if (publicCategoryValue != null && publicCategoryValue .getType() != null) {
                            groupType = GroupType.valueOf(publicCategoryValue.getType());
                        }
                    } catch (IllegalArgumentException e) { }
                    // Name, description and game are null; only the category is handed to the
                    // settings screen.
                    NewGroupSettingFragment fragment = NewGroupSettingFragment.newInstance(groupType, null, null, null, publicCategoryValue);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.lobi_create_group_root_container, fragment, NewGroupSettingFragment.TAG);
                    // The replace adds no back-stack entry, so the host's Up handling finishes the
                    // activity rather than returning to this chooser.
                    transaction.commitAllowingStateLoss();
                }
            });
        }
    }

    private void getPublicCategoriesPickup() {
        LobiAPICallback<APIRes.GetPublicCategories> apiCallback = new LobiAPICallback<APIRes.GetPublicCategories>(getActivity()) {
            @Override
            public void onResponse(APIRes.GetPublicCategories res) {
                super.onResponse(res);
                // Stored before display so that a later onResume can reuse it without refetching.
                mPublicCategoryValue = res.publicCategory;
                setUniversalButton(mPublicCategoryValue);
            }

            @Override
            protected void onPostError() {
                super.onPostError();
                // On error the button is hidden and the cache stays null, so the next onResume
                // retries.
                setUniversalButton(null);
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // The request carries the current account's user token.
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        API.getPublicCategoriesPickup(params, apiCallback);
    }
}
