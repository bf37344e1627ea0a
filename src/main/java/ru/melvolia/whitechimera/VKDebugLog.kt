package ru.melvolia.whitechimera

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Time-stamped lines of the VK steps, appended to vk_debug.log in the configured directory. */
class VKDebugLog {
    private var file: File? = null

    fun configure(dir: File) {
        file = File(dir, "vk_debug.log")
    }

    @Synchronized
    fun log(line: String) {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        file?.appendText("$stamp $line\n")
    }

    companion object {
        val shared = VKDebugLog()
    }
}
