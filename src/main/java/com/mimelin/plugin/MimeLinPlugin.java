package com.mimelin.plugin;

/**
 * 插件中 Activity 的接口类型，由 MimeLinAttachable 绑定
 */
public interface MimeLinPlugin {
}
