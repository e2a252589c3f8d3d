/*
 * Client-side mod entry point whose initializer does no work.
 */
package com.syletro.client;

import net.fabricmc.api.ClientModInitializer;

public class GiantTreeClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {

    }
}
