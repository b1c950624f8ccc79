/*
 * Lists files as rows with a thumbnail, name, formatted size, time and a check box, and tracks
 * which files are picked. Selection is held in two lists: the chosen FileBean objects and the
 * adapter positions that were checked. Check-box changes update both lists and send the new file
 * count to the selection listener. When a row is bound, its box is restored from the position
 * list. Thumbnail taps are passed to the item-click listener with the row's current adapter
 * position.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.mvp.model.FileBean
import com.seltalia.wisdomclean.ui.widgets.RoundCheckBox
import com.seltalia.wisdomclean.utils.DimenUtils
import com.seltalia.wisdomclean.utils.FileSizeFormatter

class FileAdapter(val context: Context, private var files: List<FileBean>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface FileSelectionListener {
        fun onSelectionChanged(size: Int)
    }

    interface FileItemClickListener {
        fun onItemClick(bean: FileBean, position: Int)
    }

    private var selectionListener: FileSelectionListener? = null
    private var itemClickListener: FileItemClickListener? = null
    /**
     * getSelectedFiles returns this list itself. selectAll changes it in place, while
     * clearSelection and resetSelection replace it, leaving callers with the old object.
     */
    private var selectedFiles = ArrayList<FileBean>()
    /**
     * Positions whose box is checked; binding reads these, so they must follow the order of files.
     */
    private var selectedPositions = ArrayList<Int>()

    private inner class FileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: RoundCheckBox = itemView.findViewById(R.id.cb_item)
        val thumbnail: ImageView = itemView.findViewById(R.id.iv_item_multi)
        val time: TextView = itemView.findViewById(R.id.tv_item_multi_time)
        val name: TextView = itemView.findViewById(R.id.tv_item_multi_name)
        val size: TextView = itemView.findViewById(R.id.tv_item_multi_size)
    }

    /**
     * multiHolder and holder are the same object, passed once cast and once uncast.
     */
    private fun handleCheckChanged(
        adapter: FileAdapter,
        bean: FileBean,
        multiHolder: FileHolder,
        holder: RecyclerView.ViewHolder,
        button: CompoundButton,
        isChecked: Boolean
    ) {
        // Whether the file is already in the list decides add or remove, so each change flips it
        // once and reports the new count.
        if (adapter.selectedFiles.contains(bean)) {
            adapter.removeSelected(bean)
        } else {
            adapter.addSelected(bean)
        }

        // The position list follows the box's state and removes the position by value, not by
        // index.
        if (multiHolder.checkBox.isChecked) {
            adapter.selectedPositions.add(holder.adapterPosition)
        } else {
            adapter.selectedPositions.remove(holder.adapterPosition)
        }
    }

    private fun handleItemClick(
        adapter: FileAdapter,
        bean: FileBean,
        holder: RecyclerView.ViewHolder,
        view: View
    ) {
        // The cast holds for every holder this adapter creates, since onCreateViewHolder only
        // builds FileHolder.
        val multiHolder = holder as FileHolder

        adapter.itemClickListener?.onItemClick(bean, multiHolder.adapterPosition)
    }

    private fun addSelected(bean: FileBean) {
        selectedFiles.add(bean)
        selectionListener?.onSelectionChanged(selectedFiles.size)
    }

    private fun removeSelected(bean: FileBean) {
        selectedFiles.remove(bean)
        selectionListener?.onSelectionChanged(selectedFiles.size)
    }

    fun clearSelection() {
        selectedFiles = ArrayList()
        selectedPositions = ArrayList()
        selectionListener?.onSelectionChanged(selectedFiles.size)
        notifyDataSetChanged()
    }

    /**
     * Performs the same steps as clearSelection: new empty lists, a count of zero to the listener,
     * and a full rebind.
     */
    fun resetSelection() {
        selectedFiles = ArrayList()
        selectedPositions = ArrayList()
        selectionListener?.onSelectionChanged(selectedFiles.size)
        notifyDataSetChanged()
    }

    fun selectAll() {
        // Starts over, so items already selected are not counted twice.
        selectedPositions.clear()
        selectedFiles.clear()
        // For 3 files, positions 0, 1 and 2 and all 3 beans are added, and the listener receives
        // 3.
        for (i in 0.until(files.size)) {
            selectedPositions.add(i)
            selectedFiles.add(files[i])
        }
        selectionListener?.onSelectionChanged(selectedFiles.size)
        notifyDataSetChanged()
    }

    fun getSelectedFiles(): List<FileBean> {
        return selectedFiles
    }

    override fun getItemCount(): Int {
        return files.size
    }

    fun setSelectionListener(listener: FileSelectionListener) {
        selectionListener = listener
    }

    fun setItemClickListener(listener: FileItemClickListener) {
        itemClickListener = listener
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val multiHolder = holder as FileHolder
        val bean = files[position]

        // The thumbnail is requested at 80 dp, converted to pixels, for both sides, with a fixed
        // launcher image as the placeholder.
        Glide.with(context)
            .load(bean.image)
            .apply(RequestOptions()
                .centerCrop()
                .override(DimenUtils.dpToPx(80))
                .placeholder(R.mipmap.ic_launcher_main)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
            .into(multiHolder.thumbnail)
        multiHolder.name.text = bean.name
        // The size is shown as text produced by FileSizeFormatter rather than as the raw number.
        multiHolder.size.text = FileSizeFormatter.format(bean.size)
        multiHolder.time.text = bean.time

        // The listener is removed before isChecked is set, so restoring a recycled box does not
        // trigger handleCheckChanged and flip this file's selection.
        multiHolder.checkBox.let { checkBox ->
            checkBox.setOnCheckedChangeListener(null)
            checkBox.tag = multiHolder.adapterPosition
            // For example, if position 2 was checked, whichever view shows row 2 comes up checked.
            checkBox.isChecked = selectedPositions.contains(multiHolder.adapterPosition)

            checkBox.setOnCheckedChangeListener { button, isChecked -> handleCheckChanged(this, bean, multiHolder, holder, button, isChecked) }
        }

        // Only the thumbnail responds to taps; a tap elsewhere in the row goes nowhere here.
        multiHolder.thumbnail.setOnClickListener { view -> handleItemClick(this, bean, holder, view) }
    }

    /**
     * The row is inflated without attaching, because RecyclerView adds it to the list itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder = FileHolder(LayoutInflater.from(context).inflate(R.layout.item_multi_clean, viewGroup, false))
}
