/*
 * Shows order records in a RecyclerView, and shows a single placeholder row when the list is
 * empty. getItemViewType returns 0 for the empty case and 1 otherwise; onCreateViewHolder inflates
 * the empty layout or the record layout to match. onBindViewHolder then fills the record rows and
 * passes taps on the copy view to an optional listener.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltalia.wisdomclean.R
import com.seltalia.wisdomclean.mvp.model.OrderRecordBean
import listener.ItemClickListener

class OrderRecordAdapter(

    private val context: Context,

    records: List<OrderRecordBean.RecordsBean>

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object

    private var recordList: List<OrderRecordBean.RecordsBean> = records

    /**
     * Stays null until setOnItemClickListener is called, and taps on the copy view are ignored
     * until then.
     */
    private var itemClickListener: ItemClickListener? = null

    fun setOnItemClickListener(clickListener: ItemClickListener) {

        itemClickListener = clickListener

    }

    /**
     * Passes the copy view and the row position captured when the row was bound.
     */
    private fun onItemClicked(viewHolder: OrderViewHolder, position : Int) {

        itemClickListener?.onItemClick(viewHolder.copyView, position)

    }





    inner class EmptyViewHolder(itemView: View) :

        RecyclerView.ViewHolder(itemView) {



    }



    override fun getItemCount(): Int {

        // one placeholder row when there are no records
        return when {

            // Example: zero records give one row (the placeholder), and five records give five
            // rows.
            recordList.isEmpty() -> 1

            else -> recordList.size

        }



    }



    /**
     * The type depends only on whether the list is empty, never on position, so every row shares
     * one type.
     */
    override fun getItemViewType(position: Int): Int {

        return when {

            recordList.isEmpty() -> 0

            else -> 1

        }

    }



    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Must return before indexing recordList. For the placeholder row the list is empty, and
        // recordList[0] would throw.
        if(holder is EmptyViewHolder) return



        (holder as OrderViewHolder).run {

            val item = recordList[position]

            // The position is captured at bind time, and the listener receives that value.
            copyView.setOnClickListener { onItemClicked(holder, position)   }

            titleView.text = item.title

            dateView.text = "付款时间:${item.time}"

            moneyView.text = "￥${item.balance}"

            noView.text = "订单编号:${item.orderid}"



        }

    }



    /**
     * Type 0 gets the empty-cash layout; any other value gets the order record layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if(viewType == 0) {

            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_empty_cash, parent, false)

            return EmptyViewHolder(view)

        } else {

            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_orderrecord, parent, false)

            return OrderViewHolder(view)

        }

    }



    inner class OrderViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val titleView: TextView = view.findViewById(R.id.tv_orderrecord_name)
        val dateView: TextView = view.findViewById(R.id.tv_orderrecord_date)
        val moneyView: TextView = view.findViewById(R.id.tv_orderrecord_money)
        val copyView: TextView = view.findViewById(R.id.tv_orderrecord_copy)
        val noView: TextView = view.findViewById(R.id.tv_orderrecord_no)
    }
}
