/*
 * Draws the megamenu as a panel at the top of a full-size shade that starts hidden. subscribeUi
 * ties the view to the view model. Each items update rebuilds the panel rows. Each open-state
 * update calls setOpened, which slides the panel in from above or out again and swaps the action
 * bar icon. Row clicks go back to the view model's onItemClick, and only the view model's state
 * opens or closes the view.
 */
package com.melvodor.nakamap.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.chat.MegamenuViewModel

/**
 * The chat screen's megamenu: a panel of [MegamenuViewModel.Item] rows over a shade. It opens and
 * closes with the view model, and swaps the action bar item's icon.
 */
class ChatMegamenuView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Clickable, so taps on the panel are consumed there and not passed to the shade behind it.
     */
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xfffafafa.toInt())
        isClickable = true
    }
    /**
     * Goes back to true after each close without animation, so setHideAnimationEnabled(false)
     * lasts for one close only.
     */
    private var isHideAnimationEnabled = true
    private var menuItem: MenuItem? = null
    /**
     * The last state applied; setOpened ignores a repeat of it.
     */
    private var isOpened = false

    init {
        setBackgroundColor(0x80000000.toInt())
        visibility = View.GONE
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun subscribeUi(activity: FragmentActivity, viewModel: MegamenuViewModel) {
        viewModel.items.observe(activity, Observer { items -> showItems(items.orEmpty(), viewModel) })
        // it == true treats a null value as closed.
        viewModel.isOpened().observe(activity, Observer { setOpened(it == true) })
    }

    /** false: the next close happens at once, without the animation. */
    fun setHideAnimationEnabled(enabled: Boolean) {
        isHideAnimationEnabled = enabled
    }

    fun setMenuItem(menuItem: MenuItem?) {
        this.menuItem = menuItem
        // Sets the icon at once, so a menu item attached while the menu is open shows the close
        // icon.
        updateMenuIcon()
    }

    private fun showItems(items: List<MegamenuViewModel.Item>, viewModel: MegamenuViewModel) {
        // Old rows are removed first, so the panel shows exactly the new list.
        panel.removeAllViews()
        val inflater = LayoutInflater.from(context)
        items.forEach { item ->
            val row = inflater.inflate(R.layout.lobi_chat_megamenu_list_item, panel, false)
            row.findViewById<ImageView>(R.id.lobi_chat_megamenu_image).setImageResource(item.iconRes)
            row.findViewById<TextView>(R.id.lobi_chat_megamenu_title).run {
                setText(item.titleRes)
                // Only a Bookmark item can carry the badge, drawn at the end of its title.
                val badge = item is MegamenuViewModel.Item.Bookmark && item.hasBadge
                setCompoundDrawablesWithIntrinsicBounds(0, 0, if (badge) R.drawable.lobi_icn_notice else 0, 0)
            }
            // Disabled rows are dimmed to 0.4 alpha and do not fire their click listener.
            row.isEnabled = item.isEnabled
            row.alpha = if (item.isEnabled) 1f else 0.4f
            row.setOnClickListener { viewModel.onItemClick(item) }
            panel.addView(row)
        }
    }

    private fun setOpened(opened: Boolean) {
        if (opened == isOpened) {
            return
        }
        isOpened = opened
        updateMenuIcon()
        // Cancels a running slide, so the end action of an interrupted close cannot hide a menu
        // that has just opened again.
        panel.animate().cancel()
        if (opened) {
            visibility = View.VISIBLE
            // Starts one panel height above its place; before the first layout the height is 0,
            // and the panel then appears without sliding.
            panel.translationY = -panel.height.toFloat()
            panel.animate().translationY(0f)
        } else if (isHideAnimationEnabled) {
            // The view is hidden only after the slide-out ends.
            panel.animate().translationY(-panel.height.toFloat()).withEndAction { visibility = View.GONE }
        } else {
            visibility = View.GONE
            // Turns the animation back on after this one close without it.
            isHideAnimationEnabled = true
        }
    }

    private fun updateMenuIcon() {
        menuItem?.setIcon(if (isOpened) R.drawable.lobi_icn_actionbar_close else R.drawable.lobi_icn_actionbar_megamenu)
    }
}
