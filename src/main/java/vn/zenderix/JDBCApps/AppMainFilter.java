/*
 * Runs a request-preparation step before the rest of the filter chain for one configured REST
 * application. Values are gathered into one variable set from request attributes, selected
 * headers, existing session attributes and the query string. A pre-parsing block, if the
 * application has one, is then executed against that set. Its output is applied to the response as
 * headers, session attributes, status or redirection. Depending on its result, the filter either
 * stops or passes the request on. The data source and the application key are set up once in init
 * and only read in doFilter.
 */
package vn.zenderix.JDBCApps;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTServlet;

/**
Filter to execute AppParam and AppBlock from BLOCK object
Filter is more convenient for configuration, especially context listener
may not executed earlier than Error context listeners in the server.
*/

public class AppMainFilter extends HttpFilter
{
	
private static final long     serialVersionUID = 1L ;

/**
 * Set by init from the filter or context parameter, and used only to look up the data source.
 */
protected String dbResourceName = null ;
protected DataSource dataSource = null ;
protected String appKey = null ;

@Override
protected void  doFilter( HttpServletRequest request, HttpServletResponse response, FilterChain chain )
    throws IOException, ServletException
{
    
 boolean stop = false ;
  
 // If init did not resolve both the key and the data source, every request passes straight through
 // to the chain.
 if ( appKey != null && dataSource != null )
 {
  // The application instance is stored as a servlet context attribute under appKey; an absent or
  // foreign instance is only logged, and the chain still runs.
  RESTInstance instance = (RESTInstance) request.getServletContext().getAttribute(appKey) ;
  if ( instance instanceof AppMainInstance )
  {
   AppMainInstance app = (AppMainInstance) instance ;	 
  
   ESIVSet   runVar = new ESIVSet() ;
   try {
 
    for ( Map.Entry<String,AppParam> attrExtract : app.getAttributeExtractMap().entrySet() )
    {
     Object obj = request.getAttribute( attrExtract.getKey() ) ;
     if ( obj != null )
         runVar.putValue (attrExtract.getValue().getName(), attrExtract.getValue().parseValue( obj.toString() ) ) ;
    }
   
    // The buffer is reused for every header and keeps at most ten values per header; copyOf trims
    // it to the count read, so a header with 3 values gives a 3-element array.
    String values[] = new String[10] ;
    Enumeration<String>  hnames = request.getHeaderNames() ;
   
    while ( hnames.hasMoreElements() )
    {
     String  header = hnames.nextElement() ;
     String headerLC  = header.toLowerCase() ;
     int    i = 0 ;
     Enumeration<String>  evals = request.getHeaders( header ) ;
   
     while ( evals.hasMoreElements() && i < values.length ) 
    	 values[i++] = evals.nextElement() ;
     String headerValues[] = Arrays.copyOf( values, i ) ;
   
     // The lookup uses the lower-cased header name, so only lower-case keys in the header extract
     // map can match.
     AppParam p = app.getHeaderExtractMap().get( headerLC ) ;
     if ( p != null )
          runVar.putValue( p.getName(), p.parseValue( headerValues ) );    
    }
   
    if ( ! app.getSessionExtractMap().isEmpty() )
    {
     // Passing false reads an existing session without creating one just to extract values.
     HttpSession session = request.getSession( false ) ;
     if ( session != null )
     {
 	  for ( Map.Entry<String,AppParam> sessionExtract : app.getSessionExtractMap().entrySet() )
	  {
	   Object obj = session.getAttribute( sessionExtract.getKey() ) ;
	   if ( obj != null )
	     runVar.putValue (sessionExtract.getValue().getName(), sessionExtract.getValue().parseValue( obj.toString() ) ) ;
	  }
	}
   }
 
  String queryString = request.getQueryString() ;  
  if ( queryString != null && ! queryString.isEmpty() )
  { 
   Map<String,Object>  paramData = AppFunctionBaseExec.extractQueryString( queryString ) ;
   
   for ( Map.Entry<String,Object> entry : paramData.entrySet() )
   { 
    // The query-string parser yields a String for a single value and a String[] otherwise, which
    // becomes a string array value.
    if ( entry.getValue() instanceof String )  // got one string value
        runVar.putValue( entry.getKey(), (String) entry.getValue() ) ;
   	  else // got more string values, must be the name-value pair style
   	  {   ESIValueArray  array = new ESIValueArray( "string" ) ;
           for ( String value : (String[]) entry.getValue() )
		      array.addArrayValue( value ) ;
        	  runVar.putValue( entry.getKey(), array.toValue() ) ;
   	  }
    }
   }
  
  } catch ( ESIException e )
  {
   throw new ServletException( e )  ;
  }
		   
  //  now execute the preexec block
  //  instance will return amount of execution value for writer
  
  AppBlockPreparse preparse = app.getPreParsingBlock() ;
  if ( preparse != null )
  {
   AppExecEarlyReturn result = null ;
		   
   Connection jdbcConn = null ;
		   
   try {
    Set<String>          flags = new HashSet<String>() ;
    List<ESIVSet>        dbgList = null ;
   
    Map<String,ESIValue> headers  = new HashMap<String,ESIValue>() ;
    Map<String,ESIValue> sessions = new HashMap<String,ESIValue>() ; 
   
    // A connection is opened only when the block declares it needs SQL; otherwise null is passed.
    if ( preparse.isNeedSQLConnection() )
      jdbcConn = dataSource.getConnection() ;             
    result = preparse.execBlock( jdbcConn, runVar, flags, headers, sessions, dbgList ) ;

    for ( String  header : headers.keySet() )
    {
     ESIValue v = headers.get( header ) ;
     // Array values add one header per item. Date or time values become date headers only when
     // their millisecond value is positive, integers become int headers, and everything else is
     // added as text.
     if ( v != null && ! v.isEmpty() )
     {
      if ( v.isArray() )
	  {
      for ( int i = 0; i < v.arraySize() ; i++ )
	  { 	 
	   ESIValue vi = v.getArrayItem( i ) ;
	   if ( vi.isDateOrTime() )
	   { long msec = vi.getLong() ;
	    if ( msec > 0 )
		  response.addDateHeader( header, msec ) ;
	   }
	   else
	   if ( vi.isInteger() )
	 	  response.addIntHeader( header, vi.getInt() ) ;
	   else
	      response.addHeader( header , vi.toString() ) ;		  
	  }
      }
      else
	  { if ( v.isDateOrTime() )
		{ 
	   	 long msec = v.getLong() ;
	     if ( msec > 0 )
	   	    response.addDateHeader( header, msec ) ;
	    }
	    else
		if ( v.isInteger() )
		 	response.addIntHeader( header, v.getInt() ) ;
	    else
		 response.addHeader( header , v.toString() ) ;		  
	   }
	  }
	}
		
	if ( ! sessions.isEmpty() )
	{
	  // Passing true creates the session if needed; the ESIValue objects themselves are stored,
	  // not their string forms.
	  HttpSession  session = request.getSession( true ) ;
	  for ( String key : sessions.keySet() )
		    session.setAttribute( key, sessions.get(key) ) ;	
	}
  
	if ( result != null )
	{
	 if ( result.isStopRun() ) stop = true ;	 
	 if ( result.getStatus() > 0 )
	      response.setStatus( result.getStatus() ) ;
	 if ( result.isRedirect() )
	 {
	  // With no explicit status the servlet redirect is used and the chain is skipped; with a
	  // status, only the Location header is set and processing continues.
	  if ( result.getStatus() == 0 )
	  {
	   response.sendRedirect( result.getLocation() ) ;
	   return ;
	  }
	  else
	  response.setHeader( "Location", result.getLocation() ) ;
	 } 
	 // An error result defaults to status 500, writes its message as the body and returns before
	 // the chain runs.
	 if ( result.isException() )
	 {
	  if ( result.getStatus() == 0 )
	     response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR ) ;
	  if ( result.getException() != null )
	     response.getWriter().println( result.getException().getMessage() ) ;	 
	  else
	     response.getWriter().println( "Undefined pre-parse exception" ) ;
	 return ; // no more operation from return result  
	 }
	}

   } catch ( AppExecException e )
 	 {
	  throw new ServletException("AppExecException", e) ;
	 }
   catch ( RuntimeException e )
	 {
	  throw new ServletException("RuntimeException", e ) ;
     }
   catch ( ESIException e )
 	 {
 	  throw new ServletException("ESIException", e) ;
 	 }
   catch ( SQLException e )
	 {
	  throw new ServletException("SQLException", e) ;
	 }
   finally
	 {
	  // The connection is always closed here, even after an exception; a failing close surfaces as
	  // a RuntimeException.
	  if ( jdbcConn != null )
		 try {
       	      jdbcConn.close() ;
       	 } catch (SQLException e)
       	 {
			throw new RuntimeException( e ) ;
		 }
	 }
	}
  }
  else
 	request.getServletContext().log( "Not suitable instance="+instance+" found for "+ appKey ) ;
 }

 // The chain is skipped only when the pre-parse result asked to stop the run.
 if ( ! stop )
   chain.doFilter( request, response ) ;
 else
   request.getServletContext().log( "Filter stopped" ) ;
}


public void init( FilterConfig config ) throws ServletException
{
 ServletContext servletcontext = config.getServletContext() ;
	
 // The filter init parameter takes precedence; the context init parameter is the fallback.
 dbResourceName = config.getInitParameter( "database.resource" ) ;
	
 if ( dbResourceName == null || dbResourceName.isEmpty() )
      dbResourceName = servletcontext.getInitParameter( "database.resource" ) ;
	
 if ( dbResourceName != null && ! dbResourceName.isEmpty() )
 {
  dataSource = RESTServlet.initDataSource( dbResourceName, servletcontext ) ;
  String restConfig =servletcontext.getInitParameter( "rest.config.file" );
  // The key is derived from the REST configuration file name and must match the key under which
  // the application instance was stored.
  appKey = RESTServlet.getRESTInstanceKey( restConfig ) ;
 }
 else
   throw new ServletException( "Must define database.resource" ) ;
  
}


public void destroy()
{
}

}
