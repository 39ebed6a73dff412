/*
 * Reacts to any broadcast it receives by bringing the kiosk up, without checking the intent's
 * action. When the app may draw overlays it starts KioskAutostartService in the foreground. If
 * that start throws, or the permission is missing, it opens KioskActivity directly.
 */
package io.valnevo.player.autostart

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import io.valnevo.player.KioskActivity

class AutostartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Settings.canDrawOverlays(context)) {
            try {
                context.startForegroundService(Intent(context, KioskAutostartService::class.java))
                Log.i("Autostart", "started foreground service")
            } catch (e: Exception) {
                Log.e("Autostart", "Failed to start foreground service, launching activity", e)
                launchActivity(context)
            }
        } else {
            Log.w("Autostart", "SYSTEM_ALERT_WINDOW not granted, launching activity directly")
            launchActivity(context)
        }
    }

    /**
     * NEW_TASK is needed because a receiver's context has no activity task, and CLEAR_TASK wipes
     * any existing task so KioskActivity becomes its only root.
     */
    private fun launchActivity(context: Context) {
        val i = Intent(context, KioskActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        context.startActivity(i)
    }
}
