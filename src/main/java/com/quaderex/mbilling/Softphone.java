package com.quaderex.mbilling;

import android.widget.Toast;

import org.abtollc.sdk.AbtoApplication;
import org.abtollc.sdk.AbtoPhoneCfg;
import org.abtollc.utils.Log;
import org.abtollc.utils.codec.Codec;

public class Softphone extends AbtoApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        final AbtoPhoneCfg sipConfig = getAbtoPhone().getConfig();
        //set log level
        Log.setLogLevel(6);
        // Zero every codec first so only the ones raised below are offered; any codec not set
        // again here stays at priority 0.
        Codec[] codecs = sipConfig.getCodecList();
        for (Codec codec : codecs) {
            sipConfig.setCodecPriority(codec, (short)0);
        }
        //set SIP user-agent string
        sipConfig.setUserAgent("MPhone Android");

        //prefer G.711, then G.729
        sipConfig.setCodecPriority(Codec.PCMA, (short) 120);
        // PCMA and PCMU share the same priority, so their order relative to each other is left to
        // the SDK.
        sipConfig.setCodecPriority(Codec.PCMU, (short) 120);
        sipConfig.setCodecPriority(Codec.G729, (short) 60);

        //disable STUN by default
        sipConfig.setSTUNEnabled(false);
        sipConfig.setHangupTimeout(2000); //2 sec

        // Replaces the main thread's handler, so an uncaught exception there is logged here
        // before it reaches the default handler, which ends the process.
        getMainLooper().getThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("Softphone", ex.getMessage(), ex);
                if(ex instanceof SecurityException){
                    Toast.makeText(Softphone.this, "As permissões necessárias não foram concedidas", Toast.LENGTH_SHORT).show();
                }
                thread.getThreadGroup().uncaughtException(thread, ex);
            }
        });
    }
}
