// Stand-in for the desktop implementation of com.gluonhq.attach.storage.StorageService.
package com.gluonhq.attach.storage;

import java.io.File;
import java.util.Optional;

/**
 * Keeps the private storage in the directory named by the system property
 * com.gluonhq.attach.storage.private, read on each call; by default it is
 * {@code backend-private-storage} under {@code java.io.tmpdir}.
 */
class DesktopStorageService implements StorageService {

    @Override
    public Optional<File> getPrivateStorage() {
        File dir = new File(System.getProperty("com.gluonhq.attach.storage.private",
                new File(System.getProperty("java.io.tmpdir"), "backend-private-storage").getPath()));
        return dir.isDirectory() || dir.mkdirs() ? Optional.of(dir) : Optional.empty();
    }
}
