/*
 * Turns periodic network readings into video bitrate, audio bitrate and frame rate targets, and
 * announces them through three event handlers. A percentage given to setBufferFreeRate,
 * adjustBandwidthBy(int) or adjustBandwidthBy(double, double) is mapped by BandwidthLevel to a
 * level. That level goes to adjustBandwidthByFrameRateAndBitrate when frame-rate control is
 * enabled, or to adjustBandwidthByBitrate otherwise; the two-argument overload always uses the
 * latter. Both paths share the previous level, a stable-call counter and the time of the last
 * bitrate change, so each reading is judged against earlier ones and changes are spaced by the
 * policy's minimum interval. setPolicy picks the thresholds, step sizes and per-level scale table,
 * and setMaxVideoBitRate sets the ceiling and a 60% floor and restarts the interval timer.
 */
package com.sollalor.util;

import android.util.Log;

public class BandwidthControl {

    private static final String TAG = "BandwidthControl";
    private static final boolean DEBUG_LOG = true;

    /**
     * Levels run by value from BLOCKED (0) to BEST (5), and the value doubles as the index into
     * the per-policy scale tables.
     */
    enum BandwidthLevel {
        BLOCKED(0),
        BAD(1),
        NOT_SMOOTH(2),
        NORMAL(3),
        BETTER(4),
        BEST(5),
        /**
         * Only valueOf returns this, for ints outside 0 to 5; the ratio mappings never produce it,
         * and its -1 is never used as a table index.
         */
        NOT_SUPPORTED(-1)
        ;

        private int value = 0;

        /**
         * Overloads the String valueOf that Java generates for enums; any int other than 0 to 5,
         * including negatives, gives NOT_SUPPORTED.
         */
        public static BandwidthLevel valueOf(int value) {  //手写的从int到enum的转换函数
            switch (value) {
                case 0:
                    return BLOCKED;
                case 1:
                    return BAD;
                case 2:
                    return NOT_SMOOTH;
                case 3:
                    return NORMAL;
                case 4:
                    return BETTER;
                case 5:
                    return BEST;
                default:
                    return NOT_SUPPORTED;

            }
        }

        public int value() {
            return this.value;
        }

        /**
         * 测算BandwidthLevel
         * 这一方法被setBufferFreeRate()和adjustBandwidthBy(int)调用
         */
        public static BandwidthLevel fromFreeRate(int freeRate){return fromRatio(freeRate);}
        /**
         * Unlike the one-argument form, which fixes policy 1, this passes the caller's policy, so
         * the BLOCKED cut-off inside the 30 to 60 band follows it.
         */
        public static BandwidthLevel fromFreeRate(int freeRate, int policy){return fromRatioByPolicy(freeRate,policy);}

        public static BandwidthLevel fromRatio(double ratio){
            return fromRatioByPolicy(ratio, 1);
        }

        /**
         * Maps a percentage by fixed bands: 90 and up (including values over 100) is BEST, 80 to
         * 90 BETTER, 70 to 80 NORMAL, 60 to 70 NOT_SMOOTH, 30 to 60 BAD and below 30 BLOCKED; a
         * NaN fails every comparison and lands in BLOCKED.
         */
        public static BandwidthLevel fromRatioByPolicy(double ratio, int policy){
            if (ratio >= 90)
                return BandwidthLevel.BEST;
            else if (ratio < 90 && ratio >= 80)
                return BandwidthLevel.BETTER;
            else if (ratio < 80 && ratio >= 70)
                return BandwidthLevel.NORMAL;
            else if (ratio < 70 && ratio >= 60)
                return BandwidthLevel.NOT_SMOOTH;
            else if (ratio < 60 && ratio >= 30) {
                // Policy 0 moves the BLOCKED cut-off up to 50 and policy 1 to 40, while policy 2
                // and any other value keep the whole band BAD. Example: a ratio of 45 gives
                // BLOCKED under policy 0 but BAD under policy 1 or 2.
                if (ratio < 50 && policy == 0) {
                    return BandwidthLevel.BLOCKED;
                } else if (ratio < 40 && policy == 1) {
                    return BandwidthLevel.BLOCKED;
                }
                return BandwidthLevel.BAD;
            } else
                return BandwidthLevel.BLOCKED;

        }



        private BandwidthLevel(int value) {
            this.value = value;
        }
    }

    /**
     * Listeners get each new target here; every fire passes this controller and a value derived
     * from the maximum rates handed to the setters.
     */
    public final SingleEventHandler<Double> onVideoBitrateChanged = new SingleEventHandler<>();
    public final SingleEventHandler<Double> onAudioBitrateChanged = new SingleEventHandler<>();
    public final SingleEventHandler<Integer> onFrameRateChanged = new SingleEventHandler<>();

    /**
     * Indexed by BandwidthLevel.value(). Only BAD, NOT_SMOOTH, NORMAL and BETTER index these
     * tables, so only entries 1 to 4 are read.
     */
    private static final double[] mDefaultRate = new double[] { 0.25, 1./3., 0.5, 0.75, 5./6., 1 };
    private static final double[] mAggressiveRate = new double[] { 0.2, 0.5, 2./3., 0.75, 0.8, 1 };
    /**
     * The defensive table keeps BAD to BETTER between 0.7 and 0.85 of the maximum, a narrower
     * spread than the other two tables.
     */
    private static final double[] mDefensiveRate = new double[] { 0.65, 0.7, 0.75, 0.8, 0.85, 1 };

    /**
     * Points at one of the three shared static tables and is chosen by setPolicy.
     */
    private double[] mVideoBitrateAdjustment;
    /**
     * The 150000 start value is replaced in the constructor, because setMaxVideoBitRate sets the
     * floor to 60% of the maximum.
     */
    private double m_dMinVideoBitRate = 150000;

    private double m_dMaxVideoBitRate;
    private double m_dMaxAudioBitRate;
    /**
     * Supplied through setAverageVideoBitRate; only BLOCKED handling reads it, as the base of the
     * reduced target and, in the bitrate-only path, to decide the frame-rate cut.
     */
    private double m_dAverageVideoBitRate;
    private double m_dCurrentVideoBitRate;
    private double m_dCurrentAudioBitRate;

    /**
     * Holds the System.nanoTime() stamp of the last bitrate change or of setMaxVideoBitRate;
     * differences from it are compared with mMinBitrateChangeInterval in nanoseconds.
     */
    private long m_lastBitrateChangingTime = 0;
    private final long MIN_BITRATE_CHANGING_INTERVAL = (long)20e9;
    /**
     * Holds the level acted on last; it starts at NORMAL, so a first NORMAL reading counts as no
     * change.
     */
    private BandwidthLevel m_previousLevel = BandwidthLevel.NORMAL;
    /**
     * Counts consecutive calls at the same level. In the frame-rate path it gates BEST increases
     * against mStableNetworkThreshold; in the bitrate-only path it is only logged.
     */
    private int m_nStableDuration = 0;
    private final int STABLE_NETWORK_THRESHOLD = 300;
    /**
     * 65536, the audio floor applied whenever the level drops to BLOCKED.
     */
    private final double MIN_AUDIO_BITRATE = 64.0 * 1024;
    /**
     * adjustBandwidthByBitrate uses this as its minimum step down in place of the policy's
     * mMinDecreasingBitrate.
     */
    private static final int MIN_DECREASING_BITRATE = 50000;

    /**
     * The configured rate, restored on BEST; m_nCurrentFrameRate tracks the last announced rate so
     * that repeat announcements can be skipped.
     */
    private int m_nFrameRate;
    private int m_nCurrentFrameRate;

    /**
     * These defaults match policy 1 and are overwritten by setPolicy(1) in the constructor; 20e9
     * ns is 20 seconds.
     */
    private int mPolicy = 1;
    private int mStableNetworkThreshold = 300;
    private long mMinBitrateChangeInterval = (long)20e9;
    private int mMinDecreasingBitrate = 50*1000;
    private double mIncreaseBitratePercent = .1;
    private double mDecreaseBitratePercent = .2;
    private boolean mEnableFrameRateAdjustment = true;

    /**
     * 构造函数
     *
     * @param maxVideoBitRate 源视频的码率
     * @param maxAudioBitRate 源音频的码率
     * @param frameRate 帧率
     */
    public BandwidthControl(double maxVideoBitRate, double maxAudioBitRate, int frameRate){
        // The policy comes first so mVideoBitrateAdjustment is non-null before any level arrives;
        // setMaxVideoBitRate then derives the floor and starts the change timer.
        setPolicy(1);
        setMaxVideoBitRate(maxVideoBitRate);
        setMaxAudioBitRate(maxAudioBitRate);
        setFrameRate(frameRate);
    }

    public BandwidthControl(){
        // Leaves every rate at 0, so setMaxVideoBitRate, setMaxAudioBitRate and setFrameRate must
        // be called before readings give useful targets.
        this(0,0,0);
    }

    /**
     * 设置MaxVideoBitRate，同时初始化了m_dCurrentVideoBitRate
     * 初始条件下，两者相同
     */
    public void setMaxVideoBitRate(double maxVideoBitRate){
        m_dMaxVideoBitRate = maxVideoBitRate;
        m_dCurrentVideoBitRate = m_dMaxVideoBitRate;
        // The floor always follows the new maximum, for example 2,000,000 gives 1,200,000. This
        // replaces any earlier setMinVideoBitRate, so call that afterwards to override it.
        double dMinVideoBitRate = m_dMaxVideoBitRate * 0.6;
        setMinVideoBitRate(dMinVideoBitRate);

        // Restarting the timer means no increase or decrease happens until one full policy
        // interval has passed after a new maximum.
        m_lastBitrateChangingTime = System.nanoTime();
    }

    public void setMinVideoBitRate(double minVideoBitRate){
        m_dMinVideoBitRate = minVideoBitRate;
        Log.d(TAG, String.format("min video bitrate = %.2f", m_dMinVideoBitRate));
    }

    /**
     * Should be refreshed with measured throughput before BLOCKED readings arrive, since the
     * decrease target is derived from it.
     */
    public void setAverageVideoBitRate(double averageVideoBitRate){m_dAverageVideoBitRate = averageVideoBitRate;}

    /**
     * 设置MaxAudioBitRate，同时通过m_dMaxAudioBitrate初始化m_dCurrentAudioBitRate
     * 初始条件下，两者相同
     */
    public void setMaxAudioBitRate(double maxAudioBitRate){
        m_dMaxAudioBitRate = maxAudioBitRate;
        // Current audio is reset to the maximum, so a later BLOCKED lowers it to 65536 and a BEST
        // after that raises it back.
        m_dCurrentAudioBitRate = m_dMaxAudioBitRate;
    }

    /**
     * 设置帧率
     * 初始条件下，帧率和预设配置的帧率相同
     */
    public void setFrameRate(int frameRate){
        m_nFrameRate = frameRate;
        m_nCurrentFrameRate = m_nFrameRate;
    }

    /**
     * 设置码率方案，0：积极，1：默认，2：防御
     */
    public void setPolicy(int policy){
        Log.d(TAG, String.format("policy: %d", policy));
        // Policy 0 reacts fastest and in the biggest steps (10 s interval, 30-call threshold, +25%
        // and -50%); policy 2 is slowest (30 s, +5% and -15%).
        switch (policy) {
            case 0:
                mStableNetworkThreshold = 30;
                mMinBitrateChangeInterval = (long)10e9;
                mMinDecreasingBitrate = 60*1000;
                mIncreaseBitratePercent = .25;
                mDecreaseBitratePercent = .5;
                mVideoBitrateAdjustment = mAggressiveRate;
                break;

            case 1:
                mStableNetworkThreshold = 300;
                mMinBitrateChangeInterval = (long)20e9;
                mMinDecreasingBitrate = 50*1000;
                mIncreaseBitratePercent = .1;
                mDecreaseBitratePercent = .2;
                mVideoBitrateAdjustment = mDefaultRate;
                break;

            case 2:
                mStableNetworkThreshold = 300;
                mMinBitrateChangeInterval = (long)30e9;
                mMinDecreasingBitrate = 40*1000;
                mIncreaseBitratePercent = .05;
                mDecreaseBitratePercent = .15;
                mVideoBitrateAdjustment = mDefensiveRate;
                break;
            default: //未知方案时使用默认方案
                // An unknown value recurses once into policy 1, which also stores mPolicy = 1,
                // then returns so the logging and assignment below do not run with the unknown
                // value.
                setPolicy(1);
                return;
        }

        Log.d(TAG, "mStableNetworkThreshold: "+mStableNetworkThreshold);
        Log.d(TAG, "mMinBitrateChangeInterval: "+mMinBitrateChangeInterval);
        Log.d(TAG, String.format("inc: %.1f, dec: %.1f", mIncreaseBitratePercent, mDecreaseBitratePercent));
        // Stored last, so getPolicy, and with it the level mapping in adjustBandwidthBy(int),
        // reports the policy actually applied.
        mPolicy = policy;
    }
    public int getPolicy(){ return mPolicy; }
	/**
	 * Chooses which adjustment path the free-rate entry points use; adjustBandwidthBy(double,
	 * double) ignores it.
	 */
	public void setEnableFrameRateControl(boolean enabled) { mEnableFrameRateAdjustment = enabled; }

    /**
     * 设置码率等，引数为空闲比例（百分比）
     */
	public void setBufferFreeRate(int freeRate){
        // Locks the instance like the synchronized adjust methods do, so all three entry points
        // update the shared state one at a time.
        synchronized (this) {
            double totalBandwidthCount = m_dMaxVideoBitRate * 20;

            // The reading is rescaled only when the maximum bitrate is at or below 1,677,721.6
            // (33554432 / 20), weighing the busy share against a fixed 32768*1024. Example: a
            // maximum of 1,000,000 gives a total of 20,000,000; freeRate 80 means busy 20, so (2e9
            // - 671,088,640) / 2e7 = 66.4, cast to 66, which is NOT_SMOOTH instead of BETTER.
            if (!(totalBandwidthCount > 32768*1024)) {
                try {
                    double busyCount = 100 - freeRate;
                    freeRate = (int)((totalBandwidthCount * 100 - busyCount * 32768*1024) / totalBandwidthCount);
                } catch(Throwable e){
                    throw new IllegalMonitorStateException();
                }
            }

            // Uses the policy-1 mapping whatever mPolicy is, unlike adjustBandwidthBy(int).
            BandwidthLevel newLevel = BandwidthLevel.fromFreeRate(freeRate);

            // Logs only on a level change; m_previousLevel itself is updated inside the adjust
            // methods.
            if (m_previousLevel != newLevel) {
                AVerLog.w("free rate = %d (%s)", freeRate, newLevel.toString());
                Log.d(TAG, String.format("free rate = %d (%s)", freeRate, newLevel.toString()));
            }

            if (mEnableFrameRateAdjustment) adjustBandwidthByFrameRateAndBitrate(newLevel);
            else adjustBandwidthByBitrate(newLevel);
        }
    }

    public synchronized void adjustBandwidthBy(double totalBandwidth, double usedBandwidth) {
        double freeBandwidth = 0;
        // The percentage is usedBandwidth over totalBandwidth, so 600 of 1000 gives 60.0 and
        // NOT_SMOOTH; a total of zero or less leaves 0, which maps to BLOCKED.
        if (totalBandwidth > 0) freeBandwidth = 100.0 * usedBandwidth / totalBandwidth;
        BandwidthLevel newLevel = BandwidthLevel.fromRatio(freeBandwidth);

        Log.d(TAG, String.format("ratio: %.2f/%.2f = %.2f ==> level = %s", usedBandwidth, totalBandwidth, freeBandwidth, newLevel.toString()));
        // Always takes the bitrate-only path, whatever setEnableFrameRateControl chose.
        adjustBandwidthByBitrate(newLevel);
    }

    public synchronized void adjustBandwidthBy(int freeRate) {
        // Maps with the current policy, so BLOCKED starts below 50 under policy 0 and below 40
        // under policy 1.
        BandwidthLevel newLevel = BandwidthLevel.fromFreeRate(freeRate, getPolicy());

        if (m_previousLevel != newLevel) {
            AVerLog.w("free rate = %d (%s)", freeRate, newLevel.toString());
            Log.d(TAG, String.format("free rate = %d (%s)", freeRate, newLevel.toString()));
        }

        if (mEnableFrameRateAdjustment) adjustBandwidthByFrameRateAndBitrate(newLevel);
        else adjustBandwidthByBitrate(newLevel);
    }

    /**
     * Frame-rate-first strategy. Intermediate levels change only the frame rate. BEST restores the
     * frame rate and, after a stable run, raises the bitrate step by step. BLOCKED cuts audio,
     * video and frame rate together.
     */
    private void adjustBandwidthByFrameRateAndBitrate(BandwidthLevel level) {
        switch(level) {
            case BEST: // Bandwidth is good, raise bit rate
                if (m_previousLevel != level) {
                    AVerLog.i("Change frame rate to %d", m_nFrameRate);
                    Log.d(TAG, String.format("Change frame rate to %d", m_nFrameRate));
                    // The full frame rate is announced only when entering BEST, not on every BEST
                    // reading.
                    onFrameRateChanged.fireEvent(this, m_nFrameRate);
                    m_nCurrentFrameRate = m_nFrameRate;
                    m_previousLevel = level;
                }

                // Under policy 1 an increase needs 300 consecutive BEST calls since the last
                // reset. The counter is not reset while the interval holds an increase back, so
                // the increase happens on the first call after the interval ends.
                m_nStableDuration++;
                if (m_nStableDuration < mStableNetworkThreshold) break;

                if (m_dCurrentVideoBitRate < m_dMaxVideoBitRate) {
                    long timeDiff = System.nanoTime()-m_lastBitrateChangingTime;
                    if (timeDiff < mMinBitrateChangeInterval) {
                        AVerLog.w("Wait a while because we just changed the bitrate, (timeDiff=%d)", timeDiff);
                    } else {
                        if (m_dCurrentAudioBitRate < m_dMaxAudioBitRate) {
                            m_dCurrentAudioBitRate = m_dMaxAudioBitRate;
                            onAudioBitrateChanged.fireEvent(this, m_dCurrentAudioBitRate);
                        }
                        // Steps by a share of the maximum, not of the current rate: a maximum of
                        // 2,000,000 under policy 1 adds 200,000 each time, clamped to the maximum.
                        m_dCurrentVideoBitRate += mIncreaseBitratePercent * m_dMaxVideoBitRate;
                        if (m_dCurrentVideoBitRate > m_dMaxVideoBitRate)
                            m_dCurrentVideoBitRate = m_dMaxVideoBitRate;

                        AVerLog.i("Improve bitrate to %.2f", m_dCurrentVideoBitRate);
                        Log.d(TAG, String.format("Improve bitrate to %.2f", m_dCurrentVideoBitRate));
                        onVideoBitrateChanged.fireEvent(this, m_dCurrentVideoBitRate);

                        m_lastBitrateChangingTime = System.nanoTime();

                        m_nStableDuration = 0;
                    }
                }
                break;
                
            case BETTER:
            case NORMAL:
            case NOT_SMOOTH:
            case BAD:
                if (m_previousLevel != level) {
                    // Scales the configured rate by the level's table entry and truncates; 30 fps
                    // at NORMAL under policy 1 is 30 × 0.75 = 22.5, announced as 22. The bitrate
                    // is left alone.
                    int frameRate = (int)(m_nFrameRate * mVideoBitrateAdjustment[level.value()]);
                    AVerLog.i("Change frame rate to %d", frameRate);
                    Log.d(TAG, String.format("Change frame rate to %d", frameRate));
                    onFrameRateChanged.fireEvent(this, frameRate);
                    m_nCurrentFrameRate = frameRate;
                    m_previousLevel = level;
                    // These are set only on a change, so staying at one intermediate level fires
                    // nothing further.
                    m_nStableDuration = 0;
                }
                break;
            case BLOCKED:
                // A BLOCKED reading inside the interval resets the stable count but leaves
                // m_previousLevel as it was, so the next non-BLOCKED level is still compared with
                // the older one.
                long timeDiff = System.nanoTime() - m_lastBitrateChangingTime;
                if (timeDiff < mMinBitrateChangeInterval) {
                    AVerLog.w("Wait a while because we just changed the bitrate, (timeDiff=%d)", timeDiff);
                    m_nStableDuration = 0;
                    break;
                }

                // The bitrate saved by cutting audio to 65536 is subtracted from the required
                // video step.
                double decreasingRate = mMinDecreasingBitrate;
                if (m_dCurrentAudioBitRate > MIN_AUDIO_BITRATE) {
                    decreasingRate -= (m_dCurrentAudioBitRate - MIN_AUDIO_BITRATE);
                    AVerLog.i("Decrease audio bitrate from %.2f to %.2f", m_dCurrentAudioBitRate, MIN_AUDIO_BITRATE);
                    Log.d(TAG, String.format("Decrease audio bitrate from %.2f to %.2f", m_dCurrentAudioBitRate, MIN_AUDIO_BITRATE));
                    m_dCurrentAudioBitRate = MIN_AUDIO_BITRATE;
                    onAudioBitrateChanged.fireEvent(this, m_dCurrentAudioBitRate);
                }

                double lastVideoBitRate = m_dCurrentVideoBitRate;
                // The target is (1 - decrease share) of the average minus audio. Example under
                // policy 1: average 1,000,000, audio 65,536 and current 1,200,000 give 747,571.2.
                // That drop of 452,428.8 exceeds the step, and with a maximum of 1,500,000 the
                // 900,000 floor then applies.
                m_dCurrentVideoBitRate = (m_dAverageVideoBitRate - m_dCurrentAudioBitRate) * (1 - mDecreaseBitratePercent);

                // Forces at least decreasingRate of reduction when the computed target sits too
                // close to the current rate.
                if (lastVideoBitRate - m_dCurrentVideoBitRate < decreasingRate)
                    m_dCurrentVideoBitRate = lastVideoBitRate - decreasingRate;

                if (m_dCurrentVideoBitRate < m_dMinVideoBitRate) {
                    AVerLog.w("Can't decrease bit rate to %.2f. Use minimal bitrate %f instead.", m_dCurrentVideoBitRate, m_dMinVideoBitRate);
                    m_dCurrentVideoBitRate = m_dMinVideoBitRate;
                }

                // The video and one-third frame-rate events fire only if the video rate actually
                // moved; the timer, level and counter below are updated either way.
                if (lastVideoBitRate != m_dCurrentVideoBitRate) {
                    AVerLog.i("Decrease video bitrate from %.2f to %.2f", lastVideoBitRate, m_dCurrentVideoBitRate);
                    onVideoBitrateChanged.fireEvent(this, m_dCurrentVideoBitRate);

                    int frameRate = m_nFrameRate/3;
                    AVerLog.i("Change frame rate to %d", frameRate);
                    Log.d(TAG, String.format("Change frame rate to %d", frameRate));
                    onFrameRateChanged.fireEvent(this, frameRate);
                    m_nCurrentFrameRate = frameRate;
                }

                m_lastBitrateChangingTime = System.nanoTime();
                m_previousLevel = level;
                m_nStableDuration = 0;
                break;

            default:
                // Reached only for NOT_SUPPORTED, which the ratio mappings never produce.
                m_nStableDuration = 0;
        }
    }

    /**
     * 更新码率和帧率
     * @param newLevel  新的码率Level
     */
    private void adjustBandwidthByBitrate(BandwidthLevel newLevel) {
        // Measured before any change, so every decision in one call uses the same elapsed time.
        long timeDiff = System.nanoTime()-m_lastBitrateChangingTime;

        // A repeated intermediate level returns here, so BETTER to BAD act only on the call that
        // enters them. BEST and BLOCKED keep acting on every call, each gated by the interval.
        if (m_previousLevel == newLevel) {
            m_nStableDuration++;
            if (newLevel != BandwidthLevel.BEST && newLevel != BandwidthLevel.BLOCKED)
                return;
        } else {
            // Logs the length of the run that is ending, before the counter resets.
            if (DEBUG_LOG) Log.d(TAG, String.format("(%d) %s ==> %s", m_nStableDuration, m_previousLevel.toString(), newLevel.toString()));
            m_nStableDuration = 0;
        }

        double lastVideoBitRate = m_dCurrentVideoBitRate;
        // A fixed 50,000 minimum drop, reduced below by any audio saving.
        double decreasingRate = MIN_DECREASING_BITRATE;
        int currLevel = newLevel.value();

        switch(newLevel) {
            case BEST:
                // No stability count is checked here: once the interval has passed and video is
                // below the ceiling, every BEST call raises video by the policy share of the
                // maximum and restores audio and frame rate.
                if (timeDiff >= mMinBitrateChangeInterval && m_dCurrentVideoBitRate < m_dMaxVideoBitRate) {
                    if (DEBUG_LOG) Log.d(TAG, "stabled... increase bitrate");
                    if (m_dCurrentAudioBitRate < m_dMaxAudioBitRate) {
                        m_dCurrentAudioBitRate = m_dMaxAudioBitRate;
                        if (DEBUG_LOG) Log.d(TAG, "reset MAX audio bitrate");
                        onAudioBitrateChanged.fireEvent(this, m_dCurrentAudioBitRate);
                    }
                    m_dCurrentVideoBitRate += mIncreaseBitratePercent * m_dMaxVideoBitRate;
                    if (m_dCurrentVideoBitRate > m_dMaxVideoBitRate)
                        m_dCurrentVideoBitRate = m_dMaxVideoBitRate;

                    if (DEBUG_LOG) Log.d(TAG, "BEST video bitrate = " + m_dCurrentVideoBitRate);
                    onVideoBitrateChanged.fireEvent(this, m_dCurrentVideoBitRate);

                    m_lastBitrateChangingTime = System.nanoTime();
                    if(m_nCurrentFrameRate != m_nFrameRate){
                        m_nCurrentFrameRate = m_nFrameRate;
                        onFrameRateChanged.fireEvent(this, m_nCurrentFrameRate);
                    }
                }
                break;
                
            case BETTER:
            case NORMAL:
            case NOT_SMOOTH:
            case BAD:
                if (timeDiff >= mMinBitrateChangeInterval){
                    // Sets the rate outright from the table: a maximum of 2,000,000 at NOT_SMOOTH
                    // gives 1,000,000 under policy 1, about 1,333,333 under policy 0 and 1,500,000
                    // under policy 2. If the interval has not passed, the level is still recorded
                    // and later calls at that level return early, so nothing changes until the
                    // level does.
                    m_dCurrentVideoBitRate =  m_dMaxVideoBitRate*mVideoBitrateAdjustment[currLevel];
                    if (DEBUG_LOG) Log.d(TAG, String.format("%s video bitrate: %.2f", newLevel.toString(), m_dCurrentVideoBitRate));
                    onVideoBitrateChanged.fireEvent(this, m_dCurrentVideoBitRate);
                    m_lastBitrateChangingTime = System.nanoTime();

                    if(m_nCurrentFrameRate != m_nFrameRate){
                        m_nCurrentFrameRate = m_nFrameRate;
                        onFrameRateChanged.fireEvent(this, m_nCurrentFrameRate);
                    }
                }
                break;
                
            case BLOCKED:
                if (timeDiff >= mMinBitrateChangeInterval) {
                    int nFrameRate = m_nFrameRate;
                    if (DEBUG_LOG) Log.d(TAG, String.format("avg. video bitrate = %.2f", m_dAverageVideoBitRate));
                    // The frame rate drops to a third only when the measured average exceeds the
                    // current target; otherwise the full rate is kept.
                    if(m_dAverageVideoBitRate > m_dCurrentVideoBitRate) nFrameRate = m_nFrameRate / 3;
                    // Applied only on a second consecutive BLOCKED call, since a call entering
                    // BLOCKED from another level skips this.
                    if (m_previousLevel == newLevel && m_nCurrentFrameRate != nFrameRate) {
                        if (DEBUG_LOG) Log.d(TAG, "new frame rate = "+nFrameRate);
                        m_nCurrentFrameRate = nFrameRate;
                        onFrameRateChanged.fireEvent(this, m_nCurrentFrameRate);
                    }

                    if(m_dCurrentAudioBitRate > MIN_AUDIO_BITRATE){
                        decreasingRate -= (m_dCurrentAudioBitRate - MIN_AUDIO_BITRATE);
                        m_dCurrentAudioBitRate = MIN_AUDIO_BITRATE;
                        if (DEBUG_LOG) Log.d(TAG, "adjust audio bitrate: "+m_dCurrentAudioBitRate);
                        onAudioBitrateChanged.fireEvent(this, m_dCurrentAudioBitRate);
                    }

                    double videoBitRate = (m_dAverageVideoBitRate - m_dCurrentAudioBitRate) * (1 - mDecreaseBitratePercent);
                    // Same minimum-step rule as the other path: with audio already at 65536 the
                    // step is 50,000, so a target within 50,000 of the current rate becomes the
                    // current rate minus 50,000.
                    if (lastVideoBitRate - videoBitRate < decreasingRate)
                        m_dCurrentVideoBitRate = lastVideoBitRate - decreasingRate;
                    else
                        m_dCurrentVideoBitRate = videoBitRate;

                    // Clamps to the floor; the video event below then fires even when the value is
                    // unchanged.
                    if (m_dCurrentVideoBitRate <= m_dMinVideoBitRate) {
                        m_dCurrentVideoBitRate = m_dMinVideoBitRate;
                    }

                    if (DEBUG_LOG) Log.d(TAG, String.format("%s video bitrate: %.2f", newLevel.toString(), m_dCurrentVideoBitRate));
                    onVideoBitrateChanged.fireEvent(this, m_dCurrentVideoBitRate);
                    m_lastBitrateChangingTime = System.nanoTime();
                }
                break;

            default:
                if (DEBUG_LOG) Log.w(TAG, "unknown level: "+newLevel);
                break;
        }

        // Recorded on every path that reaches here, including calls where the interval held back
        // any change.
        m_previousLevel = newLevel;
    }
}
