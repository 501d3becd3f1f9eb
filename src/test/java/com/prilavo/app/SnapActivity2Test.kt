/*
 * Robolectric tests for SnapActivity2. They cover the permission requests on open, the paywall
 * rule on the stored snap count, the camera snap and the gallery pick that both end in recognised
 * text, and the buttons that hand the equation to SolveActivity or DrawActivity. Before each test,
 * setUp starts ApiStandIn's local HTTPS server and points the fotoapparat.picture property at the
 * typed equation.png. Recognition results arrive from worker threads, so checks wait on the loader
 * card hiding.
 */
package com.prilavo.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.github.dhaval2404.imagepicker.ImagePicker
import io.fotoapparat.view.CameraView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.ApiStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SnapActivity2Test {

    @Before
    fun setUp() {
        ApiStandIn.start()
        // Tests that want a different picture set this property again, with a freshly typed one.
        System.setProperty("fotoapparat.picture", equationPicture)
    }

    /**
     * Granted on the application's shadow, so the activity sees the permission at its first check.
     */
    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    private fun open() = Robolectric.buildActivity(SnapActivity2::class.java).setup().get()

    /**
     * Returns whatever the field holds once the loader hides, which is either the recognised text
     * or the error text.
     */
    private fun snap(activity: SnapActivity2): String {
        activity.findViewById<View>(R.id.capture_btn).performClick()
        waitUntil { activity.findViewById<View>(R.id.loaderCardView).visibility == View.GONE }
        return activity.findViewById<EditText>(R.id.snapped_value_txt).text.toString()
    }

    /**
     * Drains every activity started for result and keeps the single permission name of each
     * request intent; a started intent that is not a one-permission request fails the test.
     */
    private fun requestedPermissions(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .map { it.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.single() }.toList()

    @Test
    fun opensAsksForPermissionsAndStartsCameraOnceGranted() {
        val activity = open()
        // Android drops a second request while the first is open, so only the camera's is shown.
        assertEquals(listOf(Manifest.permission.CAMERA), requestedPermissions(activity))
        // The storage request is still recorded as the last requested permission, even though no
        // screen was started for it.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val preview = activity.findViewById<CameraView>(R.id.camera_view)
        assertEquals(View.GONE, preview.visibility)
        assertNull(preview.drawable)

        grant(Manifest.permission.CAMERA)
        // Calls the result callback directly with the camera request code that
        // PermissionsDelegate.resultGranted checks.
        activity.onRequestPermissionsResult(PermissionsDelegate.CAMERA_REQUEST_CODE, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(View.VISIBLE, preview.visibility)
        assertNotNull(preview.drawable)
    }

    @Test
    fun paywallOpensFromTwentyFiveSnapsUnlessSubscribed() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("snaps", Context.MODE_PRIVATE)
        // Each row gives the snap count, the subscribed value and whether PurchasesActivity must
        // open. With "No", 24 stays below the limit and 25 opens the paywall. "Yes" suppresses it,
        // while lower-case "yes" at 40 does not.
        for ((snaps, subscribed, paywall) in listOf(Triple("24", "No", false), Triple("25", "No", true), Triple("25", "Yes", false), Triple("40", "yes", true))) {
            prefs.edit().putString("numberOfSnaps", snaps).putString("subscribed", subscribed).commit()
            // The message names the row, so a failure shows which count and subscribed value
            // broke.
            assertEquals("$snaps $subscribed", paywall, started(open()).any { it.component?.className == PurchasesActivity::class.java.name })
        }
    }

    @Test
    fun snapSavesPhotoShowsItUprightAndRecognisesIt() {
        val activity = open()
        assertEquals("2x+3=7", snap(activity).lowercase())
        // A snap must also leave a non-empty photo.jpg in the app's external "photos" folder.
        assertTrue(File(activity.getExternalFilesDir("photos"), "photo.jpg").length() > 0)
        val shown = (activity.findViewById<android.widget.ImageView>(R.id.snapped_image).drawable as BitmapDrawable).bitmap
        // The shown bitmap must be 160 wide and 40 high, wider than high.
        assertEquals(listOf(160, 40), listOf(shown.width, shown.height))

        // A second snap with another picture must replace the field's text.
        System.setProperty("fotoapparat.picture", picture("y=2x,x=1"))
        assertEquals("y=2x,x=1", snap(activity))
    }

    @Test
    fun galleryPickIsRecognisedAndErrorsAndCancelAreToasted() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = open()
        activity.findViewById<View>(R.id.open_gallery_btn).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)

        // An error result toasts the text from ImagePicker.EXTRA_ERROR, and a cancel toasts a
        // fixed message.
        shadowOf(activity).receiveResult(pick, ImagePicker.RESULT_ERROR, Intent().putExtra(ImagePicker.EXTRA_ERROR, "No image"))
        assertEquals("No image", ShadowToast.getTextOfLatestToast())
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertEquals("Task Cancelled", ShadowToast.getTextOfLatestToast())

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(picture("y=2x,x=1")))))
        // A picked picture hides the camera preview at once, before recognition ends.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.camera_view).visibility)
        waitUntil { activity.findViewById<View>(R.id.loaderCardView).visibility == View.GONE }
        assertEquals("y=2x,x=1", activity.findViewById<EditText>(R.id.snapped_value_txt).text.toString())

        // A path that does not exist still ends as error text in the field, and that text starts
        // with the path.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("/missing.png"))))
        waitUntil { activity.findViewById<View>(R.id.loaderCardView).visibility == View.GONE }
        assertTrue(activity.findViewById<EditText>(R.id.snapped_value_txt).text.startsWith("Error: /missing.png"))
    }

    @Test
    fun galleryWithoutPermissionAsksForIt() {
        grant(Manifest.permission.CAMERA)
        val activity = open()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Answers the open-time camera request with a denial, copying the request intent so that
        // its permission names come back with the result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent(request)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)))
        activity.findViewById<View>(R.id.open_gallery_btn).performClick()
        // Without storage permission, the gallery button asks for it instead of opening the
        // picker.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestedPermissions(activity))
    }

    @Test
    fun stickySwitchOpensSolveOnlyAfterARecognitionResult() {
        val activity = open()
        // Typed text alone is not a recognition result, so the switch must start nothing yet.
        activity.findViewById<EditText>(R.id.snapped_value_txt).setText("typed")
        activity.findViewById<View>(R.id.sticky_switch).performClick()
        assertEquals(listOf<Intent>(), started(activity))

        val recognised = snap(activity)
        activity.findViewById<View>(R.id.sticky_switch).performClick()
        val solve = started(activity).single()
        assertEquals(SolveActivity::class.java.name, solve.component?.className)
        assertEquals(recognised, solve.getStringExtra("equationToSolve"))
        assertEquals("stepbystep", solve.getStringExtra("typeOfSolution"))
    }

    @Test
    fun drawButtonOpensDrawActivityWithTheEquation() {
        val activity = open()
        activity.findViewById<EditText>(R.id.snapped_value_txt).setText("x+1=2")
        activity.findViewById<View>(R.id.draw_btn).performClick()
        val draw = started(activity).single()
        assertEquals(DrawActivity::class.java.name, draw.component?.className)
        assertEquals("x+1=2", draw.getCharSequenceExtra("equationToSolve").toString())
        assertEquals("stepbystep", draw.getStringExtra("typeOfSolution"))
    }

    @Test
    fun mathpixFailureComesBackAsErrorText() {
        // The interrupt flag is set so the call fails, and Thread.interrupted() clears it
        // afterwards. The failure is expected back as returned text, not as a thrown exception.
        Thread.currentThread().interrupt()
        val reply = SnapActivity2.sendToMathpix(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        Thread.interrupted()
        assertEquals("Error: Server connection error", reply)
    }
}
