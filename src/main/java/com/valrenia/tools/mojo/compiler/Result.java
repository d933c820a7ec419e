/*
 * Holds the number of collected source files and whether compilation failed.
 */
package com.valrenia.tools.mojo.compiler;

public record Result(int numberOfFiles, boolean hasErrors) {
}
