package com.syrovia.core;

/**
 * 上下文对象：ByteUtils 的命名实例所携带的上下文（如条码的格式）；调用者只保存与传递它。
 */
public interface ContextObject {
}
