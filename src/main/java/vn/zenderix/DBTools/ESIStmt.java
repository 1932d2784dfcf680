package vn.zenderix.DBTools;

import org.w3c.dom.Element;

/**
 * One SQL statement of the application definition: its id, description, SQL text with named,
 * typed parameters, its kind and its result type. Immutable, shared by all requests.
 */
public class ESIStmt {

    public enum RESULT_TYPE {
        NONE, UPDATE_COUNT, GENERATED_ID, RESULT_SET
    }

    /** A named parameter of the statement and its parser. */
    public static class Param {
        private final String name;
        private final ESIValueParse parser;

        public Param(String name, ESIValueParse parser) {
            this.name = name;
            this.parser = parser;
        }

        public String getName() {
            return name;
        }

        public ESIValueParse getParser() {
            return parser;
        }
    }

    /** builds a statement from its definition element */
    public static ESIStmt buildFromXML(Element elm) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public String getStmtID() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getDescription() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isQuery() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isUpdate() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isCall() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isBatch() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isPaging() {
        throw new UnsupportedOperationException("TODO");
    }

    public RESULT_TYPE getResultType() {
        throw new UnsupportedOperationException("TODO");
    }

    public String[] getParamNames() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean hasParamName(String name) {
        throw new UnsupportedOperationException("TODO");
    }

    public Param getParam(String name) {
        throw new UnsupportedOperationException("TODO");
    }
}
