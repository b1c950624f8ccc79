/*
 * A dialog that cannot be closed by touching outside it or by the back action. It shows the
 * current file, an "n of total" count and a percent bar. showFile starts a new file and resets the
 * bar; setProgress then updates the bar for that file. The cancel and hide buttons report to an
 * optional listener and close the dialog.
 */
package app.cleaner;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltalia.wisdomclean.R;

public class ProgressDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView cancelButton,hideButton;
    private TextView percentView;
    private ProgressBar progressBar;
    private TextView pathView;
    private TextView countView;
    private String currentPath;
    private int current;
    private int total;
    private Context context;
    private ProgressDialogListener listener;

    public ProgressDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        initViews();
    }

    public ProgressDialog(Context context, ProgressDialogListener listener) {
        this(context);
        this.listener = listener;
    }

    private void initViews() {
        try {
            setContentView(R.layout.file_operate_progress);
        }catch (NumberFormatException e){

        }
        titleView = findViewById(R.id.title);
        cancelButton =  findViewById(R.id.cancel);
        hideButton =  findViewById(R.id.hide);
        percentView = findViewById(R.id.percentage);
        pathView = findViewById(R.id.file_path);
        countView = findViewById(R.id.progress_count);
        progressBar = findViewById(R.id.progress1);
        cancelButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);
        // Because of these two settings, the dialog closes only through its cancel and hide
        // buttons or a direct dismiss call.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }

    public void showTitle(String title) {
        if (title == null)
            title = "";
        titleView.setText(title);
    }

    /**
     * count and all are kept in fields so setProgress can redraw the count line. A null path is
     * shown as empty text.
     */
    public void showFile(String path,int count,int all){
        total = all;
        if (path == null) {
            path = "";
        }
        currentPath = path;
        current = count;
        pathView.setText(path);
        // Each new file starts at 0%.
        progressBar.setProgress(0);
        percentView.setText(context.getString(R.string.storage_percent, 0));
        countView.setText(context.getString(R.string.fraction_format,current,all));
    }

    /**
     * progress is shown both on the bar and as percent text, e.g. 42 gives 42% next to the last
     * count and total given to showFile.
     */
    public void setProgress(int progress){
        progressBar.setProgress(progress);
        percentView.setText(context.getString(R.string.storage_percent, progress));
        countView.setText(context.getString(R.string.fraction_format,current,total));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // The listener is optional; without one the button only closes the dialog.
                if (listener != null) {
                    listener.onCancel();
                }
                break;

            case R.id.hide:
                if (listener != null) {
                    listener.onHide();
                }
                break;

            default:
                // Clicks on any other view return early and leave the dialog open.
                return;
        }
        // Both buttons close the dialog after the listener has been called.
        dismiss();
    }

    /**
     * 取消或者隐藏
     */
    public interface ProgressDialogListener {

        /***  当点击隐藏按钮后调用此方法 */
        void onHide();

        /***  当点击取消按钮后调用此方法 */
        void onCancel();
    }

}
