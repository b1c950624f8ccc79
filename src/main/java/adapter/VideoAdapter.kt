/*
 * Lists video files in a RecyclerView. Each row shows a thumbnail that Glide loads from the file
 * path, plus the item's time text and formatted size. A tap on the row layout passes the file's
 * path to the registered OnItemClickListener.
 */
package adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.mvp.model.FileBean
import com.seltalia.wisdomclean.utils.FileSizeFormatter
import java.io.File

class VideoAdapter (val context: Context, mData: List<FileBean>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must be set through setItemClickListener before any row is tapped; otherwise the tap throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mOnItemClickListener: OnItemClickListener

    private var fileList: List<FileBean> = mData

    /**
     * Only the path of the tapped item goes to the listener; the view argument is not used.
     */
    private fun onItemClicked(item: FileBean, view: View) {

        mOnItemClickListener.onItemClick(item.path)

    }

    interface OnItemClickListener {

        fun onItemClick(path: String)

    }

    fun setItemClickListener(clickListener: OnItemClickListener) {

        mOnItemClickListener = clickListener

    }



    override fun getItemCount(): Int {

        return fileList.size

    }



    /**
     * Every holder is a VideoViewHolder because onCreateViewHolder creates only that type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        (holder as VideoViewHolder).run {

            val item = fileList[position]

            // Builds a file Uri from item.path and lets Glide load it into the thumbnail, using
            // the adapter's context.
            Glide.with(context).load(Uri.fromFile(File(item.path))).into(thumbView)
            timeView.text = item.time
            // The raw item.size goes through FileSizeFormatter before it is displayed.
            sizeView.text = FileSizeFormatter.format(item.size)
            videoLayout.setOnClickListener { onItemClicked(item, it) }

        }

    }



    /**
     * Inflates from the adapter's context rather than the parent's, and passes the parent without
     * attaching the view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflater = LayoutInflater.from(context)

        val view = layoutInflater.inflate(R.layout.item_multi_vedio, parent, false)

        return VideoViewHolder(view)

    }



    private inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val timeView: TextView = itemView.findViewById(R.id.tv_item_multi_time)
        val sizeView: TextView = itemView.findViewById(R.id.tv_item_multi_size)
        val thumbView: ImageView = itemView.findViewById(R.id.iv_item_multi)
        val videoLayout: RelativeLayout = itemView.findViewById(R.id.rv_item_vedio)
    }

}
