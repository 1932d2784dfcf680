/*
 * Caches XSLT templates in a shared map, keyed by prefix plus template name, and falls back to the
 * parent resolver's directory search on a miss, storing the result so later lookups skip the
 * search.
 */
package vn.zenderix.JDBCApps;

import java.io.File;
import java.util.Map;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESITemplate;
import vn.zenderix.DBTools.Writers.XSLTTemplateResolver;

public class AppCachedXSLTResolver extends XSLTTemplateResolver {

    private final Map<String, ESITemplate> cacheTmpl;
    private final String prefix;

    AppCachedXSLTResolver(Map<String, ESITemplate> cacheTmpl, String prefix, File... dirs) {
        super(dirs);
        // A null prefix becomes a fixed default, so keys never begin with the text "null".
        if (prefix == null) {
            this.prefix = "AppCachedXSLTResolver.";
        } else {
            this.prefix = prefix;
        }
        this.cacheTmpl = cacheTmpl;
    }

    @Override
    public ESITemplate findTemplate(String tmplName) throws ESIException {
        String k = prefix + tmplName;
        if (cacheTmpl.containsKey(k)) {
            return cacheTmpl.get(k);
        } else {
            // The lock and second check mean two threads that both miss the same name here load it
            // once; the first stores it and the second reads the stored value.
            synchronized (cacheTmpl) {
                if (!cacheTmpl.containsKey(k)) {
                    ESITemplate tmpl = super.findTemplate(tmplName);
                    cacheTmpl.put(k, tmpl);
                    return tmpl;
                } else {
                    return cacheTmpl.get(k);
                }
            }
        }
    }
}
