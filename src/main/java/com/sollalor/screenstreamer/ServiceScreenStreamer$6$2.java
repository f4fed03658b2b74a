package com.sollalor.screenstreamer;

/**
 * Focuses window windowId. focusWindow posts it so it runs on the main looper.
 */
class ServiceScreenStreamer$6$2
  implements Runnable
{
  final ServiceScreenStreamer$6 this$1;
  final int val$windowId;

  ServiceScreenStreamer$6$2(ServiceScreenStreamer$6 paramAnonymous6, int paramInt)
  {
    this.this$1 = paramAnonymous6;
    this.val$windowId = paramInt;
  }
  
  @Override
  public void run()
  {
    ServiceScreenStreamer.access$17800(this.this$1.service, this.val$windowId);
  }
}
