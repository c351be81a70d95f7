/*
 * Empty common superclass of the query node hierarchy.
 */
package com.pelmerio.commons.json.query.nodes;

public abstract class Base {

}
