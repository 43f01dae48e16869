package com.melvodor.nakamap.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pictures picked for the next chat post, shared by the picker screens and the editors.
 * The selection counts as a post's pictures once setTosend() has marked it for sending.
 */
public class SelectionManager {

    private static final SelectionManager sManager = new SelectionManager();

    private final List<GalleryUtil.ImageData> mSelection = new ArrayList<>();
    private boolean mToSend = false;

    public static SelectionManager getManager() {
        return sManager;
    }

    public synchronized List<GalleryUtil.ImageData> getSelection() {
        return mSelection;
    }

    public synchronized List<GalleryUtil.ImageData> takeSelectionCopy() {
        return new ArrayList<>(mSelection);
    }

    public synchronized int getSelectionSize() {
        return mSelection.size();
    }

    public synchronized boolean hasSelection() {
        return !mSelection.isEmpty();
    }

    public synchronized void setSelectItem(GalleryUtil.ImageData data) {
        if (!mSelection.contains(data)) {
            mSelection.add(data);
        }
    }

    public synchronized void SetUnSelectItem(GalleryUtil.ImageData data) {
        mSelection.remove(data);
    }

    public synchronized void setTosend() {
        mToSend = true;
    }

    public synchronized boolean isToSend() {
        return mToSend;
    }

    public synchronized void deleteSelection() {
        mSelection.clear();
        mToSend = false;
    }
}
