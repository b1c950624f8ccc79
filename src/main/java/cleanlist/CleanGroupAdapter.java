/*
 * Binds the clean groups and their rows into an expandable list, reusing row views. Each check-box
 * tap is forwarded with its group and row index to a listener. The adapter never changes the model
 * itself; whoever listens updates the checked fields and refreshes the list.
 */
package cleanlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.utils.FileSizeUtils;

import java.util.List;

/** Shows the one-click clean groups and rows, each with a check box that reports to the listeners. */
public class CleanGroupAdapter extends BaseExpandableListAdapter {

    public interface OnGroupCheckListener {
        void onGroupChecked(int groupIndex, boolean checked);
    }

    public interface OnChildCheckListener {
        void onChildChecked(int groupIndex, int childIndex, boolean checked);
    }

    /**
     * Either listener may stay null, and taps are then ignored.
     */
    public OnGroupCheckListener onGroupCheckListener;
    public OnChildCheckListener onChildCheckListener;

    private final Context context;
    /**
     * Held by reference: the caller's later changes show once notifyDataSetChanged is called.
     */
    private final List<CleanGroup> groups;

    public CleanGroupAdapter(Context context, List<CleanGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() { return groups.size(); }

    @Override
    public int getChildrenCount(int groupPosition) { return groups.get(groupPosition).childList.size(); }

    @Override
    public Object getGroup(int groupPosition) { return groups.get(groupPosition); }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).childList.get(childPosition);
    }

    /**
     * Ids are just positions, which matches hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) { return groupPosition; }

    @Override
    public long getChildId(int groupPosition, int childPosition) { return childPosition; }

    @Override
    public boolean hasStableIds() { return false; }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Views are recycled, so every text, check state and listener is reset on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_clean_group, parent, false);
        }
        CleanGroup group = groups.get(groupPosition);
        ((TextView) convertView.findViewById(R.id.tv_group_name)).setText(group.name);
        ((TextView) convertView.findViewById(R.id.tv_group_size)).setText(FileSizeUtils.formatFileSize(group.totalSize));
        CheckBox check = convertView.findViewById(R.id.cb_group);
        // A click listener is used rather than a checked-change one, so this setChecked on a
        // reused row fires no callback.
        check.setChecked(group.checked);
        check.setOnClickListener(v -> {
            // The tap has already toggled the box, so isChecked is the new state; group.checked
            // keeps its old value until the listener updates it.
            if (onGroupCheckListener != null) onGroupCheckListener.onGroupChecked(groupPosition, check.isChecked());
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_clean_child, parent, false);
        }
        // Binds the same way as the group row, with a hint line added.
        CleanGroup.CleanItem item = groups.get(groupPosition).childList.get(childPosition);
        ((TextView) convertView.findViewById(R.id.tv_child_name)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.tv_child_size)).setText(FileSizeUtils.formatFileSize(item.size));
        ((TextView) convertView.findViewById(R.id.tv_child_hint)).setText(item.hint);
        CheckBox check = convertView.findViewById(R.id.cb_child);
        check.setChecked(item.checked);
        check.setOnClickListener(v -> {
            // The lambda captures this bind's positions; rebinding replaces it, so a reused row
            // never reports stale indices.
            if (onChildCheckListener != null) onChildCheckListener.onChildChecked(groupPosition, childPosition, check.isChecked());
        });
        return convertView;
    }

    /**
     * Lets the list report clicks on rows.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
}
