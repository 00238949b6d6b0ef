/*
 * Reads an XML configuration with the JDK DOM parser and builds a StandardCommonServer from it:
 * identity and port, properties, an optional log service, client commands, then one worker group
 * per WORKER_GROUP child of the root. Plug-in classes are created by reflection through their
 * no-argument constructors and set up through String setters named after their init-params. The
 * value, child and children helpers look only at direct children, never deeper descendants. main
 * assembles, initializes and starts the server, ending with status 1 when initialization fails.
 */
package tcc.batch.server.assemble;

import static tcc.batch.server.assemble.StandardNames.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tcc.batch.server.CommandExecutor;
import tcc.batch.server.EnqueueWorker;
import tcc.batch.server.ExclusiveQueue;
import tcc.batch.server.ExecuteWorker;
import tcc.batch.server.ExecutorFactory;
import tcc.batch.server.InstructionExecutor;
import tcc.batch.server.InstructionLoader;
import tcc.batch.server.IntermittentWorker;
import tcc.batch.server.ProcessingException;
import tcc.batch.server.QueueWorkerGroup;
import tcc.batch.server.TimeSchemeLoader;
import tcc.batch.server.TimerExecutor;
import tcc.batch.server.TimerWorker;
import tcc.batch.server.WorkerGroup;
import tcc.batch.server.impl.ClientCommandImpl;
import tcc.batch.server.impl.EnqueueWorkerImpl;
import tcc.batch.server.impl.ExclusiveQueueImpl;
import tcc.batch.server.impl.ExecuteWorkerImpl;
import tcc.batch.server.impl.IntermittentWorkerGroupImpl;
import tcc.batch.server.impl.IntermittentWorkerImpl;
import tcc.batch.server.impl.MultipleSchemeTimerWorkerImpl;
import tcc.batch.server.impl.QueueWorkerGroupImpl;
import tcc.batch.server.impl.StandardCommonServer;
import tcc.batch.server.impl.TimeSchemeImpl;
import tcc.batch.server.impl.TimerWorkerGroupImpl;
import tcc.batch.server.impl.TimerWorkerImpl;

/**
 * Starts a batch server from its XML configuration, whose element names are in
 * {@link StandardNames}. A value is read from the attribute of that name, or else from the child
 * element of that name.
 */
public class ServerAssembler {

    /**
     * args[0] is the configuration file; with no argument the array access throws before anything
     * is parsed.
     */
    public static void main(String[] args) throws Exception {
        StandardCommonServer server = assemble(new File(args[0]));
        // Initialization runs before startup; a false result ends the JVM with status 1 before any
        // worker starts.
        if (!server.initialize()) {
            System.exit(1);
        }
        server.startup();
    }

    /**
     * Builds the server with its properties, log service, client commands and worker groups.
     */
    public static StandardCommonServer assemble(File file) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        if (!CCSERVER.equals(root.getTagName())) {
            throw new ProcessingException("The root element is not " + CCSERVER + ": " + root.getTagName());
        }
        // PORT must be present and numeric, since Integer.parseInt(null) throws
        // NumberFormatException.
        StandardCommonServer server = new StandardCommonServer(value(root, NAME), value(root, VERSION),
                Integer.parseInt(value(root, PORT)), value(root, DESCRIPTION));
        // With no PROPERTIES element, children gets a null parent and returns an empty list, so
        // the loop runs zero times instead of failing.
        for (Element property : children(child(root, PROPERTIES), PROPERTY)) {
            server.addProperty(value(property, NAME), value(property, VALUE));
        }
        // Runs once, after every property has been added and before the log service, commands and
        // workers are set.
        server.managePropertie();
        Element log = child(root, LOG_SERVICE);
        if (log != null) {
            // The log path joins LOG_FILE_PATH and LOG_FILE_NAME with the platform separator; with
            // no LOG_SERVICE element setLogService is not called.
            server.setLogService(new File(value(log, LOG_FILE_PATH), value(log, LOG_FILE_NAME)).getPath(), value(log, LOG_MODE));
        }
        for (Element command : children(child(root, CLIENT_COMMANDS), CLIENT_COMMAND)) {
            // Each executor class named in COMMAND_EXECUTOR is made through its no-argument
            // constructor; the cast fails when it does not implement CommandExecutor.
            server.addClientCommand(new ClientCommandImpl(value(command, NAME), value(command, DESCRIPTION),
                    (CommandExecutor) newInstance(value(command, COMMAND_EXECUTOR))));
        }
        // Group indexes count from 1 in file order, so the second WORKER_GROUP element gets 2.
        int index = 1;
        for (Element group : children(root, WORKER_GROUP)) {
            server.addWorkerGroup(newWorkerGroup(server, group, index++));
        }
        return server;
    }

    /**
     * Builds a worker group of type queue, timer or interm; its workers are numbered from 1.
     */
    static WorkerGroup newWorkerGroup(StandardCommonServer server, Element group, int index) throws Exception {
        // Any TYPE other than QUEUE, TIMER or INTERM, a missing one included, falls through to the
        // exception at the end.
        String type = value(group, TYPE);
        if (QUEUE.equals(type)) {
            Element queueElement = child(group, INSTRUCTION_QUEUE);
            List<String> attributes = new ArrayList<String>();
            // Exclusive attribute names come from element text, trimmed; with no
            // EXCLUSIVE_ATTRIBUTES element the array is empty.
            for (Element attribute : children(child(queueElement, EXCLUSIVE_ATTRIBUTES), EXCLUSIVE_ATTRIBUTE)) {
                attributes.add(attribute.getTextContent().trim());
            }
            // INITIAL_CAPACITY is required; Boolean.parseBoolean gives false for anything but a
            // case-insensitive "true", a missing value included.
            ExclusiveQueue queue = new ExclusiveQueueImpl(Integer.parseInt(value(queueElement, INITIAL_CAPACITY)),
                    Boolean.parseBoolean(value(queueElement, EXCLUSIVE_ENABLED)), attributes.toArray(new String[0]));
            Element enqueue = child(group, ENQUEUE_WORKER);
            // The enqueue worker is built before its group exists; the group is handed to it once
            // the group is built.
            EnqueueWorker enqueueWorker = new EnqueueWorkerImpl(server, queue, interval(enqueue),
                    (InstructionLoader) plugin(child(enqueue, INSTRUCTION_LOADER), INSTRUCTION_LOADER_CLASS));
            Element execute = child(group, EXECUTE_WORKERS);
            // plugin returns null when INSTRUCTION_EXECUTOR or EXECUTOR_FACTORY is absent, so
            // either of these may be null.
            InstructionExecutor executor = (InstructionExecutor) plugin(child(execute, INSTRUCTION_EXECUTOR), INSTRUCTION_EXECUTOR_CLASS);
            ExecutorFactory factory = (ExecutorFactory) plugin(child(execute, EXECUTOR_FACTORY), EXECUTOR_FACTORY_CLASS);
            // WORKER_COUNT sets how many execute workers share the same queue, executor and
            // factory instances; worker numbers start at 1, so a count of 3 gives workers 1, 2 and
            // 3.
            ExecuteWorker[] executeWorkers = new ExecuteWorker[Integer.parseInt(value(execute, WORKER_COUNT))];
            for (int i = 0; i < executeWorkers.length; i++) {
                executeWorkers[i] = new ExecuteWorkerImpl(server, queue, factory, executor, interval(execute), i + 1);
            }
            QueueWorkerGroup queueGroup = new QueueWorkerGroupImpl(server, queue, enqueueWorker, executeWorkers, index);
            // The group needs the enqueue worker to be built and the worker needs the group, so
            // the link is closed here, after both exist.
            enqueueWorker.setWorkerGroup(queueGroup);
            return queueGroup;
        } else if (TIMER.equals(type)) {
            List<Element> workers = children(group, TIMER_WORKER);
            TimerWorker[] timerWorkers = new TimerWorker[workers.size()];
            for (int i = 0; i < timerWorkers.length; i++) {
                Element worker = workers.get(i);
                // A worker TYPE equal to SYNC gives kind 1; any other value, or none, gives 2.
                int kind = SYNC.equals(value(worker, TYPE)) ? 1 : 2;
                TimerExecutor executor = (TimerExecutor) plugin(child(worker, TIMER_EXECUTOR), TIMER_EXECUTOR_CLASS);
                String scheme = value(worker, TIME_SCHEME);
                // A TIME_SCHEME value gives a single-scheme worker; otherwise the loader plug-in
                // is read from the worker element itself, so TIME_SCHEME_LOADER_CLASS and any
                // init-params sit directly on the worker.
                timerWorkers[i] = scheme != null ? new TimerWorkerImpl(server, new TimeSchemeImpl(scheme, null), executor, kind, i + 1)
                        : new MultipleSchemeTimerWorkerImpl(server, (TimeSchemeLoader) plugin(worker, TIME_SCHEME_LOADER_CLASS), executor, kind, i + 1);
            }
            return new TimerWorkerGroupImpl(server, timerWorkers, index);
        } else if (INTERM.equals(type)) {
            List<Element> workers = children(group, INTERM_WORKER);
            IntermittentWorker[] intermWorkers = new IntermittentWorker[workers.size()];
            for (int i = 0; i < intermWorkers.length; i++) {
                Element worker = workers.get(i);
                // START_TIME and END_TIME may each be absent and then pass null; WORKING_INTERVAL
                // is required.
                intermWorkers[i] = new IntermittentWorkerImpl(server, date(worker, START_TIME), date(worker, END_TIME), interval(worker),
                        (TimerExecutor) plugin(child(worker, TIMER_EXECUTOR), TIMER_EXECUTOR_CLASS), i + 1);
            }
            return new IntermittentWorkerGroupImpl(server, intermWorkers, index);
        }
        throw new ProcessingException("Unknown worker group type: " + type);
    }

    static long interval(Element element) {
        // A missing WORKING_INTERVAL makes Long.parseLong(null) throw NumberFormatException.
        return Long.parseLong(value(element, WORKING_INTERVAL));
    }

    static Date date(Element element, String name) throws Exception {
        String text = value(element, name);
        // A new SimpleDateFormat is made on each call and parses with PATTERN; text that does not
        // match throws ParseException.
        return text == null ? null : new SimpleDateFormat(PATTERN).parse(text);
    }

    static Object newInstance(String className) throws Exception {
        // The class needs an accessible no-argument constructor; a missing class name fails here.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Makes the plug-in whose class the value classKey of element names, and hands it each
     * init-param of element through its String setter named after param-name.
     *
     * @return the plug-in, or null when element is null
     */
    static Object plugin(Element element, String classKey) throws Exception {
        if (element == null) {
            return null;
        }
        Object plugin = newInstance(value(element, classKey));
        for (Element param : children(element, INIT_PARAM)) {
            String name = value(param, PARAM_NAME);
            // For param-name "doneFolder" this calls setDoneFolder(String) with the param-value,
            // the setter MoveFileExecutor has; an empty name throws
            // StringIndexOutOfBoundsException and a missing public setter NoSuchMethodException.
            plugin.getClass().getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class)
                    .invoke(plugin, value(param, PARAM_VALUE));
        }
        return plugin;
    }

    static String value(Element element, String name) {
        // An attribute that is present wins over a child of the same name, even when it is empty.
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        Element child = child(element, name);
        // Child text is trimmed, so indentation around the value is dropped; null means neither
        // form is present.
        return child == null ? null : child.getTextContent().trim();
    }

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        // The first matching direct child in file order; later duplicates are ignored.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the direct child elements of that name, in file order; none when parent is null.
     */
    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        // A null parent yields no nodes, which lets callers chain child calls on optional elements
        // without null checks.
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
