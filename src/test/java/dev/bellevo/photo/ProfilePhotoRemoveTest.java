package dev.bellevo.photo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The photo removed while the first scan still reads it stays removed. */
class ProfilePhotoRemoveTest {
    @Test
    void aPhotoRemovedWhileTheScanReadsItDoesNotComeBack(@TempDir Path game) throws Exception {
        TestGame.client(game);
        Path folder = Files.createDirectories(game.resolve("bellevo/photo"));
        Path me = folder.resolve("me.png");
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", me.toFile());
        // Chosen in an earlier session, so the first scan reads it again as the current photo.
        String key = "me.png|" + Files.size(me) + "|" + Files.getLastModifiedTime(me).toMillis();
        Files.writeString(Files.createDirectories(game.resolve("config/bellevo")).resolve("identity.json"),
                "{\"photo\":{\"file\":\"" + key + "\"}}");

        TestGame.startMod(); // the welcome manager starts the first scan
        ProfilePhoto.remove();
        ProfilePhoto.websitePortrait().get(); // queued behind the scan and the removal
        assertFalse(ProfilePhoto.present());
        assertTrue(Files.isRegularFile(folder.resolve("previous/me.png")));
    }
}
