package com.gluonhq.cloudlink.client.example;

import com.gluonhq.cloudlink.client.data.RemoteFunctionBuilder;
import com.gluonhq.cloudlink.client.media.MediaClient;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableObject;

import java.io.InputStream;

import javafx.application.Platform;

/**
 * Calls the remote function "upper" with a text and downloads a media file, then prints the
 * function's answer and the file's size. Arguments: the text (default "hello cloud") and the
 * media file name (default "welcome.txt"). The host comes from the system property
 * com.gluonhq.cloudlink.client.host.
 */
public class FunctionMediaExample {

    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? args[0] : "hello cloud";
        String media = args.length > 1 ? args[1] : "welcome.txt";
        Platform.startup(() -> { });
        try {
            GluonObservableObject<String> answer = RemoteFunctionBuilder.create("upper").param("text", text)
                    .cachingEnabled(false).object().call(String.class);
            while (answer.getState() != ConnectState.SUCCEEDED && answer.getState() != ConnectState.FAILED) {
                Thread.sleep(50);
            }
            if (answer.getState() == ConnectState.FAILED) {
                throw new IllegalStateException("The remote function failed", answer.getException());
            }
            System.out.println("Remote function upper(\"" + text + "\") answered: " + answer.get());

            try (InputStream in = new MediaClient().loadMedia(media)) {
                System.out.println("Media file " + media + " has " + in.readAllBytes().length + " bytes");
            }
        } finally {
            Platform.exit();
        }
    }
}
