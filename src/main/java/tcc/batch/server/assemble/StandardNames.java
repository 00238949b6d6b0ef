/*
 * Defines shared string constants: lowercase, hyphenated key names grouped by topic, covering
 * server identity, properties, logging, client commands, worker groups and instruction queues,
 * timer and interm workers, class-name keys, init parameters, type values and one date pattern.
 * The class holds no state and no methods. Each value is a fixed literal, so any change to one
 * alters the key that is matched.
 */
package tcc.batch.server.assemble;

public class StandardNames {

    public static final String CCSERVER = "ccserver";

    public static final String NAME = "name";
    public static final String VERSION = "version";
    public static final String PORT = "port";
    public static final String DESCRIPTION = "description";

    public static final String PROPERTIES = "properties";
    public static final String PROPERTY = "property";
    public static final String VALUE = "value";

    public static final String LOG_SERVICE = "log-service";
    public static final String LOG_FILE_PATH = "log-file-path";
    public static final String LOG_FILE_NAME = "log-file-name";
    public static final String LOG_MODE = "log-mode";

    public static final String CLIENT_COMMANDS = "client-commands";
    public static final String CLIENT_COMMAND = "client-command";

    public static final String COMMAND_EXECUTOR = "command-executor";

    public static final String WORKER_GROUP = "worker-group";
    public static final String INSTRUCTION_QUEUE = "instruction-queue";
    public static final String INITIAL_CAPACITY = "initial-capacity";

    public static final String EXCLUSIVE_ENABLED = "exclusive-enabled";
    public static final String EXCLUSIVE_ATTRIBUTES = "exclusive-attributes";
    public static final String EXCLUSIVE_ATTRIBUTE = "exclusive-attribute";

    public static final String ENQUEUE_WORKER = "enqueue-worker";
    public static final String WORKING_INTERVAL = "working-interval";
    public static final String INSTRUCTION_LOADER = "instruction-loader";

    public static final String EXECUTE_WORKERS = "execute-workers";
    public static final String WORKER_COUNT = "worker-count";
    public static final String PRIORITY = "priority";
    public static final String INSTRUCTION_EXECUTOR = "instruction-executor";

    public static final String EXECUTOR_FACTORY = "executor-factory";

    public static final String TIMER_WORKER = "timer-worker";
    public static final String TIME_SCHEME = "time-scheme";
    /**
     * The string lacks the "time-" prefix that the field name suggests, so lookups must use this
     * exact value.
     */
    public static final String TIME_SCHEME_LOADER_CLASS = "scheme-loader-class";
    public static final String TIMER_EXECUTOR = "timer-executor";

    /**
     * These four keys name implementation classes, one each for the loader, the instruction
     * executor, the executor factory and the timer executor.
     */
    public static final String INSTRUCTION_LOADER_CLASS = "instruction-loader-class";
    public static final String INSTRUCTION_EXECUTOR_CLASS = "instruction-executor-class";
    public static final String EXECUTOR_FACTORY_CLASS = "executor-factory-class";
    public static final String TIMER_EXECUTOR_CLASS = "timer-executor-class";

    public static final String INIT_PARAM = "init-param";
    public static final String PARAM_NAME = "param-name";
    public static final String PARAM_VALUE = "param-value";

    public static final String INTERM_WORKER = "interm-worker";
    public static final String START_TIME = "start-time";
    public static final String END_TIME = "end-time";

    /**
     * TYPE is followed by five short single-word values: queue, timer, interm, async and sync.
     */
    public static final String TYPE = "type";
    public static final String QUEUE = "queue";
    public static final String TIMER = "timer";
    public static final String INTERM = "interm";
    public static final String ASYNC = "async";
    public static final String SYNC = "sync";

    /**
     * A java.text.SimpleDateFormat-style pattern with a four-digit year, two-digit fields and
     * 24-hour HH; formatted values are 19 characters long.
     */
    public static final String PATTERN = "yyyy/MM/dd HH:mm:ss";

}
