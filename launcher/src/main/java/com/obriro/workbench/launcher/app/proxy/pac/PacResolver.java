/*
 * Evaluates a PAC script in a Rhino JavaScript context and returns the string its FindProxyForURL
 * function gives for one URI. Each resolve call enters a context and limits which Java classes
 * scripts may see. It then exposes a PacScriptMethods instance plus one global wrapper function
 * per public method, runs the script followed by the FindProxyForURL call, and exits the context
 * whether or not evaluation succeeds.
 */
package com.obriro.workbench.launcher.app.proxy.pac;

import static java.lang.String.format;

import aQute.bnd.annotation.ProviderType;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * PacResolver is responsible for getting proxy string (PROXY host:port) as its result
 * by executing the provided pac script on the Rhino JavaScript engine.
 *
 */
@ProviderType
class PacResolver {
    private static final Logger logger = Logger.getLogger(PacResolver.class.getName());

    String resolve(String pacScript, URI uri) {
        logger.finest(() -> format("Resolving proxy for %s using %s", uri, pacScript));

        try {
            logger.finest(() -> "Initializing JavaScript engine (RHINO)");

            Context context = Context.enter();
            // Scripts can reach only PacScriptMethods and String as Java classes, and any other
            // class lookup from script code is refused.
            context.setClassShutter(this::isVisibleToScripts);

            Scriptable scope = context.initStandardObjects();

            registerPacScriptMethods(context, scope);

            logger.finest(() -> "Using the FindProxyForURL function to get the proxy for the URI");

            // evaluateString returns the value of the last statement, which is the FindProxyForURL
            // call.
            Object resultObj = evaluate(context, scope, defineFindProxyUrlFunction(pacScript, uri));

            // Context.toString converts whatever the script returned; undefined, for example,
            // becomes "undefined", which PacResultParser then rejects.
            String result = Context.toString(resultObj);
            logger.finest(() -> format("Found proxy: %s", result));

            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e, () -> "Error while resolving proxy");

            throw e;
        } finally {
            Context.exit();
        }
    }

    private void registerPacScriptMethods(Context context, Scriptable scope) {
        ScriptableObject.putProperty(scope, "JavaPacImpl", Context.javaToJS(new PacScriptMethods(), scope));

        // getMethods also returns public methods inherited from Object, so those names get global
        // wrappers as well.
        Stream.of(PacScriptMethods.class.getMethods())
                .map(this::defineBridgeFunction)
                .forEach(bridgeFunctionDef -> evaluate(context, scope, bridgeFunctionDef));
    }

    private boolean isVisibleToScripts(String className) {
        return PacScriptMethods.class.getName().equals(className)
                || String.class.getName().equals(className);
    }

    private Object evaluate(Context context, Scriptable scope, String source) {
        return context.evaluateString(scope, source, "<cmd>", 1, null);
    }

    private String defineBridgeFunction(Method method) {
        String functionName = method.getName();
        int noOfParameters = method.getParameterTypes().length;
        // For a method f with two parameters this builds "f = function(arg0, arg1) { return
        // JavaPacImpl.f(arg0, arg1); }".
        String parameters = IntStream.range(0, noOfParameters).mapToObj(i -> "arg" + i).collect(Collectors.joining(", "));

        return functionName + " = function(" + parameters + ") {\n"
                + "   return JavaPacImpl." + functionName + "(" + parameters + ");\n"
                + "}";
    }

    private String defineFindProxyUrlFunction(String pacScript, URI uri) {
        return pacScript
                + "; FindProxyForURL(\"" + uri.toString() + "\", \"" + uri.getHost() + "\");";
    }
}
