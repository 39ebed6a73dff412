/*
 * Reads process and memory load for device reporting: CPU share from one run of top, and RAM
 * figures from the ActivityManager.
 */
package io.valnevo.network

import android.app.ActivityManager
import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import timber.log.Timber

fun getCpuProcessUsage(): Int {
    var line: String? = null
    var process: Process? = null
    try {
        val rt = Runtime.getRuntime()
        val pid = android.os.Process.myPid().toString()
        process = rt.exec("top -n 1 -o PID,%CPU")
        val reader = BufferedReader(InputStreamReader(process.inputStream))
        line = reader.readLine()
        Timber.d("top -n 1 -o PID,%CPU")
        while (line != null) {
            Timber.d("%s", line)
            val arr = line.split(" ")
            if (arr.contains(pid)) {
                // The last column is %CPU, scaled to a share of all cores, e.g. 150.0 on 4 cores
                // gives 150 / 4 = 37 with integer division.
                val value = arr.last().toFloat().toInt() / rt.availableProcessors()
                Timber.d("CPU usage: %s", value)
                return value
            }
            line = reader.readLine()
        }
        Timber.d("CPU usage file is empty")
        return 0
    } catch (e: Exception) {
        Timber.d(e, "Cannot get CPU usage, line '%s'", line)
        // Any failure, including an unparsable column, reports 0 just like a missing PID.
        return 0
    } finally {
        // Ends top and closes its streams however the reading ended.
        process?.destroy()
    }
}

fun Context.getMemoryInfo() = getSystemService(ActivityManager::class.java).let {
    ActivityManager.MemoryInfo().apply {
        it.getMemoryInfo(this)
    }
}

/**
 * Used share of total RAM, e.g. 4096 MB total with 1024 MB available gives 75.
 */
fun ActivityManager.MemoryInfo.getRamUsagePercent(): Float = ((totalMem.toFloat() - availMem) / totalMem.toFloat()) * 100
fun ActivityManager.MemoryInfo.getRamTotalMB() = totalMem / (1024 * 1024)
