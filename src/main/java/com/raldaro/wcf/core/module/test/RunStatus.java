package com.raldaro.wcf.core.module.test;

/**
 * The outcome of one test run: its state, the time it took when it passed and the throwable of a
 * failure or error. A null state means the test has not been run.
 */
public class RunStatus {

    /** The states a test run can be in. */
    public enum State { PASS, FAIL, ERROR, TIMEOUT, RUNNING, STOPPED }

    private volatile State state;
    private volatile int duration;
    private volatile Throwable throwable;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /** @return the milliseconds the passed run took */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
