/*
 * Measures what fraction of a view's area lies within the visible screen, from 0 to 1.
 * getVisibleRatio clips the activity's content view to the screen size that the ViewSizeHelper
 * provides, intersects the view's on-screen bounds with that area, and divides the overlap by the
 * view's full area. The content view is found through the activity, its window and the decor view,
 * and a missing link at any step yields 0.
 */
package jp.lorlevik.fluctsdk.internal.visibility;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.lorlevik.fluctsdk.internal.ViewUtils;

public class ViewVisibilityChecker {

    public final View view;
    public final ViewSizeHelper provider;

    public ViewVisibilityChecker(View view, ViewSizeHelper provider) {
        this.view = view;
        this.provider = provider;
    }

    public float getVisibleRatio() {
        ViewSize visibleSize = getVisibleBounds();
        final ViewGroup contentView = getContentView();
        // With no screen size or no content view there is nothing to measure against, so the view
        // counts as not visible.
        if (visibleSize == null || contentView == null) {
            return 0;
        }

        final int[] contentLocations = new int[2];
        contentView.getLocationOnScreen(contentLocations);
        Rect contentViewBounds = new Rect(contentLocations[0], contentLocations[1],
                contentLocations[0] + contentView.getMeasuredWidth(),
                contentLocations[1] + contentView.getMeasuredHeight());
        // Clamps the content view's on-screen rectangle so that left and top are at least 0 and
        // right and bottom stay within the screen width and height.
        Rect visibleFullBounds = new Rect(contentViewBounds.left < 0 ? 0 : contentViewBounds.left,
                contentViewBounds.top < 0 ? 0 : contentViewBounds.top,
                contentViewBounds.right >
                        visibleSize.width ? visibleSize.width : contentViewBounds.right,
                contentViewBounds.bottom <=
                        visibleSize.height ? contentViewBounds.bottom : visibleSize.height);

        ViewRect viewBounds = getViewBounds();
        // Intersects the view's bounds with the clamped content area, which keeps the visible area
        // no larger than the view itself.
        Rect visibleBounds = new Rect(viewBounds.left < visibleFullBounds.left ? visibleFullBounds.left : viewBounds.left,
                viewBounds.top < visibleFullBounds.top ? visibleFullBounds.top : viewBounds.top,
                viewBounds.right > visibleFullBounds.right ? visibleFullBounds.right : viewBounds.right,
                viewBounds.bottom <= visibleFullBounds.bottom ? viewBounds.bottom : visibleFullBounds.bottom);

        // A view with no overlap, or with zero measured size, gets a non-positive width or height
        // here and returns 0 before the division.
        if (visibleBounds.width() <= 0 || visibleBounds.height() <= 0) {
            return 0;
        }
        // For a 100 by 100 view whose top is at y 900 on a screen 950 high, with the content view
        // filling the screen, the visible part is 100 by 50, giving 5000 / 10000.0 = 0.5; the
        // float cast avoids integer division.
        float visibility = (
                (visibleBounds.width()
                        * visibleBounds.height())
                        /
                        (float) (viewBounds.getWidth() * viewBounds.getHeight())
        );
        return visibility < 0 ? 0 : visibility;
    }

    public final ViewGroup getContentView() {
        View decorView = getDecorView();
        // android.R.id.content is the root that holds the activity's own layout.
        return decorView == null ? null : (ViewGroup) decorView.findViewById(android.R.id.content);
    }

    public final View getDecorView() {
        Window window = getWindow();
        return window == null ? null : window.getDecorView();
    }

    public final Window getWindow() {
        Activity activity = getActivity();
        return activity == null ? null : activity.getWindow();
    }

    public final Activity getActivity() {
        return ViewUtils.getActivity(view);
    }

    public ViewSize getVisibleBounds() {
        // The whole screen size from the provider is treated as the visible area.
        return provider.getScreenSize();
    }

    public ViewRect getViewBounds() {
        int[] outLocationOnScreen = new int[2];
        // Uses the location on screen plus the measured size, so a view that has not been measured
        // yet has zero width and height.
        view.getLocationOnScreen(outLocationOnScreen);

        return new ViewRect(outLocationOnScreen[0], outLocationOnScreen[1],
                outLocationOnScreen[0] + view.getMeasuredWidth(),
                outLocationOnScreen[1] + view.getMeasuredHeight());
    }
}
