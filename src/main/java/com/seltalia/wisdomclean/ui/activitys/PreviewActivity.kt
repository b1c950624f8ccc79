/*
 * Shows one Image full screen with pinch zoom from PhotoViewAttacher and closes when the photo is
 * tapped. initViews loads whatever image initData took from the bundle, using Glide.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.github.chrisbanes.photoview.PhotoViewAttacher
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.mvp.model.Image
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.utils.AppConfig
import kotlinx.android.synthetic.main.activity_preview.*

class PreviewActivity : BaseActivity() {

    companion object

    private var image: Image? = null

    override fun initViews() {
        val attacher = PhotoViewAttacher(pv_preview)
        pv_preview.scaleType = ImageView.ScaleType.FIT_CENTER
        // From Android Q on, the content uri is loaded; below it, the file path is. Disk caching
        // is off and the decode size is capped at 720x1080.
        Glide.with(mContext)
                .load(if (AppConfig.isAndroidQ()) image?.uri else image?.path)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                .override(720, 1080).into(pv_preview)
        attacher.update()
        attacher.setOnPhotoTapListener { _, _, _ ->
            onBackPressed()
        }
    }

    override fun hasTitleBar(): Boolean {
        return false
    }

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        // Requires a Parcelable Image under "image"; a missing bundle or entry fails the non-null
        // cast.
        image = bundle?.getParcelable<Image>("image") as Image
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_preview
    }
}
