/*
 * Binds a list owned by the caller, holding FileItem rows of one file type, and edits the items in
 * place. A row tap flips isChecked on the item itself, redraws that row and tells the callback.
 * The owner of the list therefore sees the change without copying anything.
 */
package filelist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.utils.FileSizeFormatter
import files.FileItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The rows of one big-file type: icon, name, size and date with a check box. A tap flips the item's check and
 * calls the RefreshCallback so the screen updates its summary.
 */
class FileAdapter(
    private val context: Context,
    private val fileType: Int,
    private val items: ArrayList<FileItem>,
    private val refreshCallback: RefreshCallback?
) : RecyclerView.Adapter<FileAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.iv_file_icon)
        val name: TextView = view.findViewById(R.id.tv_file_name)
        val info: TextView = view.findViewById(R.id.tv_file_info)
        val check: CheckBox = view.findViewById(R.id.cb_file)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_big_file, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.icon.setImageResource(
            when (fileType) {
                0 -> R.mipmap.icon_type_video
                1 -> R.mipmap.icon_type_audio
                else -> R.mipmap.icon_type_document
            }
        )
        holder.name.text = item.name
        // date holds seconds as text, hence the multiplication by 1000. Null or non-numeric text
        // leaves the date empty, and the date is formatted in the device's locale and time zone.
        val date = item.date?.toLongOrNull()?.let {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(it * 1000))
        } ?: ""
        // Two spaces separate size and date, as in "1.5MB  ", leaving a trailing gap when the date
        // is empty.
        holder.info.text = FileSizeFormatter.format(item.size) + "  " + date
        holder.check.isChecked = item.isChecked
        holder.itemView.setOnClickListener {
            item.isChecked = !item.isChecked
            // Reads the holder's position at tap time rather than the bound one, since rows can
            // move after binding.
            notifyItemChanged(holder.adapterPosition)
            refreshCallback?.refresh()
        }
    }
}
