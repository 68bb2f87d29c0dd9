/*
 * Loads a remote function's list result into its observable list, showing a locally cached copy
 * first when caching is on. read() looks for a data file and an info file named by the function's
 * hash in private storage. If the data file exists, it is parsed with the observable's converter,
 * or with one rebuilt from the converter type saved in the info file, and published with setAll.
 * Fresh data then comes from a local file when the CloudLink config file is missing, or otherwise
 * over REST. A REST response is wrapped in a CachingInputStream so its bytes are written to the
 * cache file as they are read, and items reach the list on the JavaFX thread through
 * Platform.runLater.
 */
package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;
import com.gluonhq.impl.cloudlink.client.data.util.RemoteFunctionUtil;
import com.gluonhq.impl.cloudlink.client.data.util.RestDataSourceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonWriter;

public class GluonCloudRemoteFunctionListDataReaderImpl<E> {

    private static final Logger LOGGER = Logger.getLogger(GluonCloudRemoteFunctionListDataReaderImpl.class.getName());

    private final CloudLinkConfiguration cloudLinkConfiguration;
    private final GluonObservableRemoteFunctionListImpl<E> observable;

    /**
     * Credentials are validated once at construction, before any read.
     */
    public GluonCloudRemoteFunctionListDataReaderImpl(final GluonObservableRemoteFunctionListImpl<E> observable) {
        this.cloudLinkConfiguration = CloudLinkConfiguration.get();
        cloudLinkConfiguration.validateCredentials();
        this.observable = observable;
    }

    public void read() throws IOException {
        // Both sources are null when private storage is unavailable; every later use checks for
        // null, so caching is then skipped.
        final FileDataSource cacheInfoFileDataSource = createCacheInfoFileDataSource(observable);
        final FileDataSource cacheDataFileDataSource = createCacheDataFileDataSource(observable);

        // The cached copy is only a quick first view; any exception while reading it is logged at
        // FINE and the fresh fetch below still runs.
        if (observable.getFunction().isCachingEnabled() && cacheDataFileDataSource != null &&
                cacheDataFileDataSource.getFile().exists()) {
            // Read cached data stream first (ie when feature is enabled and cache exists)
            try {
                InputStreamIterableInputConverter<E> converter = observable.getConverter();

                // A converter supplied to the observable wins; the info file is read only when
                // none was given, and holds an object such as {"converter": "json"} written by an
                // earlier fetch below.
                if (converter == null && cacheInfoFileDataSource != null &&
                        cacheInfoFileDataSource.getFile().exists()) {
                    // If a converter has not been set, this
                    // converter type will need to be read from the cached info file.
                    String converterType = null;

                    try (JsonReader reader = Json.createReader(cacheInfoFileDataSource.getInputStream())) {
                        converterType = reader.readObject().getString("converter");
                    }

                    // Determine converter type.
                    if (converterType != null) {
                        converter = RestDataSourceUtil.getIterableConverter(
                                observable.getTargetClass(), converterType);
                    }
                }

                // If no converter could be found, the cached data is skipped rather than failing
                // the read.
                if (converter != null) {
                    converter.setInputStream(cacheDataFileDataSource.getInputStream());
                    final Iterator<E> it = converter.iterator();

                    final List<E> list = new ArrayList<>();
                    while (it.hasNext()) {
                        list.add(it.next());
                    }

                    // Cached items are collected off the UI thread and handed over in one setAll,
                    // replacing the list contents in a single change.
                    Platform.runLater(() -> observable.setAll(list));
                }
            } catch (Exception e) {
                // Unable to use cached data, but don't fail.
                LOGGER.log(Level.FINE, "Could not read list from local cache.", e);
            }
        }

        // Read the actual data
        InputStream inputStream;
        // Resolved separately from the cache step, so a converter rebuilt from the info file above
        // is not reused for the fresh data.
        InputStreamIterableInputConverter<E> converter = observable.getConverter();

        // Without the CloudLink config file the data is read from a local file named by the
        // function, and JSON is assumed when no converter was given.
        if (cloudLinkConfiguration.isConfigFileMissing()) {
            inputStream = RestDataSourceUtil.readLocalFile(observable.getFunction().getFunctionName());

            if (converter == null) {
                converter = RestDataSourceUtil.getIterableConverter(observable.getTargetClass(), "json");
            }
        } else {
            final RestClient restClient = RestDataSourceUtil.createRestClient(observable.getIdentifier(),
                    observable.getFunction(), cloudLinkConfiguration);

            RestDataSource restDataSource = restClient.createRestDataSource();
            inputStream = restDataSource.getInputStream();

            // No body: return without touching the list, so any cached items shown above stay in
            // place.
            if (inputStream == null) {
                // No body.
                return;
            }

            final int responseCode = restDataSource.getResponseCode();
            // Statuses of 400 and up fail the read after closing the stream; cached items already
            // published remain in the list.
            if (responseCode >= 400) {
                inputStream.close();
                throw new IOException("RemoteFunction failed with status code: " + responseCode + ".");
            }

            if (observable.getFunction().isCachingEnabled() && cacheDataFileDataSource != null) {
                // The wrapper copies each byte the converter reads into the cache file on a
                // background thread, so the cache is rewritten from this response as it is parsed.
                inputStream = new CachingInputStream(inputStream, cacheDataFileDataSource.getOutputStream());
            }

            // Find converter
            if (converter == null) {
                // The converter type comes from the response and is saved to the info file only
                // when caching can be used, so a later read of the cache can rebuild the same
                // converter.
                String converterType = RestDataSourceUtil.getIterableConverterType(restDataSource);

                if (observable.getFunction().isCachingEnabled() && cacheInfoFileDataSource != null) {
                    // Cache converter type
                    try (JsonWriter writer = Json.createWriter(cacheInfoFileDataSource.getOutputStream())) {
                        writer.write(Json.createObjectBuilder()
                                .add("converter", converterType)
                                .build());
                    }
                }

                converter = RestDataSourceUtil.getIterableConverter(observable.getTargetClass(), converterType);
            }
        }

        // Only the local-file path can reach here with null, since the REST path already returned
        // on a missing body.
        if (inputStream == null) {
            return;
        }

        converter.setInputStream(inputStream);
        final Iterator<E> it = converter.iterator();

        // With caching, the fresh items replace the list in one setAll and overwrite the cached
        // view; without it, each non-null item is added on its own as it is parsed, so the list
        // fills progressively.
        if (observable.getFunction().isCachingEnabled()) {
            final List<E> list = new ArrayList<>();

            while (it.hasNext()) {
                list.add(it.next());
            }

            Platform.runLater(() -> observable.setAll(list));
        } else {
            while (it.hasNext()) {
                final E e = it.next();

                if (e != null) {
                    Platform.runLater(() -> observable.add(e));
                }
            }
        }
    }

    /**
     * Cache data lives in private storage as <hash>.cache, named by a hash of the function; null
     * when there is no private storage root.
     */
    private FileDataSource createCacheDataFileDataSource(GluonObservableRemoteFunctionListImpl<E> observable) {
        final File root = PrivateStorage.get();
        if (root != null) {
            final String hash = RemoteFunctionUtil.generateFunctionHash(observable.getFunction());
            final File cache = new File(root, hash + ".cache");
            return new FileDataSource(cache);
        }
        return null;
    }

    /**
     * Companion <hash>.info file holding the converter type for the matching .cache file; null
     * without a private storage root.
     */
    private FileDataSource createCacheInfoFileDataSource(GluonObservableRemoteFunctionListImpl<E> observable) {
        final File root = PrivateStorage.get();
        if (root != null) {
            final String hash = RemoteFunctionUtil.generateFunctionHash(observable.getFunction());
            final File cache = new File(root, hash + ".info");
            return new FileDataSource(cache);
        }
        return null;
    }
}
