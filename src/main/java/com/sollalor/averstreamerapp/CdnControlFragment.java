/*
 * Base fragment for a CDN live-stream control that relays status to its host activity and to an
 * optional live listener. The host must implement UiControl, which is checked on attach. Most
 * later helpers post UI work with runOnUiThread and check the controller or listener again inside
 * each posted task, because a detach or a listener change can happen before the task runs. It also
 * keeps a paused flag driven by onActivityResumed and onActivityPaused. Subclasses supply the
 * statistics, the save and restore of a BaseSaveInstance, and the live-readiness checks.
 */
package com.sollalor.averstreamerapp;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * A fragment that implement ICdnControl
 */
public abstract class CdnControlFragment extends Fragment implements ICdnControl {

    /**
     * The host activity, cast on attach and cleared on detach; it is null whenever the fragment is
     * detached.
     */
    private UiControl mUiController;
    /**
     * Optional receiver of live-stream state; while it is null, the whenOnLive helpers post
     * nothing.
     */
    private OnLiveListener mOnLiveListener;
    private boolean mIsActivityPaused;

    /**
     * Viewer, like and dislike counts returned by getLiveStatistics.
     */
    public static class YouTubeStatistics {
        public int viewers;
        public int likes;
        public int dislikes;

        public YouTubeStatistics(int viewers, int likes, int dislikes) {
            this.viewers = viewers;
            this.likes = likes;
            this.dislikes = dislikes;
        }
    }

    /**
     * Callbacks the host activity must implement; setLoadingVisible receives the delay passed to
     * showLoadingPane unchanged.
     */
    public interface UiControl {
        void setLoadingVisible(boolean status, int delay);
        void showErrorDialog(String error);
        void onNewUserConnected(String userId);
        void onUserConnected(String userId);
        void onUserConnectionFailed();

        void lockActivityOrientation();
        void unlockActivityOrientation();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with ClassCastException, so a host lacking UiControl is found at attach time
        // rather than at the first callback.
        if (!(activity instanceof UiControl)) {
            throw new ClassCastException(activity.toString()
                    + " must implement CdnControlFragment.UiControl");
        }
        mUiController = (UiControl) activity;
    }

    @Override
    public void onDetach() {
        // Cleared so that tasks still queued on the UI thread see null and skip their call.
        mUiController = null;
        super.onDetach();
    }

    protected void showLoadingPane(boolean show) {
        // Uses a delay of 0.
        showLoadingPane(show, 0);
    }

    protected void showLoadingPane(boolean show, int delay) {
        // Calls the host on the current thread, unlike the other helpers, and does nothing when
        // detached.
        if (null != mUiController) mUiController.setLoadingVisible(show, delay);
    }

    protected void showErrorDialog(String error) {
        // With no activity the error is dropped; otherwise it is shown on the UI thread if the
        // host is still attached at that point.
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mUiController) mUiController.showErrorDialog(error);
                }
            });
        } // end null != getActivity()
    } // end showErrorDialog

    protected void whenNewUserConnected(final String userId) {
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mUiController) mUiController.onNewUserConnected(userId);
                }
            });
        } // end null != getActivity()
    } // end whenNewUserConnected

    protected void whenUserConnected(final String userId) {
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mUiController) mUiController.onUserConnected(userId);
                }
            });
        } // end null != getActivity()
    } // end whenUserConnected

    protected void lockActivityOrientation() {
        // There is no null check, so call this only while attached; otherwise mUiController is
        // null and this throws NullPointerException.
        mUiController.lockActivityOrientation();
    }

    protected void unlockActivityOrientation() {
        mUiController.unlockActivityOrientation();
    }

    protected void whenUserConnectionFailed() {
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mUiController) mUiController.onUserConnectionFailed();
                }
            });
        } // end null != getActivity()
    } // end whenUserConnectionFailed

    public void setOnLiveListener(OnLiveListener onLiveListener) {
        mOnLiveListener = onLiveListener;
    }

    protected void whenOnLiveReady() {
        // The listener is checked before posting and again inside the task, because
        // setOnLiveListener may replace it with null in between.
        if (null != getActivity() && null != mOnLiveListener) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mOnLiveListener) mOnLiveListener.onLiveReady();
                }
            });
        } // end null != getActivity()
    } // end whenOnLiveReady

    protected void whenOnLiveResumeReady() {
        if (null != getActivity() && null != mOnLiveListener) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mOnLiveListener) mOnLiveListener.onLiveResumeReady();
                }
            });
        } // end null != getActivity()
    } // end whenOnLiveResumeReady

    protected void whenOnLiveStarted() {
        if (null != getActivity() && null != mOnLiveListener) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mOnLiveListener) mOnLiveListener.onLiveStarted();
                }
            });
        } // end null != getActivity()
    } // end whenOnLiveStarted

    protected void whenOnLiveStopped() {
        if (null != getActivity() && null != mOnLiveListener) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mOnLiveListener) mOnLiveListener.onLiveStopped();
                }
            });
        } // end null != getActivity()
    } // end whenOnLiveStopped

    protected void whenOnLiveAbort() {
        if (null != getActivity() && null != mOnLiveListener) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mOnLiveListener) mOnLiveListener.onLiveAbort();
                }
            });
        } // end null != getActivity()
    } // end whenOnLiveAbort

    protected void whenOnLiveStartFailed(final Exception err) {
        // err is final so that the posted task can still deliver it after this method returns.
        if (null != getActivity() && null != mOnLiveListener) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mOnLiveListener) mOnLiveListener.onLiveStartFailed(err);
                }
            });
        } // end null != getActivity()
    } // end whenOnLiveStartFailed

    @Override
    public void onActivityResumed() {
        // Only records the state; nothing here reacts to it.
        setActivityPaused(false);
    }

    @Override
    public void onActivityPaused() {
        setActivityPaused(true);
    }

    @Override
    public boolean isActivityPaused() {
        return mIsActivityPaused;
    }

    protected void setActivityPaused(boolean newValue) {
        // Protected so that subclasses can set the flag outside the lifecycle callbacks.
        mIsActivityPaused = newValue;
    }

    public abstract YouTubeStatistics getLiveStatistics();

    /**
     * Pairs with saveInstance; subclasses extend BaseSaveInstance to carry their own fields.
     */
    public abstract void restoreInstance(BaseSaveInstance data);

    public abstract BaseSaveInstance saveInstance();

    public abstract void setIntentInProgress(boolean state);

    public abstract void checkLiveReady();

}
