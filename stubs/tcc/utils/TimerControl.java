package tcc.utils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the maker's utility library, which no registry serves: timeouts, each named by a
 * serial number, that call their listener when they expire.
 */
public class TimerControl {

    private Timer timer;
    private int lastSerial;
    private final Hashtable<Integer, TimerTask> tasks = new Hashtable<Integer, TimerTask>();

    public synchronized void start() {
        if (timer == null) {
            timer = new Timer("TimerControl", true);
        }
    }

    /**
     * @param delay milliseconds until the timeout expires
     * @param repeat when true, the timeout expires again every delay until it is removed
     * @return the serial number of the timeout
     */
    public synchronized int setTimeout(long delay, TimeoutListener listener, boolean repeat) {
        int serial = ++lastSerial;
        TimerTask task = newTask(serial, listener, repeat);
        if (repeat) {
            timer.schedule(task, delay, delay);
        } else {
            timer.schedule(task, delay);
        }
        return serial;
    }

    public synchronized int setTimeout(Date time, TimeoutListener listener) {
        int serial = ++lastSerial;
        timer.schedule(newTask(serial, listener, false), time);
        return serial;
    }

    public void removeTimeout(int serialNumber) {
        TimerTask task = tasks.remove(serialNumber);
        if (task != null) {
            task.cancel();
        }
    }

    private TimerTask newTask(final int serial, final TimeoutListener listener, final boolean repeat) {
        TimerTask task = new TimerTask() {
            public void run() {
                if (!repeat) {
                    tasks.remove(serial);
                }
                listener.timeout(new TimeoutEvent(serial));
            }
        };
        tasks.put(serial, task);
        return task;
    }
}
