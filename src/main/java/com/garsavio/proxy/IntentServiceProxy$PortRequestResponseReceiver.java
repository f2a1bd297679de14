package com.garsavio.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the port from the device service's reply broadcast; stays -1 until one arrives.
 */
class IntentServiceProxy$PortRequestResponseReceiver extends BroadcastReceiver {

    final IntentServiceProxy proxy;
    volatile int receivedPort = -1;

    IntentServiceProxy$PortRequestResponseReceiver(IntentServiceProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Object response = intent.getExtras() == null ? null : intent.getExtras().get(IntentServiceProxy.EXTRA_RESPONSE);
        if (response instanceof Integer)
            receivedPort = (Integer) response;
        else if (response != null)
            receivedPort = Integer.parseInt(response.toString().trim());
    }
}
