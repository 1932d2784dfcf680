package vn.zenderix.DBTools.RestApi;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * What an HTTP method of an entity does: it makes a RESTExec for each request.
 */
public interface RESTAction {

    String getName();

    default String getDescription() {
        return null;
    }

    /** @return the roles allowed to run the action, null for the instance's roles */
    default String[] getRoles() {
        return null;
    }

    boolean isUpdate();

    /** @return the writer of the error output, null for the instance's default writer */
    ESIWriterDescriptor getErrorWriterDescriptor();

    /**
     * RESTServlet calls this once per request; an ESIException thrown here becomes a 500 answer.
     */
    RESTExec newRESTExec(RESTInstance instance, RESTEntity entity, RESTWriterHelper helper) throws ESIException;
}
