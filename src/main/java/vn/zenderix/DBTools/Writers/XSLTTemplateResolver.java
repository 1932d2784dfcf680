package vn.zenderix.DBTools.Writers;

import java.io.File;

import vn.zenderix.DBTools.ESIException;

/**
 * Finds XSLT templates by name in its directories and compiles them.
 */
public class XSLTTemplateResolver {
    protected final File[] dirs;

    public XSLTTemplateResolver(File... dirs) {
        this.dirs = dirs;
    }

    /** @return the compiled template, null when no directory holds it */
    public ESITemplate findTemplate(String tmplName) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }
}
