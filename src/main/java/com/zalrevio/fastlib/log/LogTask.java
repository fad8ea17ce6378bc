package com.zalrevio.fastlib.log;

import lombok.Data;

/**
 * Work for LogRunner. action: 0 writes content to the event log, 1 uploads the event logs, 2 ends
 * the runner.
 */
@Data
public class LogTask {
    private final int action;
    private String content;
}
