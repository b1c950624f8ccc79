/*
 * Callback the adapters invoke when a long press selects a row.
 */
package app.cleaner;

import android.view.View;

public interface ItemLongPressListener {
    void onItemLongPressed(View view, int position, boolean isCurrentItemSelect);
}
