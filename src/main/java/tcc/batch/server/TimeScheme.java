package tcc.batch.server;

import java.util.Calendar;

/**
 * A schedule that tells when a timer job runs.
 */
public interface TimeScheme {

    public boolean trigger(Calendar rightNow);

    /**
     * @return how often, in milliseconds, the scheme is checked.
     */
    public long getInterval();

    public TimerEntity getTimerEntity();

    public String getScheme();
}
