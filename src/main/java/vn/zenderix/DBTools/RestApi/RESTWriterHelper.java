package vn.zenderix.DBTools.RestApi;

import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * Finds the writer of a request by candidate names, negotiating on its Accept header.
 */
public interface RESTWriterHelper {

    /** @param varyHeader gets the request headers the choice depended on */
    ESIWriterDescriptor findWriterDescriptor(Set<String> varyHeader, String[] candidateNames) throws ESIException;
}
