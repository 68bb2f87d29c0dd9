/*
 * Reads a remote function's single-object result, and first publishes a cached copy to the
 * observable when caching is enabled and a cache file exists. The cache is two files in private
 * storage named by the function's hash: .cache holds the raw response bytes and .info holds the
 * converter type. The fresh result comes from a local file when the CloudLink config file is
 * missing. Otherwise it comes from a REST request whose stream is wrapped in a CachingInputStream,
 * which refreshes the cache while the object is parsed. Unlike the cached value, the fresh object
 * is not set on the observable here but returned from readObject().
 */
package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.provider.ObjectDataReader;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonWriter;

public class GluonCloudRemoteFunctionObjectDataReaderImpl<T> implements ObjectDataReader<T> {

    private static final Logger LOGGER = Logger.getLogger(GluonCloudRemoteFunctionObjectDataReaderImpl.class.getName());

    private final CloudLinkConfiguration cloudLinkConfiguration;
    private final GluonObservableRemoteFunctionObjectImpl<T> observable;

    public GluonCloudRemoteFunctionObjectDataReaderImpl(final GluonObservableRemoteFunctionObjectImpl<T> observable) {
        this.cloudLinkConfiguration = CloudLinkConfiguration.get();
        // Credentials are validated once here rather than on every read.
        cloudLinkConfiguration.validateCredentials();
        this.observable = observable;
    }

    @Override
    public GluonObservableObject<T> newGluonObservableObject() {
        // Returns the observable given at construction; readObject() sets the cached value on it
        // directly.
        return observable;
    }

    @Override
    public T readObject() throws IOException {
        final FileDataSource cacheInfoFileDataSource = createCacheInfoFileDataSource(observable);
        final FileDataSource cacheDataFileDataSource = createCacheDataFileDataSource(observable);

        // The cache is used only when caching is on, private storage exists and the data file was
        // written before; exceptions here are logged at FINE and do not stop the fresh read.
        if (observable.getFunction().isCachingEnabled() && cacheDataFileDataSource != null &&
                cacheDataFileDataSource.getFile().exists()) {
            // Read cached data stream first (ie when feature is enabled and cache exists)
            try {
                InputStreamInputConverter<T> converter = observable.getConverter();

                // An explicitly supplied converter takes priority; otherwise the type saved in the
                // .info file, for example "json", rebuilds the converter that was in use when the
                // cache was written.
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
                        converter = RestDataSourceUtil.getConverter(observable.getTargetClass(),
                                converterType);
                    }
                }

                // Without a converter the cached bytes cannot be parsed and are ignored.
                if (converter != null) {
                    converter.setInputStream(cacheDataFileDataSource.getInputStream());
                    final T t = converter.read();
                    // The cached object is set on the JavaFX thread; the fresh result returned
                    // below may replace it later.
                    Platform.runLater(() -> observable.set(t));
                }
            } catch (Exception e) {
                // Unable to use cached data, but don't fail.
                LOGGER.log(Level.FINE, "Could not read object from local cache.", e);
            }
        }


        InputStream inputStream = null;
        // Looked up afresh, so a converter built from the .info file above is not reused for the
        // fresh response.
        InputStreamInputConverter<T> converter = observable.getConverter();

        // With no config file, the object is read from a local file named by the function. When
        // that yields no stream, a new instance of the target class is returned through its
        // no-argument constructor, or null if it cannot be created.
        if (cloudLinkConfiguration.isConfigFileMissing()) {
            inputStream = RestDataSourceUtil.readLocalFile(observable.getFunction().getFunctionName());

            if (inputStream == null) {
                try {
                    return observable.getTargetClass().newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    return null;
                }
            }

            if (converter == null) {
                converter = RestDataSourceUtil.getConverter(observable.getTargetClass(), "json");
            }
        } else {
            final RestClient restClient = RestDataSourceUtil.createRestClient(observable.getIdentifier(),
                    observable.getFunction(), cloudLinkConfiguration);

            RestDataSource restDataSource = restClient.createRestDataSource();

            inputStream = restDataSource.getInputStream();

            // A null body does not return early here; the status is checked first, and any stream
            // is closed before throwing on 400 or above.
            final int responseCode = restDataSource.getResponseCode();
            if (responseCode >= 400) {
                if (inputStream != null) {
                    inputStream.close();
                }
                throw new IOException("RemoteFunction failed with status code: " + responseCode + ".");
            }

            // Only a non-null stream is wrapped, so no cache output stream is requested for a
            // response without a body.
            if (inputStream != null && observable.getFunction().isCachingEnabled() && cacheDataFileDataSource != null) {
                inputStream = new CachingInputStream(inputStream, cacheDataFileDataSource.getOutputStream());
            }

            // Find converter
            if (converter == null) {
                // The type is worked out and written to .info only when caching can be used; in
                // both cases the converter itself is then chosen from the response.
                if (observable.getFunction().isCachingEnabled() && cacheInfoFileDataSource != null) {
                    String converterType = RestDataSourceUtil.getConverterType(
                            observable.getTargetClass(), restDataSource);

                    // Cache converter type
                    try (JsonWriter writer = Json.createWriter(cacheInfoFileDataSource.getOutputStream())) {
                        writer.write(Json.createObjectBuilder()
                                .add("converter", converterType)
                                .build());
                    }
                }

                converter = RestDataSourceUtil.getConverter(observable.getTargetClass(), restDataSource);
            }
        }

        // Only a REST response without a body reaches here with null, since the local-file path
        // already returned on a missing stream.
        if (inputStream == null) {
            return null;
        }

        converter.setInputStream(inputStream);
        // The converter parses the stream; when it is a CachingInputStream, the bytes read are
        // also queued for the cache file.
        return converter.read();
    }

    /**
     * Returns <hash>.cache in private storage, or null when there is no storage root, which turns
     * caching off for this read.
     */
    private FileDataSource createCacheDataFileDataSource(GluonObservableRemoteFunctionObjectImpl<T> observable) {
        final File root = PrivateStorage.get();
        if (root != null) {
            final String hash = RemoteFunctionUtil.generateFunctionHash(observable.getFunction());
            final File cache = new File(root, hash + ".cache");
            return new FileDataSource(cache);
        }
        return null;
    }

    /**
     * The matching <hash>.info file that holds the converter type; null without a storage root.
     */
    private FileDataSource createCacheInfoFileDataSource(GluonObservableRemoteFunctionObjectImpl<T> observable) {
        final File root = PrivateStorage.get();
        if (root != null) {
            final String hash = RemoteFunctionUtil.generateFunctionHash(observable.getFunction());
            final File cache = new File(root, hash + ".info");
            return new FileDataSource(cache);
        }
        return null;
    }
}
