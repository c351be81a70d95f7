// Stand-in for the outside script engine: its runtime error.
package com.pelmerio.script;

public class DSRuntimeException extends RuntimeException {
}
