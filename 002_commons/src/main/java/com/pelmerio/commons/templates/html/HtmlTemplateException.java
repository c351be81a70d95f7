/*
 * Template errors whose message carries the line, column and nearby source of a failing offset,
 * alongside constructors that just wrap another failure.
 */
package com.pelmerio.commons.templates.html;

import com.pelmerio.commons.util.AbstractException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.text.SourceCode;

public class HtmlTemplateException extends AbstractException {

    private static final long serialVersionUID = 1L;
    
    public HtmlTemplateException(Throwable t) {
        super(t);
    }

    public HtmlTemplateException(Throwable t, String msg, Object... parameters) {
        super(t,msg,parameters);
    }

    public HtmlTemplateException(String code, int pos, String msg, Object... parameters) {
        this(new SourceCode(code),pos,msg,parameters);
    }
    public HtmlTemplateException(SourceCode code, int pos, String msg, Object... parameters) {
        // The fully built text becomes the message, and an empty parameter array is passed, so no
        // further substitution parameters are supplied.
        super(null,message(code,pos,msg,parameters),new Object[0]);
    }
    private static String message(SourceCode code, int pos, String msg, Object... parameters) {
        // Build a message of the form:
        //   msg
        //   context....
        //
        SourceCode.LineCol lc = code.findCodePosition(pos);
        StringBuilder builder = new StringBuilder();
        StringUtil.format(builder, msg, parameters);
        
        // The offset is first converted to a line and column by findCodePosition, then at most
        // five lines of source around it follow.
        StringUtil.format(builder, "\n  at line {0}, col {1}\n", lc.getLine(),lc.getCol());
        
        code.extractSourceCode(builder, 5/*maxLines*/, lc);

        return builder.toString();
    }
}
