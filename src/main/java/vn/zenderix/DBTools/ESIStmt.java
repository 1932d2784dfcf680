/*
 * Turns a statement definition element into an immutable description that the executors read. Text
 * and CDATA children are joined into the SQL, and param children become typed Params.
 * parseNamedParams then rewrites each :name to '?' and records the Param at that position, so a
 * name used twice is bound at two positions from one value. The kind comes from the type attribute
 * or is guessed from the first word of the text, and only call statements may declare OUT params.
 * sqlType maps type names to java.sql.Types for NULLs, arrays and OUT registration.
 */
package vn.zenderix.DBTools;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One SQL statement of the application definition: its id, description, SQL text with named,
 * typed parameters, its kind and its result type. Immutable, shared by all requests.
 * The XML form is described in the README (SQLStmt).
 */
public class ESIStmt {

    /** what an update statement gives: its count of rows, or the generated key of each row */
    public enum RESULT_TYPE {
        /**
         * UPDATE_COUNT is chosen when the result attribute is empty or "count"; GENERATED_ID only
         * for "generated-id".
         */
        UPDATE_COUNT, GENERATED_ID
    }

    /**
     * Set from the type attribute through valueOf on its upper-cased text, so "query" or "Batch"
     * are accepted; BATCH also answers true to isUpdate.
     */
    private enum KIND {
        QUERY, UPDATE, CALL, BATCH
    }

    /** A named parameter of the statement and its parser. */
    public static class Param {
        private final String name;
        private final ESIValueParse parser;
        /**
         * Mode "in" gives in only, "out" gives out only, and "inout" gives both; bind skips
         * positions that are not in.
         */
        private final boolean in;
        private final boolean out;

        public Param(String name, ESIValueParse parser) {
            // A param built here is plain IN, never registered as OUT.
            this(name, parser, true, false);
        }

        Param(String name, ESIValueParse parser, boolean in, boolean out) {
            this.name = name;
            this.parser = parser;
            this.in = in;
            this.out = out;
        }

        public String getName() {
            return name;
        }

        public ESIValueParse getParser() {
            return parser;
        }

        boolean isIn() {
            return in;
        }

        boolean isOut() {
            return out;
        }

        /** the java.sql.Types type of the param's type */
        int getSQLType() {
            // Any array maps to ARRAY whatever its element type; setValue derives the element type
            // name separately.
            return parser.isArray() ? Types.ARRAY : sqlType(parser.getType());
        }
    }

    private final String id;
    private final String description;
    private final KIND kind;
    private final boolean paging;
    private final RESULT_TYPE resultType;
    private final String sql; // JDBC text, each named parameter replaced by '?'
    private final Param[] positions; // the param bound at each '?', 0-based
    /**
     * Keyed by name in declaration order, so getParamNames lists params as declared. A declared
     * param that never appears in the text stays here but has no position and is never bound.
     */
    private final Map<String, Param> params;

    private ESIStmt(String id, String description, KIND kind, boolean paging, RESULT_TYPE resultType,
            String sql, Param[] positions, Map<String, Param> params) {
        this.id = id;
        this.description = description;
        this.kind = kind;
        this.paging = paging;
        this.resultType = resultType;
        this.sql = sql;
        this.positions = positions;
        this.params = params;
    }

    /** builds a statement from its definition element */
    public static ESIStmt buildFromXML(Element elm) throws ESIException {
        String id = elm.getAttribute("id");
        if (id.isEmpty())
            throw new ESIException("SQL statement without id");
        StringBuilder text = new StringBuilder();
        Map<String, Param> params = new LinkedHashMap<>();
        // Children are read in document order, and only text and CDATA add to the SQL. Comment and
        // processing-instruction nodes are ignored, and a param element between two text pieces
        // adds nothing to the text.
        for (Node n = elm.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            } else if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element p = (Element) n;
                String name = p.getAttribute("name");
                // Any child element other than a named param fails the whole statement.
                if (!"param".equals(p.getNodeName()) || name.isEmpty())
                    throw new ESIException(id, "expecting <param name=\"...\">, not <" + p.getNodeName() + ">");
                // A missing mode means in; the check that follows is case-sensitive, so "IN" is
                // rejected.
                String mode = p.hasAttribute("mode") ? p.getAttribute("mode") : "in";
                if (!mode.matches("in|out|inout"))
                    throw new ESIException(id, "param " + name + ": mode must be in, out or inout");
                Param param = new Param(name, new ESIValueParse(p), !"out".equals(mode), !"in".equals(mode));
                // put returns the earlier entry, so a second param with the same name is caught
                // here.
                if (params.put(name, param) != null)
                    throw new ESIException(id, "param " + name + " is declared twice");
            }
        }
        // One trailing semicolon is dropped, e.g. "select 1 ;" becomes "select 1"; an empty text
        // after that is an error.
        String src = text.toString().trim();
        if (src.endsWith(";"))
            src = src.substring(0, src.length() - 1).trim();
        if (src.isEmpty())
            throw new ESIException(id, "SQL statement without SQL text");

        String type = elm.getAttribute("type");
        KIND kind;
        if (type.isEmpty()) {
            // The guess uses the lower-cased text: "{" or "call" gives CALL, "select" or "with"
            // gives QUERY, and anything else gives UPDATE. BATCH is only reached through an
            // explicit type.
            String head = src.toLowerCase(Locale.ROOT);
            kind = head.startsWith("{") || head.startsWith("call") ? KIND.CALL
                    : head.startsWith("select") || head.startsWith("with") ? KIND.QUERY : KIND.UPDATE;
        } else {
            try {
                kind = KIND.valueOf(type.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new ESIException(id, "type must be query, update, call or batch, not " + type);
            }
        }
        String result = elm.getAttribute("result");
        RESULT_TYPE resultType;
        if (result.isEmpty() || "count".equals(result))
            resultType = RESULT_TYPE.UPDATE_COUNT;
        else if ("generated-id".equals(result))
            resultType = RESULT_TYPE.GENERATED_ID;
        else
            throw new ESIException(id, "result must be count or generated-id, not " + result);

        // Checked before the text is parsed, so an OUT param in a query or update fails even if
        // the text never uses it.
        for (Param p : params.values())
            if (p.isOut() && kind != KIND.CALL)
                throw new ESIException(id, "param " + p.getName() + ": OUT params are for call statements only");
        List<Param> positions = new ArrayList<>();
        // Fills positions in text order and fails on a :name with no param element.
        String sql = parseNamedParams(id, src, params, positions);
        String descr = elm.hasAttribute("description") ? elm.getAttribute("description") : null;
        // Boolean.parseBoolean gives true only for "true" in any case; a missing paging attribute
        // reads as "" and gives false.
        return new ESIStmt(id, descr, kind, Boolean.parseBoolean(elm.getAttribute("paging")), resultType,
                sql, positions.toArray(new Param[0]), params);
    }

    /**
     * Replaces each :name of the text by '?' and adds its param to positions. Skips "::", quoted text
     * ('...', "...") and comments (line and block).
     */
    private static String parseNamedParams(String id, String src, Map<String, Param> params, List<Param> positions)
            throws ESIException {
        StringBuilder out = new StringBuilder(src.length());
        int n = src.length();
        // Each pass either copies one character, copies a whole skipped span up to end inclusive,
        // or swaps a :name for '?'.
        for (int i = 0; i < n; i++) {
            char c = src.charAt(i);
            int end = -1;
            if (c == '\'' || c == '"') {
                // A quoted span ends at the next identical quote. A doubled quote such as 'it''s'
                // still works: the first span ends at the second quote, and the third quote opens
                // a new span.
                end = src.indexOf(c, i + 1);
            } else if (c == '-' && src.startsWith("--", i)) {
                // A line comment is copied through its newline, so a :name inside it is not read
                // as a param.
                end = src.indexOf('\n', i);
            } else if (c == '/' && src.startsWith("/*", i)) {
                end = src.indexOf("*/", i + 2);
                if (end >= 0) end++;
            } else if (c == ':' && i + 1 < n && src.charAt(i + 1) == ':') {
                // A "::" cast such as x::int is copied as two characters, so the "int" after it is
                // copied as plain text and not read as a param name.
                end = i + 1;
            } else if (c == ':' && i + 1 < n && Character.isJavaIdentifierStart(src.charAt(i + 1))) {
                // The name is the run of identifier characters after ':'. For "id = :userId)", j
                // stops at ')', the name is "userId" and '?' is appended.
                int j = i + 1;
                while (j < n && Character.isJavaIdentifierPart(src.charAt(j)))
                    j++;
                String name = src.substring(i + 1, j);
                Param p = params.get(name);
                if (p == null)
                    throw new ESIException(id, "parameter :" + name + " is not declared by a <param>");
                positions.add(p);
                out.append('?');
                // j - 1 plus the loop's increment puts i on the first character after the name.
                i = j - 1;
                continue;
            } else {
                out.append(c);
                continue;
            }
            // An unclosed quote or block comment, or a line comment with no newline, runs to the
            // end of the text.
            if (end < 0)
                end = n - 1;
            out.append(src, i, end + 1);
            i = end;
        }
        return out.toString();
    }

    /** the java.sql.Types type of a type name, used to bind NULLs and register OUT params */
    static int sqlType(String type) {
        // A null type is switched as "" and falls to VARCHAR, like "string" and any unknown name.
        switch (type == null ? "" : type) {
            case "nstring": return Types.NVARCHAR;
            case "int": return Types.INTEGER;
            case "long": return Types.BIGINT;
            case "byte": return Types.TINYINT;
            case "short": return Types.SMALLINT;
            case "float": return Types.REAL;
            case "double": return Types.DOUBLE;
            case "decimal": return Types.DECIMAL;
            case "boolean": return Types.BOOLEAN;
            case "date": return Types.DATE;
            case "time": return Types.TIME;
            // datetime and timestamp share TIMESTAMP.
            case "datetime":
            case "timestamp": return Types.TIMESTAMP;
            case "clob": return Types.CLOB;
            case "blob": return Types.BLOB;
            default: return Types.VARCHAR;
        }
    }

    /** the JDBC text, each named parameter replaced by '?' */
    String getSQL() {
        return sql;
    }

    /** the param bound at each '?' (0-based) */
    Param[] getPositions() {
        // Returns the field itself, indexed from 0; executors bind entry i at JDBC index i + 1.
        return positions;
    }

    public String getStmtID() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public boolean isQuery() {
        return kind == KIND.QUERY;
    }

    /** true for update and batch statements (a batch statement runs as an update outside bulk steps) */
    public boolean isUpdate() {
        return kind == KIND.UPDATE || kind == KIND.BATCH;
    }

    public boolean isCall() {
        return kind == KIND.CALL;
    }

    public boolean isBatch() {
        return kind == KIND.BATCH;
    }

    public boolean isPaging() {
        return paging;
    }

    public RESULT_TYPE getResultType() {
        return resultType;
    }

    public String[] getParamNames() {
        // Names come in declaration order, taken from the LinkedHashMap.
        return params.keySet().toArray(new String[0]);
    }

    public boolean hasParamName(String name) {
        return params.containsKey(name);
    }

    public Param getParam(String name) {
        return params.get(name);
    }
}
