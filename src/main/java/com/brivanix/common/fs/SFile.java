/*
 * A File that can only be made through the static create factory.
 */
package com.brivanix.common.fs;

import java.io.File;

public class SFile extends File {

    private SFile(String path) {
        super(path);
    }

    public static SFile create(String path) {
        return new SFile(path);
    }
}
