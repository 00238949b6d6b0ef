package tcc.utils;

/**
 * Stand-in for the maker's utility library, which no registry serves: an expired timeout, named by
 * the serial number that {@link TimerControl#setTimeout} returned.
 */
public class TimeoutEvent {

    private final int serialNumber;

    public TimeoutEvent(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getSerialNumber() {
        return serialNumber;
    }
}
