/*
 * Tests ESIRule objects built from <check> elements with the elm and parse helpers of
 * ESIValueParseTest. Each condition attribute must give a rule class whose ESIRuleCondition
 * annotation names that condition, and unknown or false forms give no rule. checkValue is then run
 * on typed values, NULL values, missing values and arrays, and less and greater on numbers, dates
 * and times.
 */
package vn.zenderix.DBTools;

import static org.junit.jupiter.api.Assertions.*;
import static vn.zenderix.DBTools.ESIValueParseTest.elm;
import static vn.zenderix.DBTools.ESIValueParseTest.parse;

import org.junit.jupiter.api.Test;

class ESIRuleTest {

    /**
     * Adds thenError='e' to each check element; the tests expect null back when no condition
     * attribute applies.
     */
    static ESIRule rule(String attrs) throws Exception {
        return ESIRule.buildRuleFromXML(elm("<check " + attrs + " thenError='e'/>"));
    }

    @Test
    void buildsEachFormAndRejectsUnknown() throws Exception {
        // Each pair is the attribute to build from and the condition name the built rule's class
        // must carry.
        String[][] forms = {{"isEmpty='true'", "isEmpty"}, {"equal='x'", "equal"}, {"notEqual='x'", "notEqual"},
            {"less='1'", "less"}, {"greater='1'", "greater"}, {"match='^a'", "match"}};
        for (String[] f : forms) {
            ESIRule r = rule(f[0]);
            assertEquals(f[1], r.getClass().getAnnotation(ESIRuleCondition.class).value());
            // None of these forms needs a database connection to be checked.
            assertTrue(r.isApplicable() && !r.isDBRequired());
        }
        // isEmpty='false' and an unknown attribute both give null. A regex that does not compile
        // fails at build time, not at check time.
        assertNull(rule("isEmpty='false'"));
        assertNull(rule("between='1'"));
        assertThrows(ESIException.class, () -> rule("match='(a'"));
    }

    @Test
    void emptyEqualAndMatchOnValuesAndMissingOnes() throws Exception {
        ESIRule empty = rule("isEmpty='true'");
        assertTrue(empty.checkValue(null));
        assertTrue(empty.checkValue(ESIValue.buildNULLValue("int")));
        assertTrue(empty.checkValue(parse("string", "")));
        assertTrue(empty.checkValue(new ESIValueArray("int")));
        // A single space is not empty, so isEmpty does no trimming.
        assertFalse(empty.checkValue(parse("string", " ")));

        // equal reads the rule text as the value's own type: '5' equals decimal 5.0, 'yes' equals
        // boolean 1, and strings compare case-sensitively.
        assertTrue(rule("equal='5'").checkValue(parse("decimal", "5.0")));
        assertTrue(rule("equal='2024-01-02'").checkValue(parse("date", "2024-01-02")));
        assertTrue(rule("equal='yes'").checkValue(parse("boolean", "1")));
        assertFalse(rule("equal='A'").checkValue(parse("string", "a")));
        // A missing value never equals anything, not even empty text, and always passes notEqual.
        assertFalse(rule("equal=''").checkValue(null));
        assertTrue(rule("notEqual='a'").checkValue(null));
        assertTrue(rule("notEqual='6'").checkValue(parse("int", "5")));
        assertFalse(rule("notEqual='a'").checkValue(parse("nstring", "a")));
        // Rule text that cannot be read as the value's type throws instead of giving false.
        assertThrows(ESIException.class, () -> rule("equal='abc'").checkValue(parse("int", "5")));

        ESIRule m = rule("match='^[a-z]+$'");
        assertTrue(m.checkValue(parse("string", "abc")));
        assertFalse(m.checkValue(parse("string", "ab1")));
        assertFalse(m.checkValue(null));
        // Passing an ESIVSet records the applied rule under "checkRule" as the condition name and
        // its argument.
        ESIVSet dbg = new ESIVSet();
        m.checkValue(parse("string", "abc"), dbg);
        assertEquals("match ^[a-z]+$", dbg.get("checkRule").toString());
    }

    @Test
    void lessAndGreaterOnNumbersDatesAndMissingValues() throws Exception {
        ESIRule less = rule("less='10'");
        ESIRule greater = rule("greater='0'");
        assertTrue(less.checkValue(parse("int", "9")));
        // less is strict: 10 is not less than 10.
        assertFalse(less.checkValue(parse("int", "10")));
        assertTrue(less.checkValue(parse("decimal", "9.99")));
        assertTrue(greater.checkValue(parse("double", "0.5")));
        assertFalse(greater.checkValue(parse("long", "-1")));
        // The string " 2 " is still compared as the number 2, while 'abc' throws.
        assertTrue(less.checkValue(parse("string", " 2 ")));
        assertFalse(less.checkValue(null));
        assertFalse(greater.checkValue(ESIValue.buildNULLValue("int")));
        assertThrows(ESIException.class, () -> less.checkValue(parse("string", "abc")));

        // Dates, timestamps (rule text with a space, value with a T) and times compare in time
        // order.
        assertTrue(rule("greater='2024-01-01'").checkValue(parse("date", "2024-01-02")));
        assertTrue(rule("less='2024-01-02 00:00:01'").checkValue(parse("timestamp", "2024-01-02T00:00:00")));
        assertFalse(rule("greater='10:00:00'").checkValue(parse("time", "09:59:59")));
    }
}
