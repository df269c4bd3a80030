package com.mimelin.plugin.internal;

import com.mimelin.plugin.MimeLinServicePlugin;

public interface MimeLinServiceAttachable {
    /**
     * Attach the Plugin to a given environment.
     * @param pluginInterface The plugin Interface object associated with you plugin
     * @param manager The plugin Manager that handles this Plugin.
     */
    public void attach(MimeLinServicePlugin pluginInterface,MimeLinPluginManager manager);
}
