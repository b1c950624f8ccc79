/*
 * Binds a list of installed-app records to RecyclerView rows that show icon, name, version or
 * usage bucket, size and install date, with an extension bar that can be expanded or collapsed.
 * setApps supplies the list and fixes the item count. onBindViewHolder restores each row's
 * expanded state from expandStates, then calls the holder's bind. The holder's handlers change
 * selection flags directly in the shared list and report to whichever of the check, select and
 * long-press listeners is set. A global click mode decides whether a row tap selects the row or
 * expands it.
 */
package app.cleaner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.mvp.model.AppBean;
import com.seltalia.wisdomclean.utils.DebouncedClickListener;
import com.seltalia.wisdomclean.utils.FileSizeFormatter;

import java.util.List;

import config.WebUrls;

public class InstallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private CheckListener                                   checkListener;

    private ItemSelectListener                              itemSelectListener;

    private ItemLongPressListener                           itemLongPressListener;

    /**
     * Holds the caller's own list, not a copy, so selection flags set here are visible to the
     * caller. It is null until setApps first runs, and getItemCount is 0 until then.
     */
    private List<AppBean>                                   apps;

    private LayoutInflater                                  inflater;

    /**
     * Captured when setApps runs and returned by getItemCount instead of apps.size(). If the list
     * changes size later, positions can pass its end, which is why bind and every click handler
     * check positions against apps.size().
     */
    private int                                             count               = 0;

    private Context                                         context;

    /**
     * Keyed by adapter position; a key that was never stored reads as 0, which onBindViewHolder
     * treats as collapsed.
     */
    private SparseIntArray                                  expandStates;

    public InstallAdapter(Context context) {
        this.context = context;
        expandStates = new SparseIntArray();
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null argument is ignored and the current list is kept. Expand states are cleared because
     * they are keyed by position and would otherwise carry over to whichever app takes that
     * position in the new list.
     */
    public void setApps(List<AppBean> files) {
        if (files == null) return;
        this.apps = files;
        expandStates.clear();
        count = files.size();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return count;
    }

    public void setCheckListener(CheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setItemSelectListener(ItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    public void setItemLongPressListener(ItemLongPressListener mItemLongPressListener) {
        this.itemLongPressListener = mItemLongPressListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The holder's adapter position is used rather than the position argument; the same value
        // tags the extension bar and is the key into expandStates.
        int item_position = viewHolder.getAdapterPosition();
        InstallViewHolder holder = (InstallViewHolder)viewHolder;
        holder.extension.setTag(item_position);
        // 记录值为可见性+8：8 表示展开，其余表示收起
        int expandState = expandStates.get(item_position);
        // Worked example: an expanded row stored VISIBLE(0)+8 = 8, which equals View.GONE's value,
        // so the bar is shown. A collapsed row stored 8+8 = 16, or nothing (0), so the bar is
        // hidden.
        holder.extension.setVisibility(expandState == View.GONE ? View.VISIBLE : View.GONE);
        // If the list has shrunk below count since setApps, bind is skipped and the row keeps the
        // content it last showed.
        boolean haveRefresh = item_position < apps.size();
        if (haveRefresh) {
            holder.bind(apps.get(item_position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_rcv_app_install, parent, false);
        return new InstallViewHolder(itemView);
    }

    /**
     * Row views and their handlers. Because a holder is recycled across positions, each handler
     * reads getLayoutPosition at click time and drops the event when the position is -1 or past
     * the end of the list.
     */
    public class InstallViewHolder extends RecyclerView.ViewHolder {

        private ImageView                      icon;         // 应用图标

        private TextView                       name;         // 名称

        private TextView                       version;      // 版本信息 or 安装时长

        private TextView                       space;        // 占用空间

        private TextView                       installDate;  // 安装时间

        private TextView                       openButton;   // 打开应用按钮

        private TextView                       details;      // 应用详情按钮

        private ImageView                      selectionIcon;// 选中图标

        private LinearLayout                   extension;    // 扩展信息栏

        public InstallViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iv_app_icon);
            name = itemView.findViewById(R.id.tv_app_name);
            version = itemView.findViewById(R.id.tv_app_version);
            extension = itemView.findViewById(R.id.ll_app_item_extension);
            space = itemView.findViewById(R.id.tv_app_space);
            installDate = itemView.findViewById(R.id.tv_app_install_date);
            openButton = itemView.findViewById(R.id.tv_app_open);
            details = itemView.findViewById(R.id.tv_app_details);
            selectionIcon = itemView.findViewById(R.id.file_selected);

            // 点击切换选中状态或展开/收起扩展栏
            itemView.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int layoutPosition = getLayoutPosition();
                    if (layoutPosition < 0 || layoutPosition >= apps.size()) {
                        return;
                    }

                    int visibility = extension.getVisibility();
                    boolean select = apps.get(layoutPosition).isSelect();
                    // In click mode 0 the tap toggles the record's selection and reports the new
                    // state, but only when an ItemSelectListener is set. In any other mode the tap
                    // only flips the extension bar between GONE and VISIBLE, without rebinding.
                    int state = WebUrls.INSTANCE.getClickMode();
                    if (state == 0) {
                        if (itemSelectListener != null) {
                            apps.get(layoutPosition).setSelect(!select);
                            notifyItemChanged(layoutPosition);
                            itemSelectListener.onItemSelected(v, layoutPosition, !select);
                        }
                    } else {
                        if (View.GONE == visibility) {
                            visibility = View.VISIBLE;
                        } else {
                            visibility = View.GONE;
                        }
                        extension.setVisibility(visibility);
                    }
                    // Stored in both modes. In mode 0 the visibility is unchanged, so the rebind
                    // that notifyItemChanged schedules keeps the bar as it was. Example in another
                    // mode: tapping a collapsed row turns GONE(8) into VISIBLE(0) and stores 8,
                    // which a later bind reads as expanded.
                    expandStates.put(layoutPosition, visibility + 8);
                }
            }));

            // 长按选中
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press only ever selects; if the row is already selected, nothing
                    // changes and the listener is not called.
                    if (itemLongPressListener != null) {
                        int layoutPosition = getLayoutPosition();
                        if (layoutPosition < 0 || layoutPosition >= apps.size()) {
                            return true;
                        }
                        if (!apps.get(layoutPosition).isSelect()) {
                            apps.get(layoutPosition).setSelect(true);
                            notifyItemChanged(layoutPosition);
                            itemLongPressListener.onItemLongPressed(v, layoutPosition, true);
                        }
                    }
                    // Returning true on every path consumes the long press, so the row's click
                    // handler does not also fire.
                    return true;
                }
            });

            // 打开应用
            openButton.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemSelectListener != null) {
                        int layoutPosition = getLayoutPosition();
                        if (layoutPosition < 0 || layoutPosition >= apps.size()) {
                            return;
                        }
                        // Clears the selection if it was set, and reports whether the row was
                        // selected before this click, not its new state. The listener tells this
                        // button apart from the row and the details button by the view it
                        // receives.
                        boolean selected = apps.get(layoutPosition).isSelect();
                        boolean selectIf = false;
                        if (selected) {
                            apps.get(layoutPosition).setSelect(false);
                            notifyItemChanged(layoutPosition);
                            selectIf = true;
                        }
                        itemSelectListener.onItemSelected(v, layoutPosition, selectIf);
                    }
                }
            }));

            // 应用详情
            details.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemSelectListener != null) {
                        int layoutPosition = getLayoutPosition();
                        if (layoutPosition < 0 || layoutPosition >= apps.size()) {
                            return;
                        }
                        // Same contract as the open button: deselect, then report the prior
                        // selection, with the view identifying which button was pressed.
                        boolean selected = apps.get(layoutPosition).isSelect();
                        boolean selectIf = false;
                        if (selected) {
                            apps.get(layoutPosition).setSelect(false);
                            notifyItemChanged(layoutPosition);
                            selectIf = true;
                        }
                        itemSelectListener.onItemSelected(v, layoutPosition, selectIf);
                    }
                }
            }));

            // 点击选中图标
            selectionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkListener != null) {
                        int layoutPosition = getLayoutPosition();
                        if (layoutPosition < 0 || layoutPosition >= apps.size()) {
                            return;
                        }
                        // Unlike the row and button taps, this handler is not debounced. It swaps
                        // the checkbox image directly instead of calling notifyItemChanged, so the
                        // row is not rebound, then stores the new state and reports it to
                        // checkListener. Without a checkListener the tap does nothing.
                        boolean selected = apps.get(layoutPosition).isSelect();
                        boolean selectIf = false;
                        if (!selected) {
                            selectIf = true;
                        }
                        selectionIcon.setImageResource(selectIf ? R.mipmap.check_box_z3_04
                                : R.drawable.check_box_z2_04);
                        apps.get(layoutPosition).setSelect(selectIf);
                        checkListener.onChecked(layoutPosition, selectIf);
                    }
                }
            });
        }

        /**
         * Every view's text, color and visibility is set on each call, because a recycled holder
         * may still show a previous app's values.
         */
        private void bind(AppBean app) {
            String packageName = app.getPackageName();
            String apk_name = app.getName();
            String apk_version = app.getVersionName();
            String apk_space = app.getCodeSize();
            long apk_install_date = app.getFirstInstallTime();
            String run_time = FileSizeFormatter.INSTANCE.formatDate(apk_install_date);
            boolean selected = app.isSelect();

            selectionIcon.setImageResource(selected ?
                    R.mipmap.check_box_z3_04 : R.drawable.check_box_z2_04);

            try {
                PackageManager pm = context.getPackageManager();
                // Throws NameNotFoundException when the package is not installed, which sends
                // control to the fallback in the catch block.
                ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                int iconId = ai.icon;
                // Loads the icon resource id from that package's own resources through an
                // android.resource URI of the form package/id.
                RequestBuilder<Drawable> thumbnailRequest = Glide
                        .with(context)
                        .load(Uri.parse("android.resource://" + packageName + "/" + iconId));
                // The placeholder shows while Glide loads, and the error image replaces it if the
                // resource cannot be loaded.
                thumbnailRequest.placeholder(R.drawable.icon_white)
                        .error(R.mipmap.apk_img)
                        .into(icon);
            } catch (PackageManager.NameNotFoundException e) {
                // Cancels any load still pending on this recycled ImageView, so an icon requested
                // for an earlier row cannot overwrite the fallback set next.
                Glide.with(context).clear(icon);
                icon.setImageResource(R.mipmap.apk_img);
            }

            name.setText(apk_name);

            // With access granted, the version line shows a bucket chosen by timeType instead of
            // the version. Only bucket 3 uses the highlight color, and unknown values fall back to
            // bucket 0's text.
            if (app.isHaveAccess()) {
                // 显示使用时长
                switch (app.getTimeType()) {
                    case 0:
                        version.setText(R.string.inOneMonth);
                        version.setTextColor(context.getResources().getColor(R.color.item_category_desc_color));
                        break;
                    case 1:
                        version.setText(R.string.overOneMonth);
                        version.setTextColor(context.getResources().getColor(R.color.item_category_desc_color));
                        break;
                    case 2:
                        version.setText(R.string.overThreeMonth);
                        version.setTextColor(context.getResources().getColor(R.color.item_category_desc_color));
                        break;
                    case 3:
                        version.setText(R.string.overSixMonth);
                        version.setTextColor(context.getResources().getColor(R.color.apk_uninstalled));
                        break;
                    default:
                        version.setText(context.getString(R.string.inOneMonth));
                        version.setTextColor(context.getResources().getColor(R.color.item_category_desc_color));
                        break;
                }
            } else {
                // The color is reset here as well, because a recycled row may still carry case 3's
                // highlight color.
                version.setTextColor(context.getResources().getColor(R.color.item_category_desc_color));
                version.setText(context.getString(R.string.version, apk_version));
            }

            // A null or empty size hides the line rather than showing the format with a blank
            // value.
            if (TextUtils.isEmpty(apk_space)) {
                space.setVisibility(View.GONE);
            } else {
                space.setVisibility(View.VISIBLE);
                space.setText(context.getString(R.string.space_usage, apk_space));
            }

            // run_time is the first-install timestamp formatted by FileSizeFormatter.
            installDate.setText(context.getString(R.string.install_date, run_time));
        }
    }
}
