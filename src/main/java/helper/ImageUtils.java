/*
 * Loads icons from the package manager and renders them into bitmaps for image views. Either
 * loader returns null instead of throwing, and scaleToView passes that null through, so callers
 * check one value.
 */
package helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

/** App and APK icons, drawn at the size of the view that shows them. */
public class ImageUtils {

    /** The installed app's icon, or null when the package is not installed. */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /** The icon inside an APK file, or null when the file cannot be read as an APK. */
    public static Drawable getApkIcon(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) return null;
        ApplicationInfo app = info.applicationInfo;
        // Pointing both source paths at the archive lets loadIcon read the icon resources from the
        // file itself, since the package is not installed from there.
        app.sourceDir = path;
        app.publicSourceDir = path;
        try {
            return app.loadIcon(pm);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Draws the icon into a bitmap of the view's size (its layout size, else 48 dp). */
    public static Bitmap scaleToView(Drawable icon, ImageView view) {
        if (icon == null) return null;
        // The fallback is 48 dp in pixels, truncated: at density 2.75 it is 132, and without a
        // view it is 48.
        int fallback = (int) (48 * (view != null ? view.getResources().getDisplayMetrics().density : 1f));
        int w = fallback, h = fallback;
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // A laid-out view gives its real size; before layout only a fixed layout size counts,
            // since MATCH_PARENT and WRAP_CONTENT are negative and skipped.
            if (view.getWidth() > 0) w = view.getWidth();
            else if (lp != null && lp.width > 0) w = lp.width;
            if (view.getHeight() > 0) h = view.getHeight();
            else if (lp != null && lp.height > 0) h = lp.height;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, w, h);
        icon.draw(canvas);
        return bitmap;
    }
}
