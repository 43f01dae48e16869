/*
 * Shows photos in a full-screen swipeable pager. It runs in one of two modes. In pick mode it
 * lists the images of a local album, and each page has a checkbox that feeds the shared
 * SelectionManager, plus a send button. In view-only mode it shows posted chat assets, with a
 * download button. The pager is built once, on the first window focus, because each page fragment
 * is sized from the pager's measured width and height. Leaving by send or by drag-release bypasses
 * the normal exit animation and pops PathRouter paths, choosing the prefix from the last routed
 * path.
 */
package com.melvodor.nakamap.activity.chat;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.utils.DeviceUtil;
import com.melvodor.libnakamap.utils.ImageUtils;
import com.melvodor.libnakamap.value.AssetValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.gallery.HackyViewPagerForCustomPhotoView;
import com.melvodor.nakamap.components.CustomDragPhotoView;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.utils.ChatListUtil;
import com.melvodor.nakamap.utils.GalleryUtil;
import com.melvodor.nakamap.utils.SelectionManager;
import com.melvodor.nakamap.utils.schemes.LayoutUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class ChatPickPhotoPreviewActivity extends PathRoutedActivity {
    /**
     * Compared with PathRouter.getLastPath() in backBeforeGallery to decide whether the "/gallery"
     * or the "/album" paths are popped on exit.
     */
    public final static String PATH_PICK_PHOTO_PREVIEW_FROM_GALLERY = "/gallery/preview";
    public final static String PATH_PICK_PHOTO_PREVIEW_FROM_ALBUM = "/album/pickphoto/preview";

    /**
     * The presence of this key alone switches the screen to view-only mode. Its value is read back
     * as a serialized List of AssetValue.
     */
    public static final String EXTRAS_ASSETS = "EXTRAS_ASSETS";
    public static final String EXTRAS_ALBUM_NAME = "EXTRAS_ALBUM_NAME";
    public static final String EXTRAS_ALBUM_PATH = "EXTRAS_ALBUM_PATH";
    public static final String EXTRAS_ALBUM_ID = "EXTRAS_ALBUM_ID";

    /**
     * Converted from dp for the landscape checkbox margin. When the fragment has no activity, it
     * is instead multiplied by 4 and used directly as pixels.
     */
    private static final int DEFAULT_NAVIGATION_BAR_HEIGHT = 48;

    /**
     * Keeps setupViewPager to a single run, since window focus can change many times in the
     * activity's life.
     */
    private boolean mIsCompleteSetUpViewPager = false;
    /**
     * Set in setupImageData before any fragment is created, so createFragment and the drag
     * callbacks see the final mode.
     */
    private boolean mIsViewOnly = false;
    private HackyViewPagerForCustomPhotoView mViewPager;
    private TextView mCurrentPage;
    private TextView mAlbumName;
    private ImageView mCheckMarkView;
    private View mHeaderView;
    private View mCheckMarkContainer;
    private View mDownloadButton;
    /**
     * Created in setupViewPager, so it is null until the first window-focus callback.
     */
    ImagePreviewFragmentPagerAdapter mAdapter;
    /**
     * Assigned only in view-only mode. Page indexes of the pager map one-to-one onto this list.
     */
    List<AssetValue> mAssets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutUtils.showTranslucentStatusBarAndNavigation(this);
        // Sets the entry transition, from the right; finish() sets the matching reverse
        // transition.
        overridePendingTransition(R.anim.image_preview_animation_start_from_right, R.anim.image_preview_animation_end_to_left);
        setContentView(R.layout.lobi_chat_pick_photo_preview_activity);

        mViewPager = (HackyViewPagerForCustomPhotoView)findViewById(R.id.lobi_multi_image_preview_view_pager);

        mHeaderView = findViewById(R.id.lobi_multi_image_preview_header);
        // Back button
        findViewById(R.id.lobi_multi_image_preview_activity_back).setOnClickListener(v -> finish());

        mCheckMarkContainer = findViewById(R.id.lobi_multi_image_preview_activity_check_container);
        // Send button
        mCheckMarkContainer.setOnClickListener(v -> {
            // Tapping the send area with nothing selected does nothing.
            if(SelectionManager.getManager().hasSelection()){
                sendSelected();
                // Uses position 0, so the exit animation is the one that ends to the bottom.
                backBeforeGallery();
            }
        });
        mCheckMarkView = (ImageView) findViewById(R.id.lobi_multi_image_preview_activity_check_mark);

        // Download button
        mDownloadButton = findViewById(R.id.lobi_multi_image_preview_activity_download);
        mDownloadButton.setOnClickListener(v -> startDownload());

        // Current Count
        mCurrentPage = (TextView)findViewById(R.id.lobi_multi_image_preview_activity_current_page);

        mAlbumName = (TextView)findViewById(R.id.lobi_multi_image_preview_activity_album_name);
    }

    /**
     * Builds the pager here instead of in onCreate, because createFragment reads
     * mViewPager.getWidth() and getHeight(), which are zero before the first layout pass.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!mIsCompleteSetUpViewPager) {
            setupViewPager();
            mIsCompleteSetUpViewPager = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Sets the reverse slide transition for a plain back exit. backBeforeGallery calls
     * super.finish() to skip this and set its own animation.
     */
    @Override
    public void finish() {
        super.finish();
        // OUTイベントをサポート
        overridePendingTransition(R.anim.image_preview_animation_start_from_left, R.anim.image_preview_animation_end_to_right);
    }

    private void sendSelected(){
        SelectionManager.getManager().setTosend();
    }

    /**
     * The initial checkbox state comes from whether SelectionManager already contains this image.
     * The listeners keep the manager and the header check mark in step as the user toggles pages.
     */
    private ImagePreviewPageFragment createFragment(GalleryUtil.ImageData imageData) {
        boolean seleted = SelectionManager.getManager().getSelection().contains(imageData);
        ImagePreviewPageFragment fragment = ImagePreviewPageFragment.newInstance(imageData,mViewPager.getWidth(),mViewPager.getHeight(),seleted,mIsViewOnly);
        fragment.setSelectPhotoListener(new ImagePreviewPageFragment.SelectPhotoListener() {
            @Override
            public void onSelect() {
                SelectionManager.getManager().setSelectItem(imageData);
                // Any selection enables sending, so the icon can be switched on without querying
                // the manager.
                showCheckMarkIcon(true);
            }
            @Override
            public void onUnSelect() {
                SelectionManager.getManager().SetUnSelectItem(imageData);
                // Re-queries the manager, so the icon only turns off once the last selected image
                // is removed.
                showCheckMarkIcon(SelectionManager.getManager().hasSelection());
            }
        });

        fragment.setCustomDragPhotoViewListener(new CustomDragPhotoView.Callback() {
            @Override
            public boolean onCustomPhotoViewLongClick(String type) {
                // Long-press saving is only available in view-only mode. Returning true consumes
                // the gesture in both modes.
                if(mIsViewOnly) {
                    ChatListUtil.savePhotoToGallery(ChatPickPhotoPreviewActivity.this,type);
                }
                return true;
            }

            @Override
            public void onCustomPhotoViewReleasedOverLimit(int position) {
                // Releasing a drag past the limit sends the current selection in pick mode, then
                // exits. The position passed on decides the exit animation.
                if(!mIsViewOnly){
                    sendSelected();
                }
                backBeforeGallery(position);
            }

            @Override
            public void onCustomPhotoViewPositionChanged(int position) {
                // Taking the absolute value means a drag in either direction slides the header up
                // by the same number of pixels.
                translateHeaderView(-Math.abs(position));
            }

            @Override
            public void onCustomPhotoViewTap() {
                // Shows the bars and header when the screen is full-screen or the header is
                // hidden; otherwise hides both. One tap therefore toggles the chrome.
                if (LayoutUtils.isFullScreen(ChatPickPhotoPreviewActivity.this) || !isVisibleHeader()) {
                    LayoutUtils.showTranslucentStatusBarAndNavigation(ChatPickPhotoPreviewActivity.this);
                    fadeInHeaderView();
                } else {
                    LayoutUtils.hideStatusBarAndNavigation(ChatPickPhotoPreviewActivity.this);
                    fadeOutHeaderView();
                }
            }
        });

        return fragment;
    }

    private void setupViewPager() {
        mAdapter = new ImagePreviewFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Pages are zero-based, so for example page index 2 is displayed as number 3.
                changeCurrentPageText(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        setupImageData();

    }

    private void setupImageData() {
        final Bundle bundle = getIntent().getExtras();
        // With no extras, nothing is loaded and the adapter is never attached to the pager.
        if (bundle == null) {
            Timber.e(new NakamapException.Error("extra is invalidly empty"));
            return;
        }
        if(bundle.containsKey(EXTRAS_ASSETS)){
            mIsViewOnly = true;
            readAndSetPostedImages(bundle);
            showViewOnlyModeHeader();
        }else {
            readAndSetAlbumImages(bundle);
            showAlbumName(bundle.getString(EXTRAS_ALBUM_NAME));
            showNoViewOnlyModeHeader();
        }
    }

    private void readAndSetPostedImages(Bundle bundle){
        mAssets = (List<AssetValue>)bundle.getSerializable(EXTRAS_ASSETS);
        List<String> urlList = new ArrayList<>();
        // Each asset URL is turned into a WebP URL before conversion to ImageData, and the pages
        // are built synchronously on the UI thread.
        for(AssetValue asset : mAssets){
            urlList.add(ImageUtils.createWebpUrl(asset.getUrl()));
        }
        for(GalleryUtil.ImageData data : GalleryUtil.convertToImageData(urlList, true)){
            ImagePreviewPageFragment fragment = createFragment(data);
            mAdapter.setItem(fragment);
            mAdapter.notifyDataSetChanged();
        }
        // The adapter is attached only after all pages are added, and only then is the starting
        // page applied.
        mViewPager.setAdapter(mAdapter);
        setViewPagerInitialItem(bundle);
    }

    private void readAndSetAlbumImages(final Bundle bundle){
        // Without EXTRAS_ALBUM_PATH no album images are loaded and the pager stays without an
        // adapter.
        if(bundle.containsKey(EXTRAS_ALBUM_PATH)){
            final String path = bundle.getString(EXTRAS_ALBUM_PATH);
            final String id = bundle.getString(EXTRAS_ALBUM_ID);
            File albumFile = new File(path);
            // A single worker thread enumerates the album off the UI thread. Both callbacks hop
            // back through runOnUiThread, because creating fragments and touching the pager must
            // happen on the UI thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                GalleryUtil.OnFinish finishListener = () -> {
                    runOnUiThread(()->{
                        mViewPager.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        setViewPagerInitialItem(bundle);
                    });
                };
                GalleryUtil.OnImageFound imageFoundListener = (imageData)->{
                    runOnUiThread(()->{
                        ImagePreviewPageFragment fragment = createFragment(imageData);
                        mAdapter.setItem(fragment);
                    });
                };
                GalleryUtil.getAlbumImages(getApplicationContext(), id, albumFile, imageFoundListener, finishListener);
            });
            // Lets the worker thread end once the submitted task finishes. It does not cancel the
            // running enumeration.
            executor.shutdown();
        }
    }

    /**
     * The extra holds a zero-based page index. If the key is absent, the page-count text stays
     * unset until the user swipes.
     */
    private void setViewPagerInitialItem(Bundle bundle){
        if(bundle.containsKey("current_selected_item_id")){
            int itemId = bundle.getInt("current_selected_item_id");
            mViewPager.setCurrentItem(itemId);
            // setCurrentItem(0) on a pager already at 0 does not fire onPageSelected, so the
            // "1/total" text is set by hand here.
            if(mViewPager.getCurrentItem() == 0){
                changeCurrentPageText(1);
            }
        }
    }

    private void startDownload() {
        // An empty asset list makes this a no-op. Otherwise it saves the URL of the asset at the
        // current pager index.
        if(mAssets.size()>0) {
            ChatListUtil.savePhotoToGallery(this,mAssets.get(mViewPager.getCurrentItem()).getUrl());
        }
    }

    private void backBeforeGallery(){
        backBeforeGallery(0);
    }

    /**
     * Calls super.finish() to bypass this class's slide-out animation. A positive position selects
     * the animation ending to the top; zero or negative selects the one ending to the bottom.
     */
    private void backBeforeGallery(int position){
        super.finish();
        if (position > 0) {
            overridePendingTransition(R.anim.activity_fade_in, R.anim.image_preview_animation_end_to_top);
        } else {
            overridePendingTransition(R.anim.activity_fade_in, R.anim.image_preview_animation_end_to_bottom);
        }

        // pop preview and picker
        if(TextUtils.equals(PathRouter.getLastPath(),PATH_PICK_PHOTO_PREVIEW_FROM_GALLERY)){
            PathRouter.removePathsGreaterThanOrEqualTo("/gallery");
        }else{
            PathRouter.removePathsGreaterThanOrEqualTo("/album");
        }
    }


    private void changeCurrentPageText(int i) {
        // The total comes from the adapter's current size. For example, showing index 2 of 5 pages
        // passes 3 and 5 to the format string.
        mCurrentPage.setText(getString(R.string.lobi_photo_current_page, i, mAdapter.getCount()));
    }

    private void translateHeaderView(int value) {
        // Callers pass zero or a negative value, so the header only ever moves up or returns to
        // its place.
        mHeaderView.setTranslationY(value);
    }

    private void fadeOutHeaderView() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.toolbar_fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding only when the fade ends keeps isVisibleHeader() true while the header is
                // fading, so a tap during the fade still counts as visible.
                mHeaderView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        mHeaderView.startAnimation(anim);
    }

    private void fadeInHeaderView() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.toolbar_fade_in);
        mHeaderView.startAnimation(anim);
        // Made visible at once so the fade-in is drawn. Otherwise a header left GONE would stay
        // invisible.
        mHeaderView.setVisibility(View.VISIBLE);
    }

    private boolean isVisibleHeader() {
        return mHeaderView.getVisibility() == View.VISIBLE;
    }

    /**
     * View-only mode offers download and hides the send control; pick mode does the reverse.
     */
    private void showViewOnlyModeHeader(){
        mDownloadButton.setVisibility(View.VISIBLE);
        mCheckMarkContainer.setVisibility(View.GONE);
    }

    private void showNoViewOnlyModeHeader(){
        mDownloadButton.setVisibility(View.GONE);
        mCheckMarkContainer.setVisibility(View.VISIBLE);
    }

    private void showAlbumName(String albumName){
        mAlbumName.setText(albumName);
        mAlbumName.setVisibility(View.VISIBLE);
    }

    private void showCheckMarkIcon(boolean on){
        // The enabled icon signals that at least one image is selected and can be sent.
        mCheckMarkView.setImageResource(on ? R.drawable.icn_navi_action : R.drawable.icn_navi_action_disable);
    }

    /**
     * Renders one image page. Its display state is kept in the arguments bundle, while the
     * listeners are plain fields set by the activity, so every call through mSelectPhotoListener
     * is null-checked.
     */
    public static class ImagePreviewPageFragment extends Fragment {
        private static final String IMAGE_TYPE = "IMAGE_TYPE";
        private static final String IMAGE_URL = "IMAGE_URL";
        private static final String IMAGE_ID = "IMAGE_ID";
        private static final String WIDTH = "WIDTH";
        private static final String HEIGHT = "HEIGHT";
        private static final String SELECTED = "SELECTED";
        private static final String VIEW_ONLY = "VIEW_ONLY";
        private CustomDragPhotoView mCustomDragPhotoView;
        private CheckBox mCheckbox;
        private CustomDragPhotoView.Callback mCustomDragPhotoViewListener;
        private SelectPhotoListener mSelectPhotoListener;

        public interface SelectPhotoListener{
            void onSelect();
            void onUnSelect();
        }

        public void setSelectPhotoListener(SelectPhotoListener listener) {
            mSelectPhotoListener = listener;
        }

        public void setCustomDragPhotoViewListener(CustomDragPhotoView.Callback listener) {
            mCustomDragPhotoViewListener = listener;
        }

        /**
         * Packs the image's type, WebP URL and id together with the pager size, so the page can
         * decode the image to fit.
         */
        public static ImagePreviewPageFragment newInstance(GalleryUtil.ImageData data,int width,int height,boolean selected,boolean viewOnly){
            ImagePreviewPageFragment fragment = new ImagePreviewPageFragment();
            Bundle args  = new Bundle();
            args.putString(IMAGE_TYPE,data.getType());
            args.putString(IMAGE_URL,data.getWebpUrl());
            args.putInt(IMAGE_ID,data.getId());
            args.putInt(WIDTH,width);
            args.putInt(HEIGHT,height);
            args.putBoolean(SELECTED,selected);
            args.putBoolean(VIEW_ONLY,viewOnly);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            // attachToRoot is false because the pager adds the page view itself.
            return inflater.inflate(R.layout.lobi_chat_pick_photo_preview_viewwer,container,false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Bundle args = getArguments();
            // Without arguments the page stays blank and no listeners are wired.
            if(args == null){
                return;
            }

            int width = args.getInt(WIDTH);
            int height = args.getInt(HEIGHT);
            final boolean selected = args.getBoolean(SELECTED);
            mCheckbox = (CheckBox)view.findViewById(R.id.lobi_chat_pick_preview_checkbox);
            // Only checks the box when selected; the layout's default state covers the unselected
            // case.
            if(selected){
                mCheckbox.setChecked(true);
            }
            mCheckbox.setOnClickListener(v->{
                // 手動でON,OFFを切り替える
                if(mCheckbox.isChecked()){
                    mCheckbox.setChecked(true);
                    args.putBoolean(SELECTED,true);
                    if (mSelectPhotoListener != null) {
                        mSelectPhotoListener.onSelect();
                    }
                }else{
                    mCheckbox.setChecked(false);
                    args.putBoolean(SELECTED,false);
                    if (mSelectPhotoListener != null) {
                        mSelectPhotoListener.onUnSelect();
                    }
                }
            });
            setCheckBoxMargin();

            mCustomDragPhotoView = (CustomDragPhotoView) view.findViewById(R.id.lobi_chat_pick_preview_custom_drag_photo_view);

            String type = args.getString(IMAGE_TYPE);
            String url = args.getString(IMAGE_URL);
            boolean viewOnly = args.getBoolean(VIEW_ONLY);
            // Only entries of type "image" with a non-empty URL are loaded; any other page shows
            // no image.
            if (TextUtils.equals("image", type) && !TextUtils.isEmpty(url)) {
                if(viewOnly) {
                    mCheckbox.setVisibility(View.GONE);
                    // View-only pages load the remote URL with "_100." replaced by "_raw.".
                    // Pick-mode pages treat the URL as a local file path and decode it to the
                    // pager size.
                    mCustomDragPhotoView.loadImage(url.replace("_100.","_raw."));
                }else {
                    mCustomDragPhotoView.loadImage(new File(url),width,height);
                }
            }

            // Set even when no image was loaded, so taps and drags still reach the activity.
            mCustomDragPhotoView.setListener(mCustomDragPhotoViewListener);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Rotation changes where the navigation bar sits, so the margin is recomputed.
            setCheckBoxMargin();
        }

        /**
         * Returns the real display height minus the usable height, which is the space taken by a
         * bottom navigation bar. Without an activity it returns a fixed pixel fallback.
         */
        private int getBottomMarginEquivalentNavigationBar(FragmentActivity activity) {
            if (activity == null) {
                return DEFAULT_NAVIGATION_BAR_HEIGHT * 4;
            }
            int realScreenHeight = LayoutUtils.getRealSize(activity).y;
            int screenHeight = LayoutUtils.getDisplaySize(activity).y;
            return realScreenHeight - screenHeight;
        }

        /**
         * In landscape, a right margin in dp; in portrait, a bottom margin in raw pixels from the
         * height difference. Either way the checkbox clears the navigation bar.
         */
        private void setCheckBoxMargin() {
            int orientation = getResources().getConfiguration().orientation;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mCheckbox.getLayoutParams();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.setMargins(0, 0, DeviceUtil.dp2Pixel(getContext(), DEFAULT_NAVIGATION_BAR_HEIGHT), 0);
            } else {
                params.setMargins(0, 0, 0, getBottomMarginEquivalentNavigationBar(getActivity()));
            }
        }
    }

    /**
     * Holds page fragments that were already built, in insertion order. setItem only appends, so
     * callers must call notifyDataSetChanged for an attached pager to see new pages.
     */
    private static class ImagePreviewFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private List<ImagePreviewPageFragment> mData = new ArrayList<>();

        ImagePreviewFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setItem(ImagePreviewPageFragment fragment) {
            mData.add(fragment);
        }

        @Override
        public ImagePreviewPageFragment getItem(int position) {
            return mData.get(position);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager destroy and rebuild every page on each
            // notifyDataSetChanged, so pages added after the adapter is attached appear.
            return POSITION_NONE;
        }
    }
}
