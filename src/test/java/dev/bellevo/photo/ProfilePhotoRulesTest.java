/*
 * Checks what the photo scan passes over, what an import does when its file name is taken, and how
 * the decoder turns a JPEG upright. The first test seeds the photo folder, starts the mod, frames
 * the photo by hand, then imports a same-named picture and polls until it takes over. The second
 * test builds a tagged JPEG in memory and reads pixels back.
 */
package dev.bellevo.photo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bellevo.TestGame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the photo scan skips, and a dropped picture taking over under a free name with a fresh frame. */
class ProfilePhotoRulesTest {
    /**
     * Tries at most 500 times, 10 ms apart (about five seconds), then asserts once more, so a
     * condition that never holds fails the test.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean(), "not in time");
    }

    @Test
    void unreadablePicturesStayAndADroppedOneTakesOverWithAFreshFrame(@TempDir Path game) throws Exception {
        TestGame.client(game);
        Path folder = Files.createDirectories(game.resolve("bellevo/photo"));
        ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("me.png").toFile());
        // The pause gives scan.webp a later modification time than me.png, so the scan has to pass
        // over the newest file.
        Thread.sleep(20);
        Files.writeString(folder.resolve("scan.webp"), "RIFF"); // newer, but no format the game reads

        TestGame.startMod();
        until(ProfilePhoto::present);
        assertTrue(IdentityStore.photo.startsWith("me.png|"));
        assertNull(ProfilePhoto.problem());
        // A zoom set by hand gives the import something to undo, which the wait below checks as
        // zoom level 1 and framedByHand false.
        ProfilePhoto.zoom(3, 0, 0);

        Path elsewhere = Files.createDirectories(game.resolve("downloads")).resolve("me.png");
        ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", elsewhere.toFile());
        assertTrue(ProfilePhoto.importFiles(List.of(game.resolve("notes.txt"), elsewhere)));
        // me.png is already taken in the photo folder, so the import lands as "me (2).png". The
        // three conditions are polled together because the test doesn't assume the import is done
        // when the call returns.
        until(() -> ProfilePhoto.present() && IdentityStore.photo.startsWith("me (2).png|") && ProfilePhoto.zoomLevel() == 1);
        assertFalse(ProfilePhoto.framedByHand());
        // The replaced picture is moved under previous/, while the unreadable scan.webp stays
        // where it was.
        assertTrue(Files.isRegularFile(folder.resolve("previous/me.png")));
        assertTrue(Files.isRegularFile(folder.resolve("scan.webp")));
    }

    @Test
    void phonePhotosAreTurnedUprightByTheirExifOrientation() throws Exception {
        BufferedImage picture = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().fillRect(0, 0, 10, 40); // a white left edge
        var jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpeg", jpeg);
        byte[] plain = jpeg.toByteArray();
        int[] exif = {0xFF, 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
                0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0}; // orientation 6: turn a quarter clockwise
        var tagged = new ByteArrayOutputStream();
        tagged.write(plain, 0, 2);
        for (int b : exif) tagged.write(b);
        tagged.write(plain, 2, plain.length - 2);

        ImageDecoder.DecodedImage upright = ImageDecoder.decode(tagged.toByteArray(), 640);
        assertEquals(List.of(40, 60), List.of(upright.width(), upright.height()));
        // An index is row times 40 plus column: 2 * 40 + 20 is row 2, inside the white band that
        // is now rows 0 to 9, and 50 * 40 + 20 is row 50, far below it. The mask reads the blue
        // channel.
        assertTrue((upright.argb()[2 * 40 + 20] & 0xFF) > 200); // the left edge is now the top
        assertTrue((upright.argb()[50 * 40 + 20] & 0xFF) < 50);
    }
}
