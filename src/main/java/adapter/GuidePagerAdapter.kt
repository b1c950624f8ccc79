/*
 * Runs a looping onboarding pager whose pages come from a fixed array of layout ids. getCount
 * reports 10000 pages, and instantiateItem maps each pager position onto a layout by taking it
 * modulo the array size. Pages at indices 0 to 2 each get a tap handler, animations that repeat
 * forever (started 200 ms after inflation) and a one-second background colour fade; those
 * animations are kept in the page's tag so that destroyItem can stop them. Taps on the first two
 * pages ask for storage permission through the MainActivity held by AppManager and open a cleaning
 * screen only when it is granted. The third page opens its screen directly.
 */
package adapter

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.AppManager
import com.seltalia.wisdomclean.ui.activitys.JunkCleanActivity
import com.seltalia.wisdomclean.ui.activitys.MainActivity
import com.seltalia.wisdomclean.ui.activitys.VirusCleanActivity
import com.seltalia.wisdomclean.ui.activitys.WxCleanActivity
import com.seltalia.wisdomclean.utils.ColorEvaluator
import com.seltalia.wisdomclean.utils.ToastUtils
import config.CleanStats
import permission.PermissionRequest

class GuidePagerAdapter() : PagerAdapter() {
    /**
     * Set only by the secondary constructor; an adapter built with the empty primary constructor
     * throws UninitializedPropertyAccessException on first use.
     */
    private lateinit var context: Context
    private lateinit var layoutList: IntArray

    /**
     * Each field holds the root of the most recently inflated page for its index. Positions 0 and
     * 3 share index 0 when there are three layouts, so the field points at whichever page was
     * built last, and changeBackground animates that page.
     */
    private var guide1Layout: RelativeLayout? = null
    private var guide2Layout: RelativeLayout? = null
    private var guide3Layout: RelativeLayout? = null

    // large count so the pager keeps cycling through the layouts
    private val pageCount = 10000

    /**
     * This is the constructor to use, since it fills both lateinit fields.
     */
    constructor(context: Context, layoutList: IntArray) : this() {
        this.context = context
        this.layoutList = layoutList
    }

    /**
     * Each page object is the inflated View itself, as returned by instantiateItem.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view == o
    }

    /**
     * The tag cast relies on setupGuide having stored a list on every page. A page with no
     * animations yet has an empty list, and nothing is stopped.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        // The page's endless pulse and rotations stop with it, so a removed page is not kept
        // running.
        (`object`.tag as List<*>).forEach { if (it is Animator) it.cancel() else (it as YoYo.YoYoString).stop() }
    }

    override fun getCount(): Int {
        return pageCount
    }

    /**
     * Example with three layouts: position 7 gives 7 % 3 = 1, so the second layout is inflated and
     * set up. An empty layout array makes the modulo throw ArithmeticException.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val realPosition = position % layoutList.size
        val view = View.inflate(context, layoutList[realPosition], null)
        setupGuide(view, realPosition)
        if (view.parent != null) {
            container.removeView(view)
        }
        container.addView(view)
        return view
    }

    /**
     * The position passed in is already reduced to a layout index. Indices outside 0 to 2 get no
     * handlers or animations, and changeBackground returns early for them.
     */
    private fun setupGuide(view: View, position: Int) {
        // The page's tag holds the endless animations started for it, for destroyItem to stop.
        val running = ArrayList<Any>()
        view.tag = running
        when (position) {
            0 -> {
                guide1Layout = view.findViewById<RelativeLayout>(R.id.rl_guide1)
                val tvTop = view.findViewById<TextView>(R.id.tv_guide1_top)
                val tvBottom = view.findViewById<TextView>(R.id.tv_guide1_bottom)
                val llNext = view.findViewById<LinearLayout>(R.id.ll_guide1_next)
                val ivBg1 = view.findViewById<ImageView>(R.id.iv_guide1_bg)
                val ivBg2 = view.findViewById<ImageView>(R.id.iv_guide2_bg)
                // The first page's headline shows the junk size held in CleanStats, followed by
                // the unit text.
                tvTop.text = CleanStats.junkSize.toString() + "MB"
                llNext.setOnClickListener { v: View ->
                    onGuide1Click(
                        v
                    )
                }
                // The animations start 200 ms after setup. Their handles are appended to the list
                // held in the tag, so destroyItem can reach them.
                llNext.postDelayed({ running.addAll(animateGuide1(llNext, ivBg1, ivBg2)) }, 200)
            }
            1 -> {
                guide2Layout = view.findViewById<RelativeLayout>(R.id.rl_guide2)
                val llNext2 = view.findViewById<LinearLayout>(R.id.ll_guide2_next)
                llNext2.setOnClickListener { v: View ->
                    onGuide2Click(
                        v
                    )
                }
                llNext2.postDelayed({ running.add(startGuide2Pulse(llNext2)) }, 200)
            }
            2 -> {
                guide3Layout = view.findViewById<RelativeLayout>(R.id.rl_guide3)
                val llNext3 = view.findViewById<LinearLayout>(R.id.ll_guide3_next)
                llNext3.setOnClickListener { v: View ->
                    onGuide3Click(
                        v
                    )
                }
                llNext3.postDelayed({ running.add(startGuide3Pulse(llNext3)) }, 200)
            }
        }
        // Starts the gray-to-colour fade on the layout found just above for this index.
        changeBackground(position)
    }

    /**
     * If AppManager has no MainActivity, or holds something else under that class, the tap does
     * nothing. The permission result goes to onJunkPermissionResult.
     */
    private fun onGuide1Click(v: View) {
        val mainActivity =
            AppManager.getInstance().getActivity(MainActivity::class.java) as? MainActivity ?: return
        PermissionRequest.with(mainActivity).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .request { allGranted: Boolean, grantedList: List<String>, deniedList: List<String> ->
                onJunkPermissionResult(
                    allGranted,
                    grantedList,
                    deniedList
                )
            }
    }

    private fun onJunkPermissionResult(
        allGranted: Boolean,
        grantedList: List<String>,
        deniedList: List<String>
    ) {
        // The screen opens only when every requested permission was granted; otherwise a toast is
        // shown. The granted and denied lists are not read.
        if (allGranted) launchActivity(JunkCleanActivity::class.java)
        else ToastUtils.showToast(context, "授权存储权限")
    }

    /**
     * Starts the screen from the adapter's own context, not from the tapped view's.
     */
    private fun launchActivity(cls: Class<*>?) {
        val intent = Intent(context, cls)
        context.startActivity(intent)
    }

    /**
     * The pulse and the two linear full-turn rotations repeat with no end. The rotations take 1000
     * ms and 900 ms, so the two images drift against each other. The returned list mixes Animator
     * and YoYoString handles, matching the type check in destroyItem.
     */
    private fun animateGuide1(
        llNext: LinearLayout,
        ivBg1: ImageView,
        ivBg2: ImageView
    ): List<Any> {
        val pulse = YoYo.with(Techniques.Pulse)
            .duration(1000)
            .repeat(YoYo.INFINITE)
            .playOn(llNext)
        val bg1Rotation = ObjectAnimator.ofFloat(ivBg1, "rotation", 0f, 360f)
        bg1Rotation.duration = 1000
        bg1Rotation.repeatCount = ValueAnimator.INFINITE
        bg1Rotation.interpolator = LinearInterpolator()
        bg1Rotation.start()
        val bg2Rotation = ObjectAnimator.ofFloat(ivBg2, "rotation", 0f, 360f)
        bg2Rotation.duration = 900
        bg2Rotation.repeatCount = ValueAnimator.INFINITE
        bg2Rotation.interpolator = LinearInterpolator()
        bg2Rotation.start()
        return listOf(pulse, bg1Rotation, bg2Rotation)
    }

    /**
     * Works like onGuide1Click, but routes the result to onVirusPermissionResult.
     */
    private fun onGuide2Click(v: View) {
        val mainActivity =
            AppManager.getInstance().getActivity(MainActivity::class.java) as? MainActivity ?: return
        PermissionRequest.with(mainActivity).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .request { allGranted: Boolean, grantedList: List<String>, deniedList: List<String> ->
                onVirusPermissionResult(
                    allGranted,
                    grantedList,
                    deniedList
                )
            }
    }

    private fun onVirusPermissionResult(
        allGranted: Boolean,
        grantedList: List<String>,
        deniedList: List<String>
    ) {
        // Opens the virus screen on full grant and otherwise shows the same toast as the junk
        // page.
        if (allGranted) launchActivity(VirusCleanActivity::class.java)
        else ToastUtils.showToast(context, "授权存储权限")
    }

    /**
     * The handle is returned so it can be stopped when the page is destroyed.
     */
    private fun startGuide2Pulse(llNext: LinearLayout): YoYo.YoYoString {
        return YoYo.with(Techniques.Pulse)
            .duration(1000)
            .repeat(YoYo.INFINITE)
            .playOn(llNext)
    }

    /**
     * No permission is requested before this screen opens.
     */
    private fun onGuide3Click(v: View) {
        launchActivity(WxCleanActivity::class.java)
    }

    private fun startGuide3Pulse(llNext: LinearLayout): YoYo.YoYoString {
        return YoYo.with(Techniques.Pulse)
            .duration(1000)
            .repeat(YoYo.INFINITE)
            .playOn(llNext)
    }

    /**
     * Reduces the position again, so raw pager positions also work: position 4 with three layouts
     * animates index 1. ObjectAnimator drives the int property "backgroundColor" on the stored
     * layout from gray to the page's colour, using ColorEvaluator to produce the in-between
     * values.
     */
    fun changeBackground(position: Int) {
        val realPosition = position % layoutList.size
        System.out.println("mcg --> changeBackground  realPosition=$realPosition")
        val animator: ObjectAnimator
        val interpolator: TimeInterpolator
        when (realPosition) {
            0 -> {
                animator = ObjectAnimator.ofInt(
                    guide1Layout, "backgroundColor",
                    ContextCompat.getColor(context, R.color.gray),
                    ContextCompat.getColor(context, R.color.color_F61F03)
                )
                animator.setEvaluator(ColorEvaluator())
                interpolator = LinearInterpolator()
            }
            1 -> {
                animator = ObjectAnimator.ofInt(
                    guide2Layout, "backgroundColor",
                    ContextCompat.getColor(context, R.color.gray),
                    ContextCompat.getColor(context, R.color.main_mints)
                )
                animator.setEvaluator(ColorEvaluator())
                interpolator = LinearInterpolator()
            }
            2 -> {
                animator = ObjectAnimator.ofInt(
                    guide3Layout, "backgroundColor",
                    ContextCompat.getColor(context, R.color.gray),
                    ContextCompat.getColor(context, R.color.apk_uninstalled)
                )
                animator.setEvaluator(ColorEvaluator())
                interpolator = LinearInterpolator()
            }
            else -> return
        }
        // All three cases get a linear interpolator and run for 1000 ms.
        animator.interpolator = interpolator
        animator.duration = 1000
        animator.start()
    }
}
