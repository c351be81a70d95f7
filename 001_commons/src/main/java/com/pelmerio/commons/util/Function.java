/*
 * Groups generic callback interfaces by arity. Each fN takes N parameters and returns R. Each eN
 * does the same but may throw the type E, which is declared before the parameter types. Every
 * method is named call.
 */
package com.pelmerio.commons.util;

public interface Function {
	public static interface f0<R> { 
		public R call(); 
	}
	public static interface f1<R,P1> { 
		public R call(P1 p1); 
	}
	public static interface f2<R,P1,P2> { 
		public R call(P1 p1, P2 p2); 
	}
	public static interface f3<R,P1,P2,P3> { 
		public R call(P1 p1, P2 p2, P3 p3); 
	}
	public static interface f4<R,P1,P2,P3,P4> { 
		public R call(P1 p1, P2 p2, P3 p3, P4 p4); 
	}

	public static interface e0<R,E extends Throwable> { 
		public R call() throws E; 
	}
	public static interface e1<R,E extends Throwable,P1> { 
		public R call(P1 p1) throws E; 
	}
	public static interface e2<R,E extends Throwable,P1,P2> { 
		public R call(P1 p1, P2 p2) throws E; 
	}
	public static interface e3<R,E extends Throwable,P1,P2,P3> { 
		public R call(P1 p1, P2 p2, P3 p3) throws E; 
	}
	public static interface e4<R,E extends Throwable,P1,P2,P3,P4> { 
		public R call(P1 p1, P2 p2, P3 p3, P4 p4) throws E; 
	}
}
