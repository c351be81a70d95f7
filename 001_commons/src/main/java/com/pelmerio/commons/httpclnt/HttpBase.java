package com.pelmerio.commons.httpclnt;

/**
 * Shared base of the HTTP end points: the client ({@link HttpClient}) and the server request
 * contexts.
 */
public abstract class HttpBase {
}
