// Stand-in for the outside script engine's session type.
package com.pelmerio.jsonstore;

public class Session {
}
