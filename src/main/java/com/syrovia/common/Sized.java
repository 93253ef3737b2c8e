package com.syrovia.common;

// Sized接口，实现获取对象的Size的接口
public interface Sized {
	// 获取对象实例的大小，比如文件的大小、集合的大小
	int size();
}
