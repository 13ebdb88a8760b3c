package com.selnotra.app.data

/**
 * Лимит размера загружаемого файла.
 */
object UploadLimits {

    /** Код ошибки «файл слишком большой». */
    const val CODE: String = "file_too_large"

    /**
     * Лимит для [fileName] по возможностям сервера: PDF — maxDrawingBytes, но не больше 25 МБ
     * (25 МБ, если сервер лимит не отдал); прочее — maxFileBytes.
     */
    fun limitFor(fileName: String, capabilities: QaShopApi.Capabilities?): Long =
        if (fileName.substringAfterLast('.', "").equals("pdf", ignoreCase = true)) {
            // A missing or non-positive server value is filtered out, leaving 25 MiB, so min()
            // never sees an empty list.
            listOf(capabilities?.maxDrawingBytes ?: 0L, 25L * 1_048_576L)
                .filter { it > 0 }.min()
        } else {
            // Without a server value the limit is 0, which tooLarge treats as no check.
            capabilities?.maxFileBytes ?: 0L
        }

    /** Больше допустимого. Лимит ≤ 0 — проверка отключена. */
    fun tooLarge(sizeBytes: Long, limitBytes: Long): Boolean =
        limitBytes > 0 && sizeBytes > limitBytes
}
