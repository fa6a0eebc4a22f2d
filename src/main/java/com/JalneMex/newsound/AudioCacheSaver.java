package com.JalneMex.newsound;

import android.app.IntentService;
import android.content.Intent;

// STUB: to be written
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
