// Stand-in for the FSensor library's low-pass filter (com.kircherelectronics:fsensor), which no
// registry here serves. Written from its callers in mhub/app/sensors.
package com.kircherelectronics.fsensor.filter.averaging;

/**
 * First-order low-pass (exponential smoothing) filter:
 * out = alpha * out + (1 - alpha) * in, with alpha = T / (T + dt), where T is the time constant
 * and dt the time since the previous sample. Fed with raw acceleration it gives the slowly
 * changing part (gravity); acceleration minus that is the linear acceleration.
 */
public class LowPassFilter extends AveragingFilter {

    private float[] output;
    private long lastTimestampNanos;

    public LowPassFilter() {
    }

    public LowPassFilter(float timeConstant) {
        setTimeConstant(timeConstant);
    }

    @Override
    public synchronized void reset() {
        output = null;
        lastTimestampNanos = 0L;
    }

    @Override
    public synchronized float[] filter(float[] data) {
        long now = System.nanoTime();
        if (output == null || output.length != data.length) {
            // First sample: nothing to smooth against yet.
            output = data.clone();
            lastTimestampNanos = now;
            return output.clone();
        }
        float dt = (now - lastTimestampNanos) / 1_000_000_000f;
        lastTimestampNanos = now;
        float alpha = timeConstant / (timeConstant + Math.max(dt, 0f));
        for (int i = 0; i < data.length; i++) {
            output[i] = alpha * output[i] + (1f - alpha) * data[i];
        }
        return output.clone();
    }
}
