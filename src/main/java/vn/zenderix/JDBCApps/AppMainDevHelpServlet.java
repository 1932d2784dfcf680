package vn.zenderix.JDBCApps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.Stmt.RESTStmtAction;

/**
The servlet to play the role of Web server for dbrest-jdbc server. This role include
handling client requests and write responses back to client, according to client
requirement with data format.<br>

This servelet also allow playing as a development helper to test your application,
when it use devhelp=ENTITY module parameter. However, please think about security
of your database when use this feature, if you going to publish your website.
<br>
This servlet create support devhelp3.js library service. If you want to modify that
file, please copy it out and modify the base URL to point to your modified JS file and
copies of bootstrap library.
*/
public class AppMainDevHelpServlet  extends AppMainServlet
{

private static final long serialVersionUID = 1L ;


/**
Pattern to recognize the devhelp request parameters
 */
public static final Pattern PAT_DEVHELP_VALUE = Pattern.compile( "(^|&)devhelp(=[^&]+)?" ) ;


/**
The trace so allowed in dbrest-jdbc-app
 */
@Override
public void  init( ServletConfig config )
	   throws ServletException
{
 super.init( config ) ;
 // This is set after super.init, so it overrides whatever the parent init chose.
 this.traceAllow = true ;
}


/**
Print sample variable set for debug, print parameters so add the HTML page. This method
should be OVERRIDE to add variable values as REST parameters name for debug, so / left
empty here.
 */
public void  printVarSet( AppMainInstance app, PrintWriter pw )
{}


/**
Print an entity to the HTML page to complete the list of entities in the GUI.
 */
public void  printEntity( RESTEntity entity, PrintWriter pw )
{
 // The count defaults to 1 so the rowspan stays valid for an entity with no methods.
 int  mc = 1 ;
 
 Map<String,RESTAction>  methodMap = entity.getMethodActionMap() ;
 List<String>            methodList = null ;
 if ( methodMap != null )
 { mc = methodMap.size();
   // Method names are sorted so rows appear in alphabetical order, whatever the map order is.
   methodList = new ArrayList<String>( mc ) ;
   for ( String m : methodMap.keySet() )
     methodList.add( m ) ;
   Collections.sort( methodList ) ;
 }
 
 // The rowspan equals the method count, so the entity cell spans all of its method rows.
 pw.print  ( "<tr><td rowspan=\""+ mc + "\" style=\"font-weight: bold;\">" +
             entity.getEntityDN() ) ;
 
 if ( entity.getKeyParams() != null )
 {
   // Each key parameter is appended as a path template, e.g. entity "orders" with key "id" shows
   // "orders/{id}".
   for ( String p : entity.getKeyParams()  )
       pw.append( "/{" ).append( p ).append( "}" ) ;
 }
 pw.print ( "</td>" );
 
 int c = 0 ;
 if ( methodList != null )
 {
   for ( String m : methodList )
   {
     c++ ;
     // The first method shares the entity's row. Each later method starts a new row.
     if ( c > 1 )
        pw.print ( "</tr><tr>" ) ;
     String cl = "btn-default" ;
     // Matching is by prefix in this order, so e.g. "getList" gets the info style and unmatched
     // names keep the default style.
     if ( m.startsWith( "get" ) )
       cl = "btn-info" ;
     else
      if ( m.startsWith("post"))
       cl = "btn-primary" ;
     else
      if ( m.startsWith("put") )
       cl = "btn-success" ;
     else
      if ( m.startsWith("delete"))
       cl = "btn-danger" ;
     
     pw.print("<td><button class=\"btn btn-sm " + cl +  "\">" + m + "</td>" );
     
     RESTAction action = methodMap.get(m) ;
     
     // Each branch must write exactly three cells matching description, SQLStmt and RestFunction.
     // Functions leave SQLStmt empty; statements leave RestFunction empty.
     if ( action instanceof AppFunction )
     {
       pw.print ( "<td>" + ((AppFunction)action).getDescription() + "</td><td></td><td>" ) ;
       pw.print ( ((AppFunction)action).getName() + "</td>" ) ;
     }
     else
     if ( action instanceof RESTStmtAction )
     {
       pw.print ( "<td>" + ((RESTStmtAction)action).getStmt().getDescription() + "</td><td>" ) ;
       pw.print ( ((RESTStmtAction)action).getStmt().getStmtID() + "</td><td></td>" ) ;
     }
     else
     if ( action instanceof AppRESTStmtAction )
     {
       pw.print ( "<td>" + ((AppRESTStmtAction)action).getAction().getStmt().getDescription() + "</td><td>" ) ;
       pw.print ( ((AppRESTStmtAction)action).getAction().getStmt().getStmtID() + "</td><td></td>" ) ;
     }
     else
     {
       // Unknown action classes still write three cells so the Task column stays aligned.
       pw.print ( "<td><b>unknown object class "+action.getClass().getName()+"</b></td><td></td><td></td>" ) ;        
     }
     
     // The ampersand is written as "&amp;" because it sits inside an HTML attribute.
     pw.print( "<td><a class=\"btn btn-sm " + cl +  "\" href=\"?devhelp="+
                entity.getEntityDN() + "&amp;method=" + m + "\" target=\"_blank\">Try API</a></td>" ) ;
   }
 }
 
 pw.append( "</tr>" ) ;
 
 // Sub-entities are printed recursively, each getting its own rows after the parent's.
 Map<String,RESTEntity>  subMap = entity.getSubEntity() ;
 if ( subMap != null )
 {
   for ( RESTEntity sub : subMap.values() )
     printEntity ( sub, pw ) ;
 }
}


/**
Print the entity table about specific application
 */
public void  printUriFuncTable( AppMainInstance app, PrintWriter pw )
{
 // These six headings must match the six cells per row that printEntity writes.
 pw.println( "<h2>REST Resource URI table</h2><table class=\"table table-hover\"><tr>"+
             "<th>Resource URI</th>" +
		     "<th>method</th>"+
		     "<th>description</th>"+
			 "<th>SQLStmt</th>"+
			 "<th>RestFunction</th>"+
		     "<th>Task</th>" +
	    "</tr>" ) ;	
 
 Map<String,RESTEntity>  entityMap = app.getEntityMap() ;
 for ( RESTEntity e : entityMap.values() )
 {
  printEntity( e, pw ) ;
 }
 pw.println( "</table>" ) ;
}


/**
Print parameter information about one parameter
@param  pw  the PrintWriter to write out the parameter to the page
@param  p the parameter needed to send information out
 */
public void  printParamInfo( PrintWriter pw, AppParam p )
{
 String format = p.getParseFormat() ;
 pw.println ( "<li><strong>" + p.getName() + "</strong>: " + ( p.getDescription() != null ? p.getDescription() : "" ) +
		      "(" + p.getType() + ")" + 
		      ( format != null ? " Parsing format: " + format : "" ) + "</li>" ) ;
}


/**
Escape request-supplied text before it is placed into the HTML page.
 */
private static String  escapeHtml( String s )
{
 // Null passes through. "&" is replaced first so the entities produced by the later replacements
 // are not escaped again, e.g. "a<b" becomes "a&lt;b".
 if ( s == null ) return null ;
 return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
         .replace( "\"", "&quot;" ).replace( "'", "&#39;" ) ;
}


/**
The devhelp REQUEST with GET method will be presented by this function. Here will
return to client the list of resource and methods, with input-output data and a small
execution form. Developer can utilize these features to develop your application
in proper ways.

@param  app the current REST application instance
@param  request the client REQUEST
@param  response the server RESPONSE for sending back to client
@throws IOException IO exception occurred during read request/send response
@throws ServletException unexpected exception occurred
 */
public void  requestProc( AppMainInstance app,
            HttpServletRequest  request,
			HttpServletResponse response )
    throws IOException, ServletException
{
 // The context init parameter overrides the built-in base URL for the style and script assets.
 String devhelpBase  = request.getServletContext().getInitParameter( "devhelp.baseurl" ) ;
 
 if ( devhelpBase == null )
      devhelpBase = "https://vendor.example/devhelp" ;
 
 String entityDN     = request.getParameter( "devhelp" ) ;
 String method       = request.getParameter( "method" ) ;
 
 // Content type and encoding must be set before getWriter, otherwise the writer would not use
 // UTF-8.
 response.setContentType("text/html");
 response.setCharacterEncoding("utf-8") ;

 PrintWriter  pw = response.getWriter();
 pw.println( "<!DOCTYPE html>" ) ;
 pw.println( "<html><head>" ) ;

 if ( entityDN != null && ! entityDN.isEmpty() )
 {
  // The entity and method come from the request, so both are escaped before being placed in the
  // title.
  pw.println( "<title>Test of " + escapeHtml( method ) + " \"" + escapeHtml( entityDN ) +"\"</title>") ;
  }
 else
  {	  
  pw.println( "<title>Development Helper</title>") ;
 }
 
 // The base element makes relative links such as "?swagger" resolve against the application
 // context URL.
 pw.println( "<base href=\"" + getBaseContextURL(request).toString() + "/\">" ) ; 
 pw.println( "<link rel=\"stylesheet\" type=\"text/css\" href=\""+ devhelpBase +
                 "/bootstrap/css/bootstrap.min.css\" />") ;
 
 pw.println( "</head><body><div class=\"container-fluid\">" ) ;

 // The overview is shown only without an entity. With one, the page holds just the container and
 // the scripts.
 if ( entityDN == null || entityDN.isEmpty() )
 {
  pw.println( "<h1>Welcome to \""+ app.getAppName() + "\" REST API debug tool</h1><ul>") ;
  pw.println( "<li>description: <strong>"+ app.getAppDescription() + "</strong></li>") ;
  
  pw.println( "<li>base context path: <strong>" + getBaseContextURL(request).toString() + "</strong></li>") ;
  pw.println( "<li>servlet path: <strong>" + request.getServletPath() + "</strong></li>") ;
  pw.println( "<li>index file name: <strong>"+ restInstance.getIndexFile() + "</strong></li>") ;
  pw.println( "<li>root entity count: <strong>"+ restInstance.getEntityCount() + "</strong></li>") ;
  pw.println( "</ul>" ) ;

  AppSwagger2File swaggerFile = ((AppMainInstance) restInstance).getSwaggerFile() ;
  
  if ( swaggerFile != null )
  {
   pw.print( "<p>Swagger <a href=\"?swagger\">file download</a> or using <a href=\"?swagger-ui\">Swagger UI</a></p>" ) ;
  }

  printUriFuncTable( app, pw ) ;
  
  pw.println( "<h2>Debug tool help</h2>" ) ;
  pw.println( "<p>This debug tool allow you test the REST APIs and Resources above. It is required you connecting to the Internet "
              + "and can reach to <a href=\"http://vendor.example\">Vendor Site</a> web site for scripting reference."
         	  + "<br>Thank for using Vendor-Apps.</p>" ) ;
 }
 
 pw.println( "</div>" ) ;
 
 // jQuery must load before the Bootstrap script, which depends on it, and before devhelp3.js.
 pw.println( "<script type=\"text/javascript\" src=\""+ devhelpBase + "/js/jquery-2.1.1.min.js\"></script>" ) ;
 pw.println( "<script type=\"text/javascript\" src=\""+ devhelpBase + "/bootstrap/js/bootstrap.min.js\"></script>");
 pw.println( "<script type=\"text/javascript\" src=\"" + devhelpBase +"/js/devhelp3.js\"></script>") ;   
 pw.println( "</body></html>") ;

 // Closing the writer ends the HTML response.
 pw.close() ;
}


/**
Print an input-form field to the page for input parameter. This HTML parameter
should be complete, included the value preset when exists. It is developer so
responsible to have completed form when add the definition for this function. 
@param  pw  the PrintWriter to send content to browser
@param  p   HTML parameter name
@param  type  the type of HTML form field for input
@param  desc  the HTML page description of input field
@param  inpath  If inpath should be included for identify HTML parameter, when this
   HTML parameter is included in the URI for REST Resource query
 */
public void  printField( PrintWriter   pw, String p, ESIBaseType type, String desc, boolean inpath )
{
 String   inputType ;
  
 if ( type == null )
 {
   inputType = "type='text'" ;
   }
 else
 {
  switch ( type.getType() )
  {
   case "date"     : inputType = "type='date'" ;
	                   break ;
   
   // Both datetime and timestamp map to the same input type.
   case "datetime" :
   case "timestamp":
                    inputType = "type='datetime'" ;
	               break ;
	   
   case "time"     : inputType = "type='time'" ;
	               break ;
	   
   // A checked box submits "true". An unchecked box submits nothing.
   case "boolean"    : inputType = "type='checkbox' value='true'" ;
                 break ;
  
   default:
    	       // Any other numeric type gets a number input; everything else falls back to text.
    	       if ( type.isNumber() )
	           inputType = "type='number'" ;
	       else
	           inputType = "type='text'" ;
	       break ;
  }
 }
  
 pw.println( "<div class=\"form-group\"><label for='p_" + p + "' class=\"col-sm-2 control-label\">" + p +
                      ( desc != null ? " (" + desc + ")" : "" ) + " - " +
                         ( type != null ? type.getType() : "no type" ) + "</label>" ) ;
  
 if ( type != null && type.isArray() )
	pw.print( "<div class=\"col-sm-8\"><div class=\"row\"><div class=\"col-sm-2\">" );
 else
	pw.print( "<div class=\"col-sm-4\">" );
  
 // Path parameters carry data-name instead of name, so they are not submitted as ordinary form
 // fields, and they are required.
 if ( inpath )
 {
  pw.print( "<input class=\"form-control\" data-name='" + p + "' " + inputType + " data-inpath='1' required='required'"  ) ;
 }
 else
  pw.print( "<input class=\"form-control\" name='" + p + "' " + inputType ) ;
  
 pw.println( ">") ;
 
 if ( type != null && type.isArray() )
 {
   pw.println( "</div><div class=\"col-sm-1\"><button id='" + p + "_addItem' onclick='addItem(\"" + p + "\",20)' type='button'>+</button></div>" +
	                  "<div class=\"col-sm-1\"><button id='" + p + "_removeItem' onclick='removeItem(\"" + p + "\")' type='button'>-</button></div></div>") ;
 }
  
 pw.println( "</div></div>" ) ;
}


@Override
protected void  returnIndexFile( HttpServletRequest request, HttpServletResponse response )
	        throws ServletException, IOException
{
  String qstr = request.getQueryString() ;
  // A request with no query string, or with a devhelp parameter at its start or after "&", gets
  // the help page. Any other query gets the parent's index file.
  if ( qstr != null && !PAT_DEVHELP_VALUE.matcher(qstr).find() )
       super.returnIndexFile( request, response ) ; // do the product version as super class
  else
  {
    requestProc( (AppMainInstance) restInstance, request, response ) ;
  }
}


}
