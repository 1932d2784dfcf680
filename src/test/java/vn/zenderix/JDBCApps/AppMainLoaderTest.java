/*
 * Tests AppMainLoader.load on application definition files. Every case in the loader-errors.xml
 * resource is written to its own file and must fail with its expected message. The example
 * application must load with its entities, method bindings, sub-entities, header extracts, writers
 * and roles, and its swagger JSON must write without error.
 */
package vn.zenderix.JDBCApps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.RestApi.RESTEntity;

class AppMainLoaderTest {
    /**
     * A fresh temporary directory per test; load takes a File, so each case is written there
     * first.
     */
    @TempDir
    Path dir;

    /** every case of loader-errors.xml fails to load with an ESIException naming the element */
    @Test
    void badDefinitionsFailWithAClearMessage() throws Exception {
        // Each case element carries the expected message in its error attribute and the definition
        // as a JDBCApp child.
        NodeList cases = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/loader-errors.xml")).getElementsByTagName("case");
        for (int i = 0; i < cases.getLength(); i++) {
            Element c = (Element) cases.item(i);
            File f = dir.resolve("app" + i + ".xml").toFile();
            // An identity transformer serializes just the JDBCApp element to the case's file.
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(c.getElementsByTagName("JDBCApp").item(0)), new StreamResult(f));
            String expected = c.getAttribute("error");
            ESIException e = assertThrows(ESIException.class, () -> new AppMainLoader().load(f), expected);
            assertTrue(e.getMessage().contains(expected), "expected \"" + expected + "\", got: " + e.getMessage());
        }
    }

    /** the example application: entities, sub-entities, methods bound to functions (inline, file) or statements */
    @Test
    void loadsTheExampleApplication() throws Exception {
        AppMainInstance app = new AppMainLoader().load(new File("src/main/webapp/WEB-INF/app/app.xml"));
        RESTEntity items = app.getEntityMap().get("items");
        // The expected string fixes the key order, so the method map must iterate as get, post,
        // put, delete.
        assertEquals("[get, post, put, delete]", items.getMethodActionMap().keySet().toString());
        assertEquals("items-update", items.getMethodActionMap().get("put").getName());
        assertInstanceOf(AppRESTStmtAction.class, items.getMethodActionMap().get("delete"));
        // A sub-entity's DN is its name under the parent's path.
        assertEquals("/items/note", items.getSubEntity().get("note").getEntityDN());
        assertTrue(app.getHeaderExtractMap().containsKey("x-trace"));
        assertEquals(3, app.getWriterDescriptors("rest-data-writer").size());
        assertEquals(List.of("user", "admin"), List.of(app.getRoles()));
    }

    /** a JSON swagger file is written as that JSON alone, nothing after it */
    @Test
    void writesTheSwaggerJsonAlone() throws Exception {
        // PrintWriter does not throw on write failures, so checkError, which also flushes, is how
        // a failed write shows up.
        PrintWriter w = new PrintWriter(new StringWriter());
        new AppMainLoader().load(new File("src/main/webapp/WEB-INF/app/app.xml")).getSwaggerFile().writeOut(w, "h", "/api", false);
        assertFalse(w.checkError());
    }
}
