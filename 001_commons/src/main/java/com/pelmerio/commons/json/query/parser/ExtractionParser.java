/*
 * Compiles an extraction description, given as JSON text or as an already built JSON value, into a
 * tree of Node objects wrapped in an Extraction. parse obtains both the JSON value and its text,
 * then createConditionalNode walks the value. An object holding a registered operator keyword is
 * handed to that keyword's NodeOperator. Other objects and arrays become collection nodes of their
 * parsed members, strings become field nodes, and remaining values go to the base parser.
 * Operators read their companion properties through readAs, readMerge and the other read helpers,
 * which recurse back into createConditionalNode.
 */
package com.pelmerio.commons.json.query.parser;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.Extraction;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.ExtractCollectionArray;
import com.pelmerio.commons.json.query.nodes.ExtractCollectionObject;
import com.pelmerio.commons.json.query.nodes.FieldNode;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.OpContext;
import com.pelmerio.commons.json.query.nodes.OpMerge;
import com.pelmerio.commons.json.query.nodes.OpRepeat;
import com.pelmerio.commons.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Class ExtractionParser.
 * 
 * <p>
 * The extraction grammar:
 * </p>
 * 
 * <pre>
 * EX::=CONTEXT|field|{"field":CX} PROPS
 * 
 * PS::= EPS
 *         |ALIAS PROPS
 * 
 * CONTEXT::={"$context": CX, as:ALIAS, merge:BOOLEAN}
 * 					|{"$context": "field/path", as:ALIAS, merge:BOOLEAN}
 * 
 * ALIAS::=string|{"field":CX}
 * </pre>
 */
public class ExtractionParser extends BaseParser {

    /**
     * Selects which node DefaultNodeOperator builds; CONTEXT and REPEAT read the surrounding
     * object the same way and differ only in the node class returned.
     */
    enum Op {
        CONTEXT,
        MERGE,
        REPEAT
    }

    /**
     * The Class DefaultNodeOperator.
     */
    public static final class DefaultNodeOperator implements NodeOperator {

        private Op op;

        /**
         * Instantiates a new default node operator.
         * 
         * @param op
         *            the op
         */
        public DefaultNodeOperator(Op op) {
            this.op = op;
        }

        /**
         * Builds the operator node from the object holding the keyword. For CONTEXT and REPEAT the
         * keyword's value becomes a field node, the object's "as" property is required and parsed
         * as a general node, and "merge" defaults to false. For MERGE the keyword's value is
         * parsed as a general node.
         */
        @Override
        public Node findOperator(BaseParser _parser, Object map, String key, Object value) throws JsonException {
            ExtractionParser parser = (ExtractionParser) _parser;
            switch (op) {
            case CONTEXT:
            case REPEAT: {
                Node node=parser.readAs(map); // as extractor, just like the extract one...

                Node context=parser.createFieldNode(value);

                boolean merge=parser.readMerge(map);

                return (op==Op.CONTEXT) ? new OpContext(node,context,merge) : new OpRepeat(node,context,merge);
            }
            
            case MERGE: {
                Node node=parser.createConditionalNode(value);
                return new OpMerge(node);
            }
            
            }
            // Reached only for an Op constant that has no case above.
            throw new IllegalStateException();
        }
    }

    /**
     * Keyword-to-operator table shared by every ExtractionParser instance; it is filled once when
     * the class loads and is consulted before the base parser in findOperator.
     */
    private static HashMap<String,NodeOperator> opList=new HashMap<String, NodeOperator>();
    static {
        opList.put("$context", new DefaultNodeOperator(Op.CONTEXT));
        opList.put("$merge", new DefaultNodeOperator(Op.MERGE));
        opList.put("$repeat", new DefaultNodeOperator(Op.REPEAT));
        
        // Load formula too
        try {
        	// If the named class can be loaded, the result of its static getOpList is merged in.
        	// putAll overwrites, so an entry with the same keyword replaces a built-in one. The
        	// listed reflection failures are swallowed, so the parser still works with just the
        	// three built-in operators.
        	Class<?> formulaExtractionParser = Platform.loadGlobalClass("com.pelmerio.formula.query.FormulaExtractionContributor","com.pelmerio.formula"); 
        	if(formulaExtractionParser!=null) {
            	@SuppressWarnings("unchecked")
    			Map<String, NodeOperator> formulaOpList = (Map<String, NodeOperator>)formulaExtractionParser.getMethod("getOpList").invoke(null);
            	if(formulaOpList!=null) {
            		opList.putAll(formulaOpList);
            	}
        	}
        } catch(SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
        	// Nothing, ignore that a formula component is not available
        }
    }
    
    /**
     * Null and empty strings yield null rather than an extraction. Any failure, including JSON
     * syntax errors, is rethrown as a QueryException carrying the input.
     */
    public Extraction parse(Object extraction) throws JsonException {
        try {
            if (extraction instanceof String) {
                String s = (String) extraction;
                if (StringUtil.isEmpty(s)) {
                    return null;
                }
                Object compiled=getJsonFactory().fromJson(s);
                return createExtractionNode(s, createConditionalNode(compiled,true));
            } else if (extraction == null) {
                return null;
            } else {
                String s = getJsonFactory().toJson(extraction);
                return createExtractionNode(s, createConditionalNode(extraction,true));
            }
        } catch (Exception ex) {
            throw new QueryException(ex, "Error while parsing the JSON extraction, {0}", extraction);
        }
    }

    protected Extraction createExtractionNode(String queryString, Node node) {
        return new ExtractionNode(queryString,node);
    }

    @Override
	public Node createConditionalNode(Object object) throws JsonException {
        return createConditionalNode(object,false);
    }
    
    /**
     * root only affects operator parsing: it is passed to findOperator inverted as throwError, so
     * that flag is false only for the top-level object. Every nested value goes through the
     * one-argument overload with root false.
     */
    public Node createConditionalNode(Object object, boolean root) throws JsonException {
        if (getJsonFactory().isObject(object)) {
            Node node = parseOperator(object,root);
            if (node != null) {
                return node; // Stop there!
            }

            
            // Standard object
            Map<String, Node> nodes = new HashMap<String, Node>(); 
            for (Iterator<String> it = getJsonFactory().iterateObjectProperties(object); it.hasNext();) {
                String key = it.next();
                Object value = getJsonFactory().getProperty(object, key);
                // String property values are field paths and anything else is parsed recursively,
                // so {"a":"x/y","b":{"$context":...}} gives a field node under a and an operator
                // node under b.
                if (value instanceof String) {
                    FieldNode fn=createFieldNode(value);
                    nodes.put(key, fn);
                } else {
                    nodes.put(key, createConditionalNode(value));
                }
            }
            return new ExtractCollectionObject(nodes);
        } else if (getJsonFactory().isArray(object)) {
            List<Node> nodes = new ArrayList<Node>(); 
            // Only strings and objects are kept: for ["a", 3, {"b":"c"}] the 3 is skipped and the
            // array holds two nodes.
            for (Iterator<Object> it = getJsonFactory().iterateArrayValues(object); it.hasNext();) {
                Object value = it.next();
                if (value instanceof String) {
                    FieldNode fn=createFieldNode(value);
                    nodes.add(fn);
                } else if (getJsonFactory().isObject(value)) {
                    nodes.add(createConditionalNode(value));
                }
            }
            return new ExtractCollectionArray(nodes);
        } else if (object instanceof String) {
            return createFieldNode((String)object);
        } else {
            return super.createConditionalNode(object);
        }        
    }

    /**
     * Returns on the first property recognised as an operator keyword, leaving that object's other
     * properties, such as as and merge, for the operator to read. Returns null when no key is a
     * keyword.
     */
    protected Node parseOperator(Object m, boolean root) throws JsonException {
        for (Iterator<String> it = getJsonFactory().iterateObjectProperties(m); it.hasNext();) {
            String key = it.next();
            if (isOperatorKeyword(key)) {
                return findOperator(m,key, getJsonFactory().getProperty(m, key), !root);
            }
        }
        return null;
    }

    @Override
    protected Node findOperator(Object map, String key, Object value, boolean throwError) throws JsonException {
        // Registered operators take precedence over the base parser for the same key; only
        // unmatched keywords fall through.
        NodeOperator op=opList.get(key);
        if(op!=null) {
            return op.findOperator(this,map,key,value);
        }
        return super.findOperator(map, key, value, throwError);
    }
    
    /**
     * A missing merge means false; a non-Boolean value, e.g. the string "true", throws a
     * QueryException.
     */
    public boolean readMerge(Object map) throws JsonException {
        Object value = getJsonFactory().getProperty(map, "merge");
        if(value!=null) {
            if(!(value instanceof Boolean)) {
                throw new QueryException(null, "merge attribute must be a boolean value");
            }
            return (Boolean)value;
        }
        return false;        
    }
    public Node readAs(Object map) throws JsonException {
        return readValueNode(map,"as",true);       
    }
    public Node readExtract(Object map) throws JsonException {
        return readValueNode(map,"extract",false);
    }
    
    /**
     * Shared by readAs (required) and readExtract (optional). A missing property either throws
     * naming the property or gives null. A present one is parsed as a general node, whereas
     * readFieldNode builds a field node.
     */
    public Node readValueNode(Object map, String name, boolean required) throws JsonException {
        Object value = getJsonFactory().getProperty(map, name);
        if(value==null) {
            if(required) {
                throw new QueryException(null, "function needs a '{0}:' property",name);
            }
            return null;
        }
        return createConditionalNode(value);       
    }
    
    public Node readFieldNode(Object map, String name, boolean required) throws JsonException {
        Object value = getJsonFactory().getProperty(map, name);
        if(value==null) {
            if(required) {
                throw new QueryException(null, "function needs a '{0}:' property",name);
            }
            return null;
        }
        return createFieldNode(value);       
    }
}
