/*
 * Registers runtime query operators, here "$name", with the JSON query parser by keyword. The
 * static table maps each Op value to a DefaultNodeOperator, and findOperator looks a keyword up
 * there, returning null for an unknown one.
 */
package com.pelmerio.commons.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryExtension;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.parser.BaseParser;

import java.util.HashMap;

public class RuntimeQueryExtension implements QueryExtension {
	
	public static enum Op {
		NAME("$name");

		private final String value;
		Op(String value){
			this.value = value;
		}
		
		public String getValue(){
			return this.value;
		}
		
	};
	
	/**
	 * Filled once by the static initializer and only read afterwards.
	 */
	private static HashMap<String, BaseParser.NodeOperator> opList = new HashMap<String, BaseParser.NodeOperator>(); 
	
	static {
		for(Op op : Op.values()){
			opList.put(op.getValue(), new DefaultNodeOperator(op));
		}
	}
	
	public static final class DefaultNodeOperator implements BaseParser.NodeOperator {
		
		private Op op;
		
		public DefaultNodeOperator(Op op) {
			super();
			this.op = op;
		}
	
		/**
		 * Builds the function node for this operator; for "$name" the value is parsed into
		 * parameters and wrapped in an OpName.
		 */
		public Node findOperator(BaseParser parser, Object map, String key, Object value) throws JsonException {
			switch(op) {
			case NAME: {
				Node[] params = parser.createFonctionParameters(value);
				return new OpName(params);
			}
			default: throw new IllegalStateException();
			}
			
		}
	}
	

	@Override
	public BaseParser.NodeOperator findOperator(BaseParser parser, String op) throws JsonException {
		return opList.get(op);
	}

}
