package com.gluonhq.cloudlink.client.media;

import com.gluonhq.attach.util.Platform;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;
import com.gluonhq.impl.cloudlink.client.data.function.CachingInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.Image;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;

/**
 * The {@code MediaClient} allows downloading media files and resource bundles
 * from Gluon CloudLink.
 */
public class MediaClient {

    private final static Logger LOGGER = Logger.getLogger(MediaClient.class.getName());

    /**
     * Caching is on unless the boolean constructor turns it off.
     */
    private boolean cachingEnabled = true;
    
    /**
     * Constructs a new {@code MediaClient}.
     */
    public MediaClient() {
    }

    /**
     * Constructs a new {@code MediaClient} with the specified caching
     * configuration.
     * 
     * @param cachingEnabled whether to store successful requests in the local
     *                       private storage.
     */
    public MediaClient(boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
    }

    /**
     * Downloads media from CloudLink.
     *
     * @param name the name of the media file on the server
     * @return an InputStream with the binary contents of the media file
     * @throws IOException if an I/O error occurs
     */
    public InputStream loadMedia(String name) throws IOException {

        CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();
        cloudLinkConfiguration.validateCredentials();

        // The type is part of the ETag file name, so media and a resource bundle with the same
        // name keep separate tags.
        FileDataSource eTagDataSource = createETagDataSource(name, "media");
        // Null when caching is off, there is no private storage, no ETag file yet, or the file
        // could not be read; it is then sent as the If-None-Match value.
        String eTag = isCachingEnabled() ? readFromETag(eTagDataSource) : null;

        RestClient client = createMediaRestClient(name, eTag, cloudLinkConfiguration);
        final RestDataSource restDataSource = client.createRestDataSource();

        if (isCachingEnabled()) {
            FileDataSource cacheImageDataSource = createCacheImageDataSource(name);
            final InputStream inputStream = restDataSource.getInputStream();
            // The cached copy is returned only for a 304 whose cache file exists.
            if (cacheImageDataSource != null && cacheImageDataSource.getFile().exists() && restDataSource.getResponseCode() == 304) {
                if (inputStream != null) {
                    inputStream.close();
                }
                return cacheImageDataSource.getInputStream();
            }
            // The stored tag is overwritten only if the response carries an ETag header.
            writeToETag(eTagDataSource, restDataSource);
            if (inputStream != null && cacheImageDataSource != null) {
                return new CachingInputStream(inputStream, cacheImageDataSource.getOutputStream());
            }
            return inputStream;
        }

        // With caching off, no tag is sent or written.
        return restDataSource.getInputStream();
    }

    /**
     * Gets an image from CloudLink.
     *
     * @param name the name of the media file on the server
     * @return the binary contents of the media file
     * @throws IOException if an error occurs during loading this image
     */
    public Image loadImage(String name) throws IOException {
        try (InputStream in = loadMedia(name)) {
            return new Image(in);
        }
    }

    /**
     * Downloads the resource bundle associated with the specified base name and
     * the specified locale.
     *
     * @param bundleName the base name of the resource bundle
     * @param locale     the locale for which a resource bundle is desired
     * @return a resource bundle for the specified base name and locale, or null
     *         if it does not exist
     * @throws IOException if an I/O error occurs
     */
    public ResourceBundle loadResourceBundle(String bundleName, Locale locale) throws IOException {
        final CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();
        cloudLinkConfiguration.validateCredentials();

        final FileDataSource eTagDataSource = createETagDataSource(bundleName, "resource");
        final String eTag = isCachingEnabled() ? readFromETag(eTagDataSource) : null;
        final RestClient client = createResourceRestClient(bundleName, eTag, locale, cloudLinkConfiguration);
        final RestDataSource restDataSource = client.createRestDataSource();

        // Declared outside the try so the finally block can close whichever streams were opened,
        // on every return and on the exception.
        InputStream inputStream = null;
        CachingInputStream cachingInputStream = null;
        try {
            inputStream = restDataSource.getInputStream();

            if (isCachingEnabled()) {
                FileDataSource cacheResourceDataSource = createCacheResourceDataSource(bundleName);
                if (cacheResourceDataSource != null && cacheResourceDataSource.getFile().exists() && restDataSource.getResponseCode() == 304) {
                    try (InputStream cached = cacheResourceDataSource.getInputStream()) {
                        return new PropertyResourceBundle(cached);
                    }
                }
                writeToETag(eTagDataSource, restDataSource);
                if (inputStream != null && cacheResourceDataSource != null && restDataSource.getResponseCode() == 200) {
                    cachingInputStream = new CachingInputStream(inputStream, cacheResourceDataSource.getOutputStream());
                    return new PropertyResourceBundle(cachingInputStream);
                }
            }

            // Reached when caching is off, no cache file can be made or the answer is not a 200.
            // A 200 is parsed, a 404 gives null as the javadoc states, and any other code throws.
            if (restDataSource.getResponseCode() == 200) {
                return new PropertyResourceBundle(inputStream);
            } else if (restDataSource.getResponseCode() != 404) {
                throw new IOException("Failed to retrieve resource bundle '" + bundleName + "' for locale '" + locale + "'." +
                        " Gluon CloudLink response: " + restDataSource.getResponseCode() + " " + restDataSource.getResponseMessage());
            }

            return null;
        } finally {
            // Closing after return is possible because PropertyResourceBundle reads the whole
            // stream in its constructor. The caching stream goes first: it reads its source to the
            // end when closed, which fails once the source is closed.
            if (cachingInputStream != null) {
                cachingInputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Returns true if caching is enabled for all fetched files, false
     * otherwise.
     *
     * @return whether caching is enabled.
     */
    public boolean isCachingEnabled() {
        return cachingEnabled;
    }

    /**
     * Media and bundle requests both use the "media" host and differ only in path and query
     * parameters.
     */
    private RestClient createMediaRestClient(String name, String eTag, CloudLinkConfiguration cloudLinkConfiguration) {
        return RestClient.create()
                .host(cloudLinkConfiguration.getHost("media"))
                .path("/client/download/" + name)
                .method("GET")
                .header("If-None-Match", eTag)
                .queryParam("platform", Platform.getCurrent().name())
                .readTimeout(30000)
                .connectTimeout(60000)
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
    }

    private RestClient createResourceRestClient(String bundleName, String eTag, Locale locale,
            CloudLinkConfiguration cloudLinkConfiguration) {
        return RestClient.create()
                .host(cloudLinkConfiguration.getHost("media"))
                .path("/client/resourcebundle/" + bundleName)
                .method("GET")
                .header("If-None-Match", eTag)
                .queryParam("locale", locale.toString())
                .readTimeout(30000)
                .connectTimeout(60000)
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
    }

    /**
     * Every failure path returns null, so a missing or unreadable tag only means a full download.
     */
    private String readFromETag(FileDataSource eTagDataSource) {
        if (eTagDataSource != null && eTagDataSource.getFile().exists()) {
            try (JsonReader reader = Json.createReader(eTagDataSource.getInputStream())) {
                JsonObject jsonObject = reader.readObject();
                return jsonObject.getString("eTag");
            } catch (IOException ex) {
                LOGGER.log(Level.FINE, "Could not read ETag file.", ex);
            }
        }
        return null;
    }

    /**
     * Only the first value of the ETag header is stored, as a JSON object with a single "eTag"
     * member.
     */
    private void writeToETag(FileDataSource eTagDataSource, RestDataSource restDataSource) {
        List<String> eTags = restDataSource.getResponseHeaders().get("ETag");
        if (eTagDataSource != null && eTags != null && eTags.size() > 0) {
            try (JsonWriter writer = Json.createWriter(eTagDataSource.getOutputStream())) {
                writer.write(Json.createObjectBuilder()
                        .add("eTag", eTags.get(0))
                        .build());
            } catch (IOException ex) {
                LOGGER.log(Level.FINE, "Could not write to ETag file.", ex);
            }
        }
    }

    private FileDataSource createETagDataSource(String name, String type) {
        final File root = PrivateStorage.get();
        if (root != null) {
            // For name "logo.png" and type "media" this is "mediaclient-media-logo.png" in private
            // storage.
            File cache = new File(root, "mediaclient-" + type + "-" + name);
            return new FileDataSource(cache);
        }
        return null;
    }

    private FileDataSource createCacheImageDataSource(String mediaName) {
        final File root = PrivateStorage.get();
        if (root != null) {
            // The media name is used directly, so "logo.png" is cached as "mediaclient-logo.png",
            // next to its ETag file.
            File cache = new File(root, "mediaclient-" + mediaName);
            return new FileDataSource(cache);
        }
        return null;
    }

    private FileDataSource createCacheResourceDataSource(String resourceName) {
        final File root = PrivateStorage.get();
        if (root != null) {
            // The locale is not in the file name, so all locales of one bundle name share a single
            // cache file.
            File cache = new File(root, "mediaclient-" + resourceName + ".properties");
            return new FileDataSource(cache);
        }
        return null;
    }

}
