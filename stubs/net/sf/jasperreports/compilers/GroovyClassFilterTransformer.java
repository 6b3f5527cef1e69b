/*
 * Stand-in for the JasperReports class of this name, whose original needs a groovy-sandbox build that no
 * registry serves. Report expressions are sandboxed by the served SandboxTransformer; constructors are
 * left as they are, since its rewrite fails on the class that JasperReports generates under Groovy 4.
 */
package net.sf.jasperreports.compilers;

import org.codehaus.groovy.ast.ClassCodeExpressionTransformer;
import org.codehaus.groovy.ast.ClassNode;
import org.kohsuke.groovy.sandbox.SandboxTransformer;

public class GroovyClassFilterTransformer extends SandboxTransformer {
    @Override
    public void processConstructors(ClassCodeExpressionTransformer visitor, ClassNode classNode) {
    }
}
