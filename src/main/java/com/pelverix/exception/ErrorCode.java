/*
 * Tells which cause a LoadChapterException carries, as its code.
 */
package com.pelverix.exception;

/**
 * Cause of a {@link LoadChapterException}: CODE_001 when the network was used on the main thread,
 * CODE_NORMAL otherwise.
 */
public enum ErrorCode {
    CODE_NORMAL, CODE_001
}
