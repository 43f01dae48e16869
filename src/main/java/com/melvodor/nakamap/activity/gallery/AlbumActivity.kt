/*
 * loadAlbums reads the device's images from MediaStore, newest first, and groups them by bucket id
 * in a LinkedHashMap. As a result, albums appear in the order of their newest picture. The
 * ArrayAdapter is built over that list once in onCreate, and each row shows the cover file, the
 * name and the count. A tap starts "/album/pickphoto" with the album's name, folder path and
 * bucket id.
 */
package com.melvodor.nakamap.activity.gallery

import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.chat.ChatPickPhotoPreviewActivity
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.components.PathRouter
import java.io.File

/**
 * The device's photo albums; one opens its pictures to pick from.
 */
class AlbumActivity : PathRoutedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_album_activity)
        // Resource 0 is passed because getView is overridden and never inflates through
        // ArrayAdapter's resource. The MediaStore query runs right here, during onCreate.
        val adapter = object : ArrayAdapter<AlbumData>(this, 0, loadAlbums()) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.lobi_album_item, parent, false)
                // getItem returns non-null for any position the list binds, since every element
                // comes from loadAlbums.
                val album = getItem(position)!!
                view.findViewById<ImageLoaderView>(R.id.lobi_album_item_cover).loadImage(File(album.cover))
                view.findViewById<TextView>(R.id.lobi_album_item_name).text =
                    getString(R.string.lobi_album_name_count, album.name, album.count)
                return view
            }
        }
        val listView = findViewById<ListView>(R.id.lobi_album_list)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val album = adapter.getItem(position)!!
            PathRouter.startPath(Bundle().apply {
                putString("path", "/album/pickphoto")
                putString(ChatPickPhotoPreviewActivity.EXTRAS_ALBUM_NAME, album.name)
                putString(ChatPickPhotoPreviewActivity.EXTRAS_ALBUM_PATH, album.path)
                putString(ChatPickPhotoPreviewActivity.EXTRAS_ALBUM_ID, album.backetId)
            })
        }
    }

    override fun initActionBar() {
        super.initActionBar()
        setActionBarTitle(R.string.lobi_album_title)
    }

    /**
     * One album per media bucket, newest picture as its cover.
     */
    private fun loadAlbums(): List<AlbumData> {
        // The insertion order is the order in which each bucket's first, and newest, row is seen.
        val albums = LinkedHashMap<String, AlbumData>()
        val projection = arrayOf(
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA
        )
        // Sorting by DATE_ADDED descending makes each bucket's first row its newest picture, and
        // that picture becomes the cover. For example, rows A at time 30, B at 20 and A at 10 give
        // A (cover at 30, count 2) and then B (count 1). If the cursor is null, the result is an
        // empty list, and use closes the cursor.
        contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
            MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is the bucket id, 1 the display name and
                // 2 the file path. Rows lacking a bucket id or a path are skipped and not counted.
                val id = cursor.getString(0) ?: continue
                val data = cursor.getString(2) ?: continue
                val album = albums[id]
                albums[id] = if (album == null) {
                    // The album's path is the folder of its newest file. A null display name or a
                    // file with no parent gives "".
                    AlbumData(cursor.getString(1) ?: "", File(data).parent ?: "", data, 1, id)
                } else {
                    // Only the count grows, and the name, path and cover stay those of the first
                    // row seen.
                    AlbumData(album.name, album.path, album.cover, album.count + 1, id)
                }
            }
        }
        return albums.values.toList()
    }
}
