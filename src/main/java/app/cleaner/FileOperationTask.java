/*
 * Runs a delete, copy or move of a list of files and folders on a background thread and reports
 * each step to a Handler as Message objects. start stores the job, counts the files and launches
 * the worker. run sends copy and move to transferToFolder, which drops sources that cannot be
 * transferred before calling the recursive transferFiles, and sends delete to deleteSources and
 * deleteRecursively. processedCount and the cancelled, overwrite and rename flags are shared: the
 * worker reads them while cancel and choose write them from the main thread and wake the worker. A
 * name conflict pauses the worker after it sends WHAT_CHOOSE, until choose or cancel is called.
 * The worker finishes by sending WHAT_SUCCESS or WHAT_FAIL.
 */
package app.cleaner;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.seltalia.wisdomclean.R;

import storage.ExternalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one delete, copy or move job on a worker thread and reports to the given Handler with the
 * WHAT_* messages. One instance runs one job; start ignores any later call.
 */
public class FileOperationTask {
    /**
     * These values must match the mode numbers documented on start: 1 delete, 2 copy, 5 move.
     */
    private static final int MODE_DELETE = 1;
    private static final int MODE_COPY = 2;
    private static final int MODE_MOVE = 5;

    /**
     * Running count of handled entries, sent as arg1 of every WHAT_PROGRESS. Sources that are
     * skipped still add their countFiles result, so the count keeps moving toward totalCount.
     */
    private int processedCount = 0;
    /**
     * Set once in start from the size of listAllFiles(sources), or 0 when that returns null; it is
     * sent as arg2 of WHAT_PROGRESS.
     */
    private int totalCount;
    private List<File> sources;
    private File targetDir;
    private int mode;
    /**
     * The *All flags stay set for the rest of the job. overwriteOnce is cleared when a conflict
     * uses it, and renameOnce is cleared after each conflict loop, so each covers one conflict.
     * choose sets them on the main thread.
     */
    private boolean overwriteAll;
    private boolean overwriteOnce;
    private boolean renameAll;
    private boolean renameOnce;
    /**
     * Only WHAT_TOTAL messages are dropped when set; file-level progress and results are still
     * sent.
     */
    private boolean quiet;// 不通知进度
    private Handler handler;
    private Context context;
    /**
     * Set by cancel and polled at each loop step, so work stops between files or between buffer
     * writes rather than at once.
     */
    private boolean cancelled;
    private WorkerThread worker;
    private boolean started;

    public FileOperationTask(Context context) {
        this.context = context;
    }

    /**
     * 移动或者复制多个文件、文件夹到目标文件夹。目标文件夹为某个源文件夹自身或其子文件夹时，跳过该源文件夹并发出警告。
     */
    private boolean transferToFolder(Context context, List<File> sources, File targetDir, int mode) {
        // Returning false here makes run report WHAT_FAIL.
        if (sources == null || sources.size() == 0)
            return false;
        if (targetDir == null || !targetDir.isDirectory())
            return false;
        List<File> realList = new ArrayList<>();
        boolean sub_folder = false;

        for (File f : sources) {
            // A source whose canonical path throws IOException is dropped: it is neither
            // transferred nor added to processedCount.
            try {
                // Canonical paths resolve ".." and links, so the containment test below compares
                // real locations.
                String src = f.getCanonicalPath();
                String dst = targetDir.getCanonicalPath();
                // With a trailing separator on both paths, source "/a/b/" is not treated as a
                // parent of target "/a/bc/", because "/a/bc/" does not start with "/a/b/". Target
                // "/a/b/c/" does start with it.
                dst = dst.endsWith(File.separator) ? dst : dst + File.separator;
                src = f.isDirectory()&&!src.endsWith(File.separator) ? src + File.separator : src;
                String parentPath = null;
                // parentPath is only computed for a move, since only a move skips a source that
                // already sits in the target folder.
                if (mode == MODE_MOVE) {
                    parentPath = f.getParent();
                    if(!parentPath.endsWith(File.separator))
                        parentPath+=File.separator;
                }
                // A folder cannot go into itself or one of its own subfolders. Its file count is
                // added to processedCount so progress still adds up.
                if (f.isDirectory() && dst.startsWith(src)) {//源文件夹为目标文件夹及其父文件夹
                    processedCount += FileUtils.countFiles(f);
                    sub_folder = true;
                } else if (mode == MODE_MOVE && parentPath.equals(dst)) {
                    // Moving an entry into the folder that already holds it changes nothing, so it
                    // is only counted.
                    processedCount += FileUtils.countFiles(f);
                } else {
                    realList.add(f);
                }
            } catch (IOException e) {
            }
        }
        // A single warning is sent no matter how many sources were skipped as parents of the
        // target.
        if(sub_folder){
            sendProgress(WHAT_WARNNING, 0, context.getString(R.string.error_copy_moveTo_subFolder));
        }
        // When every source was skipped, the job ends with WHAT_FAIL without any transfer.
        int sourcesNum = realList.size();
        if (sourcesNum == 0)
            return false;
        // Whether the target is on external storage is decided once here and passed unchanged
        // through every level of the recursion.
        boolean targetExternal = FileUtils.isExternalStorage(targetDir);
        return transferFiles(context, realList.toArray(new File[sourcesNum]), true, targetDir, null, targetExternal, mode);
    }

    /**
     * Deletes the children depth-first and then dirPath itself. Each deleted entry is counted in
     * processedCount, and a WHAT_TOTAL of 100 marks it as done.
     */
    private boolean deleteRecursively(File dirPath) {
        if (cancelled)
            return false;
        boolean allDeleted = true;
        if (dirPath.isDirectory()) {
            File[] files = dirPath.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (cancelled)
                        return false;
                    File file = files[i];
                    if (file.isDirectory()) {
                        deleteRecursively(file);
                    } else {
                        sendProgress(WHAT_PROGRESS, ++processedCount, file.getName());
                        // file.delete() comes before && so the deletion still runs after an
                        // earlier failure; with the operands reversed, short-circuiting would skip
                        // it.
                        allDeleted = file.delete() && allDeleted;
                        if (allDeleted)// 通知系统更新媒体库
                            FileUtils.notifyMediaScanner(context, file.getAbsolutePath());
                        sendProgress(WHAT_TOTAL, 100, null);
                    }
                }
            }
        }
        // A plain file passed in skips the directory branch and is deleted here. A folder reaches
        // this point only after its children were handled.
        if (dirPath.exists() && !cancelled) {// 删除文件或文件夹本身
            sendProgress(WHAT_PROGRESS, ++processedCount, dirPath.getName());
            allDeleted = dirPath.delete() && allDeleted;
            if (allDeleted)// 通知系统更新媒体库
                FileUtils.notifyMediaScanner(context, dirPath.getAbsolutePath());
            sendProgress(WHAT_TOTAL, 100, null);
        }
        // A cancelled run reports false even when every deletion it made succeeded.
        return allDeleted && !cancelled;
    }

    /**
     * 计算当前可用磁盘的空间
     *
     * @param dirFile 磁盘任意路径
     * @return 可用字节数，若dirFile为null返回-1
     */
    private long availableBytes(File dirFile) {
        if (dirFile == null)
            return -1;
        // The long multiplication avoids int overflow. For example, 4096-byte blocks × 1,000,000
        // free blocks gives 4,096,000,000 bytes, which is above the int range.
        StatFs fs = new StatFs(dirFile.getPath());
        long blockSize, availableBlocks;
        blockSize = fs.getBlockSize();
        availableBlocks = fs.getAvailableBlocks();
        return blockSize * availableBlocks;
    }

    /**
     * @param includeFolder 为true时对已存在的同名文件夹进行冲突处理（重命名或覆盖），递归处理子文件时为false，直接合并到已存在的同名文件夹
     * @param targetExternal 目标是否为外部存储，若是，需使用ExternalFile处理；取决于targetDir
     */
    private boolean transferFiles(Context context, File[] sources, boolean includeFolder, File targetDir, ExternalFile targetDoc, boolean targetExternal, int mode) {
        // Handles one directory level and recurses into subfolders. targetDoc is the ExternalFile
        // for targetDir when known; if it is null, it is looked up when first needed and then
        // reused for the following siblings.
        if (cancelled)
            return false;
        if (!targetDir.isDirectory())
            return false;
        boolean allSuccess = true;
        for (File f : sources) {
            if (cancelled) {
                return false;
            }
            try {
                // Every entry, file or folder, is counted and announced before any conflict or
                // space check.
                sendProgress(WHAT_PROGRESS, ++processedCount, f.getName());
                // Stays false for folders, so in move mode a folder is deleted only when it is
                // empty.
                boolean copyResult = false;//记录文件拷贝结果，之后删除源文件
                if (f.isDirectory()) {
                    String folderName = f.getName();
                    File folderFile = new File(targetDir, folderName);
                    ExternalFile folderDoc=null;
                    //若文件名已存在，首先按照选择进行处理，否则是重名处理
                    if (includeFolder) {
                        // Folders are renamed as "docs(1)", "docs(2)", …, with count rising until
                        // a free name is found.
                        String rename = folderName + "(%d)";
                        // Equal canonical paths mean the source folder is being placed into its
                        // own parent. Different paths mean another folder with the same name is in
                        // the way.
                        if (!f.getCanonicalPath().equals(folderFile.getCanonicalPath())) {
                            int count = 1;
                            while (folderFile.exists()) {
                                if (cancelled)
                                    return false;
                                // Rename is tested before overwrite, so when both "all" choices
                                // are set, renaming wins.
                                if (renameAll || renameOnce) {
                                    folderName = String.format(rename, count++);
                                    folderFile = new File(targetDir, folderName);
                                } else if (overwriteAll || overwriteOnce) {
                                    // For a folder, overwriting means merging. Breaking with
                                    // folderFile still existing skips mkdir below, and the
                                    // children go into the existing folder.
                                    overwriteOnce = false;
                                    break;
                                } else {
                                    // The worker pauses until the main thread answers through
                                    // choose(), which sets a rename or overwrite flag and wakes it.
                                    // The loop then re-checks the conflict with the new flags.
                                    // cancel() also wakes it, and the loop then returns.
                                    //选择时暂停线程，由主线程恢复
                                    worker.pause();
                                    // arg1 0 tells the receiver the conflict is a folder.
                                    sendProgress(WHAT_CHOOSE, 0, folderName);
                                    while (worker.isPaused() && !cancelled) {
                                        worker.waitIfPaused();
                                    }
                                }
                            }
                            // renameOnce applies to this one conflict only, even if several
                            // numbered names were tried.
                            renameOnce = false;
                        } else if (mode == MODE_MOVE) {//移动文件夹到其所在文件夹时，源与目标完全相同，无需移动
                            // A folder moved onto itself is only counted; continue also skips the
                            // source deletion at the end of the loop.
                            processedCount+=FileUtils.countFiles(f);
                            continue;
                        } else {//复制文件夹到其所在文件夹时需重命名
                            // Copying a folder into its own parent always renames, with no prompt,
                            // until a free name is found.
                            int count = 1;
                            while (folderFile.exists()) {
                                if (cancelled)
                                    return false;
                                folderName = String.format(rename, count++);
                                folderFile = new File(targetDir, folderName);
                            }
                        }
                    }
                    if (cancelled) {
                        return false;
                    }
                    // A merged folder already exists, so folderDoc stays null and the recursive
                    // call looks up its own ExternalFile.
                    if (!folderFile.exists()) {
                        boolean success = true;
                        if (targetExternal) {
                            if (targetDoc == null) {
                                targetDoc = FileUtils.getExternalFile(context, targetDir);
                            }
                            if (targetDoc != null) {
                                folderDoc = targetDoc.createDirectory(folderName);
                                if (folderDoc != null) {
                                    success = true;
                                } else {
                                    success = false;
                                }
                            } else {
                                success = false;
                            }
                        } else {
                            success = folderFile.mkdir();
                        }
                        // If the folder cannot be created, this level ends at once and its
                        // remaining siblings are not processed.
                        if (!success)
                            return false;
                    }
                    // Marks the folder step complete in the per-file progress bar before its
                    // children start.
                    sendProgress(WHAT_TOTAL, 100, null);
                    // includeFolder is false here, so subfolders that already exist are merged
                    // without a prompt. Files still go through their own conflict handling.
                    boolean successResult = transferFiles(context, f.listFiles(), false, folderFile, folderDoc, targetExternal, mode);
                    allSuccess = successResult && allSuccess;
                } else {
                    String fileName = f.getName();
                    File targetFile = new File(targetDir, fileName);
                    ExternalFile dstFile = null;
                    boolean choose = false;
                    boolean spaceEnough=false;
                    String rename_fileName = null;
                    // The number goes before the extension: "photo.jpg" becomes "photo(1).jpg".
                    // With no dot, or only a leading dot (i <= 0), it is appended: "README" and
                    // ".nomedia" become "README(1)" and ".nomedia(1)".
                    int i = fileName.lastIndexOf('.');
                    if (i <= 0) {
                        rename_fileName = fileName + "(%d)";
                    } else {
                        String firstName = fileName.substring(0, i);
                        String endName = fileName.substring(i);
                        rename_fileName = firstName + "(%d)" + endName;
                    }
                    // A different file with the same name is a conflict to be resolved. Equal
                    // paths mean the file is being placed into its own folder.
                    if (!f.getCanonicalPath().equals(targetFile.getCanonicalPath())) {
                        int count = 1;
                        while (targetFile.exists()) {
                            if (cancelled)
                                return false;
                            if (renameAll || renameOnce) {
                                fileName = String.format(rename_fileName, count++);
                                targetFile = new File(targetDir, fileName);
                            } else if (overwriteAll || overwriteOnce) {
                                overwriteOnce = false;
                                // choose marks that the existing target is reused and overwritten,
                                // so no new file is created and the space check counts the old
                                // file's size.
                                choose = true;
                                break;
                            } else {
                                // paused is set before WHAT_CHOOSE is sent, so a reply that
                                // arrives at once clears it, and the wait loop below does not
                                // block.
                                worker.pause();
                                // arg1 1 tells the receiver the conflict is a file.
                                sendProgress(WHAT_CHOOSE, 1, fileName);
                                while (worker.isPaused() && !cancelled) {
                                    worker.waitIfPaused();
                                }
                            }
                        }
                        renameOnce = false;
                    } else {
                        // A file moved into its own folder is left where it is; continue skips
                        // both the copy and the deletion.
                        if(mode == MODE_MOVE){
                            //移动到源文件所在文件夹时无需移动
                            continue;
                        }
                        //源文件和目标文件相同，复制到同一个文件夹，自动重命名
                        int count = 1;
                        // Copying a file into its own folder renames it without a prompt, e.g.
                        // "a.txt" becomes "a(1).txt".
                        while (targetFile.exists()) {
                            if (cancelled)
                                return false;
                            fileName = String.format(rename_fileName, count++);
                            targetFile = new File(targetDir, fileName);
                        }
                    }
                    if (cancelled)
                        return false;
                    long fileLength = f.length();
                    if (choose){
                        // The space of the file being overwritten counts as free. For example, a
                        // 50 MB source with 30 MB free and a 30 MB old target passes, because 50
                        // is not greater than 60.
                        if (fileLength > availableBytes(targetDir) + (targetFile.exists() ? targetFile.length() : 0)) {//记住要减去要覆盖的文件
                            // Lack of space sends WHAT_FULL and ends this level; the caller then
                            // sees false.
                            sendProgress(WHAT_FULL, -1, null);
                            return false;
                        }
                        spaceEnough = true;
                    }
                    else if (fileLength > availableBytes(targetDir)) {
                        sendProgress(WHAT_FULL, -1, null);
                        return false;
                    }
                    else spaceEnough=true;
                    if(spaceEnough){
                        boolean success = true;
                        // The target must exist before copyFile runs, because copyFile returns
                        // false unless dstFile is already a file.
                        if (!choose) {//若没有选择，还得创建文件
                            if (targetExternal) {
                                if (targetDoc == null) {
                                    targetDoc = FileUtils.getExternalFile(context, targetDir);
                                }
                                if (targetDoc != null) {
                                    // On external storage the file is created through
                                    // ExternalFile, with a MIME type taken from the file name.
                                    dstFile = targetDoc.createFile(FileFilterUtils.getMimeType(fileName), fileName);
                                    if (dstFile != null) {
                                        success = true;
                                    } else {
                                        success = false;
                                    }
                                } else {
                                    success = false;
                                }
                            } else {
                                // After the conflict loop the name should be free; createNewFile
                                // returns false if a file with that name exists.
                                success = targetFile.createNewFile();
                            }
                            if (!success)
                                return false;
                        }
                        if(choose || success) {//当选择了覆盖或者新创建了目标文件时， 才复制
                            copyResult = copyFile(context, f, targetFile, dstFile);
                            allSuccess = copyResult && allSuccess;
                        }
                        else
                            allSuccess = false;
                    }
                }
                //移动模式下删除已复制成功的源文件和已清空的源文件夹
                if (!cancelled && mode == MODE_MOVE) {
                    // A file is deleted only after its copy succeeded. A folder is deleted only
                    // when listFiles shows it empty, which happens once all its children were
                    // moved.
                    boolean deleteResult = copyResult;
                    if(f.isDirectory()){
                        if(f.listFiles().length==0)
                            deleteResult=true;
                    }
                    // If a source cannot be deleted (failed copy, or a folder that still holds
                    // entries), false is returned and the remaining siblings at this level are not
                    // processed.
                    if (!deleteResult)
                        return false;
                    if(FileUtils.isExternalStorage(f)) {
                        ExternalFile doc = FileUtils.getExternalFile(context, f);
                        // doc.delete() runs before allSuccess is read, so an earlier failure does
                        // not stop this deletion.
                        allSuccess = doc != null && doc.delete() && allSuccess;
                    }
                    else
                        allSuccess = f.delete() && allSuccess;
                    // The scanner is notified whether or not the deletion succeeded.
                    FileUtils.notifyMediaScanner(context, f.getAbsolutePath());
                }
            } catch (IOException e) {
                // Exceptions are caught per entry: the entry counts as failed and the loop goes on
                // to the next one.
                e.printStackTrace();
                allSuccess = false;
            } catch (SecurityException e) {
                e.printStackTrace();
                allSuccess = false;
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                allSuccess = false;
            }
        }
        return allSuccess;
    }

    /**
     * 复制文件到指定路径
     *
     * @param dstDoc 目标为外部存储时对应的ExternalFile，可为null
     * @return 是否复制成功
     */
    private boolean copyFile(Context context, File srcFile, File dstFile, ExternalFile dstDoc) {
        if (srcFile == null || dstFile == null)
            return false;
        // Both paths must be existing regular files; transferFiles creates the target or reuses
        // the file it overwrites.
        if (!srcFile.isFile() || !dstFile.isFile())
            return false;
        if (cancelled)
            return false;
        final long srcTotal = srcFile.length();
        try {
            // Opening an output stream on the source itself would truncate it before it is read.
            if (srcFile.getCanonicalPath().equals(dstFile.getCanonicalPath())) {
                return false;
            }
            final InputStream in = new FileInputStream(srcFile);
            final boolean dstExternal = FileUtils.isExternalStorage(dstFile);
            final OutputStream out;
            if (dstExternal) {
                final ContentResolver contentResolver = context.getContentResolver();
                if (dstDoc == null) {
                    dstDoc = FileUtils.getExternalFile(context, dstFile);
                }
                if (dstDoc != null) {
                    // External targets are written through the ContentResolver, using the URI of
                    // the ExternalFile.
                    out = contentResolver.openOutputStream(dstDoc.getUri());
                } else
                    return false;
            } else {
                out = new FileOutputStream(dstFile);
            }
            if (out == null)
                return false;

            // Reads use a 16 KB buffer before KitKat and a 64 KB buffer from KitKat on.
            final int maxBufferSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 16 * 1024 : 64 * 1024;
            final byte[] buffer = new byte[maxBufferSize];
            long srcCur = 0;//当前已读文件大小
            long bytesSinceProgress = 0;//当前记录表中字节数
            int len = 0;
            // Cancelling stops the copy with a partial target. The length check below then deletes
            // that partial file.
            while ((len = in.read(buffer)) > 0 && !cancelled) {
                out.write(buffer, 0, len);
                srcCur += len;
                bytesSinceProgress += len;
                // A message is sent roughly every 1% of the file. For a 10,485,760-byte file and
                // 64 KB reads, 65,536×100 is below the size, but after a second read 131,072×100
                // is above it, so the value sent is 131,072×100/10,485,760 = 1.
                if (bytesSinceProgress * 100 >= srcTotal) {
                    sendProgress(WHAT_TOTAL, (int) (100 * srcCur / srcTotal), null);
                    bytesSinceProgress = 0;//重置记录表
                }
            }
            out.flush();
            in.close();
            out.close();

            //大小一致时通知系统更新目标文件
            if (srcTotal == dstFile.length()) {
            	// Success is judged by equal length. A zero-byte source never enters the read
            	// loop, and it matches an empty target.
            	FileUtils.notifyMediaScanner(context, dstFile.getAbsolutePath());
                return true;
            }
            else {//删除此失败文件
                // The mismatched target is removed, e.g. after a cancel at 4 MB of a 10 MB file.
                if (dstExternal)
                    dstDoc.delete();
                else
                    dstFile.delete();
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 删除sources中的文件，可以是硬盘文件，也可以是SD卡文件，可以是文件夹。删除内部存储的文件夹时，先删除子文件，再删除其本身。
     *
     * @return 是否删除成功
     */
    private boolean deleteSources() {
        // deleted starts false, so an empty source list returns false.
        boolean deleted = false;
        boolean allDeleted = true;
        for (File f : sources) {
            // A null entry ends the whole delete and leaves the remaining sources untouched.
            if(f==null)
                return false;
            if (FileUtils.isExternalStorage(f)) {
                // An external source is counted by its whole file count in one step and deleted
                // with a single ExternalFile delete call; nothing is reported per child.
                sendProgress(WHAT_PROGRESS, processedCount+=FileUtils.countFiles(f), f.getName());
                ExternalFile doc = FileUtils.getExternalFile(context, f);
                if (doc == null)
                    return false;
                deleted = doc.exists() && doc.delete();
                if (deleted) {//通知系统更新媒体库
                    FileUtils.notifyMediaScanner(context, f.getAbsolutePath());
                }
            } else {
                deleted = deleteRecursively(f);
            }
            allDeleted = deleted && allDeleted;
        }
        // The result needs both the last source's deletion and every earlier one to have
        // succeeded.
        return deleted && allDeleted;
    }

    /**
     * 同名冲突时请求用户选择如何处理。 arg1:1为文件，0为文件夹 obj:文件名
     */
    static final int WHAT_CHOOSE = 12;
    /**
     * 当前文件的传输进度。 arg1:当前进度
     */
    static final int WHAT_TOTAL = 9;
    /**
     * 空间不足
     */
    static final int WHAT_FULL = 14;
    /**
     * 失败
     */
    static final int WHAT_FAIL = 13;
    /**
     * 成功
     */
    static final int WHAT_SUCCESS = 16;
    /**
     * 当前处理的文件 arg1:已处理的文件数 arg2:所有要处理的文件数 obj:当前文件名称
     */
    static final int WHAT_PROGRESS = 10;

    /**
     * 警示 obj:消息
     */
    static final int WHAT_WARNNING = 18;
    /**
     * 发送下一步的进度
     *
     * @param what    如果what为传输进度， any对应进度值0-100
     * @param any     待定参数 如果what为选择覆盖，1为文件，0为文件夹
     * @param fileObj 当前文件名称或消息
     */
    private void sendProgress(int what, int any, String fileObj) {
        // With no handler, nothing is reported, but the work still runs.
        if (handler != null) {
            if (quiet && what == WHAT_TOTAL)
                return;
            Message msg = handler.obtainMessage();
            msg.what = what;
            switch (what) {
                case WHAT_PROGRESS:
                    // arg1 is read from processedCount, not from any; callers update the field
                    // first, e.g. with ++processedCount inside the argument.
                    msg.arg1 = processedCount;
                    msg.arg2 = totalCount;
                    msg.obj = fileObj;
                    break;
                case WHAT_WARNNING:
                    msg.obj = fileObj;
                    break;
                case WHAT_TOTAL:
                    // A value from 0 to 100 for the current file.
                    msg.arg1 = any;
                    break;
                case WHAT_CHOOSE:
                    msg.arg1 = any;
                    msg.obj = fileObj;
            }
            // WHAT_FULL, WHAT_FAIL and other codes have no case above, so they carry only what.
            handler.sendMessage(msg);
        }
    }

    /**
     * 取消操作，包括线程和handler发送的Message
     */
    public void cancel(){
        // The flag is set before the worker is woken, so a paused conflict loop sees it and
        // returns.
        this.cancelled=true;
        if(worker!=null)
            worker.wakeUp();//若暂停了，恢复不然线程一直假死
        if(handler!=null)
            handler.removeCallbacksAndMessages(null);//并清空所有Message
    }

    /**
     * 回应WHAT_CHOOSE并恢复暂停的线程：overwrite为true时覆盖（文件夹为合并），否则重命名；all为true时用于之后所有同名冲突
     */
    public void choose(boolean overwrite, boolean all) {
        // The flag is set before wakeUp, so when the worker re-checks the conflict it sees the new
        // choice.
        if (overwrite) {
            if (all) overwriteAll = true; else overwriteOnce = true;
        } else {
            if (all) renameAll = true; else renameOnce = true;
        }
        if (worker != null)
            worker.wakeUp();
    }

    /**
     * 为true时不发送传输进度消息
     */
    public void setQuiet(boolean quiet) {
        this.quiet=quiet;
    }

    /**
     开启线程进行移动、复制或者删除操作，完毕返回结果给定handler。handler内的消息：
     - WHAT_PROGRESS 当前处理的文件及数量;
     - WHAT_TOTAL 当前文件的传输进度;
     - WHAT_CHOOSE 同名冲突，需用户选择;
     - WHAT_FULL 空间不足;
     - WHAT_FAIL 失败;
     - WHAT_SUCCESS 成功;
     - WHAT_WARNNING 警告提醒 obj:警告消息
     @param mode 1:删除，2:复制，5:移动
     */
    public void start(Handler handler,List<File> sources,File targetDir,int mode) {
        // started is only read and written here, so it only guards calls that come in order.
        if(started)
            return;
        this.handler = handler;
        this.targetDir=targetDir;
        this.mode=mode;
        this.sources=sources;
        // The total count is computed on the calling thread, before the worker starts.
        List<File> files = FileUtils.listAllFiles(sources);
        totalCount = files==null ? 0 : files.size();
        worker=new WorkerThread();
        worker.start();
        started=true;
    }

    /**
     * Runs the job and offers a pause and wake handshake. The worker calls pause and waitIfPaused;
     * the main thread calls wakeUp through choose or cancel.
     */
    private class WorkerThread extends Thread {
        private final Object lock = new Object();
        /**
         * volatile because the main thread writes this flag while the worker reads it.
         */
        private volatile boolean paused = false;
        public boolean isPaused() {
            return paused;
        }
        /**
         * Callers loop on isPaused, so a wakeup or interrupt that leaves paused set just waits
         * again. paused is read under the lock, so a wakeUp just before the wait is not lost.
         */
        void waitIfPaused() {
            synchronized (lock) {
                try {
                    if (paused)
                        lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        void pause() {
            paused = true;
        }
        /**
         * paused is cleared before notifying, so a worker about to wait sees false under the lock
         * and does not block.
         */
        void wakeUp() {
            paused = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        @Override
        public void run() {
            super.run();
            try {
                boolean allSuccess=false;
                // A mode other than 1, 2 or 5 leaves allSuccess false and reports WHAT_FAIL.
                switch (mode){
                    case MODE_COPY:
                    case MODE_MOVE:
                        allSuccess = transferToFolder(context,sources,targetDir,mode);
                        break;
                    case MODE_DELETE:
                        allSuccess = deleteSources();
                        break;
                }
                if(allSuccess)
                    handler.sendEmptyMessage(WHAT_SUCCESS);
                else
                    handler.sendEmptyMessage(WHAT_FAIL);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(WHAT_FAIL);
            } catch (Error e) {
                // An Error is reported as a failure before it is rethrown, so the receiver still
                // gets a final message.
                handler.sendEmptyMessage(WHAT_FAIL);
                throw e;
            }
        }
    }
}
