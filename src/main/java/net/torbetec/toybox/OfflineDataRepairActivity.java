/*
 * Verifies the restart ticket from the intent to learn which process handed off, shows the data
 * screen, then ends that process. If verification fails, the pid stays 0 and nothing is killed.
 */
package net.torbetec.toybox;

import android.os.Bundle;
import android.util.Log;

public final class OfflineDataRepairActivity extends OfflineDataActivity{
    @Override public void onCreate(Bundle state){
        int returningPid=0;
        try{returningPid=OfflineRestartTicket.origin(getFilesDir(),getIntent().getStringExtra("forgeRestartTicket"),android.os.Process.myPid());
        }catch(Exception e){Log.e("SAOARS_DATA","Cannot verify repair handoff",e);}
        super.onCreate(state);
        // End the process that handed off to this repair screen.
        if(returningPid>0&&!isFinishing())android.os.Process.killProcess(returningPid);
    }
}
