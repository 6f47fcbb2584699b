/*
 * Binds the assisted sales channel names from datafencing.sales.channel.assisted-channels. The
 * field has no initializer, so the list stays null when the property is absent.
 */
package com.mellano.msbase.resource.datafencing.properties;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "datafencing.sales.channel")
public class SalesChannelProperties {

    private List<String> assistedChannels;

    public List<String> getAssistedChannels() {
        return assistedChannels;
    }

    public void setAssistedChannels(List<String> assistedChannels) {
        this.assistedChannels = assistedChannels;
    }

}
