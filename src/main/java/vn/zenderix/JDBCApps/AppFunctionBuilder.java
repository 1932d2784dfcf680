/*
 * Builds an AppFunction from a <RestFunction> XML element. loadDocument walks the element's
 * children once and fills the builder fields. Each block kind may appear at most once, with alias
 * tags sharing one key. Block parsing is passed to the AppMainLoader, and its errors are re-thrown
 * with the function name added. build hands the collected fields and the inherited update value to
 * the AppFunction constructor. reset restores the defaults so one builder can parse several
 * definitions.
 */
package vn.zenderix.JDBCApps;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTActionBuilder;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterFactory;

public class AppFunctionBuilder extends RESTActionBuilder
{
	
	private final AppMainLoader loader;
	private final String fileName;
	
	/**
	 * Stays null until <name> is read, so errors raised by earlier blocks carry a null name.
	 */
	String name = null;
	String description = null;
	/**
	 * Empty blocks are the defaults, so build works when a block is missing; only the error block
	 * defaults to null.
	 */
	AppBlockPreparse funcPreExec = AppBlockPreparse.EMPTY_PREPARSE_BLOCK;
	AppBlockMain mainExec = AppBlockMain.EMPTY_BLOCK;
	AppBlockWrite funcWriteExec = AppBlockWrite.EMPTY_WRITE_BLOCK;
	AppBlockError funcErrorExec = null;
    ESIWriterDescriptor writerConfig = null;
    String inputWrap = null;
    /**
     * Becomes true only when the main execution block reports dig reading.
     */
    boolean completedParsing = false;
    
    //Application parameter declarations
    AppParamSet funcParamSet = AppParamSet.EMPTY_PARAM_SET;
    /**
     * Header parameters are created with the third newInstance argument true; attribute and
     * session parameters with false.
     */
    Set<AppParam> attributeExtract = new HashSet<>();
    Set<AppParam> headerExtract = new HashSet<>();
    Set<AppParam> sessionExtract = new HashSet<>();

    /**
     * Applied as the writer's rootName only when non-null at the time a <writer> is read.
     */
    String documentRoot = null;
    
    public AppFunctionBuilder(Element elm, AppMainLoader loader, String fileName) throws ESIException
    {
        super(elm);
        this.loader = loader;
        this.fileName = fileName;
    }
    
    /*
     * Reads the child elements of a <RestFunction> definition; each block may appear only once.
     */
    public void loadDocument(Element rootDoc, BiFunction<AppCustomMethodFactory.ConfigSpace,String,ESIValue> propertyGetter) throws ESIException
    {
        // Accepts the element given to the constructor, or any element named RestFunction.
        if(rootDoc != super.configElement && !rootDoc.getNodeName().equals("RestFunction"))
    		throw new ESIException("Not a RestFunction definition file");
    	
    	// Alias tags share a key: paramDefine/parameters, pre-execute/pre-parsing,
    	// execute/execution, return-write/exec-write.
    	Set<String> loadedBlock = new HashSet<>(5);
    	for (Node child = rootDoc.getFirstChild(); child != null; child = child.getNextSibling()) {
	    	// Text and comment nodes between elements are skipped.
	    	if(child.getNodeType() == Node.ELEMENT_NODE) {
				switch(child.getNodeName()) {
				case "name":
					// A repeated <name> or <description> is not rejected; the last one wins.
					name = child.getTextContent();
					break;
				case "description":
					description = child.getTextContent();
					break;
				case "varDefine":
					throw new ESIException(name, "(varDefine) is deprecated");
				case "attribute":
					if(loadedBlock.contains("attribute"))
			       		throw new ESIException(name, "<attribute> is duplicated");
		            loadedBlock.add("attribute");
		            try {
		               	// Each element child becomes one AppParam resolved against the loader's
		               	// dictionary; the Set collapses parameters that compare equal.
		               	for(Node imp = child.getFirstChild(); imp!=null; imp = imp.getNextSibling())
		               		if(imp.getNodeType()==Node.ELEMENT_NODE)
		               			attributeExtract.add(AppParam.newInstance((Element)imp, loader.getDict(), false));
                    } catch (ESIException e) {
		               	throw new ESIException(e.getName(),"function \""+name+"\"/<attribute>: "+e.getMessage());
		            }
		            break;
				case "header":
					if(loadedBlock.contains("header"))
			       		throw new ESIException(name, "<header> is duplicated");
		            loadedBlock.add("header");
		            try {
		               	for(Node imp = child.getFirstChild(); imp!=null; imp = imp.getNextSibling())
		               		if(imp.getNodeType()==Node.ELEMENT_NODE)
		               			headerExtract.add(AppParam.newInstance((Element)imp, loader.getDict(), true));
		            } catch (ESIException e) {
		               	throw new ESIException(e.getName(),"function \""+name+"\" (header)"+e.getMessage());
		            }
		            break;
				case "session":
					if(loadedBlock.contains("session"))
			       		throw new ESIException(name, "<session> is duplicated");
		            loadedBlock.add("session");
		            try {
		               	for(Node imp = child.getFirstChild(); imp!=null; imp = imp.getNextSibling())
		               		if(imp.getNodeType()==Node.ELEMENT_NODE)
		               			sessionExtract.add(AppParam.newInstance((Element)imp, loader.getDict(), false));
		            } catch (ESIException e) {
		               	throw new ESIException(e.getName(),"function \""+name+"\"/(session)"+e.getMessage());
		            }
		            break;
				case "paramDefine":	
				case "parameters":
					if(loadedBlock.contains("parameters"))
			       		throw new ESIException(name, "<paramDefine> / <parameters> is duplicated");
		            loadedBlock.add("parameters");
					try {
						// The whole parameters element is parsed as one set and replaces the empty
						// default.
						funcParamSet = AppParamSet.newInstance((Element)child, loader.getDict());
		            } catch (ESIException e) {
		               	throw new ESIException(e.getName(),"function \""+name+"\"/(parameters)"+e.getMessage());
		            }
					break;
				case "permission":
		            // Throws UnsupportedOperationException rather than ESIException, so callers
		            // that catch only ESIException do not catch it.
		            throw new UnsupportedOperationException("ESI-Apps 3.5 not support <permission>");
				case "writer":
		            // Uniqueness here is tested through writerConfig being non-null rather than
		            // through loadedBlock.
		            if(writerConfig != null) 
		                throw new ESIException(name, "now only accept one customized writer");
		            try 
		            {
						writerConfig = ESIWriterFactory.buildWriterDescriptor(baseDir, (Element)child);
						if(documentRoot!=null)
		            		writerConfig.setConfigParam("rootName", documentRoot);
						// JSON writers get colName and resultName cleared.
						if(writerConfig.getDescriptorType().equals("JSON")) {
			                writerConfig.setConfigParam("colName",  null);
			                writerConfig.setConfigParam("resultName",  null);
			            }
					} catch (ESIException e) {
						// Re-wrapping keeps only the message and drops the error's name.
						throw new ESIException(e.getMessage());
					}
		            break;
				case "pre-execute":				
				case "pre-parsing":
		            if(loadedBlock.contains("pre-execute")) 
		           		throw new ESIException(name, "<pre-execute> or <pre-parsing> is duplicated");
		            loadedBlock.add("pre-execute");
		            try{
		            	funcPreExec = loader.loadAppPreExecBlock((Element)child);
		            } catch (ESIException e) {
		            	throw new ESIException(e.getName(), e.getMessage()+" (in pre-parsing block of function \""+name+"\")");
		        	}
		            break;
				case "execute":
				case "execution":
		            if(loadedBlock.contains("execute")) 
		           		throw new ESIException(name, "RestFunction has only one <execution> or <execute> element!");
		            loadedBlock.add("execute");
		            try {
			            mainExec = loader.loadAppExecBlock((Element)child);
			            // input-wrap is read only from the execution element.
			            if(((Element)child).hasAttribute("input-wrap"))
			                inputWrap = ((Element)child).getAttribute("input-wrap");
			            // Another element type cannot set completedParsing.
			            if(mainExec.isDigReading()) //only main exec dig-group-reading can set completed-parsing
			            	completedParsing = true;
		            } catch (ESIException e) {
		            	throw new ESIException(e.getName(), e.getMessage()+" (in execution block of function \""+name+"\")");
		        	}
		            break;
				case "return-write":
				case "exec-write":
		            if(loadedBlock.contains("exec-write")) 
		           		throw new ESIException(name, "RestFunction has only one <exec-write> element!");
		            loadedBlock.add("exec-write");
		            try {
			            funcWriteExec = loader.loadAppPostExecBlock((Element)child);
			            // The root output reaches the writer only when <writer> came before this
			            // element; otherwise just a log note is written.
			            if(funcWriteExec.getRootOutput()!= null) {
			            	if(writerConfig != null) {
			            		writerConfig.setConfigParam("rootName", funcWriteExec.getRootOutput());
			            		writerConfig.setConfigParam("singleRootResult", true);
			            	} else
			                	AppMainLoader.log.info("Function["+name+"]: Note Set the rootOutput should define a writer, in-case writing out as an Array at root.");
			            }
		            } catch (ESIException e) {
		            	throw new ESIException(e.getName(), e.getMessage()+" (in exec-write block of function \""+name+"\")");
		            }
		            break;
		            
				case "exception-write":
		            if(loadedBlock.contains("exception-write")) 
		           		throw new ESIException(name, "RestFunction has only one <exception-write> element!");
		            loadedBlock.add("exception-write");
		            try {
		            	funcErrorExec = loader.loadAppErrorBlock((Element)child);
		            } catch (ESIException e) {
		            	throw new ESIException(e.getName(), e.getMessage()+" (in exception-write block of function \""+name+"\")");
		            }
		            break;
				default: 
		            // Any other element stops loading, so misspelled tags fail instead of being
		            // ignored.
		            throw new ESIException(name, "Unknown element <"+child.getNodeName()+" />!");
				}
	    	}
    	}
	}

    @Override
	public RESTAction build(RESTEntity ownerEntity) {
		// update is inherited from RESTActionBuilder.
		return new AppFunction(name, description, writerConfig,
				funcPreExec, mainExec, funcWriteExec, funcErrorExec,
				funcParamSet, inputWrap, update, completedParsing, attributeExtract, headerExtract, sessionExtract);
	}
	
	public String getName() {
		return this.name;
	}
	
	@Override
	public void reset() {
		name = null;
		description = null;
		funcPreExec = AppBlockPreparse.EMPTY_PREPARSE_BLOCK;
		mainExec = AppBlockMain.EMPTY_BLOCK;
		funcWriteExec = AppBlockWrite.EMPTY_WRITE_BLOCK;
		funcErrorExec = null;
	    // Unlike a fresh builder, which starts with a null writerConfig, reset takes the loader's
	    // default writer.
	    writerConfig = loader.getDefaultWriter();
	    inputWrap = null;
	    completedParsing = false;
	    funcParamSet = AppParamSet.EMPTY_PARAM_SET;
	    // The extract sets are cleared in place, not replaced by new sets.
	    attributeExtract.clear();
	    headerExtract.clear();
        sessionExtract.clear();
        documentRoot = null;
	}
}
