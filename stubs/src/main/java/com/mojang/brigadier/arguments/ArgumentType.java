// Stand-in for Brigadier's ArgumentType: turns one typed word into a value, or refuses it with an
// IllegalArgumentException that says why.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String word);
}
