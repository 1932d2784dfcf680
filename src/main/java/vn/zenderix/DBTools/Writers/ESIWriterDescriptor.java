/*
 * Holds the settings of one output format and makes its writers. newWriter picks the writer class
 * by type and passes this descriptor, which the writers read for encoding, rootName and
 * singleRootResult. Config params are set by name. The XSLT template is looked up through a
 * resolver on first use and cached until setConfigParam installs another resolver.
 */
package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;

import vn.zenderix.DBTools.ESIException;

/**
 * The configuration of a writer: its type (JSON, XML, CSV or XSLT), content type, encoding and
 * config params; it makes a new writer for each output.
 */
public class ESIWriterDescriptor {
    private static final Logger log = Logger.getLogger(ESIWriterDescriptor.class.getName());
    /**
     * The type must match one of these uppercase strings exactly, so "json" is rejected.
     */
    static final List<String> TYPES = List.of("JSON", "XML", "CSV", "XSLT");

    private final String type;
    String contentType;
    Charset encoding = StandardCharsets.UTF_8;
    String rootName, colName, resultName, template;
    boolean singleRootResult;
    private XSLTTemplateResolver resolver;
    /**
     * volatile lets threads share the cached template; two threads racing on a cold cache may both
     * resolve it, and each stores its result.
     */
    private volatile ESITemplate compiled;

    public ESIWriterDescriptor() {
        this("JSON");
    }

    /** @param type JSON, XML, CSV or XSLT */
    public ESIWriterDescriptor(String type) {
        if (type == null || !TYPES.contains(type))
            throw new IllegalArgumentException("unknown writer type " + type);
        this.type = type;
    }

    public String getDescriptorType() {
        return type;
    }

    /** the contentType attribute, else by type; XSLT: the template's media-type (or its method's), else text/html */
    public String getContentType() {
        if (contentType != null) return contentType;
        switch (type) {
            case "JSON": return "application/json";
            case "XML": return "application/xml";
            case "CSV": return "text/csv";
            default:
                try {
                    Properties p = getTemplate().getTemplates().getOutputProperties(); // explicit ones, with defaults
                    // p.get sees only properties the stylesheet sets, while getProperty also reads
                    // the defaults, so a stylesheet that names only its method gets that method's
                    // default media type.
                    if (p.get(OutputKeys.MEDIA_TYPE) != null || p.get(OutputKeys.METHOD) != null)
                        return p.getProperty(OutputKeys.MEDIA_TYPE);
                } catch (ESIException e) {
                    // A failed template lookup is logged, and the content type falls back to
                    // text/html.
                    log.warning(e.getMessage());
                }
                return "text/html";
        }
    }

    public Charset getEncoding() {
        return encoding;
    }

    /** rootName, colName, resultName (String), singleRootResult (Boolean), templateResolver (XSLTTemplateResolver) */
    public void setConfigParam(String name, Object value) throws ESIException {
        // Any value is reduced to its string; singleRootResult is true only for "true" in any
        // letter case, and null or other text gives false.
        String s = value == null ? null : value.toString();
        switch (name) {
            case "rootName": rootName = s; break;
            case "colName": colName = s; break;
            case "resultName": resultName = s; break;
            case "singleRootResult": singleRootResult = Boolean.parseBoolean(s); break;
            case "templateResolver":
                if (value != null && !(value instanceof XSLTTemplateResolver))
                    throw new ESIException(name, "not an XSLTTemplateResolver");
                resolver = (XSLTTemplateResolver) value;
                // The cached template is dropped so that the next getTemplate resolves through the
                // new resolver.
                compiled = null;
                break;
            default: throw new ESIException(name, "unknown writer config param");
        }
    }

    void setTemplate(String template, XSLTTemplateResolver resolver) {
        this.template = template;
        this.resolver = resolver;
    }

    ESITemplate getTemplate() throws ESIException {
        ESITemplate t = compiled;
        if (t == null) {
            // A missing resolver and a missing template name both end in the same not-found error,
            // keyed by the template name.
            t = resolver == null || template == null ? null : resolver.findTemplate(template);
            if (t == null) throw new ESIException(template, "XSLT template not found");
            compiled = t;
        }
        return t;
    }

    public ESIWriter newWriter(OutputStream out) throws ESIException {
        try {
            switch (type) {
                case "JSON": return new ESIJsonWriter(this, out);
                case "XML": return new ESIXmlWriter(this, out);
                case "CSV": return new ESICsvWriter(this, out);
                // For XSLT the template is resolved here, so a missing template fails when the
                // writer is created rather than while it writes.
                default: return new ESIXsltWriter(this, out, getTemplate());
            }
        } catch (XMLStreamException e) {
            throw new ESIException(type, "cannot create the writer: " + e.getMessage(), e);
        }
    }
}
