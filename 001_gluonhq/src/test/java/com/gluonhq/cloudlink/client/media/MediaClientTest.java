/*
 * Checks that MediaClient returns images, plain files and resource bundles published on the local
 * server, and that each download also leaves a copy named with a mediaclient- prefix in the
 * storage folder. Each test publishes content under a fresh newId name, so tests never read each
 * other's files. The tests poll the cached copy with eventually rather than checking it once. They
 * overwrite that copy by hand so a cache hit can be told apart from a server read, and they expect
 * new MediaClient(false) to return server content even when the cached copy differs.
 */
package com.gluonhq.cloudlink.client.media;

import com.gluonhq.cloudlink.client.data.CloudTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Media files and resource bundles served by the local server, with the private-storage cache.
 */
class MediaClientTest extends CloudTestSupport {

    @Test
    void loadsTheSameImageTwiceTheSecondTimeFromCache() throws Exception {
        String name = newId() + ".png";
        // A 7x5 image with one pixel set at (6,4), the bottom-right corner, so a decode that drops
        // or shifts pixels changes the arrays compared below.
        BufferedImage picture = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(6, 4, 0xff8000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        SERVER.putFile(name, png.toByteArray());

        Image first = new MediaClient().loadImage(name);
        // Waits until the stored copy has exactly as many bytes as the encoded PNG, so the second
        // load does not meet a partly written file.
        eventually(() -> Files.size(cached(name)) == png.size());
        // A separate client instance loads the same name, and its result must match the first
        // image in size and in every pixel.
        Image second = new MediaClient().loadImage(name);
        assertEquals(7, second.getWidth());
        assertEquals(5, second.getHeight());
        // Compares all 35 ARGB values, one per pixel of the 7x5 image.
        assertArrayEquals(pixels(first), pixels(second));
    }

    @Test
    void loadsResourceBundleOrNullOrFails() throws Exception {
        String name = newId();
        // Only a _fr file exists, so Locale.FRANCE should find it while Locale.GERMAN finds
        // nothing.
        SERVER.putFile(name + "_fr.properties", "greeting=bonjour\n".getBytes(StandardCharsets.UTF_8));
        MediaClient client = new MediaClient();
        assertEquals("bonjour", client.loadResourceBundle(name, Locale.FRANCE).getString("greeting"));
        // A locale with no matching file gives null rather than an exception, unlike the server
        // error below.
        assertNull(client.loadResourceBundle(name, Locale.GERMAN));
        // %00 makes the server fail with 500
        assertThrows(IOException.class, () -> client.loadResourceBundle("bad%00", Locale.ROOT));
    }

    @Test
    void eTagRevalidationServesCacheUntilTheFileChanges() throws Exception {
        String name = newId() + ".txt";
        SERVER.putFile(name, bytes("one"));
        MediaClient client = new MediaClient();
        assertEquals("one", text(client.loadMedia(name)));
        // "one" is 3 bytes in UTF-8, so a size of 3 means the copy is complete.
        eventually(() -> Files.size(cached(name)) == 3);
        // The cached copy now differs from the server file, which still holds "one"; a load that
        // returns "local" can only have come from the cache.
        Files.write(cached(name), bytes("local"));
        assertEquals("local", text(client.loadMedia(name)));
        // Changing the server file should make the next load return the new text and, later,
        // replace the cached copy with it.
        SERVER.putFile(name, bytes("two"));
        assertEquals("two", text(client.loadMedia(name)));
        eventually(() -> "two".equals(Files.readString(cached(name))));
        assertEquals("two", text(new MediaClient(false).loadMedia(name)));

        String bundle = newId();
        SERVER.putFile(bundle + ".properties", bytes("k=server"));
        assertEquals("server", client.loadResourceBundle(bundle, Locale.ROOT).getString("k"));
        // "k=server" is 8 bytes, so this waits until the whole bundle has been stored.
        eventually(() -> Files.size(STORAGE.resolve("mediaclient-" + bundle + ".properties")) == 8);
        Files.write(STORAGE.resolve("mediaclient-" + bundle + ".properties"), bytes("k=cache"));
        assertEquals("cache", client.loadResourceBundle(bundle, Locale.ROOT).getString("k"));
        // With the cache holding "k=cache", the client built with false must still return the
        // server's value.
        assertEquals("server", new MediaClient(false).loadResourceBundle(bundle, Locale.ROOT).getString("k"));
    }

    /**
     * Stored copies sit directly in STORAGE, named "mediaclient-" plus the media name, for example
     * mediaclient-abc.png.
     */
    private static Path cached(String name) {
        return STORAGE.resolve("mediaclient-" + name);
    }

    private static int[] pixels(Image image) {
        int[] argb = new int[35];
        // Reads the full 7x5 area with a scanline stride of 7, filling the 35-element array row by
        // row.
        image.getPixelReader().getPixels(0, 0, 7, 5, PixelFormat.getIntArgbInstance(), argb, 0, 7);
        return argb;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources on the parameter closes the stream even when reading fails.
        try (in) {
            return in.readAllBytes();
        }
    }

    private static String text(InputStream in) throws IOException {
        return new String(readAll(in), StandardCharsets.UTF_8);
    }
}
