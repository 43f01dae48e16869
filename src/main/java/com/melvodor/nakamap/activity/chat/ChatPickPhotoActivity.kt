/*
 * Shows a grid of one album's pictures and lets the user pick some for a post. The picks live in
 * the shared SelectionManager, not in this screen: a tap toggles a picture there, each cell draws
 * its check mark from it, and onResume redraws the grid so picks made elsewhere show here. A
 * single-thread executor reads the album in the background and adds each image to the adapter on
 * the UI thread as it is found. Send marks the selection to send and removes the routed paths from
 * "/album" on.
 */
package com.melvodor.nakamap.activity.chat

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.utils.GalleryUtil
import com.melvodor.nakamap.utils.SelectionManager
import java.io.File
import java.util.concurrent.Executors

/**
 * The pictures of one album, to pick for a post. A tap checks or unchecks a picture; a long tap
 * opens it full screen; send hands the picked ones to the post screen.
 */
class ChatPickPhotoActivity : PathRoutedActivity() {

    /**
     * Filled one picture at a time by the background loader; lateinit because it is built in
     * onCreate.
     */
    private lateinit var adapter: ArrayAdapter<GalleryUtil.ImageData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_chat_pick_photo_activity)
        val extras = intent.extras ?: return finish()
        extras.getString(ChatPickPhotoPreviewActivity.EXTRAS_ALBUM_NAME)?.let { setActionBarTitle(it) }
        adapter = object : ArrayAdapter<GalleryUtil.ImageData>(this, 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled cell is reused; only a null convertView inflates a new one.
                val view = convertView ?: layoutInflater.inflate(R.layout.lobi_chat_pick_photo_item, parent, false)
                val image = getItem(position)!!
                view.findViewById<ImageLoaderView>(R.id.lobi_chat_pick_photo_item_image).loadImage(File(image.url))
                // The check mark follows the shared selection, so notifyDataSetChanged is enough
                // to redraw every mark after a toggle.
                view.findViewById<View>(R.id.lobi_chat_pick_photo_item_check).visibility =
                    if (SelectionManager.getManager().selection.contains(image)) View.VISIBLE else View.GONE
                return view
            }
        }
        val grid = findViewById<GridView>(R.id.lobi_chat_pick_photo_grid)
        grid.adapter = adapter
        grid.setOnItemClickListener { _, _, position, _ ->
            val image = adapter.getItem(position)!!
            val manager = SelectionManager.getManager()
            // A tapped picture already in the selection is removed, any other is added, and the
            // whole grid is then redrawn.
            if (manager.selection.contains(image)) manager.SetUnSelectItem(image) else manager.setSelectItem(image)
            adapter.notifyDataSetChanged()
        }
        grid.setOnItemLongClickListener { _, _, position, _ ->
            PathRouter.startPath(Bundle(extras).apply {
                putString("path", ChatPickPhotoPreviewActivity.PATH_PICK_PHOTO_PREVIEW_FROM_ALBUM)
                putInt("current_selected_item_id", position)
            })
            // Returning true consumes the long tap, so it does not also count as a tap that
            // toggles the picture.
            true
        }
        findViewById<View>(R.id.lobi_chat_pick_photo_send).setOnClickListener {
            // With nothing picked, send does nothing.
            if (SelectionManager.getManager().hasSelection()) {
                SelectionManager.getManager().setTosend()
                // The selection is marked to send before the paths from "/album" on are removed
                // from the router.
                PathRouter.removePathsGreaterThanOrEqualTo("/album")
            }
        }

        val id = extras.getString(ChatPickPhotoPreviewActivity.EXTRAS_ALBUM_ID)
        // Without an album path nothing is loaded and the grid stays empty; the album id may be
        // null and is passed on as it is.
        val path = extras.getString(ChatPickPhotoPreviewActivity.EXTRAS_ALBUM_PATH) ?: return
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            GalleryUtil.getAlbumImages(applicationContext, id, File(path),
                { image -> runOnUiThread { adapter.add(image) } }, {})
        }
        // shutdown lets the queued load run to its end but accepts no new tasks, so the thread
        // ends once the album is read.
        executor.shutdown()
    }

    override fun onResume() {
        super.onResume()
        // The shared selection may have changed while this screen was hidden, so the check marks
        // are drawn again.
        adapter.notifyDataSetChanged()
    }
}
