package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.httpclnt.HttpBinaryData;

import java.io.Serializable;
import java.util.Map;

/**
 * Raw user data as provided by provider.
 * <p/>
 * <p>Object implementing that interface shoud provide read-only access to the properties</p>
 *
 */
public interface UserData extends Serializable {

    // one attribute
    Object getAttribute(String attrName) throws UserException;

    Map<String, Object> getAttributes() throws UserException;

    /**
     * Content names are values such as User.CONTENT_PHOTO and User.CONTENT_PAYLOAD.
     */
    HttpBinaryData getContent(String contentName) throws UserException;

    String getContentUrl(String contentName) throws UserException;
}
