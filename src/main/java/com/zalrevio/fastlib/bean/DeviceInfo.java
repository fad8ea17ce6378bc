package com.zalrevio.fastlib.bean;

import lombok.Data;

/**
 * The device and app facts sent with logs and crash reports; sizes in bytes.
 */
@Data
public class DeviceInfo {
    private Boolean isRoot;
    private String cpu;
    private String channel;
    private String applicationId;
    private String version;
    private String orientation;
    private String network;
    private long availableRam;
    private long availableRom;
    private String manufacturer;
    private String model;
    private String deviceId;
}
