package vn.zenderix.DBTools.Writers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;

/**
 * Writes a document of value sets, arrays and result sets in one output format.
 */
public interface ESIWriter extends AutoCloseable {

    String getWriterType();

    /** the debug entries are written into the document when the list is not null */
    void attachDebugList(List<ESIVSet> dbgList);

    void beginDocument(String name) throws ESIException;

    void endDocument() throws ESIException;

    void beginValueSet(String name) throws ESIException;

    void writeValueSet(String name, ESIValue value) throws ESIException;

    void writeValueSet(String name, String value) throws ESIException;

    void writeValueSet(ESIVSet set) throws ESIException;

    void endValueSet() throws ESIException;

    void beginValueArray(String name) throws ESIException;

    void writeValueArray(ESIValue... row) throws ESIException;

    void endValueArray() throws ESIException;

    /** @return the count of rows read */
    int writeResultSet(String setName, ResultSet rs) throws SQLException, ESIException;

    /** writes at most limit rows (all when limit is 0), @return the rows read, limit+1 when more exist */
    int writeResultSet(String setName, ResultSet rs, int limit) throws SQLException, ESIException;

    int writeResultSet(String setName, ResultSet rs, ESIResultSetColumn[] columns, ESIValueOutput[] outputs) throws SQLException, ESIException;

    int writeResultSet(String setName, ResultSet rs, ESIResultSetColumn[] columns, int limit, ESIValueOutput[] outputs) throws SQLException, ESIException;

    void printException(Throwable e) throws ESIException;

    @Override
    void close() throws ESIException;
}
