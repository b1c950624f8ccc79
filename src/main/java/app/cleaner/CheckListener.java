/*
 * Reports a list row's position and its new check state to whoever owns the list.
 */
package app.cleaner;

/**
 * Called when a row's check icon is tapped.
 */
public interface CheckListener {
    void onChecked(int position, boolean isCheck);
}
