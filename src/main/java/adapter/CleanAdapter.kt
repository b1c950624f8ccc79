/*
 * Fills a list of task cards, one per string in cardTypes. Each card shows an icon, a two-colour
 * title, an info line and an action label, all chosen by the card's type. Every row uses one view
 * type and one holder class. A click on a whole row goes to the OnItemClickListener with the view
 * and position; the adapter does not act on it itself.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.utils.MemoryUtils
import com.seltalia.wisdomclean.utils.SpanUtils

import listener.OnItemClickListener
import config.CleanStats

import kotlin.random.Random

class CleanAdapter(private val context: Context, private val cardTypes: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object

    /**
     * Stays null until setOnItemClickListener is called, and clicks are dropped while it is null.
     */
    private var itemClickListener: OnItemClickListener? = null

    private inner class CleanHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.item_title_img)
        val title: TextView = itemView.findViewById(R.id.item_task_title)
        val info: TextView = itemView.findViewById(R.id.item_task_info)
        val action: TextView = itemView.findViewById(R.id.item_task_click)
    }

    override fun getItemCount(): Int {
        return cardTypes.size
    }

    /**
     * Every position returns 0, so onCreateViewHolder only ever builds CleanHolder rows.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * Each bind replaces the row's click listener, so a recycled row never reports the position it
     * held before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The click reports the bound position, the same entry the row shows.
        holder.itemView.setOnClickListener { view -> handleItemClick(this, position, view) }

        val type = cardTypes[position]

        // A type string not matched in the when leaves the title, info, action and icon as an
        // earlier bind set them.
        if (holder is CleanHolder) {

            when (type) {
                "BOOST" -> {
                    // The used-memory percent is read again on every bind and appended in red with
                    // a percent sign after a gray label.
                    val proportion = MemoryUtils.getUsedMemoryPercent(context)
                    holder.title.text = SpanUtils()
                        .append("当前内存占用")
                        .setForegroundColor(ContextCompat.getColor(context, R.color.gray))
                        .append("$proportion%")
                        .setForegroundColor(ContextCompat.getColor(context, R.color.red))
                        .create()
                    holder.info.text = "优化手机内存，加速手机"
                    holder.action.text = "立即加速"
                    holder.icon.setImageResource(R.mipmap.ic_main_jiasu)
                }
                "CLEAN" -> {
                    // The colours are in the opposite order here: the first phrase is red and the
                    // second is gray.
                    holder.title.text = SpanUtils()
                        .append("大量文件")
                        .setForegroundColor(ContextCompat.getColor(context, R.color.red))
                        .append("待清理")
                        .setForegroundColor(ContextCompat.getColor(context, R.color.gray))
                        .create()
                    holder.info.text = "存储空间即将不足"
                    holder.action.text = "立即清理"
                    holder.icon.setImageResource(R.mipmap.ic_main_clean)
                }
                "SAVE_ELECTRICITY" -> {
                    // A zero count is replaced with Random.nextInt(8) + 1, a value from 1 to 8. It
                    // is stored in CleanStats, so later binds show the same number until it is
                    // reset to zero.
                    if (CleanStats.powerConsumingAppCount == 0) CleanStats.powerConsumingAppCount = (Random.nextInt(8) + 1)

                    // The count and its suffix are red and the trailing label is gray.
                    holder.title.text = SpanUtils()
                        .append("${CleanStats.powerConsumingAppCount}个")
                        .setForegroundColor(ContextCompat.getColor(context, R.color.red))
                        .append("耗电应用")
                        .setForegroundColor(ContextCompat.getColor(context, R.color.gray))
                        .create()
                    holder.info.text = "当前手机电量消耗较快"
                    holder.action.text = "立即省电"
                    holder.icon.setImageResource(R.mipmap.ic_main_shengdian)
                }
            }
        }
    }

    /**
     * Row views are inflated without attaching, because RecyclerView adds them itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CleanHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_recy_clean,
                parent,
                false
            )
        )
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.itemClickListener = onItemClickListener
    }

    /**
     * Forwards the clicked view and the bound position, and does nothing when no listener is set.
     */
    private fun handleItemClick(adapter: CleanAdapter, position: Int, view: View) {
        adapter.itemClickListener?.onItemClick(view, position)
    }

}
