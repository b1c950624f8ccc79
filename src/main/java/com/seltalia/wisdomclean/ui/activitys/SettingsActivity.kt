/*
 * Builds the settings screen: a column of rows that each reuse one row layout, filled in by
 * initItems, plus a logout button. Taps go through onClick, which drops rapid repeats. It then
 * either opens a confirm dialog for logout, cache clearing or account cancellation, or starts
 * another activity, passing a title and URL for the two agreement pages. Invite code, phone and
 * login state come from the VipManager singleton. The text rows are read once in initItems, while
 * the refund row's visibility is checked again on every onResume.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.seltalia.wisdomclean.utils.FrequencyLimiter
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.manager.VipManager
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.ui.widgets.CustomDialogAsApple
import com.seltalia.wisdomclean.ui.widgets.DialogListener
import com.seltalia.wisdomclean.ui.widgets.DialogUtils
import com.seltalia.wisdomclean.utils.CacheUtils
import com.seltalia.wisdomclean.utils.SpanUtils
import com.seltalia.wisdomclean.utils.ToastUtils
import config.WebUrls
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : BaseActivity(), View.OnClickListener {

    // Fetched on first use; every row and dialog here reads from this one instance.
    private val userManager: VipManager by lazy {
        VipManager.getInstance()
    }

    // In this dialog the left button confirms: it logs out through VipManager and closes the
    // screen, while the right button only dismisses. The clear-cache dialog puts confirm on the
    // opposite side.
    private fun showLogoutDialog() {
        val apple = CustomDialogAsApple(context, object : DialogListener() {
            override fun onClick(dialog: Dialog?, view: View?) {
                dialog?.dismiss()
                if (view?.id == R.id.dialog_btn_left) {
                    userManager.logout()
                    finish()
                }
            }
        })
        apple.setContent("确定要退出登录吗？")
        apple.setLeft("确定")
        apple.setRight("取消")
        apple.show()
    }

    // Any button click that reaches the listener dismisses the dialog, shows the request-sent
    // toast and finishes after 200 ms. The message body is a span whose contact line is tinted
    // color_FF9837.
    private fun showCancelAccountDialog() {
        DialogUtils.showDialog(this, SpanUtils()
                .append("注销账户请发送邮件到\n").append("support@company.example")
                .setForegroundColor(ContextCompat.getColor(this, R.color.color_FF9837)).create(), "提示", "确定", object : DialogListener() {
            override fun onClick(dialog: Dialog?, view: View?) {
                dialog?.dismiss()
                ToastUtils.show(this@SettingsActivity, "注销账户申请已发起!")
                // Handler() binds to the current thread's looper, here the main thread, so finish
                // runs on the UI thread once the delay passes.
                val handler = Handler()
                handler.postDelayed({
                    finish() }, 200)
            }
        })
    }

    // Here the right button confirms; the left branch is empty, so cancel only dismisses.
    private fun showClearCacheDialog() {
        val apple = CustomDialogAsApple(context, object : DialogListener() {
            override fun onClick(dialog: Dialog?, v: View?) {
                dialog?.dismiss()
                when (v?.id) {
                    R.id.dialog_btn_left -> {

                    }
                    R.id.dialog_btn_right -> {
                        CacheUtils.clearCache()
                        // The label is set to a fixed 0KB rather than measured again with
                        // CacheUtils.getCacheSize.
                        item_cleanCache.findViewById<TextView>(R.id.tv_right).text = "0KB"
                    }
                }
            }
        })
        apple.setTitle("提示")
        apple.setContent("确定清除缓存吗?")
        apple.setLeft("取消")
        apple.setRight("确定")
        apple.show()
    }

    // Every row includes the same child layout, so the ids tv_settings_label, tv_right and
    // iv_right repeat across rows and each lookup goes through the row view; the lint suppression
    // covers that repeated findViewById pattern. Rows that show a value hide iv_right and show
    // tv_right, and rows that open a page do the reverse.
    @SuppressLint("CutPasteId")
    private fun initItems() {
        tv_title.text = "设置"
        iv_left_icon.visibility = View.VISIBLE
        iv_left_icon.setImageResource(R.mipmap.ic_arrow_back)
        iv_left_icon.setOnClickListener(this)

        // item_invitedCode gets no click listener, so its row is display-only.
        item_cleanCache.setOnClickListener(this)
        item_userAgree.setOnClickListener(this)
        item_privacyAgree.setOnClickListener(this)
        item_aboutUs.setOnClickListener(this)
        item_cancel.setOnClickListener(this)
        btn_switch.setOnClickListener(this)
        item_back.setOnClickListener(this)
        item_phone.setOnClickListener(this)

        //初始化交互情况
        item_invitedCode.findViewById<TextView>(R.id.tv_settings_label).text = "智慧清理专家ID"
        val invite_icon = ContextCompat.getDrawable(this, R.mipmap.icon_settings_invite)
        // setCompoundDrawables draws using the drawable's own bounds, so each icon is given a
        // 56x56 box; without bounds it would have no size.
        invite_icon?.setBounds(0, 0, 56, 56)
        item_invitedCode.findViewById<TextView>(R.id.tv_settings_label).setCompoundDrawables(invite_icon, null, null, null)
        item_invitedCode.findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        item_invitedCode.findViewById<ImageView>(R.id.iv_right).visibility = View.GONE
        item_invitedCode.findViewById<TextView>(R.id.tv_right).text = userManager.getInviteCode()

        item_phone.findViewById<TextView>(R.id.tv_settings_label).text = "手机号"
        val phone_icon = ContextCompat.getDrawable(this, R.mipmap.icon_settings_tel)
        phone_icon?.setBounds(0, 0, 56, 56)
        item_phone.findViewById<TextView>(R.id.tv_settings_label).setCompoundDrawables(phone_icon, null, null, null)
        item_phone.findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        item_phone.findViewById<ImageView>(R.id.iv_right).visibility = View.GONE
        // Shows the bound phone, or the unbound label when VipManager returns null or empty.
        item_phone.findViewById<TextView>(R.id.tv_right).text =
            if (TextUtils.isEmpty(userManager.getPhone())) "未绑定"
            else userManager.getPhone()

        item_cleanCache.findViewById<TextView>(R.id.tv_settings_label).text = "清理缓存"
        val clean_icon = ContextCompat.getDrawable(this, R.mipmap.icon_settings_clean)
        clean_icon?.setBounds(0, 0, 56, 56)
        item_cleanCache.findViewById<TextView>(R.id.tv_settings_label).setCompoundDrawables(clean_icon, null, null, null)
        item_cleanCache.findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        item_cleanCache.findViewById<ImageView>(R.id.iv_right).visibility = View.GONE
        // The cache size is read once here; afterward only the clear-cache dialog changes this
        // label.
        item_cleanCache.findViewById<TextView>(R.id.tv_right).text = CacheUtils.getCacheSize(this)

        item_userAgree.findViewById<TextView>(R.id.tv_settings_label).text = "服务协议"
        val user_icon = ContextCompat.getDrawable(this, R.mipmap.icon_settings_user)
        user_icon?.setBounds(0, 0, 56, 56)
        item_userAgree.findViewById<TextView>(R.id.tv_settings_label).setCompoundDrawables(user_icon, null, null, null)
        item_userAgree.findViewById<TextView>(R.id.tv_right).visibility = View.GONE
        item_userAgree.findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE

        item_privacyAgree.findViewById<TextView>(R.id.tv_settings_label).text = "隐私协议"
        val privacy_icon = ContextCompat.getDrawable(this, R.mipmap.icon_settings_privacy)
        privacy_icon?.setBounds(0, 0, 56, 56)
        item_privacyAgree.findViewById<TextView>(R.id.tv_settings_label).setCompoundDrawables(privacy_icon, null, null, null)
        item_privacyAgree.findViewById<TextView>(R.id.tv_right).visibility = View.GONE
        item_privacyAgree.findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE

        item_aboutUs.findViewById<TextView>(R.id.tv_settings_label).text = "关于我们"
        val about_icon = ContextCompat.getDrawable(this, R.mipmap.icon_settings_about)
        about_icon?.setBounds(0, 0, 56, 56)
        item_aboutUs.findViewById<TextView>(R.id.tv_settings_label).setCompoundDrawables(about_icon, null, null, null)
        item_aboutUs.findViewById<TextView>(R.id.tv_right).visibility = View.GONE
        item_aboutUs.findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE

        item_cancel.findViewById<TextView>(R.id.tv_settings_label).text = "注销账号"
        val cancel_icon = ContextCompat.getDrawable(this, R.mipmap.icon_settings_cancel)
        // Inset by one on each side, giving 54x54 instead of the 56x56 used by the other rows.
        cancel_icon?.setBounds(1, 1, 55, 55)
        item_cancel.findViewById<TextView>(R.id.tv_settings_label).setCompoundDrawables(cancel_icon, null, null, null)
        item_cancel.findViewById<TextView>(R.id.tv_right).visibility = View.GONE
        item_cancel.findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE

        item_back.findViewById<TextView>(R.id.tv_settings_label).text = "申请退款"
        val back_icon = ContextCompat.getDrawable(this, R.mipmap.icon_settings_about)
        back_icon?.setBounds(0, 0, 56, 56)
        item_back.findViewById<TextView>(R.id.tv_settings_label).setCompoundDrawables(back_icon, null, null, null)
        item_back.findViewById<TextView>(R.id.tv_right).visibility = View.GONE
        item_back.findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE

    }

    override fun initViews() {
        initItems()
    }

    override fun hasTitleBar(): Boolean {
        return false
    }

    override fun onClick(v: View?) {

        // Repeated taps on the same view id, as judged by FrequencyLimiter, are dropped, so no dialog or
        // activity is opened twice.
        if (FrequencyLimiter.isFastClick(v?.id)) return

        when (v?.id) {
            R.id.iv_left_icon -> onBackPressed()
            R.id.btn_switch -> showLogoutDialog()
            R.id.item_cancel -> showCancelAccountDialog()
            R.id.item_cleanCache -> showClearCacheDialog()
            R.id.item_aboutUs -> openActivity(AboutusActivity::class.java)
            R.id.item_userAgree -> {
                var bundle = Bundle()
                // Both agreement rows open WebActivity and differ only in the title string and URL
                // put under web_title and web_url.
                bundle.putString("web_title", this.getString(R.string.register_name))
                bundle.putString("web_url", WebUrls.registerUrl())
                openActivity(WebActivity::class.java, bundle)
            }
            R.id.item_privacyAgree -> {
                var bundle = Bundle()
                bundle.putString("web_title", this.getString(R.string.privacy_name))
                bundle.putString("web_url", WebUrls.privacyUrl())
                openActivity(WebActivity::class.java, bundle)
            }
            R.id.item_phone -> {
                // Opens phone login only when no phone is bound; with a phone set, the tap does
                // nothing.
                if(TextUtils.isEmpty(userManager.getPhone()))
                    openActivity(MobileLoginActivity::class.java)
            }
            R.id.item_back -> {
                openActivity(Backcash2Activity::class.java)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked again on each resume, so the refund row shows or hides to match a login or
        // logout done on another screen.
        item_back.visibility = if (userManager.isLogin()) View.VISIBLE else View.GONE
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_settings
    }
}
