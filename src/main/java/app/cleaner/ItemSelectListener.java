/*
 * Callback the adapters invoke for row taps and row-button clicks.
 */
package app.cleaner;

import android.view.View;

public interface ItemSelectListener {
    void onItemSelected(View view, int position, boolean isCurrentItemSelect);
}
