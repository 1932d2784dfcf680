/*
 * Runs one configured REST function over a JDBC connection by gathering the request's inputs into
 * a shared state set and then running script blocks against it. Request attributes, headers,
 * session values, path data, query strings, form parameters and request bodies are each matched to
 * a parameter definition and parsed into stateData. The action's definition is looked up first and
 * the instance's second. doExecutePreparsing runs the shared and action pre-parsing blocks, then
 * doExecuteAndRead validates parameters and runs the main block, and getLastPhaseWriter chooses
 * how the response is written. The inherited fields stop, lastStatus, earlyRedirection, headers
 * and sessions carry block outcomes from one step to the next.
 */
package vn.zenderix.JDBCApps;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.servlet.http.HttpServletRequest;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueLOB;
import vn.zenderix.DBTools.ESIValueParse;
import vn.zenderix.DBTools.Readers.ESIVSetJsonStreamSource;
import vn.zenderix.DBTools.Readers.ESIVSetXmlStreamSource;
import vn.zenderix.DBTools.RestApi.Default.DefaultExec;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTException;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.JDBCApps.readers.ESIVSetJsonObjectSource;

public class AppFunctionExec extends AppFunctionBaseExec implements RESTExec {
    /**
     * Byte limit of 1048576 (1 MiB), checked only when the main block reads the whole JSON body
     * into memory at once.
     */
    public static final long MAX_INPUT_LENGTH=1048576l;
	private final AppFunction action;
	/**
	 * Receives every parsed input under its parameter name and is the set passed to the
	 * pre-parsing, main and post blocks and to the writer.
	 */
	private final ESIVSet stateData;
	
	AppFunctionExec(AppMainInstance instance,RESTEntity entity,AppFunction action,Set<String> varyHeader,ESIWriterDescriptor desc)
	throws ESIException {
		super(instance,entity,desc);
		this.action=action;
		stateData=new ESIVSet(32);
	    // When stringJoin yields null, no Vary header is added; putIfAbsent keeps a Vary value
	    // already present in headers.
	    String vary=DefaultExec.stringJoin(varyHeader,", ");
	    if (vary!=null){
	    	headers.putIfAbsent("Vary", 
	    		ESIValue.buildValue("string", vary));
	    }
	}
	
	/**
	 * A scalar parameter parses only the first value and an array parameter parses all of them. An
	 * empty values array, or a null parse result, leaves stateData untouched.
	 */
	protected void doParse(ESIVSet stateData,AppParam p,String... values) throws ESIException{
        ESIValue v=null;
        if (values.length>0){
	        if (!p.isArray()){
	            v=p.parseValue(values[0]);
	        }else if (p.isArray()){
	            v=p.parseValue(values);
	        }
	        if (v!=null){
	            stateData.putValue(p.getName(),v);
	        }
        }
	}
	
	@Override
	public void setup(HttpServletRequest request){
	  try{	
	    // ESIException is rethrown unchecked because this override declares no checked exceptions.
	    DefaultExec.setupVariables(stateData,instance,getEntity(), getAction(), request);
	    if (action.getInputWrap()!=null){
	       getStateData().putValue("rest-input-wrap",action.getInputWrap());
	    }
	  }catch(ESIException e){
	   throw new RuntimeException(e);
	  }
	}

	@Override
	public boolean needAttributeData() {
		// True when either the action or the instance defines at least one attribute mapping.
		return !action.getAttributeExtractMap().isEmpty() || !instance.getAttributeExtractMap().isEmpty();
	}
	
	public String[] getAttributeNames(){
		// The union of both key sets, so a name defined at both levels appears only once.
		Set<String> keys=new HashSet<>(instance.getAttributeExtractMap().keySet());
		keys.addAll(action.getAttributeExtractMap().keySet());
		return keys.toArray(new String[keys.size()]);
	}
	
	public void inputAttribute(String name,Object obj) throws ESIException {
		// The action-level definition wins. If both levels map an attribute named role, the
		// action's parameter decides the target name and type.
		AppParam p=action.getAttributeExtractMap().get(name);
		if (p==null) 
			p=instance.getAttributeExtractMap().get(name);
	    if (p!=null){
	    	// The object is turned into text with toString and parsed with the parameter's own
	    	// type.
	    	getStateData().putValue(p.getName(),p.parseValue(obj.toString()));
	    	this.parsedImports.add(p);
	    }		
	}

	@Override
	public void inputHeader(String header, String... values) throws ESIException {
		AppParam p=action.getHeaderExtractMap().get(header);
		if (p==null) 
			p=instance.getHeaderExtractMap().get(header);
	    if (p!=null){
	    	getStateData().putValue(p.getName(),p.parseValue(values));
	    	this.parsedImports.add(p);
	    }		
	}

	@Override
	public boolean isIntHeader(String header) {
		AppParam p=action.getHeaderExtractMap().get(header);
		if (p==null) 
			p=instance.getHeaderExtractMap().get(header);
		// A header counts as integer when its mapped parameter is an integer or when the base
		// class already treats it as one.
		return (p!=null && p.isInteger()) || super.isIntHeader(header);
	}
	@Override
	public void inputIntHeader(String header, int value) {
		AppParam p=action.getHeaderExtractMap().get(header);
		if (p==null) 
			p=instance.getHeaderExtractMap().get(header);
	    if (p!=null){
	        try {
		    	// The value is built with the parameter's declared type. A build failure becomes
		    	// IllegalArgumentException because this override declares no checked exceptions.
		    	getStateData().putValue(p.getName(),ESIValue.buildValue(p.getType(), value));
		    	this.parsedImports.add(p);
	        }catch (ESIException e){
	        	throw new IllegalArgumentException(e);
	        }
	    }
	}
	@Override
	public boolean isDateHeader(String header) {
		AppParam p=action.getHeaderExtractMap().get(header);
		if (p==null) 
			p=instance.getHeaderExtractMap().get(header);
		return (p!=null && p.isDateOrTime()) || super.isDateHeader(header);
	}
	@Override
	public void inputDateHeader(String header, long value) {
		// The base class handles the date first, and the optional parameter mapping is added
		// afterwards.
		super.inputDateHeader(header, value);
		AppParam p=action.getHeaderExtractMap().get(header);
		if (p==null) 
			p=instance.getHeaderExtractMap().get(header);
	    if (p!=null){
	        try {
		    	getStateData().putValue(p.getName(),ESIValue.buildValue(p.getType(), value));
		    	this.parsedImports.add(p);
	        }catch (ESIException e){
	        	throw new IllegalArgumentException(e);
	        }
	    }
	}
	@Override
	public void inputSessionProp(String id, boolean isNew, long createTime,long lastTouch) {
		super.inputSessionProp(id,isNew,createTime,lastTouch);
	}
	@Override
	public void inputSessionData(String key, Object value) throws ESIException{
		super.inputSessionData(key, value);
		AppParam p=action.getSessionExtractMap().get(key);
		if (p==null) 
			p=instance.getSessionExtractMap().get(key);
	    if (p!=null){
	        // Values already held as ESIValue are stored unchanged; anything else is parsed from
	        // its toString form.
	        if (value instanceof ESIValue)
	        	getStateData().putValue(p.getName(),(ESIValue)value);
	        else
	        	getStateData().putValue(p.getName(),p.parseValue(value.toString()));
	    	this.parsedImports.add(p);
	    }		
	}
	@Override
	public boolean needSessionData() {
		return !action.getSessionExtractMap().isEmpty() || !instance.getSessionExtractMap().isEmpty();
	}

	@Override
	public void parsePathData(String key,String data) throws ESIException {
		AppParamSet paramSet=action.getFuncParamSet();
		// Path data is stored only when the parameter set declares the key as a source. It is
		// stored under the key itself, using the parser registered for that key.
		if (paramSet!=null && paramSet.hasSource(key))
			stateData.putValue(key, paramSet.getParsers().get(key).parseValue(data));		
	}
	@Override
	public String[] getRoles(){
	    // Roles configured on the action replace the inherited roles entirely.
	    if (action.getRoles()!=null)
	        return action.getRoles();
	    else
	        return super.getRoles();
	}
	
    @Override
    public ESIVSet getStateData(){
		return stateData;
    }

	public boolean doExecutePreparsing(Connection jdbcConn, String queryString, List<ESIVSet> dbgList) throws RESTException{
		// Imports are checked first, then query-string values are merged over stateData, and only
		// then does shared pre-parsing run, so those blocks can see the query values.
		checkForImports(dbgList);
		if (queryString!=null && action.getFuncParamSet()!=null){
			ESIVSet data=parseQueryString(action.getFuncParamSet().getParamList(), queryString,dbgList);
			if (data!=null)
				stateData.putAll(data);					
		}
		doSharePreparsing(jdbcConn, dbgList);		
        // A stop set during shared pre-parsing skips the action's own pre-parsing block.
        if (stop){
            return false;
        }
		if (action.getPreParsingExec()!=null){
			AppExecEarlyReturn result=null;
			try{
			    result=action.getPreParsingExec().execBlock(jdbcConn, getStateData(),flags,headers,sessions,dbgList);
		    }catch(AppExecException e){
			    throw new RESTException(getEntity(), 500,e);
		    }catch(RuntimeException e){
			    throw new RESTException(getEntity(), "Runtime error failed",e);
            }catch(ESIException e){
                throw new RESTException(getEntity(), "preparsing failed",e);
			}finally{
			    if (result!=null){
			        if(result.isStopRun())
			            stop=true;
		            if (result.getStatus()>0)
		                lastStatus=result.getStatus();
    			    if (result.isRedirect())
                        earlyRedirection=result.getLocation();
            		if (result.isException()){
            			if (result.getException()!=null)
            				throw new RESTException(getEntity(),lastStatus, result.getException().getErrorCode(),result.getException().getMessage());
            			else
            				throw new RESTException(getEntity(),lastStatus,"Undefined pre-parse exception");            			
            		}
			    }
            }
		}
		// The caller learns through this value whether to go on to doExecuteAndRead.
		return !stop;
	}

	@Override
	public boolean usingParam(String param) {
		AppParamSet paramSet=action.getFuncParamSet();
		return paramSet!=null && paramSet.hasSource(param);
	}		

	@Override
	public void doExecuteAndRead(Connection jdbcConn, Map<String,String[]> paramMap, Map<String,ESIValue> nonParsingMap,List<ESIValue> freeResourceList,List<ESIVSet> dbgList)
	throws RESTException,IOException
	{
	    if (stop) return;
		AppParamSet paramSet=action.getFuncParamSet();
		// With an empty paramMap, parsing and both check phases are skipped and the main block
		// runs directly.
		if (paramSet!=null && !paramMap.isEmpty()){
		    try {
			    List<AppParam> appParams=paramSet.getParamList();
			    for (AppParam p:appParams){
			        // Values are looked up by source name and stored under the parameter name.
			        // Sources missing from paramMap fall back to already-built values in
			        // nonParsingMap.
			        String[] vals=paramMap.get(p.getSourceName());
			        if (vals!=null){
			            doParse(stateData,p,vals);
			        }else if (nonParsingMap.containsKey(p.getSourceName())){
			            stateData.putValue(p.getName(), nonParsingMap.get(p.getSourceName()));
			        }
			    }
				// Phase 1 works only on stateData, while phase 2 also gets the connection. A
				// failure in either phase becomes a 400 response.
				paramSet.checkPhase1(stateData,dbgList);
				paramSet.checkPhase2(jdbcConn, stateData,dbgList);
		    }catch(ESIException e1){
		        throw new RESTException(400,e1);
		    }
		}
	    execMainBlock(jdbcConn,dbgList);		
	}
	
	@Override
	public void doExecuteAndRead(Connection jdbcConn,String contentType, String contentEncoding, InputStream dataInput, long dataLength,List<ESIValue> freeResourceList,List<ESIVSet> dbgList)
	throws RESTException,IOException
	{
	    if (stop) return;
		// Substituting EMPTY_PARAM_SET lets the code below use paramSet without null checks.
		AppParamSet paramSet=action.getFuncParamSet()!=null ? action.getFuncParamSet() : AppParamSet.EMPTY_PARAM_SET;
		AppBlockMain mainBlock=action.getMainExec();
		// A parameter sourced from "/" or "$" takes the whole body. For example, an
		// application/json body with a "$" parameter skips JSON parsing and goes to the LOB
		// branch.
		boolean asLob=paramSet.hasSource("/") || paramSet.hasSource("$");
		// Field-level parse errors reported by the readers are gathered here instead of aborting,
		// and are merged into a single 400 error after the body is read.
		Map<String,ESIException> parseExceptions=new HashMap<>(4);
		if (!asLob && (contentType.startsWith("text/json") || contentType.startsWith("application/json"))){
			JsonStructure jsonInput=null;
			// Whole-document reading needs a known length. A length of -1 gives 411, and a length
			// of 2000000 gives 413 because it exceeds 1048576.
			if (mainBlock!=null && mainBlock.isDigReading()){ // completed input parsing for JSON
			    if (dataLength<=0)
			        throw new RESTException(411,"the completed parser required content-length header");
			    if (dataLength> MAX_INPUT_LENGTH)
			        throw new RESTException(413,"the completed parser only support maximum content length not exceed to "+ MAX_INPUT_LENGTH+" bytes");
    	         // Try-with-resources closes the reader once the full document has been read.
    	         try (JsonReader jsonReader = Json.createReader(dataInput)) {
    	    	     jsonInput= jsonReader.read();
    	         }catch(JsonException e){
    	        	 throw new RESTException(400,e);
    	         }
    			// A body that is not a JSON object, such as an array, sets no parameters and
    			// raises no error here.
    			if (jsonInput.getValueType().equals(JsonValue.ValueType.OBJECT) && paramSet!=null){
    			    try {
        	            Map<String,ESIValueParse> parserMap=paramSet.getParsers();
        	            if (parserMap==null)
        					throw new RESTException(500,"No parser found for JSON data");
        				ESIVSetJsonObjectSource dataParse=ESIVSetJsonObjectSource.newInstance(parserMap);
        				if (action.getInputWrap()!=null){
        				    dataParse.setProperty("wrapped-key", action.getInputWrap());
        				}
        				ESIVSet row=dataParse.getValueSet(jsonInput,parseExceptions);
         			
        				if (row!=null){
        					// Only keys present in the parsed row are copied, so absent fields
        					// keep whatever value stateData already held.
        					for (AppParam p:paramSet.getParamList()){
        						if (row.containsKey(p.getSourceName()))
        							stateData.putValue(p.getName(), row.get(p.getSourceName()));
        					}
        					paramSet.checkPhase1(stateData,dbgList);
        					paramSet.checkPhase2(jdbcConn, stateData,dbgList);
        					
        				}
    				}catch(ESIException e1){
    			        throw new RESTException(400,e1);
    				}
    			}
			}else{ //input is stream
			    try {
    	            Map<String,ESIValueParse> parserMap=paramSet.getParsers();
    	            if (parserMap==null)
    					throw new RESTException(500,"No parser found for JSON data");
    				ESIVSetJsonStreamSource dataParse=ESIVSetJsonStreamSource.newInstance(parserMap);
    				if (action.getInputWrap()!=null){
    				    dataParse.setProperty("wrapped-key", action.getInputWrap());
    				}
    				ESIVSet row=dataParse.getValueSet(dataInput,parseExceptions);
    				if (row!=null){
    					for (AppParam p:paramSet.getParamList()){
    						if (row.containsKey(p.getSourceName()))
    							stateData.putValue(p.getName(), row.get(p.getSourceName()));
    					}
    					paramSet.checkPhase1(stateData,dbgList);
    					paramSet.checkPhase2(jdbcConn, stateData,dbgList);
    					
    				}
				}catch(ESIException e1){
			        throw new RESTException(400,e1);
				}
			}		        
		}else if (!asLob && (contentType.startsWith("text/xml") || contentType.startsWith("application/xml"))){
			// Whole-document XML reading is rejected with 503.
			if (mainBlock!=null && mainBlock.isDigReading()){ // completed input parsing for XML
				throw new RESTException(503,"Not supported completed XML parsing yet");
			}else{
			    try {
    	            Map<String,ESIValueParse> parserMap=paramSet.getParsers();
    	            if (parserMap==null)
    					throw new RESTException(500,"No parser found for XML data");
    				ESIVSetXmlStreamSource dataParse=ESIVSetXmlStreamSource.newInstance(parserMap);
    				if (action.getInputWrap()!=null){
    				    dataParse.setProperty("wrapped-key", action.getInputWrap());
    				}
    				ESIVSet row=dataParse.getValueSet(dataInput,parseExceptions);
    				if (row!=null){
    					for (AppParam p:paramSet.getParamList()){
    						if (row.containsKey(p.getSourceName()))
    							stateData.putValue(p.getName(), row.get(p.getSourceName()));
    					}
    					paramSet.checkPhase1(stateData,dbgList);
    					paramSet.checkPhase2(jdbcConn, stateData,dbgList);
    					
    				}
				}catch(ESIException e1){
			        throw new RESTException(400,e1);
				}
			}
		}else{
	        boolean isLob=false;
   			if (asLob){
   				// Only the first LOB parameter sourced from "/" or "$" is loaded, because of the
   				// break. Its type "clob" selects character data.
   				for (AppParam p:paramSet.getParamList()){
   				    if (p.isLOB() && ("/".equals(p.getSourceName()) || "$".equals(p.getSourceName()))){
   		   				ESIValueLOB lob=null;
           				try{
  	                		lob=ESIValueLOB.loadLOB(jdbcConn, dataInput,"clob".equals(p.getType()));
    	              		// The LOB is added to freeResourceList so that the caller can release
    	              		// it after the request.
    	              		freeResourceList.add(lob);
    	              		stateData.putValue(p.getName(), lob);
    	              		isLob=true;
         				}catch(SQLException e){
           					throw new RESTException(entity, 500, e);
          				}catch(ESIException e){
    	            		throw new RESTException(entity, 400, e);
    	    			}
   				        break;
   				    }
    			}
    		}
    		// Any other content type, or an asLob set whose "/" or "$" parameter is not a LOB,
    		// ends in 415. For example, a text/plain body with no "/" source gives 415.
    		if (!isLob)
    			throw new RESTException(415,"Not supported content-type "+contentType);		        
		}
		if (!parseExceptions.isEmpty()){
			// The errors are merged into one exception that keeps the first one's name and joins
			// all messages with newlines, in the map's iteration order.
			Iterator<ESIException> i=parseExceptions.values().iterator();
			ESIException e=null;
			while (i.hasNext()){
				ESIException el=i.next();
				if (e==null)
					e=el;
				else
					e=new ESIException(e.getName(),e.getMessage()+"\n"+el.getMessage());
			}
		    throw new RESTException(400,e);
		}

	    // The main block runs only after the body has been fully consumed and validated.
	    execMainBlock(jdbcConn,dbgList);
		
	}
	/**
	 * Does nothing when the action has no main block. Otherwise it applies the block's stop,
	 * status, redirect and exception outcome in the same way as the pre-parsing step.
	 */
	private void execMainBlock(Connection jdbcConn, List<ESIVSet> dbgList) throws RESTException {
		AppBlockMain mainBlock=action.getMainExec();
		AppExecEarlyReturn result=null;
	    if (mainBlock!=null){
	    	try{
	    		result=mainBlock.execBlock(jdbcConn, stateData,flags,headers,sessions,dbgList);
	    	}catch(AppExecException e){
		    	throw new RESTException(getEntity(), 500,e);
			}catch(ESIException e){
		    	throw new RESTException(getEntity(),"SQL error.",e);
			}catch(RuntimeException e){
				throw new RESTException(getEntity(), "execMainBlock failed",e);
			}finally{
				if (result!=null){
			        if(result.isStopRun())
			            stop=true;
		            if (result.getStatus()>0)
		                lastStatus=result.getStatus();
	    			if (result.isRedirect())
	                    earlyRedirection=result.getLocation();
	        		if (result.isException()){
	        			if (result.getException()!=null)
	        				throw new RESTException(getEntity(),lastStatus, result.getException().getErrorCode(),result.getException().getMessage());
	        			else
	        				throw new RESTException(getEntity(),lastStatus,"Undefined exception");            			
	        		}
				}
	    	}
	    }
	}

	
	@Override
	public RESTAction getAction(){
		return action;
	}

	@Override
	public String getFailAuthorizationMessage() {
		return authorizationMessage;
	}

	@Override
	public RESTWriter getLastPhaseWriter(){
		// After a stop or redirect the post block is bypassed. Headers and sessions are handed to
		// the writer only when at least one is non-empty.
		if (stop || earlyRedirection!=null){
			if (headers.isEmpty() && sessions.isEmpty())
				return new AppFunctionWriter(lastStatus,earlyRedirection, getStateData(), getEntity().getDocumentName(),desc);	
    		else
	    		return new AppFunctionWriter(lastStatus,earlyRedirection, getStateData(), getEntity().getDocumentName(),desc,headers,sessions);
		}else if (action.getPostExec()!=null)
			return new AppFunctionWriter(lastStatus,stateData, getEntity().getDocumentName(),desc,action.getPostExec(),flags,headers,sessions);
		else{
		    if (headers.isEmpty() && sessions.isEmpty())
				return new AppFunctionWriter(lastStatus,null,stateData, getEntity().getDocumentName(),desc);
			else
				return new AppFunctionWriter(lastStatus,null,stateData, getEntity().getDocumentName(),desc,headers,sessions);		    
		}
	}

}
