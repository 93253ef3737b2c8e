package com.syrovia.common;

/**
 * 发给打印机通道的命令。
 */
public final class Commands {
    /**
     * 等待打印机应答的命令：通道的读取端把收到的数据先交给它，由它决定消耗多少（见 DataHandler.DrainListener）。
     */
    public interface Command extends DataHandler.DrainListener {
    }
}
