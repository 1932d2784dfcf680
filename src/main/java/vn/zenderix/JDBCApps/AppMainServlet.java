/*
 * Extends the REST servlet in two places. At the base path, a query string naming swagger gets the
 * application's swagger file, built from this request's host, path and scheme, in place of the
 * index file. After a failed call's standard error output, the function's own error block can add
 * more.
 */
package vn.zenderix.JDBCApps;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.RestApi.RESTException;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTServlet;
import vn.zenderix.DBTools.Writers.ESIWriter;

/**
 * The servlet of the application: the REST pipeline of RESTServlet, and at the base path the swagger
 * file (?swagger) or the index file; a failed RestFunction also writes its exception-write block.
 */
public class AppMainServlet extends RESTServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Matches swagger only as a whole parameter name, with or without a value: "a=1&swagger" and
     * "swagger=yaml" match, "noswagger=1" does not.
     */
    private static final Pattern PAT_SWAGGER = Pattern.compile("(^|&)swagger(=[^&]*)?(&|$)");

    @Override
    protected void returnIndexFile(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String q = req.getQueryString();
        // Only an AppMainInstance supplies a swagger file; any other instance falls back to the
        // index file.
        AppSwagger2File swagger = restInstance instanceof AppMainInstance ? ((AppMainInstance) restInstance).getSwaggerFile() : null;
        if (swagger != null && q != null && PAT_SWAGGER.matcher(q).find()) {
            String host = req.getHeader("Host");
            // Without a Host header, the server name and port are used, for example
            // "localhost:8080".
            if (host == null)
                host = req.getServerName() + ":" + req.getServerPort();
            resp.setContentType(swagger.getContentType());
            resp.setCharacterEncoding("UTF-8");
            // The base path joins context path and servlet path, so "/app" and "/api" give
            // "/app/api".
            swagger.writeOut(resp.getWriter(), host, req.getContextPath() + req.getServletPath(), "https".equalsIgnoreCase(req.getScheme()));
        } else {
            super.returnIndexFile(req, resp);
        }
    }

    @Override
    protected void writeException(ESIWriter writer, RESTExec exec, RESTException e) throws ESIException {
        // The inherited error output is written first, so the error block's output follows it in
        // the same writer.
        super.writeException(writer, exec, e);
        if (exec != null && exec.getAction() instanceof AppFunction) {
            AppBlockError block = ((AppFunction) exec.getAction()).getErrorBlock();
            if (block != null)
                block.execErrorBlock(exec.getStateData(), writer);
        }
    }
}
