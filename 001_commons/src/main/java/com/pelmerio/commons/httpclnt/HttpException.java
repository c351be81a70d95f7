/*
 * Carries the HTTP status, URL and error payload of a failed call as a JsonException, so callers
 * that catch JSON errors also catch HTTP failures. The two generic constructors leave code at 0
 * and url and httpError at null.
 */
package com.pelmerio.commons.httpclnt;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;

/**
 * Extended JsonException with the HTTP error code and error.
 */
public class HttpException extends JsonException {
	private static final long serialVersionUID = 1L;
	
	private int code;	
	private String url;
	private Object httpError;
	
	public HttpException(Throwable t) {
        super(t);
    }

    public HttpException(Throwable t, String msg, Object... params) {
        super(t,msg,params);
    }

    public HttpException(Throwable t, String url, int code, String httpText, Object httpError) {
        // The code, URL and response text fill the three placeholders of the message. Status and
        // URL are also copied into the extra information map, but a 0 code or an empty URL is
        // skipped so only known values appear.
        super(t,StringUtil.format("HTTP Error #{0}, {1}.\n{2}", code, url, httpText));
        
        this.code = code;
        this.url = url;
        this.httpError = httpError;
        
        if(code!=0) {
        	getExtraInformation(true).put("status",code);
        }
        if(StringUtil.isNotEmpty(url)) {
        	getExtraInformation(true).put("url",url);
        }
    }
    
    public int getCode() {
    	return code;
    }
    
    public String getUrl() {
    	return url;
    }
    
    public Object getHttpError() {
    	return httpError;
    }
}
