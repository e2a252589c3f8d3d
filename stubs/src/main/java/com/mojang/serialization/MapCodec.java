// Stand-in for Mojang's serialization library: the type a block names as its codec, nothing more.
package com.mojang.serialization;

public final class MapCodec<A> {
}
