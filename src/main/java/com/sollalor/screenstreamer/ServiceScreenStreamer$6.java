package com.sollalor.screenstreamer;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.sollalor.averstreamerapp.AbstractScreenStreamer;
import com.sollalor.averstreamerapp.O111Settings;
import com.sollalor.screenstreamer.cdn.CdnFactory;

/**
 * Binder stub for the screen streamer that forwards every call to the owning service.
 */
class ServiceScreenStreamer$6
  extends AbstractScreenStreamer.AbstractScreenStreamerStub
{
  final ServiceScreenStreamer service;

  ServiceScreenStreamer$6(ServiceScreenStreamer paramServiceScreenStreamer)
  {
    paramServiceScreenStreamer.super();
    this.service = paramServiceScreenStreamer;
  }
  
  @Override
  public void closeAllWindow()
  {
    this.service.closeAllWindows();
  }
  
  @Override
  public void closeCamera()
  {
    this.service.closeCameraView();
  }
  
  @Override
  public void closeWindow(int paramInt)
  {
    ServiceScreenStreamer.access$6900(this.service, paramInt);
  }
  
  @Override
  public void focusWindow(int paramInt)
  {
    // Focusing is posted to the main thread instead of running on the caller's thread.
    new Handler(Looper.getMainLooper()).post(new ServiceScreenStreamer$6$2(this, paramInt));
  }
  
  @Override
  public void initScreenSize(int paramInt1, int paramInt2)
  {
    this.service.cameraWidth = paramInt1;
    this.service.cameraHeight = paramInt2;
  }
  
  @Override
  public void initalStatusBarHeight(int paramInt)
  {
    // The height arrives in dp and is stored in pixels as margin.
    this.service.margin = this.service.dpToPx(paramInt);
  }
  
  @Override
  public boolean isCameraOpened()
  {
    return this.service.isCameraOpen();
  }
  
  @Override
  public boolean isWindowExist(int paramInt)
  {
    return ServiceScreenStreamer.access$15400(this.service, paramInt);
  }
  
  @Override
  public void isLandScape(boolean paramBoolean)
  {
    this.service.setLandscapeMode(paramBoolean);
  }
  
  @Override
  public void leaveService()
  {
    this.service.onLeaveApp();
  }
  
  @Override
  public void modifyDescription(String paramString)
  {
    this.service.refreshPopupView();
  }
  
  @Override
  public void setBraodcastTitle(String paramString)
    throws RemoteException
  {
    // The length limit depends on the current switch state. A limit of 0 or less keeps the title
    // whole; with a limit of 100, a 120-character title keeps its first 100. The cached title is
    // stored under the same state.
    int i = this.service.cdnClient.getSwitchState(79111);
    int j = this.service.cdnClient.getTitleLengthLimit(i);
    if ((j > 0) && (paramString != null) && (paramString.length() > j)) {
      this.service.broadcastTitle = paramString.substring(0, j);
    } else {
      this.service.broadcastTitle = paramString;
    }
    O111Settings.getInstance(this.service.getBaseContext()).putCachedCdnTitle(i, this.service.broadcastTitle);
    this.service.refreshControlPanel();
    if (i == 2) {
      this.service.cdnClient.setProperty(1, this.service.broadcastTitle);
    } else {
      this.service.cdnClient.setProperty(1, this.service.broadcastTitle);
    }
  }
  
  @Override
  public void setGameName(String paramString)
  {
    this.service.gameName = paramString;
    // The name is always stored but is sent to the CDN only when the switch state is 0.
    if (this.service.cdnClient.getSwitchState(79111) == 0) {
      this.service.sendGameNameToCdn();
    }
  }
  
  @Override
  public void shareScreen()
  {
    this.service.beginStreaming();
  }
  
  @Override
  public void stopAll()
  {
    this.service.stopAllStreaming();
  }
  
  @Override
  public void showFullScreenWindow()
  {
    this.service.setupStreamingMode();
  }
  
  @Override
  public void showWindow(int paramInt)
  {
    ServiceScreenStreamer.access$14700(this.service, paramInt);
  }
  
  @Override
  public void signInToCdn(int paramInt)
  {
    // The title is cleared before the debug early return, so it resets even when sign-in is
    // skipped.
    this.service.broadcastTitle = "";
    if (this.service.getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
      return;
    }
    if (this.service.cdnClient == null) {
      this.service.cdnClient = new CdnFactory(this.service.getBaseContext(), this.service);
    }
    // A CDN is selected only when the state is -1; an existing choice is kept.
    if (this.service.cdnClient.getSwitchState(79111) == -1) {
      this.service.cdnClient.selectCdn(paramInt);
    }
    this.service.refreshTitle();
    this.service.cdnClient.launchForSwitch(79111, new ServiceScreenStreamer$6$1(this));
  }
  
  @Override
  public void signOutFromCdn()
  {
    if (this.service.getResources().getBoolean(R.bool.debug_bc310_socket_test)) {
      return;
    }
    if (this.service.cdnClient != null)
    {
      // Chat is disconnected here only when it is not limited to streaming.
      if ((this.service.cdnClient.isChatConnected()) && (!this.service.getResources().getBoolean(R.bool.feature_enable_chat_room_only_when_streaming))) {
        this.service.cdnClient.disconnectChat();
      }
      this.service.cdnClient.signOut();
    }
    if (this.service.chatMessages != null) {
      this.service.chatMessages.clear();
    }
    // Counters and UI are reset even when cdnClient is null.
    this.service.cameraState2 = 401;
    this.service.closeAllWindows();
    this.service.stopAudioRecorder();
    ServiceScreenStreamer localServiceScreenStreamer = this.service;
    localServiceScreenStreamer.viewerCount = localServiceScreenStreamer.likeCount = localServiceScreenStreamer.dislikeCount = 0;
    this.service.updateCdnLabel();
    ServiceScreenStreamer.access$7600(this.service, false);
    this.service.refreshControlPanel();
    this.service.updateNotification();
  }
  
  @Override
  public void unfocusWindow(int paramInt)
  {
    ServiceScreenStreamer.access$18100(this.service, paramInt);
  }
}
