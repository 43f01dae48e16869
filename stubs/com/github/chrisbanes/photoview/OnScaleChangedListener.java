// Stand-in for PhotoView's scale listener (not served).
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {

    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
