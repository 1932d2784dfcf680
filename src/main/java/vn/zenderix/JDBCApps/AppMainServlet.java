package vn.zenderix.JDBCApps;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vn.zenderix.DBTools.RestApi.RESTServlet;

/**
 * The servlet of the application: the REST pipeline of RESTServlet, and at the base path the swagger
 * file (?swagger) or the index file.
 */
public class AppMainServlet extends RESTServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void returnIndexFile(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
