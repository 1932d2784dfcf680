package vn.zenderix.DBTools.Writers;

import java.io.File;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import vn.zenderix.DBTools.ESIException;

/**
 * Finds XSLT templates by name in its directories and compiles them.
 */
public class XSLTTemplateResolver {
    protected final File[] dirs;

    public XSLTTemplateResolver(File... dirs) {
        this.dirs = dirs;
    }

    /** @return the compiled template of the first directory holding the file tmplName, null when none does */
    public ESITemplate findTemplate(String tmplName) throws ESIException {
        for (File dir : dirs) {
            File f = new File(dir, tmplName);
            if (f.isFile()) {
                try {
                    return new ESITemplate(tmplName, TransformerFactory.newInstance().newTemplates(new StreamSource(f)));
                } catch (TransformerConfigurationException e) {
                    throw new ESIException(tmplName, "XSLT template: " + e.getMessageAndLocation(), e);
                }
            }
        }
        return null;
    }
}
