package com.sollalor.screenstreamer;

import android.util.Log;

import com.sollalor.callback.ConnectCallback;

/**
 * Passed to launchForSwitch by signInToCdn. On connection it calls initCdnAndStart; a failure is
 * only logged.
 */
class ServiceScreenStreamer$6$1
  implements ConnectCallback
{
  final ServiceScreenStreamer$6 this$1;

  ServiceScreenStreamer$6$1(ServiceScreenStreamer$6 paramAnonymous6)
  {
    this.this$1 = paramAnonymous6;
  }
  
  @Override
  public void onConnected()
  {
    this.this$1.service.initCdnAndStart();
  }
  
  @Override
  public void onConnectFailed()
  {
    Log.e("ServiceScreenStreamer", "no connection");
  }
}
