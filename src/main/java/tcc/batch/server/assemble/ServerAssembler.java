package tcc.batch.server.assemble;

import static tcc.batch.server.assemble.StandardNames.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tcc.batch.server.CommandExecutor;
import tcc.batch.server.ProcessingException;
import tcc.batch.server.impl.ClientCommandImpl;
import tcc.batch.server.impl.StandardCommonServer;

/**
 * Starts a batch server from its XML configuration, whose element names are in
 * {@link StandardNames}. A value is read from the attribute of that name, or else from the child
 * element of that name.
 */
public class ServerAssembler {

    public static void main(String[] args) throws Exception {
        StandardCommonServer server = assemble(new File(args[0]));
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
        StandardCommonServer server = new StandardCommonServer(value(root, NAME), value(root, VERSION),
                Integer.parseInt(value(root, PORT)), value(root, DESCRIPTION));
        for (Element property : children(child(root, PROPERTIES), PROPERTY)) {
            server.addProperty(value(property, NAME), value(property, VALUE));
        }
        server.managePropertie();
        Element log = child(root, LOG_SERVICE);
        if (log != null) {
            server.setLogService(new File(value(log, LOG_FILE_PATH), value(log, LOG_FILE_NAME)).getPath(), value(log, LOG_MODE));
        }
        for (Element command : children(child(root, CLIENT_COMMANDS), CLIENT_COMMAND)) {
            server.addClientCommand(new ClientCommandImpl(value(command, NAME), value(command, DESCRIPTION),
                    (CommandExecutor) newInstance(value(command, COMMAND_EXECUTOR))));
        }
        return server;
    }

    static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    static String value(Element element, String name) {
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        Element child = child(element, name);
        return child == null ? null : child.getTextContent().trim();
    }

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the direct child elements of that name, in file order; none when parent is null.
     */
    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
