/*
 * Activity base that records which video source the camera currently uses and offers empty or
 * placeholder callbacks for subclasses to override. The camera open, close and failure callbacks
 * update a single stored source, which getCameraSource returns. The volume, bitrate, focus and
 * aspect-ratio hooks do nothing here. Parceling writes and reads no state, so a parceled copy is a
 * fresh instance.
 */
package com.sollalor.averstreamerapp;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.SurfaceHolder;

@SuppressLint("Registered")
public class AbstractCameraStreamer extends FragmentActivity implements Parcelable
{
    private static final String TAG = "AbstractCameraStreamer";
    private static final boolean DEBUG_CAMERA = false;
    private IAVerStreamer.EnumVideoSource mVideoSource;

    public void setLoadingVisible(boolean preview, int value, int result)
    {
        Log.d(TAG, "setLoadingVisible: " + preview);
    }
    public void onCameraOpen(int mpi_id, boolean isCameraStarted, boolean isFromFailOver)
    {
        IAVerStreamer.EnumVideoSource videoSource = IAVerStreamer.EnumVideoSource.valueOf(mpi_id);
        // Keeps the previous source when the id maps to nothing.
        if (null != videoSource) mVideoSource = videoSource;
    }

    public void onCameraClose(int mpi_id)
    {
        IAVerStreamer.EnumVideoSource videoSource = IAVerStreamer.EnumVideoSource.valueOf(mpi_id);
        // Clears the source whenever the id maps to any source, not only to the one currently
        // stored.
        if (null != videoSource) mVideoSource = null;
    }

    public void onCameraFailed(int mpi_id, Exception e)
    {
        // Failure clears the source regardless of which id failed.
        mVideoSource = null;
    }

    protected IAVerStreamer.EnumVideoSource getCameraSource()
    {
        return mVideoSource;
    }

    public void onVolume(int percent)
    {

    }

    public void onRtmpBitrate(double up, double down)
    {

    }

    public void onAutoFocus(boolean focused, int cameraId)
    {

    }

    public SurfaceHolder getSurfaceHolder()
    {
        // Null means this base class provides no surface.
        return null;
    }

    public void refreshDisplayAspectRatio(int width, int height)
    {

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {

    }

    public void readFromParcel(Parcel source)
    {

    }

    public static final Parcelable.Creator<AbstractCameraStreamer> CREATOR = new Parcelable.Creator<AbstractCameraStreamer>()
    {
        @Override
        public AbstractCameraStreamer createFromParcel(Parcel source)
        {
            return new AbstractCameraStreamer();
        }

        @Override
        public AbstractCameraStreamer[] newArray(int size)
        {
            return new AbstractCameraStreamer[size];
        }
    };

    public int getCDNIndex() {
        // Returns -1 unless overridden.
        return -1;
    }

}
