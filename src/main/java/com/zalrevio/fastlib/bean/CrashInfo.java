package com.zalrevio.fastlib.bean;

import java.util.List;

import lombok.Data;

/**
 * The root cause of a crash: its type, message and stack frames.
 */
@Data
public class CrashInfo {
    private String capturedTime;
    private String exceptionType;
    private String exceptionReason;
    private List<String> traceFrames;
}
