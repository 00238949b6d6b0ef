package tcc.utils;

/**
 * Stand-in for the maker's utility library, which no registry serves: told when a timeout of
 * {@link TimerControl} expires.
 */
public interface TimeoutListener {

    public void timeout(TimeoutEvent evt);
}
