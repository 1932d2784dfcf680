/*
 * Pairs a name with a compiled JAXP Templates object, which the JAXP contract lets several threads
 * use at once to create transformers.
 */
package vn.zenderix.DBTools.Writers;

import javax.xml.transform.Templates;

/**
 * A compiled XSLT template, shared by threads.
 */
public class ESITemplate {
    private final String name;
    private final Templates templates;

    public ESITemplate(String name, Templates templates) {
        this.name = name;
        this.templates = templates;
    }

    public String getName() {
        return name;
    }

    public Templates getTemplates() {
        return templates;
    }
}
