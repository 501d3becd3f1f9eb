/*
 * Checks and requests the camera and external-storage read permissions for one activity, with
 * request codes 10 and 11. The hosting activity must pass onRequestPermissionsResult into the
 * matching result method. That method returns true only when the code is its own and the first
 * grant result is PERMISSION_GRANTED.
 */
package com.prilavo.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Checks and asks for the camera and gallery permissions, each under its own request code.
 */
class PermissionsDelegate(private val activity: Activity) {

    fun hasCameraPermission() = has(Manifest.permission.CAMERA)

    fun hasGalleryPermission() = has(Manifest.permission.READ_EXTERNAL_STORAGE)

    fun requestCameraPermission() =
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)

    fun requestGalleryPermission() =
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), GALLERY_REQUEST_CODE)

    /**
     * The permissions array is not read; only the code and the grant results decide.
     */
    fun resultGranted(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        granted(CAMERA_REQUEST_CODE, requestCode, grantResults)

    fun resultGalleryGranted(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        granted(GALLERY_REQUEST_CODE, requestCode, grantResults)

    private fun has(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Only the first entry is checked because each request asks for a single permission; an empty
     * results array gives false.
     */
    private fun granted(ownCode: Int, requestCode: Int, grantResults: IntArray) =
        requestCode == ownCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

    companion object {
        const val CAMERA_REQUEST_CODE = 10
        const val GALLERY_REQUEST_CODE = 11
    }
}
