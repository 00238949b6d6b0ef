package tcc.batch.server;

/**
 * Status list of a worker.
 * 
 */
public class WorkerStatus {

    public static final int INACTIVE = 0;
    public static final int IDLE = 1;
    public static final int RUNNING = 2;

    /**
     * Gets the string description of a status.
     * 
     * @param status
     *            A status of the worker.
     * @return A description of the status.
     */
    public static String getDescription(int status) {
        String ret = "unknown";

        switch (status) {
        case INACTIVE:
            ret = "inactive";
            break;
        case IDLE:
            ret = "idle";
            break;
        case RUNNING:
            ret = "running";
            break;
        default:
            break;
        }

        return ret;
    }
}
