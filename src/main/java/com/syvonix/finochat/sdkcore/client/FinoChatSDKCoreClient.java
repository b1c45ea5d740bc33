package com.syvonix.finochat.sdkcore.client;

import com.syvonix.finochat.sdkcore.services.FinoLicenseServiceImpl;

/**
 * Entry of the SDK core: hands out the licence service. The native library behind the service's
 * native methods is loaded once, when the client is first created.
 */
public class FinoChatSDKCoreClient {

    private static volatile FinoChatSDKCoreClient instance;

    private final IFinoLicenseService licenseService = new FinoLicenseServiceImpl();

    private FinoChatSDKCoreClient() {
        System.loadLibrary("fino-license");
    }

    public static FinoChatSDKCoreClient getInstance() {
        if (instance == null) {
            synchronized (FinoChatSDKCoreClient.class) {
                if (instance == null) {
                    instance = new FinoChatSDKCoreClient();
                }
            }
        }
        return instance;
    }

    public IFinoLicenseService finoLicenseService() {
        return licenseService;
    }
}
