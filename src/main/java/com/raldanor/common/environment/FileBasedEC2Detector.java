package com.raldanor.common.environment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Detects EC2 from the files the hypervisor gives the system: its uuid starts with "ec2", or the
 * vendor of the machine is Amazon EC2.
 */
public class FileBasedEC2Detector implements EC2Detector {

    public boolean isRunningOnEC2() {
        return read(Paths.get("/sys/hypervisor/uuid")).toLowerCase().startsWith("ec2")
                || read(Paths.get("/sys/devices/virtual/dmi/id/sys_vendor")).contains("Amazon EC2");
    }

    private static String read(final Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
