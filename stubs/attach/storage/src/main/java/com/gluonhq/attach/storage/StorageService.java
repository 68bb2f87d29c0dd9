// Stand-in for com.gluonhq.attach.storage.StorageService: private storage in a real directory,
// set by the system property com.gluonhq.attach.storage.private (default under java.io.tmpdir).
package com.gluonhq.attach.storage;

import java.io.File;
import java.util.Optional;

/**
 * Gives access to the application's private storage.
 */
public interface StorageService {

    /**
     * Returns the storage service of this platform.
     *
     * @return the service, always present here
     */
    static Optional<StorageService> create() {
        return Optional.of(new DesktopStorageService());
    }

    /**
     * Returns the private storage directory, created if needed.
     *
     * @return the directory, or empty if it cannot be created
     */
    Optional<File> getPrivateStorage();
}
