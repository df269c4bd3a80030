package com.mimelin.plugin.internal;

import com.mimelin.plugin.MimeLinPlugin;

public interface MimeLinAttachable {
    /**
     * Attach the Plugin to a given environment.
     * @param pluginInterface The plugin Interface object associated with you plugin
     * @param manager The plugin Manager that handles this Plugin.
     */
    public void attach(MimeLinPlugin pluginInterface,MimeLinPluginManager manager);
}
