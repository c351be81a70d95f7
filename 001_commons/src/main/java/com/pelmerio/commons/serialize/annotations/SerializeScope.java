package com.pelmerio.commons.serialize.annotations;

public enum SerializeScope {
    /**
     * A field that is used for both WebPojos and Store Pojos
     */
    BOTH,
    /**
     * A field that is used only for WebPojos
     */
    WEB,
    /**
     * A field that is used only for Store Pojos
     */
    STORE;

    /**
     * BOTH counts for both web and store; WEB and STORE each count only for their own side.
     */
    public boolean useForWeb() {
        return this == BOTH || this == WEB;
    }
    
    public boolean useForStore() {
        return this == BOTH || this == STORE;
    }
}
