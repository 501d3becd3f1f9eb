package com.prilavo.app

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.fotoapparat.view.CameraView

@RunWith(RobolectricTestRunner::class)
class SnapActivity2Test {

    private fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    @Test
    fun opensAsksForPermissionsAndStartsCameraOnceGranted() {
        val activity = Robolectric.buildActivity(SnapActivity2::class.java).setup().get()
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val camera = activity.findViewById<CameraView>(R.id.camera_view)
        assertEquals(View.GONE, camera.visibility)

        grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        val second = Robolectric.buildActivity(SnapActivity2::class.java).setup().get()
        val request = shadowOf(second).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())

        grant(Manifest.permission.CAMERA)
        second.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val preview = second.findViewById<CameraView>(R.id.camera_view)
        assertEquals(View.VISIBLE, preview.visibility)
        assertNotNull(preview.drawable)
    }
}
