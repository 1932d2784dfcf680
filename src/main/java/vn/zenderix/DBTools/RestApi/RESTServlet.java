package vn.zenderix.DBTools.RestApi;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * Serves the entities of a RESTInstance: routes a request to its entity and action, runs the
 * action's RESTExec on one JDBC connection and writes its result.
 */
public abstract class RESTServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    protected RESTInstance restInstance;
    protected DataSource dataSource;
    /** when true, the debug list of each request is collected and handed to the writer */
    protected boolean traceAllow = false;

    /** @return the ServletContext attribute name of the instance loaded from the config file */
    public static String getRESTInstanceKey(String configPath) {
        throw new UnsupportedOperationException("TODO");
    }

    /** looks the DataSource up through JNDI, java:comp/env/<dbResourceName> */
    public static DataSource initDataSource(String dbResourceName, ServletContext ctx) throws ServletException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        throw new UnsupportedOperationException("TODO");
    }

    /** @return scheme://host[:port]/contextPath */
    protected String getBaseContextURL(HttpServletRequest req) {
        throw new UnsupportedOperationException("TODO");
    }

    /** answers a request of the base path, with no entity */
    protected void returnIndexFile(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
