/*
 * Binds each file-type row from its FileTypeItem and turns a tap into a launch of the list screen
 * for that row. The row's state decides whether the spinner or the result text is visible, and
 * when files exist the text shows their count and summed size. The adapter keeps the caller's list
 * itself, so the caller changes rows by mutating that list and notifying the adapter.
 */
package files

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.bigfile.ActivityBigFileList
import com.seltalia.wisdomclean.utils.FileSizeFormatter

/**
 * The type rows of the big-file screen (video, audio, document in that order): icon, title, advice and the
 * state (scanning, none, or count and size). A tap opens ActivityBigFileList with "file_type" = the row.
 */
class FileTypeAdapter(private val context: Context, private val items: ArrayList<FileTypeItem>) :
    RecyclerView.Adapter<FileTypeAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.iv_type_icon)
        val title: TextView = view.findViewById(R.id.tv_type_title)
        val description: TextView = view.findViewById(R.id.tv_type_desc)
        val progress: ProgressBar = view.findViewById(R.id.pb_type_scanning)
        val state: TextView = view.findViewById(R.id.tv_type_state)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_file_type, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.icon.setImageResource(item.icon)
        holder.title.text = item.title
        holder.description.text = item.description
        // State 0 shows only the spinner and any other state shows only the text, so the two never
        // appear together.
        holder.progress.visibility = if (item.state == 0) View.VISIBLE else View.GONE
        holder.state.visibility = if (item.state == 0) View.GONE else View.VISIBLE
        if (item.state == 2) {
            // Counting and summing work on a copy of the list; three files of 10, 20 and 30 bytes
            // give 3 and the formatted 60.
            val files = ArrayList(item.files)
            holder.state.text = context.getString(R.string.type_files_result, files.size, FileSizeFormatter.format(files.sumOf { it.size }))
        } else {
            holder.state.setText(R.string.type_files_none)
        }
        holder.itemView.setOnClickListener {
            // The position is read at tap time, so it follows later moves of the row; it is -1
            // (NO_POSITION) while the row is being removed.
            context.startActivity(Intent(context, ActivityBigFileList::class.java).putExtra("file_type", holder.adapterPosition))
        }
    }
}
