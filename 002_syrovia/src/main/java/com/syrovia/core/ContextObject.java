package com.syrovia.core;

/**
 * 上下文对象：ByteUtils 的命名实例所携带的上下文（调用者只保存与传递它）。
 */
public class ContextObject {
}
