/*
 * Platform service for the plain Java runtime: it is named "default", typed as the JRE platform,
 * and never reports development mode.
 */
package com.pelmerio.commons.platform.jre;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.platform.PlatformService;

public class DefaultPlatformServiceImpl implements PlatformService {

    @Override
    public String getName() {
        return "default";
    }

    @Override
    public int getType() {
        return Platform.PLATFORM_JRE;
    }

    @Override
    public boolean isDevelopment() {
        return false;
    }

}
