/*
 * Turns a JSON query, held as generic objects read through a JsonFactory, into a tree of Node
 * objects. createConditionalNode parses a condition object, and parseObject handles each of its
 * properties. A key that is '$' followed by a letter names an operator, which findOperator
 * resolves first in a static table built from the Op enum (one DefaultNodeOperator per constant)
 * and then in registered QueryExtension instances. Any other key names a field whose value becomes
 * an equality or nested condition. Operator arguments go through createFonctionParameters and
 * createFonctionParameter, and createLiteralNode turns strings with '$', '$$' or '@' prefixes into
 * parameter or field references.
 */
package com.pelmerio.commons.json.query.parser;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.QueryExtension;
import com.pelmerio.commons.json.query.nodes.FieldNode;
import com.pelmerio.commons.json.query.nodes.FieldNodeFactory;
import com.pelmerio.commons.json.query.nodes.LiteralNode;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.OpField;
import com.pelmerio.commons.json.query.nodes.ParamNode;
import com.pelmerio.commons.json.query.nodes.agg.OpAvg;
import com.pelmerio.commons.json.query.nodes.agg.OpCount;
import com.pelmerio.commons.json.query.nodes.agg.OpMax;
import com.pelmerio.commons.json.query.nodes.agg.OpMin;
import com.pelmerio.commons.json.query.nodes.agg.OpSum;
import com.pelmerio.commons.json.query.nodes.bool.OpAnd;
import com.pelmerio.commons.json.query.nodes.bool.OpNor;
import com.pelmerio.commons.json.query.nodes.bool.OpNot;
import com.pelmerio.commons.json.query.nodes.bool.OpOr;
import com.pelmerio.commons.json.query.nodes.comp.OpAll;
import com.pelmerio.commons.json.query.nodes.comp.OpContains;
import com.pelmerio.commons.json.query.nodes.comp.OpEndsWith;
import com.pelmerio.commons.json.query.nodes.comp.OpEq;
import com.pelmerio.commons.json.query.nodes.comp.OpExists;
import com.pelmerio.commons.json.query.nodes.comp.OpGt;
import com.pelmerio.commons.json.query.nodes.comp.OpGte;
import com.pelmerio.commons.json.query.nodes.comp.OpIn;
import com.pelmerio.commons.json.query.nodes.comp.OpLike;
import com.pelmerio.commons.json.query.nodes.comp.OpLt;
import com.pelmerio.commons.json.query.nodes.comp.OpLte;
import com.pelmerio.commons.json.query.nodes.comp.OpNe;
import com.pelmerio.commons.json.query.nodes.comp.OpNin;
import com.pelmerio.commons.json.query.nodes.comp.OpRegEx;
import com.pelmerio.commons.json.query.nodes.comp.OpStartsWith;
import com.pelmerio.commons.json.query.nodes.comp.OpType;
import com.pelmerio.commons.json.query.nodes.func.arith.OpAdd;
import com.pelmerio.commons.json.query.nodes.func.arith.OpDivide;
import com.pelmerio.commons.json.query.nodes.func.arith.OpMultiply;
import com.pelmerio.commons.json.query.nodes.func.arith.OpSubtract;
import com.pelmerio.commons.json.query.nodes.func.date.OpDateToString;
import com.pelmerio.commons.json.query.nodes.func.date.OpNow;
import com.pelmerio.commons.json.query.nodes.func.date.OpToday;
import com.pelmerio.commons.json.query.nodes.func.string.OpAbstract;
import com.pelmerio.commons.json.query.nodes.func.string.OpConcat;
import com.pelmerio.commons.json.query.nodes.func.string.OpSubstr;
import com.pelmerio.commons.json.query.nodes.func.string.OpToLower;
import com.pelmerio.commons.json.query.nodes.func.string.OpToUpper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class BaseParser {
    /**
     * Each constant's value is the key exactly as written in the query JSON. The static block
     * registers every constant under that value in a HashMap, so two constants sharing a value
     * would leave only the later one in the table.
     */
    @SuppressWarnings("nls")
    public enum Op {
        // The "i" variants are the case insensitive versions of the operators
        ADD("$add"),
        ALL("$all"),
        ALLi("$all_i"),
        AND("$and"), 
        ABSTRACT("$abstract"),
        AVG("$avg"), 
        CONCAT("$concat"), 
        CONTAINS("$contains"),
        CONTAINSi("$contains_i"),
        COUNT("$count"),
        DATETOSTRING("$dateToString"),
        DIVIDE("$divide"),
        EQ("$eq"), 
        EQi("$eq_i"), 
        ENDSWITH("$endsWith"), 
        ENDSWITHi("$endsWith_i"), 
        EXISTS("$exists"),
        GT("$gt"), 
        GTi("$gt_i"), 
        GTE("$gte"), 
        GTEi("$gte_i"), 
        IN("$in"), 
        INi("$in_i"), 
        LIKE("$like"),
        LIKEi("$like_i"),
        LITERAL("$literal"),
        LT("$lt"), 
        LTi("$lt_i"), 
        LTE("$lte"), 
        LTEi("$lte_i"), 
        LOWERCASE("$lowerCase"),
        MAX("$max"), 
        MIN("$min"), 
        MULTIPLY("$multiply"),
        NE("$ne"), 
        NEi("$ne_i"), 
        NIN("$nin"), 
        NINi("$nin_i"), 
        NOR("$nor"), 
        NOT("$not"),
        NOW("$now"),
        OR("$or"), 
        PATH("$path"),
        REGEX("$regex"),
        STARTSWITH("$startsWith"), 
        STARTSWITHi("$startsWith_i"), 
        SUBSTR("$substr"), 
        SUBTRACT("$subtract"),
        SUM("$sum"), 
        TODAY("$today"),
        TYPE("$type"),
        UPPERCASE("$upperCase"),
        /**
         * TOUPPER and TOLOWER share their switch cases with UPPERCASE and LOWERCASE, so "$toUpper"
         * and "$upperCase" build the same OpToUpper node.
         */
        TOUPPER("$toUpper"),
        TOLOWER("$toLower")
        ;
        
        private final String value;
        private Op(String value) {
            this.value = value;
        }
        public String getValue() {
            return this.value;
        }
    }
    
    
    /**
     * One instance exists per Op constant, and the stored constant picks the switch case to run.
     * findOperator builds the node from value alone, calling back into the parser to parse nested
     * arguments; map and key are not read.
     */
    public static final class DefaultNodeOperator implements NodeOperator {
        private Op op;
        public DefaultNodeOperator(Op op) {
            this.op = op;
        }

        @SuppressWarnings("nls")
        @Override
        public Node findOperator(BaseParser parser, Object map, String key, Object value) throws JsonException {
            switch (op) {
                // comparison
                case EQ: {
                    // Most comparisons take their arguments through createFonctionParameters. An
                    // array such as ["$a", 5] gives two parameter nodes, a scalar such as 5 gives
                    // a one-element array, and the boolean selects the case-insensitive variant.
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpEq(params, false);
                }
                case EQi: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpEq(params, true);
                } 
                case GT: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpGt(params, false);
                } 
                case GTi: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpGt(params, true);
                }
                case GTE: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpGte(params, false);
                } 
                case GTEi: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpGte(params, true);
                }
                case LT: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpLt(params, false);
                }
                case LTi: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpLt(params, true);
                } 
                case LTE: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpLte(params, false);
                } 
                case LTEi: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpLte(params, true);
                }
                case NE: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpNe(params, false);
                }
                case NEi: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpNe(params, true);
                }
                case IN: {
                    // Unlike the other comparisons, the value is not split when it is an array: it
                    // goes whole to createFonctionParameter, which makes a single node of it, so
                    // the operator receives exactly one parameter.
                    Node[] params = new Node[] { parser.createFonctionParameter(value) };
                    return new OpIn(params, false);
                } 
                case INi: {
                    Node[] params = new Node[] { parser.createFonctionParameter(value) };
                    return new OpIn(params, true);
                }
                case NIN: {
                    Node[] params = new Node[] { parser.createFonctionParameter(value) };
                    return new OpNin(params, false);
                }
                case NINi: {
                    Node[] params = new Node[] { parser.createFonctionParameter(value) };
                    return new OpNin(params, true);
                }
                case EXISTS: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpExists(params);
                }
                case TYPE: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpType(params);
                }
                case CONTAINS: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpContains(params, false);
                }
                case CONTAINSi: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpContains(params, true);
                }
                case STARTSWITH: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpStartsWith(params, false);
                }
                case STARTSWITHi: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpStartsWith(params, true);
                }
                case ENDSWITH: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpEndsWith(params, false);
                }
                case ENDSWITHi: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpEndsWith(params, true);
                 }
                case LIKE: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpLike(params, false);
                }
                case LIKEi: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpLike(params, true);
                 }
                case REGEX: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpRegEx(params);
                }
                case ALL: {
                    Node[] params = new Node[] { parser.createFonctionParameter(value) };
                    return new OpAll(params, false);
                }
                case ALLi: {
                    Node[] params = new Node[] { parser.createFonctionParameter(value) };
                    return new OpAll(params, true);
                }
                // logical
                case AND: {
                    // Each array element is parsed as a full condition, so
                    // {"$and":[{"a":1},{"b":2}]} gives an OpAnd over two field nodes. The array is
                    // sized by getArrayCount and filled in iteration order, so the count and the
                    // iterator must agree.
                    if( parser.getJsonFactory().isArray(value)) {
                        Node[] nodes = new Node[parser.getJsonFactory().getArrayCount(value)];
                        int i=0;
                        for(Iterator<Object> it = parser.getJsonFactory().iterateArrayValues(value);it.hasNext();) {
                            Object o = it.next();
                            nodes[i++] = parser.createConditionalNode(o);
                        }
                        return new OpAnd(nodes);
                    } 
                    // A non-array value, such as a single object, is rejected rather than wrapped.
                    throw new QueryException(null,"$and requires an array as a parameter");
                }
                case OR: {
                    // Same array handling as $and: each element becomes a condition node.
                    if( parser.getJsonFactory().isArray(value)) {
                        Node[] nodes = new Node[parser.getJsonFactory().getArrayCount(value)];
                        int i=0;
                        for(Iterator<Object> it = parser.getJsonFactory().iterateArrayValues(value);it.hasNext();) {
                            Object o = it.next();
                            nodes[i++] = parser.createConditionalNode(o);
                        }
                        return new OpOr(nodes);
                    } 
                    throw new QueryException(null,"$or requires an array as a parameter");
                }
                case NOR: {
                    // Same array handling as $and and $or.
                    if( parser.getJsonFactory().isArray(value)) {
                        Node[] nodes = new Node[parser.getJsonFactory().getArrayCount(value)];
                        int i=0;
                        for(Iterator<Object> it = parser.getJsonFactory().iterateArrayValues(value);it.hasNext();) {
                            Object o = it.next();
                            nodes[i++] = parser.createConditionalNode(o);
                        }
                        return new OpNor(nodes);
                    } 
                    throw new QueryException(null,"$nor requires an array as a parameter");
                }
                case NOT: {
                    // $not takes one condition, not an array, and negates the node it produces.
                    Node v = parser.createConditionalNode(value);
                    return new OpNot(v);
                }
                // aggregation
                case SUM: {
                    // Aggregations take a field path, which must be a string; createFieldNode
                    // throws QueryException for anything else, such as a number or an object.
                    FieldNode v = parser.createFieldNode(value);
                    return new OpSum(v);
                }
                case AVG: {
                    FieldNode v = parser.createFieldNode(value);
                    return new OpAvg(v);
                }
                case MIN: {
                    FieldNode v = parser.createFieldNode(value);
                    return new OpMin(v);
                }
                case MAX: {
                    FieldNode v = parser.createFieldNode(value);
                    return new OpMax(v);
                }
                case COUNT: {
                    FieldNode v = parser.createFieldNode(value);
                    return new OpCount(v);
                }

                case ADD: {
                    // Arithmetic operands are parameters, so "$price" refers to a field and 2 is a
                    // constant, as in {"$multiply":["$price",2]}.
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpAdd(params);
                }
                case SUBTRACT: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpSubtract(params);
                }
                case MULTIPLY: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpMultiply(params);
                }
                case DIVIDE: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpDivide(params);
                }
                // string
                case CONCAT: {
                    // String functions parse their arguments the same way as arithmetic, one
                    // parameter node per array element.
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpConcat(params);
                }
                case SUBSTR: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpSubstr(params);
                }
                 case TOLOWER:
                case LOWERCASE: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpToLower(params);
                }
                 case TOUPPER:
                case UPPERCASE: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpToUpper(params);
                }
                case ABSTRACT: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpAbstract(params);
                }
                case DATETOSTRING: {
                    Node[] params = parser.createFonctionParameters(value);
                    return new OpDateToString(params);
                }
                case NOW: {
                    // $now and $today take a single parameter built by createFonctionParameter,
                    // even when the value is an array.
                    Node v = parser.createFonctionParameter(value);
                    return new OpNow(v);
                }
                case TODAY: {
                    Node v = parser.createFonctionParameter(value);
                    return new OpToday(v);
                }
                case LITERAL: {
                    // createConstantNode skips the prefix handling of createLiteralNode, so
                    // {"$literal":"$x"} yields the string "$x" itself rather than a reference to
                    // field x.
                    return parser.createConstantNode(value);
                }
                case PATH: {
                    // $path reads the value of the named field; the value must be a path string.
                    FieldNode v = parser.createFieldNode(value);
                    return new OpField(v);
                }
            }
            // Every current Op constant has a case above. A constant added without a case makes
            // parsing its key end here.
            throw new IllegalStateException();
        }
    }
    
    /**
     * Shared by all parser instances, filled once during class initialisation and only read
     * afterwards, by findOperator.
     */
    private static HashMap<String,NodeOperator> opList = new HashMap<String,NodeOperator>();
    static {
        for( Op op : Op.values() ) {
            opList.put(op.getValue(),new DefaultNodeOperator(op));
        }
    }
        
    /**
     * Implemented by DefaultNodeOperator and by objects returned from extensions. The parser is
     * passed in so an implementation can parse nested arguments with the same factories; map is
     * the object that holds key.
     */
    public static interface NodeOperator {
        Node findOperator( BaseParser parser, Object map, String key, Object value ) throws JsonException;
    }
          
    /**
     * Every parsing step reads the query through this method, so a subclass that overrides it
     * changes how all objects, arrays and properties are inspected.
     */
    public JsonFactory getJsonFactory() {
        return JsonJavaFactory.instance;
    }
  
    public FieldNodeFactory getFieldNodeFactory() {
        return defaultFieldNodeFactory;
    }
    /**
     * Each parser instance has its own factory, returned by getFieldNodeFactory unless a subclass
     * overrides that method.
     */
    private FieldNodeFactory defaultFieldNodeFactory = new FieldNodeFactory();
    
    /**
     * Handles one property of a condition object. Example: {"age":30} has a non-operator key and a
     * Number value, so it becomes OpEq over literal 30 wrapped in a field node for "age".
     * {"age":{"$gt":30}} parses the inner object into OpGt and wraps that in the field node
     * instead. A string value goes through createLiteralNode, so {"a":"$b"} compares field a with
     * field b.
     */
    protected Node parseObject(Object map, String key, Object value) throws JsonException {
        if( isOperatorKeyword(key) ) {
            // A top-level operator such as {"$or":[...]} is resolved with throwError set, so an
            // unknown key fails instead of being ignored.
            return findOperator(map,key,value,true);
        } 
        
        // This is a field clause
        if( value==null || value instanceof String||value instanceof Number||value instanceof Boolean ) {
            // Field with simple value
            OpEq eq = new OpEq( new Node[]{createLiteralNode(value)},false );
            return createFieldNode(eq,key);
        }
        
        // Object values are parsed as nested conditions. Other values fall through
        // createConditionalNode to createLiteralNode.
        return createFieldNode(createConditionalNode(value),key);
    }
    
    protected Node findOperator(Object map, String key, Object value, boolean throwError) throws JsonException {
        // The built-in table is checked first, so an extension cannot replace a built-in key.
        NodeOperator op = opList.get(key);
        if( op!=null ) {
            return op.findOperator(this, map, key, value);
        }
          
        // Look for an extension that may match this
        List<QueryExtension> ext = Platform.findExtensions(QueryExtension.class);
        for( int i=0; i<ext.size(); i++ ) {
            op = ext.get(i).findOperator(this, key);
            if( op!=null ) {
                return op.findOperator(this, map, key, value);
            }
        }
          
        // If it's explicitly requested to throw an error
        if( throwError ) {
            // unkwnownOperator always throws, so with throwError set this method never returns
            // null.
            unkwnownOperator(key);
        }

        // Reached only when throwError is false and neither the table nor any extension knows the
        // key.
        return null;
     }

    @SuppressWarnings("nls")
     protected void unkwnownOperator(String key) throws JsonException {
        // This one key gets its own message naming the dependency that supplies it. Every other
        // unknown key gets the generic message with the key filled in.
        if( key.equals("$atFormula") ) {
            throw new JsonException(null,"$atFormula is not available. Please add the proper dwo-formula dependency in pom.xml to make it available.");
        } else {
            throw new JsonException(null,"Invalid operator {0}. Make sure that it exists and that you have the proper extension dependency if required.",key);                 
        } 
    }
    
    
    /**
     * Builds a field node with no inner node, as used for aggregations, $path and prefixed
     * strings.
     */
    public final FieldNode createFieldNode(Object fieldName) throws JsonException {
        return createFieldNode(null,fieldName);
    }
     
    public FieldNode createFieldNode(Node node, Object fieldName) throws JsonException {
        // Field names must be strings; a number or an object here ends in QueryException before
        // the factory is called.
        if( !(fieldName instanceof String) ) {
            throw new QueryException(null,"Field must be defined by a string representing an JSON path");
        }
        return getFieldNodeFactory().createFieldNode(node, (String)fieldName);
   }

    public Node createConditionalNode(Object object) throws JsonException {
        // The property count chooses the result: an empty object gives LiteralNode.TRUE, one
        // property goes straight to parseObject, and several are combined with an implicit AND.
        // Example: {"a":1,"b":2} becomes OpAnd over two equality field nodes.
        if( getJsonFactory().isObject(object) ) {
            switch( getJsonFactory().getPropertyCount(object) ) {
                case 0:
                    return LiteralNode.TRUE;
                case 1:
                    // Get the method name
                    String key = getJsonFactory().iterateObjectProperties(object).next();
                    Object value = getJsonFactory().getProperty(object, key);
                    return parseObject(object,key,value);
                default:
                    // Several properties are combined with an implicit AND
                    List<Node> nodes = new ArrayList<Node>();
                    for( Iterator<String> it = getJsonFactory().iterateObjectProperties(object); it.hasNext();) {
                        key = it.next();
                        value = getJsonFactory().getProperty(object, key);
                        // Nodes are added in the order the factory iterates properties, which sets
                        // the order of the AND operands.
                        nodes.add( parseObject(object,key,value) );
                    }
                    return new OpAnd(nodes.toArray(new Node[nodes.size()]));
            }
        } else {
            // Non-object values become literal nodes, with the '$', '$$' and '@' prefixes turned
            // into references.
            return createLiteralNode(object);
        }
    }

    /**
     * An array gives one parameter per element, read by index; any other value gives a one-element
     * array. Example: ["$price",2] gives [OpField(price), LiteralNode(2)].
     */
    public Node[] createFonctionParameters(Object value) throws JsonException {
        if( getJsonFactory().isArray(value)) {
            Node[] nodes = new Node[getJsonFactory().getArrayCount(value)];
            for( int i=0; i<nodes.length; i++ ) {
                nodes[i] = createFonctionParameter(getJsonFactory().getArrayItem(value, i));
            }
            return nodes;
        } else {
            return new Node[]{createFonctionParameter(value)};
        }
    }
    
    public Node createFonctionParameter(Object value) throws JsonException {
        // An object parameter must contain an operator key, such as {"$toUpper":"$name"}.
        // Non-operator properties before the first operator key are skipped, and the first
        // operator key alone decides the node; later properties are not read.
        if( getJsonFactory().isObject(value)) {
            // Tries to find the first operator in the parameter
            for( Iterator<String> it = getJsonFactory().iterateObjectProperties(value); it.hasNext(); ) {
                String key = it.next();
                // Skip the properties that don't look like a keyword
                if( !isOperatorKeyword(key) ) {
                    continue;
                }
                // This one is an operator
                Node node = findOperator(value, key, getJsonFactory().getProperty(value,key), true);
                if( node!=null ) { 
                    return node;
                }
                // Reached only when a known operator produced a null node; the loop stops and the
                // object is rejected below.
                break;
            }
            // We do not have an operator, then it is an error
            throw new JsonException(null,"Invalid object {0}", value);
        } else {
            // Scalars and other non-objects become literals, so "$price" in an argument list is a
            // field reference.
            return createLiteralNode(value);
        }
    }

    public Node createLiteralNode(Object value) throws JsonException {
        if( value instanceof String ) {
            String s = (String)value;
            if( s.startsWith("$$") ) {
                String param = s.substring(2);
                return new ParamNode(param);
            }
            if( s.startsWith("$.") ) {
                String path = s.substring(2);
                FieldNode v = createFieldNode(path);
                return new OpField(v);
            }
            if( s.startsWith("$") ) {
                String path = s.substring(1);
                FieldNode v = createFieldNode(path);
                return new OpField(v);
            }
            if( s.startsWith("@") ) {
                String path = s;
                FieldNode v = createFieldNode(path);
                return new OpField(v);
            }
        }
        return createConstantNode(value);
    }

    public Node createConstantNode(Object value) throws JsonException {
        return new LiteralNode(value);
    }

    /**
     * Only '$' followed by a letter counts. "$", "$$p", "$.a" and "$1" are not keywords, so in a
     * condition they are treated as field names, and in a parameter object they are skipped.
     */
    public boolean isOperatorKeyword(String key) {
        if( key.length()>=2 && key.charAt(0)=='$' && Character.isLetter(key.charAt(1)) ) {
            return true;
        } else {
            return false;
        }
    }
}
