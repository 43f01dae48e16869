/*
 * Runs icon and wallpaper picking for a FragmentActivity. A request shows SelectPictureMenuDialog
 * and remembers the crop type and callback in fields shared with the later steps. The menu choice
 * goes to ImageIntentManager, which starts the camera or gallery. The owning activity must forward
 * the choice and its activity results here. A captured or picked image goes to the crop screen
 * with the remembered crop type, and the crop result is passed to the callback as a File, or null.
 */
package com.melvodor.nakamap.groupcreate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.SelectPictureMenuDialog
import com.melvodor.nakamap.components.helper.CropImageHelper
import com.melvodor.nakamap.components.helper.CropImageHelper.CropType
import com.melvodor.nakamap.utils.ImageIntentManager
import com.melvodor.nakamap.utils.PictureUtil
import com.melvodor.nakamap.utils.PictureUtil.ImageFileCreateCallback
import com.yalantis.ucrop.UCrop
import java.io.File
import timber.log.Timber

internal class ImageSelectHandler(
    val fragmentActivity: FragmentActivity
) {
    /**
     * The dialog's fragment tag, also used to tell whether the menu is already showing.
     */
    private val tag = SelectPictureMenuDialog::class.java.canonicalName
    private val imageIntentManager = ImageIntentManager(fragmentActivity)
    /**
     * Set by each request and read when the crop screen starts, so only the latest request's
     * values apply.
     */
    private var cropType = CropType.FREESTYLE
    private var onImageSelect: ((File?) -> Unit)? = null

    /**
     * Icons are cropped square, and wallpapers freestyle.
     */
    fun requestIconImage(isSet: Boolean, onImageSelect: ((File?) -> Unit)) {
        request("GROUP_ICON", R.string.lobi_update_icon, isSet, CropType.SQUARE, onImageSelect)
    }

    fun requestWallpaperImage(isSet: Boolean, onImageSelect: ((File?) -> Unit)) {
        request(
            "GROUP_WALLPAPER", R.string.lobi_update_wallpaper, isSet, CropType.FREESTYLE, onImageSelect
        )
    }

    private fun request(
        pictureKey: String,
        titleResId: Int,
        isSet: Boolean,
        cropType: CropType,
        onImageSelect: ((File?) -> Unit)
    ) {
        val fragmentManager = fragmentActivity.supportFragmentManager
        // While the menu is already showing, a new request is ignored and the earlier crop type
        // and callback stay in place.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            this.cropType = cropType
            this.onImageSelect = onImageSelect
            SelectPictureMenuDialog.newInstance(
                pictureKey, titleResId, false, isSet, R.string.lobi_restore_defaults
            ).show(fragmentManager, tag)
        }
    }

    fun onSelectAction(menuId: Int, pictureKey: String?) {
        imageIntentManager.onSelectMenu(menuId, pictureKey)

        // If the manager holds no file after handling the choice, the callback gets null; the
        // activity's callbacks treat that as clearing the image.
        if (imageIntentManager.file == null) {
            onImageSelect?.invoke(null)
        }
    }

    private fun onPhotoTaken(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // The camera writes to the manager's output path, so the file is found from that path
            // rather than from the result intent.
            val path = ImageIntentManager.retreivePictureOutputPath()
            PictureUtil.onActivityResultPictureTakenHelper(
                fragmentActivity,
                data,
                path,
                object : ImageFileCreateCallback {
                    override fun onFinish(imageFile: File) = startCrop(imageFile)
                })
        } else if (resultCode != Activity.RESULT_CANCELED) {
            // Any result other than OK or a cancel shows the sorry toast.
            showError()
        }
    }

    private fun onImagePicked(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // An OK result from the gallery is expected to carry an intent, which is dereferenced
            // here.
            PictureUtil.onActivityResultPictureSelectedHelper(
                fragmentActivity,
                data!!,
                object : ImageFileCreateCallback {
                    override fun onFinish(imageFile: File) = startCrop(imageFile)
                })
        } else if (resultCode != Activity.RESULT_CANCELED) {
            showError()
        }
    }

    /**
     * The crop screen gets a file URI and the crop type stored by the last request.
     */
    private fun startCrop(imageFile: File) {
        CropImageHelper.startCropActivity(
            fragmentActivity, Uri.fromFile(imageFile), cropType
        )
    }

    private fun onCropFinished(resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                // The cropped image's path becomes a File; with no crop image, the callback gets
                // null.
                onImageSelect?.invoke(
                    CropImageHelper.getCropImage(data)?.path?.let(::File)
                )
            }
            // A crop error is only logged, with no toast.
            UCrop.RESULT_ERROR -> {
                val error = UCrop.getError(data!!)
                Timber.e(error)
            }
            Activity.RESULT_CANCELED -> {}
            else -> showError()
        }
    }

    private fun showError() {
        val message = fragmentActivity.getString(R.string.lobi_sorry)
        Toast.makeText(fragmentActivity, message, Toast.LENGTH_SHORT).show()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes other than these three are ignored, so the activity can forward every
        // result here.
        when (requestCode) {
            // take photo
            ImageIntentManager.REQUEST_TAKE_PHOTO -> onPhotoTaken(resultCode, data)
            // select photo
            ImageIntentManager.REQUEST_SELECT_PHOTO -> onImagePicked(resultCode, data)
            UCrop.REQUEST_CROP -> onCropFinished(resultCode, data)
        }
    }
}
