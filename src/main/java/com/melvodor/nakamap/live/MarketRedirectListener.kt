/*
 * Listener for the update prompt that LiveThreadBaseActivity.startActivity shows. The positive
 * button opens the store page for this app's package name through IntentUtils; the negative and
 * neutral buttons do nothing.
 */
package com.melvodor.nakamap.live

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import com.melvodor.nakamap.components.ConfirmDialogFragment
import com.melvodor.nakamap.utils.IntentUtils

class MarketRedirectListener(
        private val context: Context
) : ConfirmDialogFragment.OnClickListener {
    override fun onPositiveClick(dialog: DialogInterface, dialogId: Int, bundle: Bundle?) {
        IntentUtils.startActivitySafely(context, "https://market.android.com/details?id=${context.packageName}")
    }

    override fun onNegativeClick(dialog: DialogInterface, dialogId: Int, bundle: Bundle?) {
        // do nothing
    }

    override fun onNeutralClick(dialog: DialogInterface, dialogId: Int, bundle: Bundle?) {
        //do nothing
    }
}
