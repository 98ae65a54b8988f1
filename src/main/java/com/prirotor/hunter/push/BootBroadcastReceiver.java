package com.prirotor.hunter.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.util.PreferenceUtil;

/**
 * Starts AlarmService for two broadcasts. After boot it starts with SERVICE_BOOT unless the
 * IsStartService preference is false, and on the alarm action it always starts with
 * SERVICE_TIME_UP.
 */
public class BootBroadcastReceiver extends BroadcastReceiver { 
    
    @Override 
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
        	Api.Log("AlarmService.ACTION_BOOT_COMPLETED----");
        	// A missing preference defaults to true, so the service starts on boot unless it has
        	// been turned off.
        	boolean isStart = PreferenceUtil.getDefaultSharedPreferences(context).getBoolean("IsStartService", true);
        	if (isStart) {
        		Intent startSrv = new Intent(context,AlarmService.class);
        		startSrv.setAction(AlarmService.SERVICE_BOOT);
        		context.startService(startSrv);
        	}
        }else if(intent.getAction().equals(AlarmService.ALERM_ACTION)) {
        	Api.Log("AlarmService.ALERM_ACTION");
            Intent startSrv = new Intent(context,AlarmService.class);
            startSrv.setAction(AlarmService.SERVICE_TIME_UP);
            context.startService(startSrv);
        }
    }
}
