/*
 * Previews a local video and offers to compress it. handleBundle takes the file path from the
 * LOCAL_FILE_PATH extra, and initViews shows a random estimated saving and hands that path to the
 * embedded player. Either action button runs startCompress, which writes into the public Movies
 * folder. The player is released whenever the screen pauses, and it gets the first chance to
 * handle the back key.
 */
package com.seltalia.wisdomclean.ui.activitys

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.ui.activitys.base.BaseActivity
import com.seltalia.wisdomclean.utils.DimenUtils
import com.seltalia.wisdomclean.utils.SpanUtils
import compress.VideoCompressor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

class VedioComingActivity : BaseActivity(), View.OnClickListener {

    /**
     * Filled only by handleBundle; if the extra is absent it stays empty, and both the player and
     * the compressor receive an empty path.
     */
    private var videoPath=""
    /**
     * Resolved once, when the activity object is built; every compressed output goes into this
     * shared public Movies folder.
     */
    private val moviesDir =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).absolutePath


    override fun initViews() {
        findViewById<TextView>(R.id.tv_title).text = "准备压缩"
        findViewById<ImageView>(R.id.iv_left_icon).run {
            visibility = View.VISIBLE
            setImageResource(R.mipmap.ic_arrow_back)
        }
        findViewById<TextView>(R.id.tv_vedio_coming_title).text=
            SpanUtils().apply {
                append("预计可压缩")
                // The percentage is random rather than computed from the video: nextInt(30)+50
                // gives 50 to 79, drawn in a larger font in the mint colour.
                append((Random().nextInt(30)+50).toString()).setFontSize(
                    DimenUtils.dip2px(30)
                ).setForegroundColor(resources.getColor(R.color.main_mints))
                append("%").setForegroundColor(resources.getColor(R.color.main_mints))
            }.create()
        //视频播放
        findViewById<JzvdStd>(R.id.jzvdStd).setUp(videoPath,"本地视频")
        //绑定监听
        bindClickListeners()
    }

    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.iv_left_icon).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_vedio_coming_left).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_vedio_coming_right).setOnClickListener(this)
    }

    override fun handleBundle(bundle: Bundle?) {
        super.handleBundle(bundle)
        bundle?.let {
            videoPath=it.getString("LOCAL_FILE_PATH","")
        }
    }

    override fun onBackPressed() {
        // If the player consumes the back key itself, the activity stays open.
        if (Jzvd.backPress()) return
        super.onBackPressed()
    }



    companion object {

    }

    override fun getLayoutId(): Int = R.layout.activity_vedio_coming

    override fun isTitleHidden(): Boolean = false

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.iv_left_icon -> finish()
            // Both bottom buttons start the same compression.
            R.id.tv_vedio_coming_left, R.id.tv_vedio_coming_right -> {
                startCompress()
            }
        }
    }

    private fun startCompress() {
        // The name is VIDEOSIMMER_ plus the current time to the second plus .mp4, so two
        // compressions started within the same second target the same file.
        val output = moviesDir + File.separator + "VIDEOSIMMER_" +
                SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + ".mp4"
        // Progress and completion are only printed to standard output; the screen itself is not
        // updated.
        VideoCompressor.compressVideo(videoPath, output, 540, 960, 31104000, object :
            VideoCompressor.CompressListener {
            override fun onStart() {

            }

            override fun onComplete(finish: Boolean) {
                println("mcg --> percent=onFinish")
            }

            override fun onProgress(percent: Float) {
                println("mcg --> percent=$percent")
            }

        })
    }

    override fun onPause() {
        super.onPause()
        // Releasing all videos on pause stops playback whenever the screen leaves the foreground.
        Jzvd.releaseAllVideos()
    }
}
