/*
 * Turns one writer element of an application file into an ESIWriterDescriptor. It checks the type,
 * copies the encoding, content type and four naming attributes onto the descriptor, and for XSLT
 * attaches the template through a resolver over the base directory. Each problem becomes an
 * ESIException labelled with the writer's name attribute.
 */
package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.nio.charset.Charset;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;

/**
 * Builds writer descriptors from writer elements:
 * &lt;writer type="JSON|XML|CSV|XSLT" encoding contentType rootName singleRootResult colName resultName template/&gt;
 * (see the writers format notes).
 */
public final class ESIWriterFactory {
    private ESIWriterFactory() {
    }

    /** @param baseDir the directory that relative template paths are resolved against */
    public static ESIWriterDescriptor buildWriterDescriptor(File baseDir, Element writerElm) throws ESIException {
        // The name only labels errors; getAttribute gives an empty string when the attribute is
        // absent.
        String name = writerElm.getAttribute("name");
        // Type is case-insensitive, so type=" xml " becomes XML; an absent or blank type falls
        // back to JSON.
        String type = writerElm.getAttribute("type").trim().toUpperCase();
        if (type.isEmpty()) type = "JSON";
        if (!ESIWriterDescriptor.TYPES.contains(type))
            throw new ESIException(name, "unknown writer type \"" + type + "\"");
        ESIWriterDescriptor desc = new ESIWriterDescriptor(type);
        if (writerElm.hasAttribute("encoding")) {
            try {
                // Charset.forName throws IllegalArgumentException subclasses for illegal and for
                // unsupported names; both are reported as an unknown encoding.
                desc.encoding = Charset.forName(writerElm.getAttribute("encoding"));
            } catch (IllegalArgumentException e) {
                throw new ESIException(name, "unknown encoding " + writerElm.getAttribute("encoding"));
            }
        }
        if (writerElm.hasAttribute("contentType")) desc.contentType = writerElm.getAttribute("contentType");
        // The four attributes are copied as raw strings and only when present, so missing ones are
        // never set on the descriptor.
        for (String p : new String[]{"rootName", "colName", "resultName", "singleRootResult"}) {
            if (writerElm.hasAttribute(p)) desc.setConfigParam(p, writerElm.getAttribute(p));
        }
        if (type.equals("XSLT")) {
            String tmpl = writerElm.getAttribute("template");
            // The template attribute is required only for XSLT; the other types ignore it.
            if (tmpl.isEmpty()) throw new ESIException(name, "an XSLT writer needs a template");
            desc.setTemplate(tmpl, new XSLTTemplateResolver(baseDir));
        }
        return desc;
    }
}
