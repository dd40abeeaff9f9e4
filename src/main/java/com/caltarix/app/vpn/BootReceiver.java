package com.caltarix.app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import config.ConfigStore;

/**
 * Starts CaltaRixService after a boot when the user turned launch with system on. The service
 * keeps its own rules: without a saved config it stops itself, and a tunnel already up ignores
 * the start.
 */
public final class BootReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      if (!ConfigStore.isLaunchWithSystemEnabled(context)) {
         return;
      }

      Intent start = new Intent(context, CaltaRixService.class)
            .putExtra("action", "boot_autostart")
            .putExtra("boot_trigger", intent.getAction());
      context.startForegroundService(start);
   }
}
