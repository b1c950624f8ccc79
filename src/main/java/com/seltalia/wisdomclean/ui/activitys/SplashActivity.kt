/*
 * Runs the launch screen: on first launch it shows a consent dialog, and only after the user
 * agrees does it play the progress animation and a one-second countdown that opens the main
 * screen. A stored boolean under loan_permission_flag, true by default, decides whether the
 * dialogs appear, and agreeing in either dialog writes false so later launches go straight to the
 * animation. The two dialog fields are shared by their click handlers, finish and the public
 * getters. The countdown timer is owned here and stopped in onDestroy, and back presses are
 * swallowed throughout.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.ui.widgets.CycleProgress
import com.seltalia.wisdomclean.ui.widgets.DialogListener
import com.seltalia.wisdomclean.ui.widgets.PowerDialog
import com.seltalia.wisdomclean.ui.widgets.PowerDialog2
import com.seltalia.wisdomclean.ui.widgets.countdowntimer.CountDownTimerSupport
import com.seltalia.wisdomclean.ui.widgets.countdowntimer.OnCountDownTimerListener
import com.seltalia.wisdomclean.utils.SpUtils
import java.util.Random
import config.CleanStats
import config.WebUrls

class SplashActivity : BaseActivity() {

    /**
     * Looked up in initViews; startSplashAnimation dereferences it with !!, so it must be set
     * before any path reaches that method.
     */
    private var progressBar: CycleProgress? = null
    private var countDownTimer: CountDownTimerSupport? = null
    /**
     * Countdown length in milliseconds; with the 1000 ms tick interval used in startCountDown, the
     * timer finishes after a single interval.
     */
    private val splashDelay = 1000
    private var permissionDialog: PowerDialog? = null
    private var privacyDialog: PowerDialog2? = null

    private fun startMainActivity() {
        //跳转
        launchActivity(MainActivity::class.java)
    }


    // 启动动画
    private fun startSplashAnimation() {
        progressBar!!.startOneAnim()
        // If starting the countdown throws, the user is sent to the main screen at once rather
        // than being left on the splash.
        try {
            startCountDown()
        } catch (e: Exception) {
            startMainActivity()
        }
    }

    private fun showPermissionDialog() {
        // One Bundle serves both links; each click overwrites web_title and web_url before opening
        // the web page, so the last clicked link decides what is shown.
        val bdl = Bundle()
        permissionDialog = PowerDialog(this, object : DialogListener() {
            @SuppressLint("NonConstantResourceId")
            override fun onClick(v: View) {
                when (v.id) {
                    // Declining the first dialog does not refuse yet; it moves on to the second
                    // privacy dialog, which holds the final refuse choice.
                    R.id.btn_dialogper_back -> {
                        if (permissionDialog != null && permissionDialog!!.isShowing) {
                            permissionDialog!!.dismiss()
                        }
                        showPrivacyDialog()
                    }
                    R.id.btn_dialogper_next -> {
                        if (permissionDialog != null && permissionDialog!!.isShowing) {
                            permissionDialog!!.dismiss()
                        }
                        // Writing false makes checkLoanPermission skip both dialogs on every later
                        // launch.
                        SpUtils.get().putBoolean("loan_permission_flag", false)
                        getPrivacyHandler().onPrivacyAgreed()
                        startSplashAnimation()
                    }
                    R.id.tv_dialogper_policy -> {
                        bdl.putString("web_title", getString(R.string.privacy_name))
                        bdl.putString("web_url", WebUrls.privacyUrl())
                        startWebActivity(WebActivity::class.java, bdl)
                    }
                    R.id.tv_dialogper_agreement -> {
                        bdl.putString("web_title", getString(R.string.register_name))
                        bdl.putString("web_url", WebUrls.registerUrl())
                        startWebActivity(WebActivity::class.java, bdl)
                    }
                }
            }
        })
        permissionDialog!!.show()
    }

    //隐私政策
    private fun showPrivacyDialog() {
        val bundle = Bundle()
        privacyDialog = PowerDialog2(this, object : DialogListener() {
            @SuppressLint("NonConstantResourceId")
            override fun onClick(v: View) {
                when (v.id) {
                    R.id.btn_dialogper_back -> {
                        if (privacyDialog != null && privacyDialog!!.isShowing) {
                            privacyDialog!!.dismiss()
                        }
                        // Refusing here neither finishes the activity nor changes the stored flag;
                        // what follows is left to the privacy handler.
                        getPrivacyHandler().onPrivacyRefused()
                    }
                    R.id.btn_dialogper_next -> {
                        if (privacyDialog != null && privacyDialog!!.isShowing) {
                            privacyDialog!!.dismiss()
                        }
                        SpUtils.get().putBoolean("loan_permission_flag", false)
                        getPrivacyHandler().onPrivacyAgreed()
                        startSplashAnimation()
                    }
                    R.id.tv_dialogper_agreement -> {
                        bundle.putString("web_title", getString(R.string.register_name))
                        bundle.putString("web_url", WebUrls.registerUrl())
                        startWebActivity(WebActivity::class.java, bundle)
                    }
                    R.id.tv_dialogper_policy -> {
                        bundle.putString("web_title", getString(R.string.privacy_name));
                        bundle.putString("web_url", WebUrls.privacyUrl())
                        startWebActivity(WebActivity::class.java, bundle)
                    }
                    else -> {
                    }
                }
            }
        })
        privacyDialog!!.show()
    }

    private fun checkLoanPermission() {
        // The default of true means that when no value is stored yet, as on a fresh install, the
        // permission dialog is shown.
        if (SpUtils.get().getBoolean("loan_permission_flag", true)) {
            showPermissionDialog()
        } else {
            startSplashAnimation()
        }
    }

    override fun initViews() {
        // When the activity is not the root of its task, for example after a launcher tap while
        // the app is already running, it closes immediately so the splash flow is not repeated on
        // top of the existing screens.
        if (!isTaskRoot) {
            finish()
            return
        }
        progressBar = findViewById(R.id.progressBar)
        checkLoanPermission()
    }


    /**
     * Null until showPermissionDialog runs, and null again once finish has dismissed a showing
     * dialog.
     */
    fun getPermissionDialog(): PowerDialog? {
        return permissionDialog
    }

    fun getPrivacyDialog(): PowerDialog2? {
        return privacyDialog
    }

    override fun isTitleHidden(): Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_splash

    override fun finish() {
        // Dialogs still on screen are dismissed before finishing so their windows do not outlive
        // the activity; a dialog that is already hidden keeps its reference.
        if (permissionDialog != null && permissionDialog!!.isShowing) {
            permissionDialog!!.dismiss()
            permissionDialog = null
        }
        if (privacyDialog != null && privacyDialog!!.isShowing) {
            privacyDialog!!.dismiss()
            privacyDialog = null
        }
        super.finish()
    }

    //启动倒计时
    fun startCountDown() {
        // Records when the countdown began and picks a junk size from 50 to 400 inclusive
        // (nextInt(351) yields 0..350, plus 50), shared through CleanStats with other screens.
        CleanStats.splashStartTime = System.currentTimeMillis()
        CleanStats.junkSize = Random().nextInt(351) + 50
        // A timer left over from an earlier call is stopped first, so two countdowns cannot both
        // open the main screen.
        if (countDownTimer != null) {
            countDownTimer!!.stop()
            countDownTimer = null
        }
        countDownTimer = CountDownTimerSupport(splashDelay.toLong(), 1000)
        countDownTimer!!.setOnCountDownTimerListener(object : OnCountDownTimerListener {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // Skips navigation if the activity is already closing when the timer fires.
                if (!isFinishing) {
                    if (progressBar != null) {
                        // Jumps the progress ring to its complete state, without animation, before
                        // leaving.
                        progressBar!!.setCompleteNoAnim()
                    }
                    startMainActivity()
                }
            }
        })
        countDownTimer!!.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the timer here keeps onFinish from firing after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer!!.stop()
            countDownTimer = null
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // 拦截back键
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming every back press means the user cannot leave the splash, or get past the
            // consent dialogs, with the back key.
            true
        } else super.onKeyDown(keyCode, event)
    }
}
