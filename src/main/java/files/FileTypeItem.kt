/*
 * A mutable row read by the type adapter; a fresh one is in state 1 with no files.
 */
package files

/** One row of the big-file screen: a file type with its files; state 0 scanning, 1 none, 2 has files. */
class FileTypeItem {
    var title: String = ""
    var description: String = ""
    var icon: Int = 0
    var files: ArrayList<FileItem> = ArrayList()
    var state: Int = 1
}
