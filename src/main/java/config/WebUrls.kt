/*
 * Builds the agreement page addresses from one base string and holds the app-list screen's state
 * in one shared object.
 */
package config

import android.view.View
import com.seltalia.wisdomclean.mvp.model.AppBean

object WebUrls {

    private const val H5_BASE = "https://api.appserver.example/camera-api/h5/"

    /** The privacy policy, the user agreement and the membership agreement pages. */
    fun privacyUrl(): String = H5_BASE + "privacy.html"

    fun registerUrl(): String = H5_BASE + "register.html"

    fun membersUrl(): String = H5_BASE + "members.html"

    /** Row tap in the app lists: 0 selects the row, any other value expands it. */
    var clickMode = 1

    /**
     * Returned as the same live list, so every caller shares and edits one instance.
     */
    private val appList = ArrayList<AppBean>()
    /**
     * Starts as GONE until a caller sets it.
     */
    private var layoutVisibility = View.GONE

    /** The APK page's list and the visibility of its delete button. */
    fun getAppList(): ArrayList<AppBean> = appList

    fun getLayoutVisibility(): Int = layoutVisibility

    fun setLayoutVisibility(visibility: Int) {
        layoutVisibility = visibility
    }
}
