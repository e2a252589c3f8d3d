/*
 * Client-only entry for the mod, loaded only on the client; it has no members.
 */
package com.syletro.gianttree;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

@Mod(value = GiantTree.MOD_ID, dist = Dist.CLIENT)
public class GiantTreeClient {
    
}
