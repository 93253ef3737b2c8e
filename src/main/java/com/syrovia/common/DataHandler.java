package com.syrovia.common;

/**
 * 数据处理接口。
 */
public final class DataHandler {
    /**
     * 接收数据的监听者：PackageReader 在解析之前先交给它处理缓冲区前部的数据。
     */
    public interface DrainListener {
        /**
         * @return 消耗掉的字节数（大于 0 时继续调用）；0 表示不再处理；负数表示数据全部由监听者处理
         */
        int consume();
    }
}
