/*
 * Runs CdnFactory against a real CustomControlService whose binder Robolectric hands to
 * bindService, after a custom RTMP token has been stored and selected. The client puts 99 into
 * switch slot 79111 and calls launchForSwitch. Once the main looper has idled, the
 * ConnectCallback, the status codes reported to the CdnFactory listener and getRtmpUrl show the
 * outcome. A listener registered directly on the service throws DeadObjectException, and the
 * client still receives its result. The second test makes the component unbindable to reach
 * onConnectFailed.
 */
package com.sollalor.screenstreamer.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.sollalor.callback.CdnServiceStub;
import com.sollalor.callback.ConnectCallback;
import com.sollalor.callback.ICdnStateChangeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The streaming service chosen for screen streaming (switch slot 79111) is bound through
 * CdnFactory; its control service reports 200 and hands the client the RTMP address.
 */
@RunWith(RobolectricTestRunner.class)
public class CdnFactoryStreamUrlTest {

    @Test
    public void chosenServiceGivesTheClientItsStreamUrl() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        CustomRtmpStore store = CustomRtmpStore.create(app);
        store.selectToken(store.addToken("mine", "rtmp://media.example/live", "key1"));

        // Android would start the bound service; here its binder is handed to bindService.
        Intent intent = new Intent(app, CustomControlService.class);
        // create() runs onCreate, so onBind hands out a binder of a set-up service.
        CustomControlService service = Robolectric.buildService(CustomControlService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CustomControlService.class), service.onBind(intent));
        // a client whose process has died, still in the service's list
        final List<Integer> deadCalls = new ArrayList<>();
        ((CdnServiceStub) service.onBind(intent)).addListener(new ICdnStateChangeListener.Stub() {
            @Override
            public void onStateChanged(int statusCode, String target) throws RemoteException {
                // Records the status, then fails as a dead client's binder would; the test expects
                // exactly one delivery here and the client's result despite it.
                deadCalls.add(statusCode);
                throw new DeadObjectException();
            }

            @Override
            public IBinder asBinder() {
                // Returns itself, as a Stub's own binder.
                return this;
            }
        });

        final List<Integer> results = new ArrayList<>();
        final boolean[] connected = {false};
        // The lambda listener collects every status code the client reports.
        CdnFactory client = new CdnFactory(app, (code, data) -> results.add(code));
        // 99 selects the custom RTMP service for screen streaming.
        client.setSwitchState(79111, 99);
        client.launchForSwitch(79111, new ConnectCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }

            @Override
            public void onConnectFailed() {
            }
        });
        // Binding and the service's callbacks are posted to the main looper, so nothing is
        // observed until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(connected[0]);
        assertTrue(results.contains(200));
        assertEquals("rtmp://media.example/live/key1", client.getRtmpUrl());
        assertEquals(1, deadCalls.size());
    }

    @Test
    public void aServiceThatCannotBeBoundFailsTheConnect() {
        Application app = RuntimeEnvironment.getApplication();
        // bindService for this component now fails, so the client cannot connect.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CustomControlService.class));

        final boolean[] failed = {false};
        CdnFactory client = new CdnFactory(app, (code, data) -> { });
        client.setSwitchState(79111, 99);
        client.launchForSwitch(79111, new ConnectCallback() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onConnectFailed() {
                failed[0] = true;
            }
        });
        // The failure is delivered through the looper as well, so idling is required before
        // checking it.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(failed[0]);
    }
}
