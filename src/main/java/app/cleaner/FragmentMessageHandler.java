/*
 * Receives FileOperationTask messages on the Handler's thread and passes them to an
 * AppUninstallFragment. It updates the fragment's progress dialog, shows results and warnings, and
 * ignores conflict prompts.
 */
package app.cleaner;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.seltalia.wisdomclean.R;

import java.lang.ref.WeakReference;

public class FragmentMessageHandler<T> extends Handler {
    private WeakReference<AppUninstallFragment> fragmentRef ;
    private String tag = "AppUninstallFg";
    public FragmentMessageHandler(T fragment) {
        // The argument is cast to AppUninstallFragment, so passing any other type throws
        // ClassCastException right here.
        fragmentRef = new WeakReference<AppUninstallFragment>((AppUninstallFragment)fragment);
    }

    private void dispatchMessage(Message msg, int what) {
        AppUninstallFragment fragment = fragmentRef.get();
        // A weak reference lets the fragment be collected; messages that arrive afterwards are
        // dropped.
        if( fragment == null){
            return;
        }
        switch (what) {
            // No choice is made here, so a copy or move that hits a name conflict stays paused
            // until choose or cancel is called on the task.
            case FileOperationTask.WHAT_CHOOSE://选择是否覆盖同名文件（夹），此处不处理
                break;
            case FileOperationTask.WHAT_TOTAL:
                // msg.arg1 is the 0 to 100 value sent with WHAT_TOTAL.
                int progress = msg.arg1;
                fragment.getSpaceDialog().setProgress(progress);
                break;
            case FileOperationTask.WHAT_PROGRESS:
                int current = msg.arg1;
                int total = msg.arg2;
                String currentPath = (String)msg.obj;
                fragment.getSpaceDialog().showTitle(fragment.getString(R.string.value_ellipse,fragment.getString(R.string.Delete)));
                fragment.getSpaceDialog().showFile(currentPath,current,total);
                fragment.getSpaceDialog().showFile(currentPath,current,total);
                // The dialog first appears on the first WHAT_PROGRESS message, not when the task
                // starts.
                if(!fragment.getSpaceDialog().isShowing())
                    fragment.getSpaceDialog().show();
                break;
            case FileOperationTask.WHAT_FULL:
            case FileOperationTask.WHAT_FAIL:
            case FileOperationTask.WHAT_SUCCESS:
                // The code of the final message is passed on so the fragment can tell full, failed
                // and successful results apart.
                fragment.showCopyResult(what);
                break;
            case FileOperationTask.WHAT_WARNNING://0x12,警告
                if(msg.obj!=null)
                Toast.makeText(fragment.getContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int what = msg.what;
        dispatchMessage(msg,what);
    }

}
