/*
 * Shows a grid of the enabled items from every stamp set that is not hidden, with an ad banner
 * above, and posts the tapped item as a stamp image to the group's chat. The three start methods
 * differ only in the router path and in whether a chat id to reply to is attached; all pass the
 * group through the intent. onCreate builds the item list once and the adapter draws thumbnails
 * from it. A tap looks up the set holding the item to fill stamp_uid, then posts. The screen
 * finishes once the post succeeds.
 */
package com.melvodor.nakamap.activity.stamp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.StampValue;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationContainer;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stamp picker: shows the items of the user's shown stamp sets and posts the tapped one to the
 * group, as a reply when a chat id is given.
 */
public class StampActivity extends BaseActivity {
    /**
     * Router paths: the reply start uses PATH_STAMP, the other two starts use the chat paths.
     */
    public static final String PATH_CHAT_STAMP = "/chat/stamp";
    public static final String PATH_STAMP = "/stamp";
    public static final String PATH_CHAT_EDIT_STAMP = "/chat/edit/stamp";

    private static final String EXTRA_GROUP_DETAIL_VALUE = "EXTRA_GROUP_DETAIL_VALUE";
    private static final String EXTRA_REPLY_TO = "EXTRA_REPLY_TO";

    /**
     * Kept so onDestroy can release the banner; it stays null if onCreate stops at the group
     * check.
     */
    private AdGenerationContainer mStampBanner;

    public static void startStamp(GroupDetailValue groupDetailValue) {
        startStamp(PATH_CHAT_STAMP, groupDetailValue, null);
    }

    public static void startStampEdit(GroupDetailValue groupDetailValue) {
        startStamp(PATH_CHAT_EDIT_STAMP, groupDetailValue, null);
    }

    /**
     * chatId goes into EXTRA_REPLY_TO and becomes the reply_to parameter of the post.
     */
    public static void startStampReply(GroupDetailValue groupDetailValue, String chatId) {
        startStamp(PATH_STAMP, groupDetailValue, chatId);
    }

    /**
     * replyTo is null for the two non-reply starts, and postStamp then leaves reply_to out.
     */
    private static void startStamp(String path, GroupDetailValue groupDetailValue, String replyTo) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putSerializable(EXTRA_GROUP_DETAIL_VALUE, groupDetailValue);
        bundle.putString(EXTRA_REPLY_TO, replyTo);
        PathRouter.startPath(bundle);
    }

    /**
     * The highlighted ("on") variant of a stamp set icon: "_on" before the file extension.
     */
    public static String formatThumbnailOn(String iconUrl) {
        // Null or empty input is returned as it is.
        if (TextUtils.isEmpty(iconUrl)) {
            return iconUrl;
        }
        int slash = iconUrl.lastIndexOf('/');
        int dot = iconUrl.lastIndexOf('.');
        if (dot <= slash) {
            return iconUrl + "_on";
        }
        // Example: x/i.png gives slash 1 and dot 3, so the result is x/i + _on + .png, that is
        // x/i_on.png.
        return iconUrl.substring(0, dot) + "_on" + iconUrl.substring(dot);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a group there is no chat to post to, so the screen closes before the layout is
        // set.
        final GroupDetailValue group = (GroupDetailValue) getIntent().getSerializableExtra(EXTRA_GROUP_DETAIL_VALUE);
        if (group == null) {
            finish();
            return;
        }
        setContentView(R.layout.lobi_stamp_activity);
        getSupportActionBarWithAssertNotNull().setTitle(R.string.lobi_my_stamp);
        getSupportActionBarWithAssertNotNull().setDisplayHomeAsUpEnabled(true);

        mStampBanner = findViewById(R.id.lobi_stamp_header_ad);
        // A failed ad load hides the banner. The callback must return a value, so the lambda
        // returns null.
        mStampBanner.setOnLoadFailed(() -> {
            mStampBanner.setVisibility(View.GONE);
            return null;
        });
        mStampBanner.reload();

        // Built once here. The adapter and the click listener both read this list, so a position
        // means the same item in both.
        final List<StampValue.Item> items = new ArrayList<>();
        for (StampValue stamp : TransactionDatastore.getStampList()) {
            // Hidden sets and sets with no item list add nothing.
            if (stamp.isHidden() || stamp.getItems() == null) continue;
            for (StampValue.Item item : stamp.getItems()) {
                if (item.isEnabled()) items.add(item);
            }
        }
        GridView grid = findViewById(R.id.lobi_stamp_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public StampValue.Item getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only when it is an ImageLoaderView; otherwise a new
                // one is made.
                ImageLoaderView view = convertView instanceof ImageLoaderView
                        ? (ImageLoaderView) convertView : new ImageLoaderView(StampActivity.this);
                // Each cell is square, with its side taken from lobi_stamp_picker_item_size.
                int size = getResources().getDimensionPixelSize(R.dimen.lobi_stamp_picker_item_size);
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.loadImage(getItem(position).getThumb());
                return view;
            }
        });
        // The category of the set holding the item is sent as stamp_uid.
        grid.setOnItemClickListener((parent, view, position, id) -> postStamp(group, findCategory(items.get(position)), items.get(position)));
    }

    /**
     * Scans the sets again, hidden ones included, and returns the category of the first set whose
     * items contain the target, compared with equals. Returns null when no set does.
     */
    private String findCategory(StampValue.Item target) {
        for (StampValue stamp : TransactionDatastore.getStampList()) {
            if (stamp.getItems() != null && stamp.getItems().contains(target)) return stamp.getCategory();
        }
        return null;
    }

    private void postStamp(GroupDetailValue group, String stampUid, StampValue.Item item) {
        Map<String, String> params = new HashMap<>();
        // A signed-in user is required here.
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        params.put("uid", group.getUid());
        params.put("type", "normal");
        params.put("image_type", "stamp");
        params.put("image", item.getImage());
        params.put("stamp_uid", stampUid);
        String replyTo = getIntent().getStringExtra(EXTRA_REPLY_TO);
        if (replyTo != null) {
            params.put("reply_to", replyTo);
        }
        // Only a successful response finishes the screen; errors are left to LobiAPICallback's own
        // handling.
        API.postGroupChat(params, new LobiAPICallback<APIRes.PostGroupChat>(this) {
            @Override
            public void onResponse(APIRes.PostGroupChat response) {
                super.onResponse(response);
                postToHandler(() -> finish());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The null check covers an activity that finished before the banner was found.
        super.onDestroy();
        if (mStampBanner != null) {
            mStampBanner.destroy();
            mStampBanner = null;
        }
    }
}
