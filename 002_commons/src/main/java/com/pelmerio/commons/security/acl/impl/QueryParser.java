/*
 * Parses LDAP-style filter strings into a tree of Not, And, Or and comparison nodes that can test
 * a UserData's attributes or be written back as text. Parsing is recursive descent with one token
 * of lookahead: next() reads either one of eight operator characters or a run of any other
 * characters as a string token. The descent methods consume tokens through the shared ptr, token
 * and tokenString fields, so each parser instance handles exactly one query and is created only
 * through parse or normalizeQuery. normalizeQuery turns off escape decoding, parses the query and
 * serialises the tree again through an optional FieldMapper.
 */
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.UserData;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * LDAP Simple query parser.
 * <p>
 * The grammar of the query language:
 * <pre>
 * &lt;filter&gt; ::= '(' &lt;filtercomp&gt; ')'
 * 
 * &lt;filtercomp&gt; ::= &lt;and&gt; | &lt;or&gt; | &lt;not&gt; | &lt;item&gt;
 * 
 * &lt;and&gt; ::= &amp; &lt;filterlist&gt;
 * 
 * &lt;or&gt; ::= '|' &lt;filterlist&gt;
 * 
 * &lt;not&gt; ::= '!' &lt;filter&gt;
 * 
 * &lt;filterlist&gt; ::= &lt;filter&gt; | &lt;filterlist&gt; &lt;filter&gt;
 * 
 * &lt;item&gt; ::= &lt;simple&gt;
 *
 * &lt;simple&gt; ::= &lt;attr&gt; &lt;filtertype&gt; value
 * 
 * &lt;filtertype&gt; ::= '=' | '!=' | '&lt;' | '&lt;=' | '&gt;' | '&gt;='
 * 
 * &lt;attr&gt; ::= string representation of attribute includes options
 * </pre>
 */
public class QueryParser {

	/**
	 * Query AST node.
	 */
	public static abstract class Node {
	    /**
	     * Matches the specified user against this expression.
	     * 
	     * @param user The user attributes
	     * @return True if a match is found
	     */
	    public abstract boolean matchUser(UserData user) throws UserException;
	}

	/**
	 * Renames an attribute when a tree is written back as text.
	 */
	public interface FieldMapper {
	    String mapAttribute(String attribute);
	}
	
	/**
	 * Implementation class for building the AST nodes.
	 * <p>
	 * Real nodes (that are NOT a terminal for building) need to extend this class.
	 * </p>
	 */
	public static abstract class NodeImpl extends Node {

	    /**
	     * Writes the node without its own outer parentheses; And and Or put each child in
	     * parentheses. Example: (&(cn=a)(sn=b)) is written as "&(cn=a)(sn=b)".
	     */
	    public abstract void toString(StringBuilder b, FieldMapper mapper) throws UserException;
	}
	
	/**
	 * Negates the result of its single child.
	 */
	public static class Not extends NodeImpl {
		private NodeImpl node;
		public Not(NodeImpl node) {
			this.node = node;
		}
		
		public Node getNode() {
			return node;
		}
		
        @Override
        public void toString(StringBuilder b, FieldMapper mapper) throws UserException {
            b.append("!(");
            node.toString(b, mapper);
            b.append(")");
        }
		
		@Override
		public boolean matchUser(UserData u) throws UserException {
			return !node.matchUser(u);
		}
	}

	/**
	 * Matches only if every child matches. "(&)" parses to an And with no children, which matches
	 * every user.
	 */
	public static class And extends NodeImpl {
		private NodeImpl[] nodes;

		public And(NodeImpl[] nodes) {
			this.nodes = nodes;
		}
		
		public Node[] getNodes() {
			return nodes;
		}

        @Override
        public void toString(StringBuilder b, FieldMapper mapper) throws UserException {
            b.append("&");
            for(int i=0; i<nodes.length; i++) {
                b.append("(");
                nodes[i].toString(b, mapper);
                b.append(")");
            }
		}
		
		@Override
		public boolean matchUser(UserData u) throws UserException {
			// Stops at the first child that does not match.
			for(int i=0; i<nodes.length; i++) {
				if(!nodes[i].matchUser(u)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Matches if any child matches. An Or with no children matches nobody.
	 */
	public static class Or extends NodeImpl {
		private NodeImpl[] nodes;

		public Or(NodeImpl[] nodes) {
			this.nodes = nodes;
		}
		
		public Node[] getNodes() {
			return nodes;
		}

        @Override
        public void toString(StringBuilder b, FieldMapper mapper) throws UserException {
            b.append("|");
            for(int i=0; i<nodes.length; i++) {
                b.append("(");
                nodes[i].toString(b, mapper);
                b.append(")");
            }
		}
		
		@Override
		public boolean matchUser(UserData u) throws UserException {
			// Stops at the first child that matches.
			for(int i=0; i<nodes.length; i++) {
				if(nodes[i].matchUser(u)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Base for comparisons between one attribute and a literal value. The value is held as it came
	 * out of the tokenizer, with escapes decoded unless doNotEscape was set.
	 */
	public static abstract class CompOp extends NodeImpl {
		private String field;
		private String value;
		public CompOp(String field, String value) {
			this.field = field;
			this.value = value;
		}
		
		public String getField() {
			return field;
		}
		public String getValue() {
			return value;
		}
		
		public abstract String opString();
		
        @Override
        public void toString(StringBuilder b, FieldMapper mapper) {
            String f = field;
            if(mapper!=null) {
                f = mapper.mapAttribute(field);
            }
            // The value is appended as stored. Under normalizeQuery escapes were never decoded, so
            // they come out exactly as written.
            b.append(f).append(opString()).append(value);
        }
		
	    // Recursive Pattern Matching
	    static boolean _match(String pattern, String value, int valuePtr, int patternPtr) {
	        int valueLen = value.length();
	        int patternLen = pattern.length();
	        while (patternPtr < patternLen) {
	            switch (pattern.charAt(patternPtr++)) {
	            case '*':
	                // Match any string of zero or more characters 
	                if (patternPtr == patternLen) {
	                    return true;
	                }
	                // Tries the rest of the pattern at each remaining value position, which makes
	                // the recursion deeper with every '*'.
	                do {
	                    if (_match(pattern, value, valuePtr, patternPtr)) {
	                        return true;
	                    }
	                } while (++valuePtr < valueLen);
	                return false;
	            default:
	                if (valuePtr == valueLen) {
	                    return false;
	                }
	                if (Character.toLowerCase(value.charAt(valuePtr)) != 
	                    Character.toLowerCase(pattern.charAt(patternPtr - 1))) {
	                    return false;
	                }
	                valuePtr++;
	            }
	        }
	        // The value must be fully used up: "jo" against "John" fails.
	        return valuePtr >= valueLen;
	    }
	}

	/**
	 * Only String attributes can match, so a missing or non-string attribute gives false. A value
	 * containing '*' uses glob matching; any other value uses case-insensitive equality.
	 */
	public static class Eq extends CompOp {
		public Eq(String field, String value) {
			super(field,value);
		}
		
		@Override
		public String opString() {
			return "=";
		}
		
		@Override
		public boolean matchUser(UserData u) throws UserException {
			Object val = u.getAttribute(getField());
			if(val instanceof String) {
				String attrValue = StringUtil.nonNull((String)val);
				String value = getValue();
				if(value.indexOf('*')>=0) {
					return _match(value,attrValue,0,0);
				} else {
					return StringUtil.equalsIgnoreCase(attrValue, value);
				}
			}
			return false;
		}
	}
	
	/**
	 * The comparison is lexical and case-insensitive, not numeric: "10" <= "9" is true because '1'
	 * sorts before '9'.
	 */
	public static class Lte extends CompOp {
		public Lte(String field, String value) {
			super(field,value);
		}
		
		@Override
		public String opString() {
			return "<=";
		}
		
		@Override
		public boolean matchUser(UserData u) throws UserException {
			Object val = u.getAttribute(getField());
			if(val instanceof String) {
				String attrValue = StringUtil.nonNull((String)val);
				return (attrValue.compareToIgnoreCase(getValue())<=0);
			}
			return false;
		}
	}
	
	public static class Gte extends CompOp {
		public Gte(String field, String value) {
			super(field,value);
		}
		
		@Override
		public String opString() {
			return ">=";
		}
		
		@Override
		public boolean matchUser(UserData u) throws UserException {
			Object val = u.getAttribute(getField());
			if(val instanceof String) {
				String attrValue = StringUtil.nonNull((String)val);
				return (attrValue.compareToIgnoreCase(getValue())>=0);
			}
			return false;
		}
	}
	
	/**
	 * The exact negation of Eq, so a missing or non-string attribute matches Ne.
	 */
	public static class Ne extends Eq {
		public Ne(String field, String value) {
			super(field,value);
		}
		
		@Override
		public String opString() {
			return "!=";
		}
		
		@Override
		public boolean matchUser(UserData u) throws UserException {
			return !super.matchUser(u);
		}		
	}
	
	/**
	 * Defined as "not <=", so a missing or non-string attribute also counts as greater.
	 */
	public static class Gt extends Lte {
		public Gt(String field, String value) {
			super(field,value);
		}
		
		@Override
		public String opString() {
			return ">";
		}
		
		@Override
		public boolean matchUser(UserData u) throws UserException {
			return !super.matchUser(u);
		}		
	}
	
	/**
	 * Defined as "not >=", so a missing or non-string attribute also counts as less.
	 */
	public static class Lt extends Gte {
		public Lt(String field, String value) {
			super(field,value);
		}
		
		@Override
		public String opString() {
			return "<";
		}
		
		@Override
		public boolean matchUser(UserData u) throws UserException {
			return !super.matchUser(u);
		}		
	}

	
	/**
	 * Potential artificial token for string values.
	 */
	private static final int TK_STRING = 9999;


	private String query;
	private int queryLength;
	/**
	 * Index of the next character that next() will read.
	 */
	private int ptr;
	/**
	 * The current token: an operator character's code, TK_STRING for a string run, or 0 at the end
	 * of input.
	 */
	private int token;
	private String tokenString; // For string tokens.
	/**
	 * Set only by normalizeQuery, so that backslash sequences are kept as written.
	 */
	private boolean doNotEscape;

	/**
	 * Takes a LDAP Query and builds an AST.
	 */
	public static Node parse(String query) throws UserException {
		// A null or empty query returns null instead of raising an error.
		if(StringUtil.isEmpty(query)) {
			return null;
		}
		return new QueryParser(query).parse();
    }

    /**
     * Remove extraneous spaces in a query.
     */
    public static String normalizeQuery(String query, FieldMapper mapper) throws UserException {
        if(query==null) {
            return null;
        } else if(StringUtil.isEmpty(query)) {
            return "";
        }
        QueryParser qp = new QueryParser(query);
        qp.doNotEscape = true;
        Node n = qp.parse();
        StringBuilder b = new StringBuilder();
        ((NodeImpl)n).toString(b, mapper);
        return b.toString();
    }
    
	private QueryParser(String query) {
		this.query = query;
		this.queryLength = query.length();
	}

	/**
	 * Spaces are skipped only before a token, so spaces inside a string run are kept. Example:
	 * "cn= John Smith )" gives the value "John Smith " with its trailing space.
	 */
	private void next() throws UserException {
		skipSpaces();
		if(ptr>=queryLength) {
			token = 0;
			return;
		}
		char c = query.charAt(ptr);
		if(isTokenChar(c)) {
			token = c;
			ptr++;
		} else {
			// Build a string
			StringBuilder b = new StringBuilder(32);
			while(ptr<queryLength && !isTokenChar(c=query.charAt(ptr))) {
				// Check for escape - only when not importing the expression back into LDAP
				if(!doNotEscape && c=='\\') {
					// Example: "\0x41" decodes to 4*16+1 = 65. The ptr += 4 here plus the ptr++
					// below step past all five characters.
					int esc = hexEscape(ptr); 
					if(esc<0) {
			            throw new UserException(null, "Invalid escape sequence, must be 0xHH, {0}", query);
					}
					c = (char)esc;
					ptr += 4;
				}
				b.append(c);
				
				ptr++;
			}
			token = TK_STRING;
			tokenString = b.toString();
		}
	}

	/**
	 * '*' and '\\' are not operator characters, so they stay inside string tokens.
	 */
	private static boolean isTokenChar(char c) {
		if(		   c!='('
				&& c!=')'
				&& c!='&'
				&& c!='|'
				&& c!='='
				&& c!='!'
				&& c!='<'
				&& c!='>') {
			return false;
		}
		return true;
	}
	

	// Get an escape character, pos being the position of the backslash
	private int hexEscape(int pos) {
		// All four characters after the backslash must exist, and they must be '0', 'x' and two
		// hex digits.
		if(pos+4>=queryLength) {
			return -1;
		}
		if(query.charAt(pos+1)!='0') {
			return -1;
		}
		if(query.charAt(pos+2)!='x') {
			return -1;
		}
		int v1 = StringUtil.hexValue(query.charAt(pos+3));
		int v2 = StringUtil.hexValue(query.charAt(pos+4));
		if(v1<0 || v2<0) {
			return -1;
		}
		return v1*16+v2;
	}
	
	/**
	 * Only the space character is skipped; tabs and other whitespace become part of strings.
	 */
	private void skipSpaces() {
		while(ptr<queryLength) {
			char c = query.charAt(ptr);
			if(c!=' ') {
				return;
			}
			ptr++;
		}
	}

	/**
	 * Primes the first token. Anything left after a complete expression is an error, so
	 * "(cn=a)(sn=b)" without a surrounding & or | is rejected.
	 */
	private NodeImpl parse() throws UserException {
		next();
		NodeImpl node = expr();
		skipSpaces();
		if(token!=0) {
            throw new UserException(null, "Invalid expression, {0}", query);
		}
		return node;
	}

	private NodeImpl expr() throws UserException {
		// Outer parentheses are optional: "cn=a" and "&(cn=a)" both parse, and extra nesting such
		// as "((cn=a))" is allowed.
		switch(token) {
		case '!':
			next();
			return not();
		case '&':
			next();
			return and();
		case '(': {
			next();
			NodeImpl n = expr();
			if(token==')') {
				next();
				return n;
			}
			break;
		}
		case '|':
			next();
			return or();
		case TK_STRING: {
			return compOp();
		}
		default:
			break;
		}
        throw new UserException(null, "Invalid expression, {0}", query);
	}

	/**
	 * The operand of '!' must be in parentheses, as in "!(cn=a)".
	 */
	private NodeImpl not() throws UserException {
		if(token=='(') {
			next();
			NodeImpl node = expr();
			if(token==')') {
				next();
				return new Not(node);
			}
		}
        throw new UserException(null, "Invalid '!' expression, {0}", query);
	}
	
	/**
	 * Gathers parenthesised children until the next token is not '('. A child that is not closed
	 * by ')' makes the whole '&' invalid.
	 */
	private NodeImpl and() throws UserException {
		List<Node> nodes = new ArrayList<Node>();
		while(token=='(') {
			next();
			nodes.add(expr());
			if(token==')') {
				next();
				continue;
			}
			nodes = null;
			break;
		}
		if(nodes!=null) {
			return new And(nodes.toArray(new NodeImpl[nodes.size()]));
		}
        throw new UserException(null, "Invalid '&' expression, {0}", query);
	}
	
	private NodeImpl or() throws UserException {
		List<Node> nodes = new ArrayList<Node>();
		while(token=='(') {
			next();
			nodes.add(expr());
			if(token==')') {
				next();
				continue;
			}
			nodes = null;
			break;
		}
		if(nodes!=null) {
			return new Or(nodes.toArray(new NodeImpl[nodes.size()]));
		}
        throw new UserException(null, "Invalid '|' expression, {0}", query);
	}

	/**
	 * tk codes 0 to 5 stand for =, !=, <, <=, > and >=. Example: "age>=30" reads '>' and then '=',
	 * which gives tk 5 and a Gte. "a!b" leaves tk at -1 and fails, and an empty value such as
	 * "cn=)" fails because a string token must follow.
	 */
	private NodeImpl compOp() throws UserException {
		int tk = -1;
		String field = tokenString;
		next();
		if(token=='=') {
			next();
			tk = 0;
		} else if(token=='!') {
			next();
			if(token=='=') {
				next();
				tk = 1;
			}
		} else if(token=='<') {
			next();
			tk = 2;
			if(token=='=') {
				next();
				tk = 3;
			}
		} else if(token=='>') {
			next();
			tk = 4;
			if(token=='=') {
				next();
				tk = 5;
			}
		}
		if(tk>=0 && token==TK_STRING) {
			String value = tokenString;
			next();
			switch(tk) {
			case 0:
				return new Eq(field,value);
			case 1:
				return new Ne(field,value);
			case 2:
				return new Lt(field,value);
			case 3:
				return new Lte(field,value);
			case 4:
				return new Gt(field,value);
			case 5:
				return new Gte(field,value);
			}
		}
        throw new UserException(null, "Invalid comparison expression, {0}", query);
	}
}
