package com.mimelin.plugin;

/**
 * 插件中 Service 的接口类型，由 MimeLinServiceAttachable 绑定
 */
public interface MimeLinServicePlugin {
}
