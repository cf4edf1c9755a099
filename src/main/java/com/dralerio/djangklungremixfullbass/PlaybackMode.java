/*
 * Plain constants with no fields, compared directly by callers.
 */
package com.dralerio.djangklungremixfullbass;

/** How podcast episodes are played: streamed from their uri, or downloaded first. */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
