/*
 * Registers the stock directives on the base engine and defines the nodes they compile to. During
 * compilation, each DefaultDirective turns one tag into a node. If and foreach nodes are pushed
 * onto the compilation context's container stack, so later tags nest under them, and endif and
 * endfor pop that stack and return null so no node is added for them. At execution, each node
 * appends to the context's builder and evaluates expressions through the execution context.
 * Include and template nodes compile their page up front and emit its tree inline.
 */
package com.pelmerio.commons.templates.html;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.iterators.ArrayIterator;
import com.pelmerio.commons.iterators.EmptyIterator;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultHtmlTemplateEngine extends HtmlTemplateEngine {

    // Built-in directives: =, json, if, else, endif, foreach, endfor, include, template

    enum Directive {
        EXPR,
        JSON,
        IF,ELSE,ENDIF,
        FOREACH,ENDFOR,
        INCLUDE,        // Include a file
        TEMPLATE        // Inline a file as a template
    }

    /**
     * One compiler class serves every built-in; the Directive value given at construction picks
     * the branch, and one instance is registered per directive name.
     */
    public static class DefaultDirective extends Compile {
        private Directive dir;
        
        public DefaultDirective(Directive dir) {
            this.dir = dir;
        }
        @Override
        public Node compile(CompilationContext ctx, int pos, String name, String params) throws HtmlTemplateException {
            // The name argument is not used here; params is the tag text after the directive name,
            // already trimmed by the base compile loop.
            switch(dir) {
            case EXPR: {
                return new ExprNode(pos, params);
            }
            case JSON: {
                return new JsonNode(pos, params);
            }
            case IF: {
                // Pushing makes this node the current container, so every tag up to the matching
                // endif becomes its child.
                IfNode n = new IfNode(pos, params);
                ctx.push(n);
                return n;
            }
            case ELSE: {
                // Peeks rather than pops, so the else marker is added as a child of the same if
                // node, which flips its condition on reaching it; a second else in one if flips it
                // again.
                Container n = ctx.peek(); 
                if(n instanceof IfNode) {
                    return new ElseNode(pos);
                }
                throw new HtmlTemplateException(ctx.getSource(), pos, "else has no pending if");
            }
            case ENDIF: {
                // At top level this pops the Root, which fails the check and throws; returning
                // null tells the base compiler to add nothing for the end tag.
                Node n = ctx.pop(); 
                if((n instanceof IfNode) || (n instanceof ElseNode)) {
                    return null;
                }
                throw new HtmlTemplateException(ctx.getSource(), pos, "endif has no pending if or else");
            }
            case FOREACH: {
                ForeachNode n = new ForeachNode(pos, params);
                ctx.push(n);
                return n;
            }
            case ENDFOR: {
                Container n = ctx.pop();
                if ((n instanceof ForeachNode)) {
                    return null;
                }
                throw new HtmlTemplateException(ctx.getSource(), pos, "endfor has no pending foreach");
            }
            case INCLUDE: {
                // The page is loaded and compiled once, here, through the engine's loadPage, which
                // throws unless a subclass overrides it; the compiled tree is reused on every
                // execution.
                String page = ctx.loadPage(params);
                return new IncludeNode(pos, ctx.compile(page));
            }
            case TEMPLATE: {
                String page = ctx.loadPage(params);
                // params serves both as the page name to load and as the id of the wrapping script
                // element.
                return new TemplateNode(pos, ctx.compile(page), params);
            }
            default: return null;
            }
        }
    }
    
    /**
     * This node returns the value of an expression.
     * 
     * <p>Unlike the JSP conventions, a null value doesn't insert the String "null" into the result.</p>
     */
    public static class ExprNode extends Node {
        private String expr;
        
        public ExprNode(int pos, String expr) {
            super(pos);
            this.expr = expr;
        }

        @Override
        public void emit(ExecutionContext ctx) throws HtmlTemplateException {
            // Non-null results are appended through toString with no HTML escaping.
            Object o = ctx.evaluate(expr);
            if(o!=null) {
                ctx.getBuilder().append(o.toString());
            }
        }
    }
    
    /**
     * This node formats an expression as JSON
     */
    public static class JsonNode extends Node {
        private String expr;
        
        public JsonNode(int pos, String expr) {
            super(pos);
            this.expr = expr;
        }

        @Override
        public void emit(ExecutionContext ctx) throws HtmlTemplateException {
            // Unlike ExprNode, a null value is handed to the serializer rather than skipped.
            Object o = ctx.evaluate(expr);
            try {
                String json = JsonJavaFactory.instance.toJson(o, Platform.isDevelopment()?false:false);
                ctx.getBuilder().append(json);
            } catch(JsonException e) {
                // The error position is this node's offset within the source of its own Root,
                // which for included content is the included page.
                throw new HtmlTemplateException(getRoot().getSource(), getPos(), "Error while generating JSON, {0}", e.getLocalizedMessage());
            }
        }
    }
    
    /**
     * Conditional node.
     */
    public static class IfNode extends Container {
        String params;
        public IfNode(int pos, String params) {
            super(pos);
            this.params = params;
        }
        @Override
        public void emit(ExecutionContext ctx) throws HtmlTemplateException {
            // The condition is read once; children emit while it holds, and each ElseNode flips
            // it, so with ${a} true only the children before the else are emitted.
            boolean cond = JsonUtil.asBoolean(ctx.evaluate(params));
            for(Node n: children()) {
                if(n instanceof ElseNode) {
                    cond = !cond;
                } else {
                    if(cond) {
                        n.emit(ctx);
                    }
                }
            }
        }
    }
    public static class ElseNode extends Node {
        public ElseNode(int pos) {
            super(pos);
        }
        @Override
        public void emit(ExecutionContext ctx) throws HtmlTemplateException {
        }
    }
    
    public static class ForeachNode extends Container {
        /**
         * Expects a name, one whitespace character, in, one whitespace character, then an
         * expression; 'el in ${data.values}' gives variable el and expression ${data.values}.
         */
        static Pattern regex = Pattern.compile("([a-zA-Z_$][a-zA-Z_$0-9]*)\\sin\\s(.*)");
        String params;
        
        public ForeachNode(int pos, String params) {
            super(pos);
            this.params = params;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void emit(ExecutionContext ctx) throws HtmlTemplateException {
            // The syntax is only checked at emit time, so a malformed foreach compiles and fails
            // when executed.
            Matcher m = regex.matcher(params);
            if(!m.matches()) {
                throw new HtmlTemplateException(getRoot().getSource(), getPos(), "Syntax error in foreach expression");
            }
            String var = m.group(1);
            Object value = ctx.evaluate(m.group(2));
            Iterator<Object> it = (Iterator<Object>) iterator(value);
            while(it.hasNext()) {
                // Binds the loop variable and keeps the earlier binding, which the finally block
                // restores even if a child throws, so an outer variable of the same name returns
                // after the loop; a null element leaves the name unbound for that pass.
                Object v = ctx.push(var, it.next());
                try {
                    emitChildren(ctx);
                } finally {
                    ctx.pop(var, v);
                }
            }
        }
        /**
         * Null yields no iterations, and an Iterator value is used as is and consumed; any type
         * not handled below is an error.
         */
        private Iterator<?> iterator(Object o) throws HtmlTemplateException {
            if(o==null) {
                return EmptyIterator.getInstance();
            } else if(o instanceof Iterator<?>) {
                return (Iterator<?>)o;
            } else if(o instanceof Iterable) {
                return ((Iterable<?>)o).iterator();
            } else if(o.getClass().isArray()) {
                return new ArrayIterator(o);
            } else {
                throw new HtmlTemplateException(getRoot().getSource(), getPos(), "Cannot iterate over a value of class {0}", o.getClass());
            }
        }
    }
    
    public static class IncludeNode extends Node {
        private Root root;
        public IncludeNode(int pos, Root root) {
            super(pos);
            this.root = root;
        }
        @Override
        public void emit(ExecutionContext ctx) throws HtmlTemplateException {
            // The included tree writes into the same context, so it sees the current bindings,
            // including foreach variables.
            root.emit(ctx);
        }
    }
    public static class TemplateNode extends IncludeNode {
        private String page;
        public TemplateNode(int pos, Root root, String page) {
            super(pos, root);
            this.page = page;
        }
        @Override
        public void emit(ExecutionContext ctx) throws HtmlTemplateException {
            // The page's expanded output is wrapped in a script block of type text/html whose id
            // is the page name.
            ctx.getBuilder().append("<script type=\"text/html\" id=\""+page+"\">"+"\n");
            super.emit(ctx);
            ctx.getBuilder().append("\n"+"</script>"+"\n");
        }
    }
    
    /**
     * Constructs a default expression engine.
     */
    public DefaultHtmlTemplateEngine() {
        // Fills the base engine's live directive map, keyed by the name the compile loop extracts;
        // '=' is the name it assigns to tags whose text starts with =.
        Map<String,Compile> dir = getDirectives();
        dir.put("=", new DefaultDirective(Directive.EXPR));
        dir.put("json", new DefaultDirective(Directive.JSON));
        dir.put("if", new DefaultDirective(Directive.IF));
        dir.put("else", new DefaultDirective(Directive.ELSE));
        dir.put("endif", new DefaultDirective(Directive.ENDIF));
        dir.put("foreach", new DefaultDirective(Directive.FOREACH));
        dir.put("endfor", new DefaultDirective(Directive.ENDFOR));
        dir.put("include", new DefaultDirective(Directive.INCLUDE));
        dir.put("template", new DefaultDirective(Directive.TEMPLATE));
    }

}
