/*
 * Loads the REST application when the web context starts. It reads context init parameters,
 * resolves the XML config file, builds a RESTInstance through AppMainLoader, stores it as a
 * context attribute, and can then map a servlet to the configured paths with role constraints. A
 * property getter handed to the loader lets the config read context parameters, environment
 * variables or system properties. On a load error the message is stored in a context attribute and
 * the servlet is still mapped. On shutdown an attribute keyed from the same config path is
 * removed.
 */
package vn.zenderix.JDBCApps;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BiFunction;

import javax.servlet.HttpConstraintElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTServlet;

public class AppMainServletListener implements ServletContextListener {

    /**
     * The name under which the main servlet of the application is registered.
     */
    public static final String MAIN_SERVLET = "ESIAppInstance";

    /**
     * Uses the same ".xml" test as startup, so nothing is removed when the parameter is missing or
     * names another kind of file.
     */
    @Override
    public void contextDestroyed(ServletContextEvent event) {
        ServletContext ctx = event.getServletContext();
        String configFilePath = ctx.getInitParameter("rest.config.file");
        if (configFilePath != null && configFilePath.endsWith(".xml")) {
            ctx.removeAttribute(AppMainInstance.getAppKey(configFilePath));
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext ctx = event.getServletContext();
        String debugText = ctx.getInitParameter("debug");
        boolean debug = false;
        if (debugText != null) {
            // parseBoolean gives true only for "true" in any letter case; any other text leaves
            // debug off.
            debug = Boolean.parseBoolean(debugText);
        }
        String configFilePath = ctx.getInitParameter("rest.config.file");
        String registerPath = ctx.getInitParameter("rest.register.paths");
        boolean doRegister = (registerPath != null && registerPath.startsWith("/"));

        if (configFilePath != null && configFilePath.endsWith(".xml")) {
            try {
                File contextPath = new File(ctx.getRealPath("/"));
                File xml = new File(configFilePath);
                // A relative config path is resolved against the real filesystem path of the
                // context root, e.g. "WEB-INF/app.xml" becomes <root>/WEB-INF/app.xml; an absolute
                // path is used as it is.
                if (!xml.isAbsolute()) {
                    xml = new File(contextPath, configFilePath);
                }
                // Thrown as ServletException so that the catch below records it as a load error
                // instead of failing the context start.
                if (!xml.exists() || !xml.isFile() || !xml.canRead()) {
                    throw new ServletException("Rest config file " + configFilePath + " is not found");
                }
                ctx.log(this.getClass().getName() + ": Application is loading from: " + xml.getAbsolutePath());
                String registerConstraint = ctx.getInitParameter("rest.register.contraints");
                String resolveServletPath = ctx.getInitParameter("rest.resolve.servletPath");

                // BiFunction cannot throw checked exceptions, so an ESIException from building a
                // value is rethrown as RuntimeException, which the catch below does not handle. An
                // environment variable takes precedence over a system property with the same key,
                // and config spaces other than CONTEXT and ENVIRONMENT yield null.
                BiFunction<AppCustomMethodFactory.ConfigSpace, String, ESIValue> propertyGetter = new BiFunction<AppCustomMethodFactory.ConfigSpace, String, ESIValue>() {
                    @Override
                    public ESIValue apply(AppCustomMethodFactory.ConfigSpace configSpace, String key) {
                        if (configSpace.equals(AppCustomMethodFactory.ConfigSpace.CONTEXT)) {
                            try {
                                return ESIValue.buildValue("string", ctx.getInitParameter(key));
                            } catch (ESIException e) {
                                throw new RuntimeException(e);
                            }
                        } else if (configSpace.equals(AppCustomMethodFactory.ConfigSpace.ENVIRONMENT)) {
                            try {
                                if (System.getenv(key) != null)
                                    return ESIValue.buildValue("string", System.getenv(key));
                                else
                                    return ESIValue.buildValue("string", System.getProperty(key));
                            } catch (ESIException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        return null;
                    }
                };

                AppMainLoader loader = new AppMainLoader();
                loader.setPropertyGetter(propertyGetter);

                // The resolve-servlet-path setting reaches the loader only when this listener does
                // not register the servlet itself; an unset parameter keeps the loader's default.
                if (!doRegister && resolveServletPath != null) {
                    loader.setResolveServletPath(Boolean.parseBoolean(resolveServletPath));
                }

                RESTInstance instance = loader.load(xml);

                // The instance is published before any servlet mapping, so it is already in the
                // context when the servlet is registered below.
                ctx.setAttribute(RESTServlet.getRESTInstanceKey(configFilePath), instance);

                if (doRegister) {
                    ctx.log(this.getClass().getName() + ": Application registering to paths: " + registerPath);

                    if (debug) {
                        ctx.log(this.getClass().getName() + ": Application develop helper registering");
                    }
                    // With debug on, AppMainDevHelpServlet is mapped instead of AppMainServlet,
                    // under the same servlet name and paths.
                    ServletRegistration.Dynamic regDyn = register(ctx, debug ? AppMainDevHelpServlet.class : AppMainServlet.class, registerPath);

                    // Role constraints apply when the loaded instance defines roles and
                    // "rest.register.contraints" is unset or "true"; any other value, such as
                    // "false", leaves the servlet unconstrained. TransportGuarantee.NONE demands
                    // no secure transport, only membership in one of the roles.
                    if (instance.getRoles() != null && (registerConstraint == null || Boolean.parseBoolean(registerConstraint))) {
                        ctx.log(this.getClass().getName() + ": Application constraints registering for roles " + Arrays.toString(instance.getRoles()));
                        ctx.declareRoles(instance.getRoles());

                        HttpConstraintElement constraint = new HttpConstraintElement(ServletSecurity.TransportGuarantee.NONE, instance.getRoles());
                        regDyn.setServletSecurity(new ServletSecurityElement(constraint));
                    }
                }
            } catch (ParserConfigurationException | SAXException | IOException | ESIException | ServletException e) {
                // The stored message holds the exception and, when there is one, its cause on a
                // second line.
                StringBuilder sb = new StringBuilder(e.toString());
                if (e.getCause() != null) {
                    sb.append('\n').append(e.getCause().toString());
                }
                ctx.setAttribute(AppMainInstance.getAppKey("AppLoadErrorMsg"), sb.toString());
                ctx.log(this.getClass().getName() + ": " + e, e.getCause());
                if (doRegister) { // the servlet answers every request with the load error
                    register(ctx, AppMainServlet.class, registerPath);
                }
            }
        } else {
            ctx.log(this.getClass().getName() + ": No config file, please define \"" + "rest.config.file" + "\" context parameter.");
        }
    }

    private static ServletRegistration.Dynamic register(ServletContext ctx, Class<? extends Servlet> servlet, String registerPath) {
        ServletRegistration.Dynamic regDyn = ctx.addServlet(MAIN_SERVLET, servlet);
        for (String p : registerPath.split("\\s*,\\s*")) {
            regDyn.addMapping(p);
        }
        return regDyn;
    }
}
