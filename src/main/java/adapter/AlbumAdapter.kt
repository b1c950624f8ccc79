/*
 * Shows a grid of image thumbnails, each with a check box, and tracks which images are picked.
 * Selection is kept in two lists: the chosen Image objects and the adapter positions that were
 * checked. Check-box changes update both lists, and each change to the image list sends the new
 * count to the selection listener. When a cell is bound, its box state is restored from the
 * position list, so positions decide what appears checked after scrolling. clearSelection,
 * resetSelection and selectAll rewrite both lists and rebind every cell.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.mvp.model.Image
import com.seltalia.wisdomclean.ui.widgets.RoundCheckBox
import com.seltalia.wisdomclean.utils.AppConfig

class AlbumAdapter(val context: Context, private var images: List<Image>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface AlbumSelectionListener {
        fun onSelectionChanged(size: Int)
    }

    interface AlbumItemClickListener {
        fun onItemClick(bean: Image, position: Int)
    }

    private var selectionListener: AlbumSelectionListener? = null
    private var itemClickListener: AlbumItemClickListener? = null
    /**
     * getSelectedImages returns this list object itself. A caller holding it sees selectAll's
     * in-place changes, but keeps the old contents once clearSelection or resetSelection swap in a
     * new list.
     */
    private var selectedImages = ArrayList<Image>()
    /**
     * Adapter positions whose box is checked; binding reads this to set each box, so it must
     * follow the order of images.
     */
    private var selectedPositions = ArrayList<Int>()
    // Decides whether thumbnails are loaded from the image's uri or from its path
    private val useUri = AppConfig.shouldLoadByUri()

    private inner class AlbumHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.iv_item_album)
        val checkBox: RoundCheckBox = itemView.findViewById(R.id.cb_item)
    }

    private fun handleItemClick(adapter: AlbumAdapter, image: Image, holder: AlbumHolder, view: View) {
        adapter.itemClickListener?.onItemClick(image, holder.adapterPosition)
    }

    private fun handleCheckChanged(
        adapter: AlbumAdapter,
        image: Image,
        checkBox: RoundCheckBox,
        holder: AlbumHolder,
        button: CompoundButton,
        isChecked: Boolean
    ) {
        // Whether the image is already in the list, not isChecked, decides between add and remove,
        // so each change flips that image once and the listener gets the new count.
        if (adapter.selectedImages.contains(image)) {
            adapter.removeSelected(image)
        } else {
            adapter.addSelected(image)
        }

        // The position list follows the box's current state and removes the position by value, not
        // by index.
        if (checkBox.isChecked) {
            adapter.selectedPositions.add(holder.adapterPosition)
        } else {
            adapter.selectedPositions.remove(holder.adapterPosition)
        }
    }

    private fun addSelected(image: Image) {
        selectedImages.add(image)
        selectionListener?.onSelectionChanged(selectedImages.size)
    }

    private fun removeSelected(image: Image) {
        selectedImages.remove(image)
        selectionListener?.onSelectionChanged(selectedImages.size)
    }

    fun clearSelection() {
        selectedImages = ArrayList()
        selectedPositions = ArrayList()
        selectionListener?.onSelectionChanged(selectedImages.size)
        notifyDataSetChanged()
    }

    /**
     * Performs the same steps as clearSelection: fresh lists, a count of zero to the listener, and
     * a full rebind.
     */
    fun resetSelection() {
        selectedImages = ArrayList()
        selectedPositions = ArrayList()
        selectionListener?.onSelectionChanged(selectedImages.size)
        notifyDataSetChanged()
    }

    fun selectAll() {
        // Starts over, so items already selected are not counted twice.
        selectedPositions.clear()
        selectedImages.clear()
        // With 5 images, positions 0 to 4 and all 5 images are added, and the listener receives 5.
        for (i in 0.until(images.size)) {
            selectedPositions.add(i)
            selectedImages.add(images[i])
        }
        selectionListener?.onSelectionChanged(selectedImages.size)
        notifyDataSetChanged()
    }

    fun getSelectedImages(): List<Image> {
        return selectedImages
    }

    override fun getItemCount(): Int {
        return images.size
    }

    fun setSelectionListener(listener: AlbumSelectionListener) {
        selectionListener = listener
    }

    fun setItemClickListener(listener: AlbumItemClickListener) {
        itemClickListener = listener
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val albumHolder = holder as AlbumHolder
        val image = images[position]
        val thumbnail = albumHolder.thumbnail

        // The view's current drawable is the placeholder, so a recycled cell keeps its previous
        // picture until the new one loads.
        Glide.with(thumbnail.context)
            .load(if (useUri) image.uri else image.path)
            .apply(
                RequestOptions()
                    .centerCrop()
                    .placeholder(thumbnail.drawable)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            )
            .into(thumbnail)

        thumbnail.setOnClickListener { view -> handleItemClick(this, image, albumHolder, view) }

        // The listener is detached before isChecked is set; otherwise restoring a recycled box
        // would run handleCheckChanged for this row's image and flip its selection.
        albumHolder.checkBox.let { checkBox ->
            checkBox.setOnCheckedChangeListener(null)
            checkBox.tag = albumHolder.adapterPosition
            // If position 3 is in selectedPositions, row 3's box shows checked, whichever recycled
            // view it landed in.
            checkBox.isChecked = selectedPositions.contains(albumHolder.adapterPosition)

            checkBox.setOnCheckedChangeListener { button, isChecked -> handleCheckChanged(this, image, checkBox, albumHolder, button, isChecked) }
        }
    }

    /**
     * The view is inflated without attaching to the parent, because RecyclerView adds it itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder = AlbumHolder(LayoutInflater.from(context).inflate(R.layout.item_album_clean, viewGroup, false))
}
