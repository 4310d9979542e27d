// Stand-in for the FSensor library's averaging filter base class (com.kircherelectronics:fsensor),
// which no registry here serves. Written from its callers in mhub/app/sensors.
package com.kircherelectronics.fsensor.filter.averaging;

/**
 * A filter that smooths a stream of sensor samples (one float per axis). The time constant says
 * how many seconds of history the output follows; the sample period is taken from the time
 * between calls to {@link #filter(float[])}.
 */
public abstract class AveragingFilter {

    /** Time constant used until {@link #setTimeConstant(float)} is called, in seconds. */
    public static final float DEFAULT_TIME_CONSTANT = 0.18f;

    protected float timeConstant = DEFAULT_TIME_CONSTANT;

    /** Sets the time constant in seconds; a larger value smooths more. */
    public void setTimeConstant(float timeConstant) {
        this.timeConstant = timeConstant;
    }

    /** Forgets the history, so the next sample starts the output afresh. */
    public abstract void reset();

    /** Takes one sample and returns the filtered values (a new array of the same length). */
    public abstract float[] filter(float[] data);
}
