package dev.bellevo.photo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.TestGame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The profile photo is the newest picture in bellevo/photo/, framed as identity.json keeps it and as the website portrait shows it. */
class ProfilePhotoTest {
    @Test
    void newestPictureBecomesThePhotoOlderOnesMoveAwayAndTheFrameIsKept(@TempDir Path game) throws Exception {
        TestGame.client(game);
        Path folder = Files.createDirectories(game.resolve("bellevo/photo"));
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("old.png").toFile());
        Files.setLastModifiedTime(folder.resolve("old.png"), FileTime.fromMillis(System.currentTimeMillis() - 3_600_000));
        Thread.sleep(20);
        BufferedImage picture = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().fillRect(14, 18, 32, 32); // white round the window that zoom 2 frames below, black elsewhere
        ImageIO.write(picture, "png", folder.resolve("new.png").toFile());

        TestGame.startMod(); // the welcome manager starts the first scan
        for (int i = 0; i < 300 && !ProfilePhoto.present(); i++) Thread.sleep(10);
        assertTrue(ProfilePhoto.present());
        assertEquals(0.75f, ProfilePhoto.aspect());
        assertTrue(Files.isRegularFile(folder.resolve("new.png")));
        assertTrue(Files.isRegularFile(folder.resolve("previous/old.png")));

        ProfilePhoto.zoom(2, 0, 0);
        ProfilePhoto.saveFrame();
        JsonObject photo = JsonParser.parseString(Files.readString(game.resolve("config/bellevo/identity.json")))
                .getAsJsonObject().getAsJsonObject("photo");
        assertTrue(photo.get("file").getAsString().startsWith("new.png|"));
        assertEquals(2, photo.get("zoom").getAsFloat());
        assertTrue(photo.get("framed").getAsBoolean());

        // The website portrait (what ProfileSync uploads once the account is linked) is the framed window, 160 square.
        BufferedImage portrait = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(ProfilePhoto.websitePortrait().get())));
        assertEquals(160, portrait.getWidth());
        assertEquals(160, portrait.getHeight());
        for (int corner : new int[] {portrait.getRGB(4, 4), portrait.getRGB(155, 155)}) assertTrue((corner & 0xFF) > 200);
    }
}
