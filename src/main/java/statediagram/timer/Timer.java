/*
 * Counts down in ticks of MS_PER_TICK milliseconds. Starting loads remainingTicks from timeoutMs
 * by integer division, and each tick while the timer is on takes one off; when the count reaches
 * zero, tick returns event and either turns the timer off or, if cyclic, reloads it. For example,
 * 25 ms gives 2 ticks, so the event comes on the second tick; anything under 10 ms gives 0 ticks
 * and fires on the first.
 */
package statediagram.timer;

public class Timer {

    public static int MS_PER_TICK = 10;

    private boolean cyclic = false;
    private TimerState state = TimerState.TimerOff;
    private int timeoutMs = 0;
    private String event = null;
    private long remainingTicks = 0;

    public enum TimerState {
        TimerOn,
        TimerOff,
        TimerPause
    }

    Timer(int timeout_ms, String event) {
        this.timeoutMs = timeout_ms;
        this.event = event;
    }

    public void startCyclic() {
        cyclic = true;
        reload();
    }

    public void startOnce() {
        cyclic = false;
        reload();
    }

    /**
     * Changes the count only at the next start or cyclic reload.
     */
    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getTimeout() {
        return timeoutMs;
    }

    /**
     * Adjusts both the nominal timeout and the running count; 15 ms adds 1 tick, because the
     * remainder is dropped.
     */
    public void increment(int timeout_ms) {
        this.timeoutMs += timeout_ms;
        remainingTicks += timeout_ms / MS_PER_TICK;
    }

    public void decrement(int timeout_ms) {
        this.timeoutMs -= timeout_ms;
        if (this.timeoutMs <= 0)
            this.timeoutMs = 0;

        remainingTicks -= timeout_ms / MS_PER_TICK;
        if (remainingTicks < 0)
            remainingTicks = 0;
    }

    /**
     * Leaves remainingTicks as it is; a later start reloads it.
     */
    public void stop() {
        state = TimerState.TimerOff;
    }

    public boolean pause() {
        if (state == TimerState.TimerOn) {
            state = TimerState.TimerPause;
            return true;
        }
        return false;
    }

    public boolean resume() {
        if (state == TimerState.TimerPause) {
            state = TimerState.TimerOn;
            return true;
        }
        return false;
    }

    private void reload() {
        state = TimerState.TimerOn;
        remainingTicks = timeoutMs / MS_PER_TICK;
    }

    public String tick() {

        String ret = "";

        if (state == TimerState.TimerOn) {

            remainingTicks--;

            if (remainingTicks <= 0) {
                if (cyclic == false)
                    state = TimerState.TimerOff;
                else
                    reload();

                ret = event;
            }
        }

        return ret;
    }

}
