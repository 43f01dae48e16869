package com.melvodor.nakamap.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures picked for the next chat post (album grid, preview pager, document app), shared by
 * the screens of one pick until the post takes a copy or the edit screen clears it.
 */
public class SelectionManager {
    private static final SelectionManager sManager = new SelectionManager();

    private final List<GalleryUtil.ImageData> mSelection = new ArrayList<>();
    private boolean mToSend;

    public static SelectionManager getManager() {
        return sManager;
    }

    public List<GalleryUtil.ImageData> getSelection() {
        return mSelection;
    }

    public void setSelectItem(GalleryUtil.ImageData imageData) {
        if (!mSelection.contains(imageData)) {
            mSelection.add(imageData);
        }
    }

    public void SetUnSelectItem(GalleryUtil.ImageData imageData) {
        mSelection.remove(imageData);
    }

    public boolean hasSelection() {
        return !mSelection.isEmpty();
    }

    public int getSelectionSize() {
        return mSelection.size();
    }

    /**
     * The pick is done: the selection is what the post sends.
     */
    public void setTosend() {
        mToSend = true;
    }

    public List<GalleryUtil.ImageData> takeSelectionCopy() {
        return new ArrayList<>(mSelection);
    }

    public void deleteSelection() {
        mSelection.clear();
        mToSend = false;
    }
}
