package vn.zenderix.DBTools;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

/**
 * A condition on a value, built from a check element. checkValue gives true when the condition holds.
 * Each concrete rule carries @ESIRuleCondition. A missing value (Java null) or a NULL is empty, equals
 * nothing (so notEqual holds), is neither less nor greater, and matches no pattern.
 */
public abstract class ESIRule {

    /**
     * @return the rule of a check element, null when it names no known condition. The forms are
     * {@code <check stmt="id"/>}, {@code <check isEmpty="true"/>}, {@code <check equal="x"/>},
     * {@code <check notEqual="x"/>}, {@code <check less="10"/>}, {@code <check greater="0"/>} and
     * {@code <check match="regex"/>}.
     */
    public static ESIRule buildRuleFromXML(Element elm) throws ESIException {
        if (elm.hasAttribute("stmt")) {
            return new ESIRuleStmt(elm);
        } else if (elm.hasAttribute("isEmpty")) {
            return "true".equals(elm.getAttribute("isEmpty")) ? new Empty() : null;
        } else if (elm.hasAttribute("equal")) {
            return new Equal(elm.getAttribute("equal"));
        } else if (elm.hasAttribute("notEqual")) {
            return new NotEqual(elm.getAttribute("notEqual"));
        } else if (elm.hasAttribute("less")) {
            return new Less(elm.getAttribute("less"));
        } else if (elm.hasAttribute("greater")) {
            return new Greater(elm.getAttribute("greater"));
        } else if (elm.hasAttribute("match")) {
            try {
                return new Match(Pattern.compile(elm.getAttribute("match")));
            } catch (PatternSyntaxException e) {
                throw new ESIException("invalid check pattern: " + e.getMessage());
            }
        }
        return null;
    }

    public boolean isDBRequired() {
        return false;
    }

    public boolean isApplicable() {
        return true;
    }

    public void initStmtDict(ESIStmtDict dict) throws ESIException {
    }

    public abstract boolean checkValue(ESIValue value, ESIVSet dbgInfo) throws ESIException;

    public boolean checkValue(ESIValue value) throws ESIException {
        return checkValue(value, null);
    }

    public boolean checkValue(Connection conn, String paramName, ESIValue value, ESIVSet dbgInfo) throws ESIException {
        return checkValue(value, dbgInfo);
    }

    /** a rule on a value against the operand text of its check element */
    private abstract static class ValueRule extends ESIRule {
        final String operand;

        ValueRule(String operand) {
            this.operand = operand;
        }

        /** @param v the value, not null nor NULL */
        abstract boolean test(ESIValue v) throws ESIException;

        /** the result for a missing or NULL value */
        boolean testNull() {
            return false;
        }

        @Override
        public boolean checkValue(ESIValue value, ESIVSet dbgInfo) throws ESIException {
            boolean r = value == null || value.isNull() ? testNull() : test(value);
            if (dbgInfo != null) {
                dbgInfo.putValue("checkRule", getClass().getAnnotation(ESIRuleCondition.class).value()
                        + (operand != null ? " " + operand : ""));
                dbgInfo.putValue("checkResult", r);
            }
            return r;
        }

        /** @return the operand as a value comparable with v: a decimal for numbers, v's type for dates and booleans */
        ESIValue operandFor(ESIValue v) throws ESIException {
            String t = v.isNumber() ? "decimal" : v.isDateOrTime() || v.isType("boolean") ? v.getType() : "string";
            return ESIValue.buildValue(t, operand);
        }

        int compare(ESIValue v) throws ESIException {
            if (v.isDateOrTime() && !v.isArray()) {
                return Long.compare(v.getLong(), operandFor(v).getLong());
            }
            BigDecimal d = v.getDecimal();
            if (d == null) {
                throw new ESIException("value '" + v + "' is not a number or a date to compare with " + operand);
            }
            return d.compareTo(ESIValue.buildValue("decimal", operand).getDecimal());
        }
    }

    @ESIRuleCondition("isEmpty")
    static final class Empty extends ValueRule {
        Empty() {
            super(null);
        }

        @Override
        boolean testNull() {
            return true;
        }

        @Override
        boolean test(ESIValue v) {
            return v.isEmpty();
        }
    }

    @ESIRuleCondition("equal")
    static final class Equal extends ValueRule {
        Equal(String operand) {
            super(operand);
        }

        @Override
        boolean test(ESIValue v) throws ESIException {
            return v.equals(operandFor(v));
        }
    }

    @ESIRuleCondition("notEqual")
    static final class NotEqual extends ValueRule {
        NotEqual(String operand) {
            super(operand);
        }

        @Override
        boolean testNull() {
            return true;
        }

        @Override
        boolean test(ESIValue v) throws ESIException {
            return !v.equals(operandFor(v));
        }
    }

    @ESIRuleCondition("less")
    static final class Less extends ValueRule {
        Less(String operand) {
            super(operand);
        }

        @Override
        boolean test(ESIValue v) throws ESIException {
            return compare(v) < 0;
        }
    }

    @ESIRuleCondition("greater")
    static final class Greater extends ValueRule {
        Greater(String operand) {
            super(operand);
        }

        @Override
        boolean test(ESIValue v) throws ESIException {
            return compare(v) > 0;
        }
    }

    @ESIRuleCondition("match")
    static final class Match extends ValueRule {
        private final Pattern pattern;

        Match(Pattern pattern) {
            super(pattern.pattern());
            this.pattern = pattern;
        }

        @Override
        boolean test(ESIValue v) {
            return pattern.matcher(v.toString()).find();
        }
    }
}
