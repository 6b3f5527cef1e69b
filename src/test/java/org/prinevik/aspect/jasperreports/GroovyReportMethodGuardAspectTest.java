/*
 * Tests compile and fill one-field Groovy reports through JasperReports with the report class
 * filter enabled. They check that a plain expression evaluates, while running a process or loading
 * a class by name fails with a SecurityException as the cause. fill wraps an expression in JRXML
 * and returns the text that the first page printed. assertDenied requires that fill throws.
 */
package org.prinevik.aspect.jasperreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.kohsuke.groovy.sandbox.GroovyInterceptor;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Fills Groovy reports through JasperReports, with the aspect woven in by the agent.
 */
public class GroovyReportMethodGuardAspectTest {
    private static String fill(String expression) throws JRException {
        // The property goes on the shared default context, so it stays set for every later compile
        // in this JVM.
        DefaultJasperReportsContext.getInstance().setProperty("net.sf.jasperreports.report.class.filter.enabled", "true");
        String jrxml = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"r\""
                + " language=\"groovy\"><title><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\""
                + " width=\"200\" height=\"20\"/><textFieldExpression><![CDATA[" + expression
                + "]]></textFieldExpression></textField></band></title></jasperReport>";
        JasperReport report = JasperCompileManager.compileReport(
                new ByteArrayInputStream(jrxml.getBytes(StandardCharsets.UTF_8)));
        // The single text field in the title band is the only element on page one, so index 0
        // reaches it.
        return ((JRPrintText) JasperFillManager.fillReport(report, new HashMap<String, Object>(),
                new JREmptyDataSource()).getPages().get(0).getElements().get(0)).getFullText();
    }

    private static void assertDenied(String expression) {
        try {
            fill(expression);
            fail("filled " + expression);
        } catch (JRException e) {
            // The cause's string becomes the message, so a failing run shows which cause came
            // back.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SecurityException);
        }
    }

    @Test
    public void guardsReportExpressions() throws JRException {
        assertEquals("a1", fill("\"a\" + 1"));
        assertDenied("\"id\".execute()");
        assertDenied("Class.forName(\"java.lang.Runtime\")");
        assertTrue(GroovyReportMethodGuardAspect.BLOCKED_METHODS.containsAll(Arrays.asList("exec", "start")));
        // No interceptor may stay registered once fills finish, whether they succeeded or were
        // denied.
        assertTrue(GroovyInterceptor.getApplicableInterceptors().isEmpty());
    }

    @Test
    public void resolvesBlockedMethodsOverride() {
        assertEquals(GroovyReportMethodGuardAspect.DEFAULT_BLOCKED_METHODS,
                GroovyReportMethodGuardAspect.resolveBlockedMethods(" "));
        // The test expects " b, ,a,b " to give b then a: entries trimmed, blanks dropped, the
        // repeated b kept once in first-seen order.
        assertEquals(Arrays.asList("b", "a"), Arrays.asList(
                GroovyReportMethodGuardAspect.resolveBlockedMethods(" b, ,a,b ").toArray()));
    }
}
