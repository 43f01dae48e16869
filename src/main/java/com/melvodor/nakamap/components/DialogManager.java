package com.melvodor.nakamap.components;

/**
 * Owns the dialogs of a screen for its lifetime. The screens register none, so destroying it has
 * nothing to dismiss.
 */
public class DialogManager {

    public void onDestroy() {
    }
}
