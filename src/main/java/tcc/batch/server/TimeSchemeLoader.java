package tcc.batch.server;

import java.util.List;

/**
 * Loads the time schemes of a multiple scheme timer worker.
 */
public interface TimeSchemeLoader {

    public List<TimeScheme> loadSchemes() throws Exception;

    public boolean shouldReload();

    /**
     * @return the time between reloads in milliseconds.
     */
    public long getInterval();
}
