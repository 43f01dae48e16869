/*
 * Checks the runtime permissions the caller passes in and asks the system for any not yet granted.
 * It finishes with RESULT_OK once all are granted, or with RESULT_CANCELED if the user chooses to
 * finish. Every onResume checks again, so coming back from system settings with everything granted
 * finishes at once. shouldRequestPermissionOnResume stops onResume from asking again after a
 * system request. Only the move to the settings screen sets it back to true. When the system will
 * no longer show its dialog, a confirm dialog offers the app settings screen or finishing. While
 * that dialog's fragment is shown, onResume does nothing.
 */
package com.melvodor.nakamap.activity.setting

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.components.ConfirmDialogFragment
import com.melvodor.nakamap.utils.SettingUtil

class RequestGrantPermissionActivity : BaseActivity() {

    private lateinit var checkPermissions: Array<String>
    /**
     * The value -1 stays when the caller gave no description ID. It is passed unchanged to the
     * confirm dialog as its message.
     */
    private var requestGrantDescriptionId = -1
    /**
     * This starts true, so the first onResume asks for permissions.
     */
    private var shouldRequestPermissionOnResume = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // intent extras からパーミッション情報を取得
        checkPermissions = intent.getStringArrayExtra(EXTRA_CHECK_PERMISSIONS)!!
        requestGrantDescriptionId = intent.getIntExtra(EXTRA_REQUEST_GRANT_DESCRIPTION_ID, -1)
    }

    override fun onResume() {
        super.onResume()
        // ConfirmDialogFragmentが表示中ならばリクエストしない
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) != null) return

        // 全ての項目が許可されているかチェック
        val notGrantedPermissions = getNotGrantedPermission()
        if (notGrantedPermissions.isEmpty()) {
            // 全て了承されていたのですぐ抜ける
            finish(RESULT_OK)
            return
        }

        // This is true again only after the user picks the settings screen. Coming back with
        // permissions still denied then asks once more.
        if (shouldRequestPermissionOnResume) {
            requestPermissionWithOsDialog(notGrantedPermissions)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSIONS -> {
                val notGrantedPermissions = getNotGrantedPermission()
                if (notGrantedPermissions.isEmpty()) {
                    // 全て了承された
                    finish(RESULT_OK)
                } else {
                    // まだ許可されていない項目があるので再リクエスト or 設定へ遷移
                    val shouldProvideRationale = notGrantedPermissions.all { shouldShowRequestPermissionRationale(it) }
                    if (shouldProvideRationale) {
                        // OSのダイアログを再表示できるので再リクエストする
                        requestPermissionWithOsDialog(notGrantedPermissions)
                    } else {
                        // OSのダイアログは表示されない＝ブロックされている状態なので
                        // 設定画面へ誘導するダイアログを表示する
                        ConfirmDialogFragment.build(this).run {
                            setFragmentTag(FRAGMENT_TAG)
                            setMessage(requestGrantDescriptionId)
                            setPositive(R.string.lobi_request_permission_dialog_setting)
                            setNegative(R.string.lobi_request_permission_dialog_finish)
                            // The dialog cannot be cancelled, so the user must choose settings or
                            // finishing.
                            setCancelable(false)
                            setListener(object : ConfirmDialogFragment.OnClickListener {
                                override fun onPositiveClick(dialog: DialogInterface, dialogId: Int, extra: Bundle?) {
                                    // 設定画面へ遷移
                                    shouldRequestPermissionOnResume = true
                                    SettingUtil.startSystemApplicationDetailsSettings(this@RequestGrantPermissionActivity)
                                }

                                override fun onNegativeClick(dialog: DialogInterface, dialogId: Int, extra: Bundle?) {
                                    // 終了する
                                    finish(RESULT_CANCELED)
                                }

                                override fun onNeutralClick(dialog: DialogInterface, dialogId: Int, extra: Bundle?) {}
                            })
                            showOnce()
                        }
                    }
                }
            }
        }
    }

    private fun requestPermissionWithOsDialog(requestPermissions: List<String>) {
        // The flag is cleared before the request, so the resume after the system dialog closes
        // does not ask again. onRequestPermissionsResult decides the next step instead.
        shouldRequestPermissionOnResume = false
        requestPermissions(requestPermissions.toTypedArray(), REQUEST_PERMISSIONS)
    }

    /**
     * Records resultCode for the activity that started this one before closing.
     */
    private fun finish(resultCode: Int) {
        setResult(resultCode)
        finish()
    }

    private fun getNotGrantedPermission(): List<String> {
        return checkPermissions.filter {
            // Only PERMISSION_DENIED counts as not granted. The result keeps the order of
            // checkPermissions.
            checkSelfPermission(it) == PackageManager.PERMISSION_DENIED
        }
    }

    companion object {
        private const val EXTRA_CHECK_PERMISSIONS = "EXTRA_CHECK_PERMISSIONS"
        private const val EXTRA_REQUEST_GRANT_DESCRIPTION_ID = "EXTRA_REQUEST_GRANT_DESCRIPTION_ID"
        private const val REQUEST_PERMISSIONS = 1
        private const val FRAGMENT_TAG = "RequestGrantPermissionActivity"

        /**
         * パーミッションを確認する画面を起動します.
         *
         * @param activity 呼び出し元のActivity
         * @param permissions チェックするパーミッション
         * @param requestGrantDescriptionId Rational Dialog表示時のメッセージ
         * @param requestCode 結果を受け取るために渡すrequest code
         */
        @JvmStatic
        fun startCheckPermissionActivity(activity: Activity, permissions: Array<String>,
                requestGrantDescriptionId: Int, requestCode: Int) {
            val intent = Intent(activity, RequestGrantPermissionActivity::class.java)
            intent.putExtra(EXTRA_CHECK_PERMISSIONS, permissions)
            intent.putExtra(EXTRA_REQUEST_GRANT_DESCRIPTION_ID, requestGrantDescriptionId)
            // The caller gets this requestCode back in onActivityResult, together with RESULT_OK
            // or RESULT_CANCELED.
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
