/*
 * Stand-in for the uni-app host's module base class (the host program cannot be had here): the host
 * creates a module and hands it the instance of the page that calls it.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {

    protected UniSDKInstance mUniSDKInstance;

    public void setUniSDKInstance(UniSDKInstance instance) {
        this.mUniSDKInstance = instance;
    }
}
