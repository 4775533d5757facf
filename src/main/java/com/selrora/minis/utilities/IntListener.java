/*
 * Callback that receives a single int value.
 */
package com.selrora.minis.utilities;

public interface IntListener {
    void accept(int number);
}
