/*
 * Abstract per-request base for running an app function: it fills the subclass-supplied state set
 * from headers, session properties, session data and the query string, then runs access control
 * and shared pre-parsing against that state. Every input and check method reads or writes through
 * getStateData(). Inputs that went through the instance's extract maps are recorded in
 * parsedImports, so checkForImports can validate them later and reject failures with 400.
 * doSharePreparsing records stop, status and redirect results in fields that the getters and
 * subclasses read afterwards.
 */
package vn.zenderix.JDBCApps;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.IntStream;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.RestApi.Default.DefaultExec;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTException;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

public abstract class AppFunctionBaseExec
{
    //Special Header for ESI-Apps
    public static final String HEADER_ACTION_NAME = "rest-action-name";
    public static final String HEADER_INPUT_WRAP = "rest-input-wrap";
    public static final String HEADER_QUERY_STRING = "rest-query-string";

    //Protected Session Property used by ESI-Apps
    public final static String SESSION_SESSIONID = "sessionid";
    public final static String SESSION_CREATE_TIME = "session-create-time";
    public final static String SESSION_ACCESS_TIME = "session-access-time";
    public final static String SESSION_IS_NEW = "session-is-new";
    
    protected final AppMainInstance instance;
    protected final RESTEntity entity;
    protected final ESIWriterDescriptor desc;
    /**
     * Flags, headers and sessions are handed to the shared pre-parse block, which may fill or
     * change them.
     */
    protected final Set<String> flags;
    protected final Map<String,ESIValue> headers;
    protected final Map<String,ESIValue> sessions;
    /**
     * Appended by inputDateHeader and inputSessionData only; checkForImports walks it in insertion
     * order.
     */
    protected final List<AppParam> parsedImports;
    
    protected AppFunctionBaseExec(AppMainInstance instance, RESTEntity entity, ESIWriterDescriptor desc)
    {
    	this.instance = instance;
    	this.entity = entity;
    	this.desc = desc;
        flags = new HashSet<>(5);
        headers = new HashMap<>(2);
        sessions = new HashMap<>(2);
        parsedImports = new ArrayList<>(2);
    }
    
    public abstract ESIVSet getStateData();
    
    /**
     * Zero means no status has been set yet; doSharePreparsing then reports pre-parse failures as
     * 500.
     */
    protected int lastStatus = 0;
    protected String authorizationMessage = null;
    protected String earlyRedirection;
    /**
     * Set once the pre-parse result asks to stop the run; nothing here clears it.
     */
    protected boolean stop = false;
    
    
    /*
     * For ESI-Apps, build HeaderDictionary
     * 
     */
    
    public boolean isIntHeader(String header)
    {
    	// Looks up the header name in the instance's header map, so an unknown header gives false.
    	AppParam p = instance.getHeaderExtractMap().get(header);
    	return (p != null) && p.isInteger();
    }
    
    public boolean isDateHeader(String header)
    {
    	AppParam p = instance.getHeaderExtractMap().get(header);
    	return (p != null) && p.isDateOrTime();
    }
    
    public void inputDateHeader(String header, long value)
    {
    	// Only headers known to the map are stored, under the parameter's name rather than the
    	// header name, typed by the parameter's type.
    	AppParam p = instance.getHeaderExtractMap().get(header);
    	if(p != null)
    		try {
    			getStateData().putValue(p.getName(), ESIValue.buildValue(p.getType(), value));
				parsedImports.add(p);
	    	} catch (ESIException e) {
	    		// dummy exception, never come
				throw new IllegalArgumentException(e);
	    	}
    		
    }

    public void inputSessionProp(String id, boolean isNew, long createTime, long lastTouch)
    {

		try {
			// Session properties go under fixed names and skip the extract map, so they are never
			// added to parsedImports or checked.
			getStateData().putValue(SESSION_SESSIONID, id);
			getStateData().putValue(SESSION_IS_NEW, isNew);
			getStateData().putValue(SESSION_CREATE_TIME, ESIValue.buildValue("timestamp", createTime));
			getStateData().putValue(SESSION_ACCESS_TIME, ESIValue.buildValue("timestamp", lastTouch));
		} catch (ESIException e) {
    		// dummy exception, never come
			throw new IllegalArgumentException(e);
		}
    }

    public void inputSessionData(String key, Object value) throws ESIException
    {
    	// Keys missing from the session extract map are ignored silently.
    	AppParam p = instance.getSessionExtractMap().get(key);
    	if(p != null)
    	{
    		// A ready ESIValue is stored as is; anything else is parsed from its toString() text
    		// by the parameter.
    		if(value instanceof ESIValue)
    			getStateData().putValue(p.getName(), (ESIValue)value);
    		else
    			getStateData().putValue(p.getName(), p.parseValue(value.toString()));
    		parsedImports.add(p);
    	}
    }
    
    public String[] getRoles()
    {
    	return instance.getRoles();
    }
    
    public RESTEntity getEntity() 
    {
    	return entity;
    }

    /*
     * For ESI-Apps, access control
     * 
     */
    
    public boolean doAuthorization(Connection jdbcConn, String authScheme, String username,
            String... userRoles) throws RESTException
    {
    	
    	// Auth variables are written into the state before the permission check so the permission
    	// block can read them; with no global block, access is granted.
    	DefaultExec.setupAuthVariables(getStateData(), authScheme, username, userRoles);
            AppPermissionBlock permissionBlock = instance.getGlobalPermission();
                if(permissionBlock != null) {
                    try{
                        if(!permissionBlock.checkPermission(jdbcConn, getStateData(), null))
                        {
                            authorizationMessage = "permission checking returns false.";
                            return false;
                        }
                    } catch(ESIException e)
                    {
                        // Permission evaluation errors are wrapped with status 0, not 400 or 500.
                        throw new RESTException(getEntity(),0, e);
                    }
                }
        return true;
    }
    
    protected void checkForImports(List<ESIVSet> dbgList) throws RESTException
    {
    	for(AppParam p : parsedImports)
    	{
    		try
    		{
	    		// check returns null when the value passes, or a message otherwise; the first
	    		// failing parameter ends the loop with a 400.
	    		String s = p.check(getStateData().get(p.getName()), dbgList);
	    		if(s != null)
	    			throw new AppParamException(p.getName(), s);
    		}
    		catch(AppParamException e)
    		{
    			throw new RESTException(getEntity(), 400, e);
    		}
    	}
    }
    
    public static Map<String,Object> extractQueryString(String queryString)
    {
        // Pairs split on '&'; a pair with no '=' (or starting with '=') keeps its raw undecoded
        // text as key and gets value "".
        String [] qelm = queryString.split("&");
        Map<String,Object> paramData = new LinkedHashMap<>(qelm.length);
        
        try
        {
            for(String param : qelm)
            {
                String k = param, v = "";
                int epi = param.indexOf('=');
                if(epi>0)
                {
                    k = URLDecoder.decode(param.substring(0, epi), StandardCharsets.UTF_8.name());
                    if(epi+1<param.length())
                        v = URLDecoder.decode(param.substring(epi+1), StandardCharsets.UTF_8.name());
                }
                
                // Repeated keys turn into a String array, e.g. "a=1&a=2&a=3": "1", then ["1","2"],
                // then the full array grows to length 8 and "3" lands at index 2.
                if(paramData.containsKey(k))
                {
                    Object existing = paramData.get(k);
                    if(existing instanceof String)
                    {
                        String [] pair = new String [2];
                        pair[0] = (String)existing;
                        pair[1] = v;
                        paramData.put(k,pair);
                    }
                    else
                    {
                        String [] values = (String[])existing;
                        int i = 0;
                        for(String item : values)
                        {
                            // Values are never null, so the first null marks the first free slot.
                            if(item == null) break;
                            else i++;
                        }
                        //array is full: grow it before storing the next value
                        if(i>=values.length) {
                            values = Arrays.copyOf(values, values.length+6);
                            // copyOf returns a new array, so the map entry must be replaced before
                            // storing into it.
                            paramData.put(k, values);
                        }
                        values[i]=v;
                    }
                }
                else
                    paramData.put(k, v);
            }
            
            return paramData;
        }
        catch(UnsupportedEncodingException ex)
        {
            // UTF-8 is always supported, so this cannot be reached.
            throw new AssertionError(ex);
        }
    }
    
    protected ESIVSet parseQueryString(List<AppParam> paramList, String queryString, List<ESIVSet> dbgList) throws RESTException
    {
        // Null or empty input gives null, not an empty set.
        if(queryString == null || queryString.isEmpty()) return null;
        Map<String,Object> paramData = extractQueryString(queryString);
        ESIVSet data = new ESIVSet(paramData.size());
        String prefix = "$queryString.";

        for(AppParam p:paramList)
        {
            try
            {
                Object paramValue;
                // A source name like "$queryString.id" is looked up as "id".
                if(p.getSourceName().startsWith(prefix))
                    paramValue = paramData.get(p.getSourceName().substring(prefix.length()));
                else
                    paramValue = paramData.get(p.getSourceName());

                // Parameters absent from the query string are skipped.
                if(paramValue == null) continue;
                ESIValue v;
                if(paramValue instanceof String)
                    v = p.parseValue((String)paramValue);
                else
                {
                    // Trims the spare null slots, e.g. a length-8 array holding three values is
                    // cut to length 3.
                    OptionalInt ni = IntStream.range(0, ((String[])paramValue).length).filter(i->((String[])paramValue)[i]==null).findFirst();
                    if(ni.isPresent()) v = p.parseValue(Arrays.copyOf((String[])paramValue, ni.getAsInt()));
                        else v = p.parseValue((String[])paramValue);
                }
                // If two parameters share a name, the first one in the list wins.
                data.putIfAbsent(p.getName(), v);
            }
            catch(ESIException e)
            {
                // Any parse failure becomes a 400 for the whole request.
                throw new RESTException(getEntity(), 400, e); 
            }
        }
        return data;
    }
    
    protected void doSharePreparsing(Connection jdbcConn, List<ESIVSet> dbgList) throws RESTException
    {
		AppBlockPreparse sharePreparsing = instance.getPreParsingBlock();
    	if(sharePreparsing != null)
    	{
    		AppExecEarlyReturn result = null;
    		try
    		{
    			// execBlock receives the shared state, flags, headers and sessions.
    			result = sharePreparsing.execBlock(jdbcConn, getStateData(), flags, headers, sessions, dbgList);
    		} catch (AppExecException e) {
    			// If an earlier step set a status it is reused here, otherwise 500.
    			throw new RESTException(getEntity(), lastStatus>0 ? lastStatus : 500, e);
    		} catch(RuntimeException e) {
    			throw new RESTException(getEntity(), "Runtime failed: "+e, e);
    		} catch (ESIException e) {
    			throw new RESTException(getEntity(), "sharePreparsingBlock failed: "+e, e);
    		} finally {
    			// result is non-null only when execBlock returned normally, so this block only
    			// applies results from a successful run.
    			if(result != null) {
    				if(result.isStopRun()) stop = true;
    				// A status of zero or less keeps the previous lastStatus.
    				if(result.getStatus()>0) lastStatus = result.getStatus();
    				if(result.isRedirect()) earlyRedirection = result.getLocation();
	    			if(result.isException()) {
	    				if(result.getException() != null)
	    					throw new RESTException(getEntity(), lastStatus, result.getException().getMessage(), result.getException());
	    				// A flagged exception with no detail still fails, with lastStatus, which
	    				// may be 0.
	    				throw new RESTException(getEntity(), lastStatus, "Undefined pre-parse exception");
	    			}
    			} 
    		}
 
    	}
    }
    
    public String getEarlyRedirection()
    {
		return this.earlyRedirection;
    }
    
    /**
     * Returns 0 when no status has been set.
     */
    public int getEarlyStatus()
    {
		return this.lastStatus;
    }

}
