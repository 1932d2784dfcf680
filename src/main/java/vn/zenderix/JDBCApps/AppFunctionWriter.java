package vn.zenderix.JDBCApps;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.RestApi.RESTWriter;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
This is the class for writing-out content in dbrest-jdbc-app. This content
is got by the AppFunction.execute() and is written-out by the following
Servlet code. Beside of this content, all prepared HTTP headers are also
added to the output.
*/
@SuppressWarnings("deprecation")
public class AppFunctionWriter implements RESTWriter {

/**
 * Data is written only when there is a block to run or a redirect to report. The constructors
 * without a block always set postExec to null.
 */
private static final Logger log = Logger.getLogger( AppFunctionWriter.class.getName() ) ;

protected final int           status ;
protected final String        location ;
protected final String        documentName ;
protected final ESIWriterDescriptor desc ;

private   final AppBlockWrite    postExec ;
private   final ESIVSet          stateData ;
private   final Set<String>      flags ;
private   final Map<String,ESIValue>  headers ;
private   final Map<String,ESIValue>  sessions ;


/**
 This is the constructor, when no data writing out but Location header is used. 
 @param  status   HTTP status for response
 @param  location the full qualified URL for redirection
 @param  sdata    write-out state data, content parse names should be in this one
 @param  docName  the name of root content
 @param  desc     the content descriptor will decide how to write out the content
          see  ESIWriterDescriptor for details on ESIWriterDescriptor data
 */ 
public AppFunctionWriter ( int status, String location, ESIVSet sdata, String docName, ESIWriterDescriptor desc )
{
 // Headers and sessions become empty maps rather than null, so getSessionData's assertion holds
 // and doExecuteAndWrite adds no headers.
 stateData = sdata ;
 this.status = status ;
 this.location = location ;
 this.desc = desc ;
 this.documentName = docName ;
 postExec = null ;
 flags = null ;
 this.headers  = Collections.emptyMap() ;
 this.sessions = Collections.emptyMap() ;
}
 

/**
 This is the constructor, when no data writing out but Location header is used. 
 @param  status   HTTP status for response
 @param  location the full qualified URL for redirection
 @param  sdata    write-out state data, content parse names should be in this one
 @param  docName  the name of root content
 @param  desc     the content descriptor will decide how to write out the content
          see  ESIWriterDescriptor for details on ESIWriterDescriptor data
 @param  headers  values for HTTP headers got from parse of function
 @param  sessions values for HTTP session data got from parse of function
 */ 
public AppFunctionWriter ( int status, String location, ESIVSet sdata, String docName, ESIWriterDescriptor desc,
             Map<String,ESIValue> headers, Map<String,ESIValue> sessions )
{
 // Sessions are stored as given. If they are null, needSessionData and invalidateSessionData
 // return false, but getSessionData fails its assertion.
 stateData = sdata ;
 this.status = status ;
 this.location = location ;
 this.desc = desc ;
 this.documentName = docName ;
 postExec = null ;
 flags = null ;
 this.headers  = headers ;
 this.sessions = sessions ;
}
         

/**
 This is the constructor, when data from database will be written out, if context
 for function body does not produce exception. If exception happened, this exception
 will be written-out while context is re-created.
 @param  status   HTTP status for the constructed HTTP response
 @param  sdata    write-out state data, content parse names should be in this one
 @param  docName  the name of root content
 @param  desc     the content descriptor will decide how to write out the content
          see  ESIWriterDescriptor for details on ESIWriterDescriptor data
 @param  postExec the content writer block, it will be executed to produce the final content
 @param  headers  values for HTTP headers got from parse of function
 @param  sessions values for HTTP session data got from parse of function
 */ 
public AppFunctionWriter ( int status, ESIVSet sdata, String docName, ESIWriterDescriptor desc, AppBlockWrite postExec, Set<String> flags,
             Map<String,ESIValue> headers, Map<String,ESIValue> sessions )
{
 // Location is always null here, so isRedirection is false and doExecuteAndWrite takes the block
 // branch.
 stateData = sdata ;
 this.status = status ;
 this.location = null ;
 this.documentName = docName ;
 this.desc = desc ;
 this.postExec = postExec ;
 this.flags  = flags ;
 this.headers  = headers ;
 this.sessions = sessions ;
}


public int     getStatus()
{ return this.status ; }


@Override
public boolean needWritingOut()
{
 // A writer with neither a block nor a location, even with headers, reports that nothing needs
 // writing out.
 return ( this.postExec != null || this.location != null ) ;
}


@Override
public String[]  getTrailerHeaders() throws ESIException
{ return EMPTY_TRAILER ; }


@Override
public Charset   getEncoding()
{
 // A null descriptor means no body, so there is no encoding to report.
 if ( this.desc == null ) return null ;
 else                     return desc.getEncoding() ;
}


@Override
public Map<String,Object>  getSessionData()
{
 assert sessions != null ;
 
 // Entries that are null or hold an ESI null value are dropped. The rest are stored as strings in
 // the iteration order of the sessions map.
 Map<String,Object>  objMap = new LinkedHashMap<>( sessions.size() ) ;
 
 for ( String k : sessions.keySet() )
 { 
   ESIValue v = sessions.get(k) ;
   if ( v != null && !v.isNull() )
      objMap.put(k,v.toString() );
 }
 
 return objMap ;
}


@Override
public boolean   needSessionData()
{ return ( sessions != null && !sessions.isEmpty() ) ; }


/**
 * Invalidation needs both the key declared in sessions and a true value for it in stateData;
 * either one alone returns false.
 */
@Override
public boolean   invalidateSessionData()
{ if ( sessions != null )
  { return ( sessions.containsKey("set-session-invalidate") &&
             stateData.contains ("set-session-invalidate") && stateData.get("set-session-invalidate").isTrue() ) ;
  }
  else
    return false ;
}


public boolean   isRedirection()
{ return ( this.location != null ) ; } 


public String   getRedirectLocation()
{ return this.location ; }


/**
 * Headers are always sent first, then Content-Type, then the body. Limit and offset go unchanged
 * to the write block. IOException comes only from opening or closing the output.
 */
public void   doExecuteAndWrite( Connection jdbcConn, BiConsumer<String,ESIValue> headerSetter, BiConsumer<String,ESIValue> trailerSetter,
				      Supplier<OutputStream> getDataOutput, int limit, int offset, List<ESIValue> freeResourceList, List<ESIVSet> dbgList ) throws IOException
{	
 // This stays null when execWriteBlock throws, so onWriteEnd runs only after the block completed.
 AppExecReturn   blockResult[] = null ;
 
 // Once the output stream has been taken from the supplier, later failures are only logged. Before
 // that, a separate error document is written.
 boolean         gotOutput = false ;
 
 try {
   
   // Headers are set before the null-descriptor return, so header-only responses still carry them.
   // Null header values are skipped.
   if ( headers != null )
   {
     for ( String k : headers.keySet() )
     {
       ESIValue v = headers.get(k) ;
       if ( v != null )
         headerSetter.accept( k, v ) ;
     }
   }
   
   if ( desc == null ) return ; // no data body
  
   String contentType ;
   String descType = desc.getDescriptorType() ;
   
   // Only the text formats get a charset parameter, e.g. "application/json; charset=UTF-8". Other
   // content types are sent unchanged.
   if ( descType.equals("JSON") || descType.equals("XML") || descType.equals("CSV") )
        contentType = desc.getContentType() + "; charset=" + desc.getEncoding().displayName() ;
   else contentType = desc.getContentType() ;

   headerSetter.accept( "Content-Type", ESIValue.buildValue("string", contentType) ) ;
   
   // Try-with-resources closes the writer before the stream, so the writer can flush into a
   // still-open stream.
   try ( OutputStream dataOutput = getDataOutput.get() ;
		 ESIWriter writer = desc.newWriter( dataOutput ) )
   {
 
     gotOutput = true ;
	  
     try {
    
       // The block can read this value to produce different output per writer type.
       stateData.putValue( "run-writer-type", writer.getWriterType() ) ; // for multitype support for output
  
       writer.attachDebugList( dbgList ) ;
    
       // this code make sure exception will output after the begin document
       // Much REST API needs the document name in JSON/XML
     
       if ( postExec != null )
       {
         // With no programmed root output this method writes beginDocument and endDocument.
         // Otherwise the block writes its own root.
         boolean rootWriteOutside = ( postExec.getRootOutput() == null || postExec.getRootOutput().isEmpty() ) ;
       
         if ( rootWriteOutside ) // no programmed output root for service, write the document root here
         { writer.beginDocument( documentName ) ;
         }
       
         try {
           blockResult = postExec.execWriteBlock( jdbcConn, stateData, flags, writer, limit, offset, dbgList ) ;
         }
         catch ( AppExecException e )
         {
           // The exception is printed inside the root already opened, and endDocument still
           // follows, so the document stays complete.
           if ( rootWriteOutside ) // we need output here to conduce root
           {
             writer.printException( e ) ; 
           }
           else
             throw e ; // need outside process
         }

         if ( rootWriteOutside )
         { writer.endDocument() ;
         }
      
       } // if ( postExec != null ) {
       
       else 
         if ( location != null )
       {
         writer.beginDocument( documentName ); // recommended ROOT name for this data object
         writer.writeValueSet( "Redirection", ESIValue.buildValue("int",status) ) ;
         writer.writeValueSet( "Location", location ) ;      
         writer.endDocument();
       }
      
     } catch ( AppExecException e )
       {
         // Block failures are logged and not rethrown. The debug sets appear only at fine level.
         log.warning ( e.toString() ) ;
      
         if ( dbgList != null )
         {
           for ( ESIVSet d : dbgList )
             log.fine( d.toString() ) ;
         }
      
       } finally 
       {
         if ( blockResult != null )
         postExec.onWriteEnd( blockResult, stateData, flags ) ;
       }

	} catch ( RuntimeException | ESIException e )
	  {
		// After output was obtained, writing an error document could mix with partial content, so
		// the exception is only logged.
		if ( gotOutput )
		{
		  log.warning( "Exception in write-out " + e.toString() ) ;
		}
		else
		{
		  // This opens a second stream from the supplier and writes a document that holds only the
		  // exception.
		  try (
			 OutputStream errOutput = getDataOutput.get() ;
	 		 ESIWriter errWriter = desc.newWriter( errOutput ) )
		  {
		    errWriter.attachDebugList( dbgList ) ;
		    errWriter.beginDocument( documentName ) ;
		    errWriter.printException( e ) ;
		    errWriter.endDocument() ;
		  } catch ( ESIException writeEx )
			  { log.warning( "Exception in error write-out " + writeEx.toString() ) ; }
		}
	  }
 }
 catch ( ESIException e )
 {
   // Any ESIException escaping the handlers is wrapped, so the method declares only IOException.
   throw new RuntimeException(e) ;
 }
}


}
