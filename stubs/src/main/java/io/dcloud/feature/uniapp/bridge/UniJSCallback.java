/*
 * Stand-in for the uni-app host's JS callback (the host program cannot be had here): the host hands
 * one to a module method for each JS function argument. invoke answers once; invokeAndKeepAlive
 * answers and leaves the callback usable for later answers.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
