/*
 * Looks up the application's private storage directory through the StorageService and caches it in
 * a static field for every later caller.
 */
package com.gluonhq.impl.cloudlink.client;

import com.gluonhq.attach.storage.StorageService;

import java.io.File;
import java.util.logging.Logger;

/**
 * The application's private storage directory, from the StorageService; null when there is none.
 */
public class PrivateStorage {

    private static final Logger LOG = Logger.getLogger(PrivateStorage.class.getName());

    private static File privateStorage;

    /**
     * Synchronized so that concurrent first calls do not both query the service.
     */
    public static synchronized File get() {
        // A null result is not cached, so each later call asks the StorageService again and logs
        // the warning again until a directory is found.
        if (privateStorage == null) {
            privateStorage = StorageService.create().flatMap(StorageService::getPrivateStorage).orElse(null);
            if (privateStorage == null) {
                LOG.warning("Could not get private storage from device.");
            }
        }
        return privateStorage;
    }
}
