package com.pelmerio.commons.templates.html;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple HTML template engine.
 * 
 * <p>
 * The engine expands HTML templates such as 
 * <pre>
 * This is an expression '<#= ${data.value} #>'.
 * <#foreach el in ${data.values}#>
 *   <#if ${el.visible}#>
 *     <li><#= ${el.x} #></li>
 *   <#endif#>
 * <#endfor#>
 * </pre>
 * </p>
 * 
 * <p>
 * In order to create additional features, custom processing directives can be installed
 * to the engine.
 * </p>
 * 
 * <p>
 * See {@link DefaultHtmlTemplateEngine} for the list of directives that are supported out of the box.
 * </p>
 * 
 * <p>
 * The engine breaks down in several steps:
 * <ul>
 * <li>Compilation: converts the template to a Node tree structure.</li>
 * <li>Execution: after being compiled, an engine instance can be executed multiple times.
 *           The tree structure can be traversed and be used to generate content too</li>  
 * </ul>
 * </p>
 */
public class HtmlTemplateEngine {
    
    public final class CompilationContext {
        private String          source;
        private Deque<Container> nodes = new ArrayDeque<Container>();
        
        public CompilationContext(String source) {
            this.source = source;
        }
        
        public String getSource() {
            return source;
        }

        public void push(Container node) {
            nodes.push(node);
        }
        
        public Container pop() {
            return nodes.isEmpty() ? null : nodes.pop();
        }
        
        public Container peek() {
            return nodes.isEmpty() ? null : nodes.peek();
        }

        public String loadPage(String pageName) throws HtmlTemplateException {
            return HtmlTemplateEngine.this.loadPage(pageName);
        }
        
        public Root compile(String source) throws HtmlTemplateException {
            return HtmlTemplateEngine.this.compile(source);
        }
    }
    public static abstract class Compile {
        public abstract Node compile(CompilationContext ctx, int pos, String name, String params) throws HtmlTemplateException;
    }

    
    /**
     * Callback that provides a value.
     */
    public static interface ValueCallback {
        public Object evaluate() throws HtmlTemplateException;
    }
    
    /**
     * Callback that provides a boolean condition.
     */
    public static interface ConditionCallback extends ValueCallback {
        public Boolean evaluate() throws HtmlTemplateException;
    }

    /**
     * Context use during the execution.
     * <p>
     * It can be used to define and access expressions.
     * </p>
     */
    public static class ExecutionContext {
        private Map<String,Object>  stack;
        private StringBuilder builder;
        
        public ExecutionContext() {
            this.stack = new HashMap<String,Object>();
            this.builder = new StringBuilder(4*1024);
        }
        
        public final StringBuilder getBuilder() {
            return builder;
        }
        
        /**
         * Pushes an expression for execution. 
         *  
         * @param name Name of the expression
         * @param value Value of the expression
         * @return The former value of the expression, or null if undefined
         */
        protected final Object push(String name, Object value) {
            Object old = stack.get(name);
            if(value==null) {
                stack.remove(name);
            } else {
                stack.put(name,value);
            }
            return old;
        }
        
        /**
         * Restores the former value of an expression. 
         *  
         * @param name Name of the expression
         * @param oldValue Former value of the expression, or null if undefined
         */
        protected final void pop(String name, Object oldValue) {
            if(oldValue==null) {
                stack.remove(name);
            } else {
                stack.put(name,oldValue);
            }
        }
        
        public Object evaluate(String params) throws HtmlTemplateException {
            if(params.startsWith("${") && params.endsWith("}")) {
                String expr = params.substring(2, params.length()-1);
                
                Object target = null;
                while(true) {
                    int pos = expr.indexOf('.');
                    if(pos<0) {
                        return getProperty(target,expr);
                    } else {
                        String name = expr.substring(0, pos);
                        target = getProperty(target,name);
                        if(target==null) {
                            return null;
                        }
                        expr = expr.substring(pos+1);
                    }
                }
            }
            else {
                try {
                    if(params.startsWith("[") || params.startsWith("{")) {
                        return JsonJavaFactory.instance.fromJson(params);
                    }
                    return JsonUtil.parseJsonLiteral(params);
                } catch(JsonException ex) {
                    throw new HtmlTemplateException(ex);
                }
            }
        }
        
        protected Object getProperty(Object target, String name) throws HtmlTemplateException {
            if(target==null) {
                Object o = stack.get(name);
                if (o!=null) {
                    return o;
                }
            }
            if(target instanceof Map<?,?>) {
                return ((Map<?,?>)target).get(name);
            }
            return null;
        }
    }
    
    /**
     * Node in an HTML Template.
     */
    public static abstract class Node {
        private Container parent;
        private int pos;
        
        public Node(int pos) {
            this.pos = pos;
        }
        
        public Root getRoot() {
            for(Node n=this; n!=null; n=n.parent) {
                if(n instanceof Root) {
                    return (Root)n;
                }
            }
            return null;
        }
        public int getPos() {
            return pos;
        }

        public abstract void emit(ExecutionContext ctx) throws HtmlTemplateException;
    }
    
    /**
     * Node which emits a static String.
     */
    public static class StringNode extends Node {
        private String str;
        
        public StringNode(int pos, String str) {
            super(pos);
            this.str = str;
        }
        
        @Override
        public void emit(ExecutionContext ctx) throws HtmlTemplateException {
            ctx.getBuilder().append(str);
        }
    }
    
    /**
     * Node container which may be nested recursively.
     */
    public static abstract class Container extends Node {
        private List<Node> children;
        
        public Container(int pos) {
            super(pos);
        }
        
        public Iterable<Node> children() {
            if(children!=null) {
                return children;
            }
            return Collections.emptyList();
        }
        
        public void add(Node child) {
            if(children==null) {
                children = new ArrayList<HtmlTemplateEngine.Node>();
            }
            children.add(child);
            child.parent = this;
        }
        
        @Override
        public void emit(ExecutionContext ctx) throws HtmlTemplateException {
            emitChildren(ctx);
        }
        
        protected void emitChildren(ExecutionContext ctx) throws HtmlTemplateException {
            if(children!=null) {
                for(Node n: children()) {
                    n.emit(ctx);
                }
            }
        }
    }
    
    /**
     * Root node for an HTML Template.
     */
    public static class Root extends Container {
        private String source;
        
        public Root(String source) {
            super(0);
            this.source = source;
        }
        public String getSource() {
            return source;
        }
    }
    
    /**
     * Map that contains the defined directives.
     */
    private Map<String,Compile> directives = new HashMap<String,Compile>();

    /**
     * Returns the defined directives.
     */
    public Map<String,Compile> getDirectives() {
        return directives;
    }

    /**
     * Return the content of a page, given its name.
     * <p>This method must be overridden so that the parser can handle template inclusion.</p>
     * @param pageName Name of the page to load
     */
    public String loadPage(String pageName) throws HtmlTemplateException {
        throw new HtmlTemplateException(null, "Unable to load page {0}", pageName);
    }
    
    /**
     * Compiles and executes a source template.
     * @param source Content of the template
     */
    public String execute(ExecutionContext ctx, String source) throws HtmlTemplateException {
        Root root = compile(source);
        return execute(ctx, root);
    }
    
    /**
     * Executes a source template.
     * @return The generated output
     */
    public String execute(ExecutionContext ctx, Root root) throws HtmlTemplateException {
        root.emit(ctx);
        return ctx.getBuilder().toString();
    }
    
    public Root compile(String source) throws HtmlTemplateException {
        CompilationContext sctx = new CompilationContext(source);
        // Always start with a container so that we have something to enqueue
        sctx.push(new Root(source));
        
        int slen = source.length();
        int pos = 0;
        while(pos<slen) {
            int exp = source.indexOf(START_TAG, pos);
            int end = (exp>=0) ? exp : slen;
            if(end>pos) {
                String str = source.substring(pos,end);
                sctx.peek().add(new StringNode(pos,str));
                pos = end;
            }
            if(exp>=0) {
                int stend = source.indexOf(END_TAG, exp+START_TAG.length());
                if(stend<0) {
                    throw new HtmlTemplateException(source, exp, "<# without a closing #>");
                }
                // "<#" + str + "#>"
                String dir = null;
                String params = null;
                String str = source.substring(exp+START_TAG.length(),stend).trim();
                if(str.startsWith("=")) {
                    dir = "=";
                    params = str.substring(1).trim();
                } else {
                    // <#directive ...
                    int nameEnd = 0;
                    while(nameEnd<str.length() && !Character.isSpaceChar(str.charAt(nameEnd)) && !Character.isWhitespace(str.charAt(nameEnd))) {
                        nameEnd++;
                    }
                    if(nameEnd==0) {
                        throw new HtmlTemplateException(source, exp, "Invalid directive name");
                    }
                    dir = str.substring(0,nameEnd);
                    params = str.substring(nameEnd).trim();
                }
                Container container = sctx.peek();
                Node n = compileDirective(sctx, pos, dir, params);
                if(n!=null) {
                    container.add(n);
                }
                pos = stend+END_TAG.length();
            }
        }
        
        // Only the root container may remain pending
        Container c = sctx.pop();
        if((c instanceof Root)) {
            return (Root)c;
        }
        
        throw new HtmlTemplateException(sctx.getSource(), c.getPos(), "Pending directive has no closing tag");
    }

    protected Node compileDirective(CompilationContext ctx, int pos, String name, String params) throws HtmlTemplateException {
        Compile c = directives.get(name);
        if(c==null) {
            throw new HtmlTemplateException(ctx.getSource(), pos, "Unknown directive {0}", name);
        }
        return c.compile(ctx, pos, name, params);
    }

    
    public static final String START_TAG = "<#";
    public static final String END_TAG = "#>";
}
