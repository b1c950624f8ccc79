package app.image

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

@SuppressLint("CheckResult")
object ImageLoader {

    /**
     * 加载资源 GIF 图片
     *
     * @param context 上下文
     * @param resId 资源图片的 id
     * @param imageView 目标 ImageView
     */
    fun loadResourceImage(context: Context?, resId: Int, imageView: ImageView?) {
        // Both context and imageView are force-unwrapped, so a null for either throws
        // NullPointerException before any request starts.
        Glide.with(context!!)
            .asGif()
            .load(resId)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(imageView!!)
    }

    /**
     * 加载网络或者本地图片，可自定义占位图和错误图
     *
     * @param context 上下文
     * @param model 网络图片的 URL 或本地文件路径或资源id
     * @param imageView 目标 ImageView
     * @param placeholderResId 占位图的资源 ID
     * @param errorResId 错误图的资源 ID
     */
    fun loadImage(
        context: Context?,
        model: Any?,
        imageView: ImageView?,
        placeholderResId: Int,
        errorResId: Int
    ) {
        // A fresh RequestOptions per call keeps one caller's placeholder and error ids out of
        // another request.
        val requestOptions = RequestOptions()
            .placeholder(placeholderResId)
            .error(errorResId)

        Glide.with(context!!)
            .load(model)
            .apply(requestOptions)
            .into(imageView!!)
    }
}
