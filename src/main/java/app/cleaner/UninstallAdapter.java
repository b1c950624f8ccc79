/*
 * Binds a list of records, shown by file name, to RecyclerView rows with icon, install status,
 * version and size, plus an extension bar that can be expanded or collapsed. setApps fixes the
 * list and count. onBindViewHolder restores each row's expanded state from expandStates, then
 * calls the holder's bind. The holder's handlers flip selection flags in the shared list and
 * report through the check, select and long-press listeners. bind maps apkStats to a status line
 * and decides whether the action button reads open or install.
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

import java.util.ArrayList;
import java.util.List;

import config.WebUrls;

public class UninstallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private CheckListener                                   checkListener;

    private ItemSelectListener                              itemSelectListener;

    private ItemLongPressListener                           itemLongPressListener;

    /**
     * Starts as an empty list so the size guards work before setApps runs. setApps replaces it
     * with the caller's own list rather than a copy.
     */
    private List<AppBean>                                   apps                = new ArrayList<AppBean>();

    private LayoutInflater                                  inflater;

    /**
     * Returned by getItemCount in place of apps.size(), so positions are always checked against
     * the list's current size before use.
     */
    private int                                             count               = 0;

    /**
     * Same encoding as the row's bar: 8 means expanded, 16 means collapsed, and a key that was
     * never stored reads as 0, which means collapsed.
     */
    private SparseIntArray                                  expandStates;

    private Context                                         context;

    public UninstallAdapter(Context context) {
        this.context = context;
        expandStates = new SparseIntArray();
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null argument keeps the current list. Expand states are cleared because they are keyed by
     * position and would otherwise attach to different records.
     */
    public void setApps(List<AppBean> apps) {
        if (apps == null) return;
        this.apps = apps;
        count = apps.size();
        expandStates.clear();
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
        int item_position = viewHolder.getAdapterPosition();
        UninstallViewHolder holder = (UninstallViewHolder)viewHolder;
        holder.extension.setTag(item_position);
        // 记录值为可见性+8：8 表示展开，其余表示收起
        int expandState = expandStates.get(item_position);
        // An expanded row stored VISIBLE(0)+8 = 8, which matches View.GONE's value, so the bar is
        // shown. Both 16 and 0 hide it.
        holder.extension.setVisibility(expandState == View.GONE ? View.VISIBLE : View.GONE);
        // If the list has shrunk since setApps, bind is skipped and the row keeps its last
        // content.
        boolean haveRefresh = item_position < apps.size();
        if (haveRefresh) {
            holder.bind(apps.get(item_position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_rcv_app_uninstall, parent, false);
        return new UninstallViewHolder(itemView);
    }

    /**
     * Handlers read getLayoutPosition at click time because the holder is recycled, and they
     * ignore positions that are -1 or past the end of the list.
     */
    public class UninstallViewHolder extends RecyclerView.ViewHolder {

        private ImageView                      icon;

        private ImageView                      selectionIcon;

        private TextView                       name;

        private TextView                       description;

        private TextView                       version;

        private TextView                       size;

        private TextView                       folderButton;

        private TextView                       openButton;

        private LinearLayout                   extension;

        public UninstallViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iv_apk_icon);
            name = itemView.findViewById(R.id.tv_apk_name);
            description = itemView.findViewById(R.id.tv_apk_desc);
            extension = itemView.findViewById(R.id.ll_apk_item_extension);
            version = itemView.findViewById(R.id.tv_apk_version);
            size = itemView.findViewById(R.id.tv_apk_size);
            openButton = itemView.findViewById(R.id.tv_apk_open);
            folderButton = itemView.findViewById(R.id.tv_apk_folder);
            selectionIcon = itemView.findViewById(R.id.file_selected);

            itemView.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int layoutPosition = getLayoutPosition();
                    if (layoutPosition < 0 || layoutPosition >= apps.size()) {
                        return;
                    }

                    int visibility = extension.getVisibility();
                    boolean select = apps.get(layoutPosition).isSelect();
                    // Mode 0 toggles selection and reports the new state, but only if an
                    // ItemSelectListener is set. Any other mode flips the bar between GONE and
                    // VISIBLE without rebinding.
                    int state = WebUrls.INSTANCE.getClickMode();
                    if (state == 0) {
                        if (itemSelectListener != null) {
                            apps.get(layoutPosition).setSelect(!select);
                            notifyItemChanged(layoutPosition);
                            itemSelectListener.onItemSelected(view, layoutPosition, !select);
                        }
                    } else {
                        if (View.GONE == visibility) {
                            visibility = View.VISIBLE;
                        } else {
                            visibility = View.GONE;
                        }
                        extension.setVisibility(visibility);
                    }
                    // Saved in both modes so that a later rebind reproduces the current bar state.
                    // For example, tapping a collapsed row in another mode stores VISIBLE(0)+8 =
                    // 8, which reads as expanded.
                    expandStates.put(layoutPosition, visibility + 8);
                }
            }));

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (itemLongPressListener != null) {
                        int layoutPosition = getLayoutPosition();
                        if (layoutPosition < 0 || layoutPosition >= apps.size()) {
                            return true;
                        }
                        // A long press never deselects; an already-selected row is left alone and
                        // the listener is not called.
                        if (!apps.get(layoutPosition).isSelect()) {
                            apps.get(layoutPosition).setSelect(true);
                            notifyItemChanged(layoutPosition);
                            itemLongPressListener.onItemLongPressed(view, layoutPosition, true);
                        }
                    }
                    // Returning true consumes the long press, so the click handler does not also
                    // run.
                    return true;
                }
            });

            openButton.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemSelectListener != null) {
                        int layoutPosition = getLayoutPosition();
                        if (layoutPosition < 0 || layoutPosition >= apps.size()) {
                            return;
                        }
                        // Clears the selection if it was set, and reports the prior state rather
                        // than the new one. The listener distinguishes this button from the folder
                        // button and the row by the view it receives.
                        boolean selected = apps.get(layoutPosition).isSelect();
                        boolean selectIf = false;
                        if (selected) {
                            apps.get(layoutPosition).setSelect(false);
                            notifyItemChanged(layoutPosition);
                            selectIf = true;
                        }
                        itemSelectListener.onItemSelected(view, layoutPosition, selectIf);
                    }
                }
            }));

            folderButton.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemSelectListener != null) {
                        int layoutPosition = getLayoutPosition();
                        if (layoutPosition < 0 || layoutPosition >= apps.size()) {
                            return;
                        }
                        // Same contract as the open button: deselect, then report whether the row
                        // had been selected.
                        boolean selected = apps.get(layoutPosition).isSelect();
                        boolean selectIf = false;
                        if (selected) {
                            apps.get(layoutPosition).setSelect(false);
                            notifyItemChanged(layoutPosition);
                            selectIf = true;
                        }
                        itemSelectListener.onItemSelected(view, layoutPosition, selectIf);
                    }
                }
            }));

            selectionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkListener != null) {
                        int layoutPosition = getLayoutPosition();
                        if (layoutPosition < 0 || layoutPosition >= apps.size()) {
                            return;
                        }
                        // Not debounced. It updates the checkbox image in place without
                        // notifyItemChanged, stores the new state and reports it to checkListener.
                        // Without a checkListener the tap does nothing.
                        boolean selected = apps.get(layoutPosition).isSelect();
                        boolean selectIf = false;
                        if (!selected) {
                            selectIf = true;
                        }
                        selectionIcon.setImageResource(selectIf ? R.drawable.check_box_z3_04
                                : R.drawable.check_box_z2_04);
                        apps.get(layoutPosition).setSelect(selectIf);
                        checkListener.onChecked(layoutPosition, selectIf);
                    }

                }
            });
        }

        /**
         * The holder may still show an earlier record's values, so every view that can change is
         * set again here.
         */
        private void bind(AppBean model) {
            String apk_name = model.getFileName();
            String packageName = model.getPackageName();
            int apk_state = model.getApkStats();
            String apk_size = model.getCodeSize();
            String apk_version = model.getVersionName();
            boolean selected = model.isSelect();

            selectionIcon.setImageResource(selected ?
                    R.drawable.check_box_z3_04 : R.drawable.check_box_z2_04);

            try {
                PackageManager pm = context.getPackageManager();
                // An uninstalled package throws NameNotFoundException, which leads to the fallback
                // icon in the catch block.
                ApplicationInfo ai = pm.getApplicationInfo(packageName,
                        0);
                int iconResource = ai.icon;
                RequestBuilder<Drawable> thumbnailRequest = Glide
                        .with(context)
                        .load(Uri.parse("android.resource://" + packageName + "/" + iconResource));
                // The placeholder shows during the load, and the error image is used if the
                // resource fails to load.
                thumbnailRequest.placeholder(R.drawable.icon_white)
                        .error(R.mipmap.apk_img)
                        .into(icon);
            } catch (PackageManager.NameNotFoundException e) {
                // Cancels a pending load on this recycled view, so an earlier row's icon cannot
                // arrive after the fallback.
                Glide.with(context).clear(icon);
                icon.setImageResource(R.mipmap.apk_img);
            }

            name.setText(apk_name);

            // Unlike the installed list, this line always shows the version.
            version.setText(context.getString(R.string.version, apk_version));

            if (TextUtils.isEmpty(apk_size)) {
                size.setVisibility(View.GONE);
            } else {
                size.setVisibility(View.VISIBLE);
                size.setText(context.getString(R.string.size, apk_size));
            }

            // The color and button label are reset to their defaults before the switch, because a
            // recycled row may still carry a previous status's color or install label.
            description.setTextColor(context.getResources().getColor(R.color.item_category_desc_color));
            openButton.setText(R.string.open_app);

            // apkStats -2 marks not installed and offers install. Values 0 and -1 mark already
            // installed and keep the open label. Value 1 marks a higher version and offers
            // install.
            switch (apk_state) {
                case -2:
                    description.setTextColor(context.getResources().getColor(R.color.apk_uninstalled));
                    description.setText(R.string.not_installed);
                    openButton.setText(R.string.install);
                    break;
                case 0:
                case -1:
                    description.setText(R.string.already_installed);
                    break;
                case 1:
                    description.setTextColor(context.getResources().getColor(R.color.tab_background));
                    description.setText(R.string.version_higher);
                    openButton.setText(R.string.install);
                    break;
            }
        }
    }
}
