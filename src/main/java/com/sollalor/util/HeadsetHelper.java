/*
 * Tracks whether a wired headset, headphones or nothing is plugged in. The constructor registers
 * the object as a receiver for headset-plug broadcasts on the given context. Each broadcast sets
 * the cached type and is passed on through onHeadsetPlugIn. getExternalHeadsetState returns that
 * cached type once a broadcast has arrived; before that it reads the kernel switch file and then
 * asks AudioManager. release unregisters the receiver, and finalize calls it when the object is
 * collected without release.
 */
package com.sollalor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class HeadsetHelper extends BroadcastReceiver {
    
    /**
     * Codes 0 to 4 pair with the constants, so a state read as a number, such as the content of
     * the switch file, can be mapped back through valueOf.
     */
    public enum HeadsetType {
        NO_HEADSET(0),
        HEADSET(1),
        HEADPHONE(2),
        HEADSET_UNDEFINED(3),
        HEADSET_NULL(4);
        private int value = 0;

        private HeadsetType(int value) {
            this.value = value;
        }
        /**
         * Code 3 and every code outside 0 to 4, for example 7 or -1, reach the default branch and
         * give HEADSET_UNDEFINED.
         */
        public static HeadsetType valueOf(int value) {    //    手寫的從int到enum的轉換函數
            switch (value) {
            case 0:
                return NO_HEADSET;
            case 1:
                return HEADSET;
            case 2:
                return HEADPHONE;
            case 4:
                return HEADSET_NULL;

            default:
                return HEADSET_UNDEFINED;
            }
        }

        public int toValue() {
            return value;
        }

        /**
         * Picks the name from the stored code, so each constant prints as its own declared name.
         */
        public String toString() {
            switch (value) {
            case 0:
                return "NO_HEADSET";
            case 1:
                return "HEADSET";
            case 2:
                return "HEADPHONE";
            case 4:
                return "HEADSET_NULL";

            default:
                return "HEADSET_UNDEFINED";
            }
        }
    };
    
    /**
     * Receives this helper and the new HeadsetType after each plug broadcast.
     */
    public EventHandler<HeadsetType> onHeadsetPlugIn = new EventHandler<HeadsetType>();
    
    /**
     * release sets this to null, so a second release or a later finalize does not unregister
     * twice.
     */
    private Context m_context;
    
    /**
     * HEADSET_NULL marks that no broadcast has arrived yet; getExternalHeadsetState trusts the
     * cached value only after onReceive has replaced it.
     */
    private HeadsetType m_headsetType = HeadsetType.HEADSET_NULL;
    
    public HeadsetHelper(Context context) {
        m_context = context;
        // The object starts receiving as soon as it is built, so every instance needs a matching
        // release.
        init();
    }
    
    /**
     * get headset state
     * @return HeadsetType
     */
    public HeadsetType getExternalHeadsetState() {
        // Once onReceive has stored a state, neither the file nor the system service is consulted.
        if (m_headsetType != HeadsetType.HEADSET_NULL)
            return m_headsetType;
        
        try {
            HeadsetType headsetState = null;
            // The file holds a number that valueOf maps: 0 to NO_HEADSET, 1 to HEADSET and 2 to
            // HEADPHONE.
            File h2wStatus = new File("/sys/class/switch/h2w/state");
            if (h2wStatus.exists()) {
                FileReader headsetFile = new FileReader("/sys/class/switch/h2w/state");
                char[] headsetStates = new char[1024];
                int headsetStatesLength = 0;

                try {
                    headsetStatesLength = headsetFile.read(headsetStates, 0, 1024);
                    headsetFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // trim drops the trailing newline, so the text "2\n" parses as 2.
                String strState = new String(headsetStates, 0, headsetStatesLength).trim();
                AVerLog.d("h2w/state="+strState);
                headsetState = HeadsetType.valueOf(Integer.valueOf(strState));

                // This result is not stored in m_headsetType, so every call before the first
                // broadcast reads the file again.
                return headsetState;
            }
            
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, control falls through to the AudioManager check
            // instead of returning.
            e.printStackTrace();
        }
        //try from AudioManager. There is no way to know is Headphone or Headset.
        AudioManager am = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
        
        // A wired device found here gives HEADSET_UNDEFINED (code 3). Like the file result, it is
        // not cached.
        if (am.isWiredHeadsetOn())
            return HeadsetType.HEADSET_UNDEFINED;
        else
            return HeadsetType.NO_HEADSET;
    }
    
    /**
     * Synchronized with init, so registering and unregistering the receiver cannot interleave.
     */
    public synchronized void release() {
        if (m_context != null) {
            m_context.unregisterReceiver(this);
            m_context = null;
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing "state" extra counts as 0, which means unplugged.
        int state = intent.getIntExtra("state", 0/*default*/);
        boolean isOn = (state != 0);
        int microphone = intent.getIntExtra("microphone", 0);
        // The microphone flag counts only while something is plugged in, so state 0 with
        // microphone 1 still gives NO_HEADSET.
        boolean hasMicrophone = (microphone != 0) && isOn;

        // Example: state 1 with microphone 1 gives HEADSET; state 1 with microphone 0 gives
        // HEADPHONE.
        if (isOn == true) {
            if (hasMicrophone == true) {
                AVerLog.d("connect headset");
                m_headsetType = HeadsetType.HEADSET;
            } else {
                AVerLog.d("connect headphone");
                m_headsetType = HeadsetType.HEADPHONE;
            }
        } else {
            m_headsetType = HeadsetType.NO_HEADSET;
        }

        AVerLog.d("Received HEADSET_PLUG broacst, name=%s, state=%d, microphone=%d. Fire state=%s", 
                                intent.getStringExtra("name"), 
                                intent.getIntExtra("state", 0),
                                intent.getIntExtra("microphone", 0),
                                m_headsetType.toString()
                                );
        
        // Fires on every broadcast, even when the state has not changed.
        onHeadsetPlugIn.fireEvent(this, m_headsetType);
    }
    
    @Override
    protected void finalize() throws Throwable {
        release();
        
        super.finalize();
    }
    
    private synchronized void init() {
        IntentFilter filter = new IntentFilter();
        // Only the headset-plug action is added, so onReceive sees no other broadcasts.
        filter.addAction("android.intent.action.HEADSET_PLUG");
        
        // If the constructor got a null context, registration is skipped and release does nothing.
        if (m_context != null) {
            m_context.registerReceiver(this, filter);
        }
    }

}
