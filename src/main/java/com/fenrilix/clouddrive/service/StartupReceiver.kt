/*
 * Re-arms the auto-wipe alarm when this receiver fires. It reads the stored wipe time from the
 * user settings preferences and schedules TimedWipeIntentService for that wall-clock time.
 */
package com.fenrilix.clouddrive.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import timber.log.Timber

class StartupReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Timber.i("Resetting alarms")

        val sharedPrefs = context.getSharedPreferences(
            "com.fenrilix.clouddrive.Settings.USER_SETTINGS", Context.MODE_PRIVATE)
        val wipeTime = sharedPrefs.getLong("AUTOWIPE", 0)
        // No stored time means no auto-wipe was set up, so there is no alarm to re-arm.
        if (wipeTime == 0L) return


        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intentTWIS = Intent(context, TimedWipeIntentService::class.java)

        // Request code 0 with the same intent yields an equal PendingIntent, so this alarm
        // replaces any earlier one set with it.
        val pendingTWIS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getService(context, 0, intentTWIS, PendingIntent.FLAG_MUTABLE)
        }
        else {
            PendingIntent.getService(context, 0, intentTWIS, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // RTC does not wake a sleeping device, and a time already in the past makes the alarm fire
        // right away.
        alarmManager.set(AlarmManager.RTC, wipeTime, pendingTWIS)
    }
}
