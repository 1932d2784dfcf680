/*
 * Parses an application XML file with DOM and turns it into an AppMainInstance. It makes one pass
 * over the root's children, grouped by element name, so that statements, templates and writers
 * exist before entities refer to them. The loader is stateful: load sets baseDir and a fresh
 * statement dictionary, which build and the package-visible loadApp*Block methods then read.
 * step() turns each step element into a step object, and its Mode decides which step kinds a block
 * may hold. The rest are small DOM helpers that return null for absent attributes.
 */
package vn.zenderix.JDBCApps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterFactory;
import vn.zenderix.JDBCApps.extensions.CommonFunctionsFactory;
import vn.zenderix.JDBCApps.extensions.json.JsonMethodFactory;
import vn.zenderix.JDBCApps.extensions.string.StringMethodFactory;

/**
 * Reads an application definition file (root element {@code <JDBCApp>}) and builds its AppMainInstance:
 * statements, writers, app-level imports, shared pre-parsing block, global permission and entities whose
 * methods are bound to a RestFunction or to a statement. It also builds the blocks of every RestFunction.
 */
public class AppMainLoader {
    static final Logger log = Logger.getLogger(AppMainLoader.class.getName());

    public static final String ROOT_ELEMENT = "JDBCApp";
    public static final String DEFAULT_WRITER = "rest-data-writer";

    /**
     * Maps each custom method name to a factory that supports it; if two factories claim one name,
     * the later one wins (JSON over string over common), because put overwrites.
     */
    private static final Map<String, AppCustomMethodFactory> METHODS = new HashMap<>();
    static {
        for (AppCustomMethodFactory f : new AppCustomMethodFactory[]{
                new CommonFunctionsFactory(), new StringMethodFactory(), new JsonMethodFactory()})
            for (String m : f.getAllSupportedMethods())
                METHODS.put(m, f);
    }

    /** where a step is built: the block kinds take different steps */
    private enum Mode { RUN, WRITE, ERROR }

    /**
     * The default answers null for every lookup until setPropertyGetter replaces it; it is passed
     * on to function documents and custom method factories.
     */
    private BiFunction<AppCustomMethodFactory.ConfigSpace, String, ESIValue> propertyGetter = (s, k) -> null;
    private boolean resolveServletPath = false;
    /**
     * Both are replaced by each load, and every later build step reads them, so a second load
     * while a first is still building would change them under it.
     */
    private ESIStmtDict dict;
    private File baseDir;

    public void setPropertyGetter(BiFunction<AppCustomMethodFactory.ConfigSpace, String, ESIValue> propertyGetter) {
        this.propertyGetter = propertyGetter;
    }

    public void setResolveServletPath(boolean resolveServletPath) {
        this.resolveServletPath = resolveServletPath;
    }

    public AppMainInstance load(File xml) throws ParserConfigurationException, SAXException, IOException, ESIException {
        Element root = parse(xml);
        // The root name is checked before baseDir and dict are set, so a wrong file leaves the
        // earlier state untouched.
        if (!root.getNodeName().equals(ROOT_ELEMENT))
            throw new ESIException(xml.getName() + ": the root element must be <" + ROOT_ELEMENT + ">, not <" + root.getNodeName() + ">");
        baseDir = xml.getAbsoluteFile().getParentFile();
        dict = new ESIStmtDict();
        try {
            // Runtime failures from DOM calls or builders are wrapped into ESIException with the
            // file name; an ESIException is logged and passed through as is.
            return build(root, xml.getName());
        } catch (RuntimeException e) {
            log.severe("Loading " + xml + " failed: " + e);
            throw new ESIException(xml.getName() + ": " + e, e);
        } catch (ESIException e) {
            log.severe("Loading " + xml + " failed: " + e.getMessage());
            throw e;
        }
    }

    private AppMainInstance build(Element root, String fileName) throws ParserConfigurationException, SAXException, IOException, ESIException {
        // group the children first: statements, templates and writers are loaded before what uses them
        Map<String, List<Element>> parts = new HashMap<>();
        for (Element c : children(root)) {
            switch (c.getNodeName()) {
                case "statements": case "writer": case "entity":
                    break;
                case "name": case "description": case "index-file": case "roles": case "swagger": case "xslt-templates":
                case "attribute": case "header": case "session": case "pre-parsing": case "permission":
                    // A second occurrence of a single-valued element is rejected; statements,
                    // writer and entity elements may repeat.
                    if (parts.containsKey(c.getNodeName()))
                        throw new ESIException("<" + c.getNodeName() + "> is duplicated in <" + ROOT_ELEMENT + ">");
                    break;
                default:
                    throw new ESIException("Unknown element <" + c.getNodeName() + "/> in <" + ROOT_ELEMENT + ">");
            }
            // Lists keep document order, which later fixes the entity order and the order of
            // writers sharing a name.
            parts.computeIfAbsent(c.getNodeName(), k -> new ArrayList<>()).add(c);
        }

        for (Element s : all(parts, "statements"))
            for (Element st : children(s)) {
                try {
                    // Every statement is added before any writer, import, permission or entity is
                    // built, since those look statements up in dict.
                    dict.addStmt(ESIStmt.buildFromXML(st));
                } catch (ESIException e) {
                    // The statement's id labels the error so the failing element can be found in
                    // the file.
                    throw new ESIException(st.getAttribute("id"), "statement <" + st.getNodeName() + " id=\"" + st.getAttribute("id") + "\">: " + e.getMessage(), e);
                }
            }

        Element tmpl = one(parts, "xslt-templates");
        List<File> dirs = new ArrayList<>();
        // The element's text is a list of directories, each resolved against baseDir and required
        // to exist; without the element, templates are looked up in the app file's directory.
        if (tmpl != null)
            for (String d : split(tmpl.getTextContent().trim()))
                dirs.add(file(d, "xslt-templates", true));
        else
            dirs.add(baseDir);
        // One cached resolver, with the optional prefix attribute, is shared by all XSLT writers
        // of the app.
        AppCachedXSLTResolver resolver = new AppCachedXSLTResolver(new ConcurrentHashMap<>(),
                tmpl != null ? attr(tmpl, "prefix") : null, dirs.toArray(new File[0]));

        Map<String, List<ESIWriterDescriptor>> writerMap = new LinkedHashMap<>();
        for (Element w : all(parts, "writer")) {
            String name = attr(w, "name");
            if (name == null)
                throw new ESIException("<writer> must have a name attribute");
            ESIWriterDescriptor desc = ESIWriterFactory.buildWriterDescriptor(baseDir, w);
            // XSLT descriptors also get the app's cached resolver as a config parameter, besides
            // the template the factory already set.
            if ("XSLT".equals(desc.getDescriptorType()))
                desc.setConfigParam("templateResolver", resolver);
            // Several writers may share a name; they are kept as a list in file order.
            writerMap.computeIfAbsent(name, k -> new ArrayList<>()).add(desc);
        }
        // If no writer is named rest-data-writer, a plain JSON descriptor is registered under that
        // name; otherwise the first writer with that name becomes the default.
        ESIWriterDescriptor defaultDescriptor = writerMap.computeIfAbsent(DEFAULT_WRITER,
                k -> List.of(new ESIWriterDescriptor("JSON"))).get(0);

        String v = text(parts, "roles");
        // An empty roles element gives an empty array and an absent one gives null.
        String[] roles = v == null ? null : split(v);
        v = text(parts, "index-file");
        File indexFile = v == null ? null : file(v, "index-file", false);
        v = text(parts, "swagger");
        AppSwagger2File swagger = v == null ? null : new AppSwagger2File(file(v, "swagger", false));

        // Header imports are keyed by lower-case source name, while attribute and session imports
        // keep the name as written.
        Map<String, AppParam> attrMap = imports(one(parts, "attribute"), false);
        Map<String, AppParam> headerMap = imports(one(parts, "header"), true);
        Map<String, AppParam> sessionMap = imports(one(parts, "session"), false);
        Element e = one(parts, "pre-parsing");
        AppBlockPreparse preParsing = null;
        if (e != null)
            try {
                // Errors from the block get a suffix naming the app-level pre-parsing element and
                // keep the original error name.
                preParsing = loadAppPreExecBlock(e);
            } catch (ESIException x) {
                throw new ESIException(x.getName(), x.getMessage() + " (in <pre-parsing> of the app)", x);
            }
        e = one(parts, "permission");
        AppPermissionBlock permission = e == null ? null : permission(e);

        Map<String, RESTEntity> entityMap = new LinkedHashMap<>();
        // The root level has an empty parent path, so a top entity named orders gets the path
        // /orders.
        for (Element en : all(parts, "entity"))
            addEntity(entityMap, en, "");

        String name = text(parts, "name");
        // The count covers only top-level entities; sub-entities live in their parents' maps.
        log.info("Application " + (name == null ? fileName : name) + " loaded: " + entityMap.size()
                + " entities, " + dict.getStmtMap().size() + " statements");
        return new AppMainInstance(name, text(parts, "description"), entityMap, writerMap, defaultDescriptor,
                roles, indexFile, resolveServletPath, attrMap, headerMap, sessionMap, preParsing, permission, swagger);
    }

    ESIStmtDict getDict() {
        return dict;
    }

    /** The writer a RestFunction starts with; none: the function's own or the one found by name is used. */
    ESIWriterDescriptor getDefaultWriter() {
        return null;
    }

    AppBlockPreparse loadAppPreExecBlock(Element elm) throws ESIException {
        // Pre-parsing and execution blocks use Mode.RUN, where writing steps are refused.
        return new AppBlockPreparse(runSteps(elm));
    }

    AppBlockMain loadAppExecBlock(Element elm) throws ESIException {
        // transaction and savepoint are true only for the exact values true or yes.
        return new AppBlockMain(runSteps(elm), bool(elm, "transaction"), bool(elm, "savepoint"));
    }

    AppBlockWrite loadAppPostExecBlock(Element elm) throws ESIException {
        // rootOutput stays null when the attribute is absent.
        return new AppBlockWrite(writeSteps(elm, Mode.WRITE), attr(elm, "rootOutput"));
    }

    AppBlockError loadAppErrorBlock(Element elm) throws ESIException {
        // Error blocks use Mode.ERROR, which refuses sql, query, bulk and http steps.
        return new AppBlockError(writeSteps(elm, Mode.ERROR));
    }

    // ---------------------------------------------------------------- app level

    private static Element parse(File f) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references stay as nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
        Document doc = factory.newDocumentBuilder().parse(f);
        return doc.getDocumentElement();
    }

    private File file(String path, String elm, boolean dir) throws ESIException {
        File f = new File(path);
        // Relative paths are taken from the app file's directory, not from the working directory.
        if (!f.isAbsolute())
            f = new File(baseDir, path);
        // dir selects a directory check (template dirs) or a regular-file check (index, swagger
        // and function files).
        if (dir ? !f.isDirectory() : !f.isFile())
            throw new ESIException("<" + elm + ">: " + (dir ? "directory " : "file ") + f + " is not found");
        return f;
    }

    private Map<String, AppParam> imports(Element elm, boolean header) throws ESIException {
        Map<String, AppParam> map = new HashMap<>();
        if (elm != null)
            for (Element c : children(elm)) {
                try {
                    AppParam p = AppParam.newInstance(c, dict, header);
                    // A later import with the same key replaces an earlier one.
                    map.put(header ? p.getSourceName().toLowerCase() : p.getSourceName(), p);
                } catch (ESIException e) {
                    throw new ESIException(e.getName(), "<" + elm.getNodeName() + "> of the app: " + e.getMessage(), e);
                }
            }
        return map;
    }

    private AppPermissionBlock permission(Element elm) throws ESIException {
        List<AppPermissionEntry> list = new ArrayList<>();
        for (Element c : children(elm)) {
            // Each child must be allow or deny and needs a param attribute plus a check or
            // condition child.
            boolean deny = c.getNodeName().equals("deny");
            if (!deny && !c.getNodeName().equals("allow"))
                throw new ESIException("Unknown element <" + c.getNodeName() + "/> in <permission>, expected <allow> or <deny>");
            String param = attr(c, "param");
            ESIRule rule = rule(c);
            if (param == null || rule == null)
                throw new ESIException("<permission>/<" + c.getNodeName() + "> needs a param attribute and a <check> child");
            // Statement-based rules get the dictionary now, which works because build loaded all
            // statements first.
            if (rule.isDBRequired())
                rule.initStmtDict(dict);
            list.add(new AppPermissionEntry(rule, param, deny));
        }
        return new AppPermissionBlock(list);
    }

    private void addEntity(Map<String, RESTEntity> map, Element elm, String parentDN) throws ESIException, ParserConfigurationException, SAXException, IOException {
        String name = attr(elm, "name");
        if (name == null)
            throw new ESIException("<entity> must have a name attribute (under \"" + parentDN + "/\")");
        // Paths chain, so an entity items under /orders gets /orders/items; duplicate names are
        // checked only among siblings in the same map.
        String dn = parentDN + "/" + name;
        if (map.containsKey(name))
            throw new ESIException("<entity name=\"" + name + "\"> is duplicated at " + dn);
        RESTEntity entity = new RESTEntity(name, dn, attr(elm, "document"), list(elm, "key"));
        // The entity is registered before its children are read; child entities then go into its
        // own sub-entity map.
        map.put(name, entity);
        for (Element c : children(elm)) {
            String m = c.getNodeName();
            switch (m) {
                case "entity":
                    addEntity(entity.getSubEntity(), c, dn);
                    break;
                case "get": case "post": case "put": case "delete":
                    // Each of get, post, put and delete may be bound at most once per entity.
                    if (entity.getMethodActionMap().containsKey(m))
                        throw new ESIException("<" + m + "> is duplicated in entity " + dn);
                    try {
                        entity.getMethodActionMap().put(m, action(c, entity));
                    } catch (ESIException e) {
                        // The error keeps its name and is prefixed with the entity path and
                        // method.
                        throw new ESIException(e.getName(), "entity " + dn + " <" + m + ">: " + e.getMessage(), e);
                    }
                    break;
                default:
                    throw new ESIException("Unknown element <" + m + "/> in entity " + dn);
            }
        }
    }

    private RESTAction action(Element m, RESTEntity entity) throws ESIException, ParserConfigurationException, SAXException, IOException {
        if (m.hasAttribute("stmt")) {
            // The result is ignored; the call makes an unknown stmt id fail here with the
            // element's name.
            stmt(m); // a clear error for an unknown statement
            AppRESTStmtActionBuilder b = new AppRESTStmtActionBuilder(m);
            b.setStmtDict(dict);
            return b.build(entity);
        }
        String fileName = attr(m, "file");
        // With a file attribute, the function definition is parsed from that file, relative to
        // baseDir; otherwise the method element itself holds it.
        Element root = fileName == null ? m : parse(file(fileName, m.getNodeName(), false));
        AppFunctionBuilder b = new AppFunctionBuilder(m, this, fileName);
        b.loadDocument(root, propertyGetter);
        if (b.name == null)
            b.name = entity.getName() + "." + m.getNodeName();
        return b.build(entity);
    }

    // ---------------------------------------------------------------- steps

    /** pre-parsing, execution and their blocks: step() gives only AppExecWoWritingStep in Mode.RUN */
    private AppExecWoWritingStep[] runSteps(Element elm) throws ESIException {
        // toArray into the narrower array type relies on step() returning only
        // AppExecWoWritingStep in RUN mode; any other step object would raise ArrayStoreException.
        return steps(elm, Mode.RUN).toArray(new AppExecWoWritingStep[0]);
    }

    /** exec-write, exception-write and their trees: step() gives only AppExecWritingStep in the other modes */
    private AppExecWritingStep[] writeSteps(Element elm, Mode mode) throws ESIException {
        return steps(elm, mode).toArray(new AppExecWritingStep[0]);
    }

    private List<AppExecStepBase> steps(Element elm, Mode mode) throws ESIException {
        List<AppExecStepBase> list = new ArrayList<>();
        // Check and condition children are skipped here because rule() reads them as the element's
        // own condition.
        for (Element c : content(elm))
            list.add(step(c, mode));
        return list;
    }

    private static List<Element> content(Element elm) {
        List<Element> list = children(elm);
        // removeIf works on the fresh list from children(), not on the DOM.
        list.removeIf(c -> c.getNodeName().equals("check") || c.getNodeName().equals("condition"));
        return list;
    }

    private AppExecStepBase step(Element e, Mode mode) throws ESIException {
        String n = e.getNodeName();
        // if is preferred, and conditionVar is read only when if is absent.
        String condVar = attr(e, "if", "conditionVar");
        ESIRule cond = rule(e);
        // The variable and the rule come as a pair; either one without the other is an error.
        if ((condVar == null) != (cond == null))
            throw new ESIException("<" + n + ">: a step condition needs both the if attribute and a <check> child");
        // Rules that need the database are refused as step conditions.
        if (cond != null && cond.isDBRequired())
            throw new ESIException("<" + n + ">: a step condition can not be a statement rule");
        String ifFlag = attr(e, "ifFlag");
        String notFlag = attr(e, "notFlag");
        String ra = attr(e, "returnAs");
        // A step writes when returnAs is resultSet or starts with write, such as writeValue; such
        // steps are refused in RUN mode.
        boolean writing = ra != null && (ra.startsWith("write") || ra.equals("resultSet"));
        if (writing && mode == Mode.RUN)
            throw new ESIException("<" + n + " returnAs=\"" + ra + "\">: writing is only allowed in exec-write blocks");
        // custom steps return a value by default; all other steps return nothing.
        ExecutionResultType returnAs = returnAs(n, ra, n.equals("custom") ? ExecutionResultType.RETURN_VALUE : ExecutionResultType.RETURN_NONE);
        String[] valueName = list(e, "valueName");
        String[] toName = list(e, "toName");
        String toSetName = attr(e, "toSetName");
        switch (n) {
            case "nop": case "break": case "return": case "final": case "throw": case "flag-on": case "flag-off": {
                String message = attr(e, "message");
                // For flag-on and flag-off, the required name attribute takes the place of
                // message; a throw without a message attribute takes its trimmed element text.
                if (n.startsWith("flag")) {
                    message = attr(e, "name");
                    if (message == null)
                        throw new ESIException("<" + n + "> must have a name attribute (the flag)");
                } else if (message == null && n.equals("throw") && !e.getTextContent().trim().isEmpty())
                    message = e.getTextContent().trim();
                // noneFlag takes precedence: when present, the step gets true and that list;
                // otherwise it gets false and the anyFlag list, which may be null.
                String[] none = list(e, "noneFlag");
                return new AppExecStepZeroOps(execType(n), condVar, cond, ExecutionResultType.RETURN_NONE, ifFlag, notFlag,
                        integer(e, "status", 0), attr(e, "code"), message, none != null, none != null ? none : list(e, "anyFlag"));
            }
            case "set": case "unset": case "clone": case "cast":
                // Mangle steps accept only value children; asType or as-type is optional and is
                // checked when present.
                return new AppExecStepMangle(execType(n), condVar, cond, returnAs, ifFlag, notFlag, valueName, toName,
                        values(e, true), type(e, n, null, "asType", "as-type"), attr(e, "format"));
            case "output": case "write":
                // In RUN blocks, break falls through to the not-allowed error at the end of the
                // method.
                if (mode == Mode.RUN)
                    break;
                return new AppExecStepOutput(execType(n), condVar, cond, returnAs, ifFlag, notFlag, valueName, toSetName, toName,
                        values(e, false));
            case "block": case "tree":
                // A nested block keeps the parent's kind: in RUN it is a plain block of run steps,
                // otherwise a named tree of write steps in the same mode.
                if (mode == Mode.RUN)
                    return new AppExecStepBlock(condVar, cond, ifFlag, notFlag, runSteps(e));
                return new AppExecStepTreeWrite(condVar, cond, ifFlag, notFlag, attr(e, "name"), writeSteps(e, mode));
            case "sql":
                if (mode == Mode.ERROR)
                    break;
                // sql steps never write result sets; query steps do that.
                if (returnAs == ExecutionResultType.RETURN_RESULTSET)
                    throw new ESIException("<sql returnAs=\"resultSet\">: use <query> to write a result set");
                // keyColumn defaults to 1 when absent.
                return new AppExecStepSQL(condVar, cond, returnAs, writing, ifFlag, notFlag, stmt(e), ints(e, "columns"),
                        valueName, toSetName, toName, integer(e, "keyColumn", 1));
            case "query": {
                // query is allowed only in exec-write blocks.
                if (mode != Mode.WRITE)
                    break;
                ESIStmt sql = stmt(e);
                if (!sql.isQuery())
                    throw new ESIException("<query stmt=\"" + sql.getStmtID() + "\">: not a query statement");
                List<ESIResultSetColumn> cols = new ArrayList<>();
                List<ESIValueOutput> outs = new ArrayList<>();
                // Apart from the step condition, children must be column or output.
                for (Element c : content(e)) {
                    if (c.getNodeName().equals("column"))
                        cols.add(new ESIResultSetColumn(attr(c, "name"), attr(c, "as"), attr(c, "format")));
                    else if (c.getNodeName().equals("output"))
                        outs.add(new ESIValueOutput(type(c, n, "string", "type"), attr(c, "format")));
                    else
                        throw new ESIException("Unknown element <" + c.getNodeName() + "/> in <query>");
                }
                // Empty column or output lists are passed as null rather than as empty arrays.
                return new AppExecStepSQLQuery(condVar, cond, ExecutionResultType.RETURN_RESULTSET, ifFlag, notFlag, sql, toSetName,
                        cols.isEmpty() ? null : cols.toArray(new ESIResultSetColumn[0]),
                        outs.isEmpty() ? null : outs.toArray(new ESIValueOutput[0]),
                        bool(e, "pagingInfo"), attr(e, "pagingOffset"), attr(e, "pagingPage"), attr(e, "pagingLimit"));
            }
            case "bulk": {
                // bulk is allowed only in RUN blocks.
                if (mode != Mode.RUN)
                    break;
                String loadFrom = attr(e, "loadFrom");
                if (loadFrom == null)
                    throw new ESIException("<bulk> must have a loadFrom attribute (the variable holding the data)");
                try {
                    // format defaults to sameContentType, jsonPaths/jsonPath and xpaths/xpath are
                    // alternative spellings, and parameters defaults to an empty array; an
                    // IllegalArgumentException from the step becomes an ESIException.
                    return new AppExecStepSQLBulk(ExecutionType.EXEC_SQL, condVar, cond, returnAs, ifFlag, notFlag, stmt(e),
                            loadFrom, orElse(attr(e, "format"), "sameContentType"), attr(e, "jsonKey"), list(e, "jsonPaths", "jsonPath"),
                            attr(e, "xmlDataTag"), list(e, "xpaths", "xpath"), ints(e, "columns"),
                            orEmpty(list(e, "parameters")), valueName, toSetName, toName);
                } catch (IllegalArgumentException x) {
                    throw new ESIException("<bulk>: " + x.getMessage());
                }
            }
            case "http-status": case "http-header": case "http-session": case "http-redirect": case "http-unauthorized": {
                if (mode != Mode.RUN)
                    break;
                ExecutionType t = execType(n);
                // Redirects default to status 303, other http steps to 0, which http-status then
                // rejects.
                int status = integer(e, "status", t == ExecutionType.EXEC_HTTP_REDIRECT ? 303 : 0);
                String location = attr(e, "location");
                if (t == ExecutionType.EXEC_HTTP_STATUS && status <= 0)
                    throw new ESIException("<http-status> must have a status attribute");
                if (t == ExecutionType.EXEC_HTTP_REDIRECT && location == null)
                    throw new ESIException("<http-redirect> must have a location attribute");
                if ((t == ExecutionType.EXEC_HTTP_HEADER || t == ExecutionType.EXEC_HTTP_SESSION) && valueName == null)
                    throw new ESIException("<" + n + "> must have a valueName attribute");
                // scheme defaults to Basic and realm to an empty string.
                return new AppExecStepHttp(t, condVar, cond, returnAs, ifFlag, notFlag, status, location,
                        orEmpty(valueName), orEmpty(toName),
                        orElse(attr(e, "scheme"), "Basic"), orElse(attr(e, "realm"), ""), list(e, "params"));
            }
            case "custom": {
                String method = attr(e, "method");
                // A missing method attribute and an unregistered name give the same error.
                AppCustomMethodFactory f = method == null ? null : METHODS.get(method);
                if (f == null)
                    throw new ESIException("<custom>: unknown method \"" + method + "\"");
                valueName = orEmpty(valueName);
                toName = orEmpty(toName);
                // Every attribute of the element, including the ones the loader reads itself, is
                // exposed to the factory through keys::get.
                Map<String, String> keys = new HashMap<>();
                NamedNodeMap a = e.getAttributes();
                for (int i = 0; i < a.getLength(); i++)
                    keys.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
                AppCustomMethod m;
                try {
                    // Runtime failures from the factory become an ESIException naming the method.
                    m = f.newInstance(method, false, valueName, toName, toSetName, attr(e, "format"), keys::get, propertyGetter);
                } catch (RuntimeException x) {
                    throw new ESIException("<custom method=\"" + method + "\">: " + x.getMessage(), x);
                }
                return new AppExecCustomMethod(m, method, condVar, cond, returnAs, writing, ifFlag, notFlag, toSetName, valueName, toName);
            }
            default:
                throw new ESIException("Unknown step element <" + n + "/>");
        }
        // Reached only through a break in the switch: the step kind exists but is not allowed in
        // this block's mode.
        throw new ESIException("<" + n + "> is not allowed in <" + e.getParentNode().getNodeName() + ">");
    }

    /** nop → EXEC_NOP, flag-on → EXEC_FLAG_ON, http-status → EXEC_HTTP_STATUS, ... */
    private static ExecutionType execType(String step) {
        // Built from the step name, so http-redirect becomes EXEC_HTTP_REDIRECT; valueOf throws
        // IllegalArgumentException for a name without a matching constant.
        return ExecutionType.valueOf("EXEC_" + step.toUpperCase().replace('-', '_'));
    }

    /** @return the typed values of the step's children (only <value> ones when onlyValue), null when none */
    private static ESIValue[] values(Element e, boolean onlyValue) throws ESIException {
        List<ESIValue> vals = new ArrayList<>();
        for (Element v : content(e)) {
            if (onlyValue && !v.getNodeName().equals("value"))
                throw new ESIException("Unknown element <" + v.getNodeName() + "/> in <" + e.getNodeName() + ">");
            // Each child's type defaults to string, and its whole, untrimmed text content is the
            // value.
            vals.add(ESIValue.buildValue(type(v, e.getNodeName(), "string", "type"), v.getTextContent()));
        }
        // No value children gives null, not an empty array.
        return vals.isEmpty() ? null : vals.toArray(new ESIValue[0]);
    }

    private static ExecutionResultType returnAs(String step, String ra, ExecutionResultType def) throws ESIException {
        if (ra == null)
            return def;
        // The write prefix is stripped and the next letter lowered, so writeKeyValue becomes
        // keyValue; a bare write stays write and is rejected below.
        String v = ra.startsWith("write") && ra.length() > 5 ? Character.toLowerCase(ra.charAt(5)) + ra.substring(6) : ra;
        switch (v) {
            case "none": return ExecutionResultType.RETURN_NONE;
            case "id": return ExecutionResultType.RETURN_ID;
            case "value": return ExecutionResultType.RETURN_VALUE;
            case "valueSet": return ExecutionResultType.RETURN_VALUESET;
            case "keyValue": return ExecutionResultType.RETURN_KEYVALUE;
            case "column": return ExecutionResultType.RETURN_COLUMN;
            case "resultSet": return ExecutionResultType.RETURN_RESULTSET;
            default: throw new ESIException("<" + step + ">: bad returnAs \"" + ra + "\"");
        }
    }

    private ESIStmt stmt(Element e) throws ESIException {
        String id = attr(e, "stmt");
        // A missing stmt attribute and an unknown id both end in the unknown-statement error.
        ESIStmt s = id == null ? null : dict.getStmt(id);
        if (s == null)
            throw new ESIException(id, "<" + e.getNodeName() + ">: unknown statement \"" + id + "\"");
        return s;
    }

    private static ESIRule rule(Element e) throws ESIException {
        for (Element c : children(e))
            if (c.getNodeName().equals("check") || c.getNodeName().equals("condition")) {
                ESIRule r = ESIRule.buildRuleFromXML(c);
                // A rule that cannot be built is reported instead of being treated as no
                // condition.
                if (r == null)
                    throw new ESIException("<" + e.getNodeName() + ">: can not build the rule of <" + c.getNodeName() + ">");
                return r;
            }
        return null;
    }

    // ---------------------------------------------------------------- small DOM helpers

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        // Only element nodes count; text, whitespace and XML comments are skipped.
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) c);
        return list;
    }

    private static Element one(Map<String, List<Element>> parts, String name) {
        List<Element> l = parts.get(name);
        // Single-valued parts are unique by the check in build, so the first is the only one.
        return l == null ? null : l.get(0);
    }

    /** @return the trimmed text of the app-level element, null when absent */
    private static String text(Map<String, List<Element>> parts, String name) {
        Element e = one(parts, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static List<Element> all(Map<String, List<Element>> parts, String name) {
        // Absent names yield an empty list, so callers loop without a null check.
        return parts.getOrDefault(name, new ArrayList<>());
    }

    /** @return the first present attribute of the names, null when none */
    private static String attr(Element e, String... names) {
        // The first present name wins, in argument order.
        for (String n : names)
            if (e.hasAttribute(n))
                return e.getAttribute(n);
        return null;
    }

    private static String orElse(String v, String def) {
        return v == null ? def : v;
    }

    private static String[] orEmpty(String[] v) {
        return v == null ? AppFunction.EMPTY_ARRAY : v;
    }

    private static String[] split(String v) {
        // An empty string gives the shared empty array instead of being split.
        return v.isEmpty() ? AppFunction.EMPTY_ARRAY : AppFunction.LIST_SPLITTER.split(v);
    }

    private static String[] list(Element e, String... names) {
        String v = attr(e, names);
        // The value is trimmed first, so an attribute of only spaces gives an empty array; the
        // result is null only when the attribute is absent.
        return v == null ? null : split(v.trim());
    }

    private static boolean bool(Element e, String name) {
        String v = attr(e, name);
        // The match is exact and case-sensitive, so TRUE or 1 read as false.
        return v != null && (v.equals("true") || v.equals("yes"));
    }

    private static int integer(Element e, String name, int def) throws ESIException {
        String v = attr(e, name);
        try {
            // An absent attribute gives def; the text is trimmed before parsing, so status=" 404 "
            // reads as 404.
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException x) {
            throw new ESIException("<" + e.getNodeName() + ">: bad number " + name + "=\"" + v + "\"");
        }
    }

    private static int[] ints(Element e, String name) throws ESIException {
        String[] l = list(e, name);
        if (l == null)
            return null;
        int[] r = new int[l.length];
        try {
            for (int i = 0; i < l.length; i++)
                r[i] = Integer.parseInt(l[i]);
        } catch (NumberFormatException x) {
            // One non-numeric item fails the whole list, and the message quotes the full attribute
            // text.
            throw new ESIException("<" + e.getNodeName() + ">: bad number list " + name + "=\"" + attr(e, name) + "\"");
        }
        return r;
    }

    /** @return the first present type attribute of the names, else def; checked */
    private static String type(Element e, String step, String def, String... names) throws ESIException {
        String t = orElse(attr(e, names), def);
        // A null def lets an absent type pass as null; a present type must be known to
        // ESIBaseType.
        if (t != null && ESIBaseType.getType(t) == null)
            throw new ESIException("<" + step + ">: bad type " + names[0] + "=\"" + t + "\"");
        return t;
    }
}
