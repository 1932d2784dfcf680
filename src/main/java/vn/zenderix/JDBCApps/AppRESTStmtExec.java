/*
 * Wraps another REST executor and passes most calls to it, adding the application layer from
 * AppFunctionBaseExec on top. Mapped headers and session values are extracted into the wrapped
 * executor's state data, and authorization has to pass in both layers. doExecutePreparsing runs
 * imports and shared preparsing and may set the stop flag. Each doExecuteAndRead variant runs the
 * wrapped executor inside a JDBC transaction and commits only on normal return. getLastPhaseWriter
 * then reads stop and earlyRedirection to choose between this layer's AppFunctionWriter and the
 * wrapped executor's writer.
 */
package vn.zenderix.JDBCApps;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTException;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

@SuppressWarnings("ucd")
public class AppRESTStmtExec extends AppFunctionBaseExec implements RESTExec {
	/**
	 * Wrapped executor that supplies the entity, state data, action, path parsing, parameter use
	 * and, unless overridden here, the result writer.
	 */
	private final RESTExec origExec;
	
	public AppRESTStmtExec(AppMainInstance instance, RESTExec oriExec, ESIWriterDescriptor desc) {
		// The entity comes from the wrapped executor, so getEntity() here names the same entity
		// used in the RESTException messages below.
		super(instance, oriExec.getEntity(), desc);
		origExec = oriExec;
	}

	@Override
	public void setup(HttpServletRequest request) {
		origExec.setup(request);
	}

	@Override
	public boolean needAttributeData() {
		// Attribute data is requested if the wrapped executor wants it or the instance defines any
		// attribute extraction mapping.
		return origExec.needAttributeData() || !(instance.getAttributeExtractMap().isEmpty());
	}

	public String[] getAttributeNames() {
		return new String[0];
	}

	public void inputAttribute(String name, Object obj) throws ESIException {
		// nothing
	}

	@Override
	public void inputHeader(String header, String... values) throws ESIException {
		// A header mapped by the instance is parsed into the shared state data under the
		// parameter's name; a null parse result stores nothing. The wrapped executor still
		// receives every header, mapped or not.
		AppParam p = instance.getHeaderExtractMap().get(header);
		if (p != null) {
			ESIValue v = p.parseValue(values);
			if (v != null) 
				getStateData().putValue(p.getName(), v);
		}
		origExec.inputHeader(header, values);
	}

	@Override
	public boolean isIntHeader(String header) {
		// A header counts as an int header if either layer claims it, and inputIntHeader then
		// feeds it to both.
		return origExec.isIntHeader(header) || super.isIntHeader(header);
	}

	@Override
	public void inputIntHeader(String header, int value) {
		AppParam p = instance.getHeaderExtractMap().get(header);
		if (p != null)  {
			try {
				getStateData().putValue(p.getName(), ESIValue.buildValue(p.getType(), value));
			} catch (ESIException e) {
				// The method declares no checked exceptions, so a failed value build is rethrown
				// unchecked.
				throw new IllegalArgumentException(e);
			}
		}
		origExec.inputIntHeader(header, value);
	}

	@Override
	public boolean isDateHeader(String header) {
		return origExec.isDateHeader(header) || super.isDateHeader(header);
	}

	@Override
	public void inputDateHeader(String header, long value) {
		// This layer records the date header first, then the wrapped executor gets it.
		super.inputDateHeader(header, value);
		origExec.inputDateHeader(header, value);
	}

	@Override
	public boolean needSessionData() {
		// Session data is needed if the wrapped executor asks for it or the instance maps any
		// session key.
		return origExec.needSessionData() || !(instance.getSessionExtractMap().isEmpty());
	}

	@Override
	public void inputSessionProp(String id, boolean isNew, long createTime, long lastTouch) {
		super.inputSessionProp(id, isNew, createTime, lastTouch);
		origExec.inputSessionProp(id, isNew, createTime, lastTouch);
	}

	@Override
	public void inputSessionData(String key, Object value) throws ESIException {
		super.inputSessionData(key, value);
		origExec.inputSessionData(key, value);
	}
	
	@Override
	public void parsePathData(String key, String data) throws ESIException {
		origExec.parsePathData(key, data);
	}

	@Override
	public String[] getRoles() {
		// Non-null roles from the wrapped executor take precedence; only otherwise are this
		// layer's roles used.
		if (origExec.getRoles() != null)
			return origExec.getRoles();
		return super.getRoles();
	}

	@Override
	public boolean doAuthorization(Connection jdbcConn, String authScheme, String username, String... userRoles) throws RESTException {
		// Both checks must pass; if this layer's check fails, the wrapped executor is never
		// consulted.
		if (!super.doAuthorization(jdbcConn, authScheme, username, userRoles))
			return false;
		return origExec.doAuthorization(jdbcConn, authScheme, username, userRoles);
	}

	@Override
	public boolean usingParam(String param) {
		return origExec.usingParam(param);
	}

	@Override
	public void doExecuteAndRead(Connection jdbcConn, Map<String, String[]> paramMap, Map<String, ESIValue> nonParsingMap, List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws RESTException, IOException {
		// If getAutoCommit itself throws, commit stays false, so the finally block rolls back and
		// sets auto-commit to false.
		boolean saveAutoCommit = false;
		boolean commit = false;
		try {
			saveAutoCommit = jdbcConn.getAutoCommit();
			jdbcConn.setAutoCommit(false);
			origExec.doExecuteAndRead(jdbcConn, paramMap, nonParsingMap, freeResourceList, dbgList);
			// Set only after the wrapped call returns normally; a RESTException or IOException
			// from it leaves this false and leads to a rollback.
			commit = true;
		} catch (SQLException e) {
			// SQL failures are reported as HTTP 500, with the SQL state in brackets ahead of the
			// driver message.
			throw new RESTException(getEntity(), HttpURLConnection.HTTP_INTERNAL_ERROR, "SQL Exception[" + e.getSQLState() + "]: " + e.getMessage());
		} finally {
			try {
				if (commit)
					jdbcConn.commit();
				else
					jdbcConn.rollback();
				jdbcConn.setAutoCommit(saveAutoCommit);
			} catch (SQLException e) {
				// A failure here replaces any exception already leaving the try block.
				throw new RESTException(getEntity(), HttpURLConnection.HTTP_INTERNAL_ERROR, "SQL Exception[" + e.getSQLState() + "]: " + e.getMessage());
			}
				
		}
	}

	@Override
	public void doExecuteAndRead(Connection jdbcConn, String contentType, String contentEncoding, InputStream dataInput, long dataLength, List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws RESTException, IOException {
		boolean saveAutoCommit = false;
		boolean commit = false;
		try {
			saveAutoCommit = jdbcConn.getAutoCommit();
			jdbcConn.setAutoCommit(false);
			origExec.doExecuteAndRead(jdbcConn, contentType, contentEncoding, dataInput, dataLength, freeResourceList, dbgList);
			commit = true;
		} catch (SQLException e) {
			throw new RESTException(getEntity(), HttpURLConnection.HTTP_INTERNAL_ERROR, "SQL Exception[" + e.getSQLState() + "]: " + e.getMessage());
		} finally {
			try {
				if (commit)
					jdbcConn.commit();
				else
					jdbcConn.rollback();
				jdbcConn.setAutoCommit(saveAutoCommit);
			} catch (SQLException e) {
				throw new RESTException(getEntity(), HttpURLConnection.HTTP_INTERNAL_ERROR, "SQL Exception[" + e.getSQLState() + "]: " + e.getMessage());
			}
				
		}
	}

	@Override
	public ESIVSet getStateData() {
		// Because state data is the wrapped executor's, values extracted by this layer land in the
		// set that executor reads.
		return origExec.getStateData();
	}

	@Override
	public RESTAction getAction() {
		return origExec.getAction();
	}

	@Override
	public String getFailAuthorizationMessage() {
		// A message set by this layer's authorization wins over the wrapped executor's.
		if (authorizationMessage != null)
			return authorizationMessage;
		return origExec.getFailAuthorizationMessage();
	}

	/**
	 * Import checks run before shared preparsing; returns false only when preparsing has set stop.
	 */
	public boolean doExecutePreparsing(Connection jdbcConn, String queryString, List<ESIVSet> dbgList) throws RESTException {
		checkForImports(dbgList);
		doSharePreparsing(jdbcConn, dbgList);
		if (stop) return false;
		return true;
	}

	@Override
	public String getEarlyRedirection() {
		// This layer reports no early redirection or status here; getLastPhaseWriter carries them
		// in the writer instead.
		return null;
	}

	@Override
	public int getEarlyStatus() {
		return 0;
	}

	@Override
	public RESTWriter getLastPhaseWriter() {
		// When stopped or redirected, the writer is built from lastStatus, the redirect and the
		// wrapped state data. Headers and sessions are passed only if either is non-empty.
		// Otherwise the wrapped executor's writer is used.
		if (stop || earlyRedirection != null)
			if (headers.size() > 0 || sessions.size() > 0)
				return new AppFunctionWriter(lastStatus, earlyRedirection, origExec.getStateData(), getEntity().getDocumentName(), desc, headers, sessions);
			else
				return new AppFunctionWriter(lastStatus, earlyRedirection, origExec.getStateData(), getEntity().getDocumentName(), desc);
		return origExec.getLastPhaseWriter();
	}
}
