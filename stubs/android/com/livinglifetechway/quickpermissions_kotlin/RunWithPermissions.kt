// Stand-in for the quickpermissions-kotlin library's runWithPermissions, written from this app's
// call only (MainActivity). If every permission is already granted the block runs at once and
// its result is returned. Otherwise a headless Fragment is added that asks for the permissions
// (Fragment.requestPermissions); the block runs when the result says all were granted, and
// null is returned. Under Robolectric a test grants the permissions and then delivers the
// result with activity.onRequestPermissionsResult(lastRequestedPermission.requestCode, ...).
package com.livinglifetechway.quickpermissions_kotlin

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

fun <T> AppCompatActivity.runWithPermissions(vararg permissions: String, callback: () -> T): T? {
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
        return callback()
    }
    val fragment = PermissionRequestFragment()
    fragment.permissions = arrayOf(*permissions)
    fragment.callback = { callback() }
    val transaction = supportFragmentManager.beginTransaction().add(fragment, PermissionRequestFragment.TAG)
    try {
        transaction.commitNowAllowingStateLoss()
    } catch (e: IllegalStateException) {
        // Called while the FragmentManager runs transactions: add it in the next pass instead.
        supportFragmentManager.beginTransaction().add(fragment, PermissionRequestFragment.TAG)
            .commitAllowingStateLoss()
    }
    return null
}

/** Headless fragment that requests the permissions once and runs the callback if all are granted. */
class PermissionRequestFragment : Fragment() {
    internal var permissions: Array<String> = emptyArray()
    internal var callback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (callback == null || permissions.isEmpty()) {
            // Recreated after a configuration change: the block is gone, nothing to wait for.
            removeSelf()
            return
        }
        @Suppress("DEPRECATION")
        requestPermissions(permissions, REQUEST_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE) return
        val block = callback
        callback = null
        val granted = this.permissions.all { wanted ->
            val i = permissions.indexOf(wanted)
            (i >= 0 && i < grantResults.size && grantResults[i] == PackageManager.PERMISSION_GRANTED) ||
                ContextCompat.checkSelfPermission(requireContext(), wanted) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) block?.invoke()
        removeSelf()
    }

    private fun removeSelf() {
        if (isAdded) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        const val TAG = "quickpermissions.stand-in"
        private const val REQUEST_CODE = 0x5150
    }
}
