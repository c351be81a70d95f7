// Stand-in for the outside script engine: Rhino has the standard functions built in.
package com.pelmerio.script.library;

public class StandardLibrary {
}
