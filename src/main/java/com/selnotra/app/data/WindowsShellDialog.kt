/*
 * Shows the Windows shell open and save dialogs through raw COM vtable calls and turns the chosen
 * items into files. Both open and save hand a block to onComThread, which runs it on a new
 * apartment-threaded COM thread while the caller waits. Inside that block, onShellDialog creates
 * the dialog object and releases it afterwards. Options, title and filters are set before Show,
 * and each result item is read as a filesystem path by shellItemPath. A failed check throws and
 * onComThread turns the throw into null, while a user cancel gives an empty list or a null
 * success.
 */
package com.selnotra.app.data

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.WTypes
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.Window
import java.io.File

/**
 * The Windows Explorer file open/save dialogs (`IFileOpenDialog` / `IFileSaveDialog`), via
 * COM/JNA.
 *
 * Returns null when the shell dialog fails.
 */
object WindowsShellDialog {
    /** The dialogs return HRESULT_FROM_WIN32(ERROR_CANCELLED) on cancel. */
    private const val CANCELLED = 0x800704C7.toInt()

    /** [filters] are `description to pattern` pairs such as `"PNG" to "*.png"`. */
    fun open(owner: Window?, title: String, filters: List<Pair<String, String>>, multiple: Boolean): List<File>? =
        onComThread(owner) { hwnd -> onShellDialog(CLSID_FILE_OPEN, IID_FILE_OPEN) { dialog ->
            val options = IntByReference()
            // The dialog's current options are read first so the flags below are added to them
            // rather than replacing them.
            check(dialog.call(VT_GET_OPTIONS, options) == 0)
            val wanted = options.value or FOS_FORCEFILESYSTEM or FOS_FILEMUSTEXIST or FOS_PATHMUSTEXIST or
                if (multiple) FOS_ALLOWMULTISELECT else 0
            check(dialog.call(VT_SET_OPTIONS, wanted) == 0)
            dialog.call(VT_SET_TITLE, WString(title))
            val keep = fileTypes(filters)
            // The count passed is filters.size because fileTypes writes one name/pattern pointer
            // pair per filter; keep holds that block and the strings it points into.
            if (keep != null) dialog.call(VT_SET_FILE_TYPES, filters.size, keep.first)

            val shown = dialog.call(VT_SHOW, hwnd)
            // A cancel is a normal outcome and yields an empty list, unlike a failure, which
            // becomes null through onComThread.
            if (shown == CANCELLED) return@onShellDialog emptyList()
            // Any other nonzero HRESULT throws here and is caught by the runCatching in
            // onComThread.
            check(shown == 0) { "Show ${Integer.toHexString(shown)}" }

            if (multiple) {
                val array = PointerByReference()
                check(dialog.call(VT_GET_RESULTS, array) == 0)
                // The item array is owned here and released in the finally below; each item inside
                // it is released separately by shellItemPath.
                val items = Com(array.value)
                try {
                    val count = IntByReference()
                    check(items.call(VT_ARRAY_GET_COUNT, count) == 0)
                    (0 until count.value).map { index ->
                        val item = PointerByReference()
                        check(items.call(VT_ARRAY_GET_ITEM_AT, index, item) == 0)
                        shellItemPath(Com(item.value))
                    }
                } finally {
                    items.Release()
                }
            } else {
                val item = PointerByReference()
                check(dialog.call(VT_GET_RESULT, item) == 0)
                listOf(shellItemPath(Com(item.value)))
            }
        } }

    /** A success of null when the save dialog is dismissed with Cancel, null when the shell dialog fails. */
    fun save(owner: Window?, title: String, fileName: String): Result<File?>? =
        onComThread(owner) { hwnd -> onShellDialog(CLSID_FILE_SAVE, IID_FILE_SAVE) { dialog ->
            val options = IntByReference()
            check(dialog.call(VT_GET_OPTIONS, options) == 0)
            // FOS_OVERWRITEPROMPT makes the dialog ask before an existing file is chosen;
            // FOS_FILEMUSTEXIST is left out because a save target may not exist yet.
            check(dialog.call(VT_SET_OPTIONS, options.value or FOS_FORCEFILESYSTEM or FOS_PATHMUSTEXIST or FOS_OVERWRITEPROMPT) == 0)
            dialog.call(VT_SET_TITLE, WString(title))
            dialog.call(VT_SET_FILE_NAME, WString(fileName))

            // Only pattern-safe extensions become the default filter; any other extension stays
            // on the file name the caller picked.
            val extension = fileName.substringAfterLast('.', "").lowercase()
                .takeIf { it.isNotEmpty() && it.all(Char::isLetterOrDigit) }
            if (extension != null) {
                val keep = fileTypes(listOf(extension.uppercase() to "*.$extension"))
                if (keep != null) {
                    dialog.call(VT_SET_FILE_TYPES, 1, keep.first)
                    dialog.call(VT_SET_DEFAULT_EXTENSION, WString(extension))
                }
            }

            val shown = dialog.call(VT_SHOW, hwnd)
            // Cancel is wrapped as a success holding null, so callers can tell it apart from the
            // null returned on failure.
            if (shown == CANCELLED) return@onShellDialog Result.success(null)
            check(shown == 0) { "Show ${Integer.toHexString(shown)}" }

            val item = PointerByReference()
            check(dialog.call(VT_GET_RESULT, item) == 0)
            Result.success(shellItemPath(Com(item.value)))
        } }

    private fun fileTypes(filters: List<Pair<String, String>>): Pair<Memory, List<Memory>>? {
        if (filters.isEmpty()) return null
        // Pin the widened strings: COMFILTERSPEC holds raw pointers into them.
        val strings = mutableListOf<Memory>()
        // Two pointers per filter, with the name at slot 2i and the pattern at slot 2i+1. With two
        // filters and 8-byte pointers, this is 32 bytes and the second pattern sits at offset 24.
        val specs = Memory(2L * filters.size * Native.POINTER_SIZE)
        filters.forEachIndexed { index, (name, pattern) ->
            specs.setPointer(2L * index * Native.POINTER_SIZE, fileTypesWide(strings, name))
            specs.setPointer((2L * index + 1) * Native.POINTER_SIZE, fileTypesWide(strings, pattern))
        }
        return specs to strings
    }

    private fun fileTypesWide(strings: MutableList<Memory>, text: String): Memory {
        // One extra character is reserved for the terminating null that setWideString writes.
        val wide = Memory((text.length + 1L) * Native.WCHAR_SIZE)
        wide.setWideString(0, text)
        strings.add(wide)
        return wide
    }

    /**
     * This method takes ownership of item: it frees the path string with CoTaskMemFree and then
     * releases the item, even when GetDisplayName fails.
     */
    private fun shellItemPath(item: Com): File {
        try {
            val name = PointerByReference()
            check(item.call(VT_GET_DISPLAY_NAME, SIGDN_FILESYSPATH, name) == 0)
            try {
                return File(name.value.getWideString(0))
            } finally {
                Ole32.INSTANCE.CoTaskMemFree(name.value)
            }
        } finally {
            item.Release()
        }
    }

    /**
     * The dialog is created in-process and released after use returns or throws, so use must not
     * keep it.
     */
    private fun <T> onShellDialog(clsid: Guid.GUID, iid: Guid.GUID, use: (Com) -> T): T {
        val created = PointerByReference()
        val hr = Ole32.INSTANCE.CoCreateInstance(clsid, null, WTypes.CLSCTX_INPROC_SERVER, iid, created)
        check(hr.toInt() == 0)
        val dialog = Com(created.value)
        try {
            return use(dialog)
        } finally {
            dialog.Release()
        }
    }

    /**
     * Runs the COM work on its own daemon thread in a single-threaded apartment; on the EDT a
     * secondary loop keeps events flowing while the caller waits. Null when the work fails.
     */
    private fun <T> onComThread(owner: Window?, work: (Pointer?) -> T): T? {
        // hwnd is null when there is no owner, the owner is not displayable, or the pointer lookup
        // throws, and the dialog then has no parent window.
        val hwnd = runCatching { owner?.takeIf(Window::isDisplayable)?.let(Native::getWindowPointer) }.getOrNull()
        var result: Result<T>? = null
        val queue = if (EventQueue.isDispatchThread()) {
            Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
        } else null
        val thread = Thread({
            result = runCatching {
                val init = Ole32.INSTANCE.CoInitializeEx(
                    null,
                    Ole32.COINIT_APARTMENTTHREADED,
                ).toInt()
                // Both 0 and 1 count as success, since 1 means COM was already initialized on this
                // thread; CoUninitialize still runs to balance the call.
                check(init == 0 || init == 1) { "CoInitializeEx ${Integer.toHexString(init)}" }
                try {
                    work(hwnd)
                } finally {
                    Ole32.INSTANCE.CoUninitialize()
                }
            }
            // exit is outside runCatching, so it is reached whether the work succeeded or threw,
            // which ends the wait in enter.
            queue?.exit()
        }, "selnotra-file-dialog").apply { isDaemon = true }
        thread.start()
        // On the event dispatch thread, enter blocks while still dispatching events; on other
        // threads, the caller simply joins the COM thread.
        queue?.enter() ?: thread.join()
        // The second join makes sure the thread has finished and its write to result is visible
        // here, even after the secondary loop returns.
        thread.join()
        // Both a failed result and a missing one give null.
        return result?.getOrNull()
    }

    /** IShellItem::GetDisplayName mode for a filesystem path. */
    private const val SIGDN_FILESYSPATH = 0x80058000.toInt()

    // FOS_* dialog option flags.
    private const val FOS_OVERWRITEPROMPT = 0x2
    private const val FOS_FORCEFILESYSTEM = 0x40
    private const val FOS_ALLOWMULTISELECT = 0x200
    private const val FOS_PATHMUSTEXIST = 0x800
    private const val FOS_FILEMUSTEXIST = 0x1000

    /** Vtable slots of the file dialog interfaces. */
    private const val VT_SHOW = 3
    private const val VT_SET_FILE_TYPES = 4
    private const val VT_SET_OPTIONS = 9
    private const val VT_GET_OPTIONS = 10
    private const val VT_SET_FILE_NAME = 15
    private const val VT_SET_TITLE = 17
    private const val VT_GET_RESULT = 20
    private const val VT_SET_DEFAULT_EXTENSION = 22
    private const val VT_GET_RESULTS = 27

    /** Vtable slot of IShellItem. */
    private const val VT_GET_DISPLAY_NAME = 5

    /** Vtable slots of IShellItemArray. */
    private const val VT_ARRAY_GET_COUNT = 7
    private const val VT_ARRAY_GET_ITEM_AT = 8

    /**
     * The open pair is used by open and the save pair by save, each passed to CoCreateInstance in
     * onShellDialog.
     */
    private val CLSID_FILE_OPEN = Guid.GUID("{DC1C5A9C-E88A-4dde-A5A1-60F82A20AEF7}")
    private val IID_FILE_OPEN = Guid.GUID("{d57c7288-d4ad-4768-be02-9d969532d960}")
    private val CLSID_FILE_SAVE = Guid.GUID("{C0B4E2F3-BA21-4773-8DBA-335EC946EB8B}")
    private val IID_FILE_SAVE = Guid.GUID("{84bccd23-5fde-4cdb-aea4-af64b83d78ab}")

    /** Invokes a COM method by vtable offset. */
    private class Com(pointer: Pointer) : Unknown(pointer) {
        // The interface pointer itself is prepended as the first argument, as COM methods expect,
        // and the HRESULT comes back as an Int.
        fun call(slot: Int, vararg args: Any?): Int =
            _invokeNativeInt(slot, arrayOf(getPointer(), *args))
    }
}
