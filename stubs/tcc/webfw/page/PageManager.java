package tcc.webfw.page;

import tcc.utils.property.PropertyManager;

/**
 * Plain stand-in for the maker's web framework, which no registry serves: initialize only loads
 * the page loader class that the property PageManager.PageLoader.class names.
 */
public class PageManager {

    public static void initialize() throws Exception {
        Class.forName(PropertyManager.getString("PageManager.PageLoader.class", null));
    }
}
