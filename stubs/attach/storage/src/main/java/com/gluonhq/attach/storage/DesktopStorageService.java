// Stand-in for the desktop implementation of com.gluonhq.attach.storage.StorageService.
package com.gluonhq.attach.storage;

import java.io.File;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the private storage in a directory of this machine, read from the system property on each
 * call.
 */
class DesktopStorageService implements StorageService {

    private static final Logger LOG = Logger.getLogger(DesktopStorageService.class.getName());

    @Override
    public Optional<File> getPrivateStorage() {
        String path = System.getProperty(PRIVATE_STORAGE_PROPERTY);
        File dir = path == null || path.isBlank()
                ? new File(System.getProperty("java.io.tmpdir"), "backend-private-storage")
                : new File(path);
        if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
            return Optional.of(dir);
        }
        LOG.log(Level.WARNING, "Private storage {0} is not a writable directory", dir);
        return Optional.empty();
    }
}
