/*
 * Around each run of an evaluate method on the Jasper Groovy sandbox evaluator, this aspect
 * registers a per-thread interceptor before the call and unregisters it afterwards. While
 * registered, the interceptor rejects Groovy instance and static calls whose method name is in a
 * blocklist. The blocklist is fixed once at class load, from a system property or the built-in
 * defaults.
 */
package org.prinevik.aspect.jasperreports;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.kohsuke.groovy.sandbox.GroovyInterceptor;

/**
 * Enforces a coarse Groovy sandbox blocklist for Jasper report expressions.
 */
@Aspect
public class GroovyReportMethodGuardAspect {
    private static final Logger LOGGER = Logger.getLogger(GroovyReportMethodGuardAspect.class.getName());

    /** Optional comma-separated override; blank/unset keeps {@link #DEFAULT_BLOCKED_METHODS}. */
    public static final String BLOCKED_METHODS_PROPERTY = "org.prinevik.jasper.groovy.blocked.methods";

    static final Set<String> DEFAULT_BLOCKED_METHODS = Collections.unmodifiableSet(
        new LinkedHashSet<String>(Arrays.asList(
            "execute", "executeMethodCall", "invokeMethod", "invoke", "exec", "start",
            "newInstance", "forName", "loadClass", "defineClass", "getClassLoader")));

    /**
     * Read once during class initialization, so changing the property later has no effect.
     */
    static final Set<String> BLOCKED_METHODS = resolveBlockedMethods(System.getProperty(BLOCKED_METHODS_PROPERTY));

    /**
     * For example, "exec, ,start" yields {exec, start}: tokens are trimmed, empty ones are
     * dropped, and duplicates collapse in first-seen order. An override of only commas yields an
     * empty set, so nothing is blocked.
     */
    static Set<String> resolveBlockedMethods(String override) {
        if (override == null || override.trim().isEmpty()) {
            return DEFAULT_BLOCKED_METHODS;
        }
        Set<String> resolved = new LinkedHashSet<String>();
        for (String token : override.split(",")) {
            String name = token.trim();
            if (!name.isEmpty()) {
                resolved.add(name);
            }
        }
        return Collections.unmodifiableSet(resolved);
    }

    /**
     * Matching is exact and case-sensitive on the method name alone, whatever the receiver's
     * class.
     */
    static boolean isBlocked(String method) {
        return BLOCKED_METHODS.contains(method);
    }

    /**
     * Logs the warning and returns the exception rather than throwing it, so each caller throws it
     * itself.
     */
    static SecurityException deny(String method, Class<?> receiver) {
        LOGGER.log(Level.WARNING, "Blocked disallowed report expression method: {0} on {1}",
                new Object[]{method, receiver == null ? "null" : receiver.getName()});
        return new SecurityException("Method '" + method + "' is not allowed in report expressions");
    }

    /**
     * A blocked name throws before invoker.call, so the call never reaches its target; any other
     * name is passed through unchanged.
     */
    public static final class Guard extends GroovyInterceptor {
        @Override
        public Object onMethodCall(GroovyInterceptor.Invoker invoker, Object receiver, String method, Object... args)
                throws Throwable {
            if (isBlocked(method)) {
                throw deny(method, receiver == null ? null : receiver.getClass());
            }
            return invoker.call(receiver, method, args);
        }

        @Override
        public Object onStaticCall(GroovyInterceptor.Invoker invoker, Class receiver, String method, Object... args)
                throws Throwable {
            if (isBlocked(method)) {
                throw deny(method, receiver);
            }
            return invoker.call(receiver, method, args);
        }
    }

    /**
     * One Guard per thread, so the before and after advice register and unregister the same
     * instance.
     */
    private static final ThreadLocal<Guard> GUARD = new ThreadLocal<Guard>() {
        @Override
        protected Guard initialValue() {
            return new Guard();
        }
    };

    private static final GroovyReportMethodGuardAspect INSTANCE = new GroovyReportMethodGuardAspect();

    public static GroovyReportMethodGuardAspect aspectOf() {
        return INSTANCE;
    }

    @Pointcut("execution(* net.sf.jasperreports.compilers.GroovySandboxEvaluator.evaluate*(..))")
    public void groovyReportEvaluation() {
    }

    @Before("groovyReportEvaluation()")
    public void registerGuard() {
        GUARD.get().register();
    }

    /**
     * After advice runs whether evaluation returns or throws, so the guard is removed in both
     * cases.
     */
    @After("groovyReportEvaluation()")
    public void unregisterGuard() {
        GUARD.get().unregister();
    }
}
