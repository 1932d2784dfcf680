package vn.zenderix.DBTools.RestApi;

import java.io.File;
import java.net.URI;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;

/**
 * Builds the action of an entity method from its element (named after the HTTP method).
 */
public abstract class RESTActionBuilder {
    protected final Element configElement;
    /** the directory of the definition file, for relative paths */
    protected File baseDir;
    /** true when the method changes data (any method but get) */
    protected boolean update;

    protected RESTActionBuilder(Element elm) throws ESIException {
        this.configElement = elm;
        // The compare ignores case, and every other method name, head included, counts as an
        // update.
        this.update = !elm.getNodeName().equalsIgnoreCase("get");
        String uri = elm.getOwnerDocument().getDocumentURI();
        try {
            // A document without a URI leaves baseDir null. A URI that is not a file URI fails the
            // constructor.
            this.baseDir = uri == null ? null : new File(new URI(uri)).getParentFile();
        } catch (Exception e) {
            throw new ESIException("Can not find the directory of " + uri, e);
        }
    }

    public abstract RESTAction build(RESTEntity ownerEntity);

    public abstract void reset();
}
