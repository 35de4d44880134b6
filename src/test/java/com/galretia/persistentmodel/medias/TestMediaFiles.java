package com.galretia.persistentmodel.medias;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.Transport;
import com.galretia.utils.SystemProperties;

/**
 * Writes real media files for the tests: an MP3 made by ffmpeg, a PNG made by ImageIO.
 */
public final class TestMediaFiles {

    private TestMediaFiles() {
    }

    /**
     * Write a one second sine MP3 with ID3 tags.
     * 
     * @param out the file to write
     * @param metadata the tags, as "name=value" (title, artist, album, genre, track, date)
     */
    public static void writeMp3(File out, String... metadata) throws IOException, InterruptedException {
        // One second keeps the ffmpeg run short and the file small.
        writeMp3(out, 1, metadata);
    }

    /**
     * Write a sine MP3 of the given length with ID3 tags.
     */
    public static void writeMp3(File out, int seconds, String... metadata) throws IOException, InterruptedException {
        // Each argument goes to ProcessBuilder on its own, so a tag value with spaces needs no
        // quoting.
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.add("-loglevel");
        command.add("error");
        // With -y, ffmpeg overwrites an existing out file instead of asking.
        command.add("-y");
        command.add("-f");
        command.add("lavfi");
        command.add("-i");
        // The lavfi sine source makes a 440 Hz tone, so no input file is needed. seconds sets its
        // length.
        command.add("sine=frequency=440:duration=" + seconds);
        // Each tag must be one "name=value" string. An empty metadata array writes no tags.
        for (String tag : metadata) {
            command.add("-metadata");
            command.add(tag);
        }
        command.add(out.getAbsolutePath());
        // inheritIO sends ffmpeg's errors to the test output and keeps its pipes from filling up
        // and blocking it.
        Process ffmpeg = new ProcessBuilder(command).inheritIO().start();
        // This blocks until ffmpeg exits. Any non-zero exit code becomes an IOException.
        if (ffmpeg.waitFor() != 0) {
            throw new IOException("ffmpeg failed to write " + out);
        }
    }

    /**
     * Make a player taking MP3 files, appearing as the folder <code>device</code>, the current favourite device.
     */
    public static DeviceInstance useFolderPlayer(AllRepositories repos, File root, File device) throws IOException {
        File devices = new File(root, "devices.xml");
        Files.write(devices.toPath(), ("<DeviceRepository><Device id=\"testplayer\" name=\"Test player\">"
                + "<Audio><Type name=\"MP3\" extension=\"mp3\" default=\"true\"/></Audio>"
                + "<Transports><Transport id=\"FILESYS\" default=\"true\"/></Transports></Device></DeviceRepository>")
                .getBytes(StandardCharsets.UTF_8));
        // The path is made relative to the config path. For example, config /a/cfg and file
        // /a/tmp/devices.xml give ../tmp/devices.xml.
        repos.getDeviceRepository().loadRepository(new File(SystemProperties.getInstance().getConfigPath()).toPath()
                .relativize(devices.toPath()).toString(), true);
        DeviceInstance player = new DeviceInstance(repos);
        player.setId("testplayer");
        player.setTransportId(Transport.FILESYS);
        player.getTransportParameters().put("1", "false");
        // The test for Configure device reads the folder path back under "3".
        player.getTransportParameters().put("3", device.getAbsolutePath());
        // Clearing first leaves this player as the only favourite device.
        repos.getFavoriteDeviceRepository().clear();
        repos.getFavoriteDeviceRepository().add(player);
        return player;
    }

    /**
     * Writes an RGB PNG that is black except for a red top-left pixel. width and height must be at
     * least 1, or setRGB(0, 0) has no pixel to set.
     */
    public static void writePng(File out, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        ImageIO.write(image, "png", out);
    }
}
